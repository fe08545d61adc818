/*
 * Lists, saves, removes and clears the stored beacon notifications, marks one pending by id, and
 * looks up its match.
 */
package com.calravik.retail.android.internal.data;

import com.calravik.retail.android.internal.model.Beacon;
import com.calravik.retail.android.internal.model.Match;
import com.calravik.retail.android.internal.util.Optional;

import java.util.List;
import java.util.Set;

/**
 * The stored beacon notifications.
 */
public interface BeaconSource {
    Set<Beacon> getBeacons();

    /**
     * Adds or replaces by id.
     */
    void save(List<Beacon> beacons);

    void remove(String id);

    void clear();

    void setPending(String id, boolean pending);

    /**
     * Empty when nothing matches the id.
     */
    Optional<Match> findMatch(String id);
}
