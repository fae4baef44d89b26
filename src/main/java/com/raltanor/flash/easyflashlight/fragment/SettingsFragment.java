/*
 * Settings screen with two flash toggles, a theme banner, and buttons for sharing, legal pages, a
 * permission guide and more themes. Each toggle logs analytics and then goes through
 * CameraPermissions. That class calls back saveOpenState or applyFlashState either at once or
 * after the camera grant arrives through onRequestPermissionsResult. Toggle states are stored in
 * the "open" and "enable" preferences and pushed back into the toggles on each resume. The banner
 * shows the current theme's large image, or the video path itself when no theme matches.
 */
package com.raltanor.flash.easyflashlight.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.raltara.app.MainApplication;
import com.raltara.glide.ImageLoader;
import com.raltara.model.ThemeItem;
import com.raltara.theme.ThemeManager;
import com.raltara.theme2.AnalyticsHelper;
import com.raltara.theme2.FlashlightHelper;
import com.raltara.theme2.PrefsHelper;
import com.raltara.theme2.ThemePaths;
import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.raltanor.flash.easyflashlight.R;
import com.raltanor.flash.easyflashlight.guide.PermissionGuideFragment;

import org.dobest.sysutillib.share.ShareUtil;

import java.util.HashMap;
import java.util.Map;

import permissions.dispatcher.PermissionUtils;

public class SettingsFragment extends Fragment {

  private View shareButton;
  private View privacyButton;
  private View termsButton;
  private View customizeButton;
  private ImageView bannerImage;
  private View moreButton;
  private ToggleButton openToggle;
  private ToggleButton enableToggle;
  private FrameLayout adContainer;

  // Set when the camera permission was missing at the last toggle.
  private boolean cameraPermissionPending;

  /**
   * The permissions are requested through the fragment, so the results arrive here and are handed
   * on to resume any pending action for codes 6 and 7.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    CameraPermissions.handlePermissionResult(this, requestCode, grantResults);

  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
  }

  /**
   * The listeners are already attached by now, so setChecked with a changed value fires them. For
   * example, a stored "enable" of true flips the new toggle on and calls applyFlashState(true)
   * while firstToggle is still true, so there is no blink.
   */
  @Override
  public void onResume() {
    super.onResume();
    loadBanner();
    enableToggle.setChecked(PrefsHelper.getBoolean(getContext(), "enable"));
    openToggle.setChecked(PrefsHelper.getBoolean(getContext(), "open"));
  }

  // No blink on the first change after creation.
  private boolean firstToggle = true;

  /**
   * Runs on its own thread so the sleeps don't block the UI. Two off/on cycles of 200 ms each take
   * about 800 ms, and then recoverLightMode runs.
   */
  public void blinkFlash() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        for (int i = 0; i < 2; i++) {
          FlashlightHelper.getInstance(getContext()).turnOffFlash();
          SystemClock.sleep(200);
          FlashlightHelper.getInstance(getContext()).turnOnFlash();
          SystemClock.sleep(200);
        }
        FlashlightHelper.getInstance(getContext()).recoverLightMode();
      }
    }).start();
  }

  /**
   * Stores the "open" preference. When switching on, it also logs a permission event if the camera
   * permission was missing at the time of the toggle.
   */
  public void saveOpenState(Context context, boolean b) {
    if (b) {
      if (cameraPermissionPending) {
        FirebaseAnalytics.getInstance(getContext()).logEvent("permissions_open_camera" + AnalyticsHelper.getEventSuffix(getContext()),null);
      }
    }
    PrefsHelper.putBoolean(context, "open", b);
  }

  private String lastImageUrl="";

  /**
   * Saves first, then blinks only if this isn't the first change. Every off is logged, but an on
   * is logged only when it isn't the first change. firstToggle is cleared on every call, including
   * an off.
   */
  public void applyFlashState(Context context, boolean b) {
    if (b) {
      if (cameraPermissionPending) {
        FirebaseAnalytics.getInstance(getContext()).logEvent("permissions_open_camera" + AnalyticsHelper.getEventSuffix(getContext()),null);
      }
    }
    saveEnableState(context, b);
    if (b) {
      if (!firstToggle) {
        blinkFlash();
        Map<String, String> params = new HashMap<>();
        params.put("raltara_turn_on", "on");
        FlurryAgent.logEvent("raltara_turn_on", params);
      }
    } else {
      Map<String, String> params = new HashMap<>();
      params.put("raltara_turn_on", "off");
      FlurryAgent.logEvent("raltara_turn_on", params);
    }
    firstToggle = false;
  }

  public void saveEnableState(Context context, Boolean b) {
    PrefsHelper.putBoolean(context, "enable", b);
  }

  /**
   * The listeners are attached here, after onCreateView has found the views and before onResume
   * syncs the toggles.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    enableToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (getActivity() == null) {
          return;
        }
        // Only switching on logs events. The pending flag is reset on each on, so it reflects the
        // latest toggle.
        if (isChecked) {
          cameraPermissionPending = false;
          if (!PermissionUtils.hasSelfPermissions(getContext(), Manifest.permission.CAMERA)) {

            FirebaseAnalytics.getInstance(getContext()).logEvent("open_set_led_flash_show" + AnalyticsHelper.getEventSuffix(getContext()),null);
            cameraPermissionPending = true;

          }
          FirebaseAnalytics.getInstance(getContext()).logEvent("open_set_led_flash" + AnalyticsHelper.getEventSuffix(getContext()),null);
        }
        // This call is made for both on and off. The outcome reaches applyFlashState either at
        // once or after the grant.
        CameraPermissions.requestTurnOnFlash(SettingsFragment.this, getContext(), isChecked);
      }
    });
    openToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (getActivity() == null) {
          return;
        }
        if (isChecked) {
          cameraPermissionPending = false;
          if (!PermissionUtils.hasSelfPermissions(getContext(), Manifest.permission.CAMERA)) {

            FirebaseAnalytics.getInstance(getContext()).logEvent("open_set_led_flash_show" + AnalyticsHelper.getEventSuffix(getContext()),null);
            cameraPermissionPending = true;

          }

          FirebaseAnalytics.getInstance(getContext()).logEvent("open_set_led_flash" + AnalyticsHelper.getEventSuffix(getContext()),null);

        }
        // Same flow as the enable toggle, but it uses request code 6 and ends in saveOpenState.
        CameraPermissions.requestOpenFlash(SettingsFragment.this, getContext(), isChecked);
      }
    });
    customizeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Looks up the guide by its tag so that repeated taps don't stack several copies of the
        // dialog. Exceptions from show are swallowed.
        Fragment f = getParentFragmentManager().findFragmentByTag(PermissionGuideFragment.class.getName());
        if (f == null) {
          PermissionGuideFragment guideFragment = new PermissionGuideFragment();
          try {
            guideFragment.show(getParentFragmentManager(), PermissionGuideFragment.class.getName());
          } catch (Exception e) {

          }
        }
      }
    });
    moreButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Does nothing until a listener has been set through setSettingGetMoreClickListener.
        if (moreListener != null) {
          moreListener.onMoreClick(v);
        }
      }
    });
    shareButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
          return;
        }
        shareApp(activity);
      }
    });

    privacyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openUrl("http://legal.example/PrivacyPolicy/");

      }
    });


    termsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openUrl("http://legal.example/TermsofService/");
      }
    });
  }

  public interface OnMoreClickListener {
    void onMoreClick(View v);
  }

  private OnMoreClickListener moreListener;

  public void setSettingGetMoreClickListener(OnMoreClickListener onMoreClickListener) {
    this.moreListener = onMoreClickListener;
  }

  /**
   * Any failure to start the view intent, such as no app handling it, is printed and otherwise
   * ignored.
   */
  private void openUrl(String url) {
    try {
      Intent intent = new Intent();
      intent.setAction("android.intent.action.VIEW");
      Uri content_url = Uri.parse(url);
      intent.setData(content_url);
      startActivity(intent);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * An empty current path falls back to the bundled video001 path. Without a matching theme, the
   * path itself is loaded on every call. With a theme, the large image loads only when the path
   * differs from lastImageUrl. Both branches center-crop with 10-pixel rounded corners.
   */
  private void loadBanner() {
    String videoUrl = MainApplication.getCurrentUriPath();
    if (TextUtils.isEmpty(videoUrl)) {
        videoUrl = ThemeManager.getLocalPath(ThemePaths.video001Path);
    }
    ThemeItem themeItem = ThemeManager.getInstance(getContext()).findThemeByVideoUrl(videoUrl);
    if (themeItem==null){
      ImageLoader.with(this).load(videoUrl)
          .apply((new RequestOptions().transform(new com.bumptech.glide.load.resource.bitmap.CenterCrop(), new RoundedCorners(10)))).into(bannerImage);
    }else{
      if (lastImageUrl==null||!lastImageUrl.equals(videoUrl)){
        lastImageUrl=videoUrl;
        ImageLoader.with(this).load(themeItem.getBig_image_url())
            .apply((new RequestOptions().transform(new com.bumptech.glide.load.resource.bitmap.CenterCrop(), new RoundedCorners(10)))).into(bannerImage);
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_settings, container, false);
    shareButton = root.findViewById(R.id.from_settings_share_container);
    privacyButton = root.findViewById(R.id.from_settings_privacy_container);
    termsButton = root.findViewById(R.id.from_settings_terms_container);
    customizeButton = root.findViewById(R.id.from_settings_customize_container);
    bannerImage = root.findViewById(R.id.flight_notification_banner);
    moreButton = root.findViewById(R.id.get_more_settings_button);
    openToggle = root.findViewById(R.id.open);
    enableToggle = root.findViewById(R.id.enable);
    adContainer = root.findViewById(R.id.fl_ad_container);

    // The banner loads here and again in onResume. The lastImageUrl check keeps a theme's image from
    // loading twice in a row into the same view; a new view starts without one.
    lastImageUrl = null;
    loadBanner();
    return root;
  }

  /**
   * The share text ends with a store link built from this app's own package name.
   */
  public static void shareApp(Activity activity) {
    ShareUtil.shareText(activity, null,
        "Color Phone Flash",
        ":Bring you most super cool call effects. get it from Google play: https://play.google.com/store/apps/details?id=" + activity.getApplicationInfo().packageName);
  }
}
