package com.calravik.retail.android.internal.services;

import com.calravik.retail.android.internal.BeaconCallbacks;

/**
 * Told when the device crossed a geofence (a match is needed) or moved far (a sync and match).
 */
public interface GeofenceListener {
    void onMatchRequested(BeaconCallbacks callbacks);

    void onSyncRequested(BeaconCallbacks callbacks);
}
