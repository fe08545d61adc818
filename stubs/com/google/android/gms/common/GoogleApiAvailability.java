// Stand-in for the Play Services GoogleApiAvailability, because the on-device service is missing
// here.
package com.google.android.gms.common;

import android.content.Context;

public final class GoogleApiAvailability {
    /** Version of this stand-in client library (a compile-time constant, like the real one). */
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 12451000;

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** The stand-in services are always there. */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
