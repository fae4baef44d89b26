/*
 * Checks the permission guide overlay and the helpers used by the apply flow. The guide is not
 * fullscreen and finishes on its first touch. ContactHelper.hasPermissions is true only once both
 * READ_CONTACTS and READ_PHONE_STATE are granted. openAppSettings, called with the application
 * context, starts this package's details page in a new task.
 */
package com.raltanor.flash.easyflashlight.themes;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.raltara.theme2.ContactHelper;
import com.raltara.theme2.NotificationPermissionHelper;
import com.raltara.ui.activity.PermissionGuideActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PermissionGuideTest extends ThemeTestBase {
    @Test
    public void guideOverlayClosesOnAnyTouch() {
        PermissionGuideActivity guide = Robolectric.setupActivity(PermissionGuideActivity.class);
        // Masking the window flags with FLAG_FULLSCREEN gives 0 only when the flag is not set.
        assertEquals("not fullscreen", 0, guide.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertFalse(guide.isFinishing());
        // A single ACTION_DOWN at (100, 100), at no particular view, is enough to finish the
        // guide.
        guide.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        assertTrue(guide.isFinishing());
    }

    @Test
    public void callPermissionsNeedPhoneAndContactsAndSettingsOpenFromAnyContext() {
        assertFalse(ContactHelper.hasPermissions());
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Contacts alone is not enough; phone state is also required.
        assertFalse(ContactHelper.hasPermissions());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertTrue(ContactHelper.hasPermissions());

        NotificationPermissionHelper.openAppSettings(app);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context rather than from an activity.
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
