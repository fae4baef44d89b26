/*
 * Robolectric tests for how MainActivity handles the camera permission. With the permission held,
 * FlashFragment fills root_container at once, and it stays the only fragment after recreation.
 * Without it, the activity requests CAMERA with code 11. A denial shows a toast and leaves the
 * container empty. A grant delivered through Torch.answer shows the flashlight.
 */
package com.torreza.ui;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.raltanor.flash.easyflashlight.MainActivity;
import com.raltanor.flash.easyflashlight.R;
import com.raltanor.flash.easyflashlight.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StandaloneFlashlightTest {
    private final Application app = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() throws Exception {
        // No permission is granted here, because one test needs it missing.
        TestSupport.awaitStartupWork();
    }

    @After
    public void tearDown() {
        TestSupport.resetAppState();
    }

    @Test
    public void withCameraHeldShowsTheFlashlight() throws Exception {
        // Only the constructor's side effect is needed: camera "0" with flash, torch off.
        new Torch(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.root_container) instanceof FlashFragment);
        assertTrue(main.findViewById(R.id.control_switcher).isShown());
        // After recreate, the fragment manager restores FlashFragment itself; a count of 1 shows
        // the activity adds no second copy on top of it.
        assertEquals("recreated, the restored flashlight stays alone", 1,
                controller.recreate().get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void withoutCameraAsksWithCode11DenialToastsAndGrantShowsTheFlashlight() throws Exception {
        new Torch(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(11, shadowOf(main).getLastRequestedPermission().requestCode);
        // answer returns the requested permissions, so index 0 checks what was asked.
        assertEquals(Manifest.permission.CAMERA, Torch.answer(main, PackageManager.PERMISSION_DENIED)[0]);
        // Idling runs the work posted by the result, such as the toast, before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("camera permission denied", ShadowToast.getTextOfLatestToast());
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.root_container));

        // A fresh activity still lacks the permission, so it asks again; this time the grant is
        // delivered.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Torch.answer(main, PackageManager.PERMISSION_GRANTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.root_container) instanceof FlashFragment);
    }
}
