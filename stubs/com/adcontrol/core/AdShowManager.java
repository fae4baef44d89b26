/* Stand-in for the ad service's ad display (com.adcontrol): no ad ever shows; it only counts the requests. */
package com.adcontrol.core;

import android.app.Activity;

public class AdShowManager {
    private static final AdShowManager INSTANCE = new AdShowManager();
    private int requestCount;

    public static AdShowManager getInstance() {
        return INSTANCE;
    }

    public void showAd(Activity activity) {
        requestCount++;
    }

    public int getRequestCount() {
        return requestCount;
    }
}
