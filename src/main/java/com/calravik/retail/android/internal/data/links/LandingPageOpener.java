/*
 * Starts a view activity for the given address from the stored context.
 */
package com.calravik.retail.android.internal.data.links;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a tapped landing page notification's address in a browser.
 */
public final class LandingPageOpener {
    private final Context context;

    public LandingPageOpener(Context context) {
        this.context = context;
    }

    public void open(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Starting an activity from a context that is not an activity requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Throws ActivityNotFoundException when no installed app handles the address.
        context.startActivity(intent);
    }
}
