package com.calravik.retail.android.internal.data;

import com.calravik.retail.android.internal.matching.Cleanable;
import com.calravik.retail.android.internal.util.Optional;

/**
 * Last send time of each trigger action.
 */
public interface EventStore extends Cleanable {
    Optional<Long> getLastSent(String actionId);

    void setLastSent(String actionId, long time);
}
