// Stand-in for evernote android-job's com.evernote.android.job.JobManager (android-job is served by
// no registry here). It keeps the requests of this process in memory: an instant job runs at once
// on a background thread, a periodic job every interval (timed on the main looper, run on a
// background thread). A job whose network requirement is not met (no connection, or a metered one
// for UNMETERED, as ConnectivityManager reports) is held and checked again every 30 s.
package com.evernote.android.job;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps requests only in memory for this process, so unlike android-job, which stores them and
 * hands them to the system scheduler, a scheduled job is lost when the process dies.
 */
public final class JobManager {

    private static final String LOG_TAG = "JobManager";
    private static final long HELD_RECHECK_MS = 30_000L;

    private static JobManager instance;

    private final Context context;
    private final List<JobCreator> jobCreators = new CopyOnWriteArrayList<>();
    private final Map<Integer, ScheduledJob> scheduledJobs = new LinkedHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "android-job-" + count.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        }
    });

    private JobManager(Context context) {
        this.context = context;
    }

    /** Creates the manager once per application; a new application (process) gets a new one. */
    public static synchronized JobManager create(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A different application context replaces the manager and cancels every request of the
        // old one; android-job builds its singleton only once and returns that same one
        // afterwards.
        if (instance == null || instance.context != appContext) {
            if (instance != null) {
                instance.cancelAll();
            }
            instance = new JobManager(appContext);
        }
        return instance;
    }

    public static synchronized JobManager instance() {
        if (instance == null) {
            throw new IllegalStateException("You need to call create() at least once to create the singleton");
        }
        return instance;
    }

    public void addJobCreator(JobCreator jobCreator) {
        jobCreators.add(jobCreator);
    }

    public void schedule(JobRequest request) {
        if (request.isUpdateCurrent()) {
            cancelAllForTag(request.getTag());
        }
        ScheduledJob job = new ScheduledJob(request);
        synchronized (scheduledJobs) {
            scheduledJobs.put(request.getJobId(), job);
        }
        if (request.isPeriodic()) {
            handler.postDelayed(job.tick, request.getIntervalMs());
        } else {
            job.attempt();
        }
    }

    /** Cancels the scheduled (not yet finished) requests with this tag; returns how many. */
    public int cancelAllForTag(String tag) {
        // A run already under way is removed and counted here but not stopped, unlike android-job,
        // which also cancels the running jobs with this tag.
        List<ScheduledJob> cancelled = new ArrayList<>();
        synchronized (scheduledJobs) {
            Iterator<ScheduledJob> iterator = scheduledJobs.values().iterator();
            while (iterator.hasNext()) {
                ScheduledJob job = iterator.next();
                if (tag.equals(job.request.getTag())) {
                    iterator.remove();
                    cancelled.add(job);
                }
            }
        }
        for (ScheduledJob job : cancelled) {
            job.cancel();
        }
        return cancelled.size();
    }

    private void cancelAll() {
        List<ScheduledJob> cancelled;
        synchronized (scheduledJobs) {
            cancelled = new ArrayList<>(scheduledJobs.values());
            scheduledJobs.clear();
        }
        for (ScheduledJob job : cancelled) {
            job.cancel();
        }
    }

    private boolean isNetworkRequirementMet(JobRequest.NetworkType networkType) {
        if (networkType == JobRequest.NetworkType.ANY) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        return networkType != JobRequest.NetworkType.UNMETERED || !cm.isActiveNetworkMetered();
    }

    private Job createJob(String tag) {
        for (JobCreator jobCreator : jobCreators) {
            Job job = jobCreator.create(tag);
            if (job != null) {
                return job;
            }
        }
        return null;
    }

    private final class ScheduledJob {
        final JobRequest request;
        private boolean cancelled;
        private boolean held;
        private boolean running;

        /** A periodic request's timer: attempts a run, then waits one more interval. */
        final Runnable tick = new Runnable() {
            @Override
            public void run() {
                if (!isCancelled()) {
                    handler.postDelayed(this, request.getIntervalMs());
                    attempt();
                }
            }
        };

        /** Checks a held request's network requirement again. */
        final Runnable recheck = new Runnable() {
            @Override
            public void run() {
                synchronized (ScheduledJob.this) {
                    held = false;
                }
                attempt();
            }
        };

        ScheduledJob(JobRequest request) {
            this.request = request;
        }

        synchronized boolean isCancelled() {
            return cancelled;
        }

        synchronized void cancel() {
            cancelled = true;
            handler.removeCallbacks(tick);
            handler.removeCallbacks(recheck);
        }

        synchronized void attempt() {
            if (cancelled || running) {
                return;
            }
            if (!isNetworkRequirementMet(request.requiredNetworkType())) {
                if (!held) {
                    held = true;
                    handler.postDelayed(recheck, HELD_RECHECK_MS);
                }
                return;
            }
            if (held) {
                held = false;
                handler.removeCallbacks(recheck);
            }
            running = true;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    runJob();
                }
            });
        }

        private void runJob() {
            try {
                Job job = createJob(request.getTag());
                if (job == null) {
                    Log.w(LOG_TAG, "No job creator knows the tag " + request.getTag());
                } else {
                    job.runJob(context, request);
                }
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "Job " + request.getTag() + " failed", e);
            } finally {
                synchronized (this) {
                    running = false;
                }
                if (!request.isPeriodic()) {
                    synchronized (scheduledJobs) {
                        scheduledJobs.remove(request.getJobId());
                    }
                }
            }
        }
    }
}
