/*
 * Robolectric tests of Main2Activity and the screens it opens: tabs and bottom bar, the privacy
 * dialog, jump intents, back-press dialogs and the exit screen, the ad loading screen, the
 * settings tab and the permission guide. Permission requests are answered by hand: answer() takes
 * the pending request intent, grants the names in the shadow application when asked, and feeds
 * back the result extras the platform would. The fields controller, main and root are filled by
 * openSettingsTab, so the helpers that read them need it called first. Each test is bracketed by
 * TestSupport.awaitStartupWork and TestSupport.resetAppState.
 */
package com.raltanor.flash.easyflashlight;

import android.app.*;
import android.content.Intent;
import android.hardware.camera2.*;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.adcontrol.core.*;
import com.google.android.material.tabs.TabLayout;
import com.raltanor.flash.easyflashlight.activity.*;
import com.raltanor.flash.easyflashlight.fragment.SettingsFragment;
import com.raltanor.flash.easyflashlight.guide.PermissionGuideFragment;
import com.raltara.app.MainApplication;
import com.raltara.theme2.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.*;
import java.util.concurrent.atomic.AtomicBoolean;

import static android.Manifest.permission.*;
import static android.provider.Settings.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Key under which the platform's permission request intent carries the names; answer() reads
     * it and sends it back with the results.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String GUIDE = PermissionGuideFragment.class.getName();
    private static final String GUIDE_SCREEN = "com.raltara.ui.activity.PermissionGuideActivity";
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * One controller per test instance; openSettingsTab sets it up and a later test pauses and
     * resumes it to trigger the banner reload.
     */
    private final ActivityController<Main2Activity> controller = Robolectric.buildActivity(Main2Activity.class);
    private Main2Activity main;
    private View root;

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitStartupWork();
    }

    @After
    public void tearDown() {
        TestSupport.resetAppState();
    }

    private static Main2Activity start(Intent intent) {
        return Robolectric.buildActivity(Main2Activity.class, intent).setup().get();
    }

    /**
     * Runs the tasks due now on the main looper without moving the clock, so delayed posts stay
     * pending.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View in, int id) {
        in.findViewById(id).performClick();
        idle();
    }

    /**
     * Reads the application's shadow, so it also sees activities started from dialogs and
     * fragments; each call removes the intent it returns.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The dot under tab i is the marker of the selected tab, so its visibility tells which tab is
     * current.
     */
    private static int dot(TabLayout tabs, int i) {
        return tabs.getTabAt(i).getCustomView().findViewById(R.id.tab_item_point).getVisibility();
    }

    /**
     * Casts the latest dialog to the AppCompat type, so it fails when the latest dialog is some
     * other kind.
     */
    private static void press(int button) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /**
     * Advances the main clock by millis after setup, letting tests look at the screen just before
     * or just after a timed step.
     */
    private static AdLoadActivity adScreen(long millis) {
        AdLoadActivity screen = Robolectric.buildActivity(AdLoadActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return screen;
    }

    /**
     * Polls up to 40 times at 100 ms, four seconds, because the drawable may be set some time
     * after the view is shown.
     */
    private static boolean drawn(ImageView view) throws InterruptedException {
        for (int i = 0; i < 40 && view.getDrawable() == null; i++) TestSupport.idleFor(100);
        return view.getDrawable() != null;
    }

    /** Starts the main screen past the terms, with its first permission request denied; root is the settings tab. */
    private void openSettingsTab() {
        // With the terms already accepted the screen asks for permissions on start, so
        // answer(false) finds a request to consume.
        PrefsHelper.putBoolean(app, "privacy_authorized", true);
        main = controller.setup().get();
        answer(false);
        // Picks the settings fragment from those attached; if none is found, root keeps its
        // previous value.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingsFragment) root = f.requireView();
        }
    }

    /** Answers the latest permission request as the platform does; returns what it asked for. */
    private String[] answer(boolean granted) {
        // Throws a NullPointerException when no request is pending, since the shadow returns null
        // then.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        String[] perms = request.getStringArrayExtra(NAMES);
        if (granted) shadowOf(app).grantPermissions(perms);
        int[] results = new int[perms.length];
        // 0 and -1 are PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED.
        Arrays.fill(results, granted ? 0 : -1);
        // Grants are made before the result is delivered, so checks run while handling it see the
        // new state.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(NAMES, perms)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idle();
        return perms;
    }

    private Object bannerModel() {
        // Glide keeps its request in the view's tag under its custom view target id; that
        // request's model field is what it was asked to load.
        Object request = root.findViewById(R.id.flight_notification_banner).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        return ReflectionHelpers.getField(request, "model");
    }

    private View guide() {
        // The guide is a dialog fragment found by its class name as tag, so this fails if the
        // customize row does not open it.
        click(root, R.id.from_settings_customize_container);
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(GUIDE)).requireView();
    }

    /** Whether a guide row is drawn granted (pinned ids: icon, button, selector in a row). */
    private static boolean granted(View guide, int icon) {
        // Relies on the three ids being consecutive in R: icon, then icon + 1 the button, then
        // icon + 2 the selector; a granted row shows the icon and hides the button, and the
        // asserts fail when these disagree with the selector.
        boolean on = guide.findViewById(icon + 2).isSelected();
        assertEquals(on ? View.INVISIBLE : View.VISIBLE, guide.findViewById(icon + 1).getVisibility());
        assertEquals(on ? View.VISIBLE : View.INVISIBLE, guide.findViewById(icon).getVisibility());
        return on;
    }

    @Test
    public void tabsBarAndFirstRunPrivacy() {
        Main2Activity main = start(null);
        TabLayout tabs = main.findViewById(R.id.tabs);
        View bar = main.findViewById(R.id.bottom_bar);
        // Only the dot of tab 1, the opening selection, is visible at first.
        assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE, View.INVISIBLE), Arrays.asList(dot(tabs, 0), dot(tabs, 1), dot(tabs, 2)));
        assertNotNull(tabs.getTabAt(2).getCustomView().findViewById(R.id.icon).getBackground());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.ad_layout).getVisibility());
        tabs.getTabAt(0).select();
        // The bottom bar hides on tab 0 and shows again on tab 2.
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(Arrays.asList(View.VISIBLE, View.INVISIBLE), Arrays.asList(dot(tabs, 0), dot(tabs, 1)));
        tabs.getTabAt(2).select();
        assertEquals(View.VISIBLE, bar.getVisibility());
        click(main.getWindow().getDecorView(), R.id.tab_item_theme_more);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());

        // Without privacy_authorized the terms dialog is up; declining it finishes the screen.
        press(Dialog.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
        main = start(null);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains("Color Phone Flash"));
        // No permission is requested before the terms are accepted; accepting asks with request
        // code 0.
        assertNull(shadowOf(main).getLastRequestedPermission());
        press(Dialog.BUTTON_POSITIVE);
        assertEquals(0, shadowOf(main).getLastRequestedPermission().requestCode);
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions).contains(READ_CONTACTS));
        // With dialogs cleared, a third start shows none and asks at once, so the acceptance is
        // remembered.
        ShadowDialog.reset();
        main = start(null);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, shadowOf(main).getLastRequestedPermission().requestCode);
    }

    @Test
    public void jumpIntentOpensTheNamedThemesPreview() {
        Intent jump = new Intent(app, Main2Activity.class).putExtra("new_intent_action", "jump_diversion_position");
        IntentForResult preview = shadowOf(start(jump.putExtra("position_diversion_jump_name", "Marquee"))).getNextStartedActivityForResult();
        // The test pins request code 28 and position 1 for the preview of the named theme.
        assertEquals(28, preview.requestCode);
        assertEquals(1, preview.intent.getIntExtra("position", -1));
        // A name that matches no theme starts nothing.
        assertNull(shadowOf(start(jump.putExtra("position_diversion_jump_name", "Nope"))).getNextStartedActivityForResult());
    }

    @Test
    public void backShowsSettingDialogsOnceThenExitScreen() throws Exception {
        PrefsHelper.putBoolean(app, "privacy_authorized", true);
        Main2Activity main = start(null);
        // Consumes the start-up permission request so the back press is checked on its own.
        assertNotNull(shadowOf(main).getNextStartedActivityForResult());
        main.onBackPressed();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // With permissions and notification access both missing, back shows two dialogs and starts
        // no screen.
        assertEquals(2, dialogs.size());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        click(dialogs.get(0).getWindow().getDecorView(), R.id.action_to_open_permission);
        assertEquals(ACTION_APPLICATION_DETAILS_SETTINGS, next().getAction());
        click(dialogs.get(1).getWindow().getDecorView(), R.id.action_to_open_permission);
        assertEquals(ACTION_NOTIFICATION_LISTENER_SETTINGS, next().getAction());
        // 600 ms after the notification settings open, the guide screen is expected to follow.
        TestSupport.idleFor(600);
        assertEquals(GUIDE_SCREEN, next().getComponent().getClassName());
        // A second back adds no dialog, the count stays two, and opens the exit screen instead.
        main.onBackPressed();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        IntentForResult exit = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ExitActivity.class.getName(), exit.intent.getComponent().getClassName());
        // Each button gets a fresh exit screen: back is ignored there, both buttons finish it, and
        // only btn_exit's result code finishes the main screen.
        for (int button : new int[]{R.id.btn_cancel, R.id.btn_exit}) {
            ExitActivity exitScreen = Robolectric.buildActivity(ExitActivity.class, exit.intent).setup().get();
            exitScreen.onBackPressed();
            assertFalse(exitScreen.isFinishing());
            exitScreen.findViewById(button).performClick();
            assertTrue(exitScreen.isFinishing());
            shadowOf(main).receiveResult(exit.intent, shadowOf(exitScreen).getResultCode(), null);
            assertEquals(button == R.id.btn_exit, main.isFinishing());
        }
    }

    @Test
    public void backOpensExitScreenWhenNothingIsMissing() {
        PrefsHelper.putBoolean(app, "privacy_authorized", true);
        shadowOf(app).grantPermissions(READ_PHONE_STATE, READ_CONTACTS);
        // Writes this package into the enabled notification listeners setting, so notification
        // access reads as given.
        Secure.putString(app.getContentResolver(), "enabled_notification_listeners", app.getPackageName() + "/x.L");
        Main2Activity main = start(null);
        main.onBackPressed();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // 0x88 is 136, the request code the exit screen is started with when nothing is missing.
        assertEquals(0x88, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void adEntryAndFirstLaunchAd() throws Exception {
        // With this switch on, a click on the ad layout is expected to open AdLoadActivity.
        AdSwitch.getInstance().setEnabled("trigger_ad_show", true);
        Main2Activity main = start(null);
        main.findViewById(R.id.ad_layout).performClick();
        assertEquals(AdLoadActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(drawn(main.findViewById(R.id.ad_show_gif)));
        // At 1900 ms no request has been made; after 200 ms more exactly one has and the screen is
        // finishing, so the timed step falls between 1900 and 2100 ms.
        AdLoadActivity screen = adScreen(1900);
        assertEquals(0, AdShowManager.getInstance().getRequestCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, AdShowManager.getInstance().getRequestCount());
        assertTrue(screen.isFinishing());
        assertTrue(drawn(screen.findViewById(R.id.iv_img)));
    }

    @Test
    public void adScreenLaterLaunchesAndBack() {
        // A nonzero TriggerNewUserTag marks a later launch; with trigger_use_unity_admob at 1 the
        // screen stays open past 3000 ms.
        PrefsHelper.putLong(app, "TriggerNewUserTag", 1);
        AdConfig.getInstance().putInt("trigger_use_unity_admob", 1);
        assertFalse(adScreen(3000).isFinishing());
        AdConfig.getInstance().putInt("trigger_use_unity_admob", 0);
        AdLoadActivity screen = adScreen(500);
        // With the switch at 0, back closes the screen before its step, and a screen left alone
        // finishes by 2100 ms.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
        assertTrue(adScreen(2100).isFinishing());
        // Across the three screens only the last one's step counts a request.
        assertEquals(1, AdShowManager.getInstance().getRequestCount());
    }

    @Test
    public void settingsTabButtonsAndBanner() {
        openSettingsTab();
        assertEquals(ThemePaths.bg001ItemPath, bannerModel());
        // FragmentPagerAdapter tags its pages android:switcher:<pager id>:<position>, so this is
        // page 2.
        Fragment settings = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":2");
        // Detaching and attaching recreates the fragment's view, which has to load the banner
        // again.
        main.getSupportFragmentManager().beginTransaction().detach(settings).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(settings).commitNow();
        root = settings.requireView();
        assertEquals("a new view loads the banner again", ThemePaths.bg001ItemPath, bannerModel());
        // Pause and resume after changing the static path check that resume reloads the banner
        // from it.
        ReflectionHelpers.setStaticField(MainApplication.class, "currentUriPath", "/sdcard/own");
        controller.pause().resume();
        assertEquals("/sdcard/own", bannerModel());
        click(root, R.id.get_more_settings_button);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());
        click(root, R.id.from_settings_share_container);
        // The share click starts a chooser; the intent it wraps holds the shared text.
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("play.google.com/store/apps/details?id=" + app.getPackageName()));
        click(root, R.id.from_settings_privacy_container);
        assertEquals("http://legal.example/PrivacyPolicy/", next().getDataString());
        click(root, R.id.from_settings_terms_container);
        assertEquals("http://legal.example/TermsofService/", next().getDataString());
        guide();
    }

    @Test
    public void settingsTogglesStoreAndLaterEnableBlinks() throws Exception {
        // Set once the torch turns on and never cleared, so a later off event cannot hide a blink.
        AtomicBoolean lit = new AtomicBoolean();
        // A camera with a flash unit is needed for the shadow CameraManager to report torch
        // changes.
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", flash);
        app.getSystemService(CameraManager.class).registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String id, boolean on) {
                lit.compareAndSet(false, on);
            }
        }, null);
        shadowOf(app).grantPermissions(CAMERA);
        openSettingsTab();
        click(root, R.id.enable);
        assertTrue(PrefsHelper.getBoolean(app, "enable"));
        // 900 ms is given for a blink; the first change must not cause one, while turning enable
        // off and on again must.
        TestSupport.idleFor(900);
        assertFalse("no blink on the first change", lit.get());
        click(root, R.id.enable);
        assertFalse(PrefsHelper.getBoolean(app, "enable"));
        click(root, R.id.enable);
        TestSupport.idleFor(900);
        assertTrue(lit.get());
        click(root, R.id.open);
        // The open toggle is stored through a separate preference utility, not PrefsHelper.
        assertTrue(com.torreza.c.PreferenceUtil.getBoolean(app, "open"));
    }

    @Test
    public void settingsTogglesWithoutCameraWaitForTheRequest() {
        openSettingsTab();
        click(root, R.id.enable);
        // Without the camera permission the toggle asks for it alone; when denied, the default
        // true shows nothing was stored.
        assertArrayEquals(new String[]{CAMERA}, answer(false));
        assertTrue("nothing stored", PrefsHelper.getBoolean(app, "enable", true));
        click(root, R.id.open);
        // When granted, the pending toggle is stored after the result arrives.
        answer(true);
        assertTrue(PrefsHelper.getBoolean(app, "open"));
    }

    @Test
    public void guideRowsFollowStateRequestsAndDenials() throws Exception {
        // Storage is granted up front, so only that row starts out granted.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        openSettingsTab();
        View guide = guide();
        assertTrue(granted(guide, R.id.storage_enabled_icon));
        assertFalse(granted(guide, R.id.notification_enabled_icon) || granted(guide, R.id.camera_enabled_icon));
        assertFalse(granted(guide, R.id.call_enabled_icon));
        click(guide, R.id.call_button);
        // The call row asks for several permissions at once, with ANSWER_PHONE_CALLS at index 3.
        assertEquals(ANSWER_PHONE_CALLS, answer(true)[3]);
        assertTrue(granted(guide, R.id.call_enabled_icon));
        click(guide, R.id.camera_button);
        assertArrayEquals(new String[]{CAMERA}, answer(false));
        assertFalse(granted(guide, R.id.camera_enabled_icon));
        // A denial also opens the app's settings, and 300 ms later the guide screen.
        assertEquals(ACTION_APPLICATION_DETAILS_SETTINGS, next().getAction());
        TestSupport.idleFor(300);
        assertEquals(GUIDE_SCREEN, next().getComponent().getClassName());
        // With contacts denied, the notification row opens both settings screens; comparing sets
        // ignores the order they start in.
        shadowOf(app).denyPermissions(READ_CONTACTS);
        click(guide, R.id.notification_button);
        assertEquals(Set.of(ACTION_APPLICATION_DETAILS_SETTINGS, ACTION_NOTIFICATION_LISTENER_SETTINGS),
                Set.of(next().getAction(), next().getAction()));
        shadowOf(app).grantPermissions(READ_CONTACTS);
        // Once both contacts and listener access are given, the same row reads as granted.
        Secure.putString(app.getContentResolver(), "enabled_notification_listeners", app.getPackageName() + "/x.L");
        click(guide, R.id.notification_button);
        assertTrue(granted(guide, R.id.notification_enabled_icon));
        click(guide, R.id.guide_close);
        assertNull(main.getSupportFragmentManager().findFragmentByTag(GUIDE));
    }
}
