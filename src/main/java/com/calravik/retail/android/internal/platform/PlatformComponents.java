/*
 * Gathers the device services the SDK uses. Beacon monitoring, the push listener and the Play
 * Services version come as Optional; the other services are returned directly.
 */
package com.calravik.retail.android.internal.platform;

import com.calravik.retail.android.internal.MatchingService;
import com.calravik.retail.android.internal.util.Optional;

import java.util.Collection;

/**
 * The device services the SDK runs on.
 */
public interface PlatformComponents {
    Optional<Integer> getPlayServicesVersion();

    Optional<BeaconService> getBeaconMonitor();

    JobScheduler getJobScheduler();

    LocationTrigger getLocationTrigger();

    Monitor getGeofenceMonitor();

    Optional<ListenerAcceptor> getListenerAcceptor();

    /**
     * Every component typed as MatchingService, which LocationTrigger and Monitor both extend.
     */
    Collection<MatchingService> getAllComponents();

    LocationAvailabilityCheck getLocationAvailability();

    LocationDao getFusedLocation();
}
