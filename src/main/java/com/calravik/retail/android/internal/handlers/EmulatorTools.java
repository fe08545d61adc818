package com.calravik.retail.android.internal.handlers;

import android.content.Context;

import com.calravik.retail.android.internal.storage.SettingsStore;

public final class EmulatorTools {
    public EmulatorTools(Context context, SettingsStore settings) {
        throw new UnsupportedOperationException("TODO");
    }

    public void enable() {
        throw new UnsupportedOperationException("TODO");
    }
}
