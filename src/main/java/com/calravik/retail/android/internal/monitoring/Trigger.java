/*
 * Base for location triggers: subclasses obtain a location and pass it to handleLocation. With a
 * location and a listener, handleLocation hands control to the GeofenceListener for a sync.
 * Otherwise it completes the callbacks through Triggers.complete, so the caller's step still
 * finishes.
 */
package com.calravik.retail.android.internal.monitoring;

import android.content.Context;

import com.calravik.retail.android.internal.BeaconCallbacks;
import com.calravik.retail.android.internal.b.geofence.Triggers;
import com.calravik.retail.android.internal.platform.LocationTrigger;
import com.calravik.retail.android.internal.services.GeofenceListener;
import com.calravik.retail.android.internal.storage.SettingsStore;
import com.calravik.retail.android.internal.util.Optional;

/**
 * A location trigger that asks its listener for a sync and match when a usable location arrives.
 */
public abstract class Trigger implements LocationTrigger {
    protected final Context context;
    protected final SettingsStore settings;
    /**
     * Null until setListener is called, which handleLocation checks.
     */
    private GeofenceListener listener;

    protected Trigger(Context context, SettingsStore settings) {
        this.context = context;
        this.settings = settings;
    }

    @Override
    public final void setListener(GeofenceListener listener) {
        this.listener = listener;
    }

    /**
     * Only presence of the location is read, never its value; e.g. an Absent fix completes at once
     * without a sync.
     */
    protected final void handleLocation(Optional<?> location, BeaconCallbacks callbacks) {
        if (location.isEmpty() || listener == null) {
            Triggers.complete(callbacks);
        } else {
            listener.onSyncRequested(callbacks);
        }
    }
}
