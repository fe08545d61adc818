package com.calravik.retail.android.internal.data;

import com.calravik.retail.android.internal.model.Event;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * The queue of tracked events that the sync sends to the server.
 */
public interface EventTracker {
    void track(String type, Date time);

    void track(String type, Date time, Map<String, String> data);

    Set<Event> getEvents();

    void removeEvents(Set<Event> events);

    /**
     * Drops the oldest events beyond the server's maximum event count.
     */
    void flush();
}
