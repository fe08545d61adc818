package com.calravik.retail.android.internal;

import android.content.Intent;

import java.util.Collection;

/**
 * A part of the SDK that handles the intents whose actions getActions lists.
 */
public interface MatchingService {
    Collection<String> getActions();

    void handleIntent(Intent intent, BeaconCallbacks callbacks);
}
