package com.calravik.retail.android.internal.util;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.FilterableNotification;

/**
 * Opens the app for a tapped notification when nothing else handles the tap.
 */
public final class NotificationOpener {
    private NotificationOpener() {
    }

    /**
     * Starts the app's launcher activity with the notification as the "notification" extra. An app
     * without a launcher activity is not opened.
     */
    public static void open(Context context, FilterableNotification notification) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            Log.warn(context, "NotificationOpener", "No launcher activity to open notification %s", notification.getId());
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("notification", notification);
        context.startActivity(intent);
    }
}
