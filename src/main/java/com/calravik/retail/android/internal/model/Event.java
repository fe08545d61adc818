/*
 * A queued tracked event whose identity is only its queue row id. equals and hashCode ignore type,
 * time and data, so two events with the same id count as one in sets even if their contents
 * differ.
 */
package com.calravik.retail.android.internal.model;

import java.util.Date;
import java.util.Map;

/**
 * A tracked event waiting in the queue; id is its row in the queue.
 */
public final class Event {
    public final long id;
    public final String type;
    public final Date time;
    public final Map<String, String> data;

    public Event(long id, String type, Date time, Map<String, String> data) {
        this.id = id;
        this.type = type;
        this.time = time;
        this.data = data;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Event && ((Event) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        // Needs a non-null time, or this throws.
        return type + "@" + time.getTime() + data;
    }
}
