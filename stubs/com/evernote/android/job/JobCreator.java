// Stand-in for evernote android-job's com.evernote.android.job.JobCreator (android-job is served by
// no registry here): maps a job request's tag to the Job that runs it.
package com.evernote.android.job;

public interface JobCreator {

    /** The job for this tag, or null when this creator does not know the tag. */
    Job create(String tag);
}
