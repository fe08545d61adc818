/*
 * Requests significant-location-change updates from the fused location provider, which arrive as
 * broadcasts with the google-slc action, and passes the filtered locations to the inherited
 * handleLocation. start and stop register and remove the same PendingIntent, with a callbacks
 * begin and end around each Play Services call. When emulator testing is on, a stored test
 * location replaces real fixes: the plot.testLocation action feeds it in, and real updates are
 * ignored while one is set. lastTriggerTime throttles start, so repeated calls within half a
 * second issue no new request.
 */
package com.calravik.retail.android.internal.b.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.BeaconCallbacks;
import com.calravik.retail.android.internal.data.Clock;
import com.calravik.retail.android.internal.storage.SettingsStore;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.platform.LocationFilter;
import com.calravik.retail.android.internal.monitoring.Trigger;
import com.calravik.retail.android.internal.util.Log;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.PermissionChecker;
import com.calravik.retail.android.internal.util.Preconditions;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class SlcTrigger extends Trigger {

    private final Clock clock;
    private final GoogleTaskRunner taskRunner;
    private final PermissionChecker permissions;
    private final SettingsStore settings;
    private final GoogleApiConnection connection;
    private final LocationFilter locationFilter;
    /**
     * Milliseconds from the clock. It is set at construction, so a start within 500 ms of creating
     * the trigger is also skipped.
     */
    private long lastTriggerTime;

    public SlcTrigger(Context context, GoogleApiConnection provider, SettingsStore settings, LocationFilter locationFilter, GoogleTaskRunner taskRunner, Clock clock, PermissionChecker permissions) {
        super(context, settings);
        Preconditions.checkNotNull(provider);
        Preconditions.checkNotNull(locationFilter);
        Preconditions.checkNotNull(taskRunner);
        Preconditions.checkNotNull(clock);
        Preconditions.checkNotNull(permissions);
        this.connection = provider;
        this.locationFilter = locationFilter;
        this.taskRunner = taskRunner;
        this.permissions = permissions;
        this.settings = settings;
        this.clock = clock;
        this.lastTriggerTime = clock.now().getTime();
    }

    @Override
    public final void start(int distance, final BeaconCallbacks callbacks) {
        long now = this.clock.now().getTime();
        // Returns before touching callbacks, so nothing is begun and no end is owed.
        if (now - this.lastTriggerTime < 500L) {
            return;
        }
        LocationRequest request = LocationRequest.create();
        // Updates come at most every 15 minutes and nominally every 2 hours, batched for up to one
        // minute by the max wait time set below.
        request.setFastestInterval(900000L);
        request.setInterval(7200000L);
        if (this.settings.getHighAccuracy().getOrElse(false)) {
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        } else {
            request.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        }

        request.setMaxWaitTime(60000L);
        // Half the given distance, with 2500 metres as the floor. Example: a distance of 8000
        // gives 4000, while 1000 gives 500, which is raised to 2500.
        request.setSmallestDisplacement(Math.max(distance * 0.5F, 2500.0F));
        if (!this.permissions.isGranted()) {
            Log.warn(this.context, "GoogleSlcTrigger", "Cannot register for location updates, because no permission has been granted");
        } else {
            Optional<GoogleApiClient> client = this.connection.getGoogleApiClient();
            // Without a client the request is dropped silently and lastTriggerTime stays
            // unchanged, so the next start is not throttled.
            if (!client.isAbsent()) {
                PendingResult<Status> result = LocationServices.FusedLocationApi.requestLocationUpdates(client.get(), request, this.createPendingIntent());
                callbacks.begin();
                this.taskRunner.run(result, new GoogleTaskRunner.PendingCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        try {
                            if (!status.isSuccess()) {
                                Log.error(SlcTrigger.this.context, "GoogleSlcTrigger", "Failed to start SLC monitoring: %s", status.getStatusMessage());
                            }
                        } finally {
                            // In a finally block so that end pairs with the begin above even if
                            // logging throws.
                            callbacks.end();
                        }

                    }
                });
                // Updated once the request is issued, not when it succeeds.
                this.lastTriggerTime = this.clock.now().getTime();
            }
        }
    }

    @Override
    public final void stop(final BeaconCallbacks callbacks) {
        // Without permission or a client, stop does nothing and does not touch callbacks.
        if (this.permissions.isGranted()) {
            Optional<GoogleApiClient> optional = this.connection.getGoogleApiClient();
            if (!optional.isAbsent()) {
                // Removal matches by PendingIntent. createPendingIntent builds an equal intent
                // with request code 0, so it identifies the one registered in start.
                PendingResult<Status> result = LocationServices.FusedLocationApi.removeLocationUpdates(optional.get(), this.createPendingIntent());
                callbacks.begin();
                this.taskRunner.run(result, new GoogleTaskRunner.PendingCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        try {
                            if (!status.isSuccess()) {
                                Log.error(SlcTrigger.this.context, "GoogleSlcTrigger", "Failed to stop SLC monitoring: %s", status.getStatusMessage());
                            }
                        } finally {
                            callbacks.end();
                        }

                    }
                });
            }
        }
    }

    private PendingIntent createPendingIntent() {
        Intent intent = new Intent("com.calravik.google-slc", null, this.context, PlotBroadcastHandler.class);
        return PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public final Collection<String> getActions() {
        return Arrays.asList("com.calravik.google-slc", "plot.testLocation");
    }

    private void handleLocationResult(LocationResult locationResult, BeaconCallbacks callbacks) {
        List<Location> locations = locationResult.getLocations();
        // Passes every location in the batch to the filter; handleLocation is defined in the
        // Trigger base class.
        handleLocation(this.locationFilter.filter(locations, Float.MAX_VALUE), callbacks);
    }

    @Override
    public final void handleIntent(Intent intent, BeaconCallbacks callbacks) {
        String action = intent.getAction();
        LocationResult locationResult;
        if ("com.calravik.google-slc".equals(action)) {
            // When emulator testing is on and a test location is stored, real updates are
            // discarded and the callbacks are completed through Triggers.complete without
            // processing.
            if (this.settings.getEmulatorTesting().getOrElse(false)) {
                Optional<GeoPoint> optional = this.settings.getTestLocation();
                if (!optional.isAbsent()) {
                    Triggers.complete(callbacks);
                    return;
                }
            }

            // Intents without a LocationResult are ignored.
            if (LocationResult.hasResult(intent)) {
                locationResult = LocationResult.extractResult(intent);
                this.handleLocationResult(locationResult, callbacks);
            }
        } else if ("plot.testLocation".equals(action)
                && this.settings.getEmulatorTesting().getOrElse(false)) {
            // The test action is honoured only when emulator testing is on, and the stored
            // location, if present, is passed on unchanged.
            Optional<GeoPoint> optional = this.settings.getTestLocation();
            if (!optional.isAbsent()) {
                handleLocation(optional, callbacks);
            }
        }

    }
}
