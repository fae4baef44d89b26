package com.raltanor.flash.easyflashlight;

import android.app.Application;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.test.core.app.ApplicationProvider;

import com.adcontrol.core.AdConfig;
import com.adcontrol.core.AdShowManager;
import com.adcontrol.core.AdSwitch;
import com.raltanor.flash.easyflashlight.activity.AdLoadActivity;
import com.raltara.theme2.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdScreenTest {
    private final Application app = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitStartupWork();
        PrefsHelper.putBoolean(app, "privacy_authorized", true);
    }

    @After
    public void tearDown() {
        TestSupport.resetAppState();
    }

    private static AdLoadActivity adScreen(long waitMillis) {
        AdLoadActivity screen = Robolectric.buildActivity(AdLoadActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(waitMillis));
        return screen;
    }

    @Test
    public void entryOpensAdScreenWhichShowsAnAdOnFirstLaunch() throws Exception {
        AdSwitch.getInstance().setEnabled("trigger_ad_show", true);
        Main2Activity main = Robolectric.buildActivity(Main2Activity.class).setup().get();
        View entry = main.findViewById(R.id.ad_layout);
        assertEquals(View.VISIBLE, entry.getVisibility());
        entry.performClick();
        assertEquals(AdLoadActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        for (int i = 0; i < 40 && ((ImageView) main.findViewById(R.id.ad_show_gif)).getDrawable() == null; i++) {
            TestSupport.idleFor(100);
        }
        assertNotNull("the entry's GIF", ((ImageView) main.findViewById(R.id.ad_show_gif)).getDrawable());

        AdLoadActivity screen = adScreen(1900);
        assertFalse(screen.isFinishing());
        assertEquals(0, AdShowManager.getInstance().getRequestCount());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, AdShowManager.getInstance().getRequestCount());
        assertTrue(screen.isFinishing());
        for (int i = 0; i < 40 && ((ImageView) screen.findViewById(R.id.iv_img)).getDrawable() == null; i++) {
            TestSupport.idleFor(100);
        }
        assertNotNull("default_screen", ((ImageView) screen.findViewById(R.id.iv_img)).getDrawable());
    }

    @Test
    public void entryStaysInvisibleWithTheSwitchOff() {
        Main2Activity main = Robolectric.buildActivity(Main2Activity.class).setup().get();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.ad_layout).getVisibility());
    }

    @Test
    public void laterLaunchesAskOnlyWhenUnityAdmobIsZero() {
        PrefsHelper.putLong(app, "TriggerNewUserTag", 1);
        AdConfig.getInstance().putInt("trigger_use_unity_admob", 1);
        AdLoadActivity screen = adScreen(3000);
        assertFalse(screen.isFinishing());
        assertEquals(0, AdShowManager.getInstance().getRequestCount());
        AdConfig.getInstance().putInt("trigger_use_unity_admob", 0);
        assertTrue(adScreen(2100).isFinishing());
        assertEquals(1, AdShowManager.getInstance().getRequestCount());
    }

    @Test
    public void backClosesWithoutAd() {
        AdLoadActivity screen = adScreen(500);
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(0, AdShowManager.getInstance().getRequestCount());
    }
}
