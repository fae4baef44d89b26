/*
 * Follows each call across broadcasts. An outgoing-call broadcast records the number and start
 * time. Ringing opens the overlay with the caller's contact name and photo. Off-hook and idle send
 * local broadcasts, and idle also opens the after-call screen with the call's direction, whether
 * it was answered and its three times. When video voice is on, the speakerphone is enabled at
 * ringing and the audio is restored on leaving ringing.
 */
package com.raltara.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.raltara.app.MainApplication;
import com.raltara.model.MediaEntry;
import com.raltara.theme2.AudioRouteManager;
import com.raltara.theme2.ContactHelper;
import com.raltara.ui.activity.CallBackContainerActivity;
import com.raltara.ui.fragment.OverLayActivity;

/**
 * Follows a call through the phone states: ringing opens the call screen, off-hook and idle tell
 * it through local broadcasts, and idle opens the after-call screen. A new receiver is built for
 * each broadcast, so the call's state is kept in static fields.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
    /**
     * Starts as idle, so after the process starts the first real state change passes the duplicate
     * check.
     */
    private static String lastState = TelephonyManager.EXTRA_STATE_IDLE;
    /**
     * Defaults to true, so a call with no outgoing broadcast before it counts as incoming.
     */
    private static boolean incomingCall = true;
    private static boolean acceptCall;
    private static String phoneNumber;
    /**
     * Both are epoch millis. firstCallTime is when the call rang or was dialled, and
     * answerCallTime is when it went off-hook.
     */
    private static long firstCallTime, answerCallTime;

    @Override
    public void onReceive(Context context, Intent intent) {
        long now = System.currentTimeMillis();
        // An outgoing call only records its number and start time here; the state broadcasts that
        // follow report the rest.
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            incomingCall = false;
            phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            firstCallTime = now;
            return;
        }
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // The same state can arrive twice (once per receiver, or once without the number).
        if (state == null || state.equals(lastState)) {
            return;
        }
        // Read before lastState is overwritten. Ringing then off-hook is an answered incoming
        // call, idle then off-hook is an outgoing call, and ringing then idle is a call not
        // answered.
        boolean wasRinging = TelephonyManager.EXTRA_STATE_RINGING.equals(lastState);
        lastState = state;
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            incomingCall = true;
            acceptCall = false;
            // The number extra may be missing. findContact then returns an entry whose label and
            // url are null.
            phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            firstCallTime = now;
            if (MainApplication.isUseVideoVoice()) {
                AudioRouteManager.getInstance(context).enableSpeakerphone();
            }
            Intent overlay = new Intent(context, OverLayActivity.class);
            overlay.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            overlay.putExtra("phoneNum", phoneNumber);
            MediaEntry contact = ContactHelper.findContact(context, phoneNumber);
            overlay.putExtra("phoneName", contact.getLabel());
            overlay.putExtra("phonePhoto", contact.getUrl());
            overlay.putExtra("mFirstCallTime", firstCallTime);
            context.startActivity(overlay);
            return;
        }
        // Any move out of ringing, answered or not, undoes the speakerphone switch made at
        // ringing.
        if (wasRinging && MainApplication.isUseVideoVoice()) {
            AudioRouteManager.getInstance(context).restoreAudio();
        }
        if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            // Example: idle, then ringing, then off-hook gives true; idle then off-hook for a
            // dialled call gives false.
            acceptCall = wasRinging;
            answerCallTime = now;
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_OFFHOOK_CALL"));
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_END_CALL"));
            Intent callBack = new Intent(context, CallBackContainerActivity.class);
            callBack.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            callBack.putExtra("phoneNum", phoneNumber);
            callBack.putExtra("isIncomingCall", incomingCall);
            callBack.putExtra("isAcceptCall", acceptCall);
            callBack.putExtra("mFirstCallTime", firstCallTime);
            callBack.putExtra("mAnswerCallTime", answerCallTime);
            callBack.putExtra("mEndCallTime", now);
            context.startActivity(callBack);
            // Reset so the next call counts as incoming unless an outgoing broadcast comes first.
            incomingCall = true;
        }
    }
}
