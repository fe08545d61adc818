/*
 * Reports the beacon changes the monitor collected in one batch, then ends that batch's session
 * and clears it so a later trigger can start a new one.
 */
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
        try {
            // A beacon in both sets is reported only as found: found {A} with lost {A, B} reports
            // lost {B}.
            monitor.lostBeacons.removeAll(monitor.foundBeacons);
            monitor.listener.onBeaconsChanged(
                    new ArrayList<>(monitor.foundBeacons),
                    new ArrayList<>(monitor.lostBeacons));
            monitor.foundBeacons.clear();
            monitor.lostBeacons.clear();
        } finally {
            monitor.pendingSession.end();
            monitor.pendingSession = null;
        }
    }
}
