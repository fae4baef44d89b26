/*
 * Full-screen splash that plays a GIF and may show an ad after a two-second delay, then closes.
 * The first launch, or a remote config value of 0, schedules the delayed ad. The back key, the
 * delayed task and onDestroy share the finished flag and the handler to keep the ad from appearing
 * after the user has left.
 */
package com.raltanor.flash.easyflashlight.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.adcontrol.core.AdConfig;
import com.adcontrol.core.AdShowManager;
import com.raltara.glide.ImageLoader;
import com.raltara.theme2.PrefsHelper;
import com.raltanor.flash.easyflashlight.R;

public class AdLoadActivity extends Activity {

   private ImageView adImage;
  Handler handler = new Handler();
  int delayMillis = 2000;
    /**
     * Set by the back key or by the delayed task. Once set, a later run of the task skips showing
     * the ad.
     */
    boolean finished=false;
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
      setContentView(R.layout.activity_load_ad);
        adImage = findViewById(R.id.iv_img);
        ImageLoader.with(this).asGif().load(R.drawable.default_screen).into(adImage);
        boolean isFrequentlyUser=true;
        // A stored value of -1 marks a first launch. It is overwritten with 1, so every later
        // launch counts as frequent.
        if(PrefsHelper.getLong(this,"TriggerNewUserTag")==-1) {
            PrefsHelper.putLong(this,"TriggerNewUserTag",1);
            isFrequentlyUser=false;
        }
        int useUnityAdmob = AdConfig.getInstance().getInt(this,"trigger_use_unity_admob");
        // With neither condition true, no task is posted, so nothing closes this screen except the
        // back key.
        if(
                !isFrequentlyUser|| useUnityAdmob==0){
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!finished){
                          AdShowManager.getInstance().showAd(AdLoadActivity.this);
                        }
                      finished=true;
                        finish();
                    }
                },delayMillis);
            }

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finished=true;
            finish();
        }
        // Returns false for every key, so the default key handling still runs after the back key
        // has finished this screen.
        return false;
    }

    @Override protected void onStop() {
        super.onStop();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Drops the pending delayed task, so it can't show an ad or call finish after the activity
        // is destroyed.
        handler.removeCallbacksAndMessages(null);
    }



}
