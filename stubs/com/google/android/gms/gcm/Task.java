// Stand-in for the Play Services GCM Task (base of PeriodicTask and OneoffTask), because the
// on-device service is missing here.
package com.google.android.gms.gcm;

public abstract class Task {
    private final String tag;
    private final Class<? extends GcmTaskService> serviceClass;
    private final boolean persisted;
    private final boolean updateCurrent;
    private final int requiredNetwork;
    private final boolean requiresCharging;

    /**
     * Copies the builder's values without checks; Play Services rejects a task built with no tag
     * or no service, while here nulls pass through.
     */
    Task(Builder<?> b) {
        tag = b.tag;
        serviceClass = b.serviceClass;
        persisted = b.persisted;
        updateCurrent = b.updateCurrent;
        requiredNetwork = b.requiredNetwork;
        requiresCharging = b.requiresCharging;
    }

    public String getTag() {
        return tag;
    }

    public String getServiceName() {
        return serviceClass == null ? null : serviceClass.getName();
    }

    public Class<? extends GcmTaskService> getServiceClass() {
        return serviceClass;
    }

    public boolean isPersisted() {
        return persisted;
    }

    public boolean isUpdateCurrent() {
        return updateCurrent;
    }

    public int getRequiredNetwork() {
        return requiredNetwork;
    }

    public boolean getRequiresCharging() {
        return requiresCharging;
    }

    /** Setters shared by the task builders; B is the concrete builder, so calls chain. */
    public abstract static class Builder<B extends Builder<B>> {
        String tag;
        Class<? extends GcmTaskService> serviceClass;
        boolean persisted;
        boolean updateCurrent;
        int requiredNetwork;
        boolean requiresCharging;

        abstract B self();

        public B setTag(String tag) {
            this.tag = tag;
            return self();
        }

        public B setService(Class<? extends GcmTaskService> serviceClass) {
            this.serviceClass = serviceClass;
            return self();
        }

        public B setPersisted(boolean persisted) {
            this.persisted = persisted;
            return self();
        }

        public B setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return self();
        }

        public B setRequiredNetwork(int requiredNetwork) {
            this.requiredNetwork = requiredNetwork;
            return self();
        }

        public B setRequiresCharging(boolean requiresCharging) {
            this.requiresCharging = requiresCharging;
            return self();
        }
    }
}
