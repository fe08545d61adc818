/*
 * Answers both Clock calls from the system clock at the moment of the call.
 */
package com.calravik.retail.android.internal.data;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The device's wall clock.
 */
public final class DeviceClock implements Clock {
    @Override
    public Date now() {
        return new Date();
    }

    @Override
    public Calendar calendarNow() {
        // Fixed to UTC, whatever the device's own time zone.
        return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }
}
