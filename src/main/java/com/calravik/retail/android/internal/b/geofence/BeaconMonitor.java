/*
 * Watches for iBeacons through Nearby Messages by subscribing with a broadcast PendingIntent, then
 * batches what those broadcasts report. startMonitoring first unsubscribes that PendingIntent and,
 * only on success, subscribes again with a filter for the given UUIDs; the subscribing flag
 * rejects a second start until the first has finished. Each broadcast reaching handleIntent is fed
 * through messageListener into foundBeacons and lostBeacons, and the first one of a batch opens
 * pendingSession and posts a BeaconFlushTask that reports and clears both sets after flushDelay.
 * Triggers arriving while pendingSession is set only add to the sets.
 */
package com.calravik.retail.android.internal.b.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.IBeaconId;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageFilter;
import com.google.android.gms.nearby.messages.MessageListener;
import com.google.android.gms.nearby.messages.Messages;
import com.google.android.gms.nearby.messages.Strategy;
import com.google.android.gms.nearby.messages.SubscribeOptions;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.BeaconCallbacks;
import com.calravik.retail.android.internal.Dispatcher;
import com.calravik.retail.android.internal.engine.BeaconEventHandler;
import com.calravik.retail.android.internal.MatchingService;
import com.calravik.retail.android.internal.model.BeaconEvent;
import com.calravik.retail.android.internal.platform.BeaconService;
import com.calravik.retail.android.internal.util.CollectionFormatter;
import com.calravik.retail.android.internal.util.Log;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.PermissionChecker;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class BeaconMonitor implements MatchingService, BeaconService {
    private static final String TAG = "BeaconMonitoringService";
    /**
     * Action carried by the subscription's PendingIntent; getActions advertises it and
     * handleIntent acts only on intents that carry it.
     */
    private static final String ACTION_BEACON_TRIGGER = "com.calravik.internal.BeaconIntentHandler.beaconTrigger";

    Context context;
    final GoogleTaskRunner gmsTasks;

    private final GoogleApiClientProvider clientProvider;
    private final Dispatcher dispatcher;
    private final PermissionChecker permissionCheck;
    /**
     * Passed unchanged to dispatcher.postDelayed when the first trigger of a batch arrives.
     */
    private final int flushDelay;
    private Messages messagesClient;
    BeaconEventHandler listener;

    public BeaconMonitor(Context context,
                         GoogleTaskRunner gmsTasks,
                         GoogleApiClientProvider clientProvider,
                         Dispatcher dispatcher,
                         PermissionChecker permissionCheck,
                         int flushDelay) {
        this.context = context;
        this.gmsTasks = gmsTasks;
        this.clientProvider = clientProvider;
        this.dispatcher = dispatcher;
        this.permissionCheck = permissionCheck;
        this.flushDelay = flushDelay;
    }

    /**
     * True from the start of an unsubscribe/subscribe sequence until one of its callbacks ends it,
     * so overlapping starts are turned away.
     */
    boolean subscribing = false;

    /**
     * Session opened by the first trigger of a batch; BeaconFlushTask ends it and sets it back to
     * null.
     */
    BeaconCallbacks pendingSession = null;
    /**
     * Filled by messageListener during handleIntent and emptied by BeaconFlushTask after each
     * report.
     */
    Set<BeaconEvent> foundBeacons = new HashSet<>();
    Set<BeaconEvent> lostBeacons = new HashSet<>();

    /**
     * Falls back to the shared Nearby.Messages entry point when messagesClient is null.
     */
    final Messages getMessages() {
        Messages messages = messagesClient;
        return messages != null ? messages : Nearby.Messages;
    }

    @Override
    public void startMonitoring(final List<UUID> uuids, final BeaconCallbacks callbacks) {
        // Without permission nothing starts and callbacks are neither begun nor ended.
        if (!permissionCheck.isGranted()) {
            return;
        }

        MessageFilter.Builder builder = new MessageFilter.Builder();
        // Null major and minor leave those fields unconstrained, so each UUID matches every beacon
        // under it, and a beacon with any of the listed UUIDs matches.
        for (UUID uuid : uuids) {
            builder = builder.includeIBeaconIds(uuid, null, null);
        }

        final SubscribeOptions options = new SubscribeOptions.Builder()
                        .setStrategy(Strategy.BLE_ONLY)
                        .setFilter(builder.build())
                        .build();

        // The unsubscribe and the later subscribe use this same PendingIntent, so the new
        // subscription takes the place of the one removed.
        final PendingIntent intent = createPendingIntent();
        // A start already in flight wins; this call returns without touching callbacks.
        if (subscribing) {
            return;
        }

        Optional<GoogleApiClient> clientOptional = clientProvider.getGoogleApiClient();
        if (clientOptional.isEmpty()) {
            return;
        }

        final GoogleApiClient client = clientOptional.get();
        // Set before any asynchronous work and cleared by whichever callback ends the sequence.
        subscribing = true;
        final GoogleTaskRunner.PendingCallback<Status> startCallback = new GoogleTaskRunner.PendingCallback<Status>() {
            @Override
            public void onResult(Status status) {
                // Cleared before logging so a new start is possible even if the logging below
                // throws.
                subscribing = false;
                try {
                    if (status.isSuccess()) {
                        Log.debug(context, TAG,
                                "Monitoring for " + CollectionFormatter.format(uuids)
                                + " started");
                    } else {
                        BeaconStatus beaconStatus = new BeaconStatus(status);
                        // Retryable status codes are logged at debug, all others at warn; in both
                        // cases the earlier subscription has already been removed.
                        if (beaconStatus.retryable) {
                            Log.debug(context, TAG,
                                    "Failed to monitor for beacons: %s", beaconStatus.message);
                        } else {
                            Log.warn(context, TAG,
                                    "Failed to monitor for beacons: %s", beaconStatus.message);
                        }
                    }
                } finally {
                    // Ends the session begun before the unsubscribe, whether the subscribe
                    // succeeded or not.
                    callbacks.end();
                }
            }
        };

        final GoogleTaskRunner.PendingCallback<Status> unsubscribeCallback = new GoogleTaskRunner.PendingCallback<Status>() {
            @Override
            public void onResult(Status status) {
                // Only a successful unsubscribe leads to the subscribe; subscribing stays true
                // until startCallback runs.
                if (status.isSuccess()) {
                    PendingResult<Status> result = getMessages()
                            .subscribe(client, intent, options);
                    gmsTasks.run(result, startCallback);
                    return;
                }

                try {
                    // A failed unsubscribe ends the whole sequence here, with no subscribe
                    // attempt.
                    subscribing = false;
                    BeaconStatus beaconStatus = new BeaconStatus(status);
                    if (beaconStatus.retryable) {
                        Log.debug(context, TAG,
                                "Failed to monitor for beacons: %s", beaconStatus.message);
                    } else {
                        Log.warn(context, TAG,
                                "Failed to monitor for beacons: %s", beaconStatus.message);
                    }
                } finally {
                    callbacks.end();
                }
            }
        };
        // The unsubscribe goes first, and begin comes before the asynchronous run so the matching
        // end in either callback cannot precede it.
        PendingResult<Status> result = getMessages().unsubscribe(client, intent);
        callbacks.begin();
        gmsTasks.run(result, unsubscribeCallback);
    }

    @Override
    public void setListener(BeaconEventHandler listener) {
        this.listener = listener;
    }

    @Override
    public void stopMonitoring(final BeaconCallbacks callbacks) {
        // As in startMonitoring, a missing permission or client returns without calling begin or
        // end.
        if (!permissionCheck.isGranted()) {
            return;
        }

        Optional<GoogleApiClient> clientOptional = clientProvider.getGoogleApiClient();
        if (clientOptional.isEmpty()) {
            return;
        }

        PendingIntent intent = createPendingIntent();
        PendingResult<Status> result
                = getMessages().unsubscribe(clientOptional.get(), intent);
        callbacks.begin();
        gmsTasks.run(result, new GoogleTaskRunner.PendingCallback<Status>() {
            @Override
            public void onResult(Status status) {
                // The session ends before the status is checked, so a failure only adds a warning.
                callbacks.end();
                if (!status.isSuccess()) {
                    Log.warn(context, TAG,
                            "Failed to unregister for background monitoring: %s", status.getStatusMessage());
                }
            }
        });
    }

    /**
     * Request code 0 and FLAG_UPDATE_CURRENT make every call resolve to the same PendingIntent for
     * this explicit PlotBroadcastHandler intent, which lets stopMonitoring unsubscribe what
     * startMonitoring subscribed.
     */
    private PendingIntent createPendingIntent() {
        Intent broadcastIntent = new Intent(ACTION_BEACON_TRIGGER, null,
                context, PlotBroadcastHandler.class);
        return PendingIntent.getBroadcast(context, 0, broadcastIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Receives the onFound and onLost calls made by getMessages().handleIntent and records each
     * beacon in the matching set.
     */
    private final MessageListener messageListener = new MessageListener() {
        @Override
        public void onFound(Message message) {
            IBeaconId id = IBeaconId.from(message);

            // Masking with 0xFFFF reads the 16-bit major and minor as unsigned: a short of -1
            // becomes 65535, so values stay within 0..65535.
            foundBeacons.add(new BeaconEvent(
                    id.getProximityUuid(),
                    id.getMajor() & 0xFFFF,
                    id.getMinor() & 0xFFFF));
        }

        @Override
        public void onLost(Message message) {
            IBeaconId id = IBeaconId.from(message);
            lostBeacons.add(new BeaconEvent(
                    id.getProximityUuid(),
                    id.getMajor() & 0xFFFF,
                    id.getMinor() & 0xFFFF));
        }
    };

    // Failures with these status codes are only logged at debug level
    private static boolean isRetryable(int statusCode) {
        int[] codes = {2822, 2820, 17, 6};
        for (int code : codes) {
            if (statusCode == code) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pairs the retryable classification of a Status with its message for the logging branches in
     * startMonitoring.
     */
    private final class BeaconStatus {
        final boolean retryable;
        final String message;

        BeaconStatus(Status status) {
            this(isRetryable(status.getStatusCode()),
                    status.getStatusMessage());
        }

        BeaconStatus(boolean retryable, String statusMessage) {
            this.retryable = retryable;
            this.message = statusMessage;
        }
    }

    @Override
    public Collection<String> getActions() {
        // Only the beacon trigger action is routed to this service.
        return Collections.singletonList(ACTION_BEACON_TRIGGER);
    }

    @Override
    public void handleIntent(Intent intent, BeaconCallbacks beaconCallbacks) {
        // Intents with any other action are ignored.
        if (ACTION_BEACON_TRIGGER.equals(intent.getAction())) {
            // The intent's found and lost messages go into the sets before the check for a pending
            // flush.
            getMessages().handleIntent(intent, messageListener);
            // Only the first trigger of a batch begins a session and posts a flush: with
            // flushDelay 1000, triggers at 0 and 200 both land in the flush posted at 0, and the
            // second trigger's beaconCallbacks is never begun.
            if (pendingSession == null) {
                pendingSession = beaconCallbacks;
                beaconCallbacks.begin();
                dispatcher.postDelayed(new BeaconFlushTask(this), flushDelay);
            }
        }
    }
}
