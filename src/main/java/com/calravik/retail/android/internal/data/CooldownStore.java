package com.calravik.retail.android.internal.data;

import com.calravik.retail.android.internal.matching.Cleanable;

import java.util.Date;

/**
 * Remembers notification clicks, so a repeated click is not counted again.
 */
public interface CooldownStore extends Cleanable {
    boolean wasClicked(String notificationId, Date now);

    void setClicked(String notificationId, Date now);
}
