// Stand-in for the Play Services Nearby MessageListener, because the on-device service is missing
// here.
package com.google.android.gms.nearby.messages;

public abstract class MessageListener {
    public void onFound(Message message) {
    }

    public void onLost(Message message) {
    }
}
