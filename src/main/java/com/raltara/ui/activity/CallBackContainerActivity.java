/*
 * Hosts a callback fragment in a full-screen window that fills the screen. On creation and on each
 * new intent, a fresh fragment replaces whatever the container held, and the back key is
 * swallowed.
 */
package com.raltara.ui.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.raltara.R;
import com.raltara.ui.fragment.CallBackFragment;

public class CallBackContainerActivity extends FragmentActivity {

    // Replaces the container content with the callback fragment
    private void showMainFragment() {
        // replace() discards any fragment already in the container, so each call leaves exactly
        // one new CallBackFragment there. commit() runs the change asynchronously on a later
        // main-thread pass.
        getSupportFragmentManager().beginTransaction().replace(R.id.root_framelayout, new CallBackFragment()).commit();
    }

    public void setFullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        setContentView(R.layout.activity_callback_container);
        // Runs after setContentView so the window is stretched to match the parent in both
        // directions.
        getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        showMainFragment();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent() calls return it rather than the one that
        // first launched the activity.
        setIntent(intent);
        showMainFragment();
    }

    @Override
    public void onBackPressed() {
        // Back press is ignored
    }
}
