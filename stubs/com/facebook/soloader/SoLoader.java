// Stand-in for SoLoader: the served soloader throws under Robolectric; init only records it.
package com.facebook.soloader;

import android.content.Context;

/** Records init; state is static, so tests call resetForTesting between runs. */
public final class SoLoader {

    private static boolean sInitialized;

    private SoLoader() {
    }

    public static synchronized void init(Context context, boolean nativeExopackage) {
        sInitialized = true;
    }

    public static synchronized boolean isInitialized() {
        return sInitialized;
    }

    public static synchronized void resetForTesting() {
        sInitialized = false;
    }
}
