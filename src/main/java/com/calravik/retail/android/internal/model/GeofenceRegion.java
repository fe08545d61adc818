/*
 * A geofence notification whose circle and optional activity windows sit on top of the shared
 * Match fields. isActive uses the timespans to decide whether the region applies at a given time.
 */
package com.calravik.retail.android.internal.model;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A geofence notification: a circle of radius metres around location.
 */
public final class GeofenceRegion extends Match {
    public final GeoPoint location;
    private final int radius;
    private final List<Timespan> timespans;

    public GeofenceRegion(String id, GeoPoint location, String message, String data, String name,
                          int radius, boolean onExit, List<Timespan> timespans, int dwellingMinutes,
                          int cooldownSeconds, String handlerType, String regionType,
                          String campaignId, List<String> tags) {
        super(id, message, data, name, onExit, dwellingMinutes, cooldownSeconds, handlerType,
                regionType, campaignId, tags);
        this.location = location;
        this.radius = radius;
        // A null list becomes an empty one, which isActive reads as always active.
        this.timespans = timespans == null ? Collections.<Timespan>emptyList() : timespans;
    }

    public int getRadius() {
        return radius;
    }

    public List<Timespan> getTimespans() {
        // Returns the stored list itself, not a copy.
        return timespans;
    }

    /**
     * Active when it has no timespans or one of them holds the time.
     */
    public boolean isActive(Date time) {
        for (Timespan timespan : timespans) {
            if (timespan.contains(time)) {
                return true;
            }
        }
        // Reached only when no timespan contains time. The result is true with no timespans and
        // false otherwise; e.g. one span from 10:00 to 12:00 gives false at exactly 12:00, since
        // Timespan's end is exclusive.
        return timespans.isEmpty();
    }

    @Override
    public String toString() {
        return "GeofenceRegion(" + getId() + " at " + location + " r=" + radius + ")";
    }
}
