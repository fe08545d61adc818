package com.calravik.retail.android.internal.core;

/**
 * The outcome of the last exit-mode match, answered to status queries.
 */
public final class StatusHolder {
    public volatile String status;
}
