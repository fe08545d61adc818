/*
 * Matches a location against stored geofence regions and sends notifications for hits. add tests
 * every known region with isMatch and sorts the hits into current, new and delayed sets via
 * BeaconMatcher. It then adds exits from pickExitedMatches and delayed matches filtered by the
 * notifier, and removes those already sent. If anything is left, the app cooldown is checked and
 * the sorted matches are sent. getTriggers returns the regions closest to a point, up to the
 * configured limit.
 */
package com.calravik.retail.android.internal.matching;

import android.content.Context;

import com.calravik.retail.android.internal.handlers.Notifier;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.GeofenceRegion;
import com.calravik.retail.android.internal.model.Match;
import com.calravik.retail.android.internal.data.Clock;
import com.calravik.retail.android.internal.data.NotificationStore;
import com.calravik.retail.android.internal.data.SentStore;
import com.calravik.retail.android.internal.storage.SettingsStore;
import com.calravik.retail.android.internal.util.BeaconMatcher;
import com.calravik.retail.android.internal.util.Geo;
import com.calravik.retail.android.internal.util.Log2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class GeofenceMatcher implements TriggerStore {

	private static final String LOG_TAG = "GeofenceMatching";

	private final NotificationStore geofenceRepository;
	private final SentStore notificationState;
	private final Clock clock;
	private final Notifier notifier;
	@SuppressWarnings("FieldCanBeLocal")
	private final float matchRange;

	@Override
	public final void clear(){
		notifier.resetAll();
	}

	private final Context context;
	private final SettingsStore prefs;

	public GeofenceMatcher(

			NotificationStore repository,
			SentStore notificationState,
			Clock clock,
			SettingsStore prefs,
			Notifier notifier,
			Context context) {

		this.geofenceRepository = repository;
		this.notificationState = notificationState;
		this.clock = clock;
		this.context = context;
		this.prefs = prefs;
		this.notifier = notifier;

		// Accuracy cutoff used by isMatch, in the same units as GeoPoint.accuracy.
		matchRange = 200;
	}

	/**
	 * Tracked ids that are not among the current matches are candidates for an exit. A candidate
	 * whose known region is an exit trigger fires when the point is outside its exit range, and
	 * stays tracked when the point is still inside. The tracked set is then replaced by the
	 * current match ids plus those still-inside ids. Candidates with no exit-trigger region
	 * therefore drop out silently.
	 */
	private List<Match> pickExitedMatches(
			Set<GeofenceRegion> known,
			Set<? extends Match> currentMatches,
			GeoPoint point) {
		Set<String> sent = new HashSet<>(notificationState.getTracked(false));
		Set<String> newMatches = new HashSet<>();

		for (Match aMatch : currentMatches) {
			sent.remove(aMatch.getId());
			newMatches.add(aMatch.getId());
		}

		List<Match> needsExit = new ArrayList<>();

		for (String aSent : sent) {
			for (GeofenceRegion aKnown : known) {
				if (aKnown.getId().equals(aSent) && aKnown.isExitTrigger()) {
					if (!isMatch(aKnown, point, true)) {
						needsExit.add(aKnown);
						continue;
					} else {
						newMatches.add(aSent);
					}
				}
			}
		}

		notificationState.setTracked(newMatches, false);

		return needsExit;
	}

	/**
	 * @param point this is the current location.
	 */
	@Override
	public final void add(GeoPoint point) {
		// Falls back to 0. The same value feeds both the cooldown check and sendMatches.
		int appCooldown = prefs.getCooldownPeriod().getOrElse(0);
		Log2.log(context, LOG_TAG, "Checking for geofence matches.");
		Set<GeofenceRegion> known = geofenceRepository.getNotifications(true);

		// Matched and pending ids together decide isPrevious, which turns on exit-style leniency
		// in isMatch.
		Set<String> recentMatches = new HashSet<>();
		recentMatches.addAll(notificationState.getMatched());
		recentMatches.addAll(notificationState.getPending());

		Set<Match> currentMatches = new HashSet<>();
		Set<Match> newMatches = new HashSet<>();
		Set<Match> delayedMatches = new HashSet<>();

		for (GeofenceRegion aKnown : known) {

			boolean isPrevious = (recentMatches.contains(aKnown.getId()));

			if (isMatch(aKnown, point, isPrevious)) {
				BeaconMatcher.distribute(
						aKnown,
						currentMatches,
						newMatches,
						delayedMatches);
			}
		}

		currentMatches.addAll(pickExitedMatches(known, newMatches, point));
		currentMatches.addAll(notifier.filterByStore(delayedMatches, false));
		currentMatches.removeAll(notificationState.getAlreadySent(currentMatches, false));

		// pickExitedMatches has already rewritten the tracked exit state before this check, even when
		// the cooldown suppresses delivery.
		boolean appCooldownActive = AppCooldown.isAppCooldownActive(prefs, clock, appCooldown);

		// The cooldown only blocks delivery when there is something to deliver.
		if (!currentMatches.isEmpty() && appCooldownActive) {
			Log2.log(context, LOG_TAG,
					"Not showing notifications, because of app level cooldown.");
			return;
		}

		if (!currentMatches.isEmpty()){
			List<Match> newDelivers = BeaconMatcher.toSortedList(currentMatches);
			notifier.sendMatches(appCooldown, newDelivers);
		}
	}

	/***
	 * @param aKnown a possible match. can be either an entrance or exit.
	 * @param point the currentUserLocation
	 * @param isPrevious if {@code true}, the geofence was matched before and is checked for an exit
	 * @return {@code true} if the point lies within the match range of the geofence
	 */
	private boolean isMatch(GeofenceRegion aKnown, GeoPoint point, boolean isPrevious) {


		// For example, radius 1000 gives a margin of 100, radius 100 gives 50 and radius 5000
		// gives 250.
		int distanceThreshold = Math.max(Math.min(aKnown.getRadius() / 10, 250), 50);

		double matchRadius = aKnown.getRadius() + distanceThreshold;

		if (aKnown.isExitTrigger()) {
			// For exit triggers, a location coarser than matchRange widens the range by its
			// accuracy. For example, radius 1000 with accuracy 400 gives 1400, while accuracy 150
			// keeps 1100.
			double distance = Math.max(distanceThreshold, point.accuracy <= matchRange ? 0 : point.accuracy);
			matchRadius = aKnown.getRadius() + distance;
		}

		// For example, radius 100 with accuracy 300 is not accurate enough, since 300 exceeds both
		// 200 and 200. Radius 500 with accuracy 300 is accurate enough, since 300 is less than
		// 1000.
		boolean isLocationAccurateEnough = point.accuracy <= matchRange
				|| point.accuracy < (aKnown.getRadius() * 2);

		if (isLocationAccurateEnough || (aKnown.isExitTrigger() && isPrevious)) {
			double distance = distanceTo(aKnown, point);

			if (isPrevious) {
			   Log2.log(context, LOG_TAG,
				"Distance to %s: %d (exit match range: %d)", aKnown.getId(), (int) distance, (int) matchRadius);
			} else {
				Log2.log(context, LOG_TAG,
					"Distance to %s: %d (match range: %d)", aKnown.getId(), (int) distance, (int) matchRadius);
			}

			return distance <= matchRadius;
		} else {
			Log2.log(context, LOG_TAG,
				"Not calculating distance to %s since location is not accurate enough compared to the match range: %f (match range: %d)",
				aKnown.getId(), point.accuracy, aKnown.getRadius());

			// When the location is too coarse, a previously matched region stays matched and an
			// unmatched one stays unmatched.
			return isPrevious;
		}
	}

	static double distanceTo(GeofenceRegion r, GeoPoint p) {
		return Geo.distance(r.location, p);
	}

	/**
	 * Always stops at geofence limit
	 * @param point this is the user point.
	 * @return the geofences closest to the user point, at most the configured limit.
	 */
	@Override
	public final Collection<GeofenceRegion> getTriggers(final GeoPoint point) {

		// The limit falls back to 100. Above the limit, a copy is sorted by distance and the
		// nearest regions are returned; a limit of 0 then yields an empty list.
		Set<GeofenceRegion> allRegions = geofenceRepository.getNotifications(false);
		int geofenceLimit = prefs.getMaxGeofencesMonitored().getOrElse(100);

		int numberTriggers = allRegions.size();
		if (numberTriggers > geofenceLimit) {
			List<GeofenceRegion> fences = new ArrayList<>(allRegions);
			Collections.sort(fences, new Comparator<GeofenceRegion>() {
				@Override
				public int compare(GeofenceRegion f1, GeofenceRegion f2) {
					return Double.compare(GeofenceMatcher.distanceTo(f1, point), GeofenceMatcher.distanceTo(f2, point));
				}
			});
			return fences.subList(0, geofenceLimit);
		} else {
			return allRegions;
		}
	}
}
