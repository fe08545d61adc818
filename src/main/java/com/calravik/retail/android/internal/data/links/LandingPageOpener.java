package com.calravik.retail.android.internal.data.links;

import android.content.Context;
import android.net.Uri;

public final class LandingPageOpener {
    public LandingPageOpener(Context context) {
        throw new UnsupportedOperationException("TODO");
    }

    public void open(Uri uri) {
        throw new UnsupportedOperationException("TODO");
    }
}
