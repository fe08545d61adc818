/*
 * Keeps one last-sent time per action id in a SQLite table whose schema the constructor registers
 * as a migration on the DatabaseHelper. setLastSent writes with replace, so the action_id primary
 * key leaves at most one row per action and a later write overwrites an earlier one. getLastSent
 * reads that row back as Present or Absent, and clear empties the table. Each method opens the
 * database, does its work and closes the handle in a finally block, so no handle is held between
 * calls.
 */
package com.calravik.retail.android.internal.storage.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.data.EventStore;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;

/**
 * The last send time of each trigger action, one row each in the "trigger_actions" table. Every
 * call opens and closes its own database handle.
 */
public final class SqliteEventStore implements EventStore {
	static final String TRIGGER_ACTIONS_TABLE = "trigger_actions";
	private static final String ACTION_ID_COL = "action_id";
	private static final String LAST_SENT_COL = "last_sent";

	private final DatabaseHelper databaseHelper;

	public SqliteEventStore(final DatabaseHelper databaseHelper) {
		this.databaseHelper = databaseHelper;

		// Both create and migrate drop and recreate the table, so running either discards every
		// stored send time.
		databaseHelper.addMigration(new SchemaMigration() {
			@Override
			public void create(final SQLiteDatabase db) {
				db.execSQL("DROP TABLE IF EXISTS " + TRIGGER_ACTIONS_TABLE + ";");
				db.execSQL("CREATE TABLE " + TRIGGER_ACTIONS_TABLE + " ( " +
						ACTION_ID_COL + " TEXT PRIMARY KEY, " +
						LAST_SENT_COL + " INTEGER NOT NULL);");
			}

			@Override
			public void migrate(final SQLiteDatabase db, final int version) {
				// The table is new in this schema version.
				create(db);
			}
		});
	}

	@Override
	public Optional<Long> getLastSent(final String actionId) {
		final SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			// The id is bound as a selection argument. Because action_id is the primary key, at
			// most one row can match, and only the first is read.
			final Cursor cursor = db.query(TRIGGER_ACTIONS_TABLE, new String[]{LAST_SENT_COL},
					ACTION_ID_COL + " = ?", new String[]{actionId}, null, null, null);
			try {
				if (cursor.moveToFirst()) {
					return new Present<>(cursor.getLong(0));
				}
				return Absent.instance();
			} finally {
				cursor.close();
			}
		} finally {
			// The inner finally runs first, so the cursor is closed before its database.
			db.close();
		}
	}

	@Override
	public void setLastSent(final String actionId, final long time) {
		final SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			final ContentValues values = new ContentValues();
			values.put(ACTION_ID_COL, actionId);
			values.put(LAST_SENT_COL, time);
			// replace inserts a new row, or deletes the row with the same action_id and then
			// inserts. Calling it twice for one action keeps only the later time.
			db.replace(TRIGGER_ACTIONS_TABLE, null, values);
		} finally {
			db.close();
		}
	}

	@Override
	public void clear() {
		final SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			// A null where clause deletes every row.
			db.delete(TRIGGER_ACTIONS_TABLE, null, null);
		} finally {
			db.close();
		}
	}
}
