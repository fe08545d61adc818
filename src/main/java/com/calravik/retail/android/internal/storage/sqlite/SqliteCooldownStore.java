package com.calravik.retail.android.internal.storage.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.data.CooldownStore;

import java.util.Date;

/**
 * The clicked notifications, one row each in the "clicks" table with the time of the first click.
 * Every call opens and closes its own database handle.
 */
public final class SqliteCooldownStore implements CooldownStore {
	static final String CLICKS_TABLE = "clicks";
	private static final String NOTIFICATION_ID_COL = "notification_id";
	private static final String CLICKED_AT_COL = "clicked_at";

	private final DatabaseHelper databaseHelper;

	public SqliteCooldownStore(final DatabaseHelper databaseHelper) {
		this.databaseHelper = databaseHelper;

		databaseHelper.addMigration(new SchemaMigration() {
			@Override
			public void create(final SQLiteDatabase db) {
				db.execSQL("DROP TABLE IF EXISTS " + CLICKS_TABLE + ";");
				db.execSQL("CREATE TABLE " + CLICKS_TABLE + " ( " +
						NOTIFICATION_ID_COL + " TEXT PRIMARY KEY, " +
						CLICKED_AT_COL + " INTEGER);");
			}

			@Override
			public void migrate(final SQLiteDatabase db, final int version) {
				// The table is new in this schema version.
				create(db);
			}
		});
	}

	/**
	 * Whether a click of this notification is stored.
	 */
	@Override
	public boolean wasClicked(final String notificationId, final Date now) {
		final SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			final Cursor cursor = db.query(CLICKS_TABLE, new String[]{NOTIFICATION_ID_COL},
					NOTIFICATION_ID_COL + " = ?", new String[]{notificationId}, null, null, null);
			try {
				return cursor.moveToFirst();
			} finally {
				cursor.close();
			}
		} finally {
			db.close();
		}
	}

	/**
	 * Stores a click of this notification; the first click's time stays.
	 */
	@Override
	public void setClicked(final String notificationId, final Date now) {
		final SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			final ContentValues values = new ContentValues();
			values.put(NOTIFICATION_ID_COL, notificationId);
			values.put(CLICKED_AT_COL, now.getTime());
			db.insertWithOnConflict(CLICKS_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		} finally {
			db.close();
		}
	}

	@Override
	public void clear() {
		final SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			db.delete(CLICKS_TABLE, null, null);
		} finally {
			db.close();
		}
	}
}
