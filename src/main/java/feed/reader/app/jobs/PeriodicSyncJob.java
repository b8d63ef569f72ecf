package feed.reader.app.jobs;

import android.content.Context;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;

import java.util.concurrent.TimeUnit;

import feed.reader.app.MyApplication;
import feed.reader.app.util.AppPreferences;

/**
 * Syncs all feeds every sync_interval_minutes while the synchronization preference is on
 * ("SYNC_ENABLE" on any connection, "WIFI_ONLY" on an unmetered one).
 */
public class PeriodicSyncJob extends Job {

    public static final String TAG = "periodic_sync_job";

    /** Default of the sync_interval_minutes preference, in minutes. */
    public static final String DEFAULT_INTERVAL = "60";

    @Override
    protected Result onRunJob(Params params) {
        // The job's Result is whatever InstantSyncJob.syncFeeds returns for these arguments, so
        // the scheduler sees that sync's outcome.
        return InstantSyncJob.syncFeeds(getContext(), -1, true);
    }

    /**
     * Schedules the job from the current preferences, replacing a scheduled one, or cancels it
     * when synchronization is off.
     */
    public static void schedulePeriodicJob() {
        Context context = MyApplication.getInstance();

        // With sync off, every request under TAG is cancelled, so no earlier schedule keeps
        // running.
        if (!AppPreferences.isAutoSync(context)) {
            JobManager.instance().cancelAllForTag(TAG);
            return;
        }

        boolean wifiOnly = "WIFI_ONLY".equals(AppPreferences.getSynchronization(context));
        // The preference holds minutes as text, e.g. "60" becomes 3,600,000 ms; non-numeric text
        // makes parseLong throw.
        long intervalMs = TimeUnit.MINUTES.toMillis(Long.parseLong(AppPreferences.getSyncInterval(context)));

        new JobRequest.Builder(TAG)
                .setPeriodic(intervalMs)
                .setRequiredNetworkType(wifiOnly ? JobRequest.NetworkType.UNMETERED : JobRequest.NetworkType.CONNECTED)
                .setUpdateCurrent(true)
                .build()
                .schedule();
    }
}
