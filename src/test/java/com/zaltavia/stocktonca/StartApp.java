/*
 * Runs the app as a launcher would and prints each stage: the application, initialisation of the
 * Facebook SDK and SoLoader, the activity's React packages and native modules, the SDK's services
 * with their actions, and key settings. Its only assertion is that PlotBridge exists, so the run
 * fails only if start-up throws or that module is missing.
 */
package com.zaltavia.stocktonca;

import static org.junit.Assert.assertNotNull;

import com.calravik.retail.android.SdkTestSupport;
import com.calravik.retail.android.internal.MatchingService;
import com.calravik.retail.android.internal.SdkComponents;
import com.calravik.retail.android.internal.storage.SettingsStore;
import com.facebook.FacebookSdk;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as a launcher would (MainApplication and MainActivity from the
 * manifest) and prints what it did. Run it with
 * {@code mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @After
    public void tearDown() {
        // The reset keeps this run's SDK state out of any later test in the same JVM.
        SdkTestSupport.reset();
    }

    @Test
    public void start() {
        // The cast throws ClassCastException at once if the manifest names a different application
        // class.
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        print("app created: %s (%s)", app.getClass().getName(), app.getPackageName());
        print("Facebook SDK initialised: %s, SoLoader initialised: %s",
                FacebookSdk.isInitialized(), SoLoader.isInitialized());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        print("activity started: %s", activity.getClass().getName());
        ReactNativeHost host = activity.getReactNativeHost();
        for (ReactPackage reactPackage : host.getReactPackages()) {
            print("package: %s", reactPackage.getClass().getName());
        }
        print("native modules: %s", host.getNativeModules().keySet());
        assertNotNull(host.getNativeModule("PlotBridge"));

        // Waiting for the dispatcher first means the services and settings printed below reflect
        // the finished SDK start-up.
        SdkTestSupport.awaitDispatcher();
        SdkComponents sdk = SdkComponents.get(app);
        for (MatchingService service : sdk.services) {
            print("SDK part: %s handles %s", service.getClass().getSimpleName(), service.getActions());
        }
        SettingsStore settings = sdk.settings;
        // getOrElse(null) prints "null" for an absent value, and an absent enabled flag prints as
        // false.
        print("settings from plotconfig.json: public key %s, cooldown %s s, server %s, enabled %s",
                settings.getPublicKey().getOrElse(null), settings.getCooldownPeriod().getOrElse(null),
                settings.getServerUrl().getOrElse(null), settings.getServiceEnabled().getOrElse(false));
    }

    private static void print(String format, Object... args) {
        // The "[app]" prefix makes these lines easy to pick out of the test output.
        System.out.println("[app] " + String.format(format, args));
    }
}
