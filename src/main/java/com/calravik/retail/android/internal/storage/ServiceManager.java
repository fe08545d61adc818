package com.calravik.retail.android.internal.storage;

/**
 * Switches the SDK's own background components on or off with the service.
 */
public interface ServiceManager {
    void setServiceEnabled(boolean enabled);
}
