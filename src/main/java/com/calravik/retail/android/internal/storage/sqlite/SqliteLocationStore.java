/*
 * Saves each location as a row holding latitude, longitude, accuracy and the wall-clock time of
 * the save. After every insert, it trims the table to the 100 rows with the highest ids. The
 * constructor registers the table's schema with the DatabaseHelper as a migration. This class only
 * writes rows; nothing here reads them back.
 */
package com.calravik.retail.android.internal.storage.sqlite;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.storage.LocationStore;

/**
 * The locations the SDK obtained, with the time each was saved, in the "locations" table. Only the
 * newest MAX_LOCATIONS rows are kept. Every call opens and closes its own database handle.
 */
public final class SqliteLocationStore implements LocationStore {
	static final String LOCATIONS_TABLE = "locations";
	private static final String ID_COL = "_id";
	private static final String LATITUDE_COL = "latitude";
	private static final String LONGITUDE_COL = "longitude";
	private static final String ACCURACY_COL = "accuracy";
	private static final String TIME_COL = "time";

	private static final int MAX_LOCATIONS = 100;

	private final DatabaseHelper databaseHelper;

	public SqliteLocationStore(final DatabaseHelper databaseHelper) {
		this.databaseHelper = databaseHelper;

		// Both create and migrate drop and recreate the table, discarding all saved locations.
		databaseHelper.addMigration(new SchemaMigration() {
			@Override
			public void create(final SQLiteDatabase db) {
				db.execSQL("DROP TABLE IF EXISTS " + LOCATIONS_TABLE + ";");
				db.execSQL("CREATE TABLE " + LOCATIONS_TABLE + " ( " +
						ID_COL + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
						LATITUDE_COL + " REAL NOT NULL, " +
						LONGITUDE_COL + " REAL NOT NULL, " +
						ACCURACY_COL + " REAL, " +
						TIME_COL + " INTEGER NOT NULL);");
			}

			@Override
			public void migrate(final SQLiteDatabase db, final int version) {
				// The table is new in this schema version.
				create(db);
			}
		});
	}

	@Override
	public void save(final GeoPoint location) {
		final ContentValues values = new ContentValues();
		values.put(LATITUDE_COL, location.getLatitude());
		values.put(LONGITUDE_COL, location.getLongitude());
		values.put(ACCURACY_COL, location.accuracy);
		// The stored time is when save runs, taken from System.currentTimeMillis, not a time
		// carried by the GeoPoint.
		values.put(TIME_COL, System.currentTimeMillis());

		final SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			db.insert(LOCATIONS_TABLE, null, values);
			// The trim runs after the insert, so the new row counts toward the limit. With
			// AUTOINCREMENT the highest ids are the newest rows, so the 101st save deletes the row
			// with the lowest id.
			db.execSQL("DELETE FROM " + LOCATIONS_TABLE + " WHERE " + ID_COL + " NOT IN (SELECT " + ID_COL +
					" FROM " + LOCATIONS_TABLE + " ORDER BY " + ID_COL + " DESC LIMIT ?);",
					new Object[]{MAX_LOCATIONS});
		} finally {
			db.close();
		}
	}
}
