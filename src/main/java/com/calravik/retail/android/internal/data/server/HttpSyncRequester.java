package com.calravik.retail.android.internal.data.server;

import com.calravik.retail.android.internal.data.SyncRequester;
import com.calravik.retail.android.internal.data.server.json.NotificationJson;
import com.calravik.retail.android.internal.model.Beacon;
import com.calravik.retail.android.internal.model.Event;
import com.calravik.retail.android.internal.model.GeofenceRegion;
import com.calravik.retail.android.internal.model.LocationUpdate;
import com.calravik.retail.android.internal.storage.SettingsStore;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Talks to the SDK's server at settings.getServerUrl() with JSON over HTTP POST. Each request runs
 * on a thread of its own, and the callback is called from there.
 * <p>
 * {@code POST <server>/events} sends a batch of events. Body:
 * <pre>
 * {"public_token": "...", "sync_token": "...", "sync_id": "...", "quick_sync": true,
 *  "properties": {"name": "value"},
 *  "events": [{"id": 1, "type": "...", "time": millis, "data": {"key": "value"}}]}
 * </pre>
 * sync_token, sync_id and quick_sync are left out while unknown; properties are the segmentation
 * properties. A 2xx answer with a JSON object (e.g. {"received": 1}) acknowledges the batch.
 * <p>
 * {@code POST <server>/data} sends a batch of events the same way and asks for the notifications
 * near a location. The body adds {@code "location": {"latitude", "longitude", "accuracy"}},
 * {@code "last_sync_time": millis} (when known) and {@code "quick_sync_supported"} (whether this
 * device can take Quick Sync pushes). Answer, every key optional:
 * <pre>
 * {"notifications": [...], "beacons": [...], "sync_token": "...", "notification_receipts": n,
 *  "time_since_last_data_update": millis, "max_event_count": n, "max_nearby_notifications": n,
 *  "use_quick_sync": true}
 * </pre>
 * The notifications and beacons are in NotificationJson's form. Missing notifications are none;
 * missing beacons leave the stored ones as they are; a missing sync_token clears them.
 * <p>
 * An I/O error, a status outside 2xx or an answer that is not such JSON reaches onSendError for
 * events and onFetchError for data.
 */
public final class HttpSyncRequester implements SyncRequester {
    private static final int TIMEOUT_MILLIS = 30_000;

    private final SettingsStore settings;

    public HttpSyncRequester(SettingsStore settings) {
        this.settings = settings;
    }

    @Override
    public void sendEvents(final Set<Event> events, final Optional<String> syncToken,
                           final Optional<Boolean> quickSync, final Map<String, String> customDimensions,
                           final Callback callback, final Optional<String> syncId) {
        final Optional<String> server = settings.getServerUrl();
        final Optional<String> publicKey = settings.getPublicKey();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    post(server, "/events",
                            requestBody(publicKey, events, syncToken, quickSync, customDimensions, syncId));
                    callback.onEventsSent(events);
                } catch (IOException | JSONException e) {
                    callback.onSendError(e);
                }
            }
        }, "PlotSync").start();
    }

    @Override
    public void requestData(final Set<Event> events, final LocationUpdate location, final Float accuracy,
                            final Optional<Long> lastSyncTime, final Optional<String> syncToken,
                            final Optional<Boolean> quickSyncEnabled,
                            final Map<String, String> customDimensions, final Callback callback,
                            final Optional<String> syncId, final boolean quickSync) {
        final Optional<String> server = settings.getServerUrl();
        final Optional<String> publicKey = settings.getPublicKey();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = requestBody(publicKey, events, syncToken, quickSyncEnabled,
                            customDimensions, syncId);
                    body.put("location", new JSONObject()
                            .put("latitude", location.getLatitude())
                            .put("longitude", location.getLongitude())
                            .put("accuracy", accuracy));
                    if (!lastSyncTime.isEmpty()) {
                        body.put("last_sync_time", lastSyncTime.get());
                    }
                    body.put("quick_sync_supported", quickSync);
                    JSONObject answer = post(server, "/data", body);

                    List<GeofenceRegion> geofences = answer.has("notifications")
                            ? NotificationJson.parseGeofences(answer.getJSONArray("notifications"))
                            : new ArrayList<GeofenceRegion>();
                    Optional<List<Beacon>> beacons = answer.has("beacons")
                            ? new Present<>(NotificationJson.parseBeacons(answer.getJSONArray("beacons")))
                            : Absent.<List<Beacon>>instance();
                    callback.onDataReceived(events, geofences,
                            answer.has("notification_receipts")
                                    ? new Present<>(answer.getInt("notification_receipts")) : Absent.<Integer>instance(),
                            beacons,
                            answer.has("time_since_last_data_update")
                                    ? new Present<>(answer.getLong("time_since_last_data_update")) : Absent.<Long>instance(),
                            answer.has("sync_token")
                                    ? new Present<>(answer.getString("sync_token")) : Absent.<String>instance(),
                            answer.has("max_event_count")
                                    ? new Present<>(answer.getInt("max_event_count")) : Absent.<Integer>instance(),
                            answer.has("max_nearby_notifications")
                                    ? new Present<>(answer.getInt("max_nearby_notifications")) : Absent.<Integer>instance(),
                            answer.has("use_quick_sync")
                                    ? new Present<>(answer.getBoolean("use_quick_sync")) : Absent.<Boolean>instance(),
                            syncId);
                } catch (IOException | JSONException e) {
                    callback.onFetchError(e);
                }
            }
        }, "PlotSync").start();
    }

    private static JSONObject requestBody(Optional<String> publicKey, Set<Event> events,
                                          Optional<String> syncToken, Optional<Boolean> quickSync,
                                          Map<String, String> customDimensions,
                                          Optional<String> syncId) throws JSONException {
        JSONArray eventArray = new JSONArray();
        for (Event event : events) {
            JSONObject json = new JSONObject()
                    .put("id", event.id)
                    .put("type", event.type)
                    .put("time", event.time.getTime());
            if (event.data != null) {
                json.put("data", new JSONObject(event.data));
            }
            eventArray.put(json);
        }
        JSONObject body = new JSONObject()
                .put("public_token", publicKey.getOrElse(null))
                .put("properties", new JSONObject(customDimensions))
                .put("events", eventArray);
        if (!syncToken.isEmpty()) {
            body.put("sync_token", syncToken.get());
        }
        if (!syncId.isEmpty()) {
            body.put("sync_id", syncId.get());
        }
        if (!quickSync.isEmpty()) {
            body.put("quick_sync", quickSync.get());
        }
        return body;
    }

    /**
     * Posts body to server + path and returns the JSON object it answers.
     */
    private static JSONObject post(Optional<String> server, String path, JSONObject body)
            throws IOException, JSONException {
        if (server.isEmpty()) {
            throw new IOException("No server address");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server.get() + path).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("Server answered " + status + " to " + path);
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    answer.write(buffer, 0, n);
                }
            }
            return new JSONObject(answer.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
