package com.calravik.retail.android.internal.data.links;

import android.content.Context;

public final class AppLinkOpener {
    public AppLinkOpener(Context context) {
        throw new UnsupportedOperationException("TODO");
    }

    public void open(String link) {
        throw new UnsupportedOperationException("TODO");
    }
}
