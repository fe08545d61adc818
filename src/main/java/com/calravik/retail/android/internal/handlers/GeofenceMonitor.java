package com.calravik.retail.android.internal.handlers;

import com.calravik.retail.android.internal.BeaconCallbacks;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.push.PushPayload;

/**
 * Manages monitored geofences around a point.
 */
public interface GeofenceMonitor {
  void addListener(GeoPoint point, Callback callback);

  void syncIfNeeded(Callback callback);

  boolean isSupported(PushPayload p);

  void start(Callback listener, BeaconCallbacks intHandler);

  int getCount();

  /**
   * Reports whether the request succeeded.
   */
  interface Callback {
    void onResult(boolean success);
  }
}
