// Stand-in for the Play Services Nearby entry point, because the on-device service is missing here.
package com.google.android.gms.nearby;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.nearby.messages.Messages;
import com.google.android.gms.nearby.messages.MessagesOptions;
import com.google.android.gms.nearby.messages.MessagesRecorder;

public final class Nearby {
    public static final Api<MessagesOptions> MESSAGES_API = new Api<>("Nearby.MESSAGES_API");
    public static final Messages Messages = new MessagesRecorder();

    private Nearby() {
    }
}
