package com.calravik.retail.android.internal.storage;

import com.calravik.retail.android.internal.model.GeoPoint;

/**
 * The locations the SDK obtained.
 */
public interface LocationStore {
    void save(GeoPoint location);
}
