package com.calravik.retail.android;

import android.content.Intent;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

/**
 * Turns the SDK's scheduled jobs into intents for PlotBroadcastHandler.
 */
public final class PlotTaskService extends GcmTaskService {
    @Override
    public int onRunTask(TaskParams params) {
        Intent intent = new Intent("com.calravik.job-trigger");
        intent.putExtra("job-tag", params.getTag());
        send(intent);
        return GcmNetworkManager.RESULT_SUCCESS;
    }

    /**
     * Tasks are dropped on an update of Play Services or the app: they are scheduled again.
     */
    @Override
    public void onInitializeTasks() {
        send(new Intent("com.calravik.job-initialize"));
    }

    private void send(Intent intent) {
        intent.setClass(getApplicationContext(), PlotBroadcastHandler.class);
        getApplicationContext().sendBroadcast(intent);
    }
}
