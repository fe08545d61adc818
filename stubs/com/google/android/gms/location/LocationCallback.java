// Stand-in for the Play Services LocationCallback, because the on-device service is missing here.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
