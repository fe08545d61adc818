/*
 * Declares storage for geofence triggers: adding points, querying the regions for a location, and
 * clearing them all.
 */
package com.calravik.retail.android.internal.matching;

import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.GeofenceRegion;

import java.util.Collection;

public interface TriggerStore {
    Collection<GeofenceRegion> getTriggers(GeoPoint location);

    void add(GeoPoint trigger);

    void clear();
}
