/*
 * Drives the torch of the camera picked at construction. Every torch change goes through setTorch,
 * which records torchOn and posts failures as error codes to one listener. Strobe and SOS each put
 * a fresh Timer in timer, and starting either stops the other. Every scheduled task checks that
 * its timer is still the current one, so a cancelled pattern stops touching the torch.
 */
package com.torreza.controller;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;

import com.torreza.a.CameraErrorListener;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The torch of the first camera that has a flash, through the camera2 torch API. Blinking modes
 * run on a background timer until stop().
 */
public class CameraFlash {
    /**
     * Morse "SOS" as alternating on and off times in ms: dot 200, dash 600, 200 between signals,
     * 600 between letters and 1400 before the pattern starts again.
     */
    private static final long[] SOS_PATTERN = {
            200, 200, 200, 200, 200, 600,
            600, 200, 600, 200, 600, 600,
            200, 200, 200, 200, 200, 1400
    };

    /**
     * One per process, built on the application context.
     */
    private static CameraFlash instance;
    private final CameraManager cameraManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String cameraId;
    private boolean torchOn;
    /**
     * Strobe period in ms. It is read only when startStrobe schedules, so set it before starting.
     */
    private long interval = 200;
    /**
     * The running pattern's timer, or null. It is guarded by this object's lock, and tasks compare
     * it by identity.
     */
    private Timer timer;
    private CameraErrorListener errorListener;

    private CameraFlash(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Looks for a flash camera once here; prepare can be called again later if none was found.
        prepare();
    }

    public static synchronized CameraFlash getInstance(Context context) {
        if (instance == null) {
            instance = new CameraFlash(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Finds the camera with a flash, unless one was found already.
     */
    public void prepare() {
        if (cameraId != null || cameraManager == null) {
            return;
        }
        try {
            for (String id : cameraManager.getCameraIdList()) {
                // The characteristic can be null, and Boolean.TRUE.equals counts that as no flash.
                // The first matching camera is used.
                if (Boolean.TRUE.equals(cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                    cameraId = id;
                    return;
                }
            }
        } catch (CameraAccessException e) {
            // The reason is one of CameraAccessException's codes.
            reportError(e.getReason());
        }
    }

    public boolean isAvailable() {
        return cameraId != null;
    }

    public void setErrorListener(CameraErrorListener listener) {
        errorListener = listener;
    }

    public CameraFlash setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public void turnOnTorch() {
        setTorch(true);
    }

    public void turnOn() {
        turnOnTorch();
    }

    public void turnOffTorch() {
        setTorch(false);
    }

    public void turnOff() {
        turnOffTorch();
    }

    public void closeFlash() {
        // The timer is stopped first so that no pending task turns the torch back on after it is
        // switched off.
        stop();
        setTorch(false);
    }

    /**
     * Toggles the torch every interval ms.
     */
    public synchronized void startStrobe() {
        stop();
        final Timer strobeTimer = new Timer();
        timer = strobeTimer;
        // Delay 0 makes the first toggle immediate. With interval 200 the torch is on for 200 ms
        // and off for 200 ms.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                synchronized (CameraFlash.this) {
                    // A task already running when stop() cancels the timer must not toggle again.
                    if (timer == strobeTimer) {
                        setTorch(!torchOn);
                    }
                }
            }
        }, 0, interval);
    }

    public void startBlink() {
        startStrobe();
    }

    public synchronized void startSos() {
        stop();
        timer = new Timer();
        // Step 0 is even, so the torch goes on at once for the first 200 ms dot.
        sosStep(timer, 0);
    }

    private synchronized void sosStep(final Timer sosTimer, final int step) {
        // A stopped or replaced timer ends the pattern.
        if (timer != sosTimer) {
            return;
        }
        // Even steps are on and odd steps are off. For example, step 5 is off for 600 ms after the
        // first letter.
        setTorch(step % 2 == 0);
        sosTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Wraps 17 back to 0. There are 18 entries, an even count, so the on/off order
                // stays right across wraps.
                sosStep(sosTimer, (step + 1) % SOS_PATTERN.length);
            }
        }, SOS_PATTERN[step]);
    }

    /**
     * Cancelling only stops future tasks and leaves the torch as it is; closeFlash also turns it
     * off.
     */
    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Back to off once a call's blinking is over.
     */
    public void restore() {
        closeFlash();
    }

    public void release() {
        closeFlash();
        // After release, errors are still posted but no one hears them. The instance can still be
        // used.
        errorListener = null;
    }

    private synchronized void setTorch(boolean on) {
        if (cameraId == null) {
            return;
        }
        try {
            cameraManager.setTorchMode(cameraId, on);
            // Updated only on success, so the strobe toggles from the last state that was actually
            // set.
            torchOn = on;
        } catch (CameraAccessException e) {
            reportError(e.getReason());
        } catch (IllegalArgumentException e) {
            // An id the camera service does not know is reported as a general camera error.
            reportError(CameraAccessException.CAMERA_ERROR);
        }
    }

    private void reportError(final int errorCode) {
        // Posted so the listener always runs on the main thread, even for errors raised on a timer
        // thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (errorListener != null) {
                    errorListener.onCameraError(errorCode);
                }
            }
        });
    }
}
