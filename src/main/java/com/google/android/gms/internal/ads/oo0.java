/*
 * a() stores a gi2 and returns this for chaining; b() hands that gi2 with its class to k34.c, then
 * builds a qo0 from it and the parent yo0.
 */
package com.google.android.gms.internal.ads;

final class oo0 implements yg2 {

    private final yo0 a;
    private gi2 b;

    oo0(yo0 parent, no0 holder) {
        this.a = parent;
    }

    @Override
    public final yg2 a(gi2 instance) {
        b = instance;
        return this;
    }

    @Override
    public final zg2 b() {
        k34.c(b, gi2.class);
        return new qo0(a, b, null);
    }
}
