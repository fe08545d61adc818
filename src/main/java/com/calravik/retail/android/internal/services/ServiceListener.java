package com.calravik.retail.android.internal.services;

import com.calravik.retail.android.internal.BeaconCallbacks;

/**
 * The SDK's enable, start, stop and disable steps.
 */
public interface ServiceListener {
    void onEnabled(BeaconCallbacks callbacks);

    void onStarted(BeaconCallbacks callbacks);

    void onStopped(BeaconCallbacks callbacks);

    void onDisabled(BeaconCallbacks callbacks);
}
