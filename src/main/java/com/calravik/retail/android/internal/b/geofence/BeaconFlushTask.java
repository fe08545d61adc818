package com.calravik.retail.android.internal.b.geofence;

import com.calravik.retail.android.internal.handlers.Task;

import java.util.ArrayList;

final class BeaconFlushTask implements Task {
    final BeaconMonitor monitor;

    BeaconFlushTask(BeaconMonitor beaconMonitor) {
        monitor = beaconMonitor;
    }

    @Override
    public void run() {
        BeaconMonitor beaconMonitor = monitor;
        try {
            // A beacon both found and lost during the window is reported only as found.
            beaconMonitor.lostBeacons.removeAll(beaconMonitor.foundBeacons);
            // Copies are passed, so clearing the sets below leaves the listener's lists intact.
            beaconMonitor.listener.onBeaconsChanged(
                    new ArrayList<>(beaconMonitor.foundBeacons),
                    new ArrayList<>(beaconMonitor.lostBeacons));
            beaconMonitor.foundBeacons.clear();
            beaconMonitor.lostBeacons.clear();
        } finally {
            // Always releases and clears the session, even if the listener throws, so the next
            // trigger starts a new one.
            beaconMonitor.pendingSession.end();
            beaconMonitor.pendingSession = null;
        }
    }
}
