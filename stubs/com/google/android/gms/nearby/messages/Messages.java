// Stand-in for the Play Services Nearby Messages API, because the on-device service is missing
// here.
package com.google.android.gms.nearby.messages;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface Messages {
    PendingResult<Status> subscribe(GoogleApiClient client, PendingIntent intent,
            SubscribeOptions options);

    PendingResult<Status> unsubscribe(GoogleApiClient client, PendingIntent intent);

    void handleIntent(Intent intent, MessageListener listener);
}
