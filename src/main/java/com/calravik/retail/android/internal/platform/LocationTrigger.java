package com.calravik.retail.android.internal.platform;

import com.calravik.retail.android.internal.BeaconCallbacks;
import com.calravik.retail.android.internal.MatchingService;
import com.calravik.retail.android.internal.services.GeofenceListener;

/**
 * Wakes the SDK when the device moved about the given distance in metres.
 */
public interface LocationTrigger extends MatchingService {
    void start(int distance, BeaconCallbacks callbacks);

    void stop(BeaconCallbacks callbacks);

    void setListener(GeofenceListener listener);
}
