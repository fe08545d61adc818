package com.calravik.retail.android.internal.util;

import android.content.Context;

public final class IntentActions {
    private IntentActions() {
    }

    public static String resolve(Context context, String suffix) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String resolveAuthority(Context context, String suffix) {
        throw new UnsupportedOperationException("TODO");
    }

    public static int countOpenReceivers(Context context) {
        throw new UnsupportedOperationException("TODO");
    }
}
