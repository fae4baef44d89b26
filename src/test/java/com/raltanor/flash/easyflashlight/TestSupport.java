package com.raltanor.flash.easyflashlight;

import android.os.Looper;

import com.adcontrol.core.AdConfig;
import com.adcontrol.core.AdShowManager;
import com.bumptech.glide.Glide;
import com.adcontrol.core.AdSwitch;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.raltara.app.MainApplication;
import com.raltara.receiver.PhoneStateReceiver;
import com.raltara.theme.ThemeManager;
import com.raltara.theme2.AnalyticsHelper;
import com.raltara.theme2.AudioRouteManager;
import com.raltara.theme2.FlashlightHelper;
import com.raltara.theme2.ThemeDownloader;
import com.torreza.controller.CameraFlash;

import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app keeps process-wide state in statics, while each Robolectric test gets a new
 * application in the same class loader: tests wait for the application's start-up work and clear
 * that state afterwards, so every test starts like a new process.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Waits for the work that the application started on its own threads (the start-up thread and
     * the theme list request it makes).
     */
    public static void awaitStartupWork() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement element : thread.getStackTrace()) {
                if (element.getClassName().startsWith(MainApplication.class.getName() + "$")) {
                    thread.join(10000);
                    break;
                }
            }
        }
        ThemeManager manager = ThemeManager.getInstance(MainApplication.getAppContext());
        for (int i = 0; i < 100 && manager.isLoading(); i++) {
            Thread.sleep(50);
        }
    }

    /**
     * Runs the main looper while real time passes, for work that background threads post to it.
     */
    public static void idleFor(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    public static void resetAppState() {
        Glide.tearDown();
        CameraFlash flash = ReflectionHelpers.getStaticField(CameraFlash.class, "instance");
        if (flash != null) {
            flash.stop();
        }
        for (Class<?> singleton : new Class<?>[]{ThemeManager.class, ThemeDownloader.class,
                FlashlightHelper.class, AudioRouteManager.class, CameraFlash.class}) {
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        }
        ReflectionHelpers.setStaticField(MainApplication.class, "currentUriPath", "");
        ReflectionHelpers.setStaticField(MainApplication.class, "useVideoVoice", false);
        MainApplication.sessionReady = false;
        AnalyticsHelper.firstOpen = false;
        ReflectionHelpers.setStaticField(PhoneStateReceiver.class, "lastState", "IDLE");
        ReflectionHelpers.setStaticField(PhoneStateReceiver.class, "incomingCall", true);
        ReflectionHelpers.setStaticField(Main2Activity.class, "currentFragment", null);
        ReflectionHelpers.setStaticField(com.torreza.ui.FlashFragment.class, "lightOn", false);
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.<String, Object>emptyMap());
        ReflectionHelpers.<Map<?, ?>>getField(AdSwitch.getInstance(), "switches").clear();
        ReflectionHelpers.<Map<?, ?>>getField(AdConfig.getInstance(), "values").clear();
        ReflectionHelpers.setField(AdShowManager.getInstance(), "requestCount", 0);
    }
}
