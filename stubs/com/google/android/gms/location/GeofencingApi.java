// Stand-in for the Play Services GeofencingApi, because the on-device service is missing here.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface GeofencingApi {
    PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
            PendingIntent intent);

    PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent intent);
}
