/*
 * Robolectric tests of the SQLite stores. The first test migrates a schema-version-3 database and
 * legacy SharedPreferences into SqliteSettingsStore, then checks that the values survive a reopen.
 * The second drives SqliteSentStore with a hand-advanced clock. A stored match must come back only
 * after enough time has passed, only for the flag it was stored under, and must drop out once a
 * later store call leaves it out.
 */
package com.calravik.retail.android.internal.storage.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.data.Clock;
import com.calravik.retail.android.internal.model.Beacon;
import com.calravik.retail.android.internal.model.Match;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Present;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * A plain Application, so the SDK's own start does not share the database or preferences.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SqliteStoresTest {
	/**
	 * Each test names its own database file ("legacy.db", "sent.db"), so the stores in one test
	 * never read rows written by the other.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void migratesOlderDatabaseWithPreferencesAndPersists() {
		// A database from before the SQLite settings: schema version 3.
		final SQLiteDatabase old = app.openOrCreateDatabase("legacy.db", Context.MODE_PRIVATE, null);
		// Closing right after setting the version hands the file to DatabaseHelper, which then
		// finds an older schema to upgrade when the store is built.
		old.setVersion(3);
		old.close();
		final SharedPreferences prefs = app.getSharedPreferences("legacy", Context.MODE_PRIVATE);
		// commit() writes synchronously, so these three legacy keys are already on disk when the
		// store's constructor looks for them.
		prefs.edit().putString("PLOT_DEVICE_ID", "device-1").putInt("PLOT_COOLDOWN_PERIOD", 300)
				.putBoolean("PLOT_SERVICE_ENABLED", true).commit();

		// The callback records each enabled value the store reports. Exactly one true is expected,
		// raised while the legacy PLOT_SERVICE_ENABLED flag is carried over.
		final List<Boolean> serviceCalls = new ArrayList<>();
		final SqliteSettingsStore store = new SqliteSettingsStore(
				new DatabaseHelper(app, "legacy.db"), serviceCalls::add, app, "legacy");

		assertEquals(new Present<>("device-1"), store.getDeviceId());
		assertEquals(new Present<>(300), store.getCooldownPeriod());
		assertEquals(new Present<>(true), store.getServiceEnabled());
		assertEquals(Collections.singletonList(true), serviceCalls);
		// The migration is expected to empty the legacy preferences. Because of that, the reopened
		// store reads only the database and does not fire the callback again.
		assertTrue(prefs.getAll().isEmpty());

		store.setPublicKey("token");
		final SqliteSettingsStore reopened = new SqliteSettingsStore(
				new DatabaseHelper(app, "legacy.db"), serviceCalls::add, app, "legacy");
		assertEquals(new Present<>("token"), reopened.getPublicKey());
		assertEquals(new Present<>("device-1"), reopened.getDeviceId());
		// The count is still 1 because reopening found no preferences left to migrate.
		assertEquals(1, serviceCalls.size());
	}

	@Test
	public void storedMatchComesBackOnlyAfterDwellingAndIsDroppedWhenNotGiven() {
		final TestClock clock = new TestClock();
		final SqliteSentStore sent = new SqliteSentStore(new DatabaseHelper(app, "sent.db"), clock);
		final Set<Match> matches = Collections.<Match>singleton(new Beacon("b1", "uuid", 1,
				Absent.<Integer>instance(), "msg", null, "name", false, 5, 0, null, null, null));

		sent.storeMatches(matches, true);
		// Four minutes after the first store call the match is not yet returned. Only at five
		// minutes in total does "b1" appear.
		clock.time += 4 * 60_000L;
		sent.storeMatches(matches, true);
		assertTrue(sent.getStoredIds(true).isEmpty());

		clock.time += 60_000L;
		sent.storeMatches(matches, true);
		assertEquals(Collections.singleton("b1"), sent.getStoredIds(true));
		// "b1" was stored under true, so asking with false yields nothing.
		assertTrue(sent.getStoredIds(false).isEmpty());

		// Passing an empty set with the same flag removes every id stored under it.
		sent.storeMatches(Collections.<Match>emptySet(), true);
		assertTrue(sent.getStoredIds(true).isEmpty());
	}

	/**
	 * Every call reads the same mutable time field, starting at 1,000,000 ms, so now() and
	 * calendarNow() always agree on the instant the test has advanced to.
	 */
	private static final class TestClock implements Clock {
		long time = 1_000_000L;

		@Override
		public Date now() {
			return new Date(time);
		}

		@Override
		public Calendar calendarNow() {
			final Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(time);
			return calendar;
		}
	}
}
