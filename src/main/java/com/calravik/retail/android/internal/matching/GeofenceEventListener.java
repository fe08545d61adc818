/*
 * Starts and stops beacon monitoring in response to lifecycle callbacks, and passes beacon set
 * changes on to the region tracker. Start, periodic-check and configuration events monitor the
 * single UUID held in settings. When no UUID is stored, those events stop monitoring instead.
 * Disable, enable and stop events always stop monitoring. Every monitoring call returns without
 * effect when the beacon service is absent, and wake-up and refresh events do nothing.
 */
package com.calravik.retail.android.internal.matching;

import com.calravik.retail.android.internal.BeaconCallbacks;
import com.calravik.retail.android.internal.core.RegionTracker;
import com.calravik.retail.android.internal.events.StateListener;
import com.calravik.retail.android.internal.model.Beacon;
import com.calravik.retail.android.internal.platform.BeaconService;
import com.calravik.retail.android.internal.services.ServiceListener;
import com.calravik.retail.android.internal.services.beacons.BeaconChangeListener;
import com.calravik.retail.android.internal.storage.SettingsStore;
import com.calravik.retail.android.internal.util.Optional;

import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

public final class GeofenceEventListener implements BeaconChangeListener, ServiceListener, ConfigReceiver, StateListener {

	private final Optional<BeaconService> beaconService;
	private final SettingsStore settings;
	private final RegionTracker regionTracker;

	public GeofenceEventListener(
			Optional<BeaconService> beaconService,
			SettingsStore settings, RegionTracker regionTracker) {
		this.beaconService = beaconService;
		this.settings = settings;
		this.regionTracker = regionTracker;
	}

	@Override
	public final void onDisabled(BeaconCallbacks callbacks) {
		requestMatch(callbacks);
	}

	@Override
	public final void onStarted(BeaconCallbacks callbacks) {
		requestUuidMatch(callbacks);
	}

	@Override
	public final void onPeriodicCheck(BeaconCallbacks callbacks) {
		requestUuidMatch(callbacks);
	}

	@Override
	public final void onBeaconsChanged(
			Collection<Beacon> newBeacons,
			Collection<Beacon> oldBeacons) {
		// Both the new and the previous beacon collections are handed over, so the tracker can
		// work out the difference itself.
		regionTracker.update(newBeacons,oldBeacons);
	}

	@Override
	public final void onConfigured(BeaconCallbacks callbacks) {
		requestUuidMatch(callbacks);
	}

	/**
	 * Stored UUIDs may be written with or without hyphens. The hyphens are stripped, the 32
	 * remaining characters are checked, and they are regrouped as 8, 4, 4, 4 and 12 before
	 * parsing. For example, a 36-character hyphenated value becomes 32 characters and is rebuilt
	 * into the same grouping. Non-hex characters make UUID.fromString throw.
	 */
	private void requestUuidMatch(BeaconCallbacks callbacks) {
		if (beaconService.isEmpty()) {
			return;
		}

		Optional<String> maybeUuid = settings.getBeaconUuid();
		if (maybeUuid.isEmpty()) {
			requestMatch(callbacks);
			return;
		}

		String uuid = maybeUuid.get().replace("-", "");
		if(uuid.length() != 32) {
			throw new IllegalArgumentException("Length must be 32");
		}

		//Building to format 8-4-4-4-12
		final UUID parsedUUID = UUID.fromString(uuid.substring(0, 8) + "-" +
		uuid.substring(8, 12) + "-" + uuid.substring(12, 16)+ "-" +
		uuid.substring(16, 20)+ "-" + uuid.substring(20, 32));

		beaconService.get().startMonitoring(
				Collections.singletonList(parsedUUID),
				callbacks);
	}

	/**
	 * Only stops monitoring for these callbacks, with no UUID involved.
	 */
	private void requestMatch(BeaconCallbacks callbacks) {
		if (beaconService.isEmpty()) {
			return;
		}


		beaconService.get().stopMonitoring(callbacks);
	}

	@Override
	public final void onWakeUp(BeaconCallbacks callbacks) {
	}

	@Override
	public final void onEnabled(BeaconCallbacks callbacks) {
		requestMatch(callbacks);
	}

	@Override
	public final void onRefreshRequested(BeaconCallbacks callbacks) {

	}

	@Override
	public final void onStopped(BeaconCallbacks callbacks) {
		requestMatch(callbacks);
	}
}
