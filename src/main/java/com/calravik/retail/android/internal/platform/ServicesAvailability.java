/*
 * A single yes-or-no query on whether the services are available.
 */
package com.calravik.retail.android.internal.platform;

public interface ServicesAvailability {
    boolean isAvailable();
}
