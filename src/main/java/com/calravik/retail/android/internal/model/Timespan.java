package com.calravik.retail.android.internal.model;

import java.util.Date;

/**
 * A period in which a notification is active; a missing start or end leaves that side open.
 */
public final class Timespan {
    public final Date start;
    public final Date end;

    public Timespan(Date start, Date end) {
        this.start = start;
        this.end = end;
    }

    public boolean contains(Date time) {
        return (start == null || !time.before(start)) && (end == null || time.before(end));
    }
}
