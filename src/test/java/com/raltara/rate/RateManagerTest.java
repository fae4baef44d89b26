package com.raltara.rate;

import android.app.Application;
import android.text.format.DateUtils;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.raltanor.flash.easyflashlight.TestSupport;

import org.dobest.sysutillib.prefs.PreferencesUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RateManagerTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private final Map<String, Object> config = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitStartupWork();
    }

    @After
    public void tearDown() {
        TestSupport.resetAppState();
    }

    private void config(String... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            config.put(keyValues[i], keyValues[i + 1]);
        }
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(config);
    }

    private void inapp(int times) {
        for (int i = 0; i < times; i++) {
            RateManager.recordInappShown(app);
        }
    }

    private String answers(int calls) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < calls; i++) {
            sb.append(RateManager.shouldShowRate(app) ? 'y' : 'n');
        }
        return sb.toString();
    }

    @Test
    public void expectsFirstInAppShowAndOneSharePageByDefault() {
        assertEquals("no in-app show yet", "n", answers(1));
        inapp(1);
        assertEquals("no share page shown yet", "n", answers(1));
        RateManager.incrementSharePageShowTime(app);
        assertEquals("then every second chance (interval 2)", "ynyn", answers(4));
        inapp(1);
        assertEquals("count 2 is not the expected 1", "n", answers(1));
    }

    @Test
    public void configuredCountsUpTo100MatchExactlyAbove100FromThereOn() {
        RateManager.incrementSharePageShowTime(app);
        config("rate_time", "3", "rate_again_time", "0");
        inapp(2);
        assertEquals("n", answers(1));
        inapp(1);
        assertEquals("y", answers(1));
        inapp(1);
        assertEquals("n", answers(1));
        config("rate_time", "103");
        assertEquals("4 >= 3", "y", answers(1));
        config("rate_time", "105");
        assertEquals("4 < 5", "n", answers(1));
        config("rate_time", "junk");
        assertEquals("unparsable means 1", "n", answers(1));
    }

    @Test
    public void lifetimeAndDailyCapsStopShows() {
        RateManager.incrementSharePageShowTime(app);
        inapp(1);
        config("rate_again_time", "0", "rate_max_times", "2");
        assertEquals("yyn", answers(3));
        config("rate_again_time", "0", "rate_max_times", "-1");
        assertEquals("daily default 4", "yyn", answers(3));
        config("rate_max_times_pday", "-1", "rate_time", "101");
        assertEquals("yy", answers(2));
        config("rate_max_times_pday", "1");
        assertEquals("n", answers(1));
        PreferencesUtil.put(app, "RATE_DIALOG", "INAPP_DATE", String.valueOf(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS));
        inapp(1);
        assertEquals("a new day starts the daily count again", "yn", answers(2));
    }

    @Test
    public void intervalAndDeviceConfigsBlock() {
        RateManager.incrementSharePageShowTime(app);
        inapp(1);
        config("rate_again_time", "3");
        assertEquals("ynnyn", answers(5));
        config("rate_again_time", "0", "rate_android_version", "1," + android.os.Build.VERSION.SDK_INT);
        assertEquals("n", answers(1));
        config("rate_android_version", "0", "rate_android_device", android.os.Build.MODEL.substring(0, 1));
        assertEquals("n", answers(1));
        config("rate_android_device", "0", "rate_sharepage_showtime", "2");
        assertEquals("n", answers(1));
    }

    @Test
    public void chanceRollsOutOf100() {
        for (int i = 0; i < 50; i++) {
            assertTrue(ChanceUtils.rollChance(100, "100"));
            assertFalse(ChanceUtils.rollChance(100, "0"));
        }
        assertFalse(ChanceUtils.rollChance(100, "-5"));
        assertFalse(ChanceUtils.rollChance(100, "50%"));
        assertFalse(ChanceUtils.rollChance(100, null));
        int hits = 0;
        for (int i = 0; i < 2000; i++) {
            hits += ChanceUtils.rollChance(100, "30") ? 1 : 0;
        }
        assertTrue(String.valueOf(hits), hits > 450 && hits < 750);
        config("rate_like_show", "0");
        assertFalse(RateManager.shouldShowLikeDialog(app));
        assertTrue("unset falls back to 100", RateManager.shouldShowRateNewDialog(app));
    }
}
