/* Stand-in for the ad service's preloader (com.adcontrol): no ad is ever loaded. */
package com.adcontrol.core;

import android.content.Context;

public class AdPreloader {
    private static final AdPreloader INSTANCE = new AdPreloader();

    public static AdPreloader getInstance(Context context) {
        return INSTANCE;
    }

    public void preload() {
    }
}
