package feed.reader.app.jobs;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

/**
 * The app's job creator, registered with the JobManager by MyApplication: maps the sync jobs'
 * tags to the jobs.
 */
public class SyncJobCreator implements JobCreator {

    @Override
    public Job create(String tag) {
        if (InstantSyncJob.TAG.equals(tag)) {
            return new InstantSyncJob();
        }
        if (PeriodicSyncJob.TAG.equals(tag)) {
            return new PeriodicSyncJob();
        }
        // Any other tag gets null, so this creator supplies no job for it.
        return null;
    }
}
