package com.calravik.retail.android.internal.handlers;

/**
 * Reports the app, device and location state when it changed.
 */
public interface StateCallbacks {
    void reportState();
}
