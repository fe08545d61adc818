// Stand-in for the Play Services GeofencingEvent, because the on-device service is missing here.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** Reads what GeofencingRecorder.fireTransition / fireError put into an intent. */
public final class GeofencingEvent {
    static final String EXTRA_ERROR = "standin.gms.geofence.ERROR";
    static final String EXTRA_TRANSITION = "standin.gms.geofence.TRANSITION";
    static final String EXTRA_IDS = "standin.gms.geofence.IDS";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggering = new ArrayList<>();

    private GeofencingEvent(Intent intent) {
        errorCode = intent.getIntExtra(EXTRA_ERROR, -1);
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        String[] ids = intent.getStringArrayExtra(EXTRA_IDS);
        if (ids != null) {
            for (String id : ids) {
                triggering.add(new Geofence.Builder().setRequestId(id).build());
            }
        }
    }

    /**
     * A null intent throws here, where Play Services returns null.
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    /** Geofences carrying only their request ids. */
    public List<Geofence> getTriggeringGeofences() {
        return triggering;
    }
}
