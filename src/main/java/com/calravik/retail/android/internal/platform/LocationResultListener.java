/*
 * Defines the answer callback for a one-off location request and ResultCollector, which gathers
 * the request's fixes. The constructor posts a delayed finish on the Dispatcher. Until then, each
 * onLocations batch is merged through LocationFilter.selectBest with the best fix so far. finish
 * removes updates, then converts the best Location to a GeoPoint, or Absent, for the listener.
 */
package com.calravik.retail.android.internal.platform;

import android.location.Location;

import com.calravik.retail.android.internal.Dispatcher;
import com.calravik.retail.android.internal.handlers.Task;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;

import java.util.List;

/**
 * Receives the answer to a one-off location request; empty when no location could be had.
 */
public interface LocationResultListener {
    void onLocation(Optional<GeoPoint> location);

    /**
     * Collects the fixes of one request until the timeout, keeps the best, then stops the updates
     * and answers the listener once.
     */
    final class ResultCollector {
        /**
         * Starts Absent and stays so until some fix passes selectBest.
         */
        public Optional<Location> currentResult = Absent.instance();
        public final LocationFilter locationFilter;
        private final LocationResultListener listener;
        private final Runnable removeUpdates;
        /**
         * Once finish has run, later batches are ignored and a repeated finish returns early, so
         * the listener hears at most once.
         */
        private boolean answered;

        public ResultCollector(LocationFilter locationFilter, Dispatcher dispatcher,
                               LocationResultListener listener, Runnable removeUpdates,
                               int timeoutMillis) {
            this.locationFilter = locationFilter;
            this.listener = listener;
            this.removeUpdates = removeUpdates;
            // The timeout starts when the collector is built, not when the first fix arrives.
            dispatcher.postDelayed(new Task() {
                @Override
                public void run() {
                    finish();
                }
            }, timeoutMillis);
        }

        /**
         * Synchronized with finish, so a batch on another thread cannot change currentResult while
         * finish reads it.
         */
        public synchronized void onLocations(List<Location> locations) {
            if (!answered) {
                currentResult = locationFilter.selectBest(locations, currentResult);
            }
        }

        synchronized void finish() {
            if (answered) {
                return;
            }
            answered = true;
            // Updates stop before the listener runs, so no more batches are requested once the
            // answer is given.
            removeUpdates.run();
            if (currentResult.isEmpty()) {
                listener.onLocation(Absent.<GeoPoint>instance());
            } else {
                Location best = currentResult.get();
                // A fix at 1.0, 2.0 with accuracy 15 becomes a GeoPoint printing 1.00000,2.00000
                // (15.0).
                listener.onLocation(new Present<>(
                        new GeoPoint(best.getLatitude(), best.getLongitude(), best.getAccuracy())));
            }
        }
    }
}
