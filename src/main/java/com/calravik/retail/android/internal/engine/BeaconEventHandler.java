package com.calravik.retail.android.internal.engine;

import com.calravik.retail.android.internal.model.BeaconEvent;

import java.util.Collection;

/**
 * Told which beacons were found and lost.
 */
public interface BeaconEventHandler {
    void onBeaconsChanged(Collection<BeaconEvent> entered, Collection<BeaconEvent> exited);
}
