/*
 * Drives the SDK's location, geofence, beacon and scheduled jobs end to end under Robolectric.
 * Each test sends intents to PlotBroadcastHandler or fires events through the Play Services
 * recorders. It then reads the outcome from the SDK's event table, its settings and what the
 * recorders hold. Data requests in every test are bound to fail, so failure, retry and backoff can
 * be observed. Time moves only when advance shifts the clock, and every step drains the SDK's
 * dispatcher, so delayed work runs in a known order. tearDown forgets the SDK's objects and the
 * recorders' state between tests.
 */
package com.calravik.retail.android.internal.b.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.PlotTaskService;
import com.calravik.retail.android.SdkTestSupport;
import com.calravik.retail.android.internal.SdkComponents;
import com.calravik.retail.android.internal.data.DeviceClock;
import com.calravik.retail.android.internal.model.Beacon;
import com.calravik.retail.android.internal.model.Event;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.GeofenceRegion;
import com.calravik.retail.android.internal.storage.SettingsStore;
import com.calravik.retail.android.internal.storage.sqlite.DatabaseHelper;
import com.calravik.retail.android.internal.storage.sqlite.SqliteBeaconStore;
import com.calravik.retail.android.internal.storage.sqlite.SqliteEventTracker;
import com.calravik.retail.android.internal.storage.sqlite.SqliteNotificationStore;
import com.calravik.retail.android.internal.storage.sqlite.SqliteSentStore;
import com.calravik.retail.android.internal.util.Present;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRecorder;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.nearby.messages.IBeaconId;
import com.google.android.gms.nearby.messages.MessagesRecorder;
import com.google.android.gms.nearby.messages.SubscribeOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The Play Services jobs of the SDK, each run from its start: one-off location, geofence
 * monitoring, significant location change, beacon monitoring and the background jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformJobsTest {
    /**
     * Tag of the one-off retry job scheduled after a failed data update. Its window start, in
     * seconds, shows the backoff.
     */
    private static final String RETRY = "Plot-Retry-Dataupdate";
    private static final UUID BEACON_UUID = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");

    private final Application app = RuntimeEnvironment.getApplication();
    private SettingsStore settings;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        // The app's own start (Plot.init) is handled first; it leaves the SDK disabled.
        SdkTestSupport.awaitDispatcher();
        settings = SdkComponents.get(app).settings;
        // The service is enabled straight in storage, so jobs sent by intent run. Tests call start
        // only where they need jobs scheduled.
        settings.setServiceEnabled(true);
        // Nothing listens there, so every data request fails.
        settings.setServerUrl("http://127.0.0.1:1");
        // Opens the SDK's database file by name, so the stores and event tracker used below reach
        // the same rows the SDK does.
        db = new DatabaseHelper(app, "plot.db");
    }

    @After
    public void tearDown() {
        SdkTestSupport.reset();
    }

    @Test
    public void oneOffLocationGivesTheBestRecentFixToTheMatch() {
        // Without the location permission the data update still runs. It records a
        // location_acquired event with an empty location and reports LOCATION_UPDATE_FAILED.
        dataUpdate();
        assertEquals("", lastLocationEvent().get("location"));
        assertEquals("LOCATION_UPDATE_FAILED", status());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Three last-known fixes are set: GPS fresh at 40 m, network one minute old at 12 m, and
        // passive five minutes old at 3 m. The test expects the network fix, so the most accurate
        // fix loses on age and the fresh one on accuracy.
        fix(LocationManager.GPS_PROVIDER, 52.0, 4.0, 40, 0);
        fix(LocationManager.NETWORK_PROVIDER, 52.1, 4.1, 12, 60_000);
        fix(LocationManager.PASSIVE_PROVIDER, 52.2, 4.2, 3, 5 * 60_000);
        // The test location is stored now, but with debug off this update must not use it.
        settings.setTestLocation(new GeoPoint(10, 20, 5));
        dataUpdate();
        // Ten seconds on the clock let the location request finish. The data request then fails on
        // another thread, hence the polling on the status.
        advance(10);
        await(() -> "DATA_UPDATE_FAILED".equals(status()));
        assertEquals("52.1,4.1", lastLocationEvent().get("location"));
        assertEquals("12.0", lastLocationEvent().get("accuracy"));
        // No location callback may stay registered once the one-off request has its fix.
        assertTrue(FusedLocationProviderApi.getRegisteredCallbacks().isEmpty());

        // With debug on, the stored test location replaces the device's fixes. The assertion right
        // after the job shows that no clock advance is needed for it.
        settings.setDebugEnabled(true);
        settings.setLastMatchTimestamp(System.currentTimeMillis() - 60_000);
        dataUpdate();
        assertEquals("10.0,20.0", lastLocationEvent().get("location"));
    }

    @Test
    public void significantLocationChangeRunsSyncAndMatch() throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        fix(LocationManager.GPS_PROVIDER, 52.0, 4.0, 20, 0);
        // The significant-change request's smallest displacement is expected at half this
        // distance: 8000 m gives 4000 m.
        settings.setNotificationsDistanceTrigger(8000);
        // The trigger ignores a start within 500 ms of its construction.
        Thread.sleep(600);
        // An empty bundle is enough, because start adds start_plot to it.
        start(new Bundle());
        List<LocationRequest> requests = new ArrayList<>(FusedLocationProviderApi.getRegisteredIntents().values());
        assertEquals(1, requests.size());
        assertEquals(4000f, requests.get(0).getSmallestDisplacement(), 0f);

        // The fired location only starts a sync. The recorded location is still the GPS fix from
        // the new one-off request, not the fired 52.3,4.3.
        FusedLocationProviderApi.fireLocations(app, Collections.singletonList(location(52.3, 4.3, 50, 0)));
        SdkTestSupport.awaitDispatcher();
        advance(10);
        // The failed data request is known to be over once the retry job appears.
        await(() -> GcmNetworkManager.getScheduledTask(RETRY) != null);
        assertEquals("52.0,4.0", lastLocationEvent().get("location"));

        // With emulator testing on, a significant change must start no new location request, so
        // the count of location_acquired events stays as it was.
        settings.setEmulatorTesting(true);
        settings.setTestLocation(new GeoPoint(10, 20, 5));
        int events = events("location_acquired").size();
        FusedLocationProviderApi.fireLocations(app, Collections.singletonList(location(52.3, 4.3, 50, 0)));
        SdkTestSupport.awaitDispatcher();
        advance(10);
        assertEquals(events, events("location_acquired").size());

        // A disabled SDK's start makes sure the trigger is stopped too.
        settings.setServiceEnabled(false);
        start(new Bundle());
        // With the service disabled, the start removes the significant-change request.
        assertTrue(FusedLocationProviderApi.getRegisteredIntents().isEmpty());
    }

    @Test
    public void geofencesNearTheMatchAreMonitoredAndTheirTransitionsMatch() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        fix(LocationManager.GPS_PROVIDER, 52.0, 4.0, 10, 0);
        // All regions sit on longitude 4.0, so their distance from the fix depends on latitude
        // alone. near is about 1.0 km away (0.009° × 111.2 km), exit about 3.0 km, far about 50
        // km, and sent lies on the fix itself.
        new SqliteNotificationStore(db, new DeviceClock()).save(Arrays.asList(
                region("near", 52.009, 100, false), region("sent", 52.0, 300, false),
                region("exit", 52.027, 1000, true), region("far", 52.45, 100, false)));
        // Sent while the device is inside it: only its exit is monitored.
        new SqliteSentStore(db, new DeviceClock()).markSent("sent", false);
        Bundle keys = new Bundle();
        // With this cap of 3, the three regions nearest the fix are monitored and far is left out.
        keys.putInt("max_geofences_monitored", 3);
        start(keys);
        // The refresh job takes a location and then registers the geofences; advance lets its
        // location request complete.
        job("Plot-Refresh");
        advance(10);
        Map<String, Geofence> fences = new HashMap<>();
        for (Geofence fence : GeofencingRecorder.getGeofences()) {
            fences.put(fence.getRequestId(), fence);
        }
        assertEquals(new HashSet<>(Arrays.asList("near", "sent", "exit")), fences.keySet());
        // near gets transition types 3, while sent and the exit-only region both get 2. The exit
        // region's stored 1000 m is registered as 1100 m.
        assertEquals(3, fences.get("near").getTransitionTypes());
        assertEquals(100f, fences.get("near").getRadius(), 0f);
        assertEquals(2, fences.get("sent").getTransitionTypes());
        assertEquals(300f, fences.get("sent").getRadius(), 0f);
        assertEquals(2, fences.get("exit").getTransitionTypes());
        assertEquals(1100f, fences.get("exit").getRadius(), 0f);

        settings.setLastMatchTimestamp(System.currentTimeMillis() - 60_000);
        // An enter transition takes another location, making two location_acquired events together
        // with the refresh job's.
        GeofencingRecorder.fireTransition(app, Geofence.GEOFENCE_TRANSITION_ENTER, "near");
        SdkTestSupport.awaitDispatcher();
        advance(10);
        assertEquals(2, events("location_acquired").size());

        settings.setLastMatchTimestamp(System.currentTimeMillis() - 60_000);
        // A geofencing error must start no match: the count stays at two and the error text is
        // logged.
        GeofencingRecorder.fireError(app, 1000);
        SdkTestSupport.awaitDispatcher();
        advance(10);
        assertEquals(2, events("location_acquired").size());
        assertTrue(logged("Geofence is not available."));
    }

    @Test
    public void beaconsOfTheStoredUuidAreMonitoredAndTheirEventsBatched() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Without a stored beacon UUID, a start subscribes to nothing.
        start(new Bundle());
        assertTrue(MessagesRecorder.getSubscriptions().isEmpty());

        new SqliteBeaconStore(db).save(Collections.singletonList(new Beacon("b1", BEACON_UUID.toString(), 2,
                new Present<>(2), "Hello", "data", "Door", false, 0, 0, "notification", "c1",
                Collections.<String>emptyList())));
        // Once a UUID is stored, a start subscribes with a filter for that UUID alone.
        settings.setBeaconUuid(new Present<>(BEACON_UUID.toString()));
        start(new Bundle());
        List<SubscribeOptions> subscriptions = new ArrayList<>(MessagesRecorder.getSubscriptions().values());
        assertEquals(1, subscriptions.size());
        assertEquals(Collections.singletonList(BEACON_UUID), subscriptions.get(0).getFilter().getIBeaconUuids());

        // Major 2 and minor 2 match the stored beacon b1, which is reported found and then lost in
        // two separate reports.
        IBeaconId door = new IBeaconId(BEACON_UUID, (short) 2, (short) 2);
        MessagesRecorder.fireBeacons(app, Collections.singletonList(door), Collections.<IBeaconId>emptyList());
        MessagesRecorder.fireBeacons(app, Collections.<IBeaconId>emptyList(), Collections.singletonList(door));
        SdkTestSupport.awaitDispatcher();
        // Nothing is sent until five seconds pass on the clock. After that, the two reports yield
        // a single notification_sent event.
        assertTrue(events("notification_sent").isEmpty());
        advance(5);
        assertEquals(1, events("notification_sent").size());
    }

    @Test
    public void backgroundJobsAreScheduledRunAndRetried() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        fix(LocationManager.GPS_PROVIDER, 52.0, 4.0, 10, 0);
        // Starting schedules the two data-update jobs, the refresh and the dwell check.
        start(new Bundle());
        assertEquals(new HashSet<>(Arrays.asList("Plot-Efficient-Dataupdate", "Plot-Fallback-Dataupdate",
                "Plot-Refresh", "Plot-Dwell-Check")), scheduledTags());

        // A refresh takes a location but starts no failed data request, so no retry is scheduled.
        runTask("Plot-Refresh");
        assertEquals(1, events("location_acquired").size());
        assertNull(GcmNetworkManager.getScheduledTask(RETRY));

        // The data update fails, so a retry is scheduled with its window starting at 1800 s. The
        // retry's own failure moves that start to 2700 s.
        runTask("Plot-Efficient-Dataupdate");
        await(() -> retryWindowStart() == 1800);
        // Ageing the data timestamp by three hours keeps the retry from treating the stored data
        // as current, so it fetches, fails and reschedules.
        settings.setNotificationsTimestamp(System.currentTimeMillis() - 3 * 3600_000);
        runTask(RETRY);
        await(() -> retryWindowStart() == 2700);
        // A long run of failures backs off further instead of cancelling the retry.
        settings.setRetryCount(40);
        settings.setNotificationsTimestamp(System.currentTimeMillis() - 3 * 3600_000);
        runTask(RETRY);
        await(() -> retryWindowStart() > 2700);
        // The data fetched by the last try is up to date where the device still is: a success.
        runTask("Plot-Fallback-Dataupdate");
        await(() -> GcmNetworkManager.getScheduledTask(RETRY) == null);

        // After every scheduled task is cleared, asking PlotTaskService to initialize its tasks
        // brings back the two data-update jobs and the refresh, but not the dwell check.
        GcmNetworkManager.reset();
        GcmNetworkManager.initializeTasks(app, PlotTaskService.class);
        SdkTestSupport.awaitDispatcher();
        assertEquals(new HashSet<>(Arrays.asList("Plot-Efficient-Dataupdate", "Plot-Fallback-Dataupdate",
                "Plot-Refresh")), scheduledTags());

        // Stopping the service cancels every scheduled job and removes every location request.
        SdkTestSupport.send(new Intent("com.calravik.internal.stop_service"));
        assertTrue(GcmNetworkManager.getScheduledTasks().isEmpty());
        assertTrue(FusedLocationProviderApi.getRegisteredIntents().isEmpty());
    }

    /**
     * Starts the SDK the way the app's configuration does, with these keys too.
     */
    private static void start(Bundle keys) {
        // Writes start_plot into the caller's bundle, so the bundle passed in is changed.
        keys.putBoolean("start_plot", true);
        SdkTestSupport.send(new Intent("com.calravik.settings").putExtra("keys", keys));
    }

    private static void dataUpdate() {
        job("Plot-Efficient-Dataupdate");
    }

    private static void job(String tag) {
        // Runs the tagged job through the SDK's own job-trigger intent, without going through
        // GcmNetworkManager.
        SdkTestSupport.send(new Intent("com.calravik.job-trigger").putExtra("job-tag", tag));
    }

    /**
     * Runs a scheduled job as Play Services would, with the time its location request takes.
     */
    private void runTask(String tag) {
        GcmNetworkManager.runTask(app, tag);
        SdkTestSupport.awaitDispatcher();
        advance(10);
    }

    private static Set<String> scheduledTags() {
        Set<String> found = new HashSet<>();
        for (Task task : GcmNetworkManager.getScheduledTasks()) {
            found.add(task.getTag());
        }
        return found;
    }

    private static long retryWindowStart() {
        Task retry = GcmNetworkManager.getScheduledTask(RETRY);
        // Returns -1 when no retry is scheduled, so the await conditions on the window start keep
        // polling until one is.
        return retry == null ? -1 : ((OneoffTask) retry).getWindowStart();
    }

    /**
     * Searches every captured log message, at any level and tag, for the text as a substring.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(message)) {
                return true;
            }
        }
        return false;
    }

    private static GeofenceRegion region(String id, double lat, int radius, boolean onExit) {
        return new GeofenceRegion(id, new GeoPoint(lat, 4.0, 0), "Hello", "data", id, radius, onExit,
                null, 0, 0, "notification", "geofence", "c1", Collections.<String>emptyList());
    }

    private static void advance(int seconds) {
        // Moves the system clock forward, then drains the dispatcher so work that falls due by the
        // new time runs.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        SdkTestSupport.awaitDispatcher();
    }

    /**
     * Waits for work that ends on another thread (the data request).
     */
    private static void await(BooleanSupplier done) {
        // Polls at most 200 times with 25 ms sleeps, about five seconds in all. It drains the
        // dispatcher on each pass so that what the finished request posts back gets handled.
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 200) {
                fail("Timed out");
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            SdkTestSupport.awaitDispatcher();
        }
    }

    private String status() {
        // Each call adds a response to the app's recorded broadcasts, and earlier responses stay
        // there. The loop keeps the last one, which is the reply to this call.
        SdkTestSupport.send(new Intent("plot.internal.get_status")
                .putExtra("replyToClass", PlotBroadcastHandler.class.getName()));
        String status = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("plot.internal.get_status_response".equals(intent.getAction())) {
                status = intent.getStringExtra("status");
            }
        }
        return status;
    }

    private List<Map<String, String>> events(String type) {
        List<Map<String, String>> found = new ArrayList<>();
        // Reads events through the test's own helper over the SDK's database and keeps those of
        // the given type, in stored order.
        for (Event event : new SqliteEventTracker(db, settings).getEvents()) {
            if (type.equals(event.type)) {
                found.add(event.data);
            }
        }
        return found;
    }

    private Map<String, String> lastLocationEvent() {
        List<Map<String, String>> found = events("location_acquired");
        // Throws when no location_acquired event exists yet.
        return found.get(found.size() - 1);
    }

    private void fix(String provider, double lat, double lng, float accuracy, long ageMillis) {
        Location location = location(lat, lng, accuracy, ageMillis);
        location.setProvider(provider);
        // Sets the provider's last known location on the shadow LocationManager, which is where
        // the fixes the tests expect come from.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(provider, location);
    }

    private static Location location(double lat, double lng, float accuracy, long ageMillis) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        // The fix's time is the current time minus its age, so an ageMillis of 60_000 makes a fix
        // one minute old.
        location.setTime(System.currentTimeMillis() - ageMillis);
        return location;
    }
}
