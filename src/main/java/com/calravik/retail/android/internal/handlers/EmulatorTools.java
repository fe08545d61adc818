package com.calravik.retail.android.internal.handlers;

import android.content.Context;

import com.calravik.retail.android.internal.storage.SettingsStore;
import com.calravik.retail.android.internal.util.Log;

/**
 * Makes the SDK behave as it should on an emulator, where fixes come only from a simulated GPS.
 */
public final class EmulatorTools {
    private final Context context;
    private final SettingsStore settings;

    public EmulatorTools(Context context, SettingsStore settings) {
        this.context = context;
        this.settings = settings;
    }

    /**
     * Marks the SDK as running on an emulator, so one-off location requests ask for high accuracy.
     */
    public void enable() {
        settings.setRunningOnEmulator(true);
        Log.log(context, "EmulatorTools", "Emulator testing enabled: using high accuracy locations.");
    }
}
