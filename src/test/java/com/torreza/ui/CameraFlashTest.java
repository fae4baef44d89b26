/*
 * Tests the CameraFlash singleton against Robolectric's camera service. Torch prepares the fake
 * camera and reports whether the torch is on (on), how many times it has switched (count) and the
 * timing pattern of those switches (rhythm). The tests cover direct on/off calls, strobe and SOS
 * timing, finding a flash camera through prepare, and delivery of an access failure to the error
 * listener.
 */
package com.torreza.ui;

import android.app.Application;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.raltanor.flash.easyflashlight.TestSupport;
import com.torreza.controller.CameraFlash;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraFlashTest {
    private final Application app = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitStartupWork();
    }

    @After
    public void tearDown() {
        TestSupport.resetAppState();
    }

    @Test
    public void torchActionsSwitchTheCameraTorch() throws Exception {
        Torch torch = new Torch(true);
        CameraFlash flash = CameraFlash.getInstance(app);
        assertTrue(flash.isAvailable());
        flash.turnOn();
        assertTrue(torch.on());
        flash.turnOff();
        assertFalse(torch.on());
        // turnOnTorch lights the torch again before each of the three shutdown calls, and each
        // call alone must switch it off.
        for (Runnable off : new Runnable[]{flash::closeFlash, flash::restore, flash::release}) {
            flash.turnOnTorch();
            assertTrue(torch.on());
            off.run();
            assertFalse(torch.on());
        }
    }

    @Test
    public void strobeTogglesAtItsIntervalUntilStopAndSosBlinksMorse() throws Exception {
        Torch torch = new Torch(true);
        CameraFlash flash = CameraFlash.getInstance(app);
        // A 100 ms interval over 560 ms gives about five toggles; the range 4 to 8 allows for
        // thread timing.
        flash.setInterval(100).startStrobe();
        Thread.sleep(560);
        flash.stop();
        int toggles = torch.count();
        assertTrue("about one toggle per 100 ms, got " + toggles, toggles >= 4 && toggles <= 8);
        // No toggle may happen in the 300 ms after stop.
        Thread.sleep(300);
        assertEquals("stop ends the strobe", toggles, torch.count());

        flash.startSos();
        Thread.sleep(2700);
        flash.stop();
        // dot, gap, dot, gap, dot, letter gap, dash, gap, (dash ...)
        assertTrue(torch.rhythm(toggles), torch.rhythm(toggles).startsWith("+SSSSSLLS"));
    }

    @Test
    public void aFlashCameraIsFoundByPrepareAndItsFailureReachesTheErrorListener() throws Exception {
        Torch torch = new Torch(false);
        CameraFlash flash = CameraFlash.getInstance(app);
        // Torch(false) leaves camera 0 without a flash, so turnOn leaves the torch off.
        assertFalse("camera 0 has no flash", flash.isAvailable());
        flash.turnOn();
        assertFalse(torch.on());

        CameraCharacteristics withFlash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(withFlash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(torch.manager).addCamera("1", withFlash);
        // prepare searches the cameras again and finds camera "1", which was added after the
        // instance was created.
        flash.prepare();
        assertTrue(flash.isAvailable());
        List<Integer> errors = new ArrayList<>();
        flash.setErrorListener(errors::add);
        // The flash camera is removed after prepare, so turnOn fails to open it.
        shadowOf(torch.manager).removeCamera("1");
        flash.turnOn();
        // The error only reaches the listener once the main looper runs, which shows it is posted
        // to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(CameraAccessException.CAMERA_ERROR), errors);
    }
}
