// Stand-in for the Play Services GCM TaskParams, because the on-device service is missing here.
package com.google.android.gms.gcm;

public final class TaskParams {
    private final String tag;

    public TaskParams(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
