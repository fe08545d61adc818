/*
 * Keeps the SDK's settings and state as text rows in a SQLite key–value table, with free-form
 * properties in a second table, behind the SettingsStore interface. Typed getters go through
 * readSetting and then a parse helper for long, int, double or boolean. Setters format the value
 * as text and pass it to writeSetting, so all data is stored as TEXT and parsed again on read.
 * Each read, write or delete opens its own connection from the DatabaseHelper and closes it in a
 * finally block, so no connection is held between calls. The constructor registers a schema
 * migration that creates both tables and, below version 5, copies a fixed set of values out of
 * SharedPreferences once.
 */
package com.calravik.retail.android.internal.storage.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.storage.ServiceManager;
import com.calravik.retail.android.internal.storage.SettingsStore;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps no state in memory beyond its two collaborators; every value lives in the database, so
 * separate instances over the same helper see the same settings.
 */
public final class SqliteSettingsStore implements SettingsStore {
	/**
	 * Settings rows are keyed by KEY_COL, a TEXT primary key, and hold a TEXT value. VALUE_COL2
	 * and VALUE_COL both name a column "value", one for each table.
	 */
	private static final String SETTINGS_TABLE = "settings";
	private static final String KEY_COL = "key";
	private static final String VALUE_COL2 = "value";
	/**
	 * Holds arbitrary name/value pairs set through setProperty. It is kept apart from the settings
	 * table, so clearProperties can empty it without touching any setting.
	 */
	private static final String PROPERTIES_TABLE = "properties";
	private static final String PROPERTY_COL = "property";
	private static final String VALUE_COL = "value";

	/**
	 * Each key string is the row key in the settings table. For the keys copied in
	 * migrateFromPreferences it is also the SharedPreferences key read there. Changing a value
	 * orphans rows already stored under the old key and stops that value from being migrated.
	 */
	private static final String KEY_APP_NAME = "PLOT_APP_NAME";
	private static final String KEY_APP_VERSION = "PLOT_APP_VERSION";
	private static final String KEY_DEVICE_ID = "PLOT_DEVICE_ID";
	private static final String KEY_HARDWARE_MANUFACTURER = "PLOT_HARDWARE_MANUFACTURER";
	private static final String KEY_HARDWARE_MODEL = "PLOT_HARDWARE_MODEL";
	private static final String KEY_PLATFORM = "PLOT_PLATFORM";
	private static final String KEY_PLATFORM_VERSION = "PLOT_PLATFORM_VERSION";
	private static final String KEY_FRAMEWORK = "PLOT_FRAMEWORK";
	private static final String KEY_FRAMEWORK_VERSION = "PLOT_FRAMEWORK_VERSION";
	private static final String KEY_PUBLIC_KEY = "PLOT_PUBLIC_KEY";
	private static final String KEY_LOCATION_TIMESTAMP = "PLOT_LOCATION_TIMESTAMP";
	private static final String KEY_NOTIFICATIONS_TIMESTAMP = "PLOT_NOTIFICATIONS_TIMESTAMP";
	private static final String KEY_LOCATION_SERVICES_ENABLED = "PLOT_LOCATION_SERVICES_ENABLED";
	private static final String KEY_SERVICE_ENABLED = "PLOT_SERVICE_ENABLED";
	private static final String KEY_PLOT_VERSION = "PLOT_PLOT_VERSION";
	private static final String KEY_COOLDOWN_PERIOD = "PLOT_COOLDOWN_PERIOD";
	private static final String KEY_COOLDOWN_PERIOD_OVERRIDE = "PLOT_COOLDOWN_PERIOD_OVERRIDE";
	private static final String KEY_LAST_MATCH_TIMESTAMP = "PLOT_LAST_MATCH_TIMESTAMP";
	private static final String KEY_BEACON_NOTIFICATION_VERSION = "PLOT_BEACON_NOTIFICATION_VERSION";
	private static final String KEY_BEACON_UUID = "PLOT_BEACON_UUID";
	private static final String KEY_ADVERTISER_ID = "PLOT_ADVERTISER_ID";
	private static final String KEY_ADVERTISER_OPT_OUT = "PLOT_ADVERTISER_OPT_OUT";
	private static final String KEY_NOTIFICATIONS_LOCATION_LAT = "PLOT_NOTIFICATIONS_LOCATION_LATITUDE";
	private static final String KEY_NOTIFICATIONS_LOCATION_LON = "PLOT_NOTIFICATIONS_LOCATION_LONGITUDE";
	private static final String KEY_NOTIFICATIONS_LOCATION_ACC = "PLOT_NOTIFICATIONS_LOCATION_ACCURACY";
	private static final String KEY_NOTIFICATIONS_DISTANCE_TRIGGER = "PLOT_NOTIFICATIONS_DISTANCE_TRIGGER";
	private static final String KEY_SUSPEND_INTERVAL = "PLOT_SUSPEND_INTERVAL";
	private static final String KEY_SMALL_ICON = "PLOT_SMALL_ICON";
	private static final String KEY_ACCENT_COLOR = "PLOT_ACCENT_COLOR";
	private static final String KEY_NOTIFICATION_FILTER = "PLOT_NOTIFICATION_FILTER";
	private static final String KEY_NOTIFICATION_FAILURE_COUNT = "PLOT_NOTIFICATION_FAILURE_COUNT";
	private static final String KEY_CUSTOM_NOTIFICATION_HANDLER = "PLOT_CUSTOM_NOTIFICATION_HANDLER";
	private static final String KEY_CUSTOM_GEOTRIGGER_HANDLER = "PLOT_CUSTOM_GEOTRIGGER_HANDLER";
	private static final String KEY_GMS_VERSION = "PLOT_GOOGLE_PLAY_SERVICES_VERSION";
	private static final String KEY_STORE_EVENTS = "PLOT_STORE_EVENTS";
	private static final String KEY_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL = "PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL";
	private static final String KEY_NOTIFICATIONS_FORCE_UPDATE = "PLOT_NOTIFICATIONS_FORCE_UPDATE";
	private static final String KEY_MAX_GEOFENCES = "PLOT_MAX_GEOFENCES_MONITORED";
	private static final String KEY_NOTIFICATION_CHANNEL_NAME = "PLOT_NOTIFICATION_CHANNEL_NAME";
	private static final String KEY_EMULATOR_TESTING = "PLOT_EMULATOR_TESTING";
	private static final String KEY_DEBUG_ENABLED = "PLOT_DEBUG_ENABLED";
	private static final String KEY_TEST_LOCATION_LAT = "PLOT_TEST_LOCATION_LATITUDE";
	private static final String KEY_TEST_LOCATION_LON = "PLOT_TEST_LOCATION_LONGITUDE";
	private static final String KEY_TEST_LOCATION_ACC = "PLOT_TEST_LOCATION_ACCURACY";

	/**
	 * None of the keys from here on appears in migrateFromPreferences; they exist only as rows in
	 * the settings table.
	 */
	private static final String KEY_LAST_SENT_TIME = "PLOT_LAST_SENT_TIME";
	private static final String KEY_SYNC_INTERVAL = "PLOT_SYNC_INTERVAL";
	private static final String KEY_SYNC_ID = "PLOT_SYNC_ID";
	private static final String KEY_SYNC_TOKEN = "PLOT_SYNC_TOKEN";
	private static final String KEY_QUICK_SYNC = "PLOT_QUICK_SYNC";
	private static final String KEY_NOTIFICATION_RECEIPTS = "PLOT_NOTIFICATION_RECEIPTS";
	private static final String KEY_TIME_SINCE_LAST_DATA_UPDATE = "PLOT_TIME_SINCE_LAST_DATA_UPDATE";
	private static final String KEY_MAX_EVENT_COUNT = "PLOT_MAX_EVENT_COUNT";
	private static final String KEY_MAX_NEARBY_NOTIFICATIONS = "PLOT_MAX_NEARBY_NOTIFICATIONS";
	private static final String KEY_RETRY_COUNT = "PLOT_RETRY_COUNT";
	private static final String KEY_QUEUE_TIMEOUT = "PLOT_QUEUE_TIMEOUT";
	private static final String KEY_HIGH_ACCURACY = "PLOT_HIGH_ACCURACY";
	private static final String KEY_STORED_SENDER_ID = "PLOT_STORED_SENDER_ID";
	private static final String KEY_DEBUG_STATE = "PLOT_DEBUG_STATE";
	private static final String KEY_PROPERTY_CHANGED = "PLOT_PROPERTY_CHANGED";
	private static final String KEY_NOTIFICATION_CHANNEL_ID = "PLOT_NOTIFICATION_CHANNEL_ID";
	private static final String KEY_RUNNING_ON_EMULATOR = "PLOT_RUNNING_ON_EMULATOR";
	private static final String KEY_MINUTE_DISTANCE_MIN = "PLOT_MINUTE_DISTANCE_MIN";
	private static final String KEY_HOUR_DISTANCE_MIN = "PLOT_HOUR_DISTANCE_MIN";
	private static final String KEY_SERVER_URL = "PLOT_SERVER_URL";

	/**
	 * Supplies a fresh SQLiteDatabase for each operation and runs the registered migration. This
	 * class closes each connection it gets and never caches one.
	 */
	private final DatabaseHelper databaseHelper;
	/**
	 * Told about service on/off changes in setServiceEnabled, including the state replayed from
	 * old preferences during migration.
	 */
	private final ServiceManager serviceManager;

	/**
	 * Only registers the migration; no table is touched here, so the tables exist only after the
	 * helper runs create or migrate. The context and preferences name are captured by the
	 * anonymous migration and used only on its version-below-5 path.
	 */
	public SqliteSettingsStore(DatabaseHelper databaseHelper, final ServiceManager serviceManager, final Context context, final String preferencesName) {
		this.databaseHelper = databaseHelper;
		this.serviceManager = serviceManager;

		databaseHelper.addMigration(new SchemaMigration() {
			@Override
			public void migrate(SQLiteDatabase db, int version) {
				// run migration from preferences
				if (version < 5) {
					// Below version 5 both tables are built fresh by create and then the
					// SharedPreferences values are copied in. This branch does not also run the
					// version-below-12 step, but create already rebuilds the properties table.
					this.create(db);
					migrateFromPreferences(context, preferencesName);
				} else if (version < 12) {
					// Versions 5 to 11 keep the settings table but drop and recreate the
					// properties table, so every stored property is lost. Versions 12 and above
					// change nothing here.
					db.execSQL("DROP TABLE IF EXISTS " + PROPERTIES_TABLE + ";");
					db.execSQL("CREATE TABLE " + PROPERTIES_TABLE + " ( " +
							PROPERTY_COL + " TEXT PRIMARY KEY, " +
							VALUE_COL + " TEXT);");
				}
			}

			@Override
			public void create(final SQLiteDatabase db) {
				// Dropping first makes create repeatable: any existing table and its rows are
				// discarded. Calling it on a populated database therefore wipes all settings and
				// properties.
				db.execSQL("DROP TABLE IF EXISTS " + SETTINGS_TABLE + ";");
				db.execSQL("CREATE TABLE " + SETTINGS_TABLE + " ( " +
						KEY_COL + " TEXT PRIMARY KEY, " +
						VALUE_COL2 + " TEXT);");

				db.execSQL("DROP TABLE IF EXISTS " + PROPERTIES_TABLE + ";");
				db.execSQL("CREATE TABLE " + PROPERTIES_TABLE + " ( " +
						PROPERTY_COL + " TEXT PRIMARY KEY, " +
						VALUE_COL + " TEXT);");
			}
		});
	}

	@Override
	public Optional<String> getAppName() {
		return readSetting(KEY_APP_NAME);
	}

	/**
	 * Returns the value of the row whose key matches, or Absent when there is none. Because key is
	 * the primary key there is at most one row, so only the first is read. The inner finally
	 * closes the cursor before the outer one closes the database, and both run even if query or
	 * getString throws. Every typed reader below is built on this.
	 */
	private Optional<String> readSetting(final String key) {
		final SQLiteDatabase db = databaseHelper.openDatabase();
		Cursor cursor = null;

		try {
			try {
				cursor = db.query(
						SETTINGS_TABLE,
						new String[]{VALUE_COL2},
						KEY_COL + " = ?",
						new String[]{key},
						null,
						null,
						null);


				// moveToFirst is false on an empty result, which is how a missing key becomes
				// Absent rather than an exception.
				if (cursor.moveToFirst()) {
					return new Present<>(cursor.getString(0));
				} else {
					return Absent.instance();
				}
			} finally {
				// The cursor is still null only if query itself threw; the check keeps a
				// NullPointerException from replacing that exception.
				if (cursor != null) {
					cursor.close();
				}
			}
		} finally {
			db.close();
		}
	}

	@Override
	public void setAppName(final String appName) {
		writeSetting(KEY_APP_NAME, appName);
	}

	/**
	 * replace performs an insert-or-replace. With key as the primary key, a second write for the
	 * same key overwrites the earlier value instead of adding a row.
	 */
	void writeSetting(final String key, final String value) {
		final SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			final ContentValues contentValues = new ContentValues();
			contentValues.put(KEY_COL, key);
			contentValues.put(VALUE_COL2, value);
			db.replace(SETTINGS_TABLE, null, contentValues);
		} finally {
			db.close();
		}
	}

	@Override
	public Optional<String> getAppVersion() {
		return readSetting(KEY_APP_VERSION);
	}

	@Override
	public void setAppVersion(final String appVersion) {
		writeSetting(KEY_APP_VERSION, appVersion);
	}

	@Override
	public Optional<String> getDeviceId() {
		return readSetting(KEY_DEVICE_ID);
	}

	@Override
	public void setDeviceId(final String deviceId) {
		writeSetting(KEY_DEVICE_ID, deviceId);
	}

	@Override
	public Optional<String> getHardwareManufacturer() {
		return readSetting(KEY_HARDWARE_MANUFACTURER);
	}

	@Override
	public void setHardwareManufacturer(final String hardwareManufacturer) {
		writeSetting(KEY_HARDWARE_MANUFACTURER, hardwareManufacturer);
	}

	@Override
	public Optional<String> getHardwareModel() {
		return readSetting(KEY_HARDWARE_MODEL);
	}

	@Override
	public void setHardwareModel(final String hardwareModel) {
		writeSetting(KEY_HARDWARE_MODEL, hardwareModel);
	}

	@Override
	public Optional<String> getPlatform() {
		return readSetting(KEY_PLATFORM);
	}

	@Override
	public void setPlatform(final String platform) {
		writeSetting(KEY_PLATFORM, platform);
	}

	@Override
	public Optional<String> getPlatformVersion() {
		return readSetting(KEY_PLATFORM_VERSION);
	}

	@Override
	public void setPlatformVersion(final String platformVersion) {
		writeSetting(KEY_PLATFORM_VERSION, platformVersion);
	}

	@Override
	public Optional<String> getFramework() {
		return readSetting(KEY_FRAMEWORK);
	}

	@Override
	public void setFramework(final String framework) {
		writeSetting(KEY_FRAMEWORK, framework);
	}

	@Override
	public Optional<String> getFrameworkVersion() {
		return readSetting(KEY_FRAMEWORK_VERSION);
	}

	@Override
	public void setFrameworkVersion(final String frameworkVersion) {
		writeSetting(KEY_FRAMEWORK_VERSION, frameworkVersion);
	}

	@Override
	public Optional<String> getPublicKey() {
		return readSetting(KEY_PUBLIC_KEY);
	}

	@Override
	public void setPublicKey(final String publicKey) {
		writeSetting(KEY_PUBLIC_KEY, publicKey);
	}

	/**
	 * Parses the stored text with Long.parseLong. A row holding text that is not a whole number,
	 * such as "12.5", throws NumberFormatException rather than returning Absent.
	 */
	private Optional<Long> readLong(final String key) {
		final Optional<String> result = readSetting(key);
		if (result.isEmpty()) {
			return Absent.instance();
		} else {
			return new Present<>(Long.parseLong(result.get()));
		}
	}

	@Override
	public void setLocationTimestamp(final long timestamp) {
		writeLong(KEY_LOCATION_TIMESTAMP, timestamp);
	}

	/**
	 * Stores the decimal form: -5 becomes "-5", which readLong parses back unchanged.
	 */
	void writeLong(final String key, final long value) {
		writeSetting(key, String.valueOf(value));
	}

	@Override
	public Optional<Long> getNotificationsTimestamp() {
		return readLong(KEY_NOTIFICATIONS_TIMESTAMP);
	}

	@Override
	public void setNotificationsTimestamp(final long timestamp) {
		writeLong(KEY_NOTIFICATIONS_TIMESTAMP, timestamp);
	}

	@Override
	public Optional<Boolean> getLocationServicesEnabled() {
		return readBoolean(KEY_LOCATION_SERVICES_ENABLED);
	}

	/**
	 * Only the exact lower-case text "true" reads as true. Any other stored text, such as "TRUE"
	 * or "1", reads as false, never as Absent.
	 */
	private Optional<Boolean> readBoolean(final String key) {
		final Optional<String> result = readSetting(key);
		if (result.isEmpty()) {
			return Absent.instance();
		} else {
			return new Present<>("true".equals(result.get()));
		}
	}

	@Override
	public void setLocationServicesEnabled(final boolean enabled) {
		writeBoolean(KEY_LOCATION_SERVICES_ENABLED, enabled);
	}

	/**
	 * Writes exactly "true" or "false", the two spellings readBoolean tells apart.
	 */
	final void writeBoolean(final String key, final boolean value) {
		writeSetting(key, value ? "true" : "false");
	}

	@Override
	public Optional<Boolean> getServiceEnabled() {
		return readBoolean(KEY_SERVICE_ENABLED);
	}

	@Override
	public void setServiceEnabled(final boolean enabled) {
		// The flag is written before the service manager is told. If the write throws, the manager
		// is never called.
		writeBoolean(KEY_SERVICE_ENABLED, enabled);
		serviceManager.setServiceEnabled(enabled);
	}

	@Override
	public Optional<String> getPlotVersion() {
		return readSetting(KEY_PLOT_VERSION);
	}

	@Override
	public void setPlotVersion(final String plotVersion) {
		writeSetting(KEY_PLOT_VERSION, plotVersion);
	}

	@Override
	public Optional<Integer> getCooldownPeriod() {
		return readInt(KEY_COOLDOWN_PERIOD);
	}

	@Override
	public Optional<Integer> getCooldownPeriodOverride() {
		// Falls back to the base cooldown period when no override row exists, so callers get the
		// override if set, else the base value, else Absent. With no override row and a base row
		// of "300" the result is Present(300). With an override of "60" the result is Present(60),
		// whatever the base holds.
		final Optional<Integer> cooldownPeriodOverride = readInt(KEY_COOLDOWN_PERIOD_OVERRIDE);
		return cooldownPeriodOverride.equals(Absent.instance()) ?
				readInt(KEY_COOLDOWN_PERIOD) :
				cooldownPeriodOverride;

	}

	/**
	 * Works like readLong but uses Integer.parseInt, so text outside the int range, such as
	 * "3000000000", throws NumberFormatException.
	 */
	private Optional<Integer> readInt(final String key) {
		final Optional<String> result = readSetting(key);
		if (result.isEmpty()) {
			return Absent.instance();
		} else {
			return new Present<>(Integer.parseInt(result.get()));
		}
	}

	@Override
	public void setCooldownPeriod(final int cooldownPeriod) {
		writeInt(KEY_COOLDOWN_PERIOD, cooldownPeriod);
	}

	@Override
	public void setCooldownPeriodOverride(final Optional<Integer> cooldownPeriodOverride) {
		// An empty override deletes the row, which makes getCooldownPeriodOverride fall back to
		// the base period again.
		if (cooldownPeriodOverride.isEmpty()) {
			deleteSetting(KEY_COOLDOWN_PERIOD_OVERRIDE);
		} else {
			writeInt(KEY_COOLDOWN_PERIOD_OVERRIDE, cooldownPeriodOverride.get());
		}
	}

	void writeInt(final String key, final int value) {
		writeSetting(key, String.valueOf(value));
	}

	/**
	 * String.valueOf(double) gives the shortest text that parses back to the same double. A
	 * latitude of 52.37 is stored as "52.37", and readDouble restores it exactly.
	 */
	private void writeDouble(final String key, final double value) {
		writeSetting(key, String.valueOf(value));
	}

	/**
	 * Double.parseDouble also accepts "NaN" and "Infinity", which String.valueOf produces for
	 * those doubles, so such values survive a round trip.
	 */
	private Optional<Double> readDouble(final String key) {
		final Optional<String> result = readSetting(key);
		if (result.isEmpty()) {
			return Absent.instance();
		} else {
			return new Present<>(Double.parseDouble(result.get()));
		}
	}

	@Override
	public Optional<Long> getLastMatchTimestamp() {
		return readLong(KEY_LAST_MATCH_TIMESTAMP);
	}

	@Override
	public void setLastMatchTimestamp(final long timestamp) {
		writeLong(KEY_LAST_MATCH_TIMESTAMP, timestamp);
	}

	@Override
	public Optional<Long> getBeaconNotificationVersion() {
		return readLong(KEY_BEACON_NOTIFICATION_VERSION);
	}

	@Override
	public void setBeaconNotificationVersion(final Optional<Long> version) {
		// Setters taking an Optional delete the row when it is empty. The getter then reports
		// Absent rather than reading back a stored placeholder.
		if (version.isEmpty()) {
			deleteSetting(KEY_BEACON_NOTIFICATION_VERSION);
		} else {
			writeLong(KEY_BEACON_NOTIFICATION_VERSION, version.get());
		}
	}

	@Override
	public Optional<String> getBeaconUuid() {
		return readSetting(KEY_BEACON_UUID);
	}

	@Override
	public void setBeaconUuid(final Optional<String> uuid) {
		if (uuid.isEmpty()) {
			deleteSetting(KEY_BEACON_UUID);
		} else {
			writeSetting(KEY_BEACON_UUID, uuid.get());
		}
	}

	@Override
	public Optional<String> getAdvertiserId() {
		return readSetting(KEY_ADVERTISER_ID);
	}

	@Override
	public void setAdvertiserId(final String advertiserId) {
		writeSetting(KEY_ADVERTISER_ID, advertiserId);
	}

	@Override
	public Optional<Boolean> getAdvertiserOptOut() {
		return readBoolean(KEY_ADVERTISER_OPT_OUT);
	}

	@Override
	public void setAdvertiserOptOut(final boolean advertiserOptOut) {
		writeBoolean(KEY_ADVERTISER_OPT_OUT, advertiserOptOut);
	}

	@Override
	public Map<String, String> getProperties() {
		// Builds a new HashMap from every row of the properties table on each call. The property
		// column is the primary key, so no put overwrites another. An empty table gives an empty
		// map, never null.
		Map<String, String> properties = new HashMap<>();
		SQLiteDatabase database = databaseHelper.openDatabase();

		Cursor cursor = null;
		try {
			try {
				cursor = database.query(
						PROPERTIES_TABLE,
						new String[]{PROPERTY_COL, VALUE_COL},
						null,
						null,
						null,
						null,
						null
				);

				while (cursor.moveToNext()) {
					// Columns are looked up by name rather than by position, so reordering the
					// projection does not change the result.
					String property = cursor.getString(cursor.getColumnIndex(PROPERTY_COL));
					String value = cursor.getString(cursor.getColumnIndex(VALUE_COL));
					properties.put(property, value);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} finally {
			database.close();
		}

		return properties;
	}

	@Override
	public void setProperty(final String property, final String value) {
		SQLiteDatabase database = databaseHelper.openDatabase();
		try {
			// using empty string to remove property
			if ("".equals(value)) {
				database.delete(PROPERTIES_TABLE, PROPERTY_COL + " = ?", new String[]{property});
			} else {
				// Only the exact empty string deletes; any other value, including null, goes
				// through replace. Replace overwrites an existing property of the same name
				// instead of adding a second row.
				ContentValues values = new ContentValues();
				values.put(PROPERTY_COL, property);
				values.put(VALUE_COL, value);
				database.replace(PROPERTIES_TABLE, null, values);
			}
		} finally {
			database.close();
		}
	}

	@Override
	public void clearNotificationsTimestamp() {
		deleteSetting(KEY_NOTIFICATIONS_TIMESTAMP);
	}

	/**
	 * Deleting a key that has no row affects nothing, so the clear methods can be called when
	 * nothing is stored.
	 */
	private void deleteSetting(final String key) {
		final SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			db.delete(SETTINGS_TABLE, KEY_COL + " = ?", new String[]{key});
		} finally {
			db.close();
		}
	}

	/**
	 * All three rows must be present. If latitude and longitude are stored but accuracy has been
	 * deleted, the result is Absent. Accuracy is parsed inline with Float.parseFloat because there
	 * is no float reader, and malformed text in any of the three rows throws rather than giving
	 * Absent.
	 */
	private Optional<GeoPoint> readLocation(final String latField, final String lonField, final String accField) {
		final Optional<Double> lat = readDouble(latField);
		final Optional<Double> lon = readDouble(lonField);
		final Optional<String> accuracyString = readSetting(accField);
		final Optional<Float> accuracy = accuracyString.isEmpty() ? Absent.<Float>instance() : new Present<>(Float.parseFloat(accuracyString.get()));

		if (lat.isEmpty() || lon.isEmpty() || accuracy.isEmpty()) {
			return Absent.instance();
		} else {
			final GeoPoint location = new GeoPoint(lat.get(), lon.get(), accuracy.get());
			return new Present<>(location);
		}
	}

	@Override
	public Optional<GeoPoint> getNotificationsLocation() {
		return readLocation(KEY_NOTIFICATIONS_LOCATION_LAT, KEY_NOTIFICATIONS_LOCATION_LON, KEY_NOTIFICATIONS_LOCATION_ACC);
	}

	/**
	 * Writes latitude, longitude and accuracy as three separate rows, each on its own connection,
	 * with no shared transaction. The accuracy is read from the field and written with
	 * String.valueOf.
	 */
	private void writeLocation(final GeoPoint location, final String latField, final String lonField, final String accuracyField) {
		writeDouble(latField, location.getLatitude());
		writeDouble(lonField, location.getLongitude());
		final Float accuracy = location.accuracy;
		writeSetting(accuracyField, String.valueOf(accuracy));
	}

	@Override
	public void setNotificationsLocation(final GeoPoint location) {
		writeLocation(location, KEY_NOTIFICATIONS_LOCATION_LAT, KEY_NOTIFICATIONS_LOCATION_LON, KEY_NOTIFICATIONS_LOCATION_ACC);
	}

	@Override
	public Optional<Integer> getNotificationsDistanceTrigger() {
		return readInt(KEY_NOTIFICATIONS_DISTANCE_TRIGGER);
	}

	@Override
	public void setNotificationsDistanceTrigger(final int distance) {
		writeInt(KEY_NOTIFICATIONS_DISTANCE_TRIGGER, distance);
	}

	@Override
	public Optional<Integer> getSuspendInterval() {
		return readInt(KEY_SUSPEND_INTERVAL);
	}

	@Override
	public void setSuspendInterval(final Optional<Integer> interval) {
		if (interval.isEmpty()) {
			deleteSetting(KEY_SUSPEND_INTERVAL);
		} else {
			writeInt(KEY_SUSPEND_INTERVAL, interval.get());
		}
	}

	@Override
	public Optional<Integer> getSmallIcon() {
		return readInt(KEY_SMALL_ICON);
	}

	@Override
	public void setSmallIcon(final int resourceId) {
		writeInt(KEY_SMALL_ICON, resourceId);
	}

	@Override
	public Optional<Integer> getAccentColor() {
		return readInt(KEY_ACCENT_COLOR);
	}

	@Override
	public void setAccentColor(final int accentColor) {
		writeInt(KEY_ACCENT_COLOR, accentColor);
	}

	@Override
	public Optional<Boolean> getNotificationFilter() {
		return readBoolean(KEY_NOTIFICATION_FILTER);
	}

	@Override
	public Optional<Integer> getNotificationFailureCount() {
		return readInt(KEY_NOTIFICATION_FAILURE_COUNT);
	}

	@Override
	public void setNotificationFailureCount(final int count) {
		writeInt(KEY_NOTIFICATION_FAILURE_COUNT, count);
	}

	@Override
	public void setNotificationFilter(final boolean filter) {
		writeBoolean(KEY_NOTIFICATION_FILTER, filter);
	}

	@Override
	public Optional<Boolean> getCustomNotificationHandler() {
		return readBoolean(KEY_CUSTOM_NOTIFICATION_HANDLER);
	}

	@Override
	public void setCustomNotificationHandler(final boolean enabled) {
		writeBoolean(KEY_CUSTOM_NOTIFICATION_HANDLER, enabled);
	}

	@Override
	public Optional<Boolean> getCustomGeotriggerHandler() {
		return readBoolean(KEY_CUSTOM_GEOTRIGGER_HANDLER);
	}

	@Override
	public void setCustomGeotriggerHandler(final boolean enabled) {
		writeBoolean(KEY_CUSTOM_GEOTRIGGER_HANDLER, enabled);
	}

	@Override
	public Optional<Integer> getGooglePlayServicesVersion() {
		return readInt(KEY_GMS_VERSION);
	}

	@Override
	public void setGooglePlayServicesVersion(final Optional<Integer> version) {
		if (version.isEmpty()) {
			deleteSetting(KEY_GMS_VERSION);
		} else {
			writeInt(KEY_GMS_VERSION, version.get());
		}
	}

	@Override
	public Optional<Boolean> getStoreEvents() {
		return readBoolean(KEY_STORE_EVENTS);
	}

	@Override
	public void setStoreEvents(final Optional<Boolean> storeEvents) {
		if (storeEvents.isEmpty()) {
			deleteSetting(KEY_STORE_EVENTS);
		} else {
			writeBoolean(KEY_STORE_EVENTS, storeEvents.get());
		}
	}

	@Override
	public Optional<Integer> getMinimumUpdateInterval() {
		return readInt(KEY_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL);
	}

	@Override
	public void setMinimumUpdateInterval(final int interval) {
		writeInt(KEY_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL, interval);
	}

	@Override
	public void clearLocationTimestamp() {
		deleteSetting(KEY_LOCATION_TIMESTAMP);
	}

	@Override
	public void clearLastMatchTimestamp() {
		deleteSetting(KEY_LAST_MATCH_TIMESTAMP);
	}

	@Override
	public void clearMinimumUpdateInterval() {
		deleteSetting(KEY_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL);
	}

	@Override
	public void clearBeaconNotificationVersion() {
		deleteSetting(KEY_BEACON_NOTIFICATION_VERSION);
	}

	@Override
	public void setForceUpdate(final boolean enabled) {
		writeBoolean(KEY_NOTIFICATIONS_FORCE_UPDATE, enabled);
	}

	@Override
	public Optional<Boolean> getForceUpdate() {
		return readBoolean(KEY_NOTIFICATIONS_FORCE_UPDATE);
	}

	@Override
	public void setMaxGeofencesMonitored(final int max) {
		writeInt(KEY_MAX_GEOFENCES, max);
	}

	@Override
	public Optional<Integer> getMaxGeofencesMonitored() {
		return readInt(KEY_MAX_GEOFENCES);
	}

	@Override
	public void setNotificationChannelName(final String name) {
		// A null name deletes the row, so getNotificationChannelName reports Absent afterwards.
		if (name == null) {
			deleteSetting(KEY_NOTIFICATION_CHANNEL_NAME);
		} else {
			writeSetting(KEY_NOTIFICATION_CHANNEL_NAME, name);
		}
	}

	@Override
	public Optional<String> getNotificationChannelName() {
		return readSetting(KEY_NOTIFICATION_CHANNEL_NAME);
	}

	@Override
	public void setEmulatorTesting(final boolean enabled) {
		writeBoolean(KEY_EMULATOR_TESTING, enabled);
	}

	@Override
	public Optional<Boolean> getEmulatorTesting() {
		return readBoolean(KEY_EMULATOR_TESTING);
	}

	@Override
	public void setDebugEnabled(final boolean enabled) {
		writeBoolean(KEY_DEBUG_ENABLED, enabled);
	}

	@Override
	public Optional<Boolean> getDebugEnabled() {
		return readBoolean(KEY_DEBUG_ENABLED);
	}

	@Override
	public void clearProperties() {
		// Deletes every property row in one statement with no where clause; settings rows are
		// untouched.
		SQLiteDatabase database = databaseHelper.openDatabase();
		try {
			database.delete(PROPERTIES_TABLE, null, null);
		} finally {
			database.close();
		}
	}

	@Override
	public void setTestLocation(final GeoPoint location) {
		writeLocation(location, KEY_TEST_LOCATION_LAT, KEY_TEST_LOCATION_LON, KEY_TEST_LOCATION_ACC);
	}

	@Override
	public Optional<GeoPoint> getTestLocation() {
		return readLocation(KEY_TEST_LOCATION_LAT, KEY_TEST_LOCATION_LON, KEY_TEST_LOCATION_ACC);
	}

	@Override
	public void clearDeviceIdentity() {
		// Removes only the device id, app name and app version rows; their getters return Absent
		// until new values are written. Other settings, such as the public key, stay.
		deleteSetting(KEY_DEVICE_ID);
		deleteSetting(KEY_APP_NAME);
		deleteSetting(KEY_APP_VERSION);
	}

	@Override
	public Optional<Long> getLastSentTime() {
		return readLong(KEY_LAST_SENT_TIME);
	}

	@Override
	public void setLastSentTime(final long value) {
		writeLong(KEY_LAST_SENT_TIME, value);
	}

	@Override
	public Optional<Integer> getSyncInterval() {
		return readInt(KEY_SYNC_INTERVAL);
	}

	@Override
	public void setSyncInterval(final int value) {
		writeInt(KEY_SYNC_INTERVAL, value);
	}

	@Override
	public Optional<Integer> getMaxEventCount() {
		return readInt(KEY_MAX_EVENT_COUNT);
	}

	@Override
	public void setMaxEventCount(final int value) {
		writeInt(KEY_MAX_EVENT_COUNT, value);
	}

	@Override
	public Optional<Integer> getRetryCount() {
		return readInt(KEY_RETRY_COUNT);
	}

	@Override
	public void setRetryCount(final int value) {
		writeInt(KEY_RETRY_COUNT, value);
	}

	@Override
	public Optional<String> getStoredSenderId() {
		return readSetting(KEY_STORED_SENDER_ID);
	}

	@Override
	public void setStoredSenderId(final String value) {
		writeSetting(KEY_STORED_SENDER_ID, value);
	}

	@Override
	public Optional<Boolean> getDebugState() {
		return readBoolean(KEY_DEBUG_STATE);
	}

	@Override
	public void setDebugState(final boolean value) {
		writeBoolean(KEY_DEBUG_STATE, value);
	}

	@Override
	public Optional<String> getNotificationChannelId() {
		return readSetting(KEY_NOTIFICATION_CHANNEL_ID);
	}

	@Override
	public void setNotificationChannelId(final String value) {
		writeSetting(KEY_NOTIFICATION_CHANNEL_ID, value);
	}

	@Override
	public Optional<Boolean> getRunningOnEmulator() {
		return readBoolean(KEY_RUNNING_ON_EMULATOR);
	}

	@Override
	public void setRunningOnEmulator(final boolean value) {
		writeBoolean(KEY_RUNNING_ON_EMULATOR, value);
	}

	@Override
	public Optional<String> getSyncToken() {
		return readSetting(KEY_SYNC_TOKEN);
	}

	@Override
	public void setSyncToken(final Optional<String> value) {
		if (value.isEmpty()) {
			deleteSetting(KEY_SYNC_TOKEN);
		} else {
			writeSetting(KEY_SYNC_TOKEN, value.get());
		}
	}

	@Override
	public Optional<Boolean> getQuickSyncEnabled() {
		return readBoolean(KEY_QUICK_SYNC);
	}

	@Override
	public void setQuickSyncEnabled(final Optional<Boolean> value) {
		if (value.isEmpty()) {
			deleteSetting(KEY_QUICK_SYNC);
		} else {
			writeBoolean(KEY_QUICK_SYNC, value.get());
		}
	}

	@Override
	public void setNotificationReceipts(final Optional<Integer> value) {
		if (value.isEmpty()) {
			deleteSetting(KEY_NOTIFICATION_RECEIPTS);
		} else {
			writeInt(KEY_NOTIFICATION_RECEIPTS, value.get());
		}
	}

	@Override
	public void setTimeSinceLastDataUpdate(final Optional<Long> value) {
		if (value.isEmpty()) {
			deleteSetting(KEY_TIME_SINCE_LAST_DATA_UPDATE);
		} else {
			writeLong(KEY_TIME_SINCE_LAST_DATA_UPDATE, value.get());
		}
	}

	@Override
	public void setMaxNearbyNotifications(final Optional<Integer> value) {
		if (value.isEmpty()) {
			deleteSetting(KEY_MAX_NEARBY_NOTIFICATIONS);
		} else {
			writeInt(KEY_MAX_NEARBY_NOTIFICATIONS, value.get());
		}
	}

	@Override
	public Optional<String> getSyncId() {
		return readSetting(KEY_SYNC_ID);
	}

	@Override
	public Optional<Integer> getQueueTimeout() {
		return readInt(KEY_QUEUE_TIMEOUT);
	}

	@Override
	public Optional<Boolean> getHighAccuracy() {
		return readBoolean(KEY_HIGH_ACCURACY);
	}

	@Override
	public Optional<Integer> getMinuteDistanceMin() {
		return readInt(KEY_MINUTE_DISTANCE_MIN);
	}

	@Override
	public Optional<Integer> getHourDistanceMin() {
		return readInt(KEY_HOUR_DISTANCE_MIN);
	}

	@Override
	public void setPropertyChanged(final boolean value) {
		writeBoolean(KEY_PROPERTY_CHANGED, value);
	}

	@Override
	public Optional<String> getServerUrl() {
		return readSetting(KEY_SERVER_URL);
	}

	@Override
	public void setServerUrl(final String url) {
		writeSetting(KEY_SERVER_URL, url);
	}

	@Override
	public void clearNotificationsLocation() {
		deleteSetting(KEY_NOTIFICATIONS_LOCATION_LAT);
		deleteSetting(KEY_NOTIFICATIONS_LOCATION_LON);
		deleteSetting(KEY_NOTIFICATIONS_LOCATION_ACC);
	}

	/**
	 * Forgets the app level cooldown (the last sent time), the last sent time of each trigger
	 * action and the stored clicks.
	 */
	@Override
	public void clearCooldownState() {
		// This settings row is removed through deleteSetting, while the rows owned by the event
		// and cooldown stores are emptied through the helper's deleteRows.
		deleteSetting(KEY_LAST_SENT_TIME);
		databaseHelper.deleteRows(SqliteEventStore.TRIGGER_ACTIONS_TABLE, null, null);
		databaseHelper.deleteRows(SqliteCooldownStore.CLICKS_TABLE, null, null);
	}

	/**
	 * Forgets which geofence and beacon matches were sent, so they can be sent again.
	 */
	@Override
	public void clearSentNotifications() {
		databaseHelper.deleteRows(SqliteSentStore.SENT_TABLE, null, null);
	}

	/**
	 * Forgets the last match time, the tracked exit regions and the dwelling matches.
	 */
	@Override
	public void clearMatchHistory() {
		deleteSetting(KEY_LAST_MATCH_TIMESTAMP);
		databaseHelper.deleteRows(SqliteSentStore.TRACKED_TABLE, null, null);
		databaseHelper.deleteRows(SqliteSentStore.STORED_TABLE, null, null);
	}

	/**
	 * Starts a new sync session: a fresh random sync id, and no sync token. A sync response sent
	 * for the previous session is then dropped.
	 */
	@Override
	public void handlePropertyChange() {
		// The new id is a random UUID in its standard 36-character text form and replaces any
		// earlier sync id. Deleting the token afterwards makes getSyncToken report Absent.
		writeSetting(KEY_SYNC_ID, UUID.randomUUID().toString());
		deleteSetting(KEY_SYNC_TOKEN);
	}

	/**
	 * Forgets the app level cooldown and the sync token, so the next data update starts from
	 * scratch. The sync session stays.
	 */
	@Override
	public void reset() {
		deleteSetting(KEY_LAST_SENT_TIME);
		deleteSetting(KEY_SYNC_TOKEN);
	}

	/**
	 * Each known key is copied only when the preferences contain it, so a missing entry never
	 * becomes a row holding a getter default such as 0, false or null. Each value goes through the
	 * write helper for its type, so longs, ints and booleans are stored as text that the matching
	 * reader parses. Keys not listed here are not copied, and they are lost when the file is
	 * cleared below.
	 */
	private void migrateFromPreferences(final Context context, final String preferencesName) {
		final SharedPreferences preferences = context.getSharedPreferences(preferencesName, Context.MODE_MULTI_PROCESS);

		if (preferences.contains(KEY_DEVICE_ID)) {
			writeSetting(KEY_DEVICE_ID, preferences.getString(KEY_DEVICE_ID, null));
		}
		if (preferences.contains(KEY_PUBLIC_KEY)) {
			writeSetting(KEY_PUBLIC_KEY, preferences.getString(KEY_PUBLIC_KEY, null));
		}
		if (preferences.contains(KEY_NOTIFICATIONS_TIMESTAMP)) {
			writeLong(KEY_NOTIFICATIONS_TIMESTAMP, preferences.getLong(KEY_NOTIFICATIONS_TIMESTAMP, 0));
		}
		if (preferences.contains(KEY_LOCATION_TIMESTAMP)) {
			writeLong(KEY_LOCATION_TIMESTAMP, preferences.getLong(KEY_LOCATION_TIMESTAMP, 0));
		}
		if (preferences.contains(KEY_LOCATION_SERVICES_ENABLED)) {
			writeBoolean(KEY_LOCATION_SERVICES_ENABLED, preferences.getBoolean(KEY_LOCATION_SERVICES_ENABLED, false));
		}
		if (preferences.contains(KEY_APP_NAME)) {
			writeSetting(KEY_APP_NAME, preferences.getString(KEY_APP_NAME, null));
		}
		if (preferences.contains(KEY_APP_VERSION)) {
			writeSetting(KEY_APP_VERSION, preferences.getString(KEY_APP_VERSION, null));
		}
		if (preferences.contains(KEY_PLATFORM)) {
			writeSetting(KEY_PLATFORM, preferences.getString(KEY_PLATFORM, null));
		}
		if (preferences.contains(KEY_PLATFORM_VERSION)) {
			writeSetting(KEY_PLATFORM_VERSION, preferences.getString(KEY_PLATFORM_VERSION, null));
		}
		if (preferences.contains(KEY_HARDWARE_MANUFACTURER)) {
			writeSetting(KEY_HARDWARE_MANUFACTURER, preferences.getString(KEY_HARDWARE_MANUFACTURER, null));
		}
		if (preferences.contains(KEY_HARDWARE_MODEL)) {
			writeSetting(KEY_HARDWARE_MODEL, preferences.getString(KEY_HARDWARE_MODEL, null));
		}
		if (preferences.contains(KEY_PLOT_VERSION)) {
			writeSetting(KEY_PLOT_VERSION, preferences.getString(KEY_PLOT_VERSION, null));
		}
		if (preferences.contains(KEY_COOLDOWN_PERIOD)) {
			writeInt(KEY_COOLDOWN_PERIOD, preferences.getInt(KEY_COOLDOWN_PERIOD, 0));
		}
		if (preferences.contains(KEY_LAST_MATCH_TIMESTAMP)) {
			writeLong(KEY_LAST_MATCH_TIMESTAMP, preferences.getLong(KEY_LAST_MATCH_TIMESTAMP, 0));
		}
		if (preferences.contains(KEY_EMULATOR_TESTING)) {
			writeBoolean(KEY_EMULATOR_TESTING, preferences.getBoolean(KEY_EMULATOR_TESTING, false));
		}
		// The service flag and whether it exists are read into locals before the preferences are
		// cleared, so clearing does not lose them.
		final boolean serviceExists = preferences.contains(KEY_SERVICE_ENABLED);
		final boolean serviceEnabled = preferences.getBoolean(KEY_SERVICE_ENABLED, false);

		// finally, clear all preferences
		final SharedPreferences.Editor editor = preferences.edit();
		// Removes every entry in the preferences file, not only the copied keys. apply updates the
		// in-memory preferences at once and writes to disk in the background.
		editor.clear();
		editor.apply();

		// Replayed through setServiceEnabled rather than writeBoolean, so the service manager is
		// also told about the migrated state. Nothing happens when the flag was never stored.
		if (serviceExists) {
			setServiceEnabled(serviceEnabled);
		}

	}
}
