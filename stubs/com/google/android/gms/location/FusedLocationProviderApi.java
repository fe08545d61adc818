// Stand-in for the Play Services fused location provider API, because the on-device service is
// missing here. It answers from Android's LocationManager, which a Robolectric run can set.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FusedLocationProviderApi {
    private static final Map<LocationCallback, LocationRequest> CALLBACKS = new LinkedHashMap<>();
    private static final Map<PendingIntent, LocationRequest> INTENTS = new LinkedHashMap<>();

    FusedLocationProviderApi() {
    }

    /** The newest last-known location over all providers, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        // Picks the newest getTime() among each LocationManager provider's last-known fix, where
        // Play Services returns the fused provider's own last fix.
        Location best = null;
        for (Location location : knownLocations(client.getContext())) {
            if (best == null || location.getTime() > best.getTime()) {
                best = location;
            }
        }
        return best;
    }

    /** True when an enabled provider other than the passive one exists. */
    public LocationAvailability getLocationAvailability(GoogleApiClient client) {
        LocationManager manager = client.getContext().getSystemService(LocationManager.class);
        for (String provider : manager.getAllProviders()) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)
                    && manager.isProviderEnabled(provider)) {
                return new LocationAvailability(true);
            }
        }
        return new LocationAvailability(false);
    }

    /** Posts one result of the current known locations (if any) on the looper; stays registered. */
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client,
            LocationRequest request, final LocationCallback callback, Looper looper) {
        final Context context = client.getContext();
        synchronized (CALLBACKS) {
            CALLBACKS.put(callback, request);
        }
        // Play Services keeps delivering at the request's interval and priority, but here the
        // request is ignored and one result is posted, skipped if the callback was removed first
        // or no fix is known.
        new Handler(looper).post(() -> {
            List<Location> locations = knownLocations(context);
            boolean registered;
            synchronized (CALLBACKS) {
                registered = CALLBACKS.containsKey(callback);
            }
            if (registered && !locations.isEmpty()) {
                callback.onLocationResult(LocationResult.create(locations));
            }
        });
        return ok();
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client,
            LocationCallback callback) {
        synchronized (CALLBACKS) {
            CALLBACKS.remove(callback);
        }
        return ok();
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client,
            LocationRequest request, PendingIntent intent) {
        // The PendingIntent is only recorded and gets nothing until fireLocations, whereas Play
        // Services delivers updates to it.
        synchronized (INTENTS) {
            INTENTS.put(intent, request);
        }
        return ok();
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client,
            PendingIntent intent) {
        synchronized (INTENTS) {
            INTENTS.remove(intent);
        }
        return ok();
    }

    /** For runs: the registered callbacks with their requests. */
    public static Map<LocationCallback, LocationRequest> getRegisteredCallbacks() {
        synchronized (CALLBACKS) {
            return new LinkedHashMap<>(CALLBACKS);
        }
    }

    /** For runs: the registered PendingIntents with their requests. */
    public static Map<PendingIntent, LocationRequest> getRegisteredIntents() {
        synchronized (INTENTS) {
            return new LinkedHashMap<>(INTENTS);
        }
    }

    /** For runs: sends a LocationResult of these locations to every registered PendingIntent. */
    public static int fireLocations(Context context, List<Location> locations) {
        List<PendingIntent> targets = new ArrayList<>(getRegisteredIntents().keySet());
        for (PendingIntent target : targets) {
            Intent fillIn = new Intent();
            LocationResult.create(locations).putInto(fillIn);
            try {
                target.send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException("Registered PendingIntent was cancelled", e);
            }
        }
        return targets.size();
    }

    public static void reset() {
        synchronized (CALLBACKS) {
            CALLBACKS.clear();
        }
        synchronized (INTENTS) {
            INTENTS.clear();
        }
    }

    private static List<Location> knownLocations(Context context) {
        LocationManager manager = context.getSystemService(LocationManager.class);
        List<Location> locations = new ArrayList<>();
        for (String provider : manager.getAllProviders()) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && !locations.contains(location)) {
                    locations.add(location);
                }
            } catch (SecurityException e) {
                // Without permission this provider gives nothing.
            }
        }
        return locations;
    }

    private static PendingResult<Status> ok() {
        return new PendingResult<>(new Status(0));
    }
}
