package com.calravik.retail.android.internal.b.geofence;

import com.calravik.retail.android.internal.BeaconCallbacks;

/**
 * Helpers for location triggers.
 */
public final class Triggers {
    private Triggers() {
    }

    /**
     * Ends a trigger that starts no work: nothing is begun on the callbacks, so the intent's own
     * count finishes it.
     */
    public static void complete(BeaconCallbacks callbacks) {
    }
}
