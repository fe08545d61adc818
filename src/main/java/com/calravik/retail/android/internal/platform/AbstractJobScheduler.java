package com.calravik.retail.android.internal.platform;

/**
 * A JobScheduler whose jobs run through jobHandler.
 */
public abstract class AbstractJobScheduler implements JobScheduler {
    public JobHandler jobHandler;
}
