package com.calravik.retail.android.internal.events;

/**
 * Something that caches what matching reads, told to forget it.
 */
public interface MatchCache {
    void invalidate();
}
