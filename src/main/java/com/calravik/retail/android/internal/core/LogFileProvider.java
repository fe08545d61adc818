package com.calravik.retail.android.internal.core;

import android.content.Context;

import java.io.File;

public final class LogFileProvider {
    public LogFileProvider(Context context) {
        throw new UnsupportedOperationException("TODO");
    }

    public File getLogFile() {
        throw new UnsupportedOperationException("TODO");
    }
}
