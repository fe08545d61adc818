package com.calravik.retail.android.internal.handlers;

import com.calravik.retail.android.internal.model.Match;

import java.util.List;
import java.util.Set;

/**
 * Delivers matches as notifications or geotriggers.
 */
public interface Notifier {
    /**
     * Stores delayed matches and returns those whose dwell time has passed.
     */
    Set<Match> filterByStore(Set<Match> matches, boolean isBeacon);

    void sendMatches(int deliveryInterval, List<Match> matches);

    void resetAll();
}
