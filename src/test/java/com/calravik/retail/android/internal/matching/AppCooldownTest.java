/*
 * Checks AppCooldown.isAppCooldownActive against a real SqliteSettingsStore on its own database
 * and a clock fixed at NOW, moving only the last sent time between checks.
 */
package com.calravik.retail.android.internal.matching;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.calravik.retail.android.internal.data.Clock;
import com.calravik.retail.android.internal.storage.sqlite.DatabaseHelper;
import com.calravik.retail.android.internal.storage.sqlite.SqliteSettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The app level cooldown after the last sent notification, on the real settings store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppCooldownTest {
    private static final long NOW = 1_700_000_000_000L;

    @Test
    public void cooldownRunsForThePeriodAfterTheLastSend() {
        Application app = RuntimeEnvironment.getApplication();
        SqliteSettingsStore settings = new SqliteSettingsStore(
                new DatabaseHelper(app, "cooldown.db"), enabled -> { }, app, "cooldown");
        // Both now and calendarNow give NOW, the calendar in UTC, so results do not depend on the
        // machine's time.
        Clock clock = new Clock() {
            @Override
            public Date now() {
                return new Date(NOW);
            }

            @Override
            public Calendar calendarNow() {
                Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                now.setTimeInMillis(NOW);
                return now;
            }
        };

        // No send recorded yet: the cooldown is inactive.
        assertFalse(AppCooldown.isAppCooldownActive(settings, clock, 60));
        settings.setLastSentTime(NOW - 59_000);
        // Sent 59 s before NOW with a 60 s period: active.
        assertTrue(AppCooldown.isAppCooldownActive(settings, clock, 60));
        // With a period of 0 the same send leaves it inactive.
        assertFalse(AppCooldown.isAppCooldownActive(settings, clock, 0));
        settings.setLastSentTime(NOW - 60_000);
        // Exactly 60 s before: inactive, so the end of the period is excluded.
        assertFalse(AppCooldown.isAppCooldownActive(settings, clock, 60));
        settings.setLastSentTime(NOW + 1_000);
        // A send 1 s in the future also counts as inactive.
        assertFalse(AppCooldown.isAppCooldownActive(settings, clock, 60));
    }
}
