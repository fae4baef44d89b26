/* Stand-in for Firebase JobDispatcher's JobParameters (not served): the running job's tag. */
package com.firebase.jobdispatcher;

public class JobParameters {
    private final String tag;

    public JobParameters(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
