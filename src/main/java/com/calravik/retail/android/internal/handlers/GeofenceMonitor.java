package com.calravik.retail.android.internal.handlers;

import com.calravik.retail.android.internal.BeaconCallbacks;
import com.calravik.retail.android.internal.model.GeoPoint;
import com.calravik.retail.android.internal.model.push.PushPayload;

/**
 * Syncs tracked events, and the notifications near a point, with the server.
 */
public interface GeofenceMonitor {
  void requestDataIfNeeded(GeoPoint point, Callback callback);

  void syncIfNeeded(Callback callback);

  boolean applyQuickSync(PushPayload payload);

  void start(Callback listener, BeaconCallbacks callbacks);

  int getCount();

  /**
   * Reports whether the request succeeded.
   */
  interface Callback {
    void onResult(boolean success);
  }
}
