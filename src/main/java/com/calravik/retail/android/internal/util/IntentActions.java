package com.calravik.retail.android.internal.util;

import android.content.Context;
import android.content.Intent;

/**
 * Names the SDK's app-facing actions and authorities, which carry the app's own application id as
 * their prefix (for example "com.zaltavia.stocktonca.plot.SentNotification").
 */
public final class IntentActions {
    private IntentActions() {
    }

    /**
     * The action of the given suffix in this app: application id + "." + suffix.
     */
    public static String resolve(Context context, String suffix) {
        return context.getPackageName() + "." + suffix;
    }

    /**
     * The content provider authority of the given suffix in this app, named as resolve names actions.
     */
    public static String resolveAuthority(Context context, String suffix) {
        return context.getPackageName() + "." + suffix;
    }

    /**
     * The number of broadcast receivers in this app that handle its "plot.OpenNotification" action.
     */
    public static int countOpenReceivers(Context context) {
        Intent intent = new Intent(resolve(context, "plot.OpenNotification"));
        intent.setPackage(context.getPackageName());
        return context.getPackageManager().queryBroadcastReceivers(intent, 0).size();
    }
}
