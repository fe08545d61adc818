/*
 * Runs location-based geofence matching. Lifecycle, push and sync callbacks all funnel into
 * runMatching, which refuses to start while a match is in progress and may delay the work by
 * matchDelay. performMatch throttles by the last run time, then requests a location, records it
 * and tracks it as an event. Runs with the exit flag also sync geofence data through
 * GeofenceMonitor, with retry backoff, before handleLocation. handleLocation passes the point to
 * the trigger store and hands two region lists to the location monitor. Each asynchronous step is
 * bracketed by a callbacks.begin() and end() pair, and the last sync outcome is kept as a status
 * string that can be queried by intent.
 */
package com.calravik.retail.android.internal.matching;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.BeaconCallbacks;
import com.calravik.retail.android.internal.Dispatcher;
import com.calravik.retail.android.internal.MatchingService;
import com.calravik.retail.android.internal.handlers.GeofenceMonitor;
import com.calravik.retail.android.internal.core.StatusHolder;
import com.calravik.retail.android.internal.handlers.Task;
import com.calravik.retail.android.internal.events.MatchCache;
import com.calravik.retail.android.internal.events.StateListener;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.GeofenceRegion;
import com.calravik.retail.android.internal.model.push.PushPayload;
import com.calravik.retail.android.internal.services.GeofenceListener;
import com.calravik.retail.android.internal.platform.ListenerAcceptor;
import com.calravik.retail.android.internal.platform.JobScheduler;
import com.calravik.retail.android.internal.platform.LocationDao;
import com.calravik.retail.android.internal.platform.LocationResultListener;
import com.calravik.retail.android.internal.platform.Monitor;
import com.calravik.retail.android.internal.services.PayloadHandler;
import com.calravik.retail.android.internal.services.ServiceListener;
import com.calravik.retail.android.internal.data.Clock;
import com.calravik.retail.android.internal.data.CooldownStore;
import com.calravik.retail.android.internal.data.EventTracker;
import com.calravik.retail.android.internal.storage.LocationStore;
import com.calravik.retail.android.internal.data.SentStore;
import com.calravik.retail.android.internal.storage.SettingsStore;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Log2;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GeofenceMatchService
		implements MatchingService, GeofenceListener, ServiceListener, PayloadHandler, StateListener {

	private static final String LOG_TAG = "GeofenceMatchService";

	/**
	 * Holds the last exit-match outcome as a string: LOCATION_UPDATE_FAILED, OK or
	 * DATA_UPDATE_FAILED. handleIntent reports it back.
	 */
	final StatusHolder statusHolder = new StatusHolder();

	/**
	 * The constructor does not set this; it is assigned from outside after construction.
	 */
	public ConfigReceiver configReceiver;

	final TriggerStore geofenceSource;
	final Monitor locationUpdater;
	private final LocationDao locationProvider;
	final JobScheduler timer;
	final SentStore sentStore;
	final MatchCache cache;
	final GeofenceMonitor geofenceMonitor;
	final SettingsStore settings;
	final Clock clock;
	final EventTracker eventTracker;
	final LocationStore locationStore;
	final Optional<ListenerAcceptor> listenerAcceptor;
	private final CooldownStore lastOpenedStore;
	private final JobScheduler pendingQueue;
	final Dispatcher dispatcher;
	final Context context;

	/**
	 * Guard against overlapping matches. runMatching sets it, and performMatch clears it on every
	 * path: service disabled, throttled, or the finally block of the location callback.
	 */
	boolean matchInProgress = false;

	/**
	 * Throttle window of 30000, compared against differences of clock.now().getTime() values. In
	 * debug mode the window is 1000 instead.
	 */
	private final int timeout;
	/**
	 * Delay before a notifying match runs, passed to dispatcher.postDelayed.
	 */
	private final int matchDelay;

	public GeofenceMatchService(
			TriggerStore geofenceSource,
			Monitor locationUpdater,
			LocationDao locationProvider,
			JobScheduler timer,
			SentStore sentStore,
			MatchCache cache,
			GeofenceMonitor geofenceMonitor,
			SettingsStore settings,
			Clock clock,
			EventTracker eventTracker,
			LocationStore locationStore,
			Optional<ListenerAcceptor> listenerAcceptor,
			CooldownStore lastOpenedStore,
			JobScheduler pendingQueue,
			Dispatcher dispatcher,
			Context context
	) {
		this.geofenceSource = geofenceSource;
		this.locationUpdater = locationUpdater;
		this.locationProvider = locationProvider;
		this.timer = timer;
		this.sentStore = sentStore;
		this.cache = cache;
		this.geofenceMonitor = geofenceMonitor;
		this.settings = settings;
		this.clock = clock;
		this.eventTracker = eventTracker;
		this.locationStore = locationStore;
		this.listenerAcceptor = listenerAcceptor;
		this.lastOpenedStore = lastOpenedStore;
		this.pendingQueue = pendingQueue;
		this.dispatcher = dispatcher;
		this.context = context;
		this.timeout = 30000;
		this.matchDelay = 5000;
	}

	@Override
	public final void onDisabled(BeaconCallbacks callbacks) {
		locationUpdater.stopMonitoring(callbacks);
		timer.cancelAllTasks();
		// A dwell check with 0 is scheduled here, whereas onStarted uses the configured queue
		// timeout.
		pendingQueue.scheduleDwellCheck(0);
	}

	@Override
	public final void onStarted(BeaconCallbacks callbacks) {
		timer.scheduleTasks();
		scheduleNotifications(callbacks);
	}

	final void scheduleNotifications(BeaconCallbacks callbacks) {
		// Falls back to 100000 when no queue timeout is stored.
		int timeout = settings.getQueueTimeout().getOrElse(100000);
		pendingQueue.scheduleDwellCheck(timeout);
	}

	@Override
	public final void onEnabled(final BeaconCallbacks callbacks) {
		// When the monitor reports its start result, a refresh is posted 1000 later. That refresh
		// is wrapped in its own begin() and end() pair, so the callbacks stay active until the
		// posted task finishes.
		geofenceMonitor.start(new GeofenceMonitor.Callback() {
			@Override
			public void onResult(boolean wasSuccess) {
				callbacks.begin();
				dispatcher.postDelayed(new Task() {
					@Override
					public void run() {
						try {
							onRefreshRequested(callbacks);
						} finally {
							callbacks.end();
						}
					}
				}, 1000);
			}
		}, callbacks);

		// These resets run as soon as start() returns. They clear cooldowns, triggers,
		// sent-notification and match state, then force an update with the retry count back at
		// zero.
		lastOpenedStore.clear();
		geofenceSource.clear();

		locationUpdater.stopMonitoring(callbacks);

		settings.clearBeaconNotificationVersion();
		settings.clearNotificationsLocation();
		settings.clearCooldownState();
		settings.clearSentNotifications();
		settings.clearMatchHistory();

		settings.setForceUpdate(true);
		settings.setRetryCount(0);
	}

	@Override
	public final void onStopped(BeaconCallbacks callbacks) {
		locationUpdater.stopMonitoring(callbacks);
	}

	@Override
	public final void onRefreshRequested(BeaconCallbacks callbacks) {
		// A refresh is forced, includes the exit/data sync, and is delayed by matchDelay.
		runMatching(true, true, true, callbacks);
	}

	@Override
	public final void onPeriodicCheck(BeaconCallbacks callbacks) {
		// Neither forced, nor syncing, nor delayed, so it is subject to the throttle window.
		runMatching(false, false, false, callbacks);
	}

	@Override
	public final void onWakeUp(BeaconCallbacks callbacks) {
		// Syncs data without force or delay. Unless debug is enabled, it bypasses the throttle.
		runMatching(false, true, false, callbacks);
	}

	/**
	 * The geofence flag becomes performMatch's exit flag. A call that arrives while
	 * matchInProgress is set is dropped, not queued.
	 */
	private void runMatching(
			final boolean force,
			final boolean geofence,
			final boolean notify,
			final BeaconCallbacks callbacks) {

		if (matchInProgress) {
			return;
		}

		matchInProgress = true;

		// With notify the match is posted after matchDelay (5000). The begin() here is paired with the
		// end() in the finally block.
		if (notify) {
			callbacks.begin();
			dispatcher.postDelayed(new Task() {
				@Override
				public void run() {
					try {
						performMatch(force, geofence, callbacks);
					} finally {
						callbacks.end();
					}
				}
			}, matchDelay);
		} else {
			performMatch(force, geofence, callbacks);
		}
	}

	final void performMatch(
			final boolean force,
			final boolean exit,
			final BeaconCallbacks callbacks) {

		// A missing enabled flag counts as disabled.
		Optional<Boolean> isEnabled = settings.getServiceEnabled();
		if (!isEnabled.getOrElse(false)) {
			Log2.log(context, LOG_TAG, "Not performing matches. Plot is disabled.");
			matchInProgress = false;
			return;
		}
		Boolean debugEnabled = settings.getDebugEnabled().getOrElse(false);
		// The throttle is skipped when force is set, and also when exit is set and debug is off.
		// For example, a periodic check 20000 after the last run returns early because 20000 is
		// under 30000. With debug on, the same check proceeds because the window is only 1000.
		// Math.abs makes a last run that lies in the future count as recent too.
		if (!force && (!exit || debugEnabled)) {
			Optional<Long> maybeLastRun = settings.getLastMatchTimestamp();
			boolean isRecent = !maybeLastRun.isEmpty()
					&& Math.abs((maybeLastRun.get() - clock.now().getTime()))
					< (settings.getDebugEnabled().getOrElse(false) ? 1000L : this.timeout);
			if (isRecent) {
				matchInProgress = false;
				return;
			}
		}

		// The timestamp is written before the location request, so the throttle applies from the
		// moment this match starts.
		settings.setLastMatchTimestamp(clock.now().getTime());

		// Paired with the end() in the final finally of the location callback.
		callbacks.begin();
		final LocationResultListener locationCallback = new LocationResultListener() {

			@Override
			public void onLocation(final Optional<GeoPoint> pMaybePoint) {

				try {
					// An absent location is still tracked as location_acquired, with an empty
					// location value.
					if (pMaybePoint.isEmpty()) {

						Log2.log(context, "GeofenceMatchService", "Failed to obtain your current location." +
								" To make sure that it is possible to receive a location" +
								" enable WIFI, enable location services and ensure an internet connection is available.");
						Map<String, String> data = new HashMap<>(1);
						data.put("location", "");
						eventTracker.track("location_acquired", clock.now(), data);
					} else /* is 'present' (i.e. not absent) */{

						GeoPoint point = pMaybePoint.get();

						Log2.log(context,
								"GeofenceMatchService",
								"Got location: %.4f,%.4f (%.1f)",
								point.getLatitude(),
								point.getLongitude(),
								point.accuracy
						);

						locationStore.save(point);

						Map<String, String> data = new HashMap<>(2);
						data.put("location", point.getLatitude() + "," + point.getLongitude());
						data.put("accuracy", point.accuracy + "");

						eventTracker.track("location_acquired", clock.now(), data);
					}

					// Exit runs refresh the token only when both the listener acceptor and a
					// stored device id are present.
					if (exit) {
						if (!listenerAcceptor.isEmpty()) {
							Optional<String> deviceId = settings.getDeviceId();
							if (!deviceId.isEmpty()) {
								listenerAcceptor.get().refreshToken(deviceId.get());
							}
						}

						// This extra begin() keeps the callbacks active across the monitor's
						// asynchronous result. Each branch below ends it in its own finally.
						callbacks.begin();

						// Without a location only a sync is attempted, and the status is set
						// before the sync result arrives.
						if (pMaybePoint.isEmpty()) {
							statusHolder.status = "LOCATION_UPDATE_FAILED";
							geofenceMonitor.syncIfNeeded(new GeofenceMonitor.Callback() {
								@Override
								public void onResult(boolean wasSuccess) {
									try {
										handleLocation(pMaybePoint, callbacks);
									} finally {
										callbacks.end();
									}
								}
							});
						} else {
							geofenceMonitor.requestDataIfNeeded(pMaybePoint.get(), new GeofenceMonitor.Callback() {
								@Override
								public void onResult(boolean wasSuccess) {
									try {
										if (wasSuccess) {
											// On success, any pending retry is rescheduled with -1
											// and the retry counter goes back to zero.
											timer.scheduleRetry(-1);
											settings.setRetryCount(0);
										} else {
											int cycle = settings.getRetryCount().getOrElse(0);
											settings.setRetryCount(cycle + 1);

											// Failed updates back off by retry count: cycles 0, 1
											// and 2 give intervals of 1800, 2700 and 4500. The
											// cast of the double keeps a long run of failures at
											// Integer.MAX_VALUE instead of overflowing.
											int interval = (int) (900 + 900 * Math.pow(2d, (double) cycle));
											timer.scheduleRetry(interval);
										}
										// Matching runs whether or not the data request succeeded.
										handleLocation(pMaybePoint, callbacks);
										if (wasSuccess) {
											statusHolder.status = "OK";
											scheduleNotifications(callbacks);
											// configReceiver must be assigned before a
											// successful exit match reaches this line.
											configReceiver.onConfigured(callbacks);
										} else {
											statusHolder.status = "DATA_UPDATE_FAILED";
										}
									} finally {
										callbacks.end();
									}
								}
							});
						}
					} else {
						// Non-exit runs go straight to matching, with no data sync.
						handleLocation(pMaybePoint, callbacks);
					}
				} finally {
					// Cleared even while the monitor callbacks above are pending; those are
					// covered by their own begin() and end() pair.
					matchInProgress = false;
					callbacks.end();
				}
			}
		};
		// matchInProgress stays set until this listener is called.
		locationProvider.requestLocation(locationCallback);
	}

	@Override
	public final void onMatchRequested(BeaconCallbacks callbacks) {
		runMatching(false, false, false, callbacks);
	}

	@Override
	public final void onPushReceived(PushPayload payload, BeaconCallbacks callbacks) {
		if (geofenceMonitor.applyQuickSync(payload)) {
			// A push forces a match only when it changed the stored notifications.
			runMatching(true, false, false, callbacks);
		}
	}

	@Override
	public final void onSyncRequested(BeaconCallbacks callbacks) {
		// Behaves the same as onWakeUp.
		runMatching(false, true, false, callbacks);
	}

	@Override
	public final Collection<String> getActions() {
		return Collections.singletonList("plot.internal.get_status");
	}

	@SuppressWarnings("unused")
	@Override
	public final void handleIntent(Intent pIntent, BeaconCallbacks pCallbacks) {
		// Replies only to the get_status action. The reply is sent explicitly to the class named
		// in the replyToClass extra, in the caller's package context.
		String action = pIntent.getAction();

		if ("plot.internal.get_status".equals(action)) {
			String replyToClass = pIntent.getStringExtra("replyToClass");
			String status = statusHolder.status;
			Intent response = new Intent("plot.internal.get_status_response");
			response.setComponent(new ComponentName(context, replyToClass));
			response.putExtra("status", status);
			context.sendBroadcast(response);
		}
	}

	/**
	 * Builds the two region lists for the location monitor. An absent location passes Absent for
	 * both lists, so the monitor receives no regions.
	 */
	void handleLocation(Optional<GeoPoint> location, BeaconCallbacks callbacks) {

		Optional<List<GeofenceRegion>> maybeNewRegions;
		Optional<List<GeofenceRegion>> maybeKnownRegions;

		if (location.isEmpty()) {
			maybeNewRegions = Absent.instance();
			maybeKnownRegions = Absent.instance();
		} else {
			GeoPoint aLocation = location.get();
			// The point is handed to the trigger store before triggers are fetched, and the sent
			// store is read only after that.
			geofenceSource.add(aLocation);

			Collection<GeofenceRegion> geofences = geofenceSource.getTriggers(aLocation);

			List<GeofenceRegion> fullRadius = new ArrayList<>();
			List<GeofenceRegion> decRadius = new ArrayList<>();
			Set<String> recent = this.sentStore.getMatched();

			// Regions already in the matched set go to fullRadius unchanged. Exit triggers not yet
			// matched go to fullRadius with a widened radius. Everything else goes to decRadius.
			for (GeofenceRegion aGeofence : geofences) {

				if (recent.contains(aGeofence.getId())) {
					fullRadius.add(aGeofence);
				} else {
					if (aGeofence.isExitTrigger()) {
						//Note: we're calculating largest possible radius to ensure we always get exits.
						int defaultRadius = aGeofence.getRadius() + Math.max(50, Math.min(aGeofence.getRadius() / 10, 250));
						fullRadius.add(new GeofenceRegion(aGeofence.getId(),
								aGeofence.location,
								aGeofence.getMessage(),
								aGeofence.getData(),
								aGeofence.getName(),
								defaultRadius, // adjusted large radius so exit still works.
								aGeofence.isExitTrigger(),
								aGeofence.getTimespans(),
								aGeofence.getDwellingMinutes(),
								aGeofence.getCooldownSeconds(),
								aGeofence.getHandlerType(),
								aGeofence.getRegionType(),
								aGeofence.getCampaignId(),
								aGeofence.getTags()));
					} else {
						decRadius.add(aGeofence);
					}
				}
			}

			// Invalidated once the new region lists are computed.
			this.cache.invalidate();
			maybeKnownRegions = new Present<>(decRadius);
			maybeNewRegions = new Present<>(fullRadius);
		}

		// Passed to the monitor as the cleanup action; it only logs the monitor's current count.
		Cleanable onExit = new Cleanable() {
			@Override
			public void clear() {
				int deleted = geofenceMonitor.getCount();
				Log2.log(context, LOG_TAG,"OnExit notifications  deleted %d .", deleted);
			}
		};

		locationUpdater.updateGeofences(location, maybeKnownRegions, maybeNewRegions, callbacks, onExit);
	}
}
