package com.calravik.retail.android;

import android.content.Context;

public final class Plot {
    private Plot() {
    }

    public static void init(Context context) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void enable() {
        throw new UnsupportedOperationException("TODO");
    }

    public static void setStringSegmentationProperty(String key, String value) {
        throw new UnsupportedOperationException("TODO");
    }
}
