/*
 * Declares typed access to the SDK's settings, one key per pair of methods. Every getter except
 * getProperties returns an Optional, so a caller must handle a key that holds no value. Most
 * setters take the plain value, while some take an Optional. Several keys also have a clear method
 * beside their setter. SettingsClientStore is one caller: inside its synchronized getInstallId it
 * reads getDeviceId and, when that yields nothing, writes a fresh random UUID through setDeviceId.
 */
package com.calravik.retail.android.internal.storage;

import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.util.Optional;

import java.util.Map;

/**
 * The SDK's settings, each a key of one store.
 */
public interface SettingsStore {
    Optional<String> getAppName();

    void setAppName(String appName);

    Optional<String> getAppVersion();

    void setAppVersion(String appVersion);

    /**
     * SettingsClientStore treats an empty Optional and one holding null alike as no id, so an
     * implementation may report an unset id either way.
     */
    Optional<String> getDeviceId();

    /**
     * Whatever getDeviceId then returns becomes the install id handed out by SettingsClientStore,
     * so writing here replaces that id for its later calls.
     */
    void setDeviceId(String deviceId);

    Optional<String> getHardwareManufacturer();

    void setHardwareManufacturer(String hardwareManufacturer);

    Optional<String> getHardwareModel();

    void setHardwareModel(String hardwareModel);

    Optional<String> getPlatform();

    void setPlatform(String platform);

    Optional<String> getPlatformVersion();

    void setPlatformVersion(String platformVersion);

    Optional<String> getFramework();

    void setFramework(String framework);

    Optional<String> getFrameworkVersion();

    void setFrameworkVersion(String frameworkVersion);

    Optional<String> getPublicKey();

    void setPublicKey(String publicKey);

    /**
     * The interface declares no getter for the location timestamp, only this setter and
     * clearLocationTimestamp, so it can only be written here.
     */
    void setLocationTimestamp(long timestamp);

    Optional<Long> getNotificationsTimestamp();

    void setNotificationsTimestamp(long timestamp);

    Optional<Boolean> getLocationServicesEnabled();

    void setLocationServicesEnabled(boolean enabled);

    Optional<Boolean> getServiceEnabled();

    void setServiceEnabled(boolean enabled);

    Optional<String> getPlotVersion();

    void setPlotVersion(String plotVersion);

    Optional<Integer> getCooldownPeriod();

    /**
     * Kept apart from getCooldownPeriod: the plain period is set with an int and the override with
     * an Optional, so a caller can pass Absent for the override.
     */
    Optional<Integer> getCooldownPeriodOverride();

    void setCooldownPeriod(int cooldownPeriod);

    void setCooldownPeriodOverride(Optional<Integer> cooldownPeriodOverride);

    Optional<Long> getLastMatchTimestamp();

    void setLastMatchTimestamp(long timestamp);

    /**
     * This key can be written two ways: with an Optional through setBeaconNotificationVersion, or
     * through clearBeaconNotificationVersion.
     */
    Optional<Long> getBeaconNotificationVersion();

    void setBeaconNotificationVersion(Optional<Long> version);

    Optional<String> getBeaconUuid();

    void setBeaconUuid(Optional<String> uuid);

    Optional<String> getAdvertiserId();

    void setAdvertiserId(String advertiserId);

    Optional<Boolean> getAdvertiserOptOut();

    void setAdvertiserOptOut(boolean advertiserOptOut);

    /**
     * Unlike the other getters, this returns a map directly with no Optional around it;
     * setProperty takes one name and value, and clearProperties is its clear counterpart.
     */
    Map<String, String> getProperties();

    void setProperty(String property, String value);

    void clearNotificationsTimestamp();

    Optional<GeoPoint> getNotificationsLocation();

    void setNotificationsLocation(GeoPoint location);

    Optional<Integer> getNotificationsDistanceTrigger();

    void setNotificationsDistanceTrigger(int distance);

    Optional<Integer> getSuspendInterval();

    void setSuspendInterval(Optional<Integer> interval);

    Optional<Integer> getSmallIcon();

    void setSmallIcon(int resourceId);

    Optional<Integer> getAccentColor();

    void setAccentColor(int accentColor);

    Optional<Boolean> getNotificationFilter();

    Optional<Integer> getNotificationFailureCount();

    void setNotificationFailureCount(int count);

    void setNotificationFilter(boolean filter);

    Optional<Boolean> getCustomNotificationHandler();

    void setCustomNotificationHandler(boolean enabled);

    Optional<Boolean> getCustomGeotriggerHandler();

    void setCustomGeotriggerHandler(boolean enabled);

    Optional<Integer> getGooglePlayServicesVersion();

    void setGooglePlayServicesVersion(Optional<Integer> version);

    Optional<Boolean> getStoreEvents();

    void setStoreEvents(Optional<Boolean> storeEvents);

    Optional<Integer> getMinimumUpdateInterval();

    void setMinimumUpdateInterval(int interval);

    void clearLocationTimestamp();

    void clearLastMatchTimestamp();

    void clearMinimumUpdateInterval();

    void clearBeaconNotificationVersion();

    void setForceUpdate(boolean enabled);

    Optional<Boolean> getForceUpdate();

    void setMaxGeofencesMonitored(int max);

    Optional<Integer> getMaxGeofencesMonitored();

    void setNotificationChannelName(String name);

    Optional<String> getNotificationChannelName();

    void setEmulatorTesting(boolean enabled);

    Optional<Boolean> getEmulatorTesting();

    void setDebugEnabled(boolean enabled);

    Optional<Boolean> getDebugEnabled();

    void clearProperties();

    void setTestLocation(GeoPoint location);

    Optional<GeoPoint> getTestLocation();

    void clearDeviceIdentity();

    // Keys below are read or written by the SDK's other parts.

    Optional<Long> getLastSentTime();

    void setLastSentTime(long time);

    Optional<Integer> getSyncInterval();

    /**
     * The parameter gives the interval in seconds; getSyncInterval returns an Integer whose name
     * carries no unit.
     */
    void setSyncInterval(int seconds);

    /**
     * The session of the current sync; a response sent for another session is not applied.
     */
    Optional<String> getSyncId();

    Optional<String> getSyncToken();

    void setSyncToken(Optional<String> token);

    Optional<Boolean> getQuickSyncEnabled();

    void setQuickSyncEnabled(Optional<Boolean> enabled);

    void setNotificationReceipts(Optional<Integer> receipts);

    void setTimeSinceLastDataUpdate(Optional<Long> time);

    Optional<Integer> getMaxEventCount();

    void setMaxEventCount(int count);

    void setMaxNearbyNotifications(Optional<Integer> max);

    Optional<Integer> getRetryCount();

    void setRetryCount(int count);

    /**
     * No setter is declared for this key, nor for high accuracy, the sync id or the minute and
     * hour distance minimums, so through this interface they can only be read.
     */
    Optional<Integer> getQueueTimeout();

    Optional<Boolean> getHighAccuracy();

    Optional<String> getStoredSenderId();

    void setStoredSenderId(String token);

    Optional<Boolean> getDebugState();

    void setDebugState(boolean state);

    /**
     * Takes a flag only; the interface declares no getter for it.
     */
    void setPropertyChanged(boolean changed);

    Optional<String> getNotificationChannelId();

    void setNotificationChannelId(String id);

    Optional<Boolean> getRunningOnEmulator();

    void setRunningOnEmulator(boolean emulator);

    Optional<Integer> getMinuteDistanceMin();

    Optional<Integer> getHourDistanceMin();

    /**
     * The address of the SDK's server, from the app's plotconfig.json.
     */
    Optional<String> getServerUrl();

    void setServerUrl(String url);

    void clearNotificationsLocation();

    void clearCooldownState();

    void clearSentNotifications();

    void clearMatchHistory();

    /**
     * A changed segmentation property starts a new sync session.
     */
    void handlePropertyChange();

    /**
     * Forgets the app level cooldown and the sync token.
     */
    void reset();
}
