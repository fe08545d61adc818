/*
 * Holds a beacon notification's matching key (uuid, major and an optional minor) beside the shared
 * Match fields; the region type is always "beacon" rather than read from input.
 */
package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.util.Optional;

import java.util.List;

/**
 * A beacon notification: matches the beacons of uuid with this major and, when given, this minor.
 */
public final class Beacon extends Match {
    /**
     * Kept as a String, while BeaconEvent holds a java.util.UUID.
     */
    public final String uuid;
    public final int major;
    /**
     * Absent means any minor under this uuid and major matches.
     */
    public final Optional<Integer> minor;

    public Beacon(String id, String uuid, int major, Optional<Integer> minor, String message,
                  String data, String name, boolean onExit, int dwellingMinutes,
                  int cooldownSeconds, String handlerType, String campaignId, List<String> tags) {
        super(id, message, data, name, onExit, dwellingMinutes, cooldownSeconds, handlerType,
                "beacon", campaignId, tags);
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    @Override
    public String toString() {
        // An absent minor prints as null, e.g. Beacon(b1 <uuid> 12/null).
        return "Beacon(" + getId() + " " + uuid + " " + major + "/" + minor.getOrElse(null) + ")";
    }
}
