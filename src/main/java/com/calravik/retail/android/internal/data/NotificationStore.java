package com.calravik.retail.android.internal.data;

import com.calravik.retail.android.internal.model.GeofenceRegion;
import com.calravik.retail.android.internal.model.Match;
import com.calravik.retail.android.internal.util.Optional;

import java.util.List;
import java.util.Set;

/**
 * The stored geofence notifications.
 */
public interface NotificationStore {
    /**
     * With activeOnly, only those whose timespans hold now.
     */
    Set<GeofenceRegion> getNotifications(boolean activeOnly);

    int getCount();

    /**
     * Adds or replaces by id.
     */
    void save(List<GeofenceRegion> notifications);

    /**
     * Returns how many were deleted.
     */
    int delete(String id);

    void setPending(String id, boolean pending);

    Optional<Match> findMatch(String id);
}
