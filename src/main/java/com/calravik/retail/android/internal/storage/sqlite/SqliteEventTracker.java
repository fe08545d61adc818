/*
 * Queues tracked events in a SQLite table. track inserts a row holding the type, the time in epoch
 * milliseconds and the data map as JSON text. getEvents reads the rows back in ascending row id
 * order as Event objects, removeEvents deletes given events by id, and flush trims the table to a
 * maximum count taken from the SettingsStore. An Event's id is its autoincrement row id, which is
 * how removeEvents finds the row to delete. The constructor registers the table's schema as a
 * migration on the DatabaseHelper.
 */
package com.calravik.retail.android.internal.storage.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.data.EventTracker;
import com.calravik.retail.android.internal.model.Event;
import com.calravik.retail.android.internal.storage.SettingsStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The queue of tracked events in the "events" table; an event's id is its row id and its data map
 * is stored as JSON text. Every call opens and closes its own database handle.
 */
public final class SqliteEventTracker implements EventTracker {
	static final String EVENTS_TABLE = "events";
	private static final String ID_COL = "_id";
	private static final String TYPE_COL = "type";
	private static final String TIME_COL = "time";
	private static final String DATA_COL = "data";

	/**
	 * Kept when the server has not sent a maximum event count.
	 */
	private static final int DEFAULT_MAX_EVENT_COUNT = 100_000;

	private final DatabaseHelper databaseHelper;
	private final SettingsStore settings;

	public SqliteEventTracker(final DatabaseHelper databaseHelper, final SettingsStore settings) {
		this.databaseHelper = databaseHelper;
		this.settings = settings;

		// Both create and migrate drop and recreate the table, so either one discards all queued
		// events.
		databaseHelper.addMigration(new SchemaMigration() {
			@Override
			public void create(final SQLiteDatabase db) {
				db.execSQL("DROP TABLE IF EXISTS " + EVENTS_TABLE + ";");
				db.execSQL("CREATE TABLE " + EVENTS_TABLE + " ( " +
						ID_COL + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
						TYPE_COL + " TEXT NOT NULL, " +
						TIME_COL + " INTEGER NOT NULL, " +
						DATA_COL + " TEXT);");
			}

			@Override
			public void migrate(final SQLiteDatabase db, final int version) {
				// The table is new in this schema version.
				create(db);
			}
		});
	}

	@Override
	public void track(final String type, final Date time) {
		// An empty map is stored as the JSON text {}, which decodeData reads back as an empty map.
		track(type, time, Collections.<String, String>emptyMap());
	}

	@Override
	public void track(final String type, final Date time, final Map<String, String> data) {
		final ContentValues values = new ContentValues();
		values.put(TYPE_COL, type);
		values.put(TIME_COL, time.getTime());
		values.put(DATA_COL, new JSONObject(data).toString());

		final SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			db.insert(EVENTS_TABLE, null, values);
		} finally {
			db.close();
		}
	}

	/**
	 * The queued events, oldest first.
	 */
	@Override
	public Set<Event> getEvents() {
		// The LinkedHashSet keeps the cursor's ascending id order. With AUTOINCREMENT, ids only
		// grow, so this order is insertion order.
		final Set<Event> events = new LinkedHashSet<>();
		final SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			final Cursor cursor = db.query(EVENTS_TABLE, new String[]{ID_COL, TYPE_COL, TIME_COL, DATA_COL},
					null, null, null, null, ID_COL + " ASC");
			try {
				while (cursor.moveToNext()) {
					events.add(new Event(cursor.getLong(0), cursor.getString(1),
							new Date(cursor.getLong(2)), decodeData(cursor.getString(3))));
				}
			} finally {
				cursor.close();
			}
		} finally {
			db.close();
		}
		return events;
	}

	@Override
	public void removeEvents(final Set<Event> events) {
		// An empty set returns before the database is opened.
		if (events.isEmpty()) {
			return;
		}
		final SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			// All deletes share one transaction. If any delete throws, setTransactionSuccessful is
			// skipped and endTransaction rolls every delete back.
			db.beginTransaction();
			try {
				for (final Event event : events) {
					db.delete(EVENTS_TABLE, ID_COL + " = ?", new String[]{String.valueOf(event.id)});
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} finally {
			db.close();
		}
	}

	/**
	 * Keeps only the newest events, as many as the settings' maximum event count (100000 when
	 * absent).
	 */
	@Override
	public void flush() {
		final int maxCount = settings.getMaxEventCount().getOrElse(DEFAULT_MAX_EVENT_COUNT);
		final SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			// Keeps the maxCount rows with the latest time, with ties going to the higher id, and
			// deletes the rest. For example, with maxCount 2 and rows id 1 at t=5, id 2 at t=9 and
			// id 3 at t=9, ids 3 and 2 stay and id 1 is deleted. A negative count is raised to 0,
			// which gives LIMIT 0 and deletes every row.
			db.execSQL("DELETE FROM " + EVENTS_TABLE + " WHERE " + ID_COL + " NOT IN (SELECT " + ID_COL +
					" FROM " + EVENTS_TABLE + " ORDER BY " + TIME_COL + " DESC, " + ID_COL + " DESC LIMIT ?);",
					new Object[]{Math.max(0, maxCount)});
		} finally {
			db.close();
		}
	}

	private static Map<String, String> decodeData(final String text) {
		final Map<String, String> data = new HashMap<>();
		// A NULL data column gives an empty map.
		if (text == null) {
			return data;
		}
		try {
			final JSONObject object = new JSONObject(text);
			final Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				final String key = keys.next();
				// A JSON null value becomes a null map entry rather than the text "null".
				data.put(key, object.isNull(key) ? null : object.getString(key));
			}
		} catch (JSONException e) {
			// Malformed stored text fails with an IllegalStateException whose message includes
			// that text.
			throw new IllegalStateException("Stored event data is not JSON: " + text, e);
		}
		return data;
	}
}
