/*
 * Routes each SDK intent to every matching service on the dispatcher thread, keeping the broadcast
 * open through goAsync. One BeaconCallbacks per intent counts outstanding work, and its done
 * action finishes the pending result.
 */
package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.BeaconCallbacks;
import com.calravik.retail.android.internal.MatchingService;
import com.calravik.retail.android.internal.SdkComponents;
import com.calravik.retail.android.internal.handlers.Task;
import com.calravik.retail.android.internal.util.Log;

/**
 * Receives every intent of the SDK and hands it, on the SDK's dispatcher, to each part whose
 * actions hold it. The broadcast stays alive until the work it started is done.
 */
public final class PlotBroadcastHandler extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final SdkComponents sdk = SdkComponents.get(context);
        final PendingResult result = goAsync();
        final BeaconCallbacks callbacks = new BeaconCallbacks(new Runnable() {
            @Override
            public void run() {
                // Nothing to finish when goAsync gave no pending result.
                if (result != null) {
                    result.finish();
                }
            }
        });
        // This begin stands for the task itself, so the count cannot reach zero and finish the
        // broadcast before the task has run. The task's end in finally balances it.
        callbacks.begin();
        sdk.dispatcher.post(new Task() {
            @Override
            public void run() {
                try {
                    for (MatchingService service : sdk.services) {
                        if (service.getActions().contains(intent.getAction())) {
                            try {
                                service.handleIntent(intent, callbacks);
                            } catch (RuntimeException e) {
                                Log.error(context, "PlotBroadcastHandler", "Failed to handle %s", intent.getAction(), e);
                            }
                        }
                    }
                } finally {
                    callbacks.end();
                }
            }
        });
    }
}
