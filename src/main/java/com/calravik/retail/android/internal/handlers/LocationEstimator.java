/*
 * Turns an optional location into a numeric estimate, with a separate default value.
 */
package com.calravik.retail.android.internal.handlers;

import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.util.Optional;

public interface LocationEstimator {
  double estimate(Optional<GeoPoint> location);

  double getDefault();
}
