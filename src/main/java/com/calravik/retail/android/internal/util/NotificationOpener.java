package com.calravik.retail.android.internal.util;

import android.content.Context;

import com.calravik.retail.android.FilterableNotification;

public final class NotificationOpener {
    private NotificationOpener() {
    }

    public static void open(Context context, FilterableNotification notification) {
        throw new UnsupportedOperationException("TODO");
    }
}
