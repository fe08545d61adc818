/*
 * Treats Play services as usable when the availability check returns success, or when an installed
 * copy needs an update or is updating; any other result, such as missing or disabled, counts as
 * unavailable.
 */
package com.calravik.retail.android.internal.b.geofence;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.calravik.retail.android.internal.platform.ServicesAvailability;

/**
 * Provider of Google Play Services availability.
 */
public final class GooglePlayServicesChecker implements ServicesAvailability {
    private final Context context;

    public GooglePlayServicesChecker(Context context) {
        this.context = context;
    }

    @Override
    public boolean isAvailable() {
        GoogleApiAvailability available
                = GoogleApiAvailability.getInstance();
        int result = available.isGooglePlayServicesAvailable(context);
        return result == ConnectionResult.SUCCESS
                || result == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || result == ConnectionResult.SERVICE_UPDATING;
    }
}
