// Stand-in for a type internal to the Google Mobile Ads SDK (an ad service, not rebuilt here), with only what the SDK files in src/main/java call.
package com.google.android.gms.internal.ads;

final class qo0 implements zg2 {
    final yo0 parent;
    final gi2 instance;

    qo0(yo0 parent, gi2 instance, no0 holder) {
        this.parent = parent;
        this.instance = instance;
    }
}
