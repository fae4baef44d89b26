/*
 * Shared base for the theme tests. It runs under Robolectric with ThemeTestApp as the application,
 * so each test's app has already requested its list from the local server. Before each test it
 * waits for the start-up threads and the list load. After each test it clears the app's statics,
 * restores the list address and empties the request log. The helpers open a preview at a list
 * position, find and poll its button, grant the apply flow's permissions, and clear a theme's
 * local file.
 */
package com.raltanor.flash.easyflashlight.themes;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.raltanor.flash.easyflashlight.TestSupport;
import com.raltara.R;
import com.raltara.theme.ThemeManager;
import com.raltara.theme2.ThemePaths;
import com.raltara.ui.activity.ThemePreviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The theme tests' start: the app with its theme list served locally; each test starts as a new process. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ThemeTestApp.class)
public abstract class ThemeTestBase {
    /**
     * The test's application, set in startApp.
     */
    Application app;
    /**
     * The ThemeManager singleton for app. resetAppState clears it after each test, so each test
     * gets a fresh one.
     */
    ThemeManager manager;

    @Before
    public void startApp() throws Exception {
        // ThemeManager is read only after start-up has finished loading the list, so its themes
        // are complete.
        TestSupport.awaitStartupWork();
        app = RuntimeEnvironment.getApplication();
        manager = ThemeManager.getInstance(app);
    }

    @After
    public void resetApp() {
        TestSupport.resetAppState();
        // ThemePaths.flashVideoUrl is static and outlives this test's app. Restoring it keeps
        // later apps from reaching this server.
        ThemePaths.flashVideoUrl = ThemeTestApp.defaultUrl;
        ThemeTestApp.paths.clear();
    }

    ThemePreviewActivity open(Class<? extends ThemePreviewActivity> type, int position) {
        // The preview reads its theme from the "position" extra, the same index the list uses.
        return Robolectric.buildActivity(type, new Intent(app, type).putExtra("position", position)).setup().get();
    }

    static TextView button(Activity preview) {
        return preview.findViewById(R.id.button_theme_preview);
    }

    static void awaitText(TextView view, String text) throws InterruptedException {
        // Polls for up to 200 × 50 ms, about 10 s of real time, with the main looper running, and
        // then asserts so a timeout reports the last text.
        for (int i = 0; i < 200 && !text.contentEquals(view.getText()); i++) TestSupport.idleFor(50);
        assertEquals(text, view.getText().toString());
    }

    void grant(boolean phoneAndContacts, boolean listenerAccess) {
        // Phone state and contacts are granted together, since the apply flow needs both.
        if (phoneAndContacts) shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        // Listener access comes from the "enabled_notification_listeners" secure setting naming a
        // component in this package.
        if (listenerAccess) Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", app.getPackageName() + "/x.Listener");
    }

    /** The theme's local video file, removed with any partial download. */
    File localFile(int position) {
        // The path comes from the theme's video URL. The file and its ".temp" partial are deleted
        // so the theme reads as not downloaded.
        File file = new File(ThemeManager.getLocalPath(manager.getThemes().get(position).getVideo_url()));
        file.delete();
        new File(file + ".temp").delete();
        return file;
    }
}
