/*
 * Contract for on-device geofence monitoring. updateGeofences hands over regions with enter and
 * exit and exit-only regions, stopMonitoring ends monitoring, and crossings reach the
 * GeofenceListener set through setListener.
 */
package com.calravik.retail.android.internal.platform;

import com.calravik.retail.android.internal.BeaconCallbacks;
import com.calravik.retail.android.internal.MatchingService;
import com.calravik.retail.android.internal.matching.Cleanable;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.GeofenceRegion;
import com.calravik.retail.android.internal.services.GeofenceListener;
import com.calravik.retail.android.internal.util.Optional;

import java.util.List;

/**
 * Monitors geofences on the device: regions with enter and exit, and exit-only regions.
 */
public interface Monitor extends MatchingService {
    /**
     * Every region and location argument is an Optional, so a caller can pass Absent for a part it
     * has no value for; cleanable travels with the update.
     */
    void updateGeofences(Optional<GeoPoint> location, Optional<List<GeofenceRegion>> regions,
                         Optional<List<GeofenceRegion>> exitRegions, BeaconCallbacks callbacks,
                         Cleanable cleanable);

    void setListener(GeofenceListener listener);

    void stopMonitoring(BeaconCallbacks callbacks);
}
