package com.raltara.calls;

import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.raltanor.flash.easyflashlight.TestSupport;
import com.raltara.R;
import com.raltara.app.MainApplication;
import com.raltara.theme2.PrefsHelper;
import com.raltara.ui.fragment.OverLayActivity;
import com.torreza.controller.CameraFlash;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static android.telephony.TelephonyManager.EXTRA_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = IncomingCallScreenTest.RecordingTelecom.class)
public class IncomingCallScreenTest {
    /** The telecom service, noting what the app asked of it. */
    @Implements(TelecomManager.class)
    public static class RecordingTelecom extends ShadowTelecomManager {
        static final List<String> requests = new ArrayList<>();

        @Implementation
        protected void acceptRingingCall() {
            requests.add("accept");
        }

        @Implementation
        public boolean endCall() {
            requests.add("end");
            return true;
        }
    }

    private final List<ActivityController<OverLayActivity>> screens = new ArrayList<>();
    private ShadowCameraManager camera;

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitStartupWork();
        RecordingTelecom.requests.clear();
        CallTestSupport.addContacts();
        CallTestSupport.addFlashCamera();
        camera = shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class));
        ringing(TelephonyManager.CALL_STATE_RINGING);
    }

    @After
    public void tearDown() {
        for (ActivityController<OverLayActivity> screen : screens) {
            ReflectionHelpers.setField(screen.get(), "running", false);
            screen.pause().stop().destroy();
        }
        CameraFlash.getInstance(RuntimeEnvironment.getApplication()).stop();
        TestSupport.resetAppState();
    }

    private void ringing(int state) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setCallState(state);
    }

    /** The screen as the call detection opens it. */
    private OverLayActivity open(String number) {
        CallTestSupport.phoneState(EXTRA_STATE_RINGING, number);
        Intent intent = CallTestSupport.nextStarted();
        ActivityController<OverLayActivity> screen = Robolectric.buildActivity(OverLayActivity.class, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** The torch of camera "0"; never switched counts as off. */
    private boolean torch() {
        try {
            return camera.getTorchMode("0");
        } catch (NullPointerException neverSwitched) {
            return false;
        }
    }

    private String text(OverLayActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void ringingScreenShowsCallerPlaysThemeBlinksAndAnswers() throws Exception {
        PrefsHelper.putBoolean(RuntimeEnvironment.getApplication(), "enable", true);
        OverLayActivity screen = open(CallTestSupport.NUMBER);
        assertFalse(screen.isFinishing());
        assertEquals(CallTestSupport.NUMBER, text(screen, R.id.overlay_caller_number));
        assertEquals(CallTestSupport.NAME, text(screen, R.id.overlay_caller_name));

        SimpleExoPlayer player = (SimpleExoPlayer) ((PlayerView) screen.findViewById(R.id.video_view)).getPlayer();
        assertEquals(MainApplication.getCurrentUriPath(), player.getCurrentMediaItem().playbackProperties.uri.toString());
        assertTrue(player.getPlayWhenReady());
        assertEquals("muted without a voice theme", 0f, player.getVolume(), 0f);

        boolean sawOn = false, sawOff = false;
        for (int i = 0; i < 40 && !(sawOn && sawOff); i++) {
            Thread.sleep(25);
            sawOn |= torch();
            sawOff |= !torch();
        }
        assertTrue("the flash blinks while ringing", sawOn && sawOff);

        screen.findViewById(R.id.overlay_answer).performClick();
        screen.findViewById(R.id.overlay_refuse).performClick();
        assertEquals(List.of("accept", "end"), RecordingTelecom.requests);

        CallTestSupport.phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, CallTestSupport.NUMBER);
        assertTrue("picked up: the screen closes", screen.isFinishing());
        Thread.sleep(450);
        assertTrue("the light stays on while the call is picked up", torch());
        screens.remove(0).pause().stop().destroy();
        assertFalse("closing restores the light", torch());
    }

    @Test
    public void screenClosesWhenCallEndsOrStopsRinging() throws Exception {
        ReflectionHelpers.setStaticField(MainApplication.class, "useVideoVoice", true);
        OverLayActivity unknown = open("999");
        assertEquals("Unknown contact", text(unknown, R.id.overlay_caller_name));
        SimpleExoPlayer player = (SimpleExoPlayer) ((PlayerView) unknown.findViewById(R.id.video_view)).getPlayer();
        assertEquals("a voice theme plays its sound", 1f, player.getVolume(), 0f);
        assertFalse("\"enable\" off: no blinking", torch());
        CallTestSupport.phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertTrue("the call ended: the screen closes", unknown.isFinishing());

        OverLayActivity polled = open(CallTestSupport.NUMBER);
        ringing(TelephonyManager.CALL_STATE_IDLE);
        TestSupport.idleFor(2500);
        assertTrue("the poll closes a screen that no longer rings", polled.isFinishing());

        assertTrue("opened while not ringing: closes at once", open(CallTestSupport.NUMBER).isFinishing());
    }
}
