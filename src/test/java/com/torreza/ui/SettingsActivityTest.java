/*
 * Robolectric tests for the settings screen, which is reached by clicking MainActivity's setting
 * button. The first test checks the screen's three actions: the about view opens the privacy
 * policy in a view intent, the support view opens a chooser around a text share ending in the
 * app's details id, and close finishes the screen. The second test checks the open-at-start
 * toggle. It stores "open" through PrefsHelper, a later MainActivity start lights the torch only
 * after a delay, and clicking the toggle again stores false.
 */
package com.torreza.ui;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.ToggleButton;

import androidx.test.core.app.ApplicationProvider;

import com.raltanor.flash.easyflashlight.MainActivity;
import com.raltanor.flash.easyflashlight.TestSupport;
import com.raltara.theme2.PrefsHelper;
import com.torreza.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitStartupWork();
        // Camera permission is granted up front so MainActivity starts without asking for it;
        // StandaloneFlashlightTest covers the asking path.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        TestSupport.resetAppState();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees only the click just
     * made.
     */
    private SettingsActivity openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.setting).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric doesn't launch started activities, so the screen is built from the captured
        // intent, extras included.
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    @Test
    public void settingButtonOpensTheScreenWithPrivacyShareAndClose() {
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.about_view).performClick();
        Intent privacy = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("http://policy.example/PrivacyPolicy/", privacy.getDataString());

        settings.findViewById(R.id.support_view).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual share intent as EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Only the end of the text is checked, so any text before the link may change.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + app.getPackageName()));

        settings.findViewById(R.id.close).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void openAtStartToggleIsStoredAndLightsTheFlashlight200msAfterStart() throws Exception {
        // The camera must exist before MainActivity starts, or there is no torch to switch.
        Torch torch = new Torch(true);
        // This click assumes the toggle starts unchecked, so it stores true.
        openSettings().findViewById(R.id.switch_enable_flash).performClick();
        assertTrue("shared with PrefsHelper", PrefsHelper.getBoolean(app, "open"));

        Robolectric.buildActivity(MainActivity.class).setup();
        // The torch is still off right after setup and on after 250 ms of idle time, so the light
        // is posted with a delay of at most 250 ms.
        assertFalse(torch.on());
        TestSupport.idleFor(250);
        assertTrue(torch.on());

        // A second settings screen must show the stored value, and its click must store false, so
        // the toggle writes both ways.
        ToggleButton toggle = openSettings().findViewById(R.id.switch_enable_flash);
        assertTrue("shows the stored value", toggle.isChecked());
        toggle.performClick();
        assertFalse(PrefsHelper.getBoolean(app, "open"));
    }
}
