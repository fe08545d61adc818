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
    private final GoogleTaskRunner gmsProvider;

    private SlcTrigger locationDao;
    private final SettingsStore storage;
    private LocationAvailabilityChecker scheduler;
    private GcmRefreshHandler regionDao;
    private final LocationFilter deviceInfo;
    private PermissionChecker cacheHandler;
    private final Dispatcher config;
    private final Clock settings;
    /**
     * Passed on to BeaconMonitor, which uses it as the delay before flushing collected beacon
     * events.
     */
    private final int maxRetries;
    private GoogleApiConnection taskScheduler;
    private BeaconMonitor beaconMonitor;
    private GoogleLocationDao fusedLocation;
    private GeofenceMonitor activityDao;
    private GcmTaskScheduler jobScheduler;

    public GoogleServicesComponents(Context context, Dispatcher config, SettingsStore storage,
            Clock settings, LocationFilter deviceInfo, PermissionChecker cacheHandler,
            int maxRetries) {
        this.context = context;
        this.gmsProvider = new GoogleTaskRunner(context, config);
        this.config = config;
        this.storage = storage;
        this.settings = settings;
        this.deviceInfo = deviceInfo;
        this.cacheHandler = cacheHandler;
        this.maxRetries = maxRetries;
    }

    /**
     * Creates on first use the one GoogleApiConnection shared by the beacon monitor, location
     * trigger and geofence monitor. Like the other getters, it caches the instance so later calls
     * return the same object.
     */
    private GoogleApiConnection getApiConnection() {
        if (taskScheduler == null) {
            taskScheduler = new GoogleApiConnection(context, config);
        }
        return taskScheduler;
    }

    @Override
    public Optional<Integer> getPlayServicesVersion() {
        // This is the client library's compile-time constant, not the version installed on the
        // device.
        return new Present<>(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
    }

    @Override
    public Optional<BeaconService> getBeaconMonitor() {
        if (beaconMonitor == null) {
            beaconMonitor = new BeaconMonitor(context, gmsProvider, getApiConnection(),
                    config, cacheHandler, maxRetries);
        }
        // Always Present: this provider always supplies beacon monitoring.
        return new Present<BeaconService>(beaconMonitor);
    }

    @Override
    public JobScheduler getJobScheduler() {
        if (jobScheduler == null) {
            jobScheduler = new GcmTaskScheduler(context);
        }
        return jobScheduler;
    }

    @Override
    public LocationTrigger getLocationDao() {
        if (locationDao == null) {
            locationDao = new SlcTrigger(context, getApiConnection(),
                    storage, deviceInfo, gmsProvider,
                    settings, cacheHandler);
        }
        return locationDao;
    }

    @Override
    public Monitor getActivityDao() {
        if (activityDao == null) {
            activityDao = new GeofenceMonitor(context, getApiConnection(), storage,
                    gmsProvider, cacheHandler);
        }
        return activityDao;
    }

    @Override
    public Optional<ListenerAcceptor> getRegionDao() {
        if (regionDao == null) {
            regionDao = new GcmRefreshHandler(context, storage);
        }
        return new Present<ListenerAcceptor>(regionDao);
    }

    @Override
    public Collection<MatchingService> getAllComponents() {
        // Each getter runs first so every field is set before the list is built. The list order is
        // region, beacon, location, job scheduler, activity.
        getRegionDao();
        getBeaconMonitor();
        getLocationDao();
        getJobScheduler();
        getActivityDao();
        return Arrays.asList(new MatchingService[]{
                regionDao,
                beaconMonitor,
                locationDao,
                jobScheduler,
                activityDao});
    }

    @Override
    public LocationAvailabilityCheck getScheduler() {
        if (scheduler == null) {
            scheduler = new LocationAvailabilityChecker(context, getApiConnection(), cacheHandler);
        }
        return scheduler;
    }

    @Override
    public LocationDao getFusedLocation() {
        if (fusedLocation == null) {
            fusedLocation = new GoogleLocationDao(getApiConnection(),
                    config, gmsProvider, deviceInfo,
                    cacheHandler, storage, context);
        }
        return fusedLocation;
    }
}
