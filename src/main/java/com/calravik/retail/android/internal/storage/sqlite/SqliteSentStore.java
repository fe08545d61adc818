package com.calravik.retail.android.internal.storage.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.data.Clock;
import com.calravik.retail.android.internal.data.SentStore;
import com.calravik.retail.android.internal.model.Match;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Sent, tracked and dwelling state of matches in three tables keyed by match id and kind
 * (is_beacon 0 or 1): "sent_matches" (sent and not left since), "tracked_matches" (inside an exit
 * region) and "stored_matches" (delayed matches with the time each was first seen). The pending
 * state is the pending flag of the notification and beacon tables. Every call opens and closes its
 * own database handle.
 */
public final class SqliteSentStore implements SentStore {
	static final String SENT_TABLE = "sent_matches";
	static final String TRACKED_TABLE = "tracked_matches";
	static final String STORED_TABLE = "stored_matches";
	static final String MATCH_ID_COL = "match_id";
	static final String IS_BEACON_COL = "is_beacon";
	private static final String FIRST_SEEN_COL = "first_seen";
	private static final String DWELLING_COL = "dwelling_minutes";

	private static final long MINUTE_MILLIS = 60_000L;

	private final DatabaseHelper databaseHelper;
	private final Clock clock;

	public SqliteSentStore(final DatabaseHelper databaseHelper, final Clock clock) {
		this.databaseHelper = databaseHelper;
		this.clock = clock;

		databaseHelper.addMigration(new SchemaMigration() {
			@Override
			public void create(final SQLiteDatabase db) {
				for (final String table : new String[]{SENT_TABLE, TRACKED_TABLE}) {
					db.execSQL("DROP TABLE IF EXISTS " + table + ";");
					db.execSQL("CREATE TABLE " + table + " ( " +
							MATCH_ID_COL + " TEXT NOT NULL, " +
							IS_BEACON_COL + " INTEGER NOT NULL, " +
							"PRIMARY KEY (" + MATCH_ID_COL + ", " + IS_BEACON_COL + "));");
				}
				db.execSQL("DROP TABLE IF EXISTS " + STORED_TABLE + ";");
				db.execSQL("CREATE TABLE " + STORED_TABLE + " ( " +
						MATCH_ID_COL + " TEXT NOT NULL, " +
						IS_BEACON_COL + " INTEGER NOT NULL, " +
						FIRST_SEEN_COL + " INTEGER NOT NULL, " +
						DWELLING_COL + " INTEGER NOT NULL, " +
						"PRIMARY KEY (" + MATCH_ID_COL + ", " + IS_BEACON_COL + "));");
			}

			@Override
			public void migrate(final SQLiteDatabase db, final int version) {
				// The tables are new in this schema version.
				create(db);
			}
		});
	}

	@Override
	public Set<String> getTracked(final boolean isBeacon) {
		final SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			return readIds(db, TRACKED_TABLE, isBeacon);
		} finally {
			db.close();
		}
	}

	/**
	 * Replaces the tracked ids of this kind.
	 */
	@Override
	public void setTracked(final Set<String> ids, final boolean isBeacon) {
		final SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			db.beginTransaction();
			try {
				db.delete(TRACKED_TABLE, IS_BEACON_COL + " = ?", kindArgs(isBeacon));
				for (final String id : ids) {
					insertId(db, TRACKED_TABLE, id, isBeacon);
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
	 * Returns the given matches whose ids are in the sent set of this kind, and forgets the sent
	 * ids of this kind that are not among the given matches.
	 */
	@Override
	public Set<Match> getAlreadySent(final Set<? extends Match> matches, final boolean isBeacon) {
		final Set<String> givenIds = new HashSet<>();
		for (final Match match : matches) {
			givenIds.add(match.getId());
		}

		final Set<String> sentIds;
		final SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			db.beginTransaction();
			try {
				sentIds = readIds(db, SENT_TABLE, isBeacon);
				for (final String sentId : sentIds) {
					if (!givenIds.contains(sentId)) {
						db.delete(SENT_TABLE, MATCH_ID_COL + " = ? AND " + IS_BEACON_COL + " = ?",
								new String[]{sentId, kindArg(isBeacon)});
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} finally {
			db.close();
		}

		final Set<Match> alreadySent = new HashSet<>();
		for (final Match match : matches) {
			if (sentIds.contains(match.getId())) {
				alreadySent.add(match);
			}
		}
		return alreadySent;
	}

	/**
	 * Keeps each given match with the time it was first seen and its dwelling minutes; a match
	 * stored already keeps its first seen time. Stored matches of this kind not given are dropped.
	 */
	@Override
	public void storeMatches(final Set<Match> matches, final boolean isBeacon) {
		final long now = clock.now().getTime();
		final Set<String> givenIds = new HashSet<>();
		final SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			db.beginTransaction();
			try {
				for (final Match match : matches) {
					givenIds.add(match.getId());
					final ContentValues values = new ContentValues();
					values.put(MATCH_ID_COL, match.getId());
					values.put(IS_BEACON_COL, isBeacon ? 1 : 0);
					values.put(FIRST_SEEN_COL, now);
					values.put(DWELLING_COL, match.getDwellingMinutes());
					db.insertWithOnConflict(STORED_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
				}
				for (final String storedId : readIds(db, STORED_TABLE, isBeacon)) {
					if (!givenIds.contains(storedId)) {
						db.delete(STORED_TABLE, MATCH_ID_COL + " = ? AND " + IS_BEACON_COL + " = ?",
								new String[]{storedId, kindArg(isBeacon)});
					}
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
	 * Ids of the stored matches of this kind first seen at least their dwelling minutes ago.
	 */
	@Override
	public Set<String> getStoredIds(final boolean isBeacon) {
		final long now = clock.now().getTime();
		final Set<String> ids = new HashSet<>();
		final SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			final Cursor cursor = db.query(
					STORED_TABLE,
					new String[]{MATCH_ID_COL, FIRST_SEEN_COL, DWELLING_COL},
					IS_BEACON_COL + " = ?",
					kindArgs(isBeacon),
					null,
					null,
					null);
			try {
				while (cursor.moveToNext()) {
					if (cursor.getLong(1) + cursor.getLong(2) * MINUTE_MILLIS <= now) {
						ids.add(cursor.getString(0));
					}
				}
			} finally {
				cursor.close();
			}
		} finally {
			db.close();
		}
		return ids;
	}

	@Override
	public void markSent(final String id, final boolean isBeacon) {
		final SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			insertId(db, SENT_TABLE, id, isBeacon);
		} finally {
			db.close();
		}
	}

	/**
	 * Records the given ids as sent geofences.
	 */
	@Override
	public void markFavsSent(final List<String> favs) {
		if (favs.isEmpty()) {
			return;
		}
		final SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			db.beginTransaction();
			try {
				for (final String fav : favs) {
					insertId(db, SENT_TABLE, fav, false);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} finally {
			db.close();
		}
	}

	@Override
	public Set<String> getMatched() {
		final SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			return readIds(db, SENT_TABLE, false);
		} finally {
			db.close();
		}
	}

	/**
	 * Ids whose pending flag is set in the notification or beacon table.
	 */
	@Override
	public Set<String> getPending() {
		final Set<String> ids = new HashSet<>();
		final SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			readPending(db, SqliteNotificationStore.NOTIFICATIONS_TABLE, SqliteNotificationStore.ID_COL,
					SqliteNotificationStore.PENDING_COL, ids);
			readPending(db, SqliteBeaconStore.BEACONS_TABLE, SqliteBeaconStore.ID_COL,
					SqliteBeaconStore.PENDING_COL, ids);
		} finally {
			db.close();
		}
		return ids;
	}

	private static void readPending(final SQLiteDatabase db, final String table, final String idCol,
			final String pendingCol, final Set<String> ids) {
		// The table belongs to another store, which may not be registered on this database.
		if (!DatabaseHelper.tableExists(db, table)) {
			return;
		}
		final Cursor cursor = db.query(table, new String[]{idCol}, pendingCol + " = ?",
				new String[]{"1"}, null, null, null);
		try {
			while (cursor.moveToNext()) {
				ids.add(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
	}

	private static Set<String> readIds(final SQLiteDatabase db, final String table, final boolean isBeacon) {
		final Set<String> ids = new HashSet<>();
		final Cursor cursor = db.query(table, new String[]{MATCH_ID_COL}, IS_BEACON_COL + " = ?",
				kindArgs(isBeacon), null, null, null);
		try {
			while (cursor.moveToNext()) {
				ids.add(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		return ids;
	}

	private static void insertId(final SQLiteDatabase db, final String table, final String id, final boolean isBeacon) {
		final ContentValues values = new ContentValues();
		values.put(MATCH_ID_COL, id);
		values.put(IS_BEACON_COL, isBeacon ? 1 : 0);
		db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	private static String kindArg(final boolean isBeacon) {
		return isBeacon ? "1" : "0";
	}

	private static String[] kindArgs(final boolean isBeacon) {
		return new String[]{kindArg(isBeacon)};
	}
}
