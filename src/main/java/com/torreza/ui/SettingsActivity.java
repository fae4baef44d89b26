/*
 * Shows the settings screen: a close button, a row that opens a web page through a VIEW intent, a
 * row that shares promotional text, and a toggle for the "open" preference. FlashFragment reads
 * that preference when its activity is created and, if it is set, turns the light on by itself.
 */
package com.torreza.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.torreza.R;
import org.dobest.sysutillib.share.ShareUtil;
import com.torreza.c.PreferenceUtil;

public class SettingsActivity extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_setting);
    findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    findViewById(R.id.about_view).setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse("http://policy.example/PrivacyPolicy/");
        intent.setData(content_url);
        startActivity(intent);
      }
    });
    findViewById(R.id.support_view).setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v) {
        // The shared text ends with a store address built from this app's package name, so it
        // points to whichever package runs it.
        ShareUtil.shareText(SettingsActivity.this,
 null, "Color Phone Flash", "the brightest flashlight creator "+" for you that you can easy to use to instantly turn "+" your device "+" into the brightest LED flashlight" + ".get it from Google play: https://play.google.com/store/apps/details?id=" + getApplicationInfo().packageName);
      }
    });
    ToggleButton btn = findViewById(R.id.switch_enable_flash);
    // The toggle starts from the saved value, and every change is written at once. It only affects
    // a flash screen whose activity is created afterward.
    boolean isChecked = PreferenceUtil.getBoolean(SettingsActivity.this, "open");
    btn.setChecked(isChecked);
    btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        PreferenceUtil.putBoolean(SettingsActivity.this, "open", isChecked);
      }
    });
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }


}
