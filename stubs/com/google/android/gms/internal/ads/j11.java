// Stand-in for a type internal to the Google Mobile Ads SDK (an ad service, not rebuilt here), with only what the SDK files in src/main/java call.
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.os.Bundle;

final class j11 {
    private Context context;
    private qp2 qp2;
    private Bundle bundle;
    private ip2 ip2;
    private d11 d11;
    private j02 j02;

    static Context a(j11 builder) { return builder.context; }

    static qp2 m(j11 builder) { return builder.qp2; }

    static Bundle b(j11 builder) { return builder.bundle; }

    static ip2 l(j11 builder) { return builder.ip2; }

    static d11 c(j11 builder) { return builder.d11; }

    static j02 k(j11 builder) { return builder.j02; }

    j11 e(Context context) { this.context = context; return this; }

    j11 i(qp2 qp2) { this.qp2 = qp2; return this; }

    j11 f(Bundle bundle) { this.bundle = bundle; return this; }

    j11 g(d11 d11) { this.d11 = d11; return this; }

    j11 d(j02 j02) { this.j02 = j02; return this; }
}
