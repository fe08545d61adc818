package com.calravik.retail.android.internal.control;

import com.calravik.retail.android.internal.BeaconCallbacks;
import com.calravik.retail.android.internal.events.StateListener;
import com.calravik.retail.android.internal.handlers.StateCallbacks;
import com.calravik.retail.android.internal.platform.JobScheduler;
import com.calravik.retail.android.internal.platform.LocationTrigger;
import com.calravik.retail.android.internal.services.ServiceListener;
import com.calravik.retail.android.internal.storage.SettingsStore;

import java.util.List;

/**
 * Drives the lifecycle of the SDK's parts. Starting runs a stored-enabled SDK (or makes sure a
 * disabled one stays stopped); an update request starts matching from scratch with a data update,
 * as enabling does; stopping disables monitoring, timers and the pending queue. Jobs wake the
 * parts for a data update or a periodic check.
 */
public final class PluginController implements JobScheduler.JobHandler {
    private final SettingsStore settings;
    private final List<ServiceListener> services;
    private final List<StateListener> states;
    private final LocationTrigger trigger;
    private final StateCallbacks stateReporter;

    /**
     * trigger may be null when no platform can wake the SDK on movement.
     */
    public PluginController(SettingsStore settings, List<ServiceListener> services,
                            List<StateListener> states, LocationTrigger trigger,
                            StateCallbacks stateReporter) {
        this.settings = settings;
        this.services = services;
        this.states = states;
        this.trigger = trigger;
        this.stateReporter = stateReporter;
    }

    public void start(BeaconCallbacks callbacks) {
        if (settings.getServiceEnabled().getOrElse(false)) {
            for (ServiceListener service : services) {
                service.onStarted(callbacks);
            }
            if (trigger != null) {
                trigger.start(settings.getNotificationsDistanceTrigger().getOrElse(0), callbacks);
            }
        } else {
            for (ServiceListener service : services) {
                service.onStopped(callbacks);
            }
            if (trigger != null) {
                trigger.stop(callbacks);
            }
        }
        stateReporter.reportState();
    }

    public void stop(BeaconCallbacks callbacks) {
        for (ServiceListener service : services) {
            service.onDisabled(callbacks);
        }
        if (trigger != null) {
            trigger.stop(callbacks);
        }
    }

    public void requestUpdate(BeaconCallbacks callbacks) {
        for (ServiceListener service : services) {
            service.onEnabled(callbacks);
        }
    }

    /**
     * A new token belongs to other data: the update starts from scratch.
     */
    public void onTokenChanged(BeaconCallbacks callbacks) {
        requestUpdate(callbacks);
    }

    /**
     * Segmentation changed: the next data request is made even when the device has not moved.
     */
    public void onPropertyChanged(BeaconCallbacks callbacks) {
        settings.setForceUpdate(true);
    }

    @Override
    public void handleDataUpdate(BeaconCallbacks callbacks) {
        for (StateListener state : states) {
            state.onWakeUp(callbacks);
        }
    }

    @Override
    public void handleRefresh(BeaconCallbacks callbacks) {
        for (StateListener state : states) {
            state.onPeriodicCheck(callbacks);
        }
        stateReporter.reportState();
    }
}
