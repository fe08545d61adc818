/*
 * Answers whether the calling process or the app itself holds fine location permission. It asks
 * the context it keeps on every call, so a grant made later is seen.
 */
package com.calravik.retail.android.internal.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells whether the app holds the fine location permission.
 */
public final class PermissionChecker {
    private final Context context;

    public PermissionChecker(Context context) {
        this.context = context;
    }

    public boolean isGranted() {
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }
}
