// Stand-in for a type internal to the Google Mobile Ads SDK (an ad service, not rebuilt here), with only what the SDK files in src/main/java call.
package com.google.android.gms.internal.ads;

class ip2 {
}
