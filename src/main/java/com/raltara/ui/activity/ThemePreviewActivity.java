/*
 * Previews a single call theme and lets the user apply it, with ThemePresenter driving the screen
 * through the ThemeView callbacks implemented here. createPresenter picks the theme from the
 * "position" extra and builds the presenter. initData then wires the views and asks the presenter
 * for the initial state, while the presenter pushes back button text, progress, the voice chooser,
 * permission dialogs and video playback. Applying a theme that is not yet downloaded, and leaving
 * the screen, both go through an interstitial ad first. The permission dialogs open a settings
 * screen and then a guide; onResume and finish log whether the permission was granted.
 */
package com.raltara.ui.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.adcontrol.ads.AdController;
import com.bumptech.glide.request.target.ViewTarget;
import com.raltara.R;
import com.raltara.app.MainApplication;
import com.raltara.glide.ImageLoader;
import com.raltara.model.ThemeItem;
import com.raltara.theme.ThemeManager;
import com.raltara.theme2.AnalyticsHelper;
import com.raltara.theme2.ContactHelper;
import com.raltara.theme2.NotificationPermissionHelper;
import com.raltara.theme2.ThemePaths;
import com.raltara.ui.activity.presenter.ThemePresenter;
import com.raltara.ui.activity.contract.ThemeView;
import com.raltara.ui.base.BaseActivity;
import com.google.android.gms.ads.AdListener;
import permissions.dispatcher.PermissionUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThemePreviewActivity extends BaseActivity<ThemePreviewActivity, ThemePresenter> implements ThemeView {
    /**
     * The view fields stay null until initView binds them, and the callbacks below use them
     * without null checks.
     */
    ImageView overlayAnswerImage;


    ConstraintLayout overlayLayout;

    ImageView backButton;

    ProgressBar progressBar;

    TextView applyButton;

    VideoView videoView;

    /**
     * Set only in createPresenter, to either a list entry or a built-in fallback item. initData
     * reads it, so createPresenter must run before initData.
     */
    private ThemeItem themeItem;

    /**
     * notificationDialog is built by showNotificationPermissionDialog and permissionDialog by
     * showPermissionDialog; finish() relies on this exact pairing.
     */
    private Dialog permissionDialog, notificationDialog;

    /**
     * Shown only when the theme has sound, that is when getIs_voice() is non-zero.
     */
    private View voiceIndicator;

    View voiceChooseLayout;
    View voiceChooseClose;
    View voiceChooseSystem;
    View voiceChooseVideo;

    /**
     * Logs the attempt, opens the notification-listener settings, then shows the guide on top.
     */
    private void openNotificationSettings() {
        Map<String, String> map = new HashMap<>();
        map.put("raltara_open_setting", "notification");
        com.flurry.android.FlurryAgent.logEvent("raltara_open_setting", map);

        try {
            // Tries the public settings action first. Only if no activity handles it does the
            // explicit component of the system settings app get used.
            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The start goes through the application context rather than an activity, which is why
            // FLAG_ACTIVITY_NEW_TASK is required on both intents.
            MainApplication.getAppContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$NotificationAccessSettingsActivity"));
                intent.putExtra(":settings:show_fragment", "NotificationAccessSettings");
                MainApplication.getAppContext().startActivity(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The 500 ms delay lets the settings screen open before the guide is started from this
        // activity.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ThemePreviewActivity.this, PermissionGuideActivity.class);
                startActivity(intent);
            }
        }, 500);

    }


    /**
     * Same pattern for the app's own settings page, with a shorter 200 ms delay before the guide.
     */
    private void openPermissionSettings() {
        Map<String, String> map = new HashMap<>();
        map.put("raltara_open_setting", "permission");
        com.flurry.android.FlurryAgent.logEvent("raltara_open_setting", map);

        NotificationPermissionHelper.openAppSettings(this);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ThemePreviewActivity.this, PermissionGuideActivity.class);
                startActivity(intent);
            }
        }, 200);
    }

    /**
     * Each call builds a new Dialog and overwrites the field. Touches outside do not dismiss it,
     * so the close button, the settings button or back must be used.
     */
    private void showPermissionDialog() {
        permissionDialog = new Dialog(this, R.style.preview_permission_dialog);
        View view = View.inflate(this, R.layout.dialog_open_permission, null);
        view.findViewById(R.id.permission_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings are opened before the dialog is cancelled, so the dialog field stays
                // non-null for the success check in finish().
                openPermissionSettings();
                permissionDialog.cancel();
            }
        });

        view.findViewById(R.id.permission_close)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        permissionDialog.cancel();
                    }
                });
        permissionDialog.setContentView(view);
        permissionDialog.setCanceledOnTouchOutside(false);
        permissionDialog.show();
    }

    /**
     * Uses the same layout as the app-permission dialog; only the action behind permission_bt
     * differs.
     */
    private void showNotificationPermissionDialog() {
        notificationDialog = new Dialog(this, R.style.preview_permission_dialog);
        View view = View.inflate(this, R.layout.dialog_open_permission, null);
        view.findViewById(R.id.permission_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNotificationSettings();
                notificationDialog.cancel();
            }
        });

        view.findViewById(R.id.permission_close)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notificationDialog.cancel();
                    }
                });
        notificationDialog.setContentView(view);
        notificationDialog.setCanceledOnTouchOutside(false);
        notificationDialog.show();
    }

    /**
     * This screen only closes from the onAdClosed callback passed in by dismissApplyDialog.
     */
    public void showInterstitialAd(final AdListener callback) {
        AdController.getInstance().showInterstitial(this, callback);
    }

    /**
     * No dialog is shown. It only logs an apply event whose name carries the helper's suffix.
     */
    @Override
    public void showApplyingDialog() {
        FirebaseAnalytics.getInstance(this).logEvent("call_theme_apply_times"
                + AnalyticsHelper.getEventSuffix(this), null);
    }


    @Override
    public void setButtonText(String text) {
        applyButton.setText(text);
        // Exact, case-sensitive match. For example, "Loading..." disables the button, clears its
        // background and shows a progress bar reset to 0 of 100, while any other text re-enables
        // the button and hides the bar.
        if ("Loading...".equals(text)) {
            applyButton.setEnabled(false);
            applyButton.setBackgroundColor(Color.TRANSPARENT);
            progressBar.setMax(100);
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            applyButton.setEnabled(true);
            applyButton.setBackground(getResources().getDrawable(R.drawable.shape_download_bg));
            progressBar.setVisibility(View.GONE);
        }
    }


    @Override
    public void showPermissionTip() {
        // Only raises the application-wide session flag; nothing is displayed.
        MainApplication.sessionReady = true;
    }

    @Override
    public void updateProgress(int progress) {
        // The value is read against the maximum of 100 set in setButtonText. ProgressBar clamps
        // anything outside 0..100.
        progressBar.setProgress(progress);
    }


    @Override
    public void showVoiceHint() {
        // Listeners are reattached on every call. Both choices store the voice preference before
        // applyTheme runs, and only the close button hides the chooser.
        voiceChooseLayout.setVisibility(View.VISIBLE);
        voiceChooseClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                voiceChooseLayout.setVisibility(View.GONE);

            }
        });

        voiceChooseSystem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainApplication.setUseVideoVoice(false);
                presenter.applyTheme();

            }
        });

        voiceChooseVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainApplication.setUseVideoVoice(true);
                presenter.applyTheme();
            }
        });


    }

    @Override
    public void showPermissionDialog(int type) {
        // 0 selects the app-permission dialog and 1 the notification-access dialog; any other
        // value shows nothing.
        if (type == 0) {
            showPermissionDialog();
        } else if (type == 1) {
            showNotificationPermissionDialog();
        }
    }

    @Override
    public void hideProgress() {

    }

    @Override
    public void finish() {

        // A non-null field means the matching dialog was shown during this activity's life.
        // Success is logged if the permission is now granted, and both checks can log on the same
        // finish.
        if (permissionDialog != null && ContactHelper.hasPermissions()) {
            Map<String, String> map = new HashMap<>();
            map.put("raltara_open_setting_success", "permission");
            com.flurry.android.FlurryAgent.logEvent("raltara_open_setting", map);
        }
        if (notificationDialog != null && presenter.isNotificationListenerEnabled()) {
            Map<String, String> map = new HashMap<>();
            map.put("raltara_open_setting_success", "notification");
            com.flurry.android.FlurryAgent.logEvent("raltara_open_setting", map);
        }
        super.finish();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Hides the sound marker for silent themes; playPreview mutes those themes as well.
        if (themeItem.getIs_voice() == 0) {
            voiceIndicator.setVisibility(View.GONE);
        } else {
            voiceIndicator.setVisibility(View.VISIBLE);
        }
        // Initialises the ad controller before any interstitial is requested from this screen.
        AdController.getInstance().init(getApplication());
        ImageLoader.with(this).load(themeItem.getBig_image_url()).into(new ViewTarget<View, Drawable>(overlayLayout) {
            @Override
            public void onResourceReady(Drawable resource, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                // For state-dependent drawables, getCurrent() gives the drawable for the current
                // state, which becomes the overlay background.
                view.setBackground(resource.getCurrent());
            }
        });
        // Apply state is requested first, then button text. Both may call back into
        // setApplyEnabled and setButtonText.
        presenter.updateApplyState();
        presenter.updateButtonText();
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A theme that is not yet downloaded applies only after the interstitial closes. A
                // downloaded theme applies at once.
                if(!presenter.getModel().isDownloaded()){
                    Log.e("IN_APP_LOG","show_down2");
                    AdController.getInstance().showInterstitial(ThemePreviewActivity.this, new AdListener() {
                        @Override
                        public void onAdClosed() {
                            presenter.onApplyClick();
                        }
                    });
                }else {
                    presenter.onApplyClick();
                }

            }

        });

        // The on-screen back arrow and the system back key take the same ad-then-close path.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissApplyDialog();
            }
        });
    }

    @Override
    protected void initView() {
        progressBar = findViewById(R.id.progressbar_theme_preview);
        overlayAnswerImage = findViewById(R.id.item_overlay_answer);
        backButton = findViewById(R.id.back);
        videoView = findViewById(R.id.video_view);
        applyButton = findViewById(R.id.button_theme_preview);
        overlayLayout = findViewById(R.id.item_overlay_relative);
        voiceIndicator = findViewById(R.id.is_voice);
        voiceChooseLayout = findViewById(R.id.voice_choose_layout);
        voiceChooseSystem = findViewById(R.id.voice_choose_system);
        voiceChooseVideo = findViewById(R.id.voice_choose_video);
        voiceChooseClose = findViewById(R.id.voice_choose_close);
    }

    @Override
    protected int getLayoutId() {
        // Sets the full-screen flag as a side effect whenever the base class asks for the layout
        // id.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        return R.layout.activity_theme_preview;
    }

    @Override
    public void dismissApplyDialog() {
        // finish() runs first, so its success logging happens before the presenter re-checks
        // permissions.
        showInterstitialAd(new AdListener() {
            @Override
            public void onAdClosed() {
                finish();
                presenter.checkPermissionOnResume();
            }
        });
    }

    @Override
    public void onBackPressed() {
        dismissApplyDialog();
    }



    @Override
    protected void onResume() {
        super.onResume();
        // The waiting flag is cleared before logging, so each trip to settings is reported only
        // once.
        if (presenter.isWaitingPermission()) {
            presenter.setWaitingPermission(false);
            if (presenter.isNotificationListenerEnabled()) {
                FirebaseAnalytics.getInstance(this).logEvent("permission_open_notification"
                        + AnalyticsHelper.getEventSuffix(this), null);
                // The extra event is logged only on first open when the storage permission is also
                // held alongside notification access.
                if (AnalyticsHelper.firstOpen
                        && PermissionUtils.hasSelfPermissions(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    FirebaseAnalytics.getInstance(this).logEvent("permission_first_open_all"
                            + AnalyticsHelper.getEventSuffix(this), null);
                }
            } else {
                FirebaseAnalytics.getInstance(this).logEvent("permission_open_close"
                        + AnalyticsHelper.getEventSuffix(this), null);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Playback resumes whenever the screen becomes visible and pauses in onStop, so the video
        // plays only while visible.
        if (videoView != null && !videoView.isPlaying()) {
            videoView.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }

    @Override
    public void startAnimation(Animation animation) {
        overlayAnswerImage.startAnimation(animation);
    }

    @Override
    public void setApplyEnabled(boolean enabled) {
        // Only the video view's visibility changes: false hides it and true shows it.
        if (!enabled) {
            videoView.setVisibility(View.GONE);
        } else {
            videoView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void playPreview() {
        // The video plays from the local copy whose path ThemeManager derives from the theme's
        // video URL.
        Uri uri = Uri.parse(ThemeManager.getLocalPath(themeItem.getVideo_url()));
        videoView.setVideoURI(uri);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The volume follows the theme's sound flag only; the stored voice preference is
                // not consulted here.
                if (themeItem.getIs_voice() == 0) {
                    mp.setVolume(0.0f, 0.0f);
                } else {
                    mp.setVolume(1.0f, 1.0f);
                }
                mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {

                        // A VideoView's background draws over its video surface, so it is cleared
                        // once the first frame renders.
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            videoView.setBackground(new ColorDrawable(Color.TRANSPARENT));
                            return true;
                        }
                        return false;
                    }
                });
                mp.setLooping(true);
                mp.start();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // On error the player is reset and the same local file is prepared again.
                // Returning true marks the error handled, so VideoView shows no error dialog.
                mp.reset();
                try {
                    Uri uri = Uri.parse(ThemeManager.getLocalPath(themeItem.getVideo_url()));
                    mp.setDataSource(ThemePreviewActivity.this, uri);
                    mp.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
    }


    @Override
    public ThemePresenter createPresenter() {
        // A missing extra defaults to 0. Indexes 0 to size-1 select a listed theme; anything else,
        // or an empty list, gives the built-in "Love" item. For example, position 5 with 3 themes
        // uses the fallback.
        int position = getIntent().getIntExtra("position", 0);
        List<ThemeItem> themeItems = ThemeManager.getInstance(this).getThemes();
        if (-1 < position && position < themeItems.size()) {
            themeItem = themeItems.get(position);
        } else {
            themeItem = new ThemeItem();
            themeItem.setVideo_url(ThemePaths.video001Path);
            themeItem.setSmall_image_url(ThemePaths.bg001Path);
            themeItem.setBig_image_url(ThemePaths.bg001ItemPath);
            themeItem.setItem_name("Love");
        }
        return new ThemePresenter(themeItem);
    }

}
