package com.raltara.calls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.raltanor.flash.easyflashlight.TestSupport;
import com.raltara.app.MainApplication;
import com.raltara.ui.activity.CallBackContainerActivity;
import com.raltara.ui.fragment.OverLayActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static android.telephony.TelephonyManager.EXTRA_STATE_IDLE;
import static android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.EXTRA_STATE_RINGING;
import static com.raltara.calls.CallTestSupport.NAME;
import static com.raltara.calls.CallTestSupport.NUMBER;
import static com.raltara.calls.CallTestSupport.nextStarted;
import static com.raltara.calls.CallTestSupport.phoneState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CallDetectionTest {
    private final List<String> localBroadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitStartupWork();
        CallTestSupport.addContacts();
        IntentFilter filter = new IntentFilter("ACTION_OFFHOOK_CALL");
        filter.addAction("ACTION_END_CALL");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                localBroadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        TestSupport.resetAppState();
    }

    @Test
    public void answeredCallOpensRingingScreenThenAfterCallScreen() {
        long start = System.currentTimeMillis();
        phoneState(EXTRA_STATE_RINGING, NUMBER);
        Intent overlay = nextStarted();
        assertEquals(OverLayActivity.class.getName(), overlay.getComponent().getClassName());
        assertEquals(NUMBER, overlay.getStringExtra("phoneNum"));
        assertEquals(NAME, overlay.getStringExtra("phoneName"));
        long first = overlay.getLongExtra("mFirstCallTime", 0);
        assertTrue(first >= start);

        phoneState(EXTRA_STATE_RINGING, NUMBER);
        assertNull("a repeated state is ignored", nextStarted());

        phoneState(EXTRA_STATE_OFFHOOK, NUMBER);
        phoneState(EXTRA_STATE_IDLE, NUMBER);
        assertEquals(List.of("ACTION_OFFHOOK_CALL", "ACTION_END_CALL"), localBroadcasts);
        Intent after = nextStarted();
        assertEquals(CallBackContainerActivity.class.getName(), after.getComponent().getClassName());
        assertEquals(NUMBER, after.getStringExtra("phoneNum"));
        assertTrue(after.getBooleanExtra("isIncomingCall", false));
        assertTrue(after.getBooleanExtra("isAcceptCall", false));
        assertEquals(first, after.getLongExtra("mFirstCallTime", 0));
        long answer = after.getLongExtra("mAnswerCallTime", 0);
        assertTrue(answer >= first && after.getLongExtra("mEndCallTime", 0) >= answer);
    }

    @Test
    public void missedAndOutgoingCallsAreToldApart() {
        phoneState(EXTRA_STATE_RINGING, "999");
        assertNull("no contact, no name", nextStarted().getStringExtra("phoneName"));
        phoneState(EXTRA_STATE_IDLE, null);
        Intent missed = nextStarted();
        assertTrue(missed.getBooleanExtra("isIncomingCall", false));
        assertFalse(missed.getBooleanExtra("isAcceptCall", true));
        assertEquals("999", missed.getStringExtra("phoneNum"));

        CallTestSupport.send(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "777"));
        phoneState(EXTRA_STATE_OFFHOOK, null);
        assertNull("an outgoing call opens no ringing screen", nextStarted());
        phoneState(EXTRA_STATE_IDLE, null);
        Intent outgoing = nextStarted();
        assertEquals("777", outgoing.getStringExtra("phoneNum"));
        assertFalse(outgoing.getBooleanExtra("isIncomingCall", true));
        assertFalse(outgoing.getBooleanExtra("isAcceptCall", true));

        phoneState(EXTRA_STATE_RINGING, NUMBER);
        nextStarted();
        phoneState(EXTRA_STATE_IDLE, null);
        assertTrue("the next call is incoming again", nextStarted().getBooleanExtra("isIncomingCall", false));
    }

    @Test
    public void voiceThemeRoutesRingToSpeakerUntilRingingEnds() {
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        phoneState(EXTRA_STATE_RINGING, NUMBER);
        assertFalse("without a voice theme the audio is left alone", audio.isSpeakerphoneOn());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
        phoneState(EXTRA_STATE_IDLE, null);

        ReflectionHelpers.setStaticField(MainApplication.class, "useVideoVoice", true);
        phoneState(EXTRA_STATE_RINGING, NUMBER);
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        phoneState(EXTRA_STATE_OFFHOOK, NUMBER);
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }
}
