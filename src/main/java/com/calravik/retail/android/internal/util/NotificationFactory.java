package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.model.Match;

import java.util.UUID;

/**
 * Builds the notifications the app's filter sees and the SDK shows, one per match.
 */
public final class NotificationFactory {
    /**
     * A notification with the match's id, message, data, trigger ("enter" or "exit") and region type,
     * under a new match id: the install id (when known) and a random UUID, so each sending is
     * told apart in events and the action log.
     */
    public FilterableNotification create(Match match, String installId, int minuteDistanceMin, int hourDistanceMin) {
        // The two distance limits have no writer and no use in a notification; they are accepted and ignored.
        return new FilterableNotification(match.getId(), newMatchId(installId), match.getMessage(),
                match.getData(), match.isExitTrigger() ? "exit" : "enter", match.getRegionType());
    }

    /**
     * True for what the app's filter sent back that cannot be a notification: a null entry, or one
     * without an id or a match id.
     */
    public boolean isIgnored(FilterableNotification notification) {
        return notification == null || notification.getId() == null || notification.getMatchId() == null;
    }

    static String newMatchId(String installId) {
        String uuid = UUID.randomUUID().toString();
        return installId == null ? uuid : installId + "-" + uuid;
    }
}
