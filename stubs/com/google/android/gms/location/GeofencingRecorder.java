// Stand-in implementation of the Play Services GeofencingApi, because the on-device service is
// missing here. It records registered geofences so a run can read them and fire into them.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GeofencingRecorder implements GeofencingApi {
    /** Registered geofences by request id; a new one with the same id replaces the old. */
    private static final Map<String, Geofence> GEOFENCES = new LinkedHashMap<>();
    private static final Map<String, PendingIntent> INTENTS = new LinkedHashMap<>();
    private static final Map<String, GeofencingRequest> REQUESTS = new LinkedHashMap<>();

    GeofencingRecorder() {
    }

    @Override
    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
            PendingIntent intent) {
        synchronized (GEOFENCES) {
            for (Geofence geofence : request.getGeofences()) {
                GEOFENCES.put(geofence.getRequestId(), geofence);
                INTENTS.put(geofence.getRequestId(), intent);
                REQUESTS.put(geofence.getRequestId(), request);
            }
        }
        return new PendingResult<>(new Status(0));
    }

    @Override
    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent intent) {
        synchronized (GEOFENCES) {
            Iterator<Map.Entry<String, PendingIntent>> it = INTENTS.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, PendingIntent> entry = it.next();
                if (entry.getValue().equals(intent)) {
                    GEOFENCES.remove(entry.getKey());
                    REQUESTS.remove(entry.getKey());
                    it.remove();
                }
            }
        }
        return new PendingResult<>(new Status(0));
    }

    /** For runs: the registered geofences, in registration order. */
    public static List<Geofence> getGeofences() {
        synchronized (GEOFENCES) {
            return new ArrayList<>(GEOFENCES.values());
        }
    }

    /** For runs: the PendingIntent a geofence was registered with, or null. */
    public static PendingIntent getPendingIntent(String requestId) {
        synchronized (GEOFENCES) {
            return INTENTS.get(requestId);
        }
    }

    /** For runs: the request a geofence was registered in (e.g. its initial trigger), or null. */
    public static GeofencingRequest getRequest(String requestId) {
        synchronized (GEOFENCES) {
            return REQUESTS.get(requestId);
        }
    }

    /** For runs: sends the geofences' PendingIntent a transition (1 enter, 2 exit) for the ids. */
    public static void fireTransition(Context context, int transition, String... requestIds) {
        if (requestIds.length == 0) {
            throw new IllegalArgumentException("No geofence ids given");
        }
        PendingIntent target = getPendingIntent(requestIds[0]);
        for (String id : requestIds) {
            PendingIntent intent = getPendingIntent(id);
            if (intent == null || !intent.equals(target)) {
                throw new IllegalStateException("Geofence not registered with one intent: " + id);
            }
        }
        Intent fillIn = new Intent();
        fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
        fillIn.putExtra(GeofencingEvent.EXTRA_IDS, requestIds);
        send(context, target, fillIn);
    }

    /** For runs: sends the most recently registered PendingIntent an error (e.g. 1000). */
    public static void fireError(Context context, int errorCode) {
        PendingIntent target = null;
        synchronized (GEOFENCES) {
            for (PendingIntent intent : INTENTS.values()) {
                target = intent;
            }
        }
        if (target == null) {
            throw new IllegalStateException("No geofences registered");
        }
        Intent fillIn = new Intent();
        fillIn.putExtra(GeofencingEvent.EXTRA_ERROR, errorCode);
        send(context, target, fillIn);
    }

    public static void reset() {
        synchronized (GEOFENCES) {
            GEOFENCES.clear();
            INTENTS.clear();
            REQUESTS.clear();
        }
    }

    private static void send(Context context, PendingIntent target, Intent fillIn) {
        try {
            target.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException("Registered PendingIntent was cancelled", e);
        }
    }
}
