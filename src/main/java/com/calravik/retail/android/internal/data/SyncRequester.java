/*
 * Declares the two server calls and the callbacks their outcomes come back through;
 * HttpSyncRequester runs each call on a thread of its own, so callbacks arrive off the caller's
 * thread. Quick Sync pushes go through the separate QuickSyncCallback.
 */
package com.calravik.retail.android.internal.data;

import com.calravik.retail.android.internal.model.Beacon;
import com.calravik.retail.android.internal.model.Event;
import com.calravik.retail.android.internal.model.GeofenceRegion;
import com.calravik.retail.android.internal.model.LocationUpdate;
import com.calravik.retail.android.internal.model.push.PushPayload;
import com.calravik.retail.android.internal.util.Optional;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Talks to the server: sends events, and requests the notifications near a location. Answers
 * reach the callback.
 */
public interface SyncRequester {
    void sendEvents(Set<Event> events, Optional<String> syncToken, Optional<Boolean> quickSync,
                    Map<String, String> customDimensions, Callback callback, Optional<String> syncId);

    /**
     * quickSyncEnabled is sent as quick_sync only when present, while quickSync is always sent as
     * quick_sync_supported.
     */
    void requestData(Set<Event> events, LocationUpdate location, Float accuracy,
                     Optional<Long> lastSyncTime, Optional<String> syncToken,
                     Optional<Boolean> quickSyncEnabled, Map<String, String> customDimensions,
                     Callback callback, Optional<String> syncId, boolean quickSync);

    interface Callback {
        /**
         * In HttpSyncRequester each Absent means the answer lacked that key, geofences is empty
         * rather than absent, and requestSyncToken carries back the syncId the request was made
         * with.
         */
        void onDataReceived(Set<Event> events, List<GeofenceRegion> geofences,
                            Optional<Integer> notificationReceipts,
                            Optional<List<Beacon>> beacons,
                            Optional<Long> timeSinceLastDataUpdate,
                            Optional<String> newSyncToken,
                            Optional<Integer> maxEventCount,
                            Optional<Integer> maxNearbyNotifications,
                            Optional<Boolean> useQuickSync,
                            Optional<String> requestSyncToken);

        /**
         * Receives the same set that was passed to sendEvents.
         */
        void onEventsSent(Set<Event> events);

        /**
         * Only sendEvents failures arrive here; requestData failures go to onFetchError.
         */
        void onSendError(Exception error);

        void onFetchError(Exception error);
    }

    /**
     * Applies a Quick Sync push to the stores; true when it brought something to match.
     */
    interface QuickSyncCallback {
        boolean applyQuickSync(PushPayload payload);
    }
}
