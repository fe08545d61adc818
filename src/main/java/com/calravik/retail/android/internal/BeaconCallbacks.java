package com.calravik.retail.android.internal;

/**
 * Counts the asynchronous work started for one intent. Each begin is paired with one end; when
 * the count comes back to zero the done action runs, once.
 */
public final class BeaconCallbacks {
    private final Runnable done;
    private int count;
    private boolean finished;

    public BeaconCallbacks(Runnable done) {
        this.done = done;
    }

    public synchronized void begin() {
        count++;
    }

    public void end() {
        synchronized (this) {
            count--;
            if (count > 0 || finished) {
                return;
            }
            finished = true;
        }
        done.run();
    }
}
