// Stand-in for evernote android-job's com.evernote.android.job.Job (android-job is served by no
// registry here): the work of a job request, run by JobManager on a background thread.
package com.evernote.android.job;

import android.content.Context;

import com.evernote.android.job.util.support.PersistableBundleCompat;

public abstract class Job {

    /**
     * android-job's Result also has RESCHEDULE. This stub lacks it.
     */
    public enum Result {
        SUCCESS,
        FAILURE
    }

    /** What a run is given: the request's extras. */
    public static final class Params {
        private final JobRequest request;

        Params(JobRequest request) {
            this.request = request;
        }

        public PersistableBundleCompat getExtras() {
            return request.getExtras();
        }
    }

    private Context context;

    /** Runs on a background thread. */
    protected abstract Result onRunJob(Params params);

    protected final Context getContext() {
        return context;
    }

    final Result runJob(Context context, JobRequest request) {
        this.context = context;
        return onRunJob(new Params(request));
    }
}
