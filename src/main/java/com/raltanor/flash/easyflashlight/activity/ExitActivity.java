/*
 * Exit confirmation screen that reports the user's choice through its result code. The exit button
 * returns RESULT_CODE_EXIT, and cancel closes with no result set.
 */
package com.raltanor.flash.easyflashlight.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.raltanor.flash.easyflashlight.R;

public class ExitActivity extends AppCompatActivity {
    /**
     * The caller compares against 135 to tell a confirmed exit from cancel, which leaves the
     * default canceled result.
     */
    public static int RESULT_CODE_EXIT=135;
    public void setFullscreen(){
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
      Log.e("tag","oncreate");
        setContentView(R.layout.activity_main);
        setFullscreen();
        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CODE_EXIT);
                finish();
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Left empty, so the back key is ignored and only the two buttons close this screen.
     */
    @Override
    public void onBackPressed() {

    }
}
