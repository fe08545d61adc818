package com.calravik.retail.android.internal.data;

/**
 * The id of this install of the SDK.
 */
public interface ClientStore {
    String getInstallId();
}
