/*
 * Asks on behalf of Main2Activity for a fixed set of storage, phone and contacts permissions, and
 * calls its onSettingsChanged once they are all held. requestStoragePermissions either goes ahead
 * at once or starts the system request. The activity must pass the outcome to
 * handleStoragePermissionResult.
 */
package com.raltanor.flash.easyflashlight;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class StoragePermissions {

    private static final String[] STORAGE_PERMISSIONS =
            {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,

                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.ANSWER_PHONE_CALLS,
            };

    static void requestStoragePermissions(Main2Activity activity) {

        if (PermissionUtils.hasSelfPermissions(activity, STORAGE_PERMISSIONS)) {
            activity.onSettingsChanged();
        } else {
            ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, 0);
        }
    }

    static void handleStoragePermissionResult(Main2Activity activity, int requestCode, int[] grantResults) {
        // Request code 0 matches the one passed to requestPermissions above. Results for other
        // codes are ignored, and so is a partial grant.
        if (requestCode == 0) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                activity.onSettingsChanged();
            }
        }
    }
}
