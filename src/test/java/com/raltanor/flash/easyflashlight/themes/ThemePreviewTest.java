/*
 * Tests ThemePreviewActivity and its redirect subclass against ThemeTestApp's served list. A
 * download shows progress, writes the video to the theme's local path through a ".temp" file, and
 * then plays that file. Apply is gated by phone and contacts permissions first and
 * notification-listener access second. Each missing step shows a dialog, opens the matching
 * settings page, and opens PermissionGuideActivity after a fixed delay. A voice theme asks which
 * sound to use. Dropped or 404 downloads return the button to "Download".
 */
package com.raltanor.flash.easyflashlight.themes;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.raltanor.flash.easyflashlight.activity.ThemePreviewActivityRedirect;
import com.raltara.R;
import com.raltara.app.MainApplication;
import com.raltara.theme.ThemeManager;
import com.raltara.theme2.ThemeDownloader;
import com.raltara.theme2.ThemePaths;
import com.raltara.ui.activity.PermissionGuideActivity;
import com.raltara.ui.activity.ThemePreviewActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ThemePreviewTest extends ThemeTestBase {
    @Test
    public void onlineThemeDownloadsWithProgressPlaysAndAppliesReturning28() throws Exception {
        // localFile deletes any copy or partial download, so position 2 (Wave) starts as
        // "Download".
        File file = localFile(2);
        ThemePreviewActivity preview = open(ThemePreviewActivityRedirect.class, 2);
        TextView button = button(preview);
        ProgressBar bar = preview.findViewById(R.id.progressbar_theme_preview);
        VideoView video = preview.findViewById(R.id.video_view);
        assertEquals("Download", button.getText().toString());
        assertEquals(View.GONE, video.getVisibility());

        button.performClick();
        // The label changes to "Loading..." and the bar appears as soon as the click is made,
        // before any bytes arrive.
        assertEquals("Loading...", button.getText().toString());
        assertEquals(View.VISIBLE, bar.getVisibility());
        awaitText(button, "Apply");
        assertArrayEquals(ThemeTestApp.VIDEO, Files.readAllBytes(file.toPath()));
        // Once complete, the ".temp" file no longer exists; only the final file holds the video.
        assertFalse(new File(file + ".temp").exists());
        assertEquals("progress reached the bar", 100, bar.getProgress());
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(file.getPath(), shadowOf(video).getVideoURIString());

        // All permissions are granted here so that Apply does not stop at a dialog.
        grant(true, true);
        button.performClick();
        assertEquals(file.getPath(), MainApplication.getCurrentUriPath());
        assertEquals("Applying", button.getText().toString());
        assertTrue(preview.isFinishing());
        // The redirect subclass returns 28, the code the list treats as an applied theme.
        assertEquals(28, shadowOf(preview).getResultCode());
        // sessionReady is the flag that the message calls the rate tip.
        assertTrue("the rate tip is set", MainApplication.sessionReady);
    }

    @Test
    public void applyAsksForPhoneAndContactsThenNotificationAccessThenApplies() {
        // Position 1 is a built-in already on disk, so the first click goes straight to the
        // permission checks.
        String marquee = ThemeManager.getLocalPath(ThemePaths.video002Path);
        ThemePreviewActivity preview = open(ThemePreviewActivity.class, 1);
        TextView button = button(preview);
        button.performClick();
        // With no permissions granted, Apply shows a dialog instead of applying.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.permission_bt).performClick();
        assertFalse(dialog.isShowing());
        // The first step opens this app's details settings. The guide follows 200 ms later.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertGuideOpensAfter(200);

        // With phone and contacts granted but no listener access, the dialog's button now leads to
        // the notification listener settings.
        grant(true, false);
        button.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.permission_bt).performClick();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
        assertGuideOpensAfter(500);
        // Neither blocked click has changed the current theme.
        assertNotEquals(marquee, MainApplication.getCurrentUriPath());

        // Phone and contacts permissions stay granted from before; adding listener access is all
        // that is left, so this click applies.
        grant(false, true);
        button.performClick();
        assertEquals(marquee, MainApplication.getCurrentUriPath());
        assertTrue(preview.isFinishing());
        // The plain activity leaves the result as RESULT_CANCELED.
        assertEquals("only the redirect returns 28", Activity.RESULT_CANCELED, shadowOf(preview).getResultCode());
    }

    /**
     * Shows the delay is exactly millis: after millis - 1 nothing has started, and one more
     * millisecond starts the guide. For 200 this means nothing at 199 ms and the guide at 200 ms.
     * peek does not consume the intent, so the later get still finds it.
     */
    private void assertGuideOpensAfter(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis - 1));
        assertNull(shadowOf(app).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(PermissionGuideActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void voiceThemeOffersTheVoiceChoiceAndAppliesWithTheChosenSound() throws Exception {
        // Position 3 is Sing, served with is_voice 1. Writing the file makes it count as
        // downloaded.
        File file = localFile(3);
        Files.write(file.toPath(), ThemeTestApp.VIDEO);
        grant(true, true);
        ThemePreviewActivity preview = open(ThemePreviewActivity.class, 3);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.is_voice).getVisibility());

        button(preview).performClick();
        // For a voice theme, Apply opens the sound choice instead of applying.
        assertEquals(View.VISIBLE, preview.findViewById(R.id.voice_choose_layout).getVisibility());
        assertNotEquals(file.getPath(), MainApplication.getCurrentUriPath());
        // Choosing the video's own sound applies the theme and turns on useVideoVoice.
        preview.findViewById(R.id.voice_choose_video).performClick();
        assertEquals(file.getPath(), MainApplication.getCurrentUriPath());
        assertTrue(MainApplication.isUseVideoVoice());
        assertTrue(preview.isFinishing());
    }

    @Test
    public void failedDownloadLeavesDownloadAndBackCloses() throws Exception {
        // Position 4 is Out, whose video path falls under /broken/. The server drops that
        // connection.
        File file = localFile(4);
        ThemePreviewActivity preview = open(ThemePreviewActivity.class, 4);
        TextView button = button(preview);
        button.performClick();
        assertEquals("Loading...", button.getText().toString());
        // After the failure the button returns to "Download" and the bar is hidden again.
        awaitText(button, "Download");
        assertEquals(View.GONE, preview.findViewById(R.id.progressbar_theme_preview).getVisibility());
        assertFalse(file.exists());
        // The downloader no longer holds the URL as pending, so a retry can start a new download.
        assertFalse(ThemeDownloader.getInstance().isPending(manager.getThemes().get(4).getVideo_url()));

        preview.onBackPressed();
        assertTrue(preview.isFinishing());

        // Position 9's video is under /gone/. The server answers 404 with a short body, which must
        // not be written as the video.
        File gone = localFile(9);
        preview = open(ThemePreviewActivity.class, 9);
        button(preview).performClick();
        awaitText(button(preview), "Download");
        assertFalse("an error page is not saved as the video", gone.exists());
    }
}
