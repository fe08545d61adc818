package com.calravik.retail.android.internal.data.links;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a tapped app link notification's link: inside this app when one of its activities handles
 * the link, otherwise in whatever app handles it.
 */
public final class AppLinkOpener {
    private final Context context;

    public AppLinkOpener(Context context) {
        this.context = context;
    }

    public void open(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage(context.getPackageName());
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setPackage(null);
        }
        context.startActivity(intent);
    }
}
