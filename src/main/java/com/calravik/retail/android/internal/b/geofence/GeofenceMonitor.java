/*
 * Registers the given regions as circular Play Services geofences and turns their transitions back
 * into match requests. updateGeofences merges normal and exit-only regions, caps their number and
 * passes them to addGeofences. addGeofences first removes every geofence tied to the shared
 * PendingIntent and only then adds the new set, so each call replaces the previous registration.
 * Transitions arrive as broadcasts with the geofenceTrigger action, and handleIntent forwards
 * enter and exit events to the listener. The BeaconCallbacks passed in get a begin and a matching
 * end around each asynchronous Play Services call.
 */
package com.calravik.retail.android.internal.b.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingApi;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.BeaconCallbacks;
import com.calravik.retail.android.internal.storage.SettingsStore;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.GeofenceRegion;
import com.calravik.retail.android.internal.services.GeofenceListener;
import com.calravik.retail.android.internal.platform.Monitor;
import com.calravik.retail.android.internal.matching.Cleanable;
import com.calravik.retail.android.internal.util.Log;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.PermissionChecker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class GeofenceMonitor implements Monitor {
    /**
     * Bitwise OR of the two transition flags, so a geofence built with it reports both entering
     * and leaving.
     */
    private static final int ENTER_AND_EXIT = Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT;

    private GoogleApiClientProvider clientProvider;
    private SettingsStore settings;
    private GeofenceListener listener;
    /**
     * Delivers Play Services results to the PendingCallbacks below.
     */
    GoogleTaskRunner taskRunner;
    /**
     * Created lazily and cached by getPendingIntent, so adding, removing and stopping all use the
     * same PendingIntent; stopMonitoring cancels it and clears the field.
     */
    private PendingIntent geofencePendingIntent;
    final Context context;
    private GeofencingApi geofencingApi;
    private PermissionChecker permissions;

    // Falls back to the default Play Services geofencing API when none is set.
    final GeofencingApi getGeofencingApi() {
        return this.geofencingApi != null ? this.geofencingApi: LocationServices.GeofencingApi;
    }

    public GeofenceMonitor(Context context, GoogleApiClientProvider clientProvider, SettingsStore settings, GoogleTaskRunner taskRunner, PermissionChecker permissions) {
        this.context = context;
        this.clientProvider = clientProvider;
        this.settings = settings;
        this.taskRunner = taskRunner;
        this.permissions = permissions;
    }

    @Override
    public final void updateGeofences(Optional<GeoPoint> location, Optional<List<GeofenceRegion>> regions, Optional<List<GeofenceRegion>> exitRegions, BeaconCallbacks callbacks, Cleanable cleanable) {
        // Unless all three optionals are present, nothing happens, and cleanable is not cleared
        // either. An empty list still counts as present and leads to all geofences being removed.
        if(!location.isAbsent() && !regions.isAbsent() && !exitRegions.isAbsent()) {
            List<GeofenceRegion> allGeofences = new ArrayList<>(regions.get());
            // Maps a region id to its transition types: enter and exit for regular regions, exit
            // only for exit regions.
            HashMap<String, Integer> transitionTypes = new HashMap<>();

            for(GeofenceRegion region : regions.get()) {
                transitionTypes.put(region.getId(), ENTER_AND_EXIT);
            }

            // Runs after the regular loop, so an id that appears in both lists ends up exit-only.
            for(GeofenceRegion exitRegion : exitRegions.get()) {
                transitionTypes.put(exitRegion.getId(), Geofence.GEOFENCE_TRANSITION_EXIT);
            }

            // Regular regions come first, so the cap drops exit regions before regular ones.
            // Example: 90 regions, 20 exit regions and a limit of 100 keep all 90 plus the first
            // 10 exit regions.
            allGeofences.addAll(exitRegions.get());
            // Falls back to 100 when no limit is stored.
            int maxGeofences = this.settings.getMaxGeofencesMonitored().getOrElse(100);
            int count = Math.min(allGeofences.size(), maxGeofences);
            this.addGeofences(allGeofences.subList(0, count), transitionTypes, callbacks);
            // Cleared as soon as registration has started, before the asynchronous remove and add
            // have finished.
            cleanable.clear();
        }

    }

    @Override
    public final void setListener(GeofenceListener listener) {
        this.listener = listener;
    }

    private void removeAllGeofences(GoogleApiClient client, final GoogleTaskRunner.PendingCallback<Status> callback) {
        // Removal works by PendingIntent, so it clears every geofence registered with it, not only
        // the listed regions.
        PendingResult<Status> removeResult = this.getGeofencingApi().removeGeofences(client, this.getPendingIntent());
        this.taskRunner.run(removeResult, callback);
    }

    private void addGeofences(final List<GeofenceRegion> geofences, final HashMap<String, Integer> transitionTypes, final BeaconCallbacks callbacks) {
        // When permission or the client is missing, nothing is begun on callbacks, so no end call
        // is owed.
        if(!this.permissions.isGranted()) {
            Log.warn(this.context, "BasicGoogleMonitoringService", "No permission granted for using location services. Not monitoring geofences.");
        } else {
            final Optional<GoogleApiClient> clientOptional = this.clientProvider.getGoogleApiClient();
            if(clientOptional.isAbsent()) {
                Log.error(this.context, "BasicGoogleMonitoringService", "Failed to monitor geofences. Google Play Services not available");
            } else {
                final GoogleApiClient client = clientOptional.get();
                final ArrayList<Geofence> geofenceList = new ArrayList<>();

                for(GeofenceRegion region : geofences) {
                    int transitionType;
                    // Every id passed in from updateGeofences is in the map; enter and exit is
                    // only a fallback.
                    if(transitionTypes.containsKey(region.getId())) {
                        transitionType = transitionTypes.get(region.getId());
                    } else {
                        transitionType = ENTER_AND_EXIT;
                    }

                    // The geofence never expires, so it stays registered until removed here.
                    geofenceList.add(new Geofence.Builder().setRequestId(region.getId()).setCircularRegion(region.location.getLatitude(), region.location.getLongitude(), region.getRadius()).setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(transitionType).build());
                }

                // Each path below calls end exactly once. startCallback does it after the add, or
                // directly for an empty list, and the failure branch does it when removal fails.
                callbacks.begin();
                final GoogleTaskRunner.PendingCallback<Status> startCallback = new GoogleTaskRunner.PendingCallback<Status>() {
                    @Override
                    public final void onResult(Status status) {
                        callbacks.end();
                        if(!status.isSuccess()) {
                            Log.error(GeofenceMonitor.this.context, "BasicGoogleMonitoringService", "Failed to start monitoring for geofences: %s", status.getStatusMessage());
                        }
                    }
                };
                // Removal must finish before the add is issued, so the add is chained inside its
                // callback instead of running alongside it.
                this.removeAllGeofences(client, new GoogleTaskRunner.PendingCallback<Status>() {
                    @Override
                    public final void onResult(Status status) {
                        if(status.isSuccess()) {
                            if(geofenceList.isEmpty()) {
                                // With no geofences to add, a successful status is reported
                                // directly so that callbacks.end still runs.
                                startCallback.onResult(new Status(0));
                                return;
                            }
                            GeofencingRequest request = new GeofencingRequest.Builder().addGeofences(geofenceList).setInitialTrigger(0).build();
                            PendingResult<Status> addResult = GeofenceMonitor.this.getGeofencingApi().addGeofences(client, request, GeofenceMonitor.this.getPendingIntent());
                            GeofenceMonitor.this.taskRunner.run(addResult, startCallback);
                        } else {
                            callbacks.end();
                            Log.error(GeofenceMonitor.this.context, "BasicGoogleMonitoringService", "Failed to remove geofences: %s", status.getStatusMessage());
                        }
                    }
                });
            }

        }
    }

    final PendingIntent getPendingIntent() {
        if(this.geofencePendingIntent == null) {
            // Targets PlotBroadcastHandler with the same action that getActions returns, so
            // geofence triggers come back to handleIntent.
            Intent pendingResult = new Intent("plot.GeofenceIntentHandler.geofenceTrigger", null, this.context, PlotBroadcastHandler.class);
            // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent identity on
            // every call, which lets removeGeofences match the geofences added earlier.
            this.geofencePendingIntent = PendingIntent.getBroadcast(this.context, 0, pendingResult, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return this.geofencePendingIntent;
    }

    @Override
    public final void stopMonitoring(final BeaconCallbacks callbacks) {
        Optional<GoogleApiClient> clientOptional = this.clientProvider.getGoogleApiClient();
        if(clientOptional.isAbsent()) {
            Log.error(this.context, "BasicGoogleMonitoringService", "Failed to stop monitoring geofences. Google Play Services not available");
        } else {
            callbacks.begin();
            GoogleApiClient client = clientOptional.get();
            GoogleTaskRunner.PendingCallback<Status> clearCallback = new GoogleTaskRunner.PendingCallback<Status>() {
                @Override
                public final void onResult(Status status) {
                    callbacks.end();
                    if(!status.isSuccess()) {
                        Log.error(GeofenceMonitor.this.context, "BasicGoogleMonitoringService", "Failed to clear geofences: %s", status.getStatusMessage());
                    }

                }
            };
            // removeAllGeofences calls getPendingIntent, so the field is non-null by the next line
            // even if nothing was registered before.
            this.removeAllGeofences(client, clearCallback);
            // Cancelled right after the removal request starts, without waiting for its result;
            // the next add creates a new PendingIntent.
            this.geofencePendingIntent.cancel();
            this.geofencePendingIntent = null;
        }

    }

    @Override
    public final Collection<String> getActions() {
        return Collections.singleton("plot.GeofenceIntentHandler.geofenceTrigger");
    }

    @Override
    public final void handleIntent(Intent ev, BeaconCallbacks callbacks) {
        if("plot.GeofenceIntentHandler.geofenceTrigger".equals(ev.getAction())) {
            GeofencingEvent event = GeofencingEvent.fromIntent(ev);
            // Play Services reports errors inside the event itself; on an error nothing is
            // forwarded to the listener.
            if(event.hasError()) {
                String errorMessage;
                switch(event.getErrorCode()) {
                    case 1000:
                        errorMessage = "Geofence is not available.";
                        break;
                    case 1001:
                        errorMessage = "Monitoring too many geofences with google play services.";
                        break;
                    case 1002:
                        errorMessage = "Too many pending intents for geofencing service.";
                        break;
                    default:
                        errorMessage = "Unknown google play services geofencing error.";
                        break;
                }

                Log.error(this.context, "BasicGoogleMonitoringService", "%s", errorMessage);
                return;
            }

            int transition = event.getGeofenceTransition();
            // Only enter and exit transitions reach the listener, which receives the callbacks but
            // not the triggering ids. setListener must have been called before such an intent
            // arrives.
            if(transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                this.listener.onMatchRequested(callbacks);
            }
        }

    }
}
