/* Stand-in for the ad service's SDK entry (com.adcontrol): there is no ad service, so init does nothing. */
package com.adcontrol.core;

import android.app.Application;

public class AdManager {
    private static final AdManager INSTANCE = new AdManager();

    public static AdManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
    }
}
