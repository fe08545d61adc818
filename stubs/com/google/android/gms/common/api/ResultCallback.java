// Stand-in for the Play Services ResultCallback, because the on-device service is missing here.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
