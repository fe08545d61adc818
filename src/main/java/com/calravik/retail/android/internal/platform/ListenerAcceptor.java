package com.calravik.retail.android.internal.platform;

import com.calravik.retail.android.internal.services.PayloadHandler;

/**
 * Keeps the push subscription for a token and hands pushes to the listener.
 */
public interface ListenerAcceptor {
    void refreshToken(String token);

    void setListener(PayloadHandler listener);
}
