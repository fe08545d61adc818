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
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Present;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRecorder;
import com.google.android.gms.location.LocationRequest;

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
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The Play Services jobs of the SDK, each run from its start: one-off location, geofence
 * monitoring, significant location change, beacon monitoring and the background jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformJobsTest {
    private static final String RETRY = "Plot-Retry-Dataupdate";

    private final Application app = RuntimeEnvironment.getApplication();
    private SettingsStore settings;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        // The app's own start (Plot.init) is handled first; it leaves the SDK disabled.
        SdkTestSupport.awaitDispatcher();
        settings = SdkComponents.get(app).settings;
        settings.setServiceEnabled(true);
        // Nothing listens there, so every data request fails.
        settings.setServerUrl("http://127.0.0.1:1");
        db = new DatabaseHelper(app, "plot.db");
    }

    @After
    public void tearDown() {
        SdkTestSupport.reset();
    }

    @Test
    public void oneOffLocationGivesTheBestRecentFixToTheMatch() {
        dataUpdate();
        assertEquals("", lastLocationEvent().get("location"));
        assertEquals("LOCATION_UPDATE_FAILED", status());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        fix(LocationManager.GPS_PROVIDER, 52.0, 4.0, 40, 0);
        fix(LocationManager.NETWORK_PROVIDER, 52.1, 4.1, 12, 60_000);
        fix(LocationManager.PASSIVE_PROVIDER, 52.2, 4.2, 3, 5 * 60_000);
        settings.setTestLocation(new GeoPoint(10, 20, 5));
        dataUpdate();
        advance(10);
        await(() -> "DATA_UPDATE_FAILED".equals(status()));
        assertEquals("52.1,4.1", lastLocationEvent().get("location"));
        assertEquals("12.0", lastLocationEvent().get("accuracy"));

        settings.setDebugEnabled(true);
        settings.setLastMatchTimestamp(System.currentTimeMillis() - 60_000);
        dataUpdate();
        assertEquals("10.0,20.0", lastLocationEvent().get("location"));
    }

    @Test
    public void significantLocationChangeRunsSyncAndMatch() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        fix(LocationManager.GPS_PROVIDER, 52.0, 4.0, 20, 0);
        settings.setNotificationsDistanceTrigger(8000);
        start(new Bundle());
        List<LocationRequest> requests = new ArrayList<>(FusedLocationProviderApi.getRegisteredIntents().values());
        assertEquals(1, requests.size());
        assertEquals(4000f, requests.get(0).getSmallestDisplacement(), 0f);

        FusedLocationProviderApi.fireLocations(app, Collections.singletonList(location(52.3, 4.3, 50, 0)));
        SdkTestSupport.awaitDispatcher();
        advance(10);
        await(() -> GcmNetworkManager.getScheduledTask(RETRY) != null);
        assertEquals("52.0,4.0", lastLocationEvent().get("location"));

        settings.setEmulatorTesting(true);
        settings.setTestLocation(new GeoPoint(10, 20, 5));
        int events = events("location_acquired").size();
        FusedLocationProviderApi.fireLocations(app, Collections.singletonList(location(52.3, 4.3, 50, 0)));
        SdkTestSupport.awaitDispatcher();
        advance(10);
        assertEquals(events, events("location_acquired").size());
    }

    /**
     * Starts the SDK the way the app's configuration does, with these keys too.
     */
    private static void start(Bundle keys) {
        keys.putBoolean("start_plot", true);
        SdkTestSupport.send(new Intent("com.calravik.settings").putExtra("keys", keys));
    }

    private static void dataUpdate() {
        SdkTestSupport.send(new Intent("com.calravik.job-trigger").putExtra("job-tag", "Plot-Efficient-Dataupdate"));
    }

    private static void advance(int seconds) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        SdkTestSupport.awaitDispatcher();
    }

    /**
     * Waits for work that ends on another thread (the data request).
     */
    private static void await(BooleanSupplier done) {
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
        for (Event event : new SqliteEventTracker(db, settings).getEvents()) {
            if (type.equals(event.type)) {
                found.add(event.data);
            }
        }
        return found;
    }

    private Map<String, String> lastLocationEvent() {
        List<Map<String, String>> found = events("location_acquired");
        return found.get(found.size() - 1);
    }

    private void fix(String provider, double lat, double lng, float accuracy, long ageMillis) {
        Location location = location(lat, lng, accuracy, ageMillis);
        location.setProvider(provider);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(provider, location);
    }

    private static Location location(double lat, double lng, float accuracy, long ageMillis) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis() - ageMillis);
        return location;
    }
}
