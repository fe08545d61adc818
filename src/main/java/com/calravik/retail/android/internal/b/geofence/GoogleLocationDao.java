/*
 * Answers each location request through the fused location provider and hands the outcome to a
 * LocationResultListener. After the permission, test-location and client checks, requestLocation
 * builds a frequent-update request, offers any last known location to a ResultCollector, and
 * registers a LocationUpdateHandler on the main looper. That handler re-posts each batch to the
 * dispatcher for the collector and gives the collector a runnable that unregisters the handler
 * itself. The status of the update request and of its removal goes to taskRunner, not to the
 * callback.
 */
package com.calravik.retail.android.internal.b.geofence;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.calravik.retail.android.internal.Dispatcher;
import com.calravik.retail.android.internal.handlers.Task;
import com.calravik.retail.android.internal.storage.SettingsStore;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.platform.LocationDao;
import com.calravik.retail.android.internal.platform.LocationFilter;
import com.calravik.retail.android.internal.platform.LocationResultListener;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Log;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.PermissionChecker;

import java.util.Collections;

public final class GoogleLocationDao implements LocationDao {
    private static final String TAG = "GoogleLocationDao";

    private final GoogleApiConnection apiConnection;
    Dispatcher dispatcher;
    private PermissionChecker permissions;
    GoogleTaskRunner taskRunner;
    LocationFilter locationFilter;
    private SettingsStore settings;
    private Context context;

    public GoogleLocationDao(GoogleApiConnection apiConnection,
                             Dispatcher dispatcher,
                             GoogleTaskRunner taskRunner,
                             LocationFilter locationFilter,
                             PermissionChecker permissions,
                             SettingsStore settings,
                             Context context) {
        this.apiConnection = apiConnection;
        this.dispatcher = dispatcher;
        this.taskRunner = taskRunner;
        this.locationFilter = locationFilter;
        this.permissions = permissions;
        this.settings = settings;
        this.context = context;
    }

    @Override
    public void requestLocation(LocationResultListener callback) {
        if (!permissions.isGranted()) {
            // Without permission the callback gets an empty result at once and no updates are
            // requested.
            callback.onLocation(Absent.<GeoPoint>instance());
            return;
        }

        Optional<GeoPoint> testLocation = settings.getTestLocation();
        // A test location is used only when the debug flag is present and true; otherwise it is
        // ignored with a warning and a real location is requested.
        if (!testLocation.isEmpty()) {
            Optional<Boolean> debug = settings.getDebugEnabled();
            if (!debug.isEmpty() && debug.get()) {
                callback.onLocation(testLocation);
                return;
            } else {
                Log.warn(context, TAG, "Ignoring test location. Debug flag not set in plotconfig.json.");
            }
        }

        Optional<GoogleApiClient> client = apiConnection.getGoogleApiClient();
        if (client.isEmpty()) {
            // No client means an immediate empty result, just as for a missing permission.
            callback.onLocation(Absent.<GeoPoint>instance());
            return;
        }

        LocationRequest request = LocationRequest.create();
        // An interval of 100 ms with a fastest interval of 0 asks for updates as often as the
        // provider gives them; a max wait of 2500 ms caps how long updates may be batched before
        // delivery.
        request.setFastestInterval(0);
        request.setInterval(100);
        int priority;
        // Emulators get high accuracy, real devices balanced power accuracy.
        if (usingEmulator()) {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
            Log.debug(context, TAG, "Running on emulator so using high accuracy location");
        } else {
            priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        }
        request.setPriority(priority);
        request.setMaxWaitTime(2500);
        LocationUpdateHandler handler = new LocationUpdateHandler(client.get(), request, callback);
        // Null when no location is cached; otherwise it is passed to selectBest with the
        // collector's current result, so a cached location is already a candidate before any
        // update arrives.
        Location lastLocation
                = LocationServices.FusedLocationApi.getLastLocation(handler.client);
        LocationResultListener.ResultCollector resultHandler = handler.resultHandler;
        if (lastLocation != null) {
            resultHandler.currentResult = resultHandler.locationFilter.selectBest(
                    Collections.singletonList(lastLocation), resultHandler.currentResult);
        }

        // Registered on the main looper; onLocationResult then moves each batch onto the
        // dispatcher.
        PendingResult<Status> result
                = LocationServices.FusedLocationApi.requestLocationUpdates(handler.client,
                handler.request, handler, Looper.getMainLooper());
        taskRunner.runAndLogFailures(result);
    }

    private boolean usingEmulator() {
        // An absent emulator setting counts as false.
        return settings.getRunningOnEmulator().getOrElse(false);
    }

    /**
     * One per request: holds the client and request, owns the collector for that request, and is
     * itself the callback that gets registered and later removed.
     */
    private final class LocationUpdateHandler extends LocationCallback {
        final GoogleApiClient client;
        final LocationRequest request;
        final LocationResultListener.ResultCollector resultHandler;

        private final Runnable removeUpdates = new Runnable() {
            @Override
            public void run() {
                // Passes LocationUpdateHandler.this so the removal targets exactly the callback
                // registered in requestLocation.
                PendingResult<Status> result
                        = LocationServices.FusedLocationApi.removeLocationUpdates(
                        client, LocationUpdateHandler.this);
                taskRunner.runAndLogFailures(result);
            }
        };

        LocationUpdateHandler(GoogleApiClient client, LocationRequest request, LocationResultListener callback) {
            this.client = client;
            // removeUpdates is a field initializer, which Java runs before this constructor body,
            // so it is already set when handed to the collector.
            this.resultHandler = new LocationResultListener.ResultCollector(locationFilter,
                    dispatcher, callback, removeUpdates, 10000);
            this.request = request;
        }

        @Override
        public void onLocationResult(final LocationResult result) {
            // Each batch goes to the dispatcher instead of being processed inside the main-looper
            // callback.
            dispatcher.post(new Task() {
                @Override
                public void run() {
                    resultHandler.onLocations(result.getLocations());
                }
            });
        }
    }
}
