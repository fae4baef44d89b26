package com.raltara.rate;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.raltanor.flash.easyflashlight.Main2Activity;
import com.raltanor.flash.easyflashlight.TestSupport;
import com.raltara.R;
import com.raltara.app.MainApplication;
import com.raltara.theme2.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RateFlowTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private FragmentActivity activity;
    private int dismissals;

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitStartupWork();
        PrefsHelper.putBoolean(app, "privacy_authorized", true);
        RateManager.recordInappShown(app);
        RateManager.incrementSharePageShowTime(app);
        handle("store", Intent.ACTION_VIEW, "market");
        handle("mail", Intent.ACTION_SENDTO, "mailto");
    }

    @After
    public void tearDown() {
        TestSupport.resetAppState();
    }

    private void handle(String name, String action, String scheme) {
        ComponentName handler = new ComponentName("other." + name, name);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    private DialogFragment fromMainScreen() {
        MainApplication.sessionReady = true;
        activity = Robolectric.buildActivity(Main2Activity.class).setup().get();
        assertFalse(MainApplication.sessionReady);
        return dialog("RateLoveDialog");
    }

    private DialogFragment shownDirectly() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RateLoveDialog.showRateDialog(activity, () -> dismissals++);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return dialog(RateManager.shouldShowLikeDialog(app) ? "RateLoveDialog" : "RateStarDialog");
    }

    private DialogFragment dialog(String tag) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " shows", dialog);
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }

    private DialogFragment click(DialogFragment dialog, int id, String next) {
        dialog.requireView().findViewById(id).performClick();
        return next == null ? null : dialog(next);
    }

    private boolean lit(DialogFragment stars, int id) {
        return stars.requireView().findViewById(id).isSelected();
    }

    private boolean gone(String tag) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag(tag) == null;
    }

    @Test
    public void loveItThenFiveStarsOpensStoreListing() throws Exception {
        DialogFragment stars = click(fromMainScreen(), R.id.love_it, "RateStarDialog");
        assertTrue(gone("RateLoveDialog"));
        assertTrue("all stars light as it opens", lit(stars, R.id.star_dialog_star1) && lit(stars, R.id.star_dialog_star5));
        click(stars, R.id.star_dialog_star5, null);
        assertTrue(RateManager.isNeverShowRate(app));
        assertEquals("Please give us 5 stars in Google Play", ShadowToast.getTextOfLatestToast());
        TestSupport.idleFor(1500);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), store.getData());
        assertTrue(gone("RateStarDialog"));
    }

    @Test
    public void noWayThenReasonsSendsFeedbackMail() throws Exception {
        DialogFragment feedback = click(fromMainScreen(), R.id.noway, "RateFeedbackDialog");
        assertTrue(gone("RateLoveDialog"));
        click(feedback, R.id.feedback2, null);
        click(feedback, R.id.feedback4, null);
        click(feedback, R.id.submit, null);
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        String body = mail.getData().toString();
        assertTrue(body, body.startsWith("mailto:") && body.contains(Uri.encode("<br>Too much ads<br>Poor design experience<br>")));
        assertTrue(RateManager.isNeverShowRate(app));
        assertTrue(gone("RateFeedbackDialog"));
    }

    @Test
    public void fewerStarsThanksAndClosesWithoutStore() throws Exception {
        DialogFragment stars = click(shownDirectly(), R.id.love_it, "RateStarDialog");
        click(stars, R.id.star_dialog_star3, null);
        assertEquals("Thanks for your rate", ShadowToast.getTextOfLatestToast());
        TestSupport.idleFor(300);
        assertTrue("1..3 lit one after another", lit(stars, R.id.star_dialog_star3) && !lit(stars, R.id.star_dialog_star4));
        TestSupport.idleFor(1200);
        assertTrue(gone("RateStarDialog"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(RateManager.isNeverShowRate(app));
        assertEquals("the caller hears one dismissal", 1, dismissals);
    }

    @Test
    public void feedbackWithoutReasonStaysThenLaterCloses() throws Exception {
        DialogFragment feedback = click(shownDirectly(), R.id.noway, "RateFeedbackDialog");
        click(feedback, R.id.submit, null);
        assertEquals("Please select the question you want to feedback", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(gone("RateFeedbackDialog"));
        click(feedback, R.id.later, null);
        TestSupport.idleFor(300);
        assertTrue(gone("RateFeedbackDialog"));
        assertFalse(RateManager.isNeverShowRate(app));
        assertEquals(1, dismissals);
    }

    @Test
    public void withoutLikeRollStarDialogShowsDirectlyAndNoThanksCloses() throws Exception {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.<String, Object>singletonMap("rate_like_show", "0"));
        DialogFragment stars = shownDirectly();
        click(stars, R.id.nothanks, null);
        TestSupport.idleFor(300);
        assertTrue(gone("RateStarDialog"));
        assertEquals(1, dismissals);
    }

    @Test
    public void nothingShownStillEndsTheCallersWait() throws Exception {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Map<String, Object> rollsOff = new HashMap<>();
        rollsOff.put("rate_like_show", "0");
        rollsOff.put("rate_rate_new", "0");
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(rollsOff);
        RateLoveDialog.showRateDialog(activity, () -> dismissals++);
        assertEquals(1, dismissals);
        assertEquals("no roll won, so no counter moved", -1, RateManager.getRateInterval(app));
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.<String, Object>emptyMap());
        RateManager.recordInappShown(app);
        RateLoveDialog.showRateDialog(activity, () -> dismissals++);
        assertEquals("count 2 is not the expected first show", 2, dismissals);
        assertTrue(gone("RateLoveDialog"));
    }
}
