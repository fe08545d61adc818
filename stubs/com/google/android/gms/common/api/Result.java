// Stand-in for the Play Services Result, because the on-device service is missing here.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
