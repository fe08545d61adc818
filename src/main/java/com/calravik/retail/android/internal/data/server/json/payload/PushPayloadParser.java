/*
 * Turns a Quick Sync push object into a PushPayload: added notifications and beacons go through
 * NotificationJson's list parsers, and removed ids go through parseIds. Each of the four keys is
 * checked with has. A missing key yields Absent, while a key with an empty array yields Present of
 * an empty list, so the two cases stay distinct.
 */
package com.calravik.retail.android.internal.data.server.json.payload;

import com.calravik.retail.android.internal.data.server.json.NotificationJson;
import com.calravik.retail.android.internal.model.push.PushPayload;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a Quick Sync push: {@code {"notifications": [...], "beacons": [...],
 * "removed_notifications": [ids], "removed_beacons": [ids]}}, the notifications in
 * NotificationJson's form. A missing key gives Absent.
 */
public final class PushPayloadParser {
    /**
     * Only static methods, so no instances are made.
     */
    private PushPayloadParser() {
    }

    /**
     * A key present with a non-array value, or a malformed entry inside an array, throws
     * JSONException, so one bad element fails the whole payload rather than being skipped.
     */
    public static PushPayload parse(JSONObject json) throws JSONException {
        return new PushPayload(
                json.has("notifications")
                        ? new Present<>(NotificationJson.parseGeofences(json.getJSONArray("notifications")))
                        : Absent.instance(),
                json.has("beacons")
                        ? new Present<>(NotificationJson.parseBeacons(json.getJSONArray("beacons")))
                        : Absent.instance(),
                parseIds(json, "removed_notifications"),
                parseIds(json, "removed_beacons"));
    }

    private static Optional<List<String>> parseIds(JSONObject json, String key) throws JSONException {
        if (!json.has(key)) {
            // A missing key gives Absent rather than an empty list.
            return Absent.instance();
        }
        JSONArray array = json.getJSONArray(key);
        // Sized to the array; ids keep the array's order, and duplicates are kept as they come.
        List<String> ids = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            ids.add(array.getString(i));
        }
        return new Present<>(ids);
    }
}
