package com.calravik.retail.android.internal.core.debug;

import android.content.Context;

import com.calravik.retail.android.internal.storage.SettingsStore;
import com.calravik.retail.android.internal.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Turns on the SDK's debug state and its debug log.
 */
public final class DebugTools {
    private final Context context;
    private final SettingsStore settings;

    public DebugTools(Context context, SettingsStore settings) {
        this.context = context;
        this.settings = settings;
    }

    /**
     * Stores the debug state and creates the debug log file, so every later message is written to
     * it; the first line marks the start of the log.
     */
    public void activate() {
        settings.setDebugState(true);
        File file = Log.getLogFile(context);
        try {
            file.createNewFile();
        } catch (IOException e) {
            Log.warn(context, "DebugTools", "Failed to create the debug log", e);
            return;
        }
        Log.log(context, "DebugTools", "Debug log activated.");
    }
}
