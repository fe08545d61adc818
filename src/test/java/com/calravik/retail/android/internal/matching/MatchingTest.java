/*
 * Exercises the SDK's matching of stored geofences and beacons against a test location or recorded
 * beacon events. Tests store regions through the SDK's SQLite stores on plot.db, then send job,
 * beacon, tap or status intents. They read back shown notifications, tracked events and broadcasts
 * from Robolectric's shadows. With debug enabled, matchAt can start a match at will by clearing
 * the last match timestamp first. shown identifies a notification by its text, which for regions
 * built by the helpers here is their id.
 */
package com.calravik.retail.android.internal.matching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.GeotriggerHandler;
import com.calravik.retail.android.NotificationFilter;
import com.calravik.retail.android.SdkTestSupport;
import com.calravik.retail.android.internal.SdkComponents;
import com.calravik.retail.android.internal.data.Clock;
import com.calravik.retail.android.internal.data.DeviceClock;
import com.calravik.retail.android.internal.model.Beacon;
import com.calravik.retail.android.internal.model.Event;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.GeofenceRegion;
import com.calravik.retail.android.internal.model.Match;
import com.calravik.retail.android.internal.storage.SettingsStore;
import com.calravik.retail.android.internal.storage.sqlite.DatabaseHelper;
import com.calravik.retail.android.internal.storage.sqlite.SqliteBeaconStore;
import com.calravik.retail.android.internal.storage.sqlite.SqliteEventStore;
import com.calravik.retail.android.internal.storage.sqlite.SqliteEventTracker;
import com.calravik.retail.android.internal.storage.sqlite.SqliteNotificationStore;
import com.calravik.retail.android.internal.storage.sqlite.SqliteSentStore;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Present;
import com.google.android.gms.nearby.messages.IBeaconId;
import com.google.android.gms.nearby.messages.MessagesRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Matching and notifications through the SDK's own start (the app's Plot.init, the job, beacon and
 * click intents), with data stored through the SDK's stores.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchingTest {
    /**
     * Package of the app under test; the SDK's broadcast actions and the opened activity are named
     * after it.
     */
    private static final String PACKAGE = "com.zaltavia.stocktonca";
    private static final String BEACON_UUID = "3b0f3f6e-7a3c-4f1e-9d2a-5c6b7d8e9f00";

    private final Application app = RuntimeEnvironment.getApplication();
    private SettingsStore settings;
    /**
     * A helper on plot.db, the SDK's own database, so stores built from it read and write the
     * SDK's data.
     */
    private DatabaseHelper db;

    @Before
    public void setUp() {
        // Lets Plot.init's settings (cooldown_period 300) arrive and the SDK create its database.
        SdkTestSupport.awaitDispatcher();
        settings = SdkComponents.get(app).settings;
        settings.setServiceEnabled(true);
        settings.setDebugEnabled(true);
        // Nothing listens there, so every data request fails.
        settings.setServerUrl("http://127.0.0.1:1");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        db = new DatabaseHelper(app, "plot.db");
    }

    @After
    public void tearDown() {
        SdkTestSupport.reset();
    }

    @Test
    public void geofenceMatchShowsNotificationOnlyInside() {
        // g1 has radius 100 at latitude 1.0; 1.01 lies about 1.1 km north, outside it, so the
        // match records the location but shows nothing.
        saveGeofences(geofence("g1", 1.0, null, false, 0, 0, null));

        matchAt(1.01);
        assertEquals(1, count("location_acquired"));
        assertTrue(shown().isEmpty());

        // At 1.0 the match sends one notification, tracks notification_sent and broadcasts
        // SentNotification once, while location_acquired is tracked again, once per match.
        matchAt(1.0);
        assertEquals(2, count("location_acquired"));
        assertEquals(1, count("notification_sent"));
        assertEquals(set("g1"), shown());
        assertEquals(1, broadcasts(PACKAGE + ".plot.SentNotification"));
    }

    @Test
    public void geofenceRulesForExitDwellCooldownsAndGeotriggers() {
        // A period of 0 turns the app level cooldown off until the last step, so each match below
        // is judged by its region's own rules.
        settings.setCooldownPeriod(0);
        long now = System.currentTimeMillis();
        GeofenceRegion dwellDue = geofence("dwellDue", 3.0, null, false, 5, 0, null);
        // dwellNew shares dwellDue's place and its five dwelling minutes but has no stored first
        // sighting, so it stays unshown; late at 6.0 is kept for the cooldown check at the end.
        saveGeofences(geofence("exit", 2.0, null, true, 0, 0, null), dwellDue,
                geofence("dwellNew", 3.0, null, false, 5, 0, null),
                geofence("cool", 4.0, null, false, 0, 600, "c1"),
                geofence("free", 4.0, null, false, 0, 60, "c2"),
                geofence("trig", 5.0, "geotrigger", false, 0, 0, null),
                geofence("late", 6.0, null, false, 0, 0, null));

        // An exit geofence fires on leaving, not on entering.
        matchAt(2.0);
        assertTrue(shown().isEmpty());
        // 2.5 is about 55 km from the exit geofence at 2.0, so the job sees it as left.
        matchAt(2.5);
        assertEquals(set("exit"), shown());

        // A dwell match fires once its dwelling minutes have passed since it was first seen.
        new SqliteSentStore(db, clockAt(now - 10 * 60_000L))
                .storeMatches(Collections.<Match>singleton(dwellDue), false);
        // dwellDue was stored as a match ten minutes back, twice its five dwelling minutes, so it
        // fires at 3.0 while dwellNew does not.
        matchAt(3.0);
        assertEquals(set("exit", "dwellDue"), shown());

        // A campaign sent within its cooldown holds; one sent before it does not.
        SqliteEventStore lastSent = new SqliteEventStore(db);
        lastSent.setLastSent("c1", now - 60_000L);
        lastSent.setLastSent("c2", now - 120_000L);
        // c1 was sent 60 s ago, within its 600 s cooldown, so cool is held; c2 was sent 120 s ago,
        // past its 60 s, so free shows.
        matchAt(4.0);
        assertEquals(set("exit", "dwellDue", "free"), shown());

        // Without a geotrigger handler a geotrigger is handled at once and shows nothing.
        matchAt(5.0);
        assertEquals(1, count("geotrigger_handled"));
        // Still three shown: exit, dwellDue and free.
        assertEquals(3, shown().size());

        // The app level cooldown holds after the last sent notification.
        settings.setCooldownPeriod(300);
        // late is inside its geofence, but free was sent moments earlier, within the 300 s period,
        // so nothing new shows.
        matchAt(6.0);
        assertEquals(3, shown().size());
    }

    @Test
    public void beaconEventsShowNotificationsAfterFlush() {
        settings.setCooldownPeriod(0);
        settings.setBeaconUuid(new Present<>(BEACON_UUID));
        // anyMinor has no minor, minor7 requires minor 7, and exit fires when its beacon is lost.
        new SqliteBeaconStore(db).save(Arrays.asList(
                beacon("anyMinor", 1, null, false),
                beacon("minor7", 2, 7, false),
                beacon("exit", 3, null, true)));
        SdkTestSupport.send(new Intent("com.calravik.job-trigger").putExtra("job-tag", "Plot-Refresh"));
        // With the beacon UUID set and beacons stored, the Refresh job makes one beacon
        // subscription.
        assertEquals(1, MessagesRecorder.getSubscriptions().size());

        // First round: minor 5 matches anyMinor, minor 8 misses minor7, and finding the exit
        // beacon fires nothing.
        fireBeacons(Arrays.asList(beaconId(1, 5), beaconId(2, 8), beaconId(3, 1)),
                Collections.<IBeaconId>emptyList());
        assertEquals(set("anyMinor"), shown());
        // Another beacon's event between the exit beacon's found and lost keeps it entered.
        fireBeacons(Collections.singletonList(beaconId(1, 6)), Collections.<IBeaconId>emptyList());

        fireBeacons(Collections.singletonList(beaconId(2, 7)), Collections.singletonList(beaconId(3, 1)));
        assertEquals(set("anyMinor", "minor7", "exit"), shown());
        // minor 7 now matches minor7 and losing the exit beacon fires exit; three
        // notification_sent events show that anyMinor was not sent again for its second sighting.
        assertEquals(3, count("notification_sent"));
    }

    @Test
    public void tappingNotificationTracksOnceAndOpensItsTarget() {
        settings.setCooldownPeriod(0);
        // All three sit at 1.0 with radius 100, with handler types landing page, app link and
        // none; each data field is its example.com address.
        saveGeofences(geofence("page", 1.0, "landingPage", false, 0, 0, null),
                geofence("link", 1.0, "applink", false, 0, 0, null),
                geofence("plain", 1.0, null, false, 0, 0, null));
        matchAt(1.0);
        assertEquals(3, shown().size());

        tap("plain");
        tap("plain");
        // Two taps on plain track one notification_viewed and one OpenedNotification broadcast.
        assertEquals(1, count("notification_viewed"));
        assertEquals(1, broadcasts(PACKAGE + ".plot.OpenedNotification"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        // With no handler type, a tap starts the app's MainActivity with the notification as a
        // parcelable extra.
        assertEquals(PACKAGE + ".MainActivity", opened.getComponent().getClassName());
        assertEquals("plain", ((FilterableNotification) opened.getParcelableExtra("notification")).getId());
        // A repeated tap is not tracked again but still opens the app.
        assertEquals(opened.getComponent(), shadowOf(app).getNextStartedActivity().getComponent());

        tap("page");
        // Landing page and app link taps start an intent whose data is the region's data address.
        assertEquals("https://example.com/page", shadowOf(app).getNextStartedActivity().getDataString());
        tap("link");
        assertEquals("https://example.com/link", shadowOf(app).getNextStartedActivity().getDataString());

        // With a receiver of the app's OpenNotification action, the tap goes to it instead.
        ComponentName receiver = new ComponentName(app, PACKAGE + ".OpenReceiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver,
                new IntentFilter(PACKAGE + ".plot.OpenNotification"));
        tap("plain");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, broadcasts(PACKAGE + ".plot.OpenNotification"));
    }

    @Test
    public void filterAndHandlerRoundTripsShowOnlySelected() {
        Bundle metaData = new Bundle();
        metaData.putString("plot.FilterNotifications", KeepFilter.class.getName());
        metaData.putString("plot.HandleGeotriggers", AllHandler.class.getName());
        // The manifest metadata names the filter and handler classes, and both are registered for
        // the actions the SDK broadcasts to them.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PACKAGE).applicationInfo.metaData = metaData;
        app.registerReceiver(new KeepFilter(), new IntentFilter(PACKAGE + ".plot.FilterNotifications"));
        app.registerReceiver(new AllHandler(), new IntentFilter(PACKAGE + ".plot.HandleGeotriggers"));
        saveGeofences(geofence("keep", 1.0, null, false, 0, 0, null),
                geofence("drop", 1.0, null, false, 0, 0, null),
                geofence("trig", 1.0, "geotrigger", false, 0, 0, null));

        matchAt(1.0);
        // The extra dispatcher run lets the filter and handler round trips finish before the
        // checks.
        SdkTestSupport.awaitDispatcher();
        // KeepFilter removes drop; AllHandler hands trig back, which is tracked as
        // geotrigger_handled.
        assertEquals(set("keep"), shown());
        assertEquals(1, count("geotrigger_handled"));
        // With the app level cooldown of plotconfig.json the whole batch leaves the pending state.
        assertTrue(new SqliteSentStore(db, new DeviceClock()).getPending().isEmpty());
    }

    @Test
    public void statusQueryAnswersLastExitModeMatch() {
        StatusReceiver receiver = new StatusReceiver();
        app.registerReceiver(receiver, new IntentFilter("plot.internal.get_status_response"));

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        dataUpdate();
        // With fine location denied, the data update ends in LOCATION_UPDATE_FAILED.
        assertEquals("LOCATION_UPDATE_FAILED", awaitStatus(receiver, "LOCATION_UPDATE_FAILED"));

        // The server of plotconfig.json is not reachable here, so the data update fails.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Latitude 1.0 on the prime meridian gives a location, so the failure moves on to the data
        // request.
        settings.setTestLocation(new GeoPoint(1.0, 0, 10));
        dataUpdate();
        assertEquals("DATA_UPDATE_FAILED", awaitStatus(receiver, "DATA_UPDATE_FAILED"));
    }

    /**
     * Keeps only the notifications whose id is keep; the test shows that only what it returns is
     * displayed.
     */
    public static final class KeepFilter extends NotificationFilter {
        @Override
        public List<FilterableNotification> filterNotifications(List<FilterableNotification> notifications) {
            List<FilterableNotification> kept = new ArrayList<>();
            for (FilterableNotification notification : notifications) {
                if ("keep".equals(notification.getId())) {
                    kept.add(notification);
                }
            }
            return kept;
        }
    }

    /**
     * Returns every geotrigger it receives, so each one counts as handled.
     */
    public static final class AllHandler extends GeotriggerHandler {
        @Override
        public List<Geotrigger> handleGeotriggers(List<Geotrigger> geotriggers) {
            return geotriggers;
        }
    }

    public static final class StatusReceiver extends BroadcastReceiver {
        /**
         * Last status extra received; null until the first answer arrives.
         */
        String status;

        @Override
        public void onReceive(Context context, Intent intent) {
            status = intent.getStringExtra("status");
        }
    }

    private void matchAt(double latitude) {
        // Puts the test location at the latitude on the prime meridian, clears the debug match
        // throttle and runs the Refresh job, which matches there.
        settings.setTestLocation(new GeoPoint(latitude, 0, 10));
        settings.clearLastMatchTimestamp();
        SdkTestSupport.send(new Intent("com.calravik.job-trigger").putExtra("job-tag", "Plot-Refresh"));
    }

    private void dataUpdate() {
        // Runs the data update job at whatever test location is set, after the same throttle
        // reset.
        settings.clearLastMatchTimestamp();
        SdkTestSupport.send(new Intent("com.calravik.job-trigger").putExtra("job-tag", "Plot-Efficient-Dataupdate"));
    }

    /**
     * Asks for the status until it is the expected one (the sync answers on its own thread), for
     * at most 5 seconds, and returns the last answer.
     */
    private String awaitStatus(StatusReceiver receiver, String expected) {
        for (int i = 0; i < 100; i++) {
            // Each round sends a fresh query naming StatusReceiver as the class to reply to.
            SdkTestSupport.send(new Intent("plot.internal.get_status")
                    .putExtra("replyToClass", StatusReceiver.class.getName()));
            // Stops as soon as the expected status arrives; otherwise the loop runs out and the
            // last answer is returned so the assert shows it.
            if (expected.equals(receiver.status)) {
                break;
            }
            sleep();
        }
        return receiver.status;
    }

    private void fireBeacons(List<IBeaconId> found, List<IBeaconId> lost) {
        // The recorder delivers the found and lost beacons; advancing the shadow clock 5 seconds
        // between two dispatcher runs lets work that waits on the clock run before the next check.
        MessagesRecorder.fireBeacons(app, found, lost);
        SdkTestSupport.awaitDispatcher();
        ShadowSystemClock.advanceBy(Duration.ofMillis(5000));
        SdkTestSupport.awaitDispatcher();
    }

    private void tap(String id) {
        for (Notification notification : shadowOf(notificationManager()).getAllNotifications()) {
            // Sends the content intent of every shown notification whose text equals the id; a
            // failed send becomes an AssertionError.
            if (id.equals(notification.extras.getString(Notification.EXTRA_TEXT))) {
                try {
                    notification.contentIntent.send();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        SdkTestSupport.awaitDispatcher();
    }

    private Set<String> shown() {
        Set<String> messages = new TreeSet<>();
        // Texts of all shown notifications, in a sorted set; repeats collapse, so numbers of sends
        // come from count instead.
        for (Notification notification : shadowOf(notificationManager()).getAllNotifications()) {
            messages.add(notification.extras.getString(Notification.EXTRA_TEXT));
        }
        return messages;
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private int count(String type) {
        int count = 0;
        // Reads every tracked event through SqliteEventTracker and counts those of the given type.
        for (Event event : new SqliteEventTracker(db, settings).getEvents()) {
            count += type.equals(event.type) ? 1 : 0;
        }
        return count;
    }

    private int broadcasts(String action) {
        int count = 0;
        // Counts every broadcast Robolectric recorded with that action during the whole test.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            count += action.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    private void saveGeofences(GeofenceRegion... regions) {
        // Stores the regions through the SDK's notification store with the device clock.
        new SqliteNotificationStore(db, new DeviceClock()).save(Arrays.asList(regions));
    }

    /**
     * A geofence of radius 100 at the given latitude on the prime meridian; its message is its id
     * and its data an address named after it.
     */
    private static GeofenceRegion geofence(String id, double latitude, String handlerType,
                                           boolean onExit, int dwellingMinutes, int cooldownSeconds,
                                           String campaignId) {
        return new GeofenceRegion(id, new GeoPoint(latitude, 0, 0), id, "https://example.com/" + id,
                id, 100, onExit, null, dwellingMinutes, cooldownSeconds, handlerType, "geofence",
                campaignId, null);
    }

    private static Beacon beacon(String id, int major, Integer minor, boolean onExit) {
        // A null minor becomes Absent, which the beacon test shows matches any minor; the id also
        // fills the beacon's text fields.
        return new Beacon(id, BEACON_UUID, major,
                minor == null ? Absent.<Integer>instance() : new Present<>(minor),
                id, null, id, onExit, 0, 0, null, null, null);
    }

    private static IBeaconId beaconId(int major, int minor) {
        // Major and minor are narrowed to short, the type IBeaconId takes.
        return new IBeaconId(UUID.fromString(BEACON_UUID), (short) major, (short) minor);
    }

    private static Clock clockAt(long time) {
        // A clock frozen at time; calendarNow uses the default time zone.
        return new Clock() {
            @Override
            public Date now() {
                return new Date(time);
            }

            @Override
            public Calendar calendarNow() {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(time);
                return calendar;
            }
        };
    }

    private static Set<String> set(String... values) {
        // Sorted, like shown, so a failed assert prints both sets in the same order.
        return new TreeSet<>(Arrays.asList(values));
    }

    private static void sleep() {
        try {
            // 50 ms between status queries.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
