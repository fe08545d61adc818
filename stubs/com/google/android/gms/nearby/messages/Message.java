// Stand-in for the Play Services Nearby Message, because the on-device service is missing here.
package com.google.android.gms.nearby.messages;

/** Holds a message's bytes; for an iBeacon: 16 bytes UUID, 2 bytes major, 2 bytes minor. */
public final class Message {
    private final byte[] content;

    public Message(byte[] content) {
        this.content = content.clone();
    }

    public byte[] getContent() {
        return content.clone();
    }
}
