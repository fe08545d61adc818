/*
 * Robolectric tests of the app's jobs. Each test starts by building MainActivity and waiting for
 * the SDK dispatcher, then calls native modules through ReactNativeHost.invoke. Effects are
 * checked in the SDK's SettingsStore, in the events table of plot.db, in GcmNetworkManager's
 * scheduled tasks, and in the device events the React context emitted. tearDown resets the SDK,
 * the Facebook SDK and SoLoader, so every test starts its application from nothing.
 */
package com.zaltavia.stocktonca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.calravik.retail.android.SdkTestSupport;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.SdkComponents;
import com.calravik.retail.android.internal.storage.SettingsStore;
import com.facebook.FacebookSdk;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.soloader.SoLoader;
import com.google.android.gms.gcm.GcmNetworkManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's four jobs, each from its start: the app starting, and JS enabling the SDK, setting a
 * segmentation property and hearing of the SDK's notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * Without these resets, initialised singletons and SDK state from one test would carry into
     * the next test's application start.
     */
    @After
    public void tearDown() {
        SdkTestSupport.reset();
        FacebookSdk.resetForTesting();
        SoLoader.resetForTesting();
    }

    @Test
    public void appStartsWithThePlotModules() {
        // Both are asserted before any activity exists, so the application start alone must
        // initialise them.
        assertTrue(FacebookSdk.isInitialized());
        assertTrue(SoLoader.isInitialized());
        ReactNativeHost host = startActivity();
        List<Class<?>> packages = new ArrayList<>();
        // Collecting the package classes lets contains() match by type rather than by instance.
        for (ReactPackage reactPackage : host.getReactPackages()) {
            packages.add(reactPackage.getClass());
        }
        assertTrue(packages.contains(PlotBridgePackage.class));
        assertTrue(packages.contains(PlotNotificationManagerPackage.class));
        assertNotNull(host.getNativeModule("PlotBridge"));
        assertNotNull(host.getNativeModule("PlotNotificationManager"));
    }

    @Test
    public void enableStoresTracksStartsAndRequestsAnUpdateOnce() {
        ReactNativeHost host = startActivity();
        SettingsStore settings = settings();
        assertTrue(GcmNetworkManager.getScheduledTasks().isEmpty());
        assertFalse(settings.getForceUpdate().getOrElse(false));
        host.invoke("PlotBridge", "enable");
        // The enable work runs on the SDK dispatcher, so the test waits for it before asserting.
        SdkTestSupport.awaitDispatcher();
        assertTrue(settings.getServiceEnabled().getOrElse(false));
        assertEquals(1, trackedCount("enable_service"));
        assertFalse(GcmNetworkManager.getScheduledTasks().isEmpty());
        assertTrue(settings.getForceUpdate().getOrElse(false));

        // Clearing the flag by hand shows that a second enable of an already enabled SDK neither
        // tracks another enable_service event nor requests an update again.
        settings.setForceUpdate(false);
        host.invoke("PlotBridge", "enable");
        SdkTestSupport.awaitDispatcher();
        assertEquals(1, trackedCount("enable_service"));
        assertFalse(settings.getForceUpdate().getOrElse(false));
    }

    @Test
    public void segmentationPropertyIsStoredAndUpdatesOnlyAnEnabledSdkOnChange() {
        ReactNativeHost host = startActivity();
        SettingsStore settings = settings();
        // A retry count of 3 works as a marker. An update triggered by the property is expected to
        // reset it to 0, while no update leaves it at 3.
        settings.setRetryCount(3);
        host.invoke("PlotBridge", "setStringSegmentationProperty", "gender", "m");
        SdkTestSupport.awaitDispatcher();
        assertEquals("m", settings.getProperties().get("gender"));
        // The SDK is not enabled yet, so the property is stored but the retry count stays 3.
        assertEquals(3, (int) settings.getRetryCount().getOrElse(-1));

        // Enabled as stored, so no enable sync is in flight when the property asks for one.
        settings.setServiceEnabled(true);
        host.invoke("PlotBridge", "setStringSegmentationProperty", "gender", "f");
        SdkTestSupport.awaitDispatcher();
        assertEquals("f", settings.getProperties().get("gender"));
        // The SDK is enabled and the value changed from "m" to "f", so the count is reset to 0.
        assertEquals(0, (int) settings.getRetryCount().getOrElse(-1));

        settings.setRetryCount(3);
        settings.setForceUpdate(false);
        // Setting the same "f" again is not a change, so neither the retry count nor the
        // force-update flag moves.
        host.invoke("PlotBridge", "setStringSegmentationProperty", "gender", "f");
        SdkTestSupport.awaitDispatcher();
        assertEquals(3, (int) settings.getRetryCount().getOrElse(-1));
        assertFalse(settings.getForceUpdate().getOrElse(false));
    }

    @Test
    public void sdkNotificationBroadcastsReachJsAsDeviceEvents() {
        ReactNativeHost host = startActivity();
        Map<String, Object> constants =
                ((PlotNotificationManager) host.getNativeModule("PlotNotificationManager")).getConstants();
        assertEquals("CalraVik/notificationReceived", constants.get("NOTIFICATION_RECEIVED"));
        assertEquals("CalraVik/notificationOpened", constants.get("NOTIFICATION_OPENED"));
        ReactContext js = host.getReactContext();
        SentNotification sent = new SentNotification("n1", "m1", "Hello", "https://example.test", 1L, 0L);

        // Three broadcasts are sent but only two events are expected. The OpenNotification
        // broadcast, aimed at PlotNotificationEventReceiver, must add no device event.
        broadcast(new Intent("com.zaltavia.stocktonca.plot.SentNotification"), sent);
        broadcast(new Intent("com.zaltavia.stocktonca.plot.OpenedNotification"), sent);
        broadcast(new Intent("com.zaltavia.stocktonca.plot.OpenNotification")
                .setClass(RuntimeEnvironment.getApplication(), PlotNotificationEventReceiver.class), sent);

        List<ReactContext.DeviceEvent> events = js.getEmittedEvents();
        assertEquals(2, events.size());
        assertEquals("CalraVik/notificationReceived", events.get(0).getName());
        assertEquals("CalraVik/notificationOpened", events.get(1).getName());
        // The opened event's data carries the notification's identifier, message and action, the
        // first, third and fourth constructor arguments.
        WritableMap data = (WritableMap) events.get(1).getData();
        assertEquals("n1", data.getString("identifier"));
        assertEquals("Hello", data.getString("message"));
        assertEquals("https://example.test", data.getString("action"));
    }

    private static ReactNativeHost startActivity() {
        // setup() takes the activity through create, start and resume. awaitDispatcher then lets
        // the SDK's start-up work finish before the host is used.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SdkTestSupport.awaitDispatcher();
        return activity.getReactNativeHost();
    }

    private static SettingsStore settings() {
        // This returns the same SdkComponents the running SDK uses, so settings written here are
        // the ones the bridge reads.
        return SdkComponents.get(RuntimeEnvironment.getApplication()).settings;
    }

    /** Sends a notification broadcast as the SDK does and delivers the local broadcast it makes. */
    private static void broadcast(Intent intent, SentNotification notification) {
        // setPackage limits the broadcast to the app's own receivers.
        RuntimeEnvironment.getApplication().sendBroadcast(intent
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("notification", notification));
        shadowOf(Looper.getMainLooper()).idle();
        // The main looper is idled twice because the local broadcast is only posted while the
        // first idle delivers the system broadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long trackedCount(String type) {
        // This opens the SDK's own plot.db and counts the rows in events whose type matches. The
        // finally block closes only this extra handle.
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("plot.db", 0, null);
        try {
            return DatabaseUtils.queryNumEntries(db, "events", "type = ?", new String[]{type});
        } finally {
            db.close();
        }
    }
}
