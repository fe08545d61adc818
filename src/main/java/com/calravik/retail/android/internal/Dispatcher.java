package com.calravik.retail.android.internal;

import android.os.Handler;
import android.os.HandlerThread;

import com.calravik.retail.android.internal.handlers.Task;

/**
 * Runs the SDK's work, one task at a time, on its own background thread.
 */
public final class Dispatcher {
    private final Handler handler;

    public Dispatcher() {
        HandlerThread thread = new HandlerThread("PlotDispatcher");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void post(Task task) {
        handler.post(task);
    }

    public void postDelayed(Task task, long delayMillis) {
        handler.postDelayed(task, delayMillis);
    }
}
