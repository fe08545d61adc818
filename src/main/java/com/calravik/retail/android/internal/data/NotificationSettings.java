package com.calravik.retail.android.internal.data;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.storage.SettingsStore;
import com.calravik.retail.android.internal.util.Optional;
import com.zaltavia.stocktonca.R;

/**
 * Shows the SDK's notifications with the app's notification settings (small icon, accent colour,
 * channel), and takes them away again.
 */
public final class NotificationSettings {
    /**
     * The tag of every notification the SDK shows, so clear removes only those.
     */
    private static final String TAG = "plot";
    private static final String DEFAULT_CHANNEL_ID = "plot";

    private final Context context;
    private final SettingsStore settings;

    public NotificationSettings(Context context, SettingsStore settings) {
        this.context = context;
        this.settings = settings;
    }

    /**
     * Shows the notification's message under the app's name, on the given channel (or the SDK's
     * own). Tapping it sends "com.calravik.internal.clicked" with the notification and its kind to
     * PlotBroadcastHandler. Each match id gets its own notification.
     */
    public void show(FilterableNotification notification, boolean isLandingPage, boolean isAppLink, Optional<String> channelId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int id = notification.getMatchId().hashCode();

        Intent clicked = new Intent("com.calravik.internal.clicked");
        clicked.setClass(context, PlotBroadcastHandler.class);
        clicked.putExtra("notification", notification);
        clicked.putExtra("isLandingPage", isLandingPage);
        clicked.putExtra("isAppLink", isAppLink);
        // The manifest targets SDK 30, so no mutability flag is needed.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, id, clicked,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel = channelId.getOrElse(DEFAULT_CHANNEL_ID);
            String name = settings.getNotificationChannelName()
                    .getOrElse(context.getString(R.string.notification_channel_name));
            manager.createNotificationChannel(new NotificationChannel(channel, name,
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, channel);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(settings.getSmallIcon().getOrElse(context.getApplicationInfo().icon))
                .setContentTitle(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()))
                .setContentText(notification.getMessage())
                .setStyle(new Notification.BigTextStyle().bigText(notification.getMessage()))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        Optional<Integer> accentColor = settings.getAccentColor();
        if (!accentColor.isEmpty()) {
            builder.setColor(accentColor.get());
        }
        manager.notify(TAG, id, builder.build());
    }

    /**
     * Removes the SDK's notifications still on show. Before Android 6 the shown notifications
     * cannot be listed, so all of the app's are removed.
     */
    public void clear() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            manager.cancelAll();
            return;
        }
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            if (TAG.equals(shown.getTag())) {
                manager.cancel(TAG, shown.getId());
            }
        }
    }
}
