/*
 * Implements h2.b_2 by keeping the map it receives at construction.
 */
package com.google.android.gms.internal.ads;

import java.util.Map;

public final class o00 implements h2.b_2 {
    public o00(Map map) { a = map; }

    private final Map a;
}
