/* Stand-in for Firebase JobDispatcher's driver (not served): schedules the job with Android's JobScheduler, to run at once. */
package com.firebase.jobdispatcher;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

public class GooglePlayDriver {
    static final String EXTRA_TAG = "tag";
    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }

    int schedule(Job job) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString(EXTRA_TAG, job.getTag());
        // The job runs at once through Android's JobScheduler; the library's driver schedules
        // through Google Play services instead.
        JobInfo info = new JobInfo.Builder(job.getTag().hashCode(), new ComponentName(context, job.getService()))
                .setExtras(extras)
                .setOverrideDeadline(0)
                .build();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        return scheduler.schedule(info) == JobScheduler.RESULT_SUCCESS ? 0 : 1;
    }
}
