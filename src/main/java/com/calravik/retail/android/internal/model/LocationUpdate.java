package com.calravik.retail.android.internal.model;

/**
 * A position sent to the server with a data request.
 */
public interface LocationUpdate {
    double getLatitude();

    double getLongitude();
}
