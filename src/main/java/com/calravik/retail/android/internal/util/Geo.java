/*
 * Computes great-circle distances on a sphere of the Earth's mean radius. It takes points in
 * degrees and returns metres.
 */
package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.internal.model.GeoPoint;

public final class Geo {
    private static final double EARTH_RADIUS_METERS = 6371000d;

    private Geo() {
    }

    /**
     * Great-circle (haversine) distance between two points, in metres.
     */
    public static double distance(GeoPoint a, GeoPoint b) {
        double lat1 = Math.toRadians(a.getLatitude());
        double lat2 = Math.toRadians(b.getLatitude());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Capping sqrt(h) at 1 keeps asin's argument in range when rounding pushes h just above 1
        // for nearly opposite points. Without the cap, asin would return NaN.
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1d, Math.sqrt(h)));
    }
}
