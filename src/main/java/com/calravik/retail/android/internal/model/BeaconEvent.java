/*
 * A value for one detected beacon identity. Two events are equal when uuid, major and minor all
 * match, so a set of them holds each beacon once however often it was seen.
 */
package com.calravik.retail.android.internal.model;

import java.util.Objects;
import java.util.UUID;

/**
 * One beacon seen or lost.
 */
public final class BeaconEvent {
    public final UUID uuid;
    public final int major;
    /**
     * Always a concrete minor, unlike Beacon's optional one.
     */
    public final int minor;

    public BeaconEvent(UUID uuid, int major, int minor) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BeaconEvent)) {
            return false;
        }
        BeaconEvent other = (BeaconEvent) o;
        return Objects.equals(uuid, other.uuid) && major == other.major && minor == other.minor;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid, major, minor);
    }

    @Override
    public String toString() {
        return uuid + " " + major + "/" + minor;
    }
}
