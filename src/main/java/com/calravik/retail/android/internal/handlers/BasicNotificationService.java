/*
 * Decides when to exchange tracked events for nearby geofence and beacon notification data with a
 * server, and applies the replies to the local stores and settings. The entry points start,
 * syncIfNeeded and requestDataIfNeeded claim the processing flag. requestSync then sends a first
 * batch of at most batchSize events through the SyncRequester, with this object as the reply
 * handler. Each reply is handled as a task on the Dispatcher, which sends the next batch from
 * pendingEvents until it is empty, then clears the flag and answers the stored callback. Push
 * payloads skip this cycle through applyQuickSync, which writes straight into the stores.
 */
package com.calravik.retail.android.internal.handlers;

import android.content.Context;

import com.calravik.retail.android.internal.data.BeaconSource;
import com.calravik.retail.android.internal.data.Clock;
import com.calravik.retail.android.internal.data.EventTracker;
import com.calravik.retail.android.internal.data.NotificationStore;
import com.calravik.retail.android.internal.storage.SettingsStore;
import com.calravik.retail.android.internal.data.SyncRequester;
import com.calravik.retail.android.internal.BeaconCallbacks;
import com.calravik.retail.android.internal.Dispatcher;
import com.calravik.retail.android.internal.model.Beacon;
import com.calravik.retail.android.internal.model.Event;
import com.calravik.retail.android.internal.model.GeofenceRegion;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.LocationUpdate;
import com.calravik.retail.android.internal.model.Match;
import com.calravik.retail.android.internal.model.push.PushPayload;
import com.calravik.retail.android.internal.util.Geo;
import com.calravik.retail.android.internal.util.Log2;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Preconditions;
import com.calravik.retail.android.internal.matching.AppCooldown;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Syncs tracked events and nearby geofence and beacon notifications with the server. Only one sync
 * runs at a time, guarded by the processing flag. The flag is released only through
 * finishProcessing once the last batch or an error is handled, or at once when there is nothing
 * to send.
 */
public final class BasicNotificationService
        implements SyncRequester.Callback, GeofenceMonitor, SyncRequester.QuickSyncCallback {
    private static final String TAG = "BasicNotificationService";
    /**
     * Seconds after which a data request is made regardless of movement, and the cap for the
     * backoff in onFetchError; getMaxInterval raises it to the server's minimum update interval
     * when that is larger.
     */
    final int maxIntervalSeconds;
    /**
     * Sync interval restored after every successful data reply, and used whenever no interval is
     * stored.
     */
    final int defaultIntervalSeconds;
    /**
     * Minimum interval used instead of the stored sync interval while a forced update is pending.
     */
    private final int movedIntervalSeconds;
    /**
     * Fraction of the stored distance trigger the device must exceed to count as moved; with a
     * trigger of 1000 the device counts as moved only beyond a distance of 700.
     */
    private final float movedThreshold;
    /**
     * Upper bound on events per request, for the first batch and for each follow-up batch.
     */
    private final int batchSize;
    /**
     * True from a successful tryStartProcessing until finishProcessing; it is volatile so the
     * unlocked early check in requestDataIfNeeded sees the latest value.
     */
    private volatile boolean processing = false;
    /**
     * Guards the check-and-set of processing so that only one caller at a time can claim it.
     */
    private final Object lock = new Object();
    /**
     * Events of the running sync not yet sent; requestSync and takeEvents remove each event from
     * this set as they batch it, and the reply handlers keep sending until it is empty.
     */
    private Set<Event> pendingEvents;
    /**
     * Set by requestSync and answered by the reply handlers once the sync ends or fails.
     */
    GeofenceMonitor.Callback callback;
    final NotificationStore notificationStore;
    final BeaconSource beaconStore;
    final EventTracker eventTracker;
    final SettingsStore preferences;
    final Clock clock;
    final Context context;

    private final Dispatcher taskQueue;
    private final SyncRequester syncRequester;
    private final boolean quickSync;

    public BasicNotificationService(Dispatcher taskQueue, NotificationStore notificationStore,
                                    BeaconSource beaconStore, EventTracker eventTracker,
                                    SyncRequester syncRequester, Clock clock,
                                    SettingsStore preferences, boolean quickSync, Context context) {
        Preconditions.checkNotNull(taskQueue);
        Preconditions.checkNotNull(notificationStore);
        Preconditions.checkNotNull(beaconStore);
        Preconditions.checkNotNull(eventTracker);
        Preconditions.checkNotNull(syncRequester);
        Preconditions.checkNotNull(clock);
        Preconditions.checkNotNull(preferences);
        Preconditions.checkNotNull(context);

        this.taskQueue = taskQueue;
        this.notificationStore = notificationStore;
        this.beaconStore = beaconStore;
        this.eventTracker = eventTracker;
        this.syncRequester = syncRequester;
        this.preferences = preferences;
        this.clock = clock;
        this.quickSync = quickSync;
        // Intervals are in seconds: 10, 120 and 5 minutes.
        this.defaultIntervalSeconds = 10 * 60;
        this.maxIntervalSeconds = 120 * 60;
        this.movedIntervalSeconds = 5 * 60;
        this.movedThreshold = 0.7f;
        this.batchSize = 100;
        this.context = context;
    }

    @Override
    public void start(GeofenceMonitor.Callback callback, BeaconCallbacks beaconCallbacks) {
        // begin runs before the sync and end only inside the wrapped callback, after the caller's
        // callback, so the pair brackets the whole sync, including its follow-up batches.
        beaconCallbacks.begin();
        syncAll(new GeofenceMonitor.Callback() {
            @Override
            public void onResult(boolean success) {
                callback.onResult(success);
                beaconCallbacks.end();
            }
        });

        eventTracker.flush();
    }

    @Override
    public int getCount() {
        return this.notificationStore.getCount();
    }

    /**
     * Syncs only when at least one tracked event is older than the max interval; with the
     * 7200-second default, an event from three hours ago triggers syncAll, while events all from
     * the last hour report false without any request.
     */
    @Override
    public void syncIfNeeded(GeofenceMonitor.Callback callback) {
        Set<Event> events = eventTracker.getEvents();
        Calendar checkFrom = this.clock.calendarNow();
        // Moves the cut-off back from now by getMaxInterval() seconds.
        checkFrom.add(Calendar.SECOND, getMaxInterval() * -1);

        boolean oldEvents = false;
        for (Event e : events) {
            Date date = e.time;
            Calendar eventDate = Calendar.getInstance();
            eventDate.setTime(date);

            if (eventDate.before(checkFrom)) {
                oldEvents = true;
                // One old event is enough to sync, so the scan stops here.
                break;
            }
        }

        if (oldEvents) {
            syncAll(callback);
        } else {
            callback.onResult(false);
        }
    }

    /**
     * Applies notification data pushed outside the sync cycle. New geofences and beacons are
     * stored only when a notifications location was saved earlier by requestDataIfNeeded, but
     * removals by id apply in any case. Returns true when the payload carried a non-empty
     * notification list or any beacon list, even an empty one, and even if no region was near
     * enough to save; removals alone return false.
     */
    @Override
    public boolean applyQuickSync(PushPayload pushPayload) {
        Optional<List<GeofenceRegion>> notifications = pushPayload.notifications;
        Optional<List<Beacon>> beaconNotifications = pushPayload.beacons;
        Optional<List<String>> notificationRemovals = pushPayload.removedNotifications;
        Optional<List<String>> beaconNotificationRemovals = pushPayload.removedBeacons;
        boolean changed = false;
        if (!notifications.isEmpty()) {
            Log2.log(context,
                    TAG,
                    "Received %d notifications through Quick Sync.",
                    notifications.get().size());
        }
        if (!beaconNotifications.isEmpty()) {
            Log2.log(context,
                    TAG,
                    "Received %d beacon notifications through Quick Sync.",
                    beaconNotifications.get().size());
        }

        Optional<GeoPoint> location = this.preferences.getNotificationsLocation();
        if (!location.isEmpty()) {
            if (!notifications.isEmpty()) {
                // Only keep the notifications near the last known location.
                List<GeofenceRegion> nearbyNotifications = new ArrayList<>();
                List<GeofenceRegion> startingList = notifications.get();
                for (GeofenceRegion notification : startingList) {
                    // Keeps a region only when Geo.distance from the stored location is at most
                    // 100,000.
                    if (Geo.distance(notification.location, location.get()) <= 100_000.0) {
                        nearbyNotifications.add(notification);
                        Log2.log(context, TAG, "Loaded %s", notification);
                    }
                }
                // Based on the incoming list, not the filtered one, so a push whose regions were
                // all too far away still reports a change.
                changed = !startingList.isEmpty();

                this.notificationStore.save(nearbyNotifications);
            }

            if (!beaconNotifications.isEmpty()) {

                for (Beacon beacon : beaconNotifications.get()) {
                    Log2.log(context, TAG, "Loaded %s", beacon);
                }

                this.beaconStore.save(beaconNotifications.get());

                changed = true;
            }
        }

        // Removals run after additions, so an id that is both added and removed in one payload is
        // deleted last.
        if (!notificationRemovals.isEmpty()) {
            for (String id : notificationRemovals.get()) {
                this.notificationStore.delete(id);
                Log2.log(context, TAG, "Removed notification %s", id);
            }
        }

        if (!beaconNotificationRemovals.isEmpty()) {
            for (String id : beaconNotificationRemovals.get()) {
                this.beaconStore.remove(id);
                Log2.log(context, TAG, "Removed beacon notification %s", id);
            }
        }

        return changed;
    }

    /**
     * Decides whether a location update warrants a data request and, if so, starts one. It reports
     * false at once while a sync is running and true when the request is skipped. Otherwise it
     * leaves the answer to the reply handlers.
     */
    @Override
    public void requestDataIfNeeded(final GeoPoint location, final GeofenceMonitor.Callback callback) {
        if (this.processing) {
            callback.onResult(false);
            return;
        }

        boolean pastMaxInterval;
        boolean moved;
        boolean appCooldownActive;
        boolean withinMinInterval;
        boolean withinServerMinInterval;
        long currentTime = this.clock.now().getTime();
        // Defaults to 0 when no sync has happened, which makes timeDiff the whole epoch time, so
        // pastMaxInterval is true.
        long lastUpdateTime = this.preferences.getNotificationsTimestamp().getOrElse(0L);
        Optional<GeoPoint> lastLocation = this.preferences.getNotificationsLocation();
        // With no stored trigger the size is 0, so any positive distance counts as moved.
        int geofenceSize = this.preferences.getNotificationsDistanceTrigger().getOrElse(0);
        Optional<Integer> appCooldownPeriod = this.preferences.getCooldownPeriod();
        boolean forceSync = this.preferences.getForceUpdate().getOrElse(false);
        // A pending forced update shortens the minimum interval to 300 seconds; otherwise the
        // stored interval applies, or 600 seconds when none is stored.
        int minInterval =
                forceSync ? this.movedIntervalSeconds : this.preferences.getSyncInterval().getOrElse(this.defaultIntervalSeconds);
        long timeDiff = currentTime - lastUpdateTime;
        // Math.abs treats a clock set backwards like elapsed time; three hours since the last
        // update gives 10,800,000 ms, above the default 7,200,000, so the interval is passed.
        pastMaxInterval = Math.abs(timeDiff) > (long) this.getMaxInterval() * 1_000;
        // The device counts as moved when no location is stored or the distance exceeds
        // geofenceSize times movedThreshold.
        if (!lastLocation.isEmpty() &&
                !(Geo.distance(lastLocation.get(), location) > (geofenceSize * this.movedThreshold))) {
            moved = false;
        } else {
            moved = true;
        }

        if (!appCooldownPeriod.isEmpty() &&
                AppCooldown.isAppCooldownActive(this.preferences, this.clock, appCooldownPeriod.get())) {
            appCooldownActive = true;
        } else {
            appCooldownActive = false;
        }
        // This is true while less than minInterval has elapsed.
        withinMinInterval = Math.abs(timeDiff) < (long) minInterval * 1_000;
        // The server minimum defaults to 0, and an absolute difference is never below 0, so
        // without a stored value this is always false.
        withinServerMinInterval =
                Math.abs(timeDiff) < this.preferences.getMinimumUpdateInterval().getOrElse(0) * 1_000L;

        if (moved) {
            Log2.log(this.context, TAG, "Device has moved significantly.");
        }

        // Because && binds tighter than ||, "not moved and not forced" is one alternative among
        // the others; passing the max interval overrides all of them. For example, a device that
        // moved 4 minutes after the last update is still within the 600-second minimum, so the
        // request is skipped and true is reported.
        if (!pastMaxInterval &&
                (!moved && !forceSync || appCooldownActive || withinMinInterval || withinServerMinInterval)) {
            callback.onResult(true);
            return;
        }

        // Read before the timestamp is overwritten, so requestSync receives the previous sync
        // time.
        Optional<Long> lastSyncTime = this.preferences.getNotificationsTimestamp();
        // Timestamp and location are saved before the request goes out, so later calls measure
        // time and movement from this attempt even if it fails.
        this.preferences.setNotificationsTimestamp(this.clock.now().getTime());
        this.preferences.setNotificationsLocation(location);
        if (forceSync) {
            // A forced update is used up by this request.
            this.preferences.setForceUpdate(false);
        }

        Float accuracy = location.accuracy;
        Set<Event> events = eventTracker.getEvents();

        // True means another caller claimed the flag after the early check; the request is then
        // abandoned with an exception after the timestamp and location were already saved.
        if (tryStartProcessing()) {
            throw new RuntimeException("Already processing events");
        }
        requestSync(events, location, accuracy, lastSyncTime, callback);
    }

    /**
     * Sends every tracked event without a location. It throws if a sync is running, and with no
     * events it releases the flag at once and reports true.
     */
    private void syncAll(GeofenceMonitor.Callback callback) {
        Set<Event> events = eventTracker.getEvents();
        if (tryStartProcessing()) {
            throw new RuntimeException("Already processing events");
        }
        if (events.isEmpty()) {
            finishProcessing();
            callback.onResult(true);
            return;
        }

        requestSync(events, null, null, null, callback);
    }

    /**
     * Fills the first batch with notification_sent events, then tops it up with other events. With
     * 30 of those and 200 others, 30 go in first, takeEvents(30) adds 70, and 130 stay pending for
     * the reply handlers.
     */
    private void requestSync(Set<Event> events, LocationUpdate location, Float accuracy,
                             Optional<Long> timeSinceLastSyncOptional, GeofenceMonitor.Callback callback) {
        this.pendingEvents = events;
        this.callback = callback;
        Set<Event> eventBatch = new HashSet<>(this.batchSize);
        int currentBatchSize = 0;
        for (Iterator<Event> it = this.pendingEvents.iterator();
             currentBatchSize < this.batchSize && it.hasNext(); ) {
            Event event = it.next();
            if ("notification_sent".equals(event.type)) {
                eventBatch.add(event);
                it.remove();
                currentBatchSize++;
            }
        }
        // takeEvents starts counting at currentBatchSize, so the batch never holds more than
        // batchSize events.
        if (currentBatchSize < this.batchSize) {
            eventBatch.addAll(this.takeEvents(currentBatchSize));
        }

        Optional<String> lastSyncedId = this.preferences.getSyncId();
        Optional<String> initialSyncToken = this.preferences.getSyncToken();
        Optional<Boolean> quickSyncEnabled = this.preferences.getQuickSyncEnabled();
        Map<String, String> customDimensions = this.preferences.getProperties();

        // Only syncAll passes a null location, which sends events without asking for location
        // data.
        if (location == null) {
            this.syncRequester.sendEvents(eventBatch, initialSyncToken, quickSyncEnabled, customDimensions, this, lastSyncedId);
        } else {
            this.syncRequester.requestData(eventBatch, location, accuracy, timeSinceLastSyncOptional,
                    initialSyncToken, quickSyncEnabled, customDimensions, this, lastSyncedId, this.quickSync);
        }
    }

    /**
     * Returns true when a sync is already running, or false after claiming the flag for the
     * caller; every caller throws on true.
     */
    private boolean tryStartProcessing() {
        synchronized (this.lock) {
            if (this.processing) {
                return true;
            }
            this.processing = true;
            return false;
        }
    }

    /**
     * Each path calls this before answering the callback, so a callback that starts another sync
     * finds the flag free.
     */
    void finishProcessing() {
        synchronized (this.lock) {
            this.processing = false;
        }
    }

    /**
     * Moves events of any type from pendingEvents into a new set until it holds batchSize minus
     * size events or the set runs out; takeEvents(0) yields up to 100.
     */
    private Set<Event> takeEvents(int size) {
        Set<Event> eventBatch = new HashSet<>(this.batchSize);
        for (Iterator<Event> it = this.pendingEvents.iterator();
             size < this.batchSize && it.hasNext(); ) {
            Event event = it.next();
            eventBatch.add(event);
            it.remove();
            size++;
        }
        return eventBatch;
    }

    private int getMaxInterval() {
        // A server minimum of 10,800 seconds gives 10,800; with none stored the result is 7200.
        return Math.max(this.maxIntervalSeconds, this.preferences.getMinimumUpdateInterval().getOrElse(0));
    }

    /**
     * Handles a data reply on the Dispatcher. It removes the sent events from the tracker and
     * reconciles the stored geofences with the received list. Server settings are applied only
     * when the reply's sync id matches the current one. Then it sends the next batch or ends the
     * sync.
     */
    @Override
    public void onDataReceived(Set<Event> events, List<GeofenceRegion> geofences,
                               Optional<Integer> notificationReceipts,
                               Optional<List<Beacon>> beacons,
                               Optional<Long> timeSinceLastDataUpdate,
                               Optional<String> newSyncToken,
                               Optional<Integer> maxEventCount,
                               Optional<Integer> maxNearbyNotifications,
                               Optional<Boolean> useQuickSync,
                               Optional<String> requestSyncToken) {
        this.taskQueue.post(new Task() {
            @Override
            public void run() {
                Log2.log(BasicNotificationService.this.context, TAG, "Received %d notifications.", geofences.size());
                if (newSyncToken.isEmpty()) {
                    Log2.log(BasicNotificationService.this.context, TAG, "No beacons loaded");
                } else if (beacons.isEmpty()) {
                    Log2.log(BasicNotificationService.this.context, TAG, "Beacon notifications are up-to-date.");
                } else {
                    Log2.log(BasicNotificationService.this.context, TAG, "Received %d beacon notifications.", beacons.get().size());
                }

                BasicNotificationService.this.eventTracker.removeEvents(events);

                // Deletes each stored notification whose id is absent from the reply, so the reply
                // is treated as the complete current set.
                for (GeofenceRegion geofence : notificationStore.getNotifications(false)) {
                    String id = geofence.getId();
                    boolean exists = false;
                    for (GeofenceRegion notification : geofences) {
                        if (notification.getId().equals(id)) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        notificationStore.delete(geofence.getId());
                    }
                }

                Set<String> existingNotifications = new HashSet<>();

                // Only regions whose ids are not already stored are saved later, so existing
                // entries are left unchanged.
                for (GeofenceRegion geofence : notificationStore.getNotifications(true)) {
                    existingNotifications.add(geofence.getId());
                }

                List<GeofenceRegion> notificationsToSave = new ArrayList<>();
                for (GeofenceRegion notification : geofences) {
                    if (!existingNotifications.contains(notification.getId())) {
                        notificationsToSave.add(notification);
                    }
                }

                Optional<String> currentSyncToken = preferences.getSyncId();
                // A reply for a request made under a different sync id than the stored one changes
                // neither settings nor stores, but its events are still removed and batching
                // continues.
                if (requestSyncToken.equals(currentSyncToken)) {
                    preferences.setNotificationReceipts(notificationReceipts);
                    preferences.setTimeSinceLastDataUpdate(timeSinceLastDataUpdate);
                    preferences.setSyncToken(newSyncToken);
                    // A missing max event count is stored as 100,000.
                    preferences.setMaxEventCount(maxEventCount.getOrElse(100_000));
                    preferences.setMaxNearbyNotifications(maxNearbyNotifications);
                    preferences.setQuickSyncEnabled(useQuickSync);
                    // Resets any backoff that onFetchError built up in the sync interval.
                    preferences.setSyncInterval(defaultIntervalSeconds);
                    notificationStore.save(notificationsToSave);

                    for (Match geofence : geofences) {
                        Log2.log(context, TAG, "Loaded %s", geofence);
                    }

                    // No new sync token clears the beacons, a token without a beacon list leaves
                    // the store as it is, and a list replaces the store's contents.
                    if (newSyncToken.isEmpty()) {
                        beaconStore.clear();
                    } else if (!beacons.isEmpty()) {
                        beaconStore.clear();
                        beaconStore.save(beacons.get());

                        for (Beacon beacon : beacons.get()) {
                            Log2.log(context, TAG, "Loaded %s", beacon);
                        }
                    }
                }

                // Follow-up batches always go through sendEvents without a location, reading
                // settings again because they may have just been updated.
                if (!pendingEvents.isEmpty()) {
                    Set<Event> eventsToSend = BasicNotificationService.this.takeEvents(0);
                    if (!eventsToSend.isEmpty()) {
                        Optional<String> requestSyncToken = preferences.getSyncId();
                        Optional<String> syncToken = preferences.getSyncToken();
                        Optional<Boolean> useQuickSync = preferences.getQuickSyncEnabled();
                        Map<String, String> customDimensions = preferences.getProperties();

                        syncRequester.sendEvents(eventsToSend, syncToken, useQuickSync, customDimensions, BasicNotificationService.this, requestSyncToken);
                    }
                } else {
                    finishProcessing();
                    callback.onResult(true);
                }
            }
        });
    }

    /**
     * Continues the batch cycle after a plain event send: the sent events leave the tracker, and
     * the next batch goes out or the sync ends with true.
     */
    @Override
    public void onEventsSent(Set<Event> events) {
        taskQueue.post(new Task() {
            @Override
            public void run() {
                eventTracker.removeEvents(events);
                if (!pendingEvents.isEmpty()) {
                    Set<Event> eventsToSend = takeEvents(0);
                    if (!eventsToSend.isEmpty()) {
                        Optional<String> requestSyncToken = preferences.getSyncId();
                        Optional<String> syncToken = preferences.getSyncToken();
                        Optional<Boolean> useQuickSync = preferences.getQuickSyncEnabled();
                        Map<String, String> customDimensions = preferences.getProperties();

                        syncRequester.sendEvents(eventsToSend, syncToken, useQuickSync, customDimensions, BasicNotificationService.this, requestSyncToken);
                    }
                } else {
                    finishProcessing();
                    callback.onResult(true);
                }
            }
        });
    }

    /**
     * A failed send ends the sync but still reports true; the failed batch is not removed from the
     * tracker here, and the rest of pendingEvents is not sent.
     */
    @Override
    public void onSendError(final Exception error) {
        taskQueue.post(new Task() {
            @Override
            public void run() {
                Log2.log(context, TAG, "Failed to send events", error);
                BasicNotificationService.this.finishProcessing();
                BasicNotificationService.this.callback.onResult(true);
            }
        });
    }

    /**
     * Logs at once, then on the Dispatcher releases the flag, backs off the sync interval, tracks
     * an error event and reports false.
     */
    @Override
    public void onFetchError(final Exception exception) {
        Log2.log(this.context, TAG, "Failed to send events and load notifications", exception);
        this.taskQueue.post(new Task() {
            @Override
            public void run() {
                BasicNotificationService.this.finishProcessing();
                /*
                  Next sync interval will be 2 times the previous sync interval but
                  limited by maxIntervalSeconds.
                 */
                int minInterval = Math
                        .min(BasicNotificationService.this.preferences.getSyncInterval().getOrElse(BasicNotificationService.this.defaultIntervalSeconds) * 2,
                                BasicNotificationService.this.maxIntervalSeconds);
                BasicNotificationService.this.preferences.setSyncInterval(minInterval);

                // A null exception message is recorded as an empty string.
                Map<String, String> details = new HashMap<String, String>(1);
                String message = exception.getMessage();
                details.put("message", message != null ? message : "");
                details.put("exception", "");
                details.put("level", "INFO");
                details.put("domain", "dataupdate");
                BasicNotificationService.this.eventTracker.track("error",
                        BasicNotificationService.this.clock.now(), details);

                BasicNotificationService.this.callback.onResult(false);
            }
        });
    }
}
