/*
 * Reacts to beacon enter and exit events by finding the stored beacons they refer to and passing
 * the resulting matches that are still due to the notifier. Entered beacons go through
 * BeaconMatcher.distribute into three sets, and the delayed set only comes back through the
 * notifier's store. Exit matches come from comparing this call's entered matches with the
 * exit-tracked ids in the sent store, and every call rewrites those ids. Matches already sent are
 * dropped, and nothing is sent while the app level cooldown runs.
 */
package com.calravik.retail.android.internal.matching;

import android.content.Context;

import com.calravik.retail.android.internal.data.BeaconSource;
import com.calravik.retail.android.internal.data.Clock;
import com.calravik.retail.android.internal.data.SentStore;
import com.calravik.retail.android.internal.storage.SettingsStore;
import com.calravik.retail.android.internal.engine.BeaconEventHandler;
import com.calravik.retail.android.internal.handlers.Notifier;
import com.calravik.retail.android.internal.model.Beacon;
import com.calravik.retail.android.internal.model.BeaconEvent;
import com.calravik.retail.android.internal.model.Match;
import com.calravik.retail.android.internal.util.BeaconMatcher;
import com.calravik.retail.android.internal.util.Log2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Matches beacon enter and exit events against the stored beacons and hands the resulting matches to the notifier.
 */
public final class BasicMatchingService implements BeaconEventHandler {
    private final BeaconSource beacons;
    private final SentStore sentStore;
    private final Clock clock;
    private final Context context;
    private final SettingsStore settings;
    private final Notifier notifier;

    public BasicMatchingService(
            BeaconSource beacons,
            SentStore sentStore,
            Clock clock,
            SettingsStore settings,
            Notifier notifier,
            Context context
    ) {
        this.beacons = beacons;
        this.sentStore = sentStore;
        this.clock = clock;
        this.context = context;
        this.settings = settings;
        this.notifier = notifier;
    }

    /**
     * Returns the exit matches for ids that were entered on the last call but are not among the
     * current entered matches. Only matches flagged as exit triggers are kept. The stored
     * entered-id set then holds the current ones and the earlier ones not exited in this call
     * (events only tell of beacons found or lost), so a given leave produces its exit once.
     */
    private List<Match> pickExitedMatches(Set<? extends Match> enteredBeaconMatches, Set<? extends Match> exitBeaconMatches){
        // Starts from the ids tracked under the exit flag in the sent store. Any id entered again
        // in this call is removed below, so it cannot produce an exit.
        Set<String> exits = new HashSet<String>(sentStore.getTracked(true));
        Set<String> entered = new HashSet<String>();

        for(Match match : enteredBeaconMatches){
            exits.remove(match.getId());
            entered.add(match.getId());
        }

        List<Match> ret = new ArrayList<Match>();

        // Each remaining id is looked up among the exited matches by id. A match not flagged as an
        // exit trigger still counts as lost but gives no exit match.
        for(String id : exits){
            for(Match match : exitBeaconMatches){
                if(match.getId().equals(id) && match.isExitTrigger()){
                    ret.add(match);
                }
            }
        }

        // A beacon entered earlier and not lost in this call is still in range.
        for(Match match : exitBeaconMatches){
            exits.remove(match.getId());
        }
        // Example: tracked {A, B, C}, entered now {A}, exited {B}. Exits becomes {B, C}, and B is
        // returned if it is an exit trigger. Exits then drops B, so the stored set is {A, C}.
        entered.addAll(exits);

        // The tracked set is replaced on every call, so the next call compares against this
        // result.
        sentStore.setTracked(entered, true);

        return ret;
    }

    @Override
    public final void onBeaconsChanged(final Collection<BeaconEvent> entered, final Collection<BeaconEvent> exited) {
        // A missing cooldown period is read as 0, which turns off the app level cooldown check
        // below.
        int deliveryInterval = settings.getCooldownPeriod().getOrElse(0);

        Log2.debug(context, "BasicMatchingService", "Found %d beacons entered, %s exited", entered.size(), exited.size());
        Log2.debug(context, "BasicMatchingService", "Checking for beacon matches.");

        Set<Beacon> storedBeacons = this.beacons.getBeacons();

        Set<Match> beaconMatches = new HashSet<Match>();
        Set<Match> enteredBeaconMatches = new HashSet<Match>();
        Set<Match> delayedBeaconMatches = new HashSet<Match>();
        Set<Beacon> exitedBeacons = new HashSet<Beacon>();

        // A beacon matching both an entered and an exited event is treated as entered only. One
        // matching neither is ignored.
        for(Beacon beacon : storedBeacons) {

            if(isBeaconInRegion(beacon, entered)) {
                BeaconMatcher.distribute(beacon, beaconMatches, enteredBeaconMatches, delayedBeaconMatches);
            }
            else if(isBeaconInRegion(beacon, exited)){
                exitedBeacons.add(beacon);
            }
        }

        Set<Match> exitBeaconMatches = new HashSet<Match>();
        // Exited beacons are passed where matches are expected, so Beacon is a Match type here.
        exitBeaconMatches.addAll(pickExitedMatches(enteredBeaconMatches, exitedBeacons));

        // Delayed matches are handed to the notifier's store, and only the ones it returns join
        // the matches to send.
        Set<Match> storedNotifications = notifier.filterByStore(delayedBeaconMatches, true);
        beaconMatches.addAll(exitBeaconMatches);
        beaconMatches.addAll(storedNotifications);

        // Matches the sent store reports as already sent are removed, so a repeated event does not
        // resend them.
        Set<Match> filteredBeaconMatches = sentStore.getAlreadySent(beaconMatches, true);
        beaconMatches.removeAll(filteredBeaconMatches);

        // The cooldown is checked only after matching, so exit tracking above is still updated
        // while the cooldown runs.
        boolean appMinIntervalActive = AppCooldown.isAppCooldownActive(settings, clock, deliveryInterval);

        if(!beaconMatches.isEmpty() && appMinIntervalActive){
            Log2.debug(context, "BasicMatchingService", "Not showing notifications, because of app level cooldown.");
        }
        else if(!beaconMatches.isEmpty()){
            // The delivery interval is passed on so the notifier can limit how many matches it
            // delivers directly.
            List<Match> matches = BeaconMatcher.toSortedList(beaconMatches);

            notifier.sendMatches(deliveryInterval, matches);
        }
    }

    /**
     * A beacon matches an event when the majors are equal and the beacon either has no minor or
     * its minor equals the event's. Example: a beacon with major 5 and no minor matches event (5,
     * 12); with minor 7 it does not.
     */
    private static boolean isBeaconInRegion(Beacon beacon, Collection<BeaconEvent> regionEvents){
        boolean beaconFoundJustNow = false;

        for(BeaconEvent beaconEvent : regionEvents) {
            int regionEventMajor = beaconEvent.major;
            int regionEventMinor = beaconEvent.minor;

            if(beacon.major == regionEventMajor && (beacon.minor.isEmpty() || beacon.minor.get() == regionEventMinor)) {
                beaconFoundJustNow = true;

                break;
            }
        }
        return beaconFoundJustNow;
    }
}
