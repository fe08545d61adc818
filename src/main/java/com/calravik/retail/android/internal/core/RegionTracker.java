package com.calravik.retail.android.internal.core;

import com.calravik.retail.android.internal.model.Beacon;
import com.calravik.retail.android.internal.storage.SettingsStore;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Present;

import java.util.Collection;

/**
 * Keeps the beacon UUID to monitor in step with the stored beacon notifications.
 */
public final class RegionTracker {
    private final SettingsStore settings;

    public RegionTracker(SettingsStore settings) {
        this.settings = settings;
    }

    /**
     * The UUID of the new beacons is stored; without beacons none is.
     */
    public void update(Collection<Beacon> newBeacons, Collection<Beacon> oldBeacons) {
        for (Beacon beacon : newBeacons) {
            settings.setBeaconUuid(new Present<>(beacon.uuid));
            return;
        }
        settings.setBeaconUuid(Absent.<String>instance());
    }
}
