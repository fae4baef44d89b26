/*
 * Robolectric tests of the launch path: the launcher's intro and its hand-off to Main2Activity,
 * the intro player's listener and its error handling, and the flags written on first start. Each
 * test runs after TestSupport.awaitStartupWork and ends with TestSupport.resetAppState, so
 * preferences and counters written by one test are expected not to reach the next. Several checks
 * read private fields through ReflectionHelpers, so renaming player, listeners or playerListener
 * in the app breaks them.
 */
package com.raltanor.flash.easyflashlight;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.material.tabs.TabLayout;
import com.raltanor.flash.easyflashlight.service.CallSyncService;
import com.raltara.rate.RateManager;
import com.raltara.theme2.AnalyticsHelper;
import com.raltara.theme2.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.awaitStartupWork();
    }

    @After
    public void tearDown() {
        TestSupport.resetAppState();
    }

    @Test
    public void launcherPlaysIntroThenOpensMainScreenWithThreeTabsOnce() throws Exception {
        // setup() takes the launcher through create, start and resume; whatever it starts
        // afterwards is read from its shadow.
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        Intent next = null;
        // Polls up to 100 times with 100 ms of idling each, about ten seconds, for the intro to
        // end; getNextStartedActivity removes the intent it returns.
        for (int i = 0; i < 100 && next == null; i++) {
            TestSupport.idleFor(100);
            next = shadowOf(launcher.get()).getNextStartedActivity();
        }
        assertNotNull("the intro's end opens the main screen", next);
        assertEquals(Main2Activity.class.getName(), next.getComponent().getClassName());
        // Another 300 ms with nothing started proves the hand-off is not run a second time.
        TestSupport.idleFor(300);
        assertNull("opened once", shadowOf(launcher.get()).getNextStartedActivity());
        // The default of true makes this fail when the key is missing, so it passes only if false
        // was actually written.
        assertFalse("the first start forces flash on calls off", PrefsHelper.getBoolean(launcher.get(), "enable", true));

        // Built from the exact intent the launcher sent, so its extras reach the main screen as
        // they would on a device.
        Main2Activity main = Robolectric.buildActivity(Main2Activity.class, next).setup().get();
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        // Index 1 is the middle of the three tabs, expected as the opening selection.
        assertEquals(1, tabs.getSelectedTabPosition());
    }

    @Test
    public void preparingAgainKeepsOneListenerAndARepeatedSourceErrorGoesOn() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Walks launcher.player and then that object's player field to reach the library player
        // and its listener set.
        Object player = ReflectionHelpers.getField(ReflectionHelpers.getField(launcher, "player"), "player");
        Set<?> listeners = ReflectionHelpers.getField(ReflectionHelpers.getField(player, "listeners"), "listeners");
        // setup() has already prepared once, so the next call is a second preparation of the same
        // player.
        int attached = listeners.size();
        launcher.preparePlayback();
        assertEquals("one listener however often it is prepared", attached, listeners.size());

        ExoPlaybackException sourceError = ExoPlaybackException.createForSource(new BehindLiveWindowException());
        View video = launcher.findViewById(R.id.playerView);
        // Calls the listener directly with a source error; the first call is expected to keep the
        // video visible and the second to hide it, so the listener has to remember that one error
        // was already seen.
        ReflectionHelpers.<Player.EventListener>getField(launcher, "playerListener").onPlayerError(sourceError);
        assertEquals("the first source error prepares the intro again", View.VISIBLE, video.getVisibility());
        ReflectionHelpers.<Player.EventListener>getField(launcher, "playerListener").onPlayerError(sourceError);
        assertEquals("a repeated one hides it and goes on", View.GONE, video.getVisibility());
    }

    @Test
    public void firstStartFlagsAreRecordedOnce() throws Exception {
        Context app = ApplicationProvider.getApplicationContext();
        assertTrue(AnalyticsHelper.firstOpen);
        AccountManager accounts = AccountManager.get(app);
        // Up to 60 checks 50 ms apart, three seconds in all, for the sync account to appear before
        // exactly one is required.
        for (int i = 0; i < 60 && accounts.getAccountsByType(CallSyncService.ACCOUNT_TYPE).length == 0; i++) Thread.sleep(50);
        assertEquals("the sync account", 1, accounts.getAccountsByType(CallSyncService.ACCOUNT_TYPE).length);
        Robolectric.buildActivity(LauncherActivity.class).setup();
        // Kept so the second launch can be shown not to rewrite first_open.
        String firstOpen = PrefsHelper.getString(app, "first_open");
        assertEquals("_new", AnalyticsHelper.getEventSuffix(app));
        // Writing true before a second launch checks that enable is forced off only on the first
        // start.
        PrefsHelper.putBoolean(app, "enable", true);
        Robolectric.buildActivity(LauncherActivity.class).setup();
        assertTrue(PrefsHelper.getBoolean(app, "enable"));
        assertEquals(firstOpen, PrefsHelper.getString(app, "first_open"));
        // Two launches in this test give a count of 2, so each launch is expected to add one.
        assertEquals(2, RateManager.getInappCount(app));
        AnalyticsHelper.init(app);
        assertFalse(AnalyticsHelper.firstOpen);
        // 90,000,000 ms is 25 hours, so backdating first_open by that much moves the suffix from
        // _new to _old.
        PrefsHelper.putString(app, "first_open", "" + (System.currentTimeMillis() - 90000000L));
        assertEquals("_old", AnalyticsHelper.getEventSuffix(app));
    }
}
