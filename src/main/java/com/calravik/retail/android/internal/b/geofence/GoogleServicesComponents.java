/*
 * Creates the Play services implementations of the platform components on first request and
 * returns the cached instance afterwards. One GoogleTaskRunner, built in the constructor, and one
 * GoogleApiConnection, built on first use, are shared by the components that need them, so the
 * beacon monitor, location trigger, geofence monitor, availability check and fused location all
 * hold the same connection object. getAllComponents builds every matching service and returns them
 * together.
 */
package com.calravik.retail.android.internal.b.geofence;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;
import com.calravik.retail.android.internal.Dispatcher;
import com.calravik.retail.android.internal.MatchingService;
import com.calravik.retail.android.internal.data.Clock;
import com.calravik.retail.android.internal.storage.SettingsStore;
import com.calravik.retail.android.internal.platform.BeaconService;
import com.calravik.retail.android.internal.platform.JobScheduler;
import com.calravik.retail.android.internal.platform.ListenerAcceptor;
import com.calravik.retail.android.internal.platform.LocationAvailabilityCheck;
import com.calravik.retail.android.internal.platform.LocationDao;
import com.calravik.retail.android.internal.platform.LocationFilter;
import com.calravik.retail.android.internal.platform.LocationTrigger;
import com.calravik.retail.android.internal.platform.Monitor;
import com.calravik.retail.android.internal.platform.PlatformComponents;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.PermissionChecker;
import com.calravik.retail.android.internal.util.Present;

import java.util.Arrays;
import java.util.Collection;

/**
 * Component provider for Google Play Services. Exposes stand-alone and combined components.
 */
public final class GoogleServicesComponents implements PlatformComponents {

    private final Context context;
    private final GoogleTaskRunner taskRunner;

    private SlcTrigger locationTrigger;
    private final SettingsStore settings;
    private LocationAvailabilityChecker locationAvailability;
    private GcmRefreshHandler refreshHandler;
    private final LocationFilter locationFilter;
    private PermissionChecker permissions;
    private final Dispatcher dispatcher;
    private final Clock clock;
    /**
     * Handed unchanged to BeaconMonitor as the delay before each beacon batch is flushed.
     */
    private final int beaconFlushDelay;
    private GoogleApiConnection apiConnection;
    private BeaconMonitor beaconMonitor;
    private GoogleLocationDao fusedLocation;
    private GeofenceMonitor geofenceMonitor;
    private GcmTaskScheduler jobScheduler;

    public GoogleServicesComponents(Context context, Dispatcher dispatcher, SettingsStore settings,
            Clock clock, LocationFilter locationFilter, PermissionChecker permissions,
            int beaconFlushDelay) {
        this.context = context;
        // Created eagerly and reused by the beacon monitor, location trigger, geofence monitor and
        // fused location.
        this.taskRunner = new GoogleTaskRunner(context, dispatcher);
        this.dispatcher = dispatcher;
        this.settings = settings;
        this.clock = clock;
        this.locationFilter = locationFilter;
        this.permissions = permissions;
        this.beaconFlushDelay = beaconFlushDelay;
    }

    /**
     * Builds the connection on first call; every component created here with a client parameter
     * gets this same instance.
     */
    private GoogleApiConnection getApiConnection() {
        if (apiConnection == null) {
            apiConnection = new GoogleApiConnection(context, dispatcher);
        }
        return apiConnection;
    }

    @Override
    public Optional<Integer> getPlayServicesVersion() {
        // Reports the client library version constant compiled into the app, always present, not
        // the version installed on the device.
        return new Present<>(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
    }

    @Override
    public Optional<BeaconService> getBeaconMonitor() {
        // Created once; each call wraps the same monitor in a new Present.
        if (beaconMonitor == null) {
            beaconMonitor = new BeaconMonitor(context, taskRunner, getApiConnection(),
                    dispatcher, permissions, beaconFlushDelay);
        }
        return new Present<BeaconService>(beaconMonitor);
    }

    @Override
    public JobScheduler getJobScheduler() {
        if (jobScheduler == null) {
            // Needs only the context; it uses neither the shared connection nor the task runner.
            jobScheduler = new GcmTaskScheduler(context);
        }
        return jobScheduler;
    }

    @Override
    public LocationTrigger getLocationTrigger() {
        if (locationTrigger == null) {
            locationTrigger = new SlcTrigger(context, getApiConnection(),
                    settings, locationFilter, taskRunner,
                    clock, permissions);
        }
        return locationTrigger;
    }

    @Override
    public Monitor getGeofenceMonitor() {
        if (geofenceMonitor == null) {
            geofenceMonitor = new GeofenceMonitor(context, getApiConnection(), settings,
                    taskRunner, permissions);
        }
        return geofenceMonitor;
    }

    @Override
    public Optional<ListenerAcceptor> getListenerAcceptor() {
        // Takes the settings store but no API connection.
        if (refreshHandler == null) {
            refreshHandler = new GcmRefreshHandler(context, settings);
        }
        return new Present<ListenerAcceptor>(refreshHandler);
    }

    @Override
    public Collection<MatchingService> getAllComponents() {
        // Each getter runs first so every field is set before the list is built. The list order is
        // push token, beacon, location, job scheduler, geofence.
        getListenerAcceptor();
        getBeaconMonitor();
        getLocationTrigger();
        getJobScheduler();
        getGeofenceMonitor();
        return Arrays.asList(
                refreshHandler,
                beaconMonitor,
                locationTrigger,
                jobScheduler,
                geofenceMonitor);
    }

    @Override
    public LocationAvailabilityCheck getLocationAvailability() {
        if (locationAvailability == null) {
            // Shares the API connection and permission checker with the other components.
            locationAvailability = new LocationAvailabilityChecker(context, getApiConnection(), permissions);
        }
        return locationAvailability;
    }

    @Override
    public LocationDao getFusedLocation() {
        if (fusedLocation == null) {
            // Gets the same locationFilter as the location trigger.
            fusedLocation = new GoogleLocationDao(getApiConnection(),
                    dispatcher, taskRunner, locationFilter,
                    permissions, settings, context);
        }
        return fusedLocation;
    }
}
