package com.calravik.retail.android.internal.handlers;

import com.calravik.retail.android.internal.BeaconCallbacks;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.payload.PushPayload;

/**
 * Manages monitored geofences around a point.
 */
public interface GeofenceMonitor {
  void monitor(GeoPoint point, Callback callback);

  void stop(Callback callback);

  boolean canHandle(PushPayload p);

  void start(Callback listener, BeaconCallbacks intHandler);

  int getCount();

  /**
   * Reports whether the request succeeded.
   */
  interface Callback {
    void onComplete(boolean success);
  }
}
