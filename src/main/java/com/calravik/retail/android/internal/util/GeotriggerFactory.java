package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.internal.model.Match;

public final class GeotriggerFactory {
    public Geotrigger create(Match match, String installId) {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean isIgnored(Geotrigger geotrigger) {
        throw new UnsupportedOperationException("TODO");
    }
}
