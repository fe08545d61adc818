/*
 * Receives broadcasts whose action is the app package name plus .plot.SentNotification or
 * .plot.OpenedNotification. It relays each one as an in-process local broadcast that carries the
 * same notification extra. PlotNotificationManager listens for those local actions and forwards
 * them to JS, which makes this receiver the first hop toward the JS layer. Broadcasts with any
 * other action are ignored.
 */
package com.zaltavia.stocktonca;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.calravik.retail.android.SentNotification;

public class PlotNotificationEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Read before the action is checked; both branches call getMessage on it, so they require
        // the extra to be present.
        SentNotification notification = intent.getParcelableExtra("notification");
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);

        // Putting the constant first in equals means a null action falls through both checks
        // without an exception.
        if ((MainActivity.PACKAGE_NAME + ".plot.SentNotification").equals(intent.getAction())) {
            // Send a local broadcast for the app to detect
            Intent localIntent = new Intent(PlotNotificationManager.PLOT_NOTIFICATION_RECEIVED);
            // Passed on under the same key, which PlotNotificationManager.LocalBroadcastReceiver
            // reads back.
            localIntent.putExtra("notification", notification);
            broadcastManager.sendBroadcast(localIntent);

            Log.i(TAG, String.format("Message of the sent notification: %s", notification.getMessage()));

        } else if ((MainActivity.PACKAGE_NAME + ".plot.OpenedNotification").equals(intent.getAction())) {
            // Send a local broadcast for the app to detect
            Intent localIntent = new Intent(PlotNotificationManager.PLOT_NOTIFICATION_OPENED);
            localIntent.putExtra("notification", notification);
            broadcastManager.sendBroadcast(localIntent);

            Log.i(TAG, String.format("Message of the opened notification: %s", notification.getMessage()));
        }
    }

    private static final String TAG = PlotNotificationEventReceiver.class.getName();
}
