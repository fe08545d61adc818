package com.calravik.retail.android.internal.storage.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's one SQLite database. Stores register their schema with addMigration in their
 * constructor; nothing touches the file until the first openDatabase, which opens it and runs the
 * registered migrations with the schema version stored on the device (PRAGMA user_version): a new
 * database (version 0) gets create of each migration, an older version gets migrate with that
 * version, and the current version is stored after they ran.
 *
 * <p>Callers share one open handle, counted by reference: each openDatabase acquires a
 * reference and the caller's close releases it, so one caller's close never closes the database
 * under another; the last close really closes it, and the next openDatabase opens it again. A migration may call back into openDatabase on the same thread (the settings
 * migration writes through the store); it gets the same handle, so it joins the migration's
 * transaction instead of waiting for it.
 */
public final class DatabaseHelper {
	/**
	 * The schema version stored after the migrations ran. SqliteSettingsStore migrates below 5 and
	 * below 12.
	 */
	static final int DATABASE_VERSION = 12;

	private final Context context;
	private final String name;
	private final List<SchemaMigration> pendingMigrations = new ArrayList<>();

	private SQLiteDatabase database;
	/**
	 * The version stored on the device when this helper first opened the database; a migration
	 * registered after that first open still runs against it.
	 */
	private Integer storedVersion;
	private boolean migrating;

	public DatabaseHelper(final Context context, final String name) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.name = name;
	}

	/**
	 * Registers a store's schema. It runs on the next openDatabase, not here.
	 */
	public synchronized void addMigration(final SchemaMigration migration) {
		pendingMigrations.add(migration);
	}

	/**
	 * Returns the shared handle with one reference for the caller, who closes it when done. Runs
	 * the pending migrations first, except when called from inside one.
	 */
	public synchronized SQLiteDatabase openDatabase() {
		if (!acquire(database)) {
			// The freshly opened handle's one reference is the caller's.
			database = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
			if (storedVersion == null) {
				storedVersion = database.getVersion();
			}
		}

		if (!migrating && !pendingMigrations.isEmpty()) {
			try {
				runMigrations(database);
			} catch (RuntimeException e) {
				database.close();
				throw e;
			}
		}
		return database;
	}

	/**
	 * Takes one more reference on the shared handle, unless the last caller already closed it.
	 */
	private static boolean acquire(final SQLiteDatabase db) {
		if (db == null) {
			return false;
		}
		try {
			db.acquireReference();
			return true;
		} catch (IllegalStateException e) {
			// Its references were all released: the database is closed.
			return false;
		}
	}

	private void runMigrations(final SQLiteDatabase db) {
		final List<SchemaMigration> migrations = new ArrayList<>(pendingMigrations);
		final int version = storedVersion;

		migrating = true;
		db.beginTransaction();
		try {
			for (final SchemaMigration migration : migrations) {
				if (version == 0 || version > DATABASE_VERSION) {
					// A new database, or one written by a newer schema that this code cannot read.
					migration.create(db);
				} else if (version < DATABASE_VERSION) {
					migration.migrate(db, version);
				}
			}
			if (db.getVersion() != DATABASE_VERSION) {
				db.setVersion(DATABASE_VERSION);
			}
			db.setTransactionSuccessful();
		} finally {
			try {
				db.endTransaction();
			} finally {
				migrating = false;
			}
		}
		// Dropped only once committed; after a failure they all run again on the next open.
		pendingMigrations.removeAll(migrations);
	}

	/**
	 * Deletes rows of a table that another store owns. A table that store never created on this
	 * database has no rows to delete.
	 */
	void deleteRows(final String table, final String whereClause, final String[] whereArgs) {
		final SQLiteDatabase db = openDatabase();
		try {
			if (tableExists(db, table)) {
				db.delete(table, whereClause, whereArgs);
			}
		} finally {
			db.close();
		}
	}

	static boolean tableExists(final SQLiteDatabase db, final String table) {
		final Cursor cursor = db.rawQuery(
				"SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?",
				new String[]{table});
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}
}
