/*
 * Robolectric tests for the rating flow and for the counters that decide when it may appear. The
 * flow starts with a love/no-way prompt, which leads either to a star dialog that opens the store
 * or to a feedback dialog that sends mail. setUp marks privacy as authorized, raises the
 * share-page count once and installs fake handlers for market and mailto intents, so started
 * activities can be read back. fromMainScreen or show creates the shared activity field, and find,
 * click and lit then work on its fragment manager. config gathers keys in one map that becomes the
 * Remote Config defaults, so keys set earlier in a test stay in effect.
 */
package com.raltara.rate;

import android.app.Application;
import android.content.*;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.*;
import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.raltanor.flash.easyflashlight.*;
import com.raltara.R;
import com.raltara.app.MainApplication;
import com.raltara.theme2.PrefsHelper;

import org.dobest.sysutillib.prefs.PreferencesUtil;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

@RunWith(RobolectricTestRunner.class)
public class RateTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private final Map<String, Object> config = new HashMap<>();
    private FragmentActivity activity;
    private int dismissals;

    @Before
    public void setUp() throws Exception {
        // Startup work is awaited before any preference is written below.
        TestSupport.awaitStartupWork();
        PrefsHelper.putBoolean(app, "privacy_authorized", true);
        // One share-page showing is a precondition for the prompt: with this count reset to "0",
        // shouldShowRate answers "n" in expectedInAppCountSharePageAndInterval.
        RateManager.incrementSharePageShowTime(app);
        // Each scheme gets its own fake activity with a filter for ACTION_VIEW (market) or
        // ACTION_SENDTO (mailto), the default category and the scheme. An intent of that action
        // and scheme then resolves, and the tests inspect it through getNextStartedActivity.
        for (String scheme : new String[]{"market", "mailto"}) {
            ComponentName handler = new ComponentName("app." + scheme, scheme);
            IntentFilter filter = new IntentFilter(scheme.equals("market") ? Intent.ACTION_VIEW : Intent.ACTION_SENDTO);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(scheme);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, filter);
        }
    }

    @After
    public void tearDown() {
        TestSupport.resetAppState();
    }

    private void config(String... keyValues) {
        // Arguments are read as key, value pairs, so config("rate_time", "3", "rate_again_time",
        // "0") adds two entries. An odd count would index past the end of the array.
        for (int i = 0; i < keyValues.length; i += 2) config.put(keyValues[i], keyValues[i + 1]);
        // The whole accumulated map is sent each time, not only the keys passed in this call.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(config);
    }

    /**
     * Records one in-app showing and sets sessionReady before Main2Activity is built. The
     * assertion checks that the activity's startup clears the flag, and the love dialog it shows
     * is returned.
     */
    private DialogFragment fromMainScreen() {
        RateManager.recordInappShown(app);
        MainApplication.sessionReady = true;
        activity = Robolectric.buildActivity(Main2Activity.class).setup().get();
        assertFalse(MainApplication.sessionReady);
        return find("RateLoveDialog");
    }

    /**
     * The plain FragmentActivity is built only when no activity exists yet, so a second call in
     * the same test reuses it. Every dismissal of the flow increments dismissals through the
     * callback.
     */
    private DialogFragment show(String tag) {
        if (activity == null) {
            RateManager.recordInappShown(app);
            activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        }
        RateLoveDialog.showRateDialog(activity, () -> dismissals++);
        return find(tag);
    }

    /** The showing dialog under this tag once the main looper ran, or null. */
    private DialogFragment find(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment found under the tag must have a showing dialog; null passes so callers can
        // assert that a dialog is gone.
        assertTrue(dialog == null || dialog.getDialog().isShowing());
        return dialog;
    }

    /**
     * Callers that ignore the result use the lookup only to run the main looper after the click.
     */
    private DialogFragment click(DialogFragment dialog, int id, String next) {
        dialog.requireView().findViewById(id).performClick();
        return find(next);
    }

    private boolean lit(DialogFragment stars, int id) {
        return stars.requireView().findViewById(id).isSelected();
    }

    /** 'y' or 'n' for each of that many chances to show. */
    private String answers(int calls) {
        StringBuilder sb = new StringBuilder();
        // Each call to shouldShowRate may advance the stored counters, so the string records the
        // decisions in order; for example, "ynyn" means the prompt is allowed on every second
        // chance.
        for (int i = 0; i < calls; i++) sb.append(RateManager.shouldShowRate(app) ? 'y' : 'n');
        return sb.toString();
    }

    @Test
    public void loveItThenFiveStarsOpensStore() throws Exception {
        DialogFragment stars = click(fromMainScreen(), R.id.love_it, "RateStarDialog");
        assertNull(find("RateLoveDialog"));
        // The star dialog opens with stars 1 and 5 already selected.
        assertTrue(lit(stars, R.id.star_dialog_star1) && lit(stars, R.id.star_dialog_star5));
        click(stars, R.id.star_dialog_star5, "");
        assertTrue(RateManager.isNeverShowRate(app));
        assertEquals("Please give us 5 stars in Google Play", getTextOfLatestToast());
        // The store intent is started only after a delay, so the looper is run for 1500 ms before
        // it is checked.
        TestSupport.idleFor(1500);
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), shadowOf(app).getNextStartedActivity().getData());
        assertNull(find("RateStarDialog"));
    }

    @Test
    public void noWayThenReasonsSendsMail() {
        DialogFragment feedback = click(fromMainScreen(), R.id.noway, "RateFeedbackDialog");
        click(feedback, R.id.feedback2, "");
        click(feedback, R.id.feedback4, "");
        click(feedback, R.id.submit, "");
        String mail = shadowOf(app).getNextStartedActivity().getDataString();
        // The two chosen reasons appear in the mail data joined by <br> and URI-encoded.
        assertTrue(mail, mail.startsWith("mailto:") && mail.contains(Uri.encode("<br>Too much ads<br>Poor design experience<br>")));
        assertTrue(RateManager.isNeverShowRate(app));
        assertNull(find("RateFeedbackDialog"));
    }

    @Test
    public void fewerStarsThankAndClose() throws Exception {
        DialogFragment stars = click(show("RateLoveDialog"), R.id.love_it, "RateStarDialog");
        click(stars, R.id.star_dialog_star3, "");
        assertEquals("Thanks for your rate", getTextOfLatestToast());
        TestSupport.idleFor(300);
        // After 300 ms star 3 is lit but star 4 is not, which shows the stars light one at a time
        // up to the rating.
        assertTrue("one after another", lit(stars, R.id.star_dialog_star3) && !lit(stars, R.id.star_dialog_star4));
        TestSupport.idleFor(1200);
        assertNull(find("RateStarDialog"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(RateManager.isNeverShowRate(app));
        assertEquals(1, dismissals);
    }

    @Test
    public void feedbackNeedsAReasonAndLaterCloses() throws Exception {
        DialogFragment feedback = click(show("RateLoveDialog"), R.id.noway, "RateFeedbackDialog");
        // Submitting with no reason keeps the feedback dialog showing and only raises a toast.
        assertNotNull(click(feedback, R.id.submit, "RateFeedbackDialog"));
        assertEquals("Please select the question you want to feedback", getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        click(feedback, R.id.later, "");
        TestSupport.idleFor(300);
        assertNull(find("RateFeedbackDialog"));
        assertEquals(1, dismissals);
    }

    @Test
    public void rollsChooseTheDialog() throws Exception {
        // With both rolls at "0", no dialog appears, the dismissal callback still runs once, and
        // the rate interval stays at -1.
        config("rate_like_show", "0", "rate_rate_new", "0");
        assertNull(show("RateStarDialog"));
        assertEquals(1, dismissals);
        assertEquals("no counter moved", -1, RateManager.getRateInterval(app));
        // rate_like_show is still "0" in the map, so with rate_rate_new at "100" the star dialog
        // appears directly.
        config("rate_rate_new", "100");
        click(show("RateStarDialog"), R.id.nothanks, "");
        TestSupport.idleFor(300);
        assertNull(find("RateStarDialog"));
        assertEquals(2, dismissals);
        // Over 50 tries, "100" always passes and "0" never does.
        for (int i = 0; i < 50; i++) assertTrue(ChanceUtils.rollChance(100, "100") && !ChanceUtils.rollChance(100, "0"));
        // A value with a percent sign and a null value both yield false.
        assertFalse(ChanceUtils.rollChance(100, "50%") || ChanceUtils.rollChance(100, null));
    }

    @Test
    public void expectedInAppCountSharePageAndInterval() {
        assertEquals("n", answers(1));
        RateManager.recordInappShown(app);
        // Before any in-app showing is recorded the answer is "n"; after one, shows alternate with
        // skips.
        assertEquals("every second chance", "ynyn", answers(4));
        PreferencesUtil.put(app, "RATE_DIALOG", "rate_sharepage_showtime", "0");
        assertEquals("n", answers(1));
        RateManager.incrementSharePageShowTime(app);
        // With rate_time "3", the in-app count goes to 2, 3 and 4 in the loop below, and only a
        // count of 3 answers "y".
        config("rate_time", "3", "rate_again_time", "0");
        for (String expected : new String[]{"n", "y", "n"}) {
            RateManager.recordInappShown(app);
            assertEquals("up to 100: exactly", expected, answers(1));
        }
        // 103 counts as "from 3 on", so the count of 4 answers "y"; 105 needs 5, so the same count
        // answers "n".
        config("rate_time", "103");
        assertEquals("above 100: from then on", "y", answers(1));
        config("rate_time", "105");
        assertEquals("n", answers(1));
    }

    @Test
    public void capsAndInterval() {
        RateManager.recordInappShown(app);
        config("rate_again_time", "3");
        // An interval of 3 shows once and then skips two chances before showing again: "ynnyn".
        assertEquals("ynnyn", answers(5));
        config("rate_again_time", "0", "rate_max_times", "4");
        // This test has already shown twice, so a lifetime cap of 4 allows two more before "n".
        assertEquals("lifetime", "yyn", answers(3));
        config("rate_max_times", "-1");
        // Lifting the lifetime cap still answers "n" because four shows have happened today.
        assertEquals("daily 4", "n", answers(1));
        // 172800000 ms is 48 hours, so the stored in-app date falls on an earlier day and the
        // daily count no longer applies.
        PreferencesUtil.put(app, "RATE_DIALOG", "INAPP_DATE", "" + (System.currentTimeMillis() - 172800000L));
        config("rate_time", "101");
        RateManager.recordInappShown(app);
        assertEquals("a new day", "y", answers(1));
    }
}
