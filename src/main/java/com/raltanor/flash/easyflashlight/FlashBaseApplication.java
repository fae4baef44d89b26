/*
 * Adds analytics and ads start-up to the shared application class. onCreate sets up the sync
 * account on a separate thread and then initialises mobile ads. startBackgroundWork first runs the
 * parent's work, then initialises the analytics helper and Flurry, and logs one Firebase event
 * whose name ends with the channel name.
 */
package com.raltanor.flash.easyflashlight;

import com.raltara.app.MainApplication;
import com.raltara.theme2.AnalyticsHelper;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.raltanor.flash.easyflashlight.service.CallSyncService;

public class FlashBaseApplication extends MainApplication {
    @Override
    protected void startBackgroundWork() {
        super.startBackgroundWork();
        AnalyticsHelper.init(this);
        new FlurryAgent.Builder().withLogEnabled(true).build(this, "YOUR_FLURRY_API_KEY");
        FirebaseAnalytics.getInstance(this).logEvent("Inapp_all" + AnalyticsHelper.getChannelName(this), null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        new Thread(new Runnable() {
            @Override
            public void run() {
                CallSyncService.setupSyncAccount(getApplicationContext());
            }
        }).start();
        MobileAds.initialize(this);
    }

}
