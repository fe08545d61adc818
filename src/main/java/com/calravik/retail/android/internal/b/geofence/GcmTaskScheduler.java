/*
 * Schedules persisted background work with GcmNetworkManager, all aimed at PlotTaskService: a
 * charging-only efficient data update every three hours, a refresh every hour, a one-off fallback
 * data update, and dwell and retry checks on demand. Every task sets update-current, so scheduling
 * a tag again replaces its pending task instead of adding one. Intents with the job-trigger action
 * carry the fired task's tag, which handleIntent maps to jobHandler; each data update schedules
 * the fallback again, moving its 4 to 6 hour window forward, while the initialize action reruns
 * scheduleTasks.
 */
package com.calravik.retail.android.internal.b.geofence;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.Task;
import com.calravik.retail.android.PlotTaskService;
import com.calravik.retail.android.internal.BeaconCallbacks;
import com.calravik.retail.android.internal.MatchingService;
import com.calravik.retail.android.internal.platform.AbstractJobScheduler;
import com.calravik.retail.android.internal.util.Log;

import java.util.Arrays;
import java.util.Collection;

public final class GcmTaskScheduler
        extends AbstractJobScheduler implements MatchingService {

    private static final String TASK_EFFICIENT = "Plot-Efficient-Dataupdate";
    private static final String TASK_REFRESH = "Plot-Refresh";
    private static final String TASK_DWELL = "Plot-Dwell-Check";
    private static final String TASK_RETRY = "Plot-Retry-Dataupdate";
    private static final String TASK_FALLBACK = "Plot-Fallback-Dataupdate";
    /**
     * Intent actions this scheduler answers to, as listed by getActions.
     */
    private static final String ACTION_JOB_TRIGGER = "com.calravik.job-trigger";
    private static final String ACTION_JOB_INITIALIZE = "com.calravik.job-initialize";
    /**
     * Extra that holds the tag of the task that fired.
     */
    private static final String JOB_TAG = "job-tag";

    private final String tag = "GoogleJobScheduler";
    private final Context context;

    // 3 hours
    private final int efficientPeriod = 3 * 60 * 60;
    /**
     * Fallback window in seconds after scheduling: 14400 to 21600, i.e. 4 to 6 hours.
     */
    private static final int fallbackWindowStart = 4 * 60 * 60;
    private static final int fallbackWindowEnd = 6 * 60 * 60;

    /**
     * Flex lets each periodic run fall in the last part of its period: the refresh within the
     * final 600 of every 3600 seconds, the efficient update within the final 1800 of every 10800.
     */
    private final int refreshPeriod = 60 * 60;
    private final int efficientFlex = 30 * 60;

    private final int refreshFlex = 10 * 60;

    /**
     * Margins added to a requested delay to form the one-off window: a dwell delay of 300 gives
     * 300 to 360 seconds, a retry delay of 120 gives 120 to 420.
     */
    private final int dwellMarginSeconds = 60;
    private final int retryMarginSeconds = 5 * 60;

    public GcmTaskScheduler(Context context) {
        this.context = context;
    }

    @Override
    public void scheduleTasks() {
        GcmNetworkManager networkManager = GcmNetworkManager.getInstance(context);

        Task efficient = new PeriodicTask.Builder()
                .setRequiredNetwork(1)
                .setRequiresCharging(true)
                .setService(PlotTaskService.class)
                .setPersisted(true)
                .setUpdateCurrent(true)
                .setPeriod(efficientPeriod)
                .setTag(TASK_EFFICIENT)
                .setFlex(efficientFlex)
                .build();
        networkManager.schedule(efficient);

        // Scheduled here as well, so the fallback is armed whenever the periodic tasks are
        // scheduled.
        scheduleFallback(networkManager);

        Task refresh = new PeriodicTask.Builder()
                .setRequiredNetwork(2)
                .setRequiresCharging(false)
                .setService(PlotTaskService.class)
                .setPersisted(true)
                .setUpdateCurrent(true)
                .setPeriod(refreshPeriod)
                .setTag(TASK_REFRESH)
                .setFlex(refreshFlex)
                .build();
        networkManager.schedule(refresh);
    }

    @Override
    public void cancelAllTasks() {
        GcmNetworkManager networkManager = GcmNetworkManager.getInstance(context);
        // Cancels by service, so the dwell, retry and fallback tasks are removed along with the
        // periodic ones.
        networkManager.cancelAllTasks(PlotTaskService.class);
    }

    /**
     * Exceptions from the cancel are logged at debug and not rethrown to the caller.
     */
    private void cancelTask(String tag) {
        try {
            GcmNetworkManager networkManager = GcmNetworkManager.getInstance(context);
            networkManager.cancelTask(tag, PlotTaskService.class);
        } catch(Exception e) {
            Log.debug(context, this.tag,
                    "Failed to cancel task", e);
        }
    }

    @Override
    public void scheduleDwellCheck(long delaySeconds) {
        // A delay of zero or less cancels any pending dwell check instead of scheduling one.
        if (delaySeconds <= 0) {
            cancelTask(TASK_DWELL);
            return;
        }
        GcmNetworkManager networkManager = GcmNetworkManager.getInstance(context);
        Task dwellCheck = new OneoffTask.Builder()
                .setRequiredNetwork(0)
                .setRequiresCharging(false)
                .setService(PlotTaskService.class)
                .setPersisted(true)
                .setUpdateCurrent(true)
                .setTag(TASK_DWELL)
                .setExecutionWindow(delaySeconds,
                        delaySeconds + dwellMarginSeconds)
                .build();
        networkManager.schedule(dwellCheck);
    }

    @Override
    public void scheduleRetry(long delaySeconds) {
        // As with dwell checks, a delay of zero or less cancels the pending retry.
        if (delaySeconds <= 0) {
            cancelTask(TASK_RETRY);
            return;
        }
        GcmNetworkManager networkManager = GcmNetworkManager.getInstance(context);
        Task retry = new OneoffTask.Builder()
                .setRequiredNetwork(0)
                .setRequiresCharging(false)
                .setService(PlotTaskService.class)
                .setPersisted(true)
                .setUpdateCurrent(true)
                .setTag(TASK_RETRY)
                .setExecutionWindow(delaySeconds,
                        delaySeconds + retryMarginSeconds)
                .build();
        networkManager.schedule(retry);
    }

    /**
     * Static because it needs only the network manager; called from scheduleTasks and after each
     * data update.
     */
    private static void scheduleFallback(GcmNetworkManager networkManager) {
        Task fallback = new OneoffTask.Builder()
                .setRequiredNetwork(0)
                .setRequiresCharging(false)
                .setService(PlotTaskService.class)
                .setPersisted(true)
                .setUpdateCurrent(true)
                .setTag(TASK_FALLBACK)
                .setExecutionWindow(fallbackWindowStart, fallbackWindowEnd)
                .build();
        networkManager.schedule(fallback);
    }

    @Override
    public Collection<String> getActions() {
        return Arrays.asList(ACTION_JOB_TRIGGER,
                ACTION_JOB_INITIALIZE);
    }

    @Override
    public void handleIntent(Intent intent, BeaconCallbacks beaconCallbacks) {
        // A trigger whose tag matches none of the branches below does nothing.
        if (ACTION_JOB_TRIGGER.equals(intent.getAction())) {
            String tag = intent.getStringExtra(JOB_TAG);
            // The efficient, fallback and retry tags all run the data update through jobHandler,
            // inherited from AbstractJobScheduler, then arm the fallback window again.
            if (TASK_EFFICIENT.equals(tag)
                    || TASK_FALLBACK.equals(tag)
                    || TASK_RETRY.equals(tag)) {
                jobHandler.handleDataUpdate(beaconCallbacks);
                GcmNetworkManager networkManager
                        = GcmNetworkManager.getInstance(context);
                scheduleFallback(networkManager);
            } else if (TASK_REFRESH.equals(tag)) {
                jobHandler.handleRefresh(beaconCallbacks);
            } else if (TASK_DWELL.equals(tag)) {
                jobHandler.handleRefresh(beaconCallbacks);
            }
        } else if (ACTION_JOB_INITIALIZE.equals(intent.getAction())) {
            scheduleTasks();
        }
    }
}
