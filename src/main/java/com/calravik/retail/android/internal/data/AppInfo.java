package com.calravik.retail.android.internal.data;

import android.content.Context;

import com.calravik.retail.android.internal.util.Optional;

public final class AppInfo {
    public AppInfo(Context context) {
        throw new UnsupportedOperationException("TODO");
    }

    public Optional<Class<?>> findClass(String metaDataName) {
        throw new UnsupportedOperationException("TODO");
    }

    public Optional<Class<?>> findImplementation(Class<?> type) {
        throw new UnsupportedOperationException("TODO");
    }

    public String getAppName() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getAppVersion() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getPlatform() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getPlatformVersion() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getFramework() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getFrameworkVersion() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getHardwareManufacturer() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getHardwareModel() {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean hasNotificationFilter() {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean hasCustomNotificationHandler() {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean hasCustomGeotriggerHandler() {
        throw new UnsupportedOperationException("TODO");
    }
}
