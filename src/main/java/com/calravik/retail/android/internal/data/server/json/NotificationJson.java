package com.calravik.retail.android.internal.data.server.json;

import com.calravik.retail.android.internal.model.Beacon;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.GeofenceRegion;
import com.calravik.retail.android.internal.model.Timespan;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Present;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The JSON form of geofence and beacon notifications, as the server's data answer and a Quick
 * Sync push carry them.
 * <p>
 * A geofence notification: {@code {"id", "latitude", "longitude", "radius", "message"}} are
 * required; optional are {@code "data", "name", "trigger"} ("enter", the default, or "exit"),
 * {@code "dwelling_minutes", "cooldown_seconds"} (0 when missing), {@code "handler_type"}
 * ("notification" when missing; "geotrigger", "landingPage", "applink"), {@code "region_type"}
 * ("geofence" when missing), {@code "campaign_id", "tags"} (an array of strings) and
 * {@code "timespans"}: an array of {@code {"start": millis, "end": millis}}, a missing side open.
 * <p>
 * A beacon notification: {@code {"id", "uuid", "major", "message"}} are required; {@code "minor"}
 * is optional (missing matches every minor), and the other optional keys are those of a geofence
 * notification except "latitude", "longitude", "radius", "region_type" and "timespans".
 */
public final class NotificationJson {
    private NotificationJson() {
    }

    public static List<GeofenceRegion> parseGeofences(JSONArray array) throws JSONException {
        List<GeofenceRegion> geofences = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            geofences.add(parseGeofence(array.getJSONObject(i)));
        }
        return geofences;
    }

    public static List<Beacon> parseBeacons(JSONArray array) throws JSONException {
        List<Beacon> beacons = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            beacons.add(parseBeacon(array.getJSONObject(i)));
        }
        return beacons;
    }

    public static GeofenceRegion parseGeofence(JSONObject json) throws JSONException {
        List<Timespan> timespans = new ArrayList<>();
        JSONArray spans = json.optJSONArray("timespans");
        for (int i = 0; spans != null && i < spans.length(); i++) {
            JSONObject span = spans.getJSONObject(i);
            timespans.add(new Timespan(span.has("start") ? new Date(span.getLong("start")) : null,
                    span.has("end") ? new Date(span.getLong("end")) : null));
        }
        return new GeofenceRegion(json.getString("id"),
                new GeoPoint(json.getDouble("latitude"), json.getDouble("longitude"), 0f),
                json.getString("message"), optString(json, "data"), optString(json, "name"),
                json.getInt("radius"), isExit(json), timespans, json.optInt("dwelling_minutes"),
                json.optInt("cooldown_seconds"), json.optString("handler_type", "notification"),
                json.optString("region_type", "geofence"), optString(json, "campaign_id"),
                parseTags(json));
    }

    public static Beacon parseBeacon(JSONObject json) throws JSONException {
        return new Beacon(json.getString("id"), json.getString("uuid"), json.getInt("major"),
                json.has("minor") ? new Present<>(json.getInt("minor")) : Absent.<Integer>instance(),
                json.getString("message"), optString(json, "data"), optString(json, "name"),
                isExit(json), json.optInt("dwelling_minutes"), json.optInt("cooldown_seconds"),
                json.optString("handler_type", "notification"), optString(json, "campaign_id"),
                parseTags(json));
    }

    private static boolean isExit(JSONObject json) {
        return "exit".equals(json.optString("trigger"));
    }

    private static List<String> parseTags(JSONObject json) throws JSONException {
        List<String> tags = new ArrayList<>();
        JSONArray array = json.optJSONArray("tags");
        for (int i = 0; array != null && i < array.length(); i++) {
            tags.add(array.getString(i));
        }
        return tags;
    }

    /**
     * The string, or null when the key is missing or null.
     */
    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }
}
