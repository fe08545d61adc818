/*
 * Keeps a log of sent notifications and geotriggers in SQLite, keyed by match id. Adding writes an
 * INSERT OR REPLACE row. Marking a row opened or handled updates one time column of the row with
 * that match id. Reads return rows ordered by sent time then rowid, newest first. The two tables
 * are registered as a migration with DatabaseHelper in the constructor and made on its next
 * openDatabase. Each method takes its own reference from openDatabase and releases it in a finally
 * block.
 */
package com.calravik.retail.android.internal.storage.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.data.ActionStore;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;

import java.util.ArrayList;

/**
 * The log of sent notifications ("sent_notifications") and geotriggers ("sent_geotriggers"), one
 * row per match id with the sent, opened and handled times (0 while not yet). Lists are newest
 * first. Every call opens and closes its own database handle.
 */
public final class SqliteActionStore implements ActionStore {
	static final String NOTIFICATIONS_TABLE = "sent_notifications";
	static final String GEOTRIGGERS_TABLE = "sent_geotriggers";
	private static final String MATCH_ID_COL = "match_id";
	private static final String ID_COL = "id";
	private static final String MESSAGE_COL = "message";
	private static final String NAME_COL = "name";
	private static final String DATA_COL = "data";
	private static final String TRIGGER_COL = "trigger_type";
	private static final String REGION_TYPE_COL = "region_type";
	private static final String DATE_SENT_COL = "date_sent";
	private static final String DATE_OPENED_COL = "date_opened";
	private static final String DATE_HANDLED_COL = "date_handled";
	/**
	 * rowid breaks ties in sent time: two rows both sent at 1000, with A inserted before B, come
	 * out as B then A.
	 */
	private static final String NEWEST_FIRST = DATE_SENT_COL + " DESC, rowid DESC";

	private final DatabaseHelper databaseHelper;

	public SqliteActionStore(final DatabaseHelper databaseHelper) {
		this.databaseHelper = databaseHelper;

		// Runs inside DatabaseHelper's migration transaction on the next openDatabase, against the
		// version the device stored when the helper first opened the database.
		databaseHelper.addMigration(new SchemaMigration() {
			@Override
			public void create(final SQLiteDatabase db) {
				// Dropping first lets create also serve migrate, where the tables may already
				// exist; either way any stored rows are lost.
				db.execSQL("DROP TABLE IF EXISTS " + NOTIFICATIONS_TABLE + ";");
				// match_id as the primary key is what lets replace overwrite an earlier row for
				// the same match; date_opened starts at 0, meaning not yet opened.
				db.execSQL("CREATE TABLE " + NOTIFICATIONS_TABLE + " ( " +
						MATCH_ID_COL + " TEXT PRIMARY KEY, " +
						ID_COL + " TEXT, " +
						MESSAGE_COL + " TEXT, " +
						DATA_COL + " TEXT, " +
						TRIGGER_COL + " TEXT, " +
						REGION_TYPE_COL + " TEXT, " +
						DATE_SENT_COL + " INTEGER NOT NULL, " +
						DATE_OPENED_COL + " INTEGER NOT NULL DEFAULT 0);");

				db.execSQL("DROP TABLE IF EXISTS " + GEOTRIGGERS_TABLE + ";");
				db.execSQL("CREATE TABLE " + GEOTRIGGERS_TABLE + " ( " +
						MATCH_ID_COL + " TEXT PRIMARY KEY, " +
						ID_COL + " TEXT, " +
						NAME_COL + " TEXT, " +
						DATA_COL + " TEXT, " +
						TRIGGER_COL + " TEXT, " +
						REGION_TYPE_COL + " TEXT, " +
						DATE_SENT_COL + " INTEGER NOT NULL, " +
						DATE_HANDLED_COL + " INTEGER NOT NULL DEFAULT 0);");
			}

			// Every stored version below 12, such as 5, takes this path, so both logs are dropped
			// and recreated empty.
			@Override
			public void migrate(final SQLiteDatabase db, final int version) {
				// The tables are new in this schema version.
				create(db);
			}
		});
	}

	/**
	 * DATE_OPENED_COL is not put, so INSERT OR REPLACE writes its default: sending a match id
	 * again resets its opened time to 0 and its sent time to sentTime.
	 */
	@Override
	public void addNotification(final FilterableNotification notification, final long sentTime) {
		final ContentValues values = new ContentValues();
		values.put(MATCH_ID_COL, notification.getMatchId());
		values.put(ID_COL, notification.getId());
		values.put(MESSAGE_COL, notification.getMessage());
		values.put(DATA_COL, notification.getData());
		values.put(TRIGGER_COL, notification.getTrigger());
		values.put(REGION_TYPE_COL, notification.getRegionType());
		values.put(DATE_SENT_COL, sentTime);
		replace(NOTIFICATIONS_TABLE, values);
	}

	/**
	 * As in addNotification, adding a match id again resets date_handled to 0.
	 */
	@Override
	public void addGeotrigger(final Geotrigger geotrigger, final long sentTime) {
		final ContentValues values = new ContentValues();
		values.put(MATCH_ID_COL, geotrigger.getMatchId());
		values.put(ID_COL, geotrigger.getId());
		values.put(NAME_COL, geotrigger.getName());
		values.put(DATA_COL, geotrigger.getData());
		values.put(TRIGGER_COL, geotrigger.getTrigger());
		values.put(REGION_TYPE_COL, geotrigger.getRegionType());
		values.put(DATE_SENT_COL, sentTime);
		replace(GEOTRIGGERS_TABLE, values);
	}

	/**
	 * Sets when the sent notification of this match was opened.
	 */
	@Override
	public void setOpened(final String matchId, final long time) {
		// A match id with no row updates nothing and reports nothing.
		updateTime(NOTIFICATIONS_TABLE, DATE_OPENED_COL, matchId, time);
	}

	/**
	 * Sets when the geotrigger of this match was handled.
	 */
	@Override
	public void setHandled(final String matchId, final long time) {
		updateTime(GEOTRIGGERS_TABLE, DATE_HANDLED_COL, matchId, time);
	}

	@Override
	public Optional<SentNotification> findSentNotification(final String matchId) {
		// match_id is the primary key, so at most one row comes back and get(0) is that row.
		final ArrayList<SentNotification> found = readNotifications(MATCH_ID_COL + " = ?", new String[]{matchId});
		if (found.isEmpty()) {
			return Absent.instance();
		}
		return new Present<>(found.get(0));
	}

	@Override
	public ArrayList<SentNotification> getSentNotifications() {
		// A null selection reads every row.
		return readNotifications(null, null);
	}

	@Override
	public ArrayList<Geotrigger> getSentGeotriggers() {
		final ArrayList<Geotrigger> geotriggers = new ArrayList<>();
		final SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			// The Geotrigger constructor takes columns by position, so this array's order is the
			// argument order; date_sent is used only for ordering.
			final Cursor cursor = db.query(GEOTRIGGERS_TABLE,
					new String[]{ID_COL, MATCH_ID_COL, NAME_COL, DATA_COL, TRIGGER_COL, REGION_TYPE_COL},
					null, null, null, null, NEWEST_FIRST);
			try {
				while (cursor.moveToNext()) {
					geotriggers.add(new Geotrigger(cursor.getString(0), cursor.getString(1),
							cursor.getString(2), cursor.getString(3), cursor.getString(4),
							cursor.getString(5)));
				}
			} finally {
				cursor.close();
			}
		} finally {
			db.close();
		}
		return geotriggers;
	}

	@Override
	public void clearSentNotifications() {
		deleteAll(NOTIFICATIONS_TABLE);
	}

	@Override
	public void clearSentGeotriggers() {
		deleteAll(GEOTRIGGERS_TABLE);
	}

	/**
	 * Shared by the single read and the full read; the trigger and region columns are not read
	 * into SentNotification.
	 */
	private ArrayList<SentNotification> readNotifications(final String selection, final String[] selectionArgs) {
		final ArrayList<SentNotification> notifications = new ArrayList<>();
		final SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			final Cursor cursor = db.query(NOTIFICATIONS_TABLE,
					new String[]{ID_COL, MATCH_ID_COL, MESSAGE_COL, DATA_COL, DATE_SENT_COL, DATE_OPENED_COL},
					selection, selectionArgs, null, null, NEWEST_FIRST);
			try {
				while (cursor.moveToNext()) {
					// Positions 4 and 5 are date_sent and date_opened, read as longs; an unopened
					// notification yields 0 for the last.
					notifications.add(new SentNotification(cursor.getString(0), cursor.getString(1),
							cursor.getString(2), cursor.getString(3), cursor.getLong(4),
							cursor.getLong(5)));
				}
			} finally {
				cursor.close();
			}
		} finally {
			db.close();
		}
		return notifications;
	}

	private void replace(final String table, final ContentValues values) {
		final SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			db.replace(table, null, values);
		} finally {
			db.close();
		}
	}

	private void updateTime(final String table, final String column, final String matchId, final long time) {
		final SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			final ContentValues values = new ContentValues();
			values.put(column, time);
			db.update(table, values, MATCH_ID_COL + " = ?", new String[]{matchId});
		} finally {
			db.close();
		}
	}

	/**
	 * A null where clause and null arguments delete every row of the table.
	 */
	private void deleteAll(final String table) {
		final SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			db.delete(table, null, null);
		} finally {
			db.close();
		}
	}
}
