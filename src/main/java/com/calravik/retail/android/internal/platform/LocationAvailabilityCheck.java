/*
 * A single yes-or-no query on whether location is available.
 */
package com.calravik.retail.android.internal.platform;

public interface LocationAvailabilityCheck {
    boolean isLocationAvailable();
}
