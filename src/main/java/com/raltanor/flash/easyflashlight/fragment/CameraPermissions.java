/*
 * Defers the two flash actions of SettingsFragment until the camera permission is granted. If the
 * permission is already held, the action runs at once. If not, a pending callback is stored and
 * the fragment requests the permission with code 6 for the "open" action or code 7 for the turn-on
 * action. The fragment must then pass its permission result to handlePermissionResult, which runs
 * the stored action only when every permission was granted.
 */
package com.raltanor.flash.easyflashlight.fragment;

import android.Manifest;
import android.content.Context;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionUtils;
import permissions.dispatcher.PermissionRequest;

final class CameraPermissions {

    /**
     * Both arrays hold only the camera permission. Keeping them separate pairs each one with its
     * own request code.
     */
    private static final String[] CAMERA_PERMISSIONS = {
            Manifest.permission.CAMERA
    };
    private static final String[] CAMERA_PERMISSIONS_TURN_ON = {
            Manifest.permission.CAMERA
    };

    /**
     * Static, so there is one pending request per code across all fragments. A second request
     * before the result arrives replaces the first, and only the later action runs.
     */
    private static PermissionRequest pendingOpenCallback;
    private static PermissionRequest pendingTurnOnCallback;

    static void requestOpenFlash(SettingsFragment settingsFragment, Context context, boolean open) {
        if (PermissionUtils.hasSelfPermissions(settingsFragment.getActivity(), CAMERA_PERMISSIONS)) {
            settingsFragment.saveOpenState(context, open);
        } else {
            pendingOpenCallback = new PendingOpenCallback(settingsFragment, context, open);
            settingsFragment.requestPermissions(CAMERA_PERMISSIONS, 6);
        }
    }

    /**
     * Even a turn-off goes through this check, so without the camera permission, saving the off
     * state waits for a grant.
     */
    static void requestTurnOnFlash(SettingsFragment settingsFragment, Context context, boolean turnOn) {
        if (PermissionUtils.hasSelfPermissions(settingsFragment.getActivity(), CAMERA_PERMISSIONS_TURN_ON)) {
            settingsFragment.applyFlashState(context, turnOn);
        } else {
            pendingTurnOnCallback = new PendingTurnOnCallback(settingsFragment, context, turnOn);
            settingsFragment.requestPermissions(CAMERA_PERMISSIONS_TURN_ON, 7);
        }
    }

    /**
     * Each stored callback is cleared whether or not the grant succeeded. A later result with the
     * same code then finds nothing to run.
     */
    static void handlePermissionResult(SettingsFragment fragment, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 6:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingOpenCallback != null) {
                        pendingOpenCallback.proceed();
                    }
                }
                pendingOpenCallback = null;
                break;
            case 7:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingTurnOnCallback != null) {
                        pendingTurnOnCallback.proceed();
                    }
                }
                pendingTurnOnCallback = null;
                break;
            default:
                break;
        }
    }

    /**
     * Holds the fragment weakly so a pending request doesn't keep a discarded fragment alive.
     * proceed does nothing once the fragment is gone.
     */
    private static final class PendingOpenCallback implements PermissionRequest {
        private final WeakReference<SettingsFragment> fragmentRef;
        private final Context context;
        private final boolean enabled;

        private PendingOpenCallback(SettingsFragment settingsFragment, Context context, boolean enabled) {
            this.fragmentRef = new WeakReference<>(settingsFragment);
            this.context = context;
            this.enabled = enabled;
        }

        @Override
        public void proceed() {
            SettingsFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            fragment.saveOpenState(context, enabled);
        }

        @Override
        public void cancel() {
        }
    }

    private static final class PendingTurnOnCallback implements PermissionRequest {
        private final WeakReference<SettingsFragment> fragmentRef;
        private final Context context;
        private final boolean turnOn;

        private PendingTurnOnCallback(SettingsFragment settingsFragment, Context context, boolean turnOn) {
            this.fragmentRef = new WeakReference<>(settingsFragment);
            this.context = context;
            this.turnOn = turnOn;
        }

        @Override
        public void proceed() {
            SettingsFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            fragment.applyFlashState(context, turnOn);
        }

        @Override
        public void cancel() {
        }
    }
}
