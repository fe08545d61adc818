/*
 * Declares one callback, onConfigured, that receives a BeaconCallbacks instance.
 */
package com.calravik.retail.android.internal.matching;

import com.calravik.retail.android.internal.BeaconCallbacks;

public interface ConfigReceiver {
    void onConfigured(BeaconCallbacks callbacks);
}
