package com.calravik.retail.android.internal.platform;

import android.location.Location;

import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Optionals;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the most accurate of the recent fixes: fixes more than two minutes older than the newest
 * one are passed over.
 */
public final class LocationFilter {
    private static final long RECENT_MILLIS = 2 * 60 * 1000;

    /**
     * The best of the fixes whose accuracy is within maxAccuracy metres.
     */
    public Optional<Location> filter(List<Location> locations, float maxAccuracy) {
        List<Location> accurate = new ArrayList<>();
        for (Location location : locations) {
            if (location.getAccuracy() <= maxAccuracy) {
                accurate.add(location);
            }
        }
        return selectBest(accurate, Optionals.<Location>fromNullable(null));
    }

    public Optional<Location> selectBest(List<Location> locations, Optional<Location> current) {
        List<Location> candidates = new ArrayList<>(locations);
        if (!current.isEmpty()) {
            candidates.add(current.get());
        }
        long newest = Long.MIN_VALUE;
        for (Location location : candidates) {
            newest = Math.max(newest, location.getTime());
        }
        Location best = null;
        for (Location location : candidates) {
            if (location.getTime() >= newest - RECENT_MILLIS
                    && (best == null || location.getAccuracy() < best.getAccuracy())) {
                best = location;
            }
        }
        return Optionals.fromNullable(best);
    }
}
