package com.calravik.retail.android.internal.data;

import android.content.Context;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.storage.SettingsStore;
import com.calravik.retail.android.internal.util.Optional;

public final class NotificationSettings {
    public NotificationSettings(Context context, SettingsStore settings) {
        throw new UnsupportedOperationException("TODO");
    }

    public void show(FilterableNotification notification, boolean isLandingPage, boolean isAppLink, Optional<String> channelId) {
        throw new UnsupportedOperationException("TODO");
    }

    public void clear() {
        throw new UnsupportedOperationException("TODO");
    }
}
