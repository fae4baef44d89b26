/*
 * Process-wide front end for the CameraFlash controller, offering steady on, blinking, off, and a
 * recovery step. Recovery restores the controller and broadcasts an intent action. Every method
 * stops the controller before issuing its own command.
 */
package com.raltara.theme2;

import android.content.Context;
import android.content.Intent;

import com.torreza.controller.CameraFlash;

public class FlashlightHelper {


    private boolean isLightOn = false;
    private boolean isRecoveryMode = false;
    private static FlashlightHelper instance;
    /**
     * Static, so getInstance rebuilds the helper whenever this is null, for example after
     * getApplicationContext threw in the constructor.
     */
    private static Context appContext;

    private FlashlightHelper(Context context) {
        try {
          appContext = context.getApplicationContext();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static FlashlightHelper getInstance(Context context) {
        if (instance == null || appContext == null) {
            instance = new FlashlightHelper(context);
        }
        return instance;
    }

    public void turnOnFlash() {
        CameraFlash.getInstance(appContext).stop();
        CameraFlash.getInstance(appContext).turnOn();
    }

    public void blinkFlash() {
        CameraFlash.getInstance(appContext).stop();
        // Passes 200 to setInterval before starting the blink.
        CameraFlash.getInstance(appContext).setInterval(200).startBlink();
    }

    public void turnOffFlash() {
        CameraFlash.getInstance(appContext).stop();
        CameraFlash.getInstance(appContext).turnOff();
    }

    public void recoverLightMode() {
        CameraFlash.getInstance(appContext).stop();
        CameraFlash.getInstance(appContext).restore();
        if(appContext != null) {
            // Sent only when a context exists, with the action string as the only payload.
            appContext.sendBroadcast(new Intent("EasyFlashlight:recovery_light_mode"));
        }
    }


}
