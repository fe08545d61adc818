/*
 * Persists geofence notifications in a SQLite table, one row per id, with timespans and tags
 * encoded as JSON text, and serves reads from an in-memory cache. readAll fills the cache from the
 * whole table on first use, and later reads reuse it. save, delete, setPending and invalidate set
 * the cache to null so the next read reloads. getNotifications filters the cached set by the
 * Clock's current time, while getCount and findMatch look through the same set. The cache field is
 * touched only inside synchronized methods. save keeps a row's pending flag when it updates, and
 * SqliteSentStore reads that flag directly from this table.
 */
package com.calravik.retail.android.internal.storage.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.data.Clock;
import com.calravik.retail.android.internal.data.NotificationStore;
import com.calravik.retail.android.internal.events.MatchCache;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.GeofenceRegion;
import com.calravik.retail.android.internal.model.Match;
import com.calravik.retail.android.internal.model.Timespan;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The geofence notifications, one row each in the "notifications" table. Timespans and tags are
 * stored as JSON text. The set of all rows is cached after the first read; invalidate and every
 * write drop the cache. Every call opens and closes its own database handle.
 */
public final class SqliteNotificationStore implements NotificationStore, MatchCache {
	static final String NOTIFICATIONS_TABLE = "notifications";
	/**
	 * This field is package-visible, like NOTIFICATIONS_TABLE and PENDING_COL, because
	 * SqliteSentStore.getPending queries this table by these names.
	 */
	static final String ID_COL = "id";
	/**
	 * 1 while the notification waits for the app's filter or handler. Also read by SqliteSentStore.
	 */
	static final String PENDING_COL = "pending";

	private static final String LATITUDE_COL = "latitude";
	private static final String LONGITUDE_COL = "longitude";
	private static final String ACCURACY_COL = "accuracy";
	private static final String MESSAGE_COL = "message";
	private static final String DATA_COL = "data";
	private static final String NAME_COL = "name";
	private static final String RADIUS_COL = "radius";
	private static final String ON_EXIT_COL = "on_exit";
	private static final String TIMESPANS_COL = "timespans";
	private static final String DWELLING_COL = "dwelling_minutes";
	private static final String COOLDOWN_COL = "cooldown_seconds";
	private static final String HANDLER_TYPE_COL = "handler_type";
	private static final String REGION_TYPE_COL = "region_type";
	private static final String CAMPAIGN_ID_COL = "campaign_id";
	private static final String TAGS_COL = "tags";

	private final DatabaseHelper databaseHelper;
	private final Clock clock;

	/**
	 * All stored regions, or null when they must be read again.
	 */
	private Set<GeofenceRegion> cache;

	public SqliteNotificationStore(final DatabaseHelper databaseHelper, final Clock clock) {
		this.databaseHelper = databaseHelper;
		this.clock = clock;

		// Both create and migrate drop and recreate the table, so all stored notifications and
		// pending flags are lost until notifications are saved again.
		databaseHelper.addMigration(new SchemaMigration() {
			@Override
			public void create(final SQLiteDatabase db) {
				db.execSQL("DROP TABLE IF EXISTS " + NOTIFICATIONS_TABLE + ";");
				db.execSQL("CREATE TABLE " + NOTIFICATIONS_TABLE + " ( " +
						ID_COL + " TEXT PRIMARY KEY, " +
						LATITUDE_COL + " REAL, " +
						LONGITUDE_COL + " REAL, " +
						ACCURACY_COL + " REAL, " +
						MESSAGE_COL + " TEXT, " +
						DATA_COL + " TEXT, " +
						NAME_COL + " TEXT, " +
						RADIUS_COL + " INTEGER, " +
						ON_EXIT_COL + " INTEGER, " +
						TIMESPANS_COL + " TEXT, " +
						DWELLING_COL + " INTEGER, " +
						COOLDOWN_COL + " INTEGER, " +
						HANDLER_TYPE_COL + " TEXT, " +
						REGION_TYPE_COL + " TEXT, " +
						CAMPAIGN_ID_COL + " TEXT, " +
						TAGS_COL + " TEXT, " +
						PENDING_COL + " INTEGER NOT NULL DEFAULT 0);");
			}

			@Override
			public void migrate(final SQLiteDatabase db, final int version) {
				// The table is new in this schema version; the notifications are synced again.
				create(db);
			}
		});
	}

	@Override
	public synchronized void invalidate() {
		cache = null;
	}

	/**
	 * With activeOnly, only the regions whose timespans hold at the clock's now.
	 */
	@Override
	public Set<GeofenceRegion> getNotifications(final boolean activeOnly) {
		final Set<GeofenceRegion> all = readAll();
		if (!activeOnly) {
			// Returns a copy, so callers can change the result while the cached set stays
			// unmodifiable.
			return new HashSet<>(all);
		}
		// The time is read once, so every region is judged at the same instant.
		final Date now = clock.now();
		final Set<GeofenceRegion> active = new HashSet<>();
		for (final GeofenceRegion region : all) {
			if (region.isActive(now)) {
				active.add(region);
			}
		}
		return active;
	}

	@Override
	public int getCount() {
		return readAll().size();
	}

	/**
	 * Adds or replaces by id. A replaced notification keeps its pending flag.
	 */
	@Override
	public synchronized void save(final List<GeofenceRegion> notifications) {
		final SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			db.beginTransaction();
			try {
				for (final GeofenceRegion region : notifications) {
					final ContentValues values = toValues(region);
					// The code updates first and inserts only when no row had this id. toValues
					// has no pending column, so an update leaves the flag as it was, and an insert
					// gets the column default of 0. A SQLite replace would instead delete and
					// reinsert the row, resetting the flag.
					if (db.update(NOTIFICATIONS_TABLE, values, ID_COL + " = ?", new String[]{region.getId()}) == 0) {
						db.insert(NOTIFICATIONS_TABLE, null, values);
					}
				}
				// If any statement throws, this line is skipped and endTransaction rolls back the
				// whole list.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} finally {
			// The cache is cleared in finally, so whatever the outcome of the write, the next read
			// reloads what the table actually holds.
			cache = null;
			db.close();
		}
	}

	@Override
	public synchronized int delete(final String id) {
		final SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			// Returns the number of deleted rows: 0 for an unknown id, and at most 1 because id is
			// the primary key.
			return db.delete(NOTIFICATIONS_TABLE, ID_COL + " = ?", new String[]{id});
		} finally {
			cache = null;
			db.close();
		}
	}

	@Override
	public synchronized void setPending(final String id, final boolean pending) {
		final SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			final ContentValues values = new ContentValues();
			// The flag is stored as 1 or 0, and SqliteSentStore.getPending selects the rows
			// holding 1. An unknown id updates no row.
			values.put(PENDING_COL, pending ? 1 : 0);
			db.update(NOTIFICATIONS_TABLE, values, ID_COL + " = ?", new String[]{id});
		} finally {
			cache = null;
			db.close();
		}
	}

	@Override
	public Optional<Match> findMatch(final String id) {
		// Scans the cached set linearly and returns the first region with an equal id. Ids are
		// unique because id is the table's primary key.
		for (final GeofenceRegion region : readAll()) {
			if (region.getId().equals(id)) {
				return new Present<Match>(region);
			}
		}
		return Absent.instance();
	}

	/**
	 * Synchronized with the writers, so a reload cannot interleave with a write that resets the
	 * cache.
	 */
	private synchronized Set<GeofenceRegion> readAll() {
		if (cache != null) {
			return cache;
		}
		final Set<GeofenceRegion> regions = new HashSet<>();
		final SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			// A null column list selects every column, and fromCursor then finds each one by name.
			final Cursor cursor = db.query(NOTIFICATIONS_TABLE, null, null, null, null, null, null);
			try {
				while (cursor.moveToNext()) {
					regions.add(fromCursor(cursor));
				}
			} finally {
				cursor.close();
			}
		} finally {
			db.close();
		}
		// The cache is assigned only after the cursor and database are closed without error. An
		// exception leaves it null, so the next call reads again.
		cache = Collections.unmodifiableSet(regions);
		return cache;
	}

	private static ContentValues toValues(final GeofenceRegion region) {
		final ContentValues values = new ContentValues();
		values.put(ID_COL, region.getId());
		values.put(LATITUDE_COL, region.location.getLatitude());
		values.put(LONGITUDE_COL, region.location.getLongitude());
		values.put(ACCURACY_COL, region.location.accuracy);
		values.put(MESSAGE_COL, region.getMessage());
		values.put(DATA_COL, region.getData());
		values.put(NAME_COL, region.getName());
		values.put(RADIUS_COL, region.getRadius());
		values.put(ON_EXIT_COL, region.isExitTrigger() ? 1 : 0);
		values.put(TIMESPANS_COL, encodeTimespans(region.getTimespans()));
		values.put(DWELLING_COL, region.getDwellingMinutes());
		values.put(COOLDOWN_COL, region.getCooldownSeconds());
		values.put(HANDLER_TYPE_COL, region.getHandlerType());
		values.put(REGION_TYPE_COL, region.getRegionType());
		values.put(CAMPAIGN_ID_COL, region.getCampaignId());
		values.put(TAGS_COL, encodeTags(region.getTags()));
		return values;
	}

	private static GeofenceRegion fromCursor(final Cursor cursor) {
		// The accuracy column may hold NULL, and that case becomes 0f.
		final int accuracyIndex = cursor.getColumnIndexOrThrow(ACCURACY_COL);
		final GeoPoint location = new GeoPoint(
				cursor.getDouble(cursor.getColumnIndexOrThrow(LATITUDE_COL)),
				cursor.getDouble(cursor.getColumnIndexOrThrow(LONGITUDE_COL)),
				cursor.isNull(accuracyIndex) ? 0f : cursor.getFloat(accuracyIndex));
		// Columns are looked up by name, so the column order in the CREATE statement does not
		// matter here. getColumnIndexOrThrow throws IllegalArgumentException for a missing column.
		return new GeofenceRegion(
				cursor.getString(cursor.getColumnIndexOrThrow(ID_COL)),
				location,
				cursor.getString(cursor.getColumnIndexOrThrow(MESSAGE_COL)),
				cursor.getString(cursor.getColumnIndexOrThrow(DATA_COL)),
				cursor.getString(cursor.getColumnIndexOrThrow(NAME_COL)),
				cursor.getInt(cursor.getColumnIndexOrThrow(RADIUS_COL)),
				cursor.getInt(cursor.getColumnIndexOrThrow(ON_EXIT_COL)) != 0,
				decodeTimespans(cursor.getString(cursor.getColumnIndexOrThrow(TIMESPANS_COL))),
				cursor.getInt(cursor.getColumnIndexOrThrow(DWELLING_COL)),
				cursor.getInt(cursor.getColumnIndexOrThrow(COOLDOWN_COL)),
				cursor.getString(cursor.getColumnIndexOrThrow(HANDLER_TYPE_COL)),
				cursor.getString(cursor.getColumnIndexOrThrow(REGION_TYPE_COL)),
				cursor.getString(cursor.getColumnIndexOrThrow(CAMPAIGN_ID_COL)),
				decodeTags(cursor.getString(cursor.getColumnIndexOrThrow(TAGS_COL))));
	}

	/**
	 * Each timespan as {"start": millis, "end": millis}; an open side is left out.
	 */
	private static String encodeTimespans(final List<Timespan> timespans) {
		final JSONArray array = new JSONArray();
		try {
			for (final Timespan timespan : timespans) {
				final JSONObject object = new JSONObject();
				// A null start or end is left out of the object. A span from 1000 ms with no end
				// therefore encodes as {"start":1000}.
				if (timespan.start != null) {
					object.put("start", timespan.start.getTime());
				}
				if (timespan.end != null) {
					object.put("end", timespan.end.getTime());
				}
				array.put(object);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return array.toString();
	}

	private static List<Timespan> decodeTimespans(final String text) {
		final List<Timespan> timespans = new ArrayList<>();
		// A NULL column decodes to an empty list.
		if (text == null) {
			return timespans;
		}
		try {
			final JSONArray array = new JSONArray(text);
			for (int i = 0; i < array.length(); i++) {
				final JSONObject object = array.getJSONObject(i);
				// A missing key gives a null side, mirroring encodeTimespans, so {"start":1000}
				// decodes back to a span from 1000 ms with no end.
				timespans.add(new Timespan(
						object.has("start") ? new Date(object.getLong("start")) : null,
						object.has("end") ? new Date(object.getLong("end")) : null));
			}
		} catch (JSONException e) {
			// Malformed text fails with the stored text included in the message.
			throw new IllegalStateException("Stored timespans are not JSON: " + text, e);
		}
		return timespans;
	}

	/**
	 * Tags as a JSON array of strings; shared with SqliteBeaconStore.
	 */
	static String encodeTags(final List<String> tags) {
		// For example, tags a and b encode as ["a","b"], which decodeTags turns back into the same
		// list in the same order.
		return new JSONArray(tags).toString();
	}

	static List<String> decodeTags(final String text) {
		final List<String> tags = new ArrayList<>();
		// A NULL column gives an empty list.
		if (text == null) {
			return tags;
		}
		try {
			final JSONArray array = new JSONArray(text);
			for (int i = 0; i < array.length(); i++) {
				tags.add(array.getString(i));
			}
		} catch (JSONException e) {
			throw new IllegalStateException("Stored tags are not JSON: " + text, e);
		}
		return tags;
	}
}
