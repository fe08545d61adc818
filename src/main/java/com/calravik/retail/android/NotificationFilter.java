package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.util.IntentActions;

import java.util.ArrayList;
import java.util.List;

/**
 * What an app extends to decide which notifications the SDK shows. Declare the subclass as a
 * receiver in the app's manifest (or name it in the application meta-data
 * "plot.FilterNotifications"); the SDK then sends it each batch of matched notifications and shows
 * only those filterNotifications returns.
 */
public abstract class NotificationFilter extends BroadcastReceiver {
    /**
     * Returns the notifications to show, chosen from the given batch. Their message and data may
     * be changed.
     */
    public abstract List<FilterableNotification> filterNotifications(List<FilterableNotification> notifications);

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!IntentActions.resolve(context, "plot.FilterNotifications").equals(intent.getAction())) {
            return;
        }
        ArrayList<FilterableNotification> all = intent.getParcelableArrayListExtra("notifications");
        Intent reply = new Intent("com.calravik.internal.showNotifications");
        reply.setClass(context, PlotBroadcastHandler.class);
        reply.putParcelableArrayListExtra("notificationsSelected",
                new ArrayList<>(filterNotifications(new ArrayList<>(all))));
        reply.putParcelableArrayListExtra("notificationsAll", all);
        context.sendBroadcast(reply);
    }
}
