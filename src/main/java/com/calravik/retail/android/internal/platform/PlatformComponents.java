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

    LocationTrigger getLocationDao();

    Monitor getActivityDao();

    Optional<ListenerAcceptor> getRegionDao();

    Collection<MatchingService> getAllComponents();

    LocationAvailabilityCheck getScheduler();

    LocationDao getFusedLocation();
}
