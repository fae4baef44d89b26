/*
 * Checks the two themes shipped in the app's assets. At start-up each file under the assets' theme
 * folder is copied into ThemePaths.themeDir and the first built-in becomes the current theme. A
 * built-in whose local copy is deleted is downloaded again from the app itself. A stored applied
 * path whose file has gone falls back to the first built-in and is written back to preferences.
 * Each test runs on ThemeTestBase's app, whose list comes from the local server, and restart
 * repeats the app's start-up work and waits for it to finish.
 */
package com.raltanor.flash.easyflashlight.themes;

import android.widget.TextView;

import com.raltara.app.MainApplication;
import com.raltara.theme.ThemeManager;
import com.raltara.theme2.PrefsHelper;
import com.raltara.theme2.ThemePaths;
import com.raltara.ui.activity.ThemePreviewActivity;
import com.raltanor.flash.easyflashlight.TestSupport;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import okio.Okio;

import static org.junit.Assert.*;

public class BuiltInThemeTest extends ThemeTestBase {
    /**
     * Local paths of the two built-ins. They sit at list positions 0 and 1, ahead of the served
     * themes.
     */
    private final String love = ThemeManager.getLocalPath(ThemePaths.video001Path);
    private final String marquee = ThemeManager.getLocalPath(ThemePaths.video002Path);

    @Test
    public void startPutsTheBuiltInsInPlaceAndTheFirstIsCurrent() throws Exception {
        // Compares every asset byte for byte with its copy in themeDir, using the asset name as
        // the failure message, so a missing or short copy names the file.
        for (String name : app.getAssets().list("theme")) {
            try (InputStream in = app.getAssets().open("theme/" + name)) {
                assertArrayEquals(name, Okio.buffer(Okio.source(in)).readByteArray(), Files.readAllBytes(new File(ThemePaths.themeDir, name).toPath()));
            }
        }
        assertEquals(love, MainApplication.getCurrentUriPath());
        // Position 0 is the current theme, so its preview button reads "Applying". Position 1 is
        // already on disk but not applied, so it reads "Apply" rather than "Download".
        assertEquals("Applying", button(open(ThemePreviewActivity.class, 0)).getText().toString());
        assertEquals("Apply", button(open(ThemePreviewActivity.class, 1)).getText().toString());
    }

    @Test
    public void downloadingABuiltInCopiesItFromTheAppAndCompletes() throws Exception {
        // Deleting the local copy makes the preview offer "Download". The click then copies the
        // video from the app's assets, and awaitText polls for up to about 10 s of real time until
        // the button reads "Apply".
        new File(marquee).delete();
        TextView button = button(open(ThemePreviewActivity.class, 1));
        assertEquals("Download", button.getText().toString());
        button.performClick();
        awaitText(button, "Apply");
        assertTrue(new File(marquee).exists());

        // With phone, contacts and listener access all granted, Apply goes straight through
        // without the permission dialogs.
        grant(true, true);
        button.performClick();
        assertEquals(marquee, MainApplication.getCurrentUriPath());
    }

    @Test
    public void aStoredThemeWhoseFileIsGoneFallsBackToTheFirstBuiltIn() throws Exception {
        File kept = new File(ThemePaths.themeDir, "kept");
        Files.write(kept.toPath(), ThemeTestApp.VIDEO);
        // "applyingUriPath" is the preference that start-up reads to choose the current theme;
        // while its file exists it is kept as is.
        PrefsHelper.putString(app, "applyingUriPath", kept.getPath());
        restart();
        assertEquals(kept.getPath(), MainApplication.getCurrentUriPath());

        // With the stored file deleted, start-up picks the first built-in and also overwrites the
        // stored preference with it.
        kept.delete();
        restart();
        assertEquals(love, MainApplication.getCurrentUriPath());
        assertEquals(love, PrefsHelper.getString(app, "applyingUriPath"));
    }

    /**
     * startBackgroundWork is protected, so it is called by reflection. In ThemeTestApp it first
     * points the list address at the local server again.
     */
    private void restart() throws InterruptedException {
        ReflectionHelpers.callInstanceMethod(app, "startBackgroundWork");
        TestSupport.awaitStartupWork();
    }
}
