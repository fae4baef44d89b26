/*
 * Process-wide helper that moves audio to the speakerphone and later puts it back.
 * enableSpeakerphone takes audio focus and records the current mode and the ring and alarm
 * volumes. It then switches to communication mode on the speaker, copies the ring level onto the
 * alarm stream and mutes the ring. restoreAudio gives up focus and writes the recorded values
 * back, so it needs an earlier enableSpeakerphone call to have real values. Either method swallows
 * any exception, leaving its later steps undone.
 */
package com.raltara.theme2;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

public class AudioRouteManager {
    /**
     * Holds only the application context, so the static instance does not keep an Activity alive.
     */
    private static AudioRouteManager instance;
    private final Context context;
    private AudioManager audioManager;

    /**
     * Focus changes are ignored; the listener is passed to the focus request and passed again to
     * abandonAudioFocus on older versions.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // No-op
        }
    };
    private AudioFocusRequest focusRequest;

    private int savedMusicVolume = 0;
    private int savedRingVolume = 0;
    private int savedAlarmVolume = 0;
    /**
     * Stays -1 until enableSpeakerphone records the real mode, and restoreAudio passes whatever
     * value is stored.
     */
    private int savedMode = -1;

    private AudioRouteManager(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AudioRouteManager getInstance(Context context) {
        if (instance == null) {
            instance = new AudioRouteManager(context.getApplicationContext());
        }

        // Fetches the service again if an earlier lookup returned null.
        if (instance.audioManager == null) {
            instance.audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        }

        return instance;
    }

    public void enableSpeakerphone() {
        try {
            if (audioManager != null) {
                // From API 26 focus is requested through an AudioFocusRequest, which is kept so
                // restoreAudio can abandon that same request.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setOnAudioFocusChangeListener(focusListener).build();
                    audioManager.requestAudioFocus(focusRequest);
                }else {
                    audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                }
                // Recorded before setMode below changes the mode.
                savedMode = audioManager.getMode();
                audioManager.setSpeakerphoneOn(true);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                savedRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                savedAlarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);

                // Example: with the ring at 5, the alarm becomes 5 and the ring 0, and
                // restoreAudio writes both saved levels back. Flag 0 shows no volume UI.
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, savedRingVolume, 0);
                audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
            }
        } catch (Exception e) {

        }

    }

    public void restoreAudio() {
        try {
            if (audioManager != null) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Null when focus was never requested this way or was already abandoned, so a
                    // second restore skips the release.
                    if(focusRequest != null) {
                        audioManager.abandonAudioFocusRequest(focusRequest);
                        focusRequest = null;
                    }
                }else {
                    audioManager.abandonAudioFocus(focusListener);
                }
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(savedMode);
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, savedAlarmVolume, 0);
                audioManager.setStreamVolume(AudioManager.STREAM_RING, savedRingVolume, 0);
            }
        } catch (Exception e) {

        }
    }
}
