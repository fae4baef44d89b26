/*
 * Incoming-call screen shown over the lock screen while the phone rings. It loops the currently
 * applied theme video with ExoPlayer, shows the caller's number, name and photo from the launching
 * intent, and offers answer and refuse buttons backed by ContactHelper. The screen closes three
 * ways: a local OFFHOOK or END_CALL broadcast, a one-second poll thread that sees the phone is no
 * longer ringing, or a check in onCreate. onDestroy does all teardown, so closing works the same
 * whichever path finishes the screen. Flurry and Firebase events record shows, answers, hang-ups
 * and misses.
 */
package com.raltara.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.raltara.R;
import com.raltara.app.MainApplication;
import com.raltara.glide.ImageLoader;
import com.raltara.theme2.AnalyticsHelper;
import com.raltara.theme2.ContactHelper;
import com.raltara.theme2.FlashlightHelper;
import com.raltara.theme2.HintAnimations;
import com.raltara.theme2.PrefsHelper;
import com.raltara.ui.base.BaseActivity;
import com.raltara.ui.base.BasePresenter;
import com.flurry.android.FlurryAgent;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

public class OverLayActivity extends BaseActivity<OverLayActivity,BasePresenter> implements View.OnClickListener {

    /**
     * firstCallTime comes from the intent, defaulting to the moment it is read; the other two are
     * stamped when the broadcasts arrive.
     */
    private long firstCallTime, endCallTime, offHookTime;
    private String phoneNumber;
    private String phoneName, phonePhoto;
    private ImageView answerButton, refuseButton;
    private SimpleExoPlayer player;
    private ConstraintLayout rootLayout;
    private PlayerView playerView;

    private boolean wasOffHook = false;

    /**
     * True between onStart and onStop; onClick uses it to decide whether to send the task to the
     * back.
     */
    private boolean started;

    /**
     * Keeps the one-second poll thread looping. It is cleared in onCreate when the phone is not
     * ringing, by the poll once it finishes the screen, or when the screen is destroyed.
     */
    private volatile boolean running = true;
    private TelephonyManager telephonyManager;

    /**
     * answered and refused stop END_CALL from counting as a missed call; handled stops onDestroy
     * from logging call_miss.
     */
    private boolean answered = false, refused = false, handled;

    /**
     * Registered in initView with LocalBroadcastManager, so only broadcasts sent inside this app's
     * process arrive here; it is unregistered in onDestroy.
     */
    private BroadcastReceiver callReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            switch (intent.getAction()) {
                case "ACTION_OFFHOOK_CALL": {
                    // Going off-hook turns the flash on steadily in place of blinking, then closes
                    // the screen.
                    wasOffHook = true;
                    FlashlightHelper.getInstance(OverLayActivity.this).turnOnFlash();
                    offHookTime = System.currentTimeMillis();
                    finish();
                    break;
                }

                case "ACTION_END_CALL": {
                    // Counts as missed only when neither button was pressed before the call ended.
                    if (!answered && !refused) {
                        Map<String, String> map = new HashMap<String, String>(1);
                        map.put("call_event", "call_missed");
                        FlurryAgent.logEvent("call_event", map);
                    }
                    FlashlightHelper.getInstance(OverLayActivity.this).recoverLightMode();
                    endCallTime = System.currentTimeMillis();
                    finish();
                    break;
                }

            }
        }
    };


    /**
     * Runs only when the "enable" preference is true, checked in onCreate.
     */
    private void startBlinking() {
        FlashlightHelper.getInstance(this).blinkFlash();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Reset again because initData also runs for a screen recreated by onNewIntent.
        handled = false;
        FirebaseAnalytics.getInstance(this).logEvent("call_theme_show" + AnalyticsHelper.getEventSuffix(this), null);
        Intent intent = getIntent();
        firstCallTime = intent.getLongExtra("mFirstCallTime", System.currentTimeMillis());
        phoneNumber = intent.getStringExtra("phoneNum");
        phoneName = intent.getStringExtra("phoneName");
        phonePhoto = intent.getStringExtra("phonePhoto");
        TextView phoneNum = findViewById(R.id.overlay_caller_number);
        // An empty number leaves the layout's own text; an empty name shows "Unknown contact"; an
        // empty photo leaves the layout's image.
        if (!TextUtils.isEmpty(phoneNumber)) {
            phoneNum.setText(phoneNumber);
        }
        TextView remoteName = findViewById(R.id.overlay_caller_name);
        if(!TextUtils.isEmpty(phoneName)) {
            remoteName.setText(phoneName);
        } else {
            remoteName.setText("Unknown contact");
        }

        ImageView remoteAvatar = findViewById(R.id.overlay_caller_avatar);
        if (!TextUtils.isEmpty(phonePhoto)) {
            ImageLoader.with(this).load(phonePhoto).into(remoteAvatar);
        }

        Map<String, String> callEventMap = new HashMap<String, String>();
        callEventMap.put("call", "incoming_show");
        FlurryAgent.logEvent("call", callEventMap);
    }

    @Override
    public void initView() {
        FlurryAgent.logEvent("raltara_show");
        IntentFilter callIntentFilter = new IntentFilter();
        callIntentFilter.addAction("ACTION_END_CALL");
        callIntentFilter.addAction("ACTION_OFFHOOK_CALL");
        // Registering before player setup keeps the broadcasts active even if the player fails to
        // build.
        LocalBroadcastManager.getInstance(this).registerReceiver(callReceiver, callIntentFilter
        );
        rootLayout = findViewById(R.id.overlay_relative);
        playerView = findViewById(R.id.video_view);

        try {
            //设置播放属性
            Uri uri = Uri.parse(MainApplication.getCurrentUriPath());
            //2.创建带宽Bandwidth，它将被ExoPlay用于实现自适应播放
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            //3.创建轨道选择工厂
            com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                    new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory();
            //4.创建轨道选择对象
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            //5.创建ExoPlayer对象
            player = new SimpleExoPlayer.Builder(getApplicationContext()).setTrackSelector(trackSelector).setBandwidthMeter(bandwidthMeter).build();
            //6.创建一个播放的资源请求的创建工厂DataSource.Factory，主要是用来创建播放时候的能够读取的DataSource
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
                    Util.getUserAgent(this, "BaseApplication"), bandwidthMeter);
            //7. 创建 MediaSource.
            ProgressiveMediaSource mediaSource =
                    new ProgressiveMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(uri);
            // Play!
            player.setPlayWhenReady(true);
            // The clip loops for as long as the phone rings.
            player.setRepeatMode(Player.REPEAT_MODE_ALL);
            playerView.setUseController(false);
            // Whether sound plays follows the global video-voice setting that ThemePresenter turns
            // off once permissions are granted.
            if (MainApplication.isUseVideoVoice()) {
                player.setVolume(1f);
            } else {
                player.setVolume(0f);
            }
            player.prepare(mediaSource);
            // Alarm usage with audio-focus handling off lets the video's sound play alongside the
            // ringtone.
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_ALARM).build(), false);
            //将视图与播放器链接
            playerView.setPlayer(player);
            playerView.setBackgroundColor(Color.TRANSPARENT);
            // Zoom mode fills the screen and crops whatever does not fit the aspect ratio.
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);

        } catch (Exception e) {
            e.printStackTrace();
        }

        answerButton = findViewById(R.id.overlay_answer);
        answerButton.startAnimation(HintAnimations.createShakeAnimation(true));
        answerButton.setOnClickListener(this);
        refuseButton = findViewById(R.id.overlay_refuse);
        refuseButton.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        // BaseActivity calls this before setContentView, so these flags apply before the window's
        // content exists. They let the screen appear over the keyguard, wake the display and keep
        // it on.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        return R.layout.activity_overlay;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // The flags are set before the telephony call, so a throwing answerCall or endCall still
        // counts as handled and no miss is logged.
        if (viewId == R.id.overlay_answer) {
            answered = true;
            handled = true;
            Map<String, String> map = new HashMap<String, String>(1);
            map.put("call_event", "call_accept");
            FlurryAgent.logEvent("call_event", map);
            try {
                ContactHelper.answerCall(this);
            } catch (Exception e) {
            }
            FirebaseAnalytics.getInstance(this).logEvent("call_answer" + AnalyticsHelper.getEventSuffix(this), null);
        } else if (viewId == R.id.overlay_refuse) {
            refused = true;
            handled = true;
            Map<String, String> map = new HashMap<String, String>(1);
            map.put("call_event", "call_hangup");
            FlurryAgent.logEvent("call_event", map);
            try {
                ContactHelper.endCall(this);
            } catch (Exception e) {
            }
            FirebaseAnalytics.getInstance(this).logEvent("call_hangup" + AnalyticsHelper.getEventSuffix(this), null);
        } else {
            return;
        }

        // The screen is only sent to the background here; finishing still waits for a broadcast,
        // the poll or destroy.
        if (started) {
            try {
                moveTaskToBack(true);
            } catch (Exception e) {
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This runs before super.onCreate, so the ringing check comes before BaseActivity builds
        // the layout and calls initView and initData.
        handled = false;
        FirebaseAnalytics.getInstance(this).logEvent("call_theme_show" + AnalyticsHelper.getEventSuffix(this), null);
        Map<String, String> callEventMap = new HashMap<String, String>(1);
        callEventMap.put("call_event", "call_event");
        FlurryAgent.logEvent("call_event", callEventMap);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Not ringing means the screen finishes at once and the poll is never started, but
        // super.onCreate below still builds the screen, and onDestroy tears it down. With no
        // telephony service the check is skipped and the screen stays up.
        if (telephonyManager != null && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_RINGING) {
            this.finish();
            running = false;
        } else {
            try {
                if (PrefsHelper.getBoolean(this, "enable", false)) {
                    startBlinking();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // 每秒检查一次，来电不再响铃时关闭页面
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (running) {
                        SystemClock.sleep(1000);
                        // Once the phone stops ringing, each pass posts finish to the UI thread.
                        // While the screen is already finishing, the loop keeps sleeping until
                        // onDestroy clears running.
                        if (telephonyManager != null && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_RINGING) {
                            if (OverLayActivity.this.isFinishing()) {
                                continue;
                            }
                            OverLayActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        OverLayActivity.this.finish();
                                    } catch (Exception e) {
                                    }
                                    OverLayActivity.this.running = false;
                                }
                            });
                        }
                    }
                }
            }).start();

        }
        // The base onCreate runs last and calls getLayoutId, initView and initData in that order.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown does not depend on a call broadcast. It stops the poll, unregisters the
        // receiver, releases the player and restores the light.
        running = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callReceiver);
        releasePlayer();
        FlashlightHelper.getInstance(this).recoverLightMode();
        // call_miss is logged for every screen destroyed without a button press. That includes a
        // screen closed at once in onCreate, and one recreated by onNewIntent.
        if (!handled) {
            FirebaseAnalytics.getInstance(this).logEvent("call_miss" + AnalyticsHelper.getEventSuffix(this), null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first so the recreated screen's initData reads the new caller's extras.
        // The recreate runs onDestroy on this screen and a fresh onCreate with its own ringing
        // check and poll thread.
        setIntent(intent);
        recreate();
    }

    @Override
    protected void onStart() {
        started = true;
        super.onStart();
    }

    @Override
    protected void onStop() {
        started = false;
        super.onStop();
    }

    @Override
    public BasePresenter createPresenter() {
        // BaseActivity needs a presenter to attach; this screen supplies a plain BasePresenter.
        return new BasePresenter();
    }

    public void releasePlayer() {
        try {
            if (playerView != null) {
                // The view is unlinked before the player is released, so it never renders from a
                // released player.
                playerView.setPlayer(null);
                playerView.setPlaybackPreparer(null);
            }

            if (player != null) {
                player.setPlayWhenReady(false);
                player.setVolume(0f);
                player.stop();
                player.release();
                // Clearing the field makes later calls skip the release; any exception is
                // swallowed so onDestroy continues.
                player = null;
            }
        } catch (Exception e) {

        }
    }

}
