/*
 * Runs a Play Services PendingResult and hands its result to a PendingCallback, either by waiting
 * for it inline or, by default, by registering a result callback that reposts the delivery as a
 * task on the Dispatcher. runAndLogFailures is the fire-and-forget form that only logs
 * unsuccessful statuses.
 */
package com.calravik.retail.android.internal.b.geofence;

import android.content.Context;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.calravik.retail.android.internal.Dispatcher;
import com.calravik.retail.android.internal.handlers.Task;
import com.calravik.retail.android.internal.util.Log;
import com.calravik.retail.android.internal.util.Preconditions;

final class GoogleTaskRunner {

    final Dispatcher dispatcher;
    final Context context;
    /**
     * Set to false in the constructor and never changed in this class, so run takes the
     * asynchronous path.
     */
    private boolean synchronous;

    public GoogleTaskRunner(Context context, Dispatcher dispatcher) {
        this.synchronous = false;
        Preconditions.checkNotNull(dispatcher);
        this.context = context;
        this.dispatcher = dispatcher;
    }

    public final <T extends Result> void run(PendingResult<T> pendingResult, final GoogleTaskRunner.PendingCallback<T> callback) {
        Preconditions.checkNotNull(callback);
        if(this.synchronous) {
            // await blocks the calling thread until the result is ready.
            callback.onResult(pendingResult.await());
        } else {
            pendingResult.setResultCallback(new ResultCallback<T>() {
                @Override
                public final void onResult(final T result) {
                    // Reposted so that the callback runs as a dispatcher task and not inside Play
                    // Services' own result delivery.
                    GoogleTaskRunner.this.dispatcher.post(new Task() {
                        @Override
                        public final void run() {
                            callback.onResult(result);
                        }
                    });
                }
            });
        }

    }

    public final <T extends Result> void runAndLogFailures(PendingResult<T> results) {
        this.run(results, new GoogleTaskRunner.PendingCallback<T>() {
            @Override
            public final void onResult(T result) {
                Status status = result.getStatus();
                // A null status is treated as success and is not logged.
                if(status != null && !status.isSuccess()) {
                    Log.error(GoogleTaskRunner.this.context, "GoogleThreadRunner", "Failed to perform Google Play Services operation: {} - {}", status.getStatusCode(), status.getStatusMessage());
                }

            }
        });
    }

    interface PendingCallback<T> {
        void onResult(T result);
    }
}
