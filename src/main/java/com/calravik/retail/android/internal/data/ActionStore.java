/*
 * Records sent notifications and geotriggers with their send times, marks notifications opened or
 * handled by match id, and reads or clears each list.
 */
package com.calravik.retail.android.internal.data;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.util.Optional;

import java.util.ArrayList;

/**
 * The log of sent notifications and geotriggers, keyed by match id.
 */
public interface ActionStore {
    void addNotification(FilterableNotification notification, long sentTime);

    void addGeotrigger(Geotrigger geotrigger, long sentTime);

    void setOpened(String matchId, long time);

    void setHandled(String matchId, long time);

    /**
     * Empty when no sent notification has that match id.
     */
    Optional<SentNotification> findSentNotification(String matchId);

    ArrayList<SentNotification> getSentNotifications();

    ArrayList<Geotrigger> getSentGeotriggers();

    /**
     * Clears only notifications; geotriggers have their own clear.
     */
    void clearSentNotifications();

    void clearSentGeotriggers();
}
