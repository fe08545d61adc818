package com.calravik.retail.android.internal.core.debug;

import android.content.Context;

import com.calravik.retail.android.internal.storage.SettingsStore;

public final class DebugTools {
    public DebugTools(Context context, SettingsStore settings) {
        throw new UnsupportedOperationException("TODO");
    }

    public void activate() {
        throw new UnsupportedOperationException("TODO");
    }
}
