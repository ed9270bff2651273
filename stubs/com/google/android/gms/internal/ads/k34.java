// Stand-in for a type internal to the Google Mobile Ads SDK (an ad service, not rebuilt here), with only what the SDK files in src/main/java call.
package com.google.android.gms.internal.ads;

final class k34 {
    /** Fails when a value that a builder needs was never set. */
    static void c(Object value, Class<?> type) {
        if (value == null) {
            throw new IllegalStateException(type.getCanonicalName() + " must be set");
        }
    }
}
