package com.calravik.retail.android.internal.data;

import java.util.Calendar;
import java.util.Date;

public interface Clock {
    Date now();

    /**
     * Now as a UTC calendar.
     */
    Calendar calendarNow();
}
