// Stand-in helper for the Play Services / Firebase stand-ins, because the on-device services are
// missing here: one place to clear everything they record (Robolectric keeps statics between
// tests).
package com.google.android.gms.common;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.GeofencingRecorder;
import com.google.android.gms.nearby.messages.MessagesRecorder;
import com.google.firebase.messaging.FirebaseMessaging;

public final class StandIns {
    private StandIns() {
    }

    public static void resetAll() {
        FusedLocationProviderApi.reset();
        GeofencingRecorder.reset();
        MessagesRecorder.reset();
        GcmNetworkManager.reset();
        FirebaseMessaging.reset();
    }
}
