package com.calravik.retail.android.internal.services.beacons;

import com.calravik.retail.android.internal.model.Beacon;

import java.util.Collection;

/**
 * Told when the stored beacon notifications are replaced.
 */
public interface BeaconChangeListener {
    void onBeaconsChanged(Collection<Beacon> newBeacons, Collection<Beacon> oldBeacons);
}
