package com.calravik.retail.android.internal.events;

import com.calravik.retail.android.internal.BeaconCallbacks;

/**
 * The SDK's recurring steps while it runs.
 */
public interface StateListener {
    void onRefreshRequested(BeaconCallbacks callbacks);

    void onPeriodicCheck(BeaconCallbacks callbacks);

    void onWakeUp(BeaconCallbacks callbacks);
}
