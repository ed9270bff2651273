/*
 * Copies six values out of a j11 at construction and returns them through getters; d() refills a
 * fresh j11 with five of them, leaving out the ip2, and e() builds a new j02 from its argument
 * when none was stored.
 */
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.os.Bundle;

public final class l11 {
    l11(j11 builder, k11 options) {
        a = j11.a(builder);
        b = j11.m(builder);
        c = j11.b(builder);
        d = j11.l(builder);
        e = j11.c(builder);
        f = j11.k(builder);
    }

    final Bundle b() { return c; }

    final d11 c() { return e; }

    final j11 d() {
        j11 builder = new j11();

        builder.e(a);
        builder.i(b);
        builder.f(c);
        builder.g(e);
        builder.d(f);

        return builder;
    }

    final j02 e(final String str) {
        return f != null ? f : new j02(str);
    }

    final ip2 f() { return d; }

    /**
     * The argument is ignored; the context stored at construction is returned.
     */
    final Context a(Context context) { return a; }

    final qp2 g() { return b; }

    private final Context a;
    private final Bundle c;
    private final d11 e;
    private final j02 f;
    private final qp2 b;
    private final ip2 d;
}
