/*
 * An immutable position used as a LocationUpdate. Accuracy is boxed from a float argument, so it
 * is never null when built through this constructor.
 */
package com.calravik.retail.android.internal.model;

import java.util.Locale;

/**
 * A position with its accuracy in metres.
 */
public final class GeoPoint implements LocationUpdate {
    private final double latitude;
    private final double longitude;
    public final Float accuracy;

    public GeoPoint(double latitude, double longitude, float accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        // Locale.US keeps a dot as decimal separator; e.g. 52.1, 4.3, accuracy 12 prints
        // 52.10000,4.30000 (12.0).
        return String.format(Locale.US, "%.5f,%.5f (%.1f)", latitude, longitude, accuracy);
    }
}
