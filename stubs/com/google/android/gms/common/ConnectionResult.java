// Stand-in for the Play Services ConnectionResult, because the on-device service is missing here.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_UPDATING = 18;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isSuccess() {
        return errorCode == SUCCESS;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** No message is known for the codes this stand-in produces. */
    public String getErrorMessage() {
        return null;
    }

    public boolean hasResolution() {
        return false;
    }
}
