/*
 * Serves as the launch screen. onCreate sets up a player view with no controller, starts the muted
 * intro, preloads ads, runs first-launch preference and SDK setup, and builds the terms text.
 * initPlayer attaches a listener whose two exits, the end of playback and a delayed error
 * fallback, both go through openMainActivity, and the navigated flag lets that start Main2Activity
 * only once. onStart and onStop resume and pause playback, and onDestroy drops any pending
 * fallback so a closed screen does not move on.
 */
package com.raltanor.flash.easyflashlight;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.adcontrol.core.AdManager;
import com.adcontrol.core.AdPreloader;
import com.raltara.rate.RateTimeUtils;
import com.raltara.rate.RateManager;
import com.raltara.theme.ThemeManager;
import com.raltara.theme2.PrefsHelper;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;

import java.util.HashMap;
import java.util.Map;

/**
 * Splash screen that plays the intro video once, then opens Main2Activity when playback ends or
 * six seconds after a non-source or repeated source error.
 */
public class LauncherActivity extends AppCompatActivity implements PlaybackPreparer {

    /**
     * Found in onCreate before initPlayer runs, because initPlayer attaches the player to it and
     * the error listener hides it.
     */
    private PlayerView playerView;
    private SimpleExoPlayer player;
    private Player.EventListener playerListener;
    /**
     * Set by the first BehindLiveWindowException source error so that only one re-initialisation
     * is tried; nothing ever clears it.
     */
    private boolean sourceRetried;
    /**
     * Created with the activity on the main thread, so the delayed fallback runs there; onDestroy
     * removes anything still pending.
     */
    private final Handler handler = new Handler();

    private String termsPrefix = "By using the functions of the app,you are agreeing to Super Flash's\n";
    private String termsLink = " Terms pf Service and Privacy Policy";

    private TextView termsView;

    /**
     * Both playback end and the error fallback can reach openMainActivity, and without this flag
     * Main2Activity would be started twice and finish() called again.
     */
    boolean navigated = false;
    private void openMainActivity() {
        if (!navigated) {
            Intent intent = new Intent(this, Main2Activity.class);
            startActivity(intent);
            finish();
            navigated = true;
        }
    }

    private void initSdks() {

        RateTimeUtils.markFirstOpen();
        RateTimeUtils.recordEventTime(false);
        RateManager.recordInappShown(this);
        // Only on the first start is "enable" written as false, because "firstStart" is cleared at
        // the same time and later starts leave "enable" as it is.
        if (PrefsHelper.getBoolean(this, "firstStart", true)) {
            PrefsHelper.putBoolean(this, "enable", false);
            PrefsHelper.putBoolean(this, "firstStart", false);
        }
        ThemeManager.getInstance(this).resetDefaultThemes();
        Map<String, String> params = new HashMap<>(1);
        params.put("raltara_action", "lanuch");
        com.flurry.android.FlurryAgent.logEvent("raltara_action", params);
    }

    private void loadAds() {
        AdPreloader.getInstance(this).preload();
    }

    /**
     * The player is built only once. Later calls, after a source error or from preparePlayback(), reuse it and
     * attach a new media source and a new listener in place of the old one.
     */
    private void initPlayer() {
        // Only the first call builds the player; a retry or a preparePlayback call skips this
        // block and reuses it.
        if (player == null) {
            DefaultTrackSelector trackSelector;
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                    new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory();
            trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            player = new SimpleExoPlayer.Builder(getApplicationContext()).setTrackSelector(trackSelector).setBandwidthMeter(bandwidthMeter).build();
        }
        ProgressiveMediaSource mediaSource;

        // The raw resource is opened so that getUri() below can return its resolved URI for the
        // media source, and it is closed again once the source is made.
        DataSpec dataSpec = new DataSpec(RawResourceDataSource.buildRawResourceUri(R.raw.flashintro));
        RawResourceDataSource rawResourceDataSource = new RawResourceDataSource(this);

        try {

            rawResourceDataSource.open(dataSpec);
        } catch (RawResourceDataSource.RawResourceDataSourceException e) {
            e.printStackTrace();

        }


        // Data sources from this factory can read the rawresource URI built above, so the bundled
        // intro plays through it.
        com.google.android.exoplayer2.upstream.DefaultDataSourceFactory mediaDataSourceFactory = new com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(getApplicationContext(),
                Util.getUserAgent(getApplicationContext(), "BaseApplication"), null);

        mediaSource = new ProgressiveMediaSource.Factory(mediaDataSourceFactory)
                .createMediaSource(rawResourceDataSource.getUri());
        try {
            rawResourceDataSource.close();
        } catch (RawResourceDataSource.RawResourceDataSourceException e) {
            e.printStackTrace();
        }


        //Make sure the player not to loop.
        player.setPlayWhenReady(true);
        // Without REPEAT_MODE_OFF the player would never reach STATE_ENDED, and only the error
        // fallback could leave this screen.
        player.setRepeatMode(Player.REPEAT_MODE_OFF);

        player.setVolume(0.0F);

        // The previous listener is removed before the new one is added, so after a
        // re-initialisation each event does not reach two listeners that could both start the
        // fallback.
        player.removeListener(playerListener);
        player.addListener(playerListener = new Player.EventListener() {
            @Override
            public void onPlayerError(ExoPlaybackException error) {

                // the first source error re-initialises the player; a repeated one goes on as below
                if (isSourceError(error) && !sourceRetried) {
                    sourceRetried = true;
                    initPlayer();
                } else {
                    // hide the video and go on to the main screen after a delay
                    LauncherActivity.this.playerView.setVisibility(View.GONE);
                    // The delay is 6 * 1000 = 6000 ms. Every error other than a first
                    // BehindLiveWindowException source error comes here, including a second such
                    // error after the retry.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openMainActivity();
                        }
                    }, 6 * 1000);

                }
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // The intro has finished, so move on.
                if (playbackState == Player.STATE_ENDED) {
                    openMainActivity();
                }
                Player.EventListener.super.onPlayerStateChanged(playWhenReady, playbackState);
            }
        });
        playerView.setPlayer(player);

        // Because playWhenReady was set above, playback starts as soon as the source is ready,
        // unless onStop has cleared it in the meantime.
        player.prepare(mediaSource);
    }

    /**
     * Whether the error is a source error and has a BehindLiveWindowException in its cause chain.
     */
    private static boolean isSourceError(ExoPlaybackException e) {
        // Only source errors are checked. The cause chain is walked until getCause() returns null.
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        // getSourceException() is valid only for TYPE_SOURCE errors, which is why the type is
        // checked first.
        Throwable cause = e.getSourceException();
        while (cause != null) {
            if (cause instanceof com.google.android.exoplayer2.source.BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher_layout);
        AdManager.getInstance().init(getApplication());
        com.magicvideo.librate.RateAgent.init(getApplicationContext());

        playerView = findViewById(R.id.playerView);

        playerView.setUseController(false);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        // Lets the player view request a new preparation; preparePlayback answers it by rerunning
        // initPlayer.
        playerView.setPlaybackPreparer(this);
        // playerView must already be set, because initPlayer attaches the player to it.
        initPlayer();

        loadAds();
        initSdks();
        termsView = findViewById(R.id.terms_of_use);
        termsView.setVisibility(View.GONE);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        ForegroundColorSpan finishForegroundColorSpan = new ForegroundColorSpan(Color.parseColor("#88888888"));
        SpannableString finishSpannableString = new SpannableString(termsPrefix);
        // #88888888 is grey with alpha 0x88. The span runs from index 0 to the full prefix length,
        // so every character of the prefix, including its line break, is grey.
        finishSpannableString.setSpan(finishForegroundColorSpan, 0, termsPrefix.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        builder.append(finishSpannableString);

        SpannableString termsOfUse = new SpannableString(termsLink);
        ForegroundColorSpan termsSpan = new ForegroundColorSpan(Color.parseColor("#ffa939"));
        UnderlineSpan u = new UnderlineSpan();
        URLSpan url = new URLSpan("http://privacy.example/PrivacyPolicy/");
        // Underline, link and orange colour each cover the whole link text. With
        // LinkMovementMethod set below, a tap on that text opens the URL; without it the link
        // would be drawn but would not respond.
        termsOfUse.setSpan(u, 0, termsLink.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        termsOfUse.setSpan(url, 0, termsLink.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        termsOfUse.setSpan(termsSpan, 0, termsLink.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        builder.append(termsOfUse);

        termsView.setMovementMethod(LinkMovementMethod.getInstance());
        // The tap highlight is the same orange with alpha 0x22.
        termsView.setHighlightColor(Color.parseColor("#22ffa939"));
        termsView.setText(builder);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onCreate has already built the player, so it is non-null here; this resumes playback
        // when the screen comes back.
        player.setPlayWhenReady(true);

    }

    @Override
    public void onStop() {
        super.onStop();
        // The player is paused, not released, so onStart can resume it from the same position.
        player.setPlayWhenReady(false);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen left before its delayed move on does not open the main screen.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void preparePlayback() {
        initPlayer();
    }
}
