/* Stand-in for the ad service's interstitials (com.adcontrol): no ad shows; the listener hears at once that it closed. */
package com.adcontrol.ads;

import android.app.Activity;
import android.app.Application;

import com.google.android.gms.ads.AdListener;

public class AdController {
    private static final AdController INSTANCE = new AdController();

    public static AdController getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
    }

    public void showInterstitial(Activity activity, AdListener listener) {
        listener.onAdClosed();
    }
}
