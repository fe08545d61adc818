// Stand-in for the Facebook SDK's FacebookSdk (a sign-in service): initialising only records it.
package com.facebook;

import android.content.Context;

/** Records sdkInitialize; state is static, so tests call resetForTesting between runs. */
public final class FacebookSdk {

    private static Context sApplicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context applicationContext) {
        sApplicationContext = applicationContext.getApplicationContext();
    }

    public static synchronized boolean isInitialized() {
        return sApplicationContext != null;
    }

    /** The application context given to sdkInitialize, or null before it. */
    public static synchronized Context getApplicationContext() {
        return sApplicationContext;
    }

    public static synchronized void resetForTesting() {
        sApplicationContext = null;
    }
}
