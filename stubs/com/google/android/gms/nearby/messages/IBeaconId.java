// Stand-in for the Play Services Nearby IBeaconId, because the on-device service is missing here.
package com.google.android.gms.nearby.messages;

import java.nio.ByteBuffer;
import java.util.UUID;

public final class IBeaconId {
    private final UUID proximityUuid;
    private final short major;
    private final short minor;

    public IBeaconId(UUID proximityUuid, short major, short minor) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
    }

    /** Reads the 20-byte form that toMessage() writes. */
    public static IBeaconId from(Message message) {
        // Reads any content of 20 or more bytes with no message type check, which Play Services
        // makes; shorter content throws BufferUnderflowException.
        ByteBuffer buffer = ByteBuffer.wrap(message.getContent());
        UUID uuid = new UUID(buffer.getLong(), buffer.getLong());
        return new IBeaconId(uuid, buffer.getShort(), buffer.getShort());
    }

    public Message toMessage() {
        return new Message(ByteBuffer.allocate(20)
                .putLong(proximityUuid.getMostSignificantBits())
                .putLong(proximityUuid.getLeastSignificantBits())
                .putShort(major).putShort(minor).array());
    }

    public UUID getProximityUuid() {
        return proximityUuid;
    }

    public short getMajor() {
        return major;
    }

    public short getMinor() {
        return minor;
    }
}
