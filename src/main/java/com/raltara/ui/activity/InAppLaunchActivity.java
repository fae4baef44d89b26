/*
 * Acts as a short launch screen. initView resets the theme manager to its default themes, then
 * after a 2000 ms delay starts the activity named by a fixed class string in this app's package
 * and closes itself. The two string extras it was started with are passed on unchanged.
 */
package com.raltara.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.raltara.R;
import com.raltara.theme.ThemeManager;
import com.raltara.ui.base.BaseActivity;
import com.raltara.ui.base.BasePresenter;

public class InAppLaunchActivity extends BaseActivity<InAppLaunchActivity, BasePresenter> {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_launch_inapp;
    }

    @Override
    public BasePresenter createPresenter() {
        return new BasePresenter<>();
    }


    @Override
    protected void initData(Bundle savedInstanceState) {

    }


    private void launchMainActivity() {
        Intent intent = new Intent();
        // The target is resolved by class name at run time. If no such activity is declared,
        // startActivity throws ActivityNotFoundException.
        intent.setClassName(getPackageName(), "com.raltanor.flash.easyflashlight.Main2Activity");
        // getStringExtra yields null when the extra is absent, so a missing value is forwarded as
        // null.
        intent.putExtra("new_intent_action", getIntent().getStringExtra("new_intent_action"));
        intent.putExtra("position_diversion_jump_name", getIntent().getStringExtra("position_diversion_jump_name"));
        // If the target is already on top of its task, it is reused and receives onNewIntent
        // instead of a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();

    }

    @Override
    protected void initView() {
        ThemeManager.getInstance(this).resetDefaultThemes();
        // The Handler binds to the calling thread's looper, which is the main thread here, so the
        // launch runs on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                launchMainActivity();
            }
        }, 2000);
    }
}
