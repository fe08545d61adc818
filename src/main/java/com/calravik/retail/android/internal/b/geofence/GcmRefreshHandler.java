/*
 * Keeps the device subscribed to a Firebase Cloud Messaging topic named after a token plus
 * "_android", and stores the subscribed value in SettingsStore so that a later change can
 * unsubscribe the old topic first. The class serves two internal broadcast actions. The refresh
 * action re-runs refreshToken with the stored value. The service action parses the "plot" entry of
 * a pushed data map and forwards the payload to the listener. The sender id resource only decides
 * whether any subscription happens, and setListener must be called before a service intent
 * arrives.
 */
package com.calravik.retail.android.internal.b.geofence;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.google.firebase.messaging.FirebaseMessaging;
import com.calravik.retail.android.internal.BeaconCallbacks;
import com.calravik.retail.android.internal.MatchingService;
import com.calravik.retail.android.internal.storage.SettingsStore;
import com.calravik.retail.android.internal.model.push.PushPayload;
import com.calravik.retail.android.internal.platform.ListenerAcceptor;
import com.calravik.retail.android.internal.services.PayloadHandler;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Log;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public final class GcmRefreshHandler implements MatchingService, ListenerAcceptor {

    private final Context context;
    private SettingsStore settings;
    /**
     * Set through setListener; handleIntent calls it without a null check whenever a push parses.
     */
    private PayloadHandler listener;

    public GcmRefreshHandler(Context context, SettingsStore settings) {
        this.context = context;
        this.settings = settings;
    }

    @Override
    public final void refreshToken(String token) {
        // Read before the null substitution, so it still holds the previously subscribed value for
        // the comparison below. Example: with "abc" stored and token "xyz", the code unsubscribes
        // "abc_android", subscribes "xyz_android" and stores "xyz". With a null token and "abc"
        // stored, it just subscribes "abc_android" again.
        Optional<String> storedSenderId = settings.getStoredSenderId();
        try {
            if (token == null) {
                if (storedSenderId.isAbsent()) {
                    return;
                }
                token = storedSenderId.get();
            }

            // Only its presence matters, since the value itself is not used, so a missing sender
            // id resource turns the whole refresh into a no-op.
            Optional<String> senderId = getSenderId();

            if (senderId.isAbsent()) {
                return;
            }

            if (!storedSenderId.isAbsent() && !storedSenderId.get().equals(token)) {
                try {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(storedSenderId.get() + "_android");
                } catch (Exception e) {
                    Log.warn(this.context, "Gcm", "Failed to unsubscribe from topic: %s", e.getMessage());
                }
            }

            try {
                FirebaseMessaging.getInstance().subscribeToTopic(token + "_android");
                // Stored only after the subscribe call returns without throwing, so a failure
                // keeps the old value for the next refresh.
                settings.setStoredSenderId(token);
            } catch (Exception e) {
                Log.warn(this.context, "Gcm", "Failed to subscribe to topic: %s", e.getMessage());
            }
        } catch (Exception e) {
            Log.warn(this.context, "Gcm", "Failed to complete gcm token refresh.", e);
        }

    }

    @Override
    public final void setListener(PayloadHandler listener) {
        this.listener = listener;
    }

    private Optional<String> getSenderId() {
        try {
            Resources resources = this.context.getResources();
            // getIdentifier returns 0 when the resource is missing, and getString(0) then throws
            // Resources.NotFoundException, which the first catch handles.
            int identifier = resources.getIdentifier("gcm_defaultSenderId", "string", this.context.getPackageName());
            String senderId = resources.getString(identifier);
            return new Present<>(senderId);
        } catch (Resources.NotFoundException e) {
            Log.warn(this.context, "Gcm", "No config file found for GCM. QuickSync disabled.");
            return Absent.instance();
        } catch (Exception e) {
            Log.warn(this.context, "Gcm", "Unhandled exception in getting sender id for QuickSync. You might not have a config file for GCM. QuickSync disabled.", e);
            return Absent.instance();
        }
    }

    @Override
    public final Collection<String> getActions() {
        return Arrays.asList("plot.internal.gcm_refresh", "plot.internal.gcm_service");
    }

    @Override
    public final void handleIntent(Intent intent, BeaconCallbacks callbacks) {
        String action = intent.getAction();
        if ("plot.internal.gcm_service".equals(action)) {
            // Expects the "data" extra to be a Map whose "plot" entry is a String; both casts are
            // unchecked.
            Map<?, ?> data = (Map<?, ?>) intent.getSerializableExtra("data");
            String message = (String) data.get("plot");
            Optional<PushPayload> pushPayload = MessageMarshaller.parseMessage(this.context, message);
            if (!pushPayload.isAbsent()) {
                this.listener.onPushReceived(pushPayload.get(), callbacks);
            }
        } else if ("plot.internal.gcm_refresh".equals(action)) {
            refreshToken(null);
        }

    }
}
