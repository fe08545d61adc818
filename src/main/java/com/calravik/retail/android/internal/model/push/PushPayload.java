/*
 * Carries a parsed Quick Sync push as four independent optionals. As PushPayloadParser builds it,
 * each field is Absent when its key was missing and Present, possibly empty, otherwise.
 */
package com.calravik.retail.android.internal.model.push;

import com.calravik.retail.android.internal.model.Beacon;
import com.calravik.retail.android.internal.model.GeofenceRegion;
import com.calravik.retail.android.internal.util.Optional;

import java.util.List;

/**
 * A Quick Sync push: notifications and beacons to add, and ids of those to remove.
 */
public final class PushPayload {
    /**
     * Geofence notifications to add, in the form NotificationJson.parseGeofences gives.
     */
    public final Optional<List<GeofenceRegion>> notifications;
    public final Optional<List<Beacon>> beacons;
    /**
     * Ids only, as strings; nothing here checks them against stored notifications.
     */
    public final Optional<List<String>> removedNotifications;
    public final Optional<List<String>> removedBeacons;

    public PushPayload(Optional<List<GeofenceRegion>> notifications, Optional<List<Beacon>> beacons,
                       Optional<List<String>> removedNotifications, Optional<List<String>> removedBeacons) {
        this.notifications = notifications;
        this.beacons = beacons;
        this.removedNotifications = removedNotifications;
        this.removedBeacons = removedBeacons;
    }
}
