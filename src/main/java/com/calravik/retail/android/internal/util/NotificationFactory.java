package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.model.Match;

public final class NotificationFactory {
    public FilterableNotification create(Match match, String installId, int minuteDistanceMin, int hourDistanceMin) {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean isIgnored(FilterableNotification notification) {
        throw new UnsupportedOperationException("TODO");
    }
}
