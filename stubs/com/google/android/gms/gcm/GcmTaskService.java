// Stand-in for the Play Services GcmTaskService, because the on-device service is missing here.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {

    public abstract int onRunTask(TaskParams params);

    public void onInitializeTasks() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Gives a service made by GcmNetworkManager's run helpers its base context. */
    final void attach(Context context) {
        attachBaseContext(context);
    }
}
