// Stand-in for evernote android-job's com.evernote.android.job.JobRequest (android-job is served by
// no registry here): an instant or periodic job with a tag, extras and a required network type.
package com.evernote.android.job;

import com.evernote.android.job.util.support.PersistableBundleCompat;

import java.util.concurrent.atomic.AtomicInteger;

public final class JobRequest {

    /**
     * android-job also has METERED and NOT_ROAMING. This stub lacks them.
     */
    public enum NetworkType {
        /** No network needed. */
        ANY,
        /** Any connected network. */
        CONNECTED,
        /** A connected network that is not metered (e.g. Wi-Fi). */
        UNMETERED
    }

    private static final AtomicInteger NEXT_JOB_ID = new AtomicInteger(1);

    private final int jobId;
    private final String tag;
    private final PersistableBundleCompat extras;
    private final long intervalMs;
    private final NetworkType networkType;
    private final boolean updateCurrent;

    private JobRequest(Builder builder) {
        jobId = NEXT_JOB_ID.getAndIncrement();
        tag = builder.tag;
        extras = builder.extras;
        intervalMs = builder.intervalMs;
        networkType = builder.networkType;
        updateCurrent = builder.updateCurrent;
    }

    public int getJobId() {
        return jobId;
    }

    public String getTag() {
        return tag;
    }

    public PersistableBundleCompat getExtras() {
        return extras;
    }

    public boolean isPeriodic() {
        return intervalMs > 0;
    }

    public long getIntervalMs() {
        return intervalMs;
    }

    public NetworkType requiredNetworkType() {
        return networkType;
    }

    boolean isUpdateCurrent() {
        return updateCurrent;
    }

    /** Hands the request to the JobManager; returns its job id. */
    public int schedule() {
        JobManager.instance().schedule(this);
        return jobId;
    }

    public static final class Builder {
        private final String tag;
        private PersistableBundleCompat extras = new PersistableBundleCompat();
        private boolean startNow;
        private long intervalMs;
        private NetworkType networkType = NetworkType.ANY;
        private boolean updateCurrent;

        public Builder(String tag) {
            this.tag = tag;
        }

        public Builder setExtras(PersistableBundleCompat extras) {
            this.extras = extras;
            return this;
        }

        /** Run once, as soon as the network requirement is met. */
        public Builder startNow() {
            startNow = true;
            return this;
        }

        /** Run every intervalMs, first after one interval. */
        public Builder setPeriodic(long intervalMs) {
            // android-job rejects intervals below its 15-minute minimum. This stub accepts any
            // positive interval.
            this.intervalMs = intervalMs;
            return this;
        }

        public Builder setRequiredNetworkType(NetworkType networkType) {
            this.networkType = networkType;
            return this;
        }

        /** Scheduling this request cancels the scheduled requests with the same tag. */
        public Builder setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return this;
        }

        public JobRequest build() {
            if (!startNow && intervalMs <= 0) {
                throw new IllegalArgumentException("A job request needs startNow() or a positive periodic interval");
            }
            return new JobRequest(this);
        }
    }
}
