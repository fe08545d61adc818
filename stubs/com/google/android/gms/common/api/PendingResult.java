// Stand-in for the Play Services PendingResult, because the on-device service is missing here.
package com.google.android.gms.common.api;

/** A result that is already known; it is handed out at once. */
public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }

    /** Calls the callback at once, on the calling thread. */
    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
