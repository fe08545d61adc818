// Stand-in for the Play Services Nearby MessageFilter, because the on-device service is missing
// here.
package com.google.android.gms.nearby.messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class MessageFilter {
    private final List<UUID> iBeaconUuids;

    private MessageFilter(List<UUID> iBeaconUuids) {
        this.iBeaconUuids = Collections.unmodifiableList(new ArrayList<>(iBeaconUuids));
    }

    /** The proximity UUIDs this filter takes in. */
    public List<UUID> getIBeaconUuids() {
        return iBeaconUuids;
    }

    public static final class Builder {
        private final List<UUID> uuids = new ArrayList<>();

        /** A null major or minor matches any value; this stand-in keeps only the UUID. */
        public Builder includeIBeaconIds(UUID proximityUuid, Short major, Short minor) {
            uuids.add(proximityUuid);
            return this;
        }

        public MessageFilter build() {
            return new MessageFilter(uuids);
        }
    }
}
