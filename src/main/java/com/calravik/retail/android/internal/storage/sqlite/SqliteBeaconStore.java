/*
 * Stores beacon notifications in SQLite and reports changes to them. save, remove and clear each
 * read the current set and write inside one transaction on the same handle, commit and close. They
 * then call notifyChanged, which reads the new set through getBeacons and passes both sets to the
 * listener. setPending and findMatch touch a single row by id and tell the listener nothing. The
 * table is registered as a migration with DatabaseHelper at construction and made on its next
 * openDatabase.
 */
package com.calravik.retail.android.internal.storage.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.data.BeaconSource;
import com.calravik.retail.android.internal.model.Beacon;
import com.calravik.retail.android.internal.model.Match;
import com.calravik.retail.android.internal.services.beacons.BeaconChangeListener;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The beacon notifications, one row each in the "beacons" table; a missing minor is SQL NULL and
 * tags are JSON text. After save, remove and clear the change listener is told the new and the old
 * set. Every call opens and closes its own database handle.
 */
public final class SqliteBeaconStore implements BeaconSource {
	static final String BEACONS_TABLE = "beacons";
	static final String ID_COL = "id";
	/**
	 * 1 while the notification waits for the app's filter or handler. Also read by SqliteSentStore.
	 */
	static final String PENDING_COL = "pending";

	private static final String UUID_COL = "uuid";
	private static final String MAJOR_COL = "major";
	private static final String MINOR_COL = "minor";
	private static final String MESSAGE_COL = "message";
	private static final String DATA_COL = "data";
	private static final String NAME_COL = "name";
	private static final String ON_EXIT_COL = "on_exit";
	private static final String DWELLING_COL = "dwelling_minutes";
	private static final String COOLDOWN_COL = "cooldown_seconds";
	private static final String HANDLER_TYPE_COL = "handler_type";
	private static final String CAMPAIGN_ID_COL = "campaign_id";
	private static final String TAGS_COL = "tags";

	private final DatabaseHelper databaseHelper;
	/**
	 * volatile, so a listener set on one thread is seen by a thread running save or a delete.
	 */
	private volatile BeaconChangeListener changeListener;

	public SqliteBeaconStore(final DatabaseHelper databaseHelper) {
		this.databaseHelper = databaseHelper;

		databaseHelper.addMigration(new SchemaMigration() {
			@Override
			public void create(final SQLiteDatabase db) {
				db.execSQL("DROP TABLE IF EXISTS " + BEACONS_TABLE + ";");
				// pending defaults to 0, so a row inserted by save starts not pending.
				db.execSQL("CREATE TABLE " + BEACONS_TABLE + " ( " +
						ID_COL + " TEXT PRIMARY KEY, " +
						UUID_COL + " TEXT, " +
						MAJOR_COL + " INTEGER, " +
						MINOR_COL + " INTEGER, " +
						MESSAGE_COL + " TEXT, " +
						DATA_COL + " TEXT, " +
						NAME_COL + " TEXT, " +
						ON_EXIT_COL + " INTEGER, " +
						DWELLING_COL + " INTEGER, " +
						COOLDOWN_COL + " INTEGER, " +
						HANDLER_TYPE_COL + " TEXT, " +
						CAMPAIGN_ID_COL + " TEXT, " +
						TAGS_COL + " TEXT, " +
						PENDING_COL + " INTEGER NOT NULL DEFAULT 0);");
			}

			// Any stored version below 12 drops the table and recreates it empty.
			@Override
			public void migrate(final SQLiteDatabase db, final int version) {
				// The table is new in this schema version; the beacons are synced again.
				create(db);
			}
		});
	}

	/**
	 * The listener told after each save, remove and clear; null for none.
	 */
	public void setChangeListener(final BeaconChangeListener listener) {
		this.changeListener = listener;
	}

	@Override
	public Set<Beacon> getBeacons() {
		final SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			return readBeacons(db);
		} finally {
			db.close();
		}
	}

	/**
	 * Takes an open handle so that save and deleteAndNotify can read the old set inside their own
	 * transaction.
	 */
	private static Set<Beacon> readBeacons(final SQLiteDatabase db) {
		final Set<Beacon> beacons = new HashSet<>();
		final Cursor cursor = db.query(BEACONS_TABLE, null, null, null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				beacons.add(fromCursor(cursor));
			}
		} finally {
			cursor.close();
		}
		return beacons;
	}

	/**
	 * Adds or replaces by id. A replaced beacon keeps its pending flag.
	 */
	@Override
	public void save(final List<Beacon> beacons) {
		final Set<Beacon> oldBeacons;
		final SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			db.beginTransaction();
			try {
				// Read inside the transaction, so the old set is the state just before these
				// writes.
				oldBeacons = readBeacons(db);
				for (final Beacon beacon : beacons) {
					final ContentValues values = toValues(beacon);
					// Update first and insert only when no row had this id: toValues has no
					// pending column, so an existing row keeps its flag, whereas a replace would
					// reset it to 0. For ids a and b where only a is stored, a is updated and b is
					// inserted.
					if (db.update(BEACONS_TABLE, values, ID_COL + " = ?", new String[]{beacon.getId()}) == 0) {
						db.insert(BEACONS_TABLE, null, values);
					}
				}
				// If any write throws, endTransaction rolls back every write of this call, and the
				// exception skips notifyChanged.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} finally {
			db.close();
		}
		// Called after commit and close, so the listener reads committed rows; it runs even when
		// nothing changed, as with an empty list, and then gets two sets with the same rows.
		notifyChanged(oldBeacons);
	}

	@Override
	public void remove(final String id) {
		deleteAndNotify(ID_COL + " = ?", new String[]{id});
	}

	@Override
	public void clear() {
		deleteAndNotify(null, null);
	}

	/**
	 * A null where clause, as clear passes, deletes every row; removing an id that has no row
	 * still notifies.
	 */
	private void deleteAndNotify(final String whereClause, final String[] whereArgs) {
		final Set<Beacon> oldBeacons;
		final SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			db.beginTransaction();
			try {
				oldBeacons = readBeacons(db);
				db.delete(BEACONS_TABLE, whereClause, whereArgs);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} finally {
			db.close();
		}
		notifyChanged(oldBeacons);
	}

	private void notifyChanged(final Set<Beacon> oldBeacons) {
		// A local copy, so a setChangeListener(null) from another thread between the check and the
		// call cannot null it.
		final BeaconChangeListener listener = changeListener;
		if (listener != null) {
			// The new set is read through getBeacons on a fresh handle, after this call's own
			// handle is closed.
			listener.onBeaconsChanged(getBeacons(), oldBeacons);
		}
	}

	@Override
	public void setPending(final String id, final boolean pending) {
		final SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			final ContentValues values = new ContentValues();
			values.put(PENDING_COL, pending ? 1 : 0);
			// No listener call; an id with no row updates nothing.
			db.update(BEACONS_TABLE, values, ID_COL + " = ?", new String[]{id});
		} finally {
			db.close();
		}
	}

	@Override
	public Optional<Match> findMatch(final String id) {
		final SQLiteDatabase db = databaseHelper.openDatabase();
		try {
			// id is the primary key, so moveToFirst finds the only row if there is one.
			final Cursor cursor = db.query(BEACONS_TABLE, null, ID_COL + " = ?", new String[]{id}, null, null, null);
			try {
				if (cursor.moveToFirst()) {
					return new Present<Match>(fromCursor(cursor));
				}
				return Absent.instance();
			} finally {
				cursor.close();
			}
		} finally {
			db.close();
		}
	}

	private static ContentValues toValues(final Beacon beacon) {
		final ContentValues values = new ContentValues();
		values.put(ID_COL, beacon.getId());
		values.put(UUID_COL, beacon.uuid);
		values.put(MAJOR_COL, beacon.major);
		// An absent minor is stored as NULL, which fromCursor turns back into Absent.
		if (beacon.minor.isEmpty()) {
			values.putNull(MINOR_COL);
		} else {
			values.put(MINOR_COL, beacon.minor.get());
		}
		values.put(MESSAGE_COL, beacon.getMessage());
		values.put(DATA_COL, beacon.getData());
		values.put(NAME_COL, beacon.getName());
		values.put(ON_EXIT_COL, beacon.isExitTrigger() ? 1 : 0);
		values.put(DWELLING_COL, beacon.getDwellingMinutes());
		values.put(COOLDOWN_COL, beacon.getCooldownSeconds());
		values.put(HANDLER_TYPE_COL, beacon.getHandlerType());
		values.put(CAMPAIGN_ID_COL, beacon.getCampaignId());
		// Tags go through SqliteNotificationStore's encodeTags and come back through its
		// decodeTags in fromCursor.
		values.put(TAGS_COL, SqliteNotificationStore.encodeTags(beacon.getTags()));
		return values;
	}

	private static Beacon fromCursor(final Cursor cursor) {
		// Columns are found by name because readBeacons and findMatch query every column, and
		// getColumnIndexOrThrow throws on a missing one; the pending column is not read into the
		// Beacon.
		final int minorIndex = cursor.getColumnIndexOrThrow(MINOR_COL);
		// isNull is checked first because getInt alone would not tell a NULL minor from a stored
		// 0.
		final Optional<Integer> minor = cursor.isNull(minorIndex)
				? Absent.<Integer>instance()
				: new Present<>(cursor.getInt(minorIndex));
		return new Beacon(
				cursor.getString(cursor.getColumnIndexOrThrow(ID_COL)),
				cursor.getString(cursor.getColumnIndexOrThrow(UUID_COL)),
				cursor.getInt(cursor.getColumnIndexOrThrow(MAJOR_COL)),
				minor,
				cursor.getString(cursor.getColumnIndexOrThrow(MESSAGE_COL)),
				cursor.getString(cursor.getColumnIndexOrThrow(DATA_COL)),
				cursor.getString(cursor.getColumnIndexOrThrow(NAME_COL)),
				cursor.getInt(cursor.getColumnIndexOrThrow(ON_EXIT_COL)) != 0,
				cursor.getInt(cursor.getColumnIndexOrThrow(DWELLING_COL)),
				cursor.getInt(cursor.getColumnIndexOrThrow(COOLDOWN_COL)),
				cursor.getString(cursor.getColumnIndexOrThrow(HANDLER_TYPE_COL)),
				cursor.getString(cursor.getColumnIndexOrThrow(CAMPAIGN_ID_COL)),
				SqliteNotificationStore.decodeTags(cursor.getString(cursor.getColumnIndexOrThrow(TAGS_COL))));
	}
}
