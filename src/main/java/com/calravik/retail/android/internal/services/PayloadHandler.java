/*
 * Receives each parsed Quick Sync push, in the PushPayload form PushPayloadParser builds, with the
 * callbacks for that work.
 */
package com.calravik.retail.android.internal.services;

import com.calravik.retail.android.internal.BeaconCallbacks;
import com.calravik.retail.android.internal.model.push.PushPayload;

public interface PayloadHandler {
    void onPushReceived(PushPayload payload, BeaconCallbacks callbacks);
}
