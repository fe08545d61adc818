package com.calravik.retail.android;

import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

public final class PlotTaskService extends GcmTaskService {
    @Override
    public int onRunTask(TaskParams params) {
        throw new UnsupportedOperationException("TODO");
    }
}
