package com.calravik.retail.android.internal.data;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.calravik.retail.android.GeotriggerHandler;
import com.calravik.retail.android.NotificationFilter;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.IntentActions;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;

/**
 * What the SDK knows of the app and device it runs in: the app's own filter and handler classes
 * from its manifest, and the app, platform and hardware facts that StateReporter reports.
 */
public final class AppInfo {
    private final Context context;

    public AppInfo(Context context) {
        this.context = context;
    }

    /**
     * The class named by the application's manifest meta-data under the given name (for example
     * "plot.FilterNotifications"); Absent when the entry is missing or its class does not load.
     */
    public Optional<Class<?>> findClass(String metaDataName) {
        Bundle metaData;
        try {
            metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return Absent.instance();
        }
        String name = metaData == null ? null : metaData.getString(metaDataName);
        return name == null ? Absent.<Class<?>>instance() : load(name);
    }

    /**
     * The first receiver, then service, of the app's manifest whose class extends the given type.
     */
    public Optional<Class<?>> findImplementation(Class<?> type) {
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES);
        } catch (PackageManager.NameNotFoundException e) {
            return Absent.instance();
        }
        for (ComponentInfo[] components : new ComponentInfo[][]{info.receivers, info.services}) {
            if (components == null) {
                continue;
            }
            for (ComponentInfo component : components) {
                Optional<Class<?>> found = load(component.name);
                if (!found.isEmpty() && type.isAssignableFrom(found.get())) {
                    return found;
                }
            }
        }
        return Absent.instance();
    }

    private static Optional<Class<?>> load(String name) {
        try {
            return new Present<Class<?>>(Class.forName(name));
        } catch (ClassNotFoundException | LinkageError e) {
            return Absent.instance();
        }
    }

    public String getAppName() {
        ApplicationInfo info = context.getApplicationInfo();
        return context.getPackageManager().getApplicationLabel(info).toString();
    }

    public String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getPlatform() {
        return "Android";
    }

    public String getPlatformVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * "React Native" when the app is a React Native application, else "native". The SDK has no other
     * source for the framework: nothing in the app or SDK sets one.
     */
    public String getFramework() {
        Optional<Class<?>> reactApplication = load("com.facebook.react.ReactApplication");
        return !reactApplication.isEmpty() && reactApplication.get().isInstance(context.getApplicationContext())
                ? "React Native" : "native";
    }

    /**
     * Empty: React Native does not tell its version to the SDK, and a native app has none.
     */
    public String getFrameworkVersion() {
        return "";
    }

    public String getHardwareManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getHardwareModel() {
        return Build.MODEL;
    }

    public boolean hasNotificationFilter() {
        return !findClass("plot.FilterNotifications").isEmpty()
                || !findImplementation(NotificationFilter.class).isEmpty();
    }

    /**
     * True when one of the app's receivers handles its "plot.OpenNotification" action.
     */
    public boolean hasCustomNotificationHandler() {
        return IntentActions.countOpenReceivers(context) > 0;
    }

    public boolean hasCustomGeotriggerHandler() {
        return !findClass("plot.HandleGeotriggers").isEmpty()
                || !findImplementation(GeotriggerHandler.class).isEmpty();
    }
}
