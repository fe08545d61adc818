package com.calravik.retail.android.internal.data;

import com.calravik.retail.android.internal.model.Match;

import java.util.List;
import java.util.Set;

/**
 * Sent, tracked (inside an exit region), dwelling and pending state of geofence and beacon
 * matches; isBeacon picks the kind.
 */
public interface SentStore {
    Set<String> getTracked(boolean isBeacon);

    void setTracked(Set<String> ids, boolean isBeacon);

    /**
     * Returns the given matches that were sent already. Sent ids not among the given matches are
     * forgotten, so leaving and coming back sends again.
     */
    Set<Match> getAlreadySent(Set<? extends Match> matches, boolean isBeacon);

    /**
     * Keeps the delayed matches with the time each was first seen; stored ones not given again
     * are dropped.
     */
    void storeMatches(Set<Match> matches, boolean isBeacon);

    /**
     * Ids of the stored matches whose dwelling minutes have passed.
     */
    Set<String> getStoredIds(boolean isBeacon);

    void markSent(String id, boolean isBeacon);

    void markFavsSent(List<String> favs);

    /**
     * Ids of the geofences sent and not left since.
     */
    Set<String> getMatched();

    /**
     * Ids of the notifications waiting for the app's filter or handler.
     */
    Set<String> getPending();
}
