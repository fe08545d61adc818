/*
 * Builds and holds the single SDK object graph for the process: get creates it lazily from the
 * application context, and reset drops it. The constructor wires every store over one database
 * file. It adds the intent-handling services in the order PlotBroadcastHandler will visit them,
 * and adds the geofence, beacon and location parts only when Play Services is available. The
 * controller receives the lifecycle and state listeners gathered along the way. It is then handed
 * to the job scheduler and the settings handler, so jobs and settings intents can drive it.
 */
package com.calravik.retail.android.internal;

import android.content.Context;

import com.calravik.retail.android.internal.b.geofence.GooglePlayServicesChecker;
import com.calravik.retail.android.internal.b.geofence.GoogleServicesComponents;
import com.calravik.retail.android.internal.control.PluginController;
import com.calravik.retail.android.internal.core.LogFileProvider;
import com.calravik.retail.android.internal.core.RegionTracker;
import com.calravik.retail.android.internal.core.debug.DebugTools;
import com.calravik.retail.android.internal.data.AppInfo;
import com.calravik.retail.android.internal.data.Clock;
import com.calravik.retail.android.internal.data.DeviceClock;
import com.calravik.retail.android.internal.data.NotificationSettings;
import com.calravik.retail.android.internal.data.links.AppLinkOpener;
import com.calravik.retail.android.internal.data.links.LandingPageOpener;
import com.calravik.retail.android.internal.data.server.HttpSyncRequester;
import com.calravik.retail.android.internal.events.StateListener;
import com.calravik.retail.android.internal.handlers.BasicNotificationService;
import com.calravik.retail.android.internal.handlers.EmulatorTools;
import com.calravik.retail.android.internal.handlers.NotificationListHandler;
import com.calravik.retail.android.internal.handlers.SettingsIntentHandler;
import com.calravik.retail.android.internal.handlers.StateReporter;
import com.calravik.retail.android.internal.matching.BasicMatchingService;
import com.calravik.retail.android.internal.matching.CommonMatchingService;
import com.calravik.retail.android.internal.matching.GeofenceEventListener;
import com.calravik.retail.android.internal.matching.GeofenceMatchService;
import com.calravik.retail.android.internal.matching.GeofenceMatcher;
import com.calravik.retail.android.internal.platform.AbstractJobScheduler;
import com.calravik.retail.android.internal.platform.LocationFilter;
import com.calravik.retail.android.internal.platform.LocationTrigger;
import com.calravik.retail.android.internal.platform.PlatformComponents;
import com.calravik.retail.android.internal.services.ServiceListener;
import com.calravik.retail.android.internal.storage.ComponentServiceManager;
import com.calravik.retail.android.internal.storage.SettingsClientStore;
import com.calravik.retail.android.internal.storage.SettingsStore;
import com.calravik.retail.android.internal.storage.sqlite.DatabaseHelper;
import com.calravik.retail.android.internal.storage.sqlite.SqliteActionStore;
import com.calravik.retail.android.internal.storage.sqlite.SqliteBeaconStore;
import com.calravik.retail.android.internal.storage.sqlite.SqliteCooldownStore;
import com.calravik.retail.android.internal.storage.sqlite.SqliteEventStore;
import com.calravik.retail.android.internal.storage.sqlite.SqliteEventTracker;
import com.calravik.retail.android.internal.storage.sqlite.SqliteLocationStore;
import com.calravik.retail.android.internal.storage.sqlite.SqliteNotificationStore;
import com.calravik.retail.android.internal.storage.sqlite.SqliteSentStore;
import com.calravik.retail.android.internal.storage.sqlite.SqliteSettingsStore;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.GeotriggerFactory;
import com.calravik.retail.android.internal.util.NotificationFactory;
import com.calravik.retail.android.internal.util.PermissionChecker;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's object graph, created once per process: the stores over one database, the matching,
 * sync and control parts, and the Play Services components when Play Services is available.
 */
public final class SdkComponents {
    /**
     * Reported through the StateReporter built in the constructor.
     */
    public static final String SDK_VERSION = "1.0.0";
    /**
     * Passed unchanged to GoogleServicesComponents as 5000 milliseconds.
     */
    private static final int BEACON_FLUSH_DELAY_MILLIS = 5000;
    /**
     * Guarded by the class lock in get and reset; null until the first get or after reset.
     */
    private static SdkComponents instance;

    public final Dispatcher dispatcher;
    public final SettingsStore settings;
    public final PluginController controller;
    /**
     * Every part that handles intents; PlotBroadcastHandler routes each intent to them.
     */
    public final List<MatchingService> services = new ArrayList<>();

    /**
     * Synchronized, so two threads calling get at once build only one graph. Later calls ignore
     * their context argument.
     */
    public static synchronized SdkComponents get(Context context) {
        if (instance == null) {
            // The application context is kept so the graph does not hold an activity or service
            // context.
            instance = new SdkComponents(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Forgets the graph, so the next get builds a new one, as a new process would.
     */
    public static synchronized void reset() {
        instance = null;
    }

    private SdkComponents(Context context) {
        dispatcher = new Dispatcher();
        Clock clock = new DeviceClock();
        // Every Sqlite store below shares this one helper, so all SDK data lives in plot.db.
        DatabaseHelper db = new DatabaseHelper(context, "plot.db");
        settings = new SqliteSettingsStore(db, new ComponentServiceManager(context), context, "plot");
        SqliteNotificationStore notificationStore = new SqliteNotificationStore(db, clock);
        SqliteBeaconStore beaconStore = new SqliteBeaconStore(db);
        SqliteSentStore sentStore = new SqliteSentStore(db, clock);
        SqliteCooldownStore cooldownStore = new SqliteCooldownStore(db);
        SqliteActionStore actionStore = new SqliteActionStore(db);
        SqliteEventTracker eventTracker = new SqliteEventTracker(db, settings);
        NotificationFactory notificationFactory = new NotificationFactory();
        GeotriggerFactory geotriggerFactory = new GeotriggerFactory();
        AppInfo appInfo = new AppInfo(context);

        // The notifier is the first entry in services and is also given to GeofenceMatcher and
        // BasicMatchingService below.
        CommonMatchingService notifier = new CommonMatchingService(new SettingsClientStore(settings),
                notificationStore, beaconStore, sentStore, cooldownStore, actionStore,
                new LandingPageOpener(context), new AppLinkOpener(context),
                new NotificationSettings(context, settings), clock, settings, eventTracker, appInfo,
                new SqliteEventStore(db), notificationFactory, geotriggerFactory, context);
        // PlotBroadcastHandler walks services in insertion order, so the order of these adds is
        // the order in which services see each intent.
        services.add(notifier);
        services.add(new NotificationListHandler(context, notificationStore, settings, beaconStore,
                notificationFactory, geotriggerFactory, actionStore));

        // Filled only in the Play Services branch. Without it, the controller gets empty lists and
        // a null trigger, so start, stop and job handling reach no listeners.
        List<ServiceListener> lifecycle = new ArrayList<>();
        List<StateListener> states = new ArrayList<>();
        LocationTrigger trigger = null;
        PlatformComponents platform = null;
        // Everything in this branch depends on Play Services: without it, no platform components,
        // geofence matching or beacon listener are added.
        if (new GooglePlayServicesChecker(context).isAvailable()) {
            platform = new GoogleServicesComponents(context, dispatcher, settings, clock,
                    new LocationFilter(), new PermissionChecker(context), BEACON_FLUSH_DELAY_MILLIS);
            // Platform components go after the two handlers and before the match service and
            // settings handler.
            services.addAll(platform.getAllComponents());

            // The last boolean is true only when the platform offers a listener acceptor.
            BasicNotificationService sync = new BasicNotificationService(dispatcher,
                    notificationStore, beaconStore, eventTracker, new HttpSyncRequester(settings),
                    clock, settings, !platform.getListenerAcceptor().isEmpty(), context);
            GeofenceMatchService matchService = new GeofenceMatchService(
                    new GeofenceMatcher(notificationStore, sentStore, clock, settings, notifier, context),
                    platform.getGeofenceMonitor(), platform.getFusedLocation(), platform.getJobScheduler(),
                    sentStore, notificationStore, sync, settings, clock, eventTracker,
                    new SqliteLocationStore(db), platform.getListenerAcceptor(), cooldownStore,
                    platform.getJobScheduler(), dispatcher, context);
            GeofenceEventListener beaconListener = new GeofenceEventListener(
                    platform.getBeaconMonitor(), settings, new RegionTracker(settings));
            // The beacon listener is attached in two places: as the match service's config
            // receiver and as the beacon store's change listener.
            matchService.configReceiver = beaconListener;
            beaconStore.setChangeListener(beaconListener);
            // Beacon matching is wired only when the platform has a beacon monitor.
            if (!platform.getBeaconMonitor().isEmpty()) {
                platform.getBeaconMonitor().get().setListener(new BasicMatchingService(beaconStore,
                        sentStore, clock, settings, notifier, context));
            }
            platform.getGeofenceMonitor().setListener(matchService);
            trigger = platform.getLocationTrigger();
            // The match service listens to geofence events, location triggers and, when present,
            // the listener acceptor, so all three paths reach the same object.
            trigger.setListener(matchService);
            if (!platform.getListenerAcceptor().isEmpty()) {
                platform.getListenerAcceptor().get().setListener(matchService);
            }
            services.add(matchService);
            lifecycle.add(matchService);
            lifecycle.add(beaconListener);
            states.add(matchService);
            states.add(beaconListener);
        }

        StateReporter stateReporter = new StateReporter(eventTracker,
                platform == null ? () -> false : platform.getLocationAvailability(), appInfo, settings, clock,
                SDK_VERSION, platform == null ? Absent.<Integer>instance() : platform.getPlayServicesVersion());
        controller = new PluginController(settings, lifecycle, states, trigger, stateReporter);
        // Set after the controller exists, because the controller needs the lifecycle and state
        // lists completed above. The cast requires the platform's scheduler to extend
        // AbstractJobScheduler.
        if (platform != null) {
            ((AbstractJobScheduler) platform.getJobScheduler()).jobHandler = controller;
        }
        SettingsIntentHandler settingsHandler = new SettingsIntentHandler(context, clock, eventTracker,
                stateReporter, settings, new LogFileProvider(context), new DebugTools(context, settings),
                new EmulatorTools(context, settings));
        // Settings intents reach the controller through this field. The handler is added last, so
        // PlotBroadcastHandler offers each intent to it after every other service.
        settingsHandler.controller = controller;
        services.add(settingsHandler);
    }
}
