// Stand-in for the Play Services GCM PeriodicTask, because the on-device service is missing here.
package com.google.android.gms.gcm;

/** Period and flex are in seconds. */
public final class PeriodicTask extends Task {
    private final long period;
    private final long flex;

    private PeriodicTask(PeriodicTask.Builder b) {
        super(b);
        period = b.period;
        flex = b.flex;
    }

    public long getPeriod() {
        return period;
    }

    public long getFlex() {
        return flex;
    }

    @Override
    public String toString() {
        return "PeriodicTask{" + getTag() + " period=" + period + " flex=" + flex + "}";
    }

    public static final class Builder extends Task.Builder<PeriodicTask.Builder> {
        private long period;
        private long flex;

        @Override
        PeriodicTask.Builder self() {
            return this;
        }

        public PeriodicTask.Builder setPeriod(long seconds) {
            period = seconds;
            return this;
        }

        public PeriodicTask.Builder setFlex(long seconds) {
            flex = seconds;
            return this;
        }

        /**
         * Build checks nothing here, whereas the Play Services builder throws when setPeriod was
         * never called; an unset flex stays 0.
         */
        public PeriodicTask build() {
            return new PeriodicTask(this);
        }
    }
}
