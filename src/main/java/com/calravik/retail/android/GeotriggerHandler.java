package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.util.IntentActions;

import java.util.ArrayList;
import java.util.List;

/**
 * What an app extends to handle geotriggers itself. Declare the subclass as a receiver in the
 * app's manifest (or name it in the application meta-data "plot.HandleGeotriggers"); the SDK then
 * sends it each batch of matched geotriggers and marks handled those handleGeotriggers returns.
 */
public abstract class GeotriggerHandler extends BroadcastReceiver {
    /**
     * Handles the given geotriggers and returns those that were handled.
     */
    public abstract List<Geotrigger> handleGeotriggers(List<Geotrigger> geotriggers);

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!IntentActions.resolve(context, "plot.HandleGeotriggers").equals(intent.getAction())) {
            return;
        }
        ArrayList<Geotrigger> all = intent.getParcelableArrayListExtra("geotriggers");
        Intent reply = new Intent("com.calravik.internal.markGeotriggersHandled");
        reply.setClass(context, PlotBroadcastHandler.class);
        reply.putParcelableArrayListExtra("geotriggersHandled",
                new ArrayList<>(handleGeotriggers(new ArrayList<>(all))));
        reply.putParcelableArrayListExtra("geotriggersAll", all);
        context.sendBroadcast(reply);
    }
}
