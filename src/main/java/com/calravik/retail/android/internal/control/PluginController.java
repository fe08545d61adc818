package com.calravik.retail.android.internal.control;

import com.calravik.retail.android.internal.BeaconCallbacks;
import com.calravik.retail.android.internal.platform.JobScheduler;

public final class PluginController implements JobScheduler.JobHandler {

    public void start(BeaconCallbacks callbacks) {
        throw new UnsupportedOperationException("TODO");
    }

    public void stop(BeaconCallbacks callbacks) {
        throw new UnsupportedOperationException("TODO");
    }

    public void requestUpdate(BeaconCallbacks callbacks) {
        throw new UnsupportedOperationException("TODO");
    }

    public void onTokenChanged(BeaconCallbacks callbacks) {
        throw new UnsupportedOperationException("TODO");
    }

    public void onPropertyChanged(BeaconCallbacks callbacks) {
        throw new UnsupportedOperationException("TODO");
    }

    public void handleDataUpdate(BeaconCallbacks callbacks) {
        throw new UnsupportedOperationException("TODO");
    }

    public void handleRefresh(BeaconCallbacks callbacks) {
        throw new UnsupportedOperationException("TODO");
    }
}
