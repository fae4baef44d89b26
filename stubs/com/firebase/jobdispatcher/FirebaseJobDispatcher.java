/* Stand-in for Firebase JobDispatcher (not served): hands each job to the driver, which schedules it with Android's JobScheduler. */
package com.firebase.jobdispatcher;

public class FirebaseJobDispatcher {
    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /**
     * 0 when the job was scheduled.
     */
    public int schedule(Job job) {
        return driver.schedule(job);
    }
}
