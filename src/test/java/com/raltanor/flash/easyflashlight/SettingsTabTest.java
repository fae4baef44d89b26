package com.raltanor.flash.easyflashlight;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.raltanor.flash.easyflashlight.fragment.SettingsFragment;
import com.raltanor.flash.easyflashlight.guide.PermissionGuideFragment;
import com.raltara.theme2.PrefsHelper;
import com.raltara.theme2.ThemePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private Main2Activity main;
    private View root;
    private final java.util.concurrent.atomic.AtomicBoolean torchLit = new java.util.concurrent.atomic.AtomicBoolean();

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitStartupWork();
        PrefsHelper.putBoolean(app, "privacy_authorized", true);
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", flash);
        app.getSystemService(CameraManager.class).registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String id, boolean on) {
                torchLit.compareAndSet(false, on);
            }
        }, null);
    }

    @After
    public void tearDown() {
        TestSupport.resetAppState();
    }

    private SettingsFragment settings() {
        main = Robolectric.buildActivity(Main2Activity.class).setup().get();
        answer(false);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingsFragment) {
                root = f.requireView();
                return (SettingsFragment) f;
            }
        }
        throw new AssertionError("no settings tab");
    }

    private void click(View in, int id) {
        in.findViewById(id).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private Object bannerModel() {
        Object request = root.findViewById(R.id.flight_notification_banner).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        return ReflectionHelpers.getField(request, "model");
    }

    /** Answers the latest permission request as the platform does; returns what it asked for. */
    private String[] answer(boolean granted) {
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        String[] perms = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        if (granted) {
            shadowOf(app).grantPermissions(perms);
        }
        int[] results = new int[perms.length];
        java.util.Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(main).receiveResult(request, android.app.Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", perms)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return perms;
    }

    private boolean torchLitWithin(long millis) throws InterruptedException {
        for (long t = 0; t < millis && !torchLit.get(); t += 20) {
            Thread.sleep(20);
        }
        return torchLit.getAndSet(false);
    }

    @Test
    public void settingsTabButtons() {
        settings();
        assertEquals("the current theme's big image", ThemePaths.bg001ItemDir, bannerModel());
        click(root, R.id.get_more_settings_button);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());
        click(root, R.id.from_settings_share_container);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("play.google.com/store/apps/details?id=" + app.getPackageName()));
        click(root, R.id.from_settings_privacy_container);
        assertEquals("http://legal.example/PrivacyPolicy/", shadowOf(app).getNextStartedActivity().getDataString());
        click(root, R.id.from_settings_terms_container);
        assertEquals("http://legal.example/TermsofService/", shadowOf(app).getNextStartedActivity().getDataString());
        click(root, R.id.from_settings_customize_container);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(PermissionGuideFragment.class.getName()));
    }

    @Test
    public void bannerFallsBackToTheVideoPathWithoutTheme() {
        ReflectionHelpers.setStaticField(com.raltara.app.MainApplication.class, "currentUriPath", "/sdcard/own_video");
        settings();
        assertEquals("/sdcard/own_video", bannerModel());
    }

    @Test
    public void togglesStoreAndSecondEnableBlinks() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        settings();
        click(root, R.id.enable);
        assertTrue(PrefsHelper.getBoolean(app, "enable"));
        assertFalse("no blink on the first change", torchLitWithin(900));
        click(root, R.id.enable);
        assertFalse(PrefsHelper.getBoolean(app, "enable"));
        click(root, R.id.enable);
        assertTrue("switching on blinks", torchLitWithin(900));
        click(root, R.id.open);
        assertTrue(com.torreza.c.PreferenceUtil.getBoolean(app, "open"));
    }

    @Test
    public void togglesWithoutCameraWaitForTheRequest() {
        settings();
        click(root, R.id.enable);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, answer(false));
        assertTrue("denied: nothing stored", PrefsHelper.getBoolean(app, "enable", true));
        click(root, R.id.open);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, answer(true));
        assertTrue(PrefsHelper.getBoolean(app, "open"));
    }

    private View guide() {
        settings();
        click(root, R.id.from_settings_customize_container);
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(PermissionGuideFragment.class.getName())).requireView();
    }

    private boolean granted(View guide, int selector, int button, int icon) {
        boolean on = guide.findViewById(selector).isSelected();
        assertEquals(on ? View.INVISIBLE : View.VISIBLE, guide.findViewById(button).getVisibility());
        assertEquals(on ? View.VISIBLE : View.INVISIBLE, guide.findViewById(icon).getVisibility());
        return on;
    }

    @Test
    public void guideRowsFollowStateAndRequests() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        View guide = guide();
        assertTrue(granted(guide, R.id.camera_selector, R.id.camera_button, R.id.camera_enabled_icon));
        assertFalse(granted(guide, R.id.storage_selector, R.id.storage_button, R.id.storage_enabled_icon));
        assertFalse(granted(guide, R.id.notification_selector, R.id.notification_button, R.id.notification_enabled_icon));
        assertFalse(granted(guide, R.id.call_selector, R.id.call_button, R.id.call_enabled_icon));
        click(guide, R.id.call_button);
        assertEquals(4, answer(true).length);
        assertTrue(granted(guide, R.id.call_selector, R.id.call_button, R.id.call_enabled_icon));
        click(guide, R.id.storage_button);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, answer(true)[0]);
        assertTrue(granted(guide, R.id.storage_selector, R.id.storage_button, R.id.storage_enabled_icon));
        click(guide, R.id.guide_close);
        assertNull(main.getSupportFragmentManager().findFragmentByTag(PermissionGuideFragment.class.getName()));
    }

    @Test
    public void guideDenialsAndNotificationRowOpenSettings() throws Exception {
        View guide = guide();
        click(guide, R.id.camera_button);
        answer(false);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        TestSupport.idleFor(300);
        assertEquals("com.raltara.ui.activity.PermissionGuideActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        click(guide, R.id.notification_button);
        assertEquals(java.util.Set.of(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS),
                java.util.Set.of(shadowOf(app).getNextStartedActivity().getAction(), shadowOf(app).getNextStartedActivity().getAction()));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", app.getPackageName() + "/x.Listener");
        click(guide, R.id.notification_button);
        assertTrue(granted(guide, R.id.notification_selector, R.id.notification_button, R.id.notification_enabled_icon));
    }
}
