package com.calravik.retail.android.internal.platform;

/**
 * Answers one-off location requests.
 */
public interface LocationDao {
    void requestLocation(LocationResultListener listener);
}
