/*
 * Checks how the SDK answers its control intents: settings bundles, service start and stop, test
 * locations, debug log sharing, list and clear requests, and the phone and location-services state
 * it reports. Each test sends intents through SdkTestSupport.send, which waits for the dispatcher,
 * so the settings store, the event table and Robolectric's shadows can be read straight after. The
 * stored notifications location serves as a probe: updateRequested writes MARKER there, and an
 * update request shows up when the SDK has wiped it. setUp waits out Plot.init's own settings
 * intent first, and tearDown forgets the SDK's objects between tests.
 */
package com.calravik.retail.android.internal.handlers;

import static com.calravik.retail.android.SdkTestSupport.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.SdkTestSupport;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.SdkComponents;
import com.calravik.retail.android.internal.core.DebugLogProvider;
import com.calravik.retail.android.internal.data.DeviceClock;
import com.calravik.retail.android.internal.model.Beacon;
import com.calravik.retail.android.internal.model.Event;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.GeofenceRegion;
import com.calravik.retail.android.internal.storage.SettingsStore;
import com.calravik.retail.android.internal.storage.sqlite.DatabaseHelper;
import com.calravik.retail.android.internal.storage.sqlite.SqliteActionStore;
import com.calravik.retail.android.internal.storage.sqlite.SqliteBeaconStore;
import com.calravik.retail.android.internal.storage.sqlite.SqliteEventTracker;
import com.calravik.retail.android.internal.storage.sqlite.SqliteNotificationStore;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Log;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRecorder;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

/**
 * The control intents of SettingsIntentHandler, the list intents of NotificationListHandler and
 * StateReporter's reports, each sent to PlotBroadcastHandler after the app's own Plot.init.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlIntentsTest {
    /**
     * Written as the stored notifications location by the probe, and used as every test region's
     * centre.
     */
    private static final GeoPoint MARKER = new GeoPoint(52.0, 4.0, 10f);
    /**
     * The periodic refresh job's intent, as PlotTaskService sends it.
     */
    private static final Intent REFRESH = new Intent("com.calravik.job-trigger").putExtra("job-tag", "Plot-Refresh");
    private Application app;
    private SettingsStore settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Plot.init's settings intent (plotconfig.json) goes first.
        SdkTestSupport.awaitDispatcher();
        // Taken after Plot.init has been handled, so it is the same settings object the SDK uses.
        settings = SdkComponents.get(app).settings;
    }

    @After
    public void tearDown() {
        SdkTestSupport.reset();
    }

    @Test
    public void settingsAreStoredAndStartOrUpdateThePlugin() {
        // plotconfig.json's start_plot does not start an SDK that was never enabled.
        assertTrue(GcmNetworkManager.getScheduledTasks().isEmpty());
        // enable_on_first_run enables the service and logs enable_service once, and start_plot
        // then schedules the jobs. Repeating it below adds no second event.
        send(settings("enable_on_first_run", true, "start_plot", true));
        assertTrue(settings.getServiceEnabled().get());
        assertEquals(1, events("enable_service").size());
        assertNotNull(GcmNetworkManager.getScheduledTask("Plot-Refresh"));
        send(settings("enable_on_first_run", true));
        assertEquals(1, events("enable_service").size());

        send(settings("small_icon", 7, "accent_color", 0xff0000, "max_geofences_monitored", 20,
                "notification_channel_name", "Offers", "advertiser_id", "ad-1", "advertiser_opt_out", true));
        assertEquals(7, (int) settings.getSmallIcon().get());
        assertEquals(0xff0000, (int) settings.getAccentColor().get());
        assertEquals(20, (int) settings.getMaxGeofencesMonitored().get());
        assertEquals("Offers", settings.getNotificationChannelName().get());
        assertEquals("ad-1", settings.getAdvertiserId().get());
        assertTrue(settings.getAdvertiserOptOut().get());
        // The value *NULL* empties the stored setting rather than storing that text.
        send(settings("notification_channel_name", "*NULL*"));
        assertTrue(settings.getNotificationChannelName().isEmpty());

        // Primes the probe; its first answer is thrown away.
        updateRequested();
        send(settings("cooldown_period", 600));
        assertFalse(updateRequested());
        send(settings("cooldown_period", 60));
        assertTrue(updateRequested());
        assertEquals(60, (int) settings.getCooldownPeriod().get());
        send(settings("public_token", "stocktonca-public-token"));
        assertFalse(updateRequested());
        send(settings("public_token", "other-token"));
        assertTrue(updateRequested());
        // The public_token key is stored under the public key setting.
        assertEquals("other-token", settings.getPublicKey().get());
        send(settings("property", new String[]{"tier", "gold"}));
        assertTrue(updateRequested());
        assertEquals("gold", settings.getProperties().get("tier"));
        // The same property again, with force_update false, requests nothing. force_update true on
        // its own then does request an update.
        send(settings("property", new String[]{"tier", "gold"}, "force_update", false));
        assertFalse(updateRequested());
        send(settings("force_update", true));
        assertTrue(updateRequested());

        // Debug and emulator testing are both stored, and emulator testing also marks the device
        // as running on an emulator. The debug state stays unset.
        send(settings("plot.debugEnabled", true, "plot.emulatorTesting", true));
        assertTrue(settings.getDebugEnabled().get());
        assertTrue(settings.getDebugState().isEmpty());
        assertTrue(settings.getEmulatorTesting().get());
        assertTrue(settings.getRunningOnEmulator().get());

        // With the service now enabled, start_plot alone schedules the jobs again.
        GcmNetworkManager.reset();
        send(settings("start_plot", true));
        assertNotNull(GcmNetworkManager.getScheduledTask("Plot-Refresh"));
    }

    @Test
    public void stopServiceDisablesAndStopsMonitoring() {
        send(new Intent("com.calravik.internal.start_service"));
        // A geofence is registered directly, so that the stop below can be seen removing it.
        PendingIntent geofenceIntent = PendingIntent.getBroadcast(app, 0, new Intent(
                "plot.GeofenceIntentHandler.geofenceTrigger", null, app, PlotBroadcastHandler.class), 134217728);
        LocationServices.GeofencingApi.addGeofences(null, new GeofencingRequest.Builder().addGeofences(
                Collections.singletonList(new Geofence.Builder().setRequestId("g1")
                        .setCircularRegion(52.0, 4.0, 100).build())).build(), geofenceIntent);
        assertFalse(GcmNetworkManager.getScheduledTasks().isEmpty());

        // Stopping twice leaves a single disable_service event, disables the service, clears every
        // job and removes the geofence.
        send(new Intent("com.calravik.internal.stop_service"));
        send(new Intent("com.calravik.internal.stop_service"));
        assertFalse(settings.getServiceEnabled().get());
        assertEquals(1, events("disable_service").size());
        assertTrue(GcmNetworkManager.getScheduledTasks().isEmpty());
        assertTrue(GeofencingRecorder.getGeofences().isEmpty());
    }

    @Test
    public void sendLogSharesTheGzippedLogThroughTheProvider() throws Exception {
        // While no debug log exists, sendlog only shows a toast and starts no activity.
        send(new Intent("com.calravik.sendlog"));
        assertEquals("No log file is available.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Under emulator testing, a test location turns the debug log on and creates the file that
        // sendlog then shares.
        send(settings("plot.emulatorTesting", true));
        send(new Intent("com.calravik.test_location").putExtra("location", location(51.5, 5.5)));
        send(new Intent("com.calravik.sendlog"));
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream's authority is the app's package name followed by .plot.debuglogprovider.
        assertEquals("com.zaltavia.stocktonca.plot.debuglogprovider", uri.getAuthority());
        // The provider is set up under the URI's authority so that the content resolver can reach
        // it.
        Robolectric.setupContentProvider(DebugLogProvider.class, uri.getAuthority());
        // The shared log is served gzip-compressed, so it is read through a GZIPInputStream.
        assertEquals("application/x-gzip", app.getContentResolver().getType(uri));
        // Left open: closing a ParcelFileDescriptor under Robolectric on Java 17 needs
        // --add-opens java.base/java.io=ALL-UNNAMED.
        InputStream in = new GZIPInputStream(app.getContentResolver().openInputStream(uri));
        // The \A delimiter makes the whole decompressed log a single token.
        assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("Debug log activated."));
    }

    @Test
    public void testLocationIsStoredAndUsedWithEmulatorTesting() {
        send(new Intent("com.calravik.internal.start_service"));
        updateRequested();
        // Without emulator testing, a test location is stored but requests no update and leaves
        // the debug state unset.
        send(new Intent("com.calravik.test_location").putExtra("location", location(51.5, 5.5)));
        assertEquals(51.5, settings.getTestLocation().get().getLatitude(), 1e-9);
        assertFalse(updateRequested());
        assertTrue(settings.getDebugState().isEmpty());

        send(settings("plot.emulatorTesting", true));
        // With emulator testing on, a test location also requests an update, turns the debug state
        // on and creates the debug log file.
        send(new Intent("com.calravik.test_location").putExtra("location", location(51.6, 5.6)));
        assertEquals(51.6, settings.getTestLocation().get().getLatitude(), 1e-9);
        assertTrue(updateRequested());
        assertTrue(settings.getDebugState().get());
        assertTrue(Log.getLogFile(app).exists());
    }

    @Test
    public void listIntentsAnswerWithTheStoredAndSentLists() {
        DatabaseHelper db = new DatabaseHelper(app, "plot.db");
        // n1 uses the notification handler and g1 the geotrigger handler. The beacon b1 uses the
        // notification handler too.
        new SqliteNotificationStore(db, new DeviceClock()).save(Arrays.asList(region("n1", "notification"),
                region("g1", "geotrigger")));
        new SqliteBeaconStore(db).save(Collections.singletonList(new Beacon("b1", "uuid", 1,
                Absent.<Integer>instance(), "Hi", "", "b1", false, 0, 0, "notification", "c", null)));
        SqliteActionStore sent = new SqliteActionStore(db);
        sent.addNotification(new FilterableNotification("n9", "m1", "Hi", "", "enter", "geofence"), 1000L);
        sent.addGeotrigger(new Geotrigger("g9", "m2", "g9", "", "enter", "geofence"), 1000L);

        // list_notifications covers both beacons and regions of the notification handler. The sent
        // lists come from the action store, and their clear intents empty them.
        assertEquals(Arrays.asList("b1", "n1"), list("list_notifications"));
        assertEquals(Collections.singletonList("g1"), list("list_geotriggers"));
        assertEquals(Collections.singletonList("n9"), list("list_sent_notifications"));
        assertEquals(Collections.singletonList("g9"), list("list_sent_geotriggers"));
        send(new Intent("com.calravik.internal.clear_sent_notifications"));
        send(new Intent("com.calravik.internal.clear_sent_geotriggers"));
        assertTrue(list("list_sent_notifications").isEmpty());
        assertTrue(list("list_sent_geotriggers").isEmpty());
    }

    @Test
    public void stateIsTrackedOnStartAndRefreshOnlyWhenItChanged() {
        // Plot.init's settings intent reported the first state.
        assertEquals(1, events("phone_state").size());
        // Plot.init's report had no earlier state to compare against, so previous is unknown.
        // Location services count as disabled until the permission and the GPS provider are
        // granted below.
        Map<String, String> location = events("location_services_state").get(0).data;
        assertEquals("disabled", location.get("current"));
        assertEquals("unknown", location.get("previous"));

        // A refresh with nothing changed reports no new state.
        send(REFRESH);
        assertEquals(1, events("phone_state").size());
        assertEquals(1, events("location_services_state").size());

        // A stored state without a framework version (an older install) is reported again.
        SQLiteDatabase db = app.openOrCreateDatabase("plot.db", 0, null);
        db.delete("settings", "key = ?", new String[]{"PLOT_FRAMEWORK_VERSION"});
        db.close();
        send(REFRESH);
        assertEquals(2, events("phone_state").size());

        // A segmentation property starts a new sync session.
        send(settings("property", new String[]{"tier", "gold"}));
        assertEquals(3, events("phone_state").size());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A stored app version that differs from the running one, together with the permission and
        // GPS, makes the next refresh report both states. The phone state carries the running
        // app's version, not the stored 1.0.
        settings.setAppVersion("1.0");
        send(REFRESH);
        assertEquals(4, events("phone_state").size());
        assertEquals("2.2.47", events("phone_state").get(3).data.get("app_version"));
        assertEquals("enabled", events("location_services_state").get(1).data.get("current"));
    }

    /**
     * True when an update request wiped the stored data location since the last call; sets it again.
     */
    private boolean updateRequested() {
        // The SDK wipes the stored notifications location when it requests an update. Writing
        // MARKER back means the next call sees only later requests.
        boolean wiped = settings.getNotificationsLocation().isEmpty();
        settings.setNotificationsLocation(MARKER);
        return wiped;
    }

    private List<Event> events(String type) {
        List<Event> found = new ArrayList<>();
        // A new helper on each call reads the SDK's database file as it stands now.
        for (Event event : new SqliteEventTracker(new DatabaseHelper(app, "plot.db"), settings).getEvents()) {
            if (event.type.equals(type)) {
                found.add(event);
            }
        }
        return found;
    }

    /**
     * Sends com.calravik.internal.(name) and returns the sorted ids of its response's "value" list.
     */
    private List<String> list(String name) {
        List<String> ids = new ArrayList<>();
        // Maps each listed item to its id by type. Any item that is neither a notification nor a
        // geotrigger is cast to SentNotification.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                for (Parcelable item : intent.getParcelableArrayListExtra("value")) {
                    ids.add(item instanceof FilterableNotification ? ((FilterableNotification) item).getId()
                            : item instanceof Geotrigger ? ((Geotrigger) item).getId()
                            : ((SentNotification) item).getId());
                }
            }
        };
        // list_geotriggers is answered on list_notifications_geotriggers, and every other name on
        // its own name plus _response, for example list_sent_notifications_response.
        String reply = "list_geotriggers".equals(name) ? "list_notifications_geotriggers" : name + "_response";
        app.registerReceiver(receiver, new IntentFilter("com.calravik.internal." + reply));
        send(new Intent("com.calravik.internal." + name));
        // send waits for the dispatcher and the main looper, so the reply has arrived before the
        // receiver is removed.
        app.unregisterReceiver(receiver);
        // Sorting makes the comparison independent of the order of the reply.
        Collections.sort(ids);
        return ids;
    }

    private static GeofenceRegion region(String id, String handlerType) {
        return new GeofenceRegion(id, MARKER, "Hi", "", id, 100, false, null, 0, 0, handlerType,
                "geofence", "c", null);
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5f);
        return location;
    }

    private static Intent settings(Object... keysAndValues) {
        Bundle keys = new Bundle();
        // Reads the arguments in key-then-value pairs. Boolean, Integer and String[] values go in
        // as such, and anything else is cast to String; an odd count throws on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            if (value instanceof Boolean) {
                keys.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                keys.putInt(key, (Integer) value);
            } else if (value instanceof String[]) {
                keys.putStringArray(key, (String[]) value);
            } else {
                keys.putString(key, (String) value);
            }
        }
        // The same settings intent start sends, with the bundle under the keys extra.
        return new Intent("com.calravik.settings").putExtra("keys", keys);
    }
}
