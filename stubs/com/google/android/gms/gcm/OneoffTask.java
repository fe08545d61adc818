// Stand-in for the Play Services GCM OneoffTask, because the on-device service is missing here.
package com.google.android.gms.gcm;

/** The execution window is in seconds from scheduling. */
public final class OneoffTask extends Task {
    private final long windowStart;
    private final long windowEnd;

    private OneoffTask(OneoffTask.Builder b) {
        super(b);
        windowStart = b.windowStart;
        windowEnd = b.windowEnd;
    }

    public long getWindowStart() {
        return windowStart;
    }

    public long getWindowEnd() {
        return windowEnd;
    }

    @Override
    public String toString() {
        return "OneoffTask{" + getTag() + " window=" + windowStart + ".." + windowEnd + "}";
    }

    public static final class Builder extends Task.Builder<OneoffTask.Builder> {
        private long windowStart;
        private long windowEnd;

        @Override
        OneoffTask.Builder self() {
            return this;
        }

        public OneoffTask.Builder setExecutionWindow(long startSeconds, long endSeconds) {
            windowStart = startSeconds;
            windowEnd = endSeconds;
            return this;
        }

        /**
         * Build checks nothing here, whereas the Play Services builder throws when no valid
         * execution window was set.
         */
        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
