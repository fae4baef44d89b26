/*
 * Makes the light toggle depend on the camera permission. requestCameraAccess toggles at once when
 * the permission is held and otherwise asks with request code 0; handlePermissionResult toggles
 * only for that code with a granted result.
 */
package com.torreza.ui;

import androidx.fragment.app.FragmentActivity;

import permissions.dispatcher.PermissionUtils;

final class FlashPermissionHelper {
  private static final String[] CAMERA_PERMISSIONS = {"android.permission.CAMERA"};

  static void requestCameraAccess(FlashFragment fragment) {
    FragmentActivity activity = fragment.getActivity();
    if (PermissionUtils.hasSelfPermissions(activity, CAMERA_PERMISSIONS)) {
      fragment.startLight();
    } else {
      fragment.requestPermissions(CAMERA_PERMISSIONS, 0);
    }
  }

  static void handlePermissionResult(FlashFragment fragment, int requestCode, int[] grantResults) {
      if (requestCode == 0 && PermissionUtils.verifyPermissions(grantResults)) {
        fragment.startLight();
      }
  }

}
