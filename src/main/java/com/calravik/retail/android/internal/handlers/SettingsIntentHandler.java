/*
 * Applies plugin settings and control commands that arrive as intents. The settings action reads a
 * bundle under "keys", stores each setting that is present, and from those changes decides whether
 * to start the plugin or ask the controller for an update. The other actions enable or disable the
 * service, share the gzip debug log through an ACTION_SEND activity, or store a test location. The
 * public controller field is used in most branches and in enable, so it has to be assigned before
 * handleIntent runs.
 */
package com.calravik.retail.android.internal.handlers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.calravik.retail.android.internal.BeaconCallbacks;
import com.calravik.retail.android.internal.MatchingService;
import com.calravik.retail.android.internal.control.PluginController;
import com.calravik.retail.android.internal.data.Clock;
import com.calravik.retail.android.internal.data.EventTracker;
import com.calravik.retail.android.internal.core.LogFileProvider;
import com.calravik.retail.android.internal.core.debug.DebugTools;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.storage.SettingsStore;
import com.calravik.retail.android.internal.util.IntentActions;
import com.calravik.retail.android.internal.util.Log2;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Preconditions;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * This handler listens in on intents for controlling the plugin.
 *
 * Handled intents:
 *     - com.calravik.settings
 *     - com.calravik.sendlog
 *     - com.calravik.internal.stop_service
 *     - com.calravik.internal.start_service
 *     - com.calravik.test_location
 */
public final class SettingsIntentHandler implements MatchingService {
	private final Context context;
	private final StateCallbacks refresher;
	private final Clock clock;
	private final SettingsStore prefs;
	private final EventTracker analytics;
	private final LogFileProvider logFileProvider;
	/**
	 * Fallback for max_geofences_monitored, fixed at 100 by the constructor.
	 */
	private final int defaultMaxGeofences;
	private final DebugTools debugTools;
	private final EmulatorTools emulatorTools;

	public SettingsIntentHandler(
		Context context,
		Clock clock,
		EventTracker analytics,
		StateCallbacks refresher,
		SettingsStore prefs,
		LogFileProvider logFileProvider,
		DebugTools debugTools,
		EmulatorTools emulatorTools
	) {
		// Every constructor argument is checked up front; the controller is not among them because
		// it is assigned after construction.
		Preconditions.checkNotNull(context);
		Preconditions.checkNotNull(clock);
		Preconditions.checkNotNull(analytics);
		Preconditions.checkNotNull(refresher);
		Preconditions.checkNotNull(prefs);
		Preconditions.checkNotNull(logFileProvider);
		Preconditions.checkNotNull(debugTools);
		Preconditions.checkNotNull(emulatorTools);
		this.context = context;
		this.clock = clock;
		this.analytics = analytics;
		this.refresher = refresher;
		this.prefs = prefs;
		this.logFileProvider = logFileProvider;
		this.defaultMaxGeofences = 100;
		this.debugTools = debugTools;
		this.emulatorTools = emulatorTools;
	}

	/** {@inheritDoc} */
	@Override
	public Collection<String> getActions() {
		return Arrays.asList("com.calravik.settings", "com.calravik.sendlog",
				"com.calravik.internal.stop_service", "com.calravik.internal.start_service",
				"com.calravik.test_location");
	}

	/** {@inheritDoc} */
	@Override
	public void handleIntent(Intent intent, BeaconCallbacks callbacks) {
		boolean refresh;

		if("com.calravik.settings".equals(intent.getAction())) {
			Bundle bundle = intent.getBundleExtra("keys");

			// An empty value means the enabled state was never stored, which is treated as the
			// first run.
			Optional<Boolean> run = prefs.getServiceEnabled();

			// Records that enable() already started the plugin, so the start_plot step and the
			// final refresh below are skipped.
			boolean start = false;
			if (run.isEmpty() && bundle.getBoolean("enable_on_first_run", false)) {
				enable(callbacks);
				start = true;
			}

			if (bundle.containsKey("small_icon")) {
				int smallIcon = bundle.getInt("small_icon", 0);
				prefs.setSmallIcon(smallIcon);
			}

			if (bundle.containsKey("accent_color")) {
				int color = bundle.getInt("accent_color", 0);
				prefs.setAccentColor(color);
			}

			if (bundle.containsKey("max_geofences_monitored")) {
				int maxGeofenceTarget = bundle.getInt("max_geofences_monitored", defaultMaxGeofences);
				prefs.setMaxGeofencesMonitored(maxGeofenceTarget);
			}

			// Collects reasons to fetch fresh data; it only takes effect at the end, when the
			// service is enabled and was not just started.
			boolean update = false;
			if (bundle.containsKey("cooldown_period")) {
				int cooldownPeriod = bundle.getInt("cooldown_period", 0);
				Optional<Integer> prevCooldown = prefs.getCooldownPeriod();
				// Only a cooldown shorter than the stored one forces an update: 600 stored and 300
				// received sets update, while 300 to 600 does not.
				if (!prevCooldown.isEmpty() && prevCooldown.get() > cooldownPeriod) {
					update = true;
				}
				prefs.setCooldownPeriod(cooldownPeriod);
			}

			if (bundle.containsKey("public_token")) {
				Optional<String> previousToken =  prefs.getPublicKey();
				String publicToken = bundle.getString("public_token");

				// If token changed, update
				if (previousToken.isEmpty() || !previousToken.get().equals(publicToken)) {
					// A changed token goes through onTokenChanged and clears any update the
					// cooldown set, while a first token sets update instead.
					if (!previousToken.isEmpty()) {
						controller.onTokenChanged(callbacks);
						update = false;
					} else {
						update = true;
					}
					prefs.setPublicKey(publicToken);
				}
			}

			if (bundle.containsKey("notification_channel_name")) {
				String name = bundle.getString("notification_channel_name");
				// The literal "*NULL*" asks for the channel name to be stored as null.
				if ("*NULL*".equals(name)) {
					name = null;
				}
				prefs.setNotificationChannelName(name);
			}

			// Advertiser ID

			if (bundle.containsKey("advertiser_id")) {
				Optional<String> previousAdvertiserId = prefs.getAdvertiserId();
				String newAdvertiserId = bundle.getString("advertiser_id");

				if (previousAdvertiserId.isEmpty() || !previousAdvertiserId.get().equals(newAdvertiserId)) {
					prefs.setAdvertiserId(newAdvertiserId);
				}
			}

			if (bundle.containsKey("advertiser_opt_out")) {
				Optional<Boolean> previousAdvertiserOptOut = prefs.getAdvertiserOptOut();
				Boolean newAdvertiserOptOut = bundle.getBoolean("advertiser_opt_out", false);

				if (previousAdvertiserOptOut.isEmpty() || !previousAdvertiserOptOut.get().equals(newAdvertiserOptOut)) {
					prefs.setAdvertiserOptOut(newAdvertiserOptOut.booleanValue());
				}
			}

			if (bundle.containsKey("property")) {
				Map<String, String> props = prefs.getProperties();
				String[] vals = bundle.getStringArray("property");
				// The property extra is a two-element array holding the name first and then the
				// value.
				String name = vals[0];
				String value = vals[1];
				// Only a new name or a changed value stores the property, notifies the controller
				// and marks an update.
				if (!props.containsKey(name) || !value.equals(props.get(name))) {
					prefs.setProperty(name, value);
					prefs.handlePropertyChange();
					controller.onPropertyChanged(callbacks);
					prefs.setPropertyChanged(true);
					update = true;
				}
			}

			if (bundle.containsKey("force_update")) {
				boolean forceUpdate = bundle.getBoolean("force_update");
				// force_update can only add to update and never clears it.
				update |= forceUpdate;
			}

			if (bundle.containsKey("plot.debugEnabled")) {
				boolean debugEnabled = bundle.getBoolean("plot.debugEnabled");
				prefs.setDebugEnabled(debugEnabled);
				if (debugEnabled) {
					// Debug tools are activated only when some debug state is already stored.
					if (!prefs.getDebugState().isEmpty()) {
						debugTools.activate();
					}
				}
			}

			if (bundle.containsKey("plot.emulatorTesting")) {
				boolean emulatorTesting = bundle.getBoolean("plot.emulatorTesting");
				prefs.setEmulatorTesting(emulatorTesting);
				boolean prevEmulator = prefs.getEmulatorTesting().getOrElse(false);
				// Tools are enabled only when both the value read back and the received flag are
				// true.
				if (prevEmulator && emulatorTesting) {
					emulatorTools.enable();
				}
			}

			// The start_plot check requires only that an enabled state was stored at some point,
			// whether true or false.
			if (bundle.containsKey("start_plot") && !start) {
				boolean startPlot = bundle.getBoolean("start_plot");
				if (!run.isEmpty() && startPlot) {
					controller.start(callbacks);
				}
			}

			// Example: with the service enabled, no first-run start, and the cooldown lowered from
			// 600 to 300 with no token change, refresh is true.
			refresh = !start && update && run.getOrElse(false);
			if (refresh) {
				controller.requestUpdate(callbacks);
			}

			// State is reported after every settings intent, whether or not anything changed.
			refresher.reportState();

		} else if("com.calravik.internal.start_service".equals(intent.getAction())) {
			enable(callbacks);

		} else if("com.calravik.internal.stop_service".equals(intent.getAction())) {
			// The disable event is tracked only when the service was on, but the flag is cleared
			// and the controller stopped every time.
			if (prefs.getServiceEnabled().getOrElse(false)) {
				Date now = clock.now();
				analytics.track("disable_service", now);
			}
			Log2.log(context, "SettingsService", "Disabling Plot plugin.");
			prefs.setServiceEnabled(false);
			controller.stop(callbacks);

		} else if("com.calravik.sendlog".equals(intent.getAction())){
			File file = logFileProvider.getLogFile();

			// Without a log file the user is told and no send is attempted.
			if (file == null) {
				Toast.makeText(context, "No log file is available.", Toast.LENGTH_LONG).show();
				return;
			}

			try {
				// The content URI is built from the authority resolved for the debug log provider,
				// then /gzip/, then the file name.
				String authority =
					IntentActions.resolveAuthority(context, "plot.debuglogprovider");

				Intent mIntent = new Intent(Intent.ACTION_SEND);
				mIntent.putExtra(Intent.EXTRA_SUBJECT, "PlotPlugin-DebugLog.log.gz");
				mIntent.putExtra(
					Intent.EXTRA_TEXT,
					"Hi,\n" +
					"This file contains the debug log from your Android device.\n\n" +
					"Kind Regards,\n" +
					"Example Labs");
				mIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://"+ authority + "/gzip/" + file.getName()));
				// NEW_TASK lets startActivity work from a context that may not be an activity.
				mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mIntent.setType("application/x-gzip");

				context.startActivity(mIntent);


			} catch (ActivityNotFoundException e) {
				// Thrown when no installed app accepts ACTION_SEND for the gzip type.
				Toast.makeText(context, "Found no application to send file with.", Toast.LENGTH_LONG).show();
			}

		} else if ("com.calravik.test_location".equals(intent.getAction())){
			Location location = intent.getParcelableExtra("location");
      // The location's accuracy is stored together with its coordinates.
      GeoPoint point = new GeoPoint(location.getLatitude(), location.getLongitude(), location.getAccuracy());
      Log2.log(
        context, "SettingsService", "Registering fake location: %.2f,%.2f",
        location.getLatitude(), location.getLongitude());
			prefs.setTestLocation(point);

			// The test location is always stored, but only with emulator testing on does it
			// activate debug tools and request an update.
			boolean hasEmulatorTesting = prefs.getEmulatorTesting().getOrElse(false);
			if (hasEmulatorTesting) {
				debugTools.activate();
				controller.requestUpdate(callbacks);
			}
		}
  }

	/** Enables the plot plugin */
	private void enable(BeaconCallbacks callbacks) {
		// Read before the flag is written, so the analytics event and the update request fire only
		// when the service goes from off to on, while start runs every time.
		boolean wasEnabled = prefs.getServiceEnabled().getOrElse(false);
		if (!wasEnabled) {
			Date now = clock.now();
			analytics.track("enable_service", now);
		}
		Log2.log(context, "SettingsService", "Enabling Plot plugin.");
		prefs.setServiceEnabled(true);
    controller.start(callbacks);
		if (!wasEnabled) {
			controller.requestUpdate(callbacks);
		}
	}

	/**
	 * Assigned from outside after construction, and every controller call in this class goes
	 * through it.
	 */
	public PluginController controller;
}
