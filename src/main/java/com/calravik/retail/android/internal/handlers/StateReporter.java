/*
 * Reports changes in device and app state as tracked events. reportState compares the app,
 * platform, framework, hardware, plugin version and handler details stored in SettingsStore with
 * the current values from AppInfo. When any of them differs or is missing, it tracks one
 * phone_state event and stores the current values, so the same state is not reported again. It
 * then does the same for location availability with a location_services_state event.
 */
package com.calravik.retail.android.internal.handlers;

import com.calravik.retail.android.internal.data.AppInfo;
import com.calravik.retail.android.internal.data.Clock;
import com.calravik.retail.android.internal.data.EventTracker;
import com.calravik.retail.android.internal.storage.SettingsStore;
import com.calravik.retail.android.internal.platform.LocationAvailabilityCheck;
import com.calravik.retail.android.internal.util.Optional;

import java.util.HashMap;
import java.util.Map;

public final class StateReporter implements StateCallbacks {
   private final EventTracker eventTracker;
   private final LocationAvailabilityCheck locationAvailability;
   private final AppInfo appInfo;
   private final SettingsStore preferences;
   private final Clock clock;
   private final String pluginVersion;
   /**
    * Sync id seen at construction or at the last report; a change in the stored sync id triggers a
    * new phone_state report even when nothing else changed.
    */
   private Optional<String> lastSessionId;
   /**
    * Version given to the constructor; it is compared with the stored version and then stored
    * itself, so a differing version triggers one report and matches afterwards.
    */
   private Optional<Integer> playServicesVersion;

   public StateReporter (final EventTracker eventTracker, final LocationAvailabilityCheck locationAvailability,
                         final AppInfo appInfo, final SettingsStore preferences,
                         final Clock clock, final String pluginVersion,
                         final Optional<Integer> playServicesVersion) {
      this.eventTracker = eventTracker;
      this.locationAvailability = locationAvailability;
      this.appInfo = appInfo;
      this.preferences = preferences;
      this.clock = clock;
      this.playServicesVersion = playServicesVersion;
      this.pluginVersion = pluginVersion;
      // Starts from the stored id, so the session id alone does not trigger the first report after
      // construction.
      this.lastSessionId = preferences.getSyncId();
   }

   /**
    * Booleans are sent as "yes" or "no" strings in the payload.
    */
   private static String yesNo(boolean value) {
      return value ? "yes" : "no";
   }

   @Override
   public void reportState() {
      Optional<String> appName = this.preferences.getAppName();
      Optional<String> appVersion = this.preferences.getAppVersion();
      Optional<String> platform = this.preferences.getPlatform();
      Optional<String> platformVersion = this.preferences.getPlatformVersion();
      Optional<String> framework = this.preferences.getFramework();
      Optional<String> frameworkVersion = this.preferences.getFrameworkVersion();
      Optional<String> hardwareManufacturer = this.preferences.getHardwareManufacturer();
      Optional<String> hardwareModel = this.preferences.getHardwareModel();
      Optional<String> plotVersion = this.preferences.getPlotVersion();
      Optional<String> sessionId = this.preferences.getSyncId();
      Optional<Boolean> hasNotificationFilter = this.preferences.getNotificationFilter();
      Optional<Boolean> hasCustomNotificationHandler = this.preferences.getCustomNotificationHandler();
      Optional<Boolean> hasCustomGeotriggerHandler = this.preferences.getCustomGeotriggerHandler();
      // This local shadows the field of the same name; the stored version it holds is compared
      // with the constructor's version.
      Optional<Integer> playServicesVersion = this.preferences.getGooglePlayServicesVersion();
      String currentAppName = appInfo.getAppName();
      String currentAppVersion = appInfo.getAppVersion();
      String currentPlatform = appInfo.getPlatform();
      String currentPlatformVersion = appInfo.getPlatformVersion();
      String currentFramework = appInfo.getFramework();
      String currentFrameworkVersion = appInfo.getFrameworkVersion();
      String currentHardwareManufacturer = appInfo.getHardwareManufacturer();
      String currentHardwareModel = appInfo.getHardwareModel();
      boolean currentHasNotificationFilter = appInfo.hasNotificationFilter();
      boolean currentHasCustomNotificationHandler = appInfo.hasCustomNotificationHandler();
      boolean currentHasCustomGeotriggerHandler = appInfo.hasCustomGeotriggerHandler();
      // A report is triggered by any missing stored string or flag, any value differing from
      // AppInfo, a missing or different plugin version, or a changed sync id. For example, after
      // an app update only appVersion differs, the inner conjunction fails, and a report is made.
      if(appName.isEmpty() || appVersion.isEmpty() || platform.isEmpty() || platformVersion.isEmpty() ||
              hardwareManufacturer.isEmpty() || hardwareModel.isEmpty() || framework.isEmpty() ||
              frameworkVersion.isEmpty() ||
              !(appName.get().equals(currentAppName) &&
                      appVersion.get().equals(currentAppVersion) &&
                      platform.get().equals(currentPlatform) &&
                      platformVersion.get().equals(currentPlatformVersion) &&
                      hardwareManufacturer.get().equals(currentHardwareManufacturer) &&
                      hardwareModel.get().equals(currentHardwareModel) &&
                      !plotVersion.isEmpty() && plotVersion.get().equals(this.pluginVersion) &&
                      this.lastSessionId.equals(sessionId)) ||
              !framework.get().equals(currentFramework) ||
              !frameworkVersion.get().equals(currentFrameworkVersion) ||
              !playServicesVersion.equals(this.playServicesVersion) ||
              hasNotificationFilter.isEmpty() ||
              hasNotificationFilter.get() != currentHasNotificationFilter ||
              hasCustomNotificationHandler.isEmpty() ||
              hasCustomNotificationHandler.get() != currentHasCustomNotificationHandler ||
              hasCustomGeotriggerHandler.isEmpty() ||
              hasCustomGeotriggerHandler.get() != currentHasCustomGeotriggerHandler) {
         // Accumulate state changes.
         this.lastSessionId = sessionId;
         // Holds every current value, not only the ones that changed.
         Map<String, String> payload = new HashMap<String, String>(14);
         payload.put("app_name", currentAppName);
         payload.put("app_version", currentAppVersion);
         payload.put("platform", currentPlatform);
         payload.put("platform_version", currentPlatformVersion);
         payload.put("framework", currentFramework);
         payload.put("framework_version", currentFrameworkVersion);
         payload.put("plot_version", this.pluginVersion);

         payload.put("hardware_manufacturer", currentHardwareManufacturer);
         payload.put("hardware_model", currentHardwareModel);
         payload.put("has_notification_filter", yesNo(currentHasNotificationFilter));
         payload.put("has_custom_notification_handler",
                 yesNo(currentHasCustomNotificationHandler));
         payload.put("has_custom_geotrigger_handler",
                 yesNo(currentHasCustomGeotriggerHandler));
         // An absent version is written as "()", otherwise as its decimal text.
         payload.put("google_play_services_version", this.playServicesVersion.isEmpty() ? "()" : "" +
                 this.playServicesVersion.get());

         // Report state.
         this.eventTracker.track("phone_state", this.clock.now(), payload);

         // Store new state.
         this.preferences.setAppName(currentAppName);
         this.preferences.setAppVersion(currentAppVersion);
         this.preferences.setPlatform(currentPlatform);
         this.preferences.setPlatformVersion(currentPlatformVersion);
         this.preferences.setFramework(currentFramework);
         this.preferences.setFrameworkVersion(currentFrameworkVersion);
         this.preferences.setHardwareManufacturer(currentHardwareManufacturer);
         this.preferences.setHardwareModel(currentHardwareModel);
         this.preferences.setPlotVersion(this.pluginVersion);
         this.preferences.setNotificationFilter(currentHasNotificationFilter);
         this.preferences.setCustomNotificationHandler(currentHasCustomNotificationHandler);
         this.preferences.setCustomGeotriggerHandler(currentHasCustomGeotriggerHandler);
         // Stored last, so the next call compares against this same constructor value.
         this.preferences.setGooglePlayServicesVersion(this.playServicesVersion);
      }

      // Runs on every call, whether or not a phone_state event was tracked above.
      boolean locationServicesEnabled = this.locationAvailability.isLocationAvailable();
      Optional<Boolean> previousState = this.preferences.getLocationServicesEnabled();
      // With no stored value, as on the first run, a change is always reported, with previous set
      // to "unknown".
      if(!previousState.isEmpty() &&
              previousState.get() == locationServicesEnabled) {
         // No change.
         return;
      }

      // Accumulate state change.
      Map<String, String> payload = new HashMap<String, String>(2);
      payload.put("current", locationServicesEnabled ? "enabled" : "disabled");
      // A stored true with location now unavailable gives current "disabled" and previous
      // "enabled".
      payload.put("previous", previousState.isEmpty() ? "unknown" :
              previousState.get() ? "enabled" : "disabled");

      // Report state change.
      this.eventTracker.track("location_services_state", this.clock.now(), payload);

      // Store new state.
      this.preferences.setLocationServicesEnabled(locationServicesEnabled);
   }
}
