package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.internal.model.Match;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * The rules shared by geofence and beacon matching.
 */
public final class BeaconMatcher {
    private BeaconMatcher() {
    }

    /**
     * Sorts a match that the device is in: an exit trigger is only entered (it fires on leaving),
     * one with dwelling minutes is delayed, any other fires at once.
     */
    public static void distribute(Match match, Set<Match> immediate, Set<Match> entered,
                                  Set<Match> delayed) {
        if (match.isExitTrigger()) {
            entered.add(match);
        } else if (match.getDwellingMinutes() > 0) {
            delayed.add(match);
        } else {
            immediate.add(match);
        }
    }

    /**
     * The matches in a fixed order, by id.
     */
    public static List<Match> toSortedList(Set<Match> matches) {
        List<Match> list = new ArrayList<>(matches);
        Collections.sort(list, new Comparator<Match>() {
            @Override
            public int compare(Match a, Match b) {
                return a.getId().compareTo(b.getId());
            }
        });
        return list;
    }
}
