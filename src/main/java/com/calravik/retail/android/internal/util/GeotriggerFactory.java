package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.internal.model.Match;

/**
 * Builds the geotriggers the app's handler sees, one per match.
 */
public final class GeotriggerFactory {
    /**
     * A geotrigger with the match's id, name, data, trigger ("enter" or "exit") and region type,
     * under a new match id, as NotificationFactory makes it.
     */
    public Geotrigger create(Match match, String installId) {
        return new Geotrigger(match.getId(), NotificationFactory.newMatchId(installId), match.getName(),
                match.getData(), match.isExitTrigger() ? "exit" : "enter", match.getRegionType());
    }

    /**
     * True for what the app's handler sent back that cannot be a geotrigger: a null entry, or one
     * without an id or a match id.
     */
    public boolean isIgnored(Geotrigger geotrigger) {
        return geotrigger == null || geotrigger.getId() == null || geotrigger.getMatchId() == null;
    }
}
