/*
 * Platform beacon scanning: starts and stops monitoring for a list of UUIDs and reports found and
 * lost beacons to the handler given through setListener.
 */
package com.calravik.retail.android.internal.platform;

import com.calravik.retail.android.internal.BeaconCallbacks;
import com.calravik.retail.android.internal.engine.BeaconEventHandler;

import java.util.List;
import java.util.UUID;

/**
 * Monitors beacons of the given UUIDs in the background.
 */
public interface BeaconService {
    void startMonitoring(List<UUID> uuids, BeaconCallbacks callbacks);

    void stopMonitoring(BeaconCallbacks callbacks);

    void setListener(BeaconEventHandler listener);
}
