/*
 * Runs the job that MyFirebaseMessagingService schedules. Starting only logs a message and returns
 * false, which tells the dispatcher the work is already done. A stop request also returns false,
 * so nothing is rescheduled.
 */
package com.raltanor.flash.easyflashlight;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

/**
 * Job service scheduled by {@link MyFirebaseMessagingService}.
 */
public class MyJobService extends JobService {

    private static final String TAG = "MyJobService";

    @Override
    public boolean onStartJob(JobParameters job) {
        Log.d(TAG, "Performing long running task in scheduled job");
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return false;
    }
}
