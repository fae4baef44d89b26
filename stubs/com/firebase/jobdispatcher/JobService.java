/* Stand-in for Firebase JobDispatcher's JobService (not served): an Android JobService that passes each run to the dispatcher-style callbacks. */
package com.firebase.jobdispatcher;

public abstract class JobService extends android.app.job.JobService {
    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public final boolean onStartJob(android.app.job.JobParameters params) {
        return onStartJob(new JobParameters(params.getExtras().getString(GooglePlayDriver.EXTRA_TAG)));
    }

    @Override
    public final boolean onStopJob(android.app.job.JobParameters params) {
        return onStopJob(new JobParameters(params.getExtras().getString(GooglePlayDriver.EXTRA_TAG)));
    }
}
