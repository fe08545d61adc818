// Stands in for the location-notification SDK's server, which is not part of this project. It
// answers HttpSyncRequester's requests (see that class's Javadoc for the protocol) from a campaign
// file, keeps the events it receives and issues a new sync token for each data request.
package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The campaign file: {"search_radius": metres (5000 when missing), "notifications": [geofence
 * notifications], "beacons": [beacon notifications], "settings": {keys copied into every data
 * answer, e.g. "max_event_count", "use_quick_sync"}}, the notifications in the SDK's JSON form.
 * A data request gets the geofence notifications whose centre lies within search_radius of the
 * sent location, and every beacon notification. A request without a public token gets 401.
 */
public final class SyncServer {
    private static final double EARTH_RADIUS_METRES = 6_371_000;

    private final HttpServer server;
    private final JSONObject campaigns;
    private final List<List<JSONObject>> receivedBatches = new ArrayList<>();
    private int tokenCount;

    private SyncServer(HttpServer server, JSONObject campaigns) {
        this.server = server;
        this.campaigns = campaigns;
    }

    /**
     * Starts serving campaigns on 127.0.0.1:port; port 0 takes a free one (see getPort).
     */
    public static SyncServer start(int port, File campaigns) throws IOException, JSONException {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(campaigns.toPath()),
                StandardCharsets.UTF_8));
        HttpServer http = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final SyncServer syncServer = new SyncServer(http, json);
        http.createContext("/events", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                syncServer.answer(exchange, false);
            }
        });
        http.createContext("/data", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                syncServer.answer(exchange, true);
            }
        });
        http.start();
        return syncServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The events of each request, in the order they arrived.
     */
    public synchronized List<List<JSONObject>> getReceivedBatches() {
        return new ArrayList<>(receivedBatches);
    }

    private void answer(HttpExchange exchange, boolean data) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, error("POST only"));
                return;
            }
            JSONObject request;
            try (InputStream in = exchange.getRequestBody()) {
                request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            if (request.optString("public_token").isEmpty()) {
                send(exchange, 401, error("no public_token"));
                return;
            }
            JSONArray events = request.getJSONArray("events");
            List<JSONObject> batch = new ArrayList<>();
            for (int i = 0; i < events.length(); i++) {
                batch.add(events.getJSONObject(i));
            }
            synchronized (this) {
                receivedBatches.add(batch);
            }
            send(exchange, 200, (data ? dataAnswer(request)
                    : new JSONObject().put("received", batch.size())).toString());
        } catch (JSONException e) {
            send(exchange, 400, error(String.valueOf(e.getMessage())));
        } finally {
            exchange.close();
        }
    }

    private JSONObject dataAnswer(JSONObject request) throws JSONException {
        JSONObject location = request.getJSONObject("location");
        double latitude = location.getDouble("latitude");
        double longitude = location.getDouble("longitude");
        double searchRadius = campaigns.optDouble("search_radius", 5000);
        JSONArray nearby = new JSONArray();
        JSONArray notifications = campaigns.optJSONArray("notifications");
        for (int i = 0; notifications != null && i < notifications.length(); i++) {
            JSONObject notification = notifications.getJSONObject(i);
            if (distance(latitude, longitude, notification.getDouble("latitude"),
                    notification.getDouble("longitude")) <= searchRadius) {
                nearby.put(notification);
            }
        }
        JSONObject answer = new JSONObject()
                .put("notifications", nearby)
                .put("beacons", campaigns.optJSONArray("beacons") != null
                        ? campaigns.getJSONArray("beacons") : new JSONArray());
        synchronized (this) {
            answer.put("sync_token", "token-" + ++tokenCount);
        }
        if (request.has("last_sync_time")) {
            answer.put("time_since_last_data_update",
                    System.currentTimeMillis() - request.getLong("last_sync_time"));
        }
        JSONObject settings = campaigns.optJSONObject("settings");
        if (settings != null) {
            for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                String key = keys.next();
                answer.put(key, settings.get(key));
            }
        }
        return answer;
    }

    private static String error(String message) {
        return "{\"error\": " + JSONObject.quote(message) + "}";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The great-circle distance in metres.
     */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_METRES * Math.asin(Math.sqrt(a));
    }

    /**
     * Usage: SyncServer PORT CAMPAIGN_FILE; serves on 127.0.0.1:PORT until stopped.
     */
    public static void main(String[] args) throws IOException, JSONException {
        if (args.length != 2) {
            System.err.println("usage: java syncserver.SyncServer PORT CAMPAIGN_FILE");
            System.exit(2);
        }
        SyncServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("SyncServer on http://127.0.0.1:" + server.getPort());
    }
}
