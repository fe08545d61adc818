/*
 * Reports whether the fused location provider currently has a location. It answers false whenever
 * permission is missing, no Play Services client can be obtained, the availability is null or any
 * exception is thrown.
 */
package com.calravik.retail.android.internal.b.geofence;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationServices;
import com.calravik.retail.android.internal.platform.LocationAvailabilityCheck;
import com.calravik.retail.android.internal.util.Log;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.PermissionChecker;
import com.calravik.retail.android.internal.util.Preconditions;

public final class LocationAvailabilityChecker implements LocationAvailabilityCheck {
    private final Context context;
    private final GoogleApiConnection clientProvider;
    private final PermissionChecker permissions;

    public LocationAvailabilityChecker(Context context, GoogleApiConnection clientProvider, PermissionChecker permissions) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(clientProvider);
        Preconditions.checkNotNull(permissions);
        this.context = context;
        this.clientProvider = clientProvider;
        this.permissions = permissions;
    }

    @Override
    public final boolean isLocationAvailable() {
        try {
            if (!this.permissions.isGranted()) {
                return false;
            }

            // May block while GoogleApiConnection connects a new client.
            Optional<GoogleApiClient> client = this.clientProvider.getGoogleApiClient();
            if (client.isAbsent()) {
                return false;
            }

            LocationAvailability availability = LocationServices.FusedLocationApi.getLocationAvailability(client.get());
            // A null availability counts as unavailable.
            if (availability == null) {
                return false;
            }

            return availability.isLocationAvailable();
        } catch (Exception e) {
            // Every failure, including one from the permission check or the connection, is logged
            // and reported as unavailable, so callers never see an exception.
            Log.warn(this.context, "DeviceLocationAvailabilityClient", "Failed to determine whether state is enabled", e);
            return false;
        }
    }
}
