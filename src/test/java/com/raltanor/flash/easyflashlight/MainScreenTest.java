package com.raltanor.flash.easyflashlight;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.raltanor.flash.easyflashlight.activity.ExitActivity;
import com.raltara.theme2.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = ApplicationProvider.getApplicationContext();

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

    private static int dot(TabLayout tabs, int i) {
        return tabs.getTabAt(i).getCustomView().findViewById(R.id.tab_item_point).getVisibility();
    }

    @Test
    public void tabsBarAndFirstRunPrivacyAccept() {
        Main2Activity main = start(null);
        TabLayout tabs = main.findViewById(R.id.tabs);
        ViewPager pager = main.findViewById(R.id.container);
        View bar = main.findViewById(R.id.bottom_bar);
        assertEquals(View.VISIBLE, dot(tabs, 1));
        assertEquals(View.INVISIBLE, dot(tabs, 0));
        assertEquals(View.INVISIBLE, dot(tabs, 2));
        assertNotNull(tabs.getTabAt(2).getCustomView().findViewById(R.id.icon).getBackground());
        tabs.getTabAt(0).select();
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.VISIBLE, dot(tabs, 0));
        assertEquals(View.INVISIBLE, dot(tabs, 1));
        tabs.getTabAt(2).select();
        assertEquals(View.VISIBLE, bar.getVisibility());
        main.findViewById(R.id.tab_item_theme_more).performClick();
        assertEquals(1, pager.getCurrentItem());

        AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        assertTrue(((TextView) privacy.findViewById(android.R.id.message)).getText().toString().contains("Color Phone Flash"));
        assertNull("nothing asked before the terms are accepted", shadowOf(main).getLastRequestedPermission());
        privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertTrue(List.of(request.requestedPermissions).contains(android.Manifest.permission.READ_CONTACTS));

        ShadowDialog.reset();
        Main2Activity again = start(null);
        assertNull("accepted once: no terms again", ShadowDialog.getLatestDialog());
        assertEquals(0, shadowOf(again).getLastRequestedPermission().requestCode);
    }

    @Test
    public void declinedTermsFinishTheMainScreen() {
        Main2Activity main = start(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        assertFalse(PrefsHelper.getBoolean(app, "privacy_authorized"));
    }

    @Test
    public void jumpIntentOpensTheNamedThemesPreview() {
        Intent jump = new Intent(app, Main2Activity.class).putExtra("new_intent_action", "jump_diversion_position");
        Main2Activity main = start(jump.putExtra("position_diversion_jump_name", "Marquee"));
        ShadowActivity.IntentForResult preview = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(28, preview.requestCode);
        assertEquals(1, preview.intent.getIntExtra("position", -1));
        main = start(jump.putExtra("position_diversion_jump_name", "Nope"));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void backShowsEachSettingDialogOnceThenTheExitScreen() throws Exception {
        PrefsHelper.putBoolean(app, "privacy_authorized", true);
        Main2Activity main = start(null);
        assertNotNull("the permission request", shadowOf(main).getNextStartedActivityForResult());
        main.onBackPressed();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        assertEquals("permission and notification access", 2, dialogs.size());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        dialogs.get(0).findViewById(R.id.action_to_open_permission).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        dialogs.get(1).findViewById(R.id.action_to_open_permission).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        TestSupport.idleFor(600);
        assertEquals("com.raltara.ui.activity.PermissionGuideActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNotNull("then the guide overlay", shadowOf(main).getNextStartedActivity());

        main.onBackPressed();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        ShadowActivity.IntentForResult exit = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ExitActivity.class.getName(), exit.intent.getComponent().getClassName());
        ExitActivity exitScreen = Robolectric.buildActivity(ExitActivity.class, exit.intent).setup().get();
        exitScreen.onBackPressed();
        assertFalse("back does nothing there", exitScreen.isFinishing());
        exitScreen.findViewById(R.id.btn_cancel).performClick();
        assertTrue(exitScreen.isFinishing());
        shadowOf(main).receiveResult(exit.intent, shadowOf(exitScreen).getResultCode(), null);
        assertFalse(main.isFinishing());
        exitScreen = Robolectric.buildActivity(ExitActivity.class, exit.intent).setup().get();
        exitScreen.findViewById(R.id.btn_exit).performClick();
        shadowOf(main).receiveResult(exit.intent, shadowOf(exitScreen).getResultCode(), null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void backOpensExitScreenAtOnceWhenNothingIsMissing() {
        PrefsHelper.putBoolean(app, "privacy_authorized", true);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_CONTACTS);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", app.getPackageName() + "/x.Listener");
        Main2Activity main = start(null);
        main.onBackPressed();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertEquals(0x88, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }
}
