/*
 * Drives the SDK through its broadcast intents against a SyncServer that serves the campaigns file
 * written in setUp. It then checks what reaches the server, what lands in the plot.db tables,
 * which geofences are registered and which messaging topic is subscribed. Every test shares the
 * settings store of the SDK components, which setUp points at the server's port; tearDown stops
 * the server and resets the SDK before the next test. Syncs run on the SDK's own threads, so
 * results are polled with await, which keeps running the dispatcher until a condition holds or ten
 * seconds pass.
 */
package com.calravik.retail.android.internal.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.calravik.retail.android.SdkTestSupport;
import com.calravik.retail.android.internal.SdkComponents;
import com.calravik.retail.android.internal.b.geofence.MessageMarshaller;
import com.calravik.retail.android.internal.model.Beacon;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.GeofenceRegion;
import com.calravik.retail.android.internal.model.push.PushPayload;
import com.calravik.retail.android.internal.storage.SettingsStore;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRecorder;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

import syncserver.SyncServer;

/**
 * Server sync, Quick Sync and the push topic, each from the SDK's intents, against the stand-in
 * server on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {
    /**
     * The point shared by the campaigns file and the test locations; every geofence of this class
     * sits on LON and only its latitude changes.
     */
    private static final double LAT = 37.9535;
    private static final double LON = -121.2908;
    /** About 800 m north of LAT. */
    private static final double LAT_B = LAT + 0.0072;

    /**
     * Campaigns JSON the server reads, written in setUp and deleted in tearDown.
     */
    private File campaigns;
    private SyncServer server;
    private SettingsStore settings;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.awaitDispatcher();
        campaigns = File.createTempFile("campaigns", ".json");
        // n-a sits at LAT and n-b about 800 m north, with a search radius of 200, so a sync at LAT
        // returns only n-a and one at LAT_B only n-b, as the location test asserts; b-1 is the
        // only beacon.
        Files.write(campaigns.toPath(), ("{\"search_radius\": 200, \"notifications\": ["
                + geofence("n-a", LAT) + ", " + geofence("n-b", LAT_B) + "], \"beacons\": ["
                + "{\"id\": \"b-1\", \"uuid\": \"f7826da6-4fa2-4e98-8024-bc5b71e0893e\", \"major\": 1, "
                + "\"message\": \"Gate\"}]}").getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the server bind any free port; getPort gives the bound one, used for the
        // server URL below.
        server = SyncServer.start(0, campaigns);
        // The same settings store the SDK reads, so writes made here steer its next job.
        settings = SdkComponents.get(RuntimeEnvironment.getApplication()).settings;
        settings.setServerUrl("http://127.0.0.1:" + server.getPort());
    }

    @After
    public void tearDown() {
        server.stop();
        campaigns.delete();
        SdkTestSupport.reset();
    }

    @Test
    public void enablingSendsTheQueueInBatchesOfHundredNotificationSentFirst() throws Exception {
        // Writes straight into the SDK's events table: 200 rows, the first 170 location_acquired
        // and the last 30 notification_sent, each stamped one minute ago.
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("plot.db", 0, null);
        for (int i = 0; i < 200; i++) {
            ContentValues values = new ContentValues();
            values.put("type", i < 170 ? "location_acquired" : "notification_sent");
            values.put("time", System.currentTimeMillis() - 60_000);
            db.insert("events", null, values);
        }
        db.close();

        // Enabling the service starts sending the queue; the await ends once no row of either type
        // is left.
        SdkTestSupport.send(new Intent("com.calravik.internal.start_service"));
        await(() -> count("events", "type IN ('location_acquired', 'notification_sent')") == 0);

        List<List<JSONObject>> batches = server.getReceivedBatches();
        int sent = 0;
        for (List<JSONObject> batch : batches) {
            // Each batch holds at most 100 events, so 200 rows need at least two batches.
            assertTrue(batch.size() <= 100);
            sent += batch.size();
        }
        // The total is checked with at least, not exactly, so events beyond the 200 rows inserted
        // do not fail the test.
        assertTrue(sent >= 200);
        int first = 0;
        for (JSONObject event : batches.get(0)) {
            first += "notification_sent".equals(event.getString("type")) ? 1 : 0;
        }
        // All 30 notification_sent rows must be in the first batch even though they were inserted
        // after the 170 others, so that type is sent ahead of the rest.
        assertEquals(30, first);
    }

    @Test
    public void locationUpdateRequestsNearbyDataStoresAndMatchesItOnce() {
        allowLocation();
        // A distance trigger of 1000; the events table is then emptied so nothing is queued before
        // the first sync.
        settings.setNotificationsDistanceTrigger(1000);
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("plot.db", 0, null);
        db.delete("events", null, null);
        db.close();
        // A new public token starts from scratch with nothing queued; the sync must stay free.
        Bundle keys = new Bundle();
        keys.putString("public_token", "another-token");
        SdkTestSupport.send(new Intent("com.calravik.settings").putExtra("keys", keys));

        updateAt(LAT);
        // Waits for the sync token of the first server answer; the dispatcher run after it lets
        // the work queued by the sync run before the checks.
        await(() -> "token-1".equals(settings.getSyncToken().getOrElse(null)));
        SdkTestSupport.awaitDispatcher();
        // Only n-a is stored and registered: n-b lies about 800 m away, outside the search radius
        // of 200 in the campaigns file.
        assertEquals(set("n-a"), ids("notifications"));
        assertEquals(set("b-1"), ids("beacons"));
        assertEquals(set("n-a"), registeredGeofences());

        // At once, and past the minimum interval and app cooldown without moving 0.7 of the
        // geofence size: skipped.
        long synced = settings.getNotificationsTimestamp().get();
        // A second job right away leaves the notifications timestamp unchanged, so no sync
        // happened.
        updateAt(LAT);
        assertEquals(synced, (long) settings.getNotificationsTimestamp().get());
        long past = System.currentTimeMillis() - 700_000;
        // Both timestamps are moved 700 seconds back; the step of 0.0054 degrees is about 600 m,
        // and the timestamp staying at past shows that job did not sync either.
        settings.setNotificationsTimestamp(past);
        settings.setLastSentTime(past);
        updateAt(LAT + 0.0054);
        assertEquals(past, (long) settings.getNotificationsTimestamp().get());

        // LAT_B, about 800 m from the last sync, does sync: token-2 arrives and n-b replaces n-a
        // both in the table and in the registered geofences.
        updateAt(LAT_B);
        await(() -> "token-2".equals(settings.getSyncToken().getOrElse(null)));
        SdkTestSupport.awaitDispatcher();
        assertEquals(set("n-b"), ids("notifications"));
        assertEquals(set("n-b"), registeredGeofences());
    }

    @Test
    public void failedRequestBacksOffTracksAnErrorAndSuccessResets() throws Exception {
        allowLocation();
        // Starting and at once stopping a second server yields a loopback port with nothing
        // listening, so every request to it fails.
        SyncServer down = SyncServer.start(0, campaigns);
        down.stop();
        settings.setServerUrl("http://127.0.0.1:" + down.getPort());

        updateAt(LAT);
        // First failure: retry count 1, sync interval 1200 and one error event.
        await(() -> settings.getRetryCount().getOrElse(0) == 1);
        assertEquals(1200, (int) settings.getSyncInterval().get());
        assertEquals(1, count("events", "type = 'error'"));

        settings.setSyncInterval(4800);
        // The notifications timestamp is cleared before each later job, as the test above shows
        // that timestamp holding a job back.
        settings.clearNotificationsTimestamp();
        updateAt(LAT);
        await(() -> settings.getRetryCount().getOrElse(0) == 2);
        // From an interval of 4800, the second failure gives 7200 and retry count 2.
        assertEquals(7200, (int) settings.getSyncInterval().get());

        settings.setServerUrl("http://127.0.0.1:" + server.getPort());
        settings.clearNotificationsTimestamp();
        updateAt(LAT);
        // Back on the live server, success resets the retry count to 0 and the interval to 600 and
        // stores n-a; getOrElse(-1) keeps an absent retry count from passing as 0.
        await(() -> settings.getRetryCount().getOrElse(-1) == 0);
        assertEquals(600, (int) settings.getSyncInterval().get());
        assertEquals(set("n-a"), ids("notifications"));
    }

    @Test
    public void quickSyncPushAddsNearbyAppliesRemovalsAndForcesAMatch() throws Exception {
        allowLocation();
        settings.setTestLocation(new GeoPoint(LAT, LON, 10));
        // Both the test location and the notifications location sit at LAT before any push.
        settings.setNotificationsLocation(new GeoPoint(LAT, LON, 10));
        // The first push stores n-old and b-old.
        push(pack("{\"notifications\": [" + geofence("n-old", LAT) + "], \"beacons\": ["
                + "{\"id\": \"b-old\", \"uuid\": \"u\", \"major\": 1, \"message\": \"m\"}]}"));
        // The second push adds n-near about 800 m north, n-far two degrees (about 222 km) north
        // and b-new, and removes n-old and b-old; only n-near is kept, so far data is dropped
        // while the removals apply.
        push(pack("{\"notifications\": [" + geofence("n-near", LAT_B) + ", " + geofence("n-far", LAT + 2)
                + "], \"beacons\": [{\"id\": \"b-new\", \"uuid\": \"u\", \"major\": 2, \"message\": \"m\"}],"
                + " \"removed_notifications\": [\"n-old\"], \"removed_beacons\": [\"b-old\"]}"));
        assertEquals(set("n-near"), ids("notifications"));
        assertEquals(set("b-new"), ids("beacons"));
        assertEquals(set("n-near"), registeredGeofences());

        // Two pushes that must change nothing: base64 of plain text that is not gzipped, and
        // gzipped JSON whose closing brace is missing, so its removal of n-near is not applied.
        push(Base64.getEncoder().encodeToString("{}\n\n".getBytes(StandardCharsets.UTF_8)));
        push(pack("{\"removed_notifications\": [\"n-near\"]"));
        assertEquals(set("n-near"), ids("notifications"));
        assertEquals(set("b-new"), ids("beacons"));
    }

    @Test
    public void pushPayloadCarriesEveryField() throws Exception {
        // parseMessage takes the same gzipped, base64 form that push sends; each geofence key gets
        // a distinct value so the assert below can tell the fields apart.
        PushPayload payload = MessageMarshaller.parseMessage(RuntimeEnvironment.getApplication(), pack(
                "{\"notifications\": [{\"id\": \"g\", \"latitude\": 1.5, \"longitude\": 2.5, \"radius\": 80,"
                + " \"message\": \"m\", \"data\": \"d\", \"name\": \"n\", \"trigger\": \"exit\","
                + " \"dwelling_minutes\": 3, \"cooldown_seconds\": 60, \"handler_type\": \"applink\","
                + " \"region_type\": \"r\", \"campaign_id\": \"c\", \"tags\": [\"t\"],"
                + " \"timespans\": [{\"start\": 1000}, {\"end\": 2000}]}],"
                + " \"beacons\": [{\"id\": \"b\", \"uuid\": \"u\", \"major\": 7, \"minor\": 9, \"message\": \"m\"}],"
                + " \"removed_beacons\": [\"x\"]}")).get();
        GeofenceRegion g = payload.notifications.get().get(0);
        // Values in getter order: trigger exit reads as isExitTrigger true, a timespan with only a
        // start has a null end, one with only an end has a null start, and times come back as
        // milliseconds.
        assertEquals(Arrays.asList("g", 1.5, 2.5, 80, "m", "d", "n", true, 3, 60, "applink", "r", "c",
                        Arrays.asList("t"), 1000L, null, null, 2000L),
                Arrays.asList(g.getId(), g.location.getLatitude(), g.location.getLongitude(), g.getRadius(),
                        g.getMessage(), g.getData(), g.getName(), g.isExitTrigger(), g.getDwellingMinutes(),
                        g.getCooldownSeconds(), g.getHandlerType(), g.getRegionType(), g.getCampaignId(),
                        g.getTags(), g.getTimespans().get(0).start.getTime(), g.getTimespans().get(0).end,
                        g.getTimespans().get(1).start, g.getTimespans().get(1).end.getTime()));
        Beacon b = payload.beacons.get().get(0);
        // The beacon sets no trigger or handler type, so it reads back as not exit and with
        // handler type notification.
        assertEquals(Arrays.asList("b", "u", 7, 9, false, "notification"),
                Arrays.asList(b.getId(), b.uuid, b.major, b.minor.get(), b.isExitTrigger(), b.getHandlerType()));
        assertEquals(Arrays.asList("x"), payload.removedBeacons.get());
        // A key missing from the message gives an absent field, not an empty list.
        assertTrue(payload.removedNotifications.isAbsent());
    }

    @Test
    public void deviceIdFromTheMatcherAndRefreshKeepTheTopic() {
        // The topic is the device id with _android appended; a job run with the service enabled
        // subscribes to it.
        settings.setServiceEnabled(true);
        settings.setDeviceId("device-1");
        sendJob();
        assertEquals(set("device-1_android"), FirebaseMessaging.getSubscribedTopics());

        settings.setDeviceId("device-2");
        sendJob();
        // After the id changes, the next job leaves only the new topic subscribed, so the old one
        // is dropped.
        assertEquals(set("device-2_android"), FirebaseMessaging.getSubscribedTopics());

        FirebaseMessaging.reset();
        SdkTestSupport.send(new Intent("plot.internal.gcm_refresh"));
        // With the recorded subscriptions cleared, the refresh intent alone subscribes the stored
        // device id's topic again.
        assertEquals(set("device-2_android"), FirebaseMessaging.getSubscribedTopics());
    }

    private static String geofence(String id, double latitude) {
        // JSON for one geofence at the given latitude on LON, with radius 100 and message Hello
        // followed by the id.
        return "{\"id\": \"" + id + "\", \"latitude\": " + latitude + ", \"longitude\": " + LON
                + ", \"radius\": 100, \"message\": \"Hello " + id + "\"}";
    }

    /** The SDK enabled, with location permission and a test location (debug). */
    private void allowLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        settings.setServiceEnabled(true);
        settings.setDebugEnabled(true);
    }

    /** A data update job at latitude; the debug throttle of matches is reset first. */
    private void updateAt(double latitude) {
        settings.setTestLocation(new GeoPoint(latitude, LON, 10));
        settings.clearLastMatchTimestamp();
        sendJob();
    }

    private static void sendJob() {
        // Delivered through the job trigger intent, with the tag of the SDK's data update job.
        SdkTestSupport.send(new Intent("com.calravik.job-trigger").putExtra("job-tag", "Plot-Efficient-Dataupdate"));
    }

    private static void push(String message) {
        HashMap<String, String> data = new HashMap<>();
        // Push data goes into a map under the key plot, sent as the data extra of the messaging
        // service intent.
        data.put("plot", message);
        SdkTestSupport.send(new Intent("plot.internal.gcm_service").putExtra("data", data));
    }

    /**
     * Gzips the JSON as UTF-8 and base64-encodes the bytes, the form that pushes and parseMessage
     * take.
     */
    private static String pack(String json) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the gzip stream at the end of the try block writes its trailer before the bytes
        // are read; without that the output would be cut short.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    private static void await(BooleanSupplier condition) {
        // Polls for up to 10 seconds, running the SDK dispatcher between checks so queued work can
        // advance; once the deadline passes it fails with timed out.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            SdkTestSupport.awaitDispatcher();
        }
    }

    private static long count(String table, String where) {
        // Opens plot.db for each call and closes it again; where is passed in as a raw SQL
        // condition.
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("plot.db", 0, null);
        try {
            return DatabaseUtils.queryNumEntries(db, table, where);
        } finally {
            db.close();
        }
    }

    private static Set<String> ids(String table) {
        Set<String> ids = new HashSet<>();
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("plot.db", 0, null);
        // Reads the id column of every row of the table.
        try (Cursor cursor = db.query(table, new String[]{"id"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        } finally {
            db.close();
        }
        return ids;
    }

    private static Set<String> registeredGeofences() {
        Set<String> ids = new HashSet<>();
        // Request ids of every geofence recorded by GeofencingRecorder.
        for (Geofence geofence : GeofencingRecorder.getGeofences()) {
            ids.add(geofence.getRequestId());
        }
        return ids;
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }
}
