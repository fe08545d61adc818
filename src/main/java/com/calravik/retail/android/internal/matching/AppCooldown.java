package com.calravik.retail.android.internal.matching;

import com.calravik.retail.android.internal.data.Clock;
import com.calravik.retail.android.internal.storage.SettingsStore;
import com.calravik.retail.android.internal.util.Optional;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Helper class that contains static methods for dealing with app-wide cooldown information.
 */
public final class AppCooldown {
    /**
     * Returns whether the app level cooldown after the last sent notification is still running.
     */
    public static boolean isAppCooldownActive(SettingsStore settings, Clock clock, int cooldownPeriod) {
        // A zero or negative period turns the cooldown off.
        if (cooldownPeriod <= 0) {
            return false;
        }

        Optional<Long> timestamp = settings.getLastSentTime();

        if (timestamp.isEmpty()) {
            return false;
        }

        // Compare now vs. (last notification + minimumInterval)
        Calendar after = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        after.setTimeInMillis(timestamp.get());

        Calendar now = clock.calendarNow();

        // A last sent time later than now, for example after the clock moved back, never blocks.
        if (after.after(now)) {
            return false;
        }

        // Example: a last send at 12:00:00 with a period of 60 is active until 12:01:00,
        // exclusive.
        after.add(Calendar.SECOND, cooldownPeriod);

        return after.after(now);
    }
}
