package com.calravik.retail.android.internal.platform;

import com.calravik.retail.android.internal.BeaconCallbacks;

/**
 * Background jobs: the periodic data update and refresh, the dwell check and the retry. Delays
 * are in seconds; zero or less cancels.
 */
public interface JobScheduler {
    void scheduleTasks();

    void cancelAllTasks();

    void scheduleDwellCheck(long delaySeconds);

    void scheduleRetry(long delaySeconds);

    /**
     * Runs the work a job stands for.
     */
    interface JobHandler {
        void handleDataUpdate(BeaconCallbacks callbacks);

        void handleRefresh(BeaconCallbacks callbacks);
    }
}
