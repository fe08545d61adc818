// Stand-in implementation of the Play Services Nearby Messages API, because the on-device service
// is missing here. It records subscriptions so a run can read them and fire beacons into them.
package com.google.android.gms.nearby.messages;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MessagesRecorder implements Messages {
    private static final String EXTRA_FOUND = "standin.gms.nearby.FOUND";
    private static final String EXTRA_LOST = "standin.gms.nearby.LOST";
    private static final int BEACON_BYTES = 20;
    private static final Map<PendingIntent, SubscribeOptions> SUBSCRIPTIONS = new LinkedHashMap<>();

    @Override
    public PendingResult<Status> subscribe(GoogleApiClient client, PendingIntent intent,
            SubscribeOptions options) {
        synchronized (SUBSCRIPTIONS) {
            // Only records the subscription; Play Services scans and delivers matching beacons,
            // while here beacons arrive only through fireBeacons, which ignores the options'
            // filter.
            SUBSCRIPTIONS.put(intent, options);
        }
        return new PendingResult<>(new Status(0));
    }

    @Override
    public PendingResult<Status> unsubscribe(GoogleApiClient client, PendingIntent intent) {
        synchronized (SUBSCRIPTIONS) {
            SUBSCRIPTIONS.remove(intent);
        }
        return new PendingResult<>(new Status(0));
    }

    /** Calls onFound, then onLost, for the beacons a fired intent carries. */
    @Override
    public void handleIntent(Intent intent, MessageListener listener) {
        byte[] found = intent.getByteArrayExtra(EXTRA_FOUND);
        byte[] lost = intent.getByteArrayExtra(EXTRA_LOST);
        for (int i = 0; found != null && i + BEACON_BYTES <= found.length; i += BEACON_BYTES) {
            listener.onFound(new Message(Arrays.copyOfRange(found, i, i + BEACON_BYTES)));
        }
        for (int i = 0; lost != null && i + BEACON_BYTES <= lost.length; i += BEACON_BYTES) {
            listener.onLost(new Message(Arrays.copyOfRange(lost, i, i + BEACON_BYTES)));
        }
    }

    /** For runs: the current subscriptions with their options (filter UUIDs via getFilter()). */
    public static Map<PendingIntent, SubscribeOptions> getSubscriptions() {
        synchronized (SUBSCRIPTIONS) {
            return new LinkedHashMap<>(SUBSCRIPTIONS);
        }
    }

    /** For runs: sends every subscribed PendingIntent these found and lost beacons. */
    public static int fireBeacons(Context context, List<IBeaconId> found, List<IBeaconId> lost) {
        Intent fillIn = new Intent();
        fillIn.putExtra(EXTRA_FOUND, pack(found));
        fillIn.putExtra(EXTRA_LOST, pack(lost));
        Map<PendingIntent, SubscribeOptions> targets = getSubscriptions();
        for (PendingIntent target : targets.keySet()) {
            try {
                target.send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException("Subscribed PendingIntent was cancelled", e);
            }
        }
        return targets.size();
    }

    public static void reset() {
        synchronized (SUBSCRIPTIONS) {
            SUBSCRIPTIONS.clear();
        }
    }

    private static byte[] pack(List<IBeaconId> beacons) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (IBeaconId beacon : beacons) {
            out.writeBytes(beacon.toMessage().getContent());
        }
        return out.toByteArray();
    }
}
