/*
 * Turns each row button of PermissionGuideFragment into a runtime permission request. If the whole
 * set is already held, the fragment's grant callback runs at once; otherwise
 * fragment.requestPermissions is called with a fixed code from 1 to 5. handlePermissionResult uses
 * that code to route the result: a full grant repaints the row, and a refusal leads to a denied or
 * rationale callback, except for code 1, where a refusal does nothing.
 */
package com.raltanor.flash.easyflashlight.guide;

import permissions.dispatcher.PermissionUtils;

final class PermissionHelper {

  private static final String PHONE_CONTACTS_PERMISSIONS[] = new String[]{
      "android.permission.READ_PHONE_STATE",
      "android.permission.READ_CONTACTS"
  };
  private static final String CAMERA_PERMISSIONS[] = new String[]{
      "android.permission.CAMERA"
  };
  private static final String CALL_PERMISSIONS[] = new String[]{
      "android.permission.CALL_PHONE",
      "android.permission.READ_PHONE_STATE",
      "android.permission.READ_CONTACTS"
  };
  /**
   * The call set plus ANSWER_PHONE_CALLS, requested only on API 26 and above.
   */
  private static final String CALL_ANSWER_PERMISSIONS[] = new String[]{
      "android.permission.CALL_PHONE",
      "android.permission.READ_PHONE_STATE",
      "android.permission.READ_CONTACTS",
      "android.permission.ANSWER_PHONE_CALLS"
  };
  private static final String STORAGE_PERMISSIONS[] = new String[]{
          "android.permission.WRITE_EXTERNAL_STORAGE",
          "android.permission.READ_EXTERNAL_STORAGE"
  };

  /**
   * A grant here repaints the notification row, which has no phone-contacts row of its own.
   */
  static void requestPhoneContacts(PermissionGuideFragment fragment) {
    if (PermissionUtils.hasSelfPermissions(fragment.getActivity(), PHONE_CONTACTS_PERMISSIONS)) {
      fragment.onNotificationGranted();
    } else {
      // Each request code belongs to exactly one permission set, and handlePermissionResult must
      // use the same code and set.
      fragment.requestPermissions(PHONE_CONTACTS_PERMISSIONS, 1);
    }
  }

  static void requestCamera(PermissionGuideFragment fragment) {
    if (PermissionUtils.hasSelfPermissions(fragment.getActivity(), CAMERA_PERMISSIONS)) {
      fragment.onCameraGranted();
    } else {
      fragment.requestPermissions(CAMERA_PERMISSIONS, 2);
    }
  }

  static void requestCallAnswer(PermissionGuideFragment fragment) {
    if (PermissionUtils.hasSelfPermissions(fragment.getActivity(), CALL_ANSWER_PERMISSIONS)) {
      fragment.onCallAnswerGranted();
    } else {
      fragment.requestPermissions(CALL_ANSWER_PERMISSIONS, 4);
    }
  }

  static void requestCall(PermissionGuideFragment fragment) {
    if (PermissionUtils.hasSelfPermissions(fragment.getActivity(), CALL_PERMISSIONS)) {
      fragment.onCallGranted();
    } else {
      fragment.requestPermissions(CALL_PERMISSIONS, 3);
    }
  }

  static void requestStorage(PermissionGuideFragment fragment) {
    if (PermissionUtils.hasSelfPermissions(fragment.getActivity(), STORAGE_PERMISSIONS)) {
      fragment.onStorageGranted();
    } else {
      fragment.requestPermissions(STORAGE_PERMISSIONS, 5);
    }
  }

  /**
   * Request codes outside 1 to 5 match no case and are ignored.
   */
  static void handlePermissionResult(PermissionGuideFragment fragment, int requestCode, int[] grantResults) {
    switch (requestCode) {
    case 1:
      // Code 1 has no refusal branch, so a denial leaves the notification row as it was.
      if (PermissionUtils.verifyPermissions(grantResults)) {
        fragment.onNotificationGranted();
      }
      return;
    case 2:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        fragment.onCameraGranted();
      } else if (!PermissionUtils.shouldShowRequestPermissionRationale(fragment, CAMERA_PERMISSIONS)) {
        fragment.openSettingsForCameraDenied();
      } else {
        fragment.openSettingsForCameraRationale();
      }
      return;
    case 3:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        fragment.onCallGranted();
      } else if (!PermissionUtils.shouldShowRequestPermissionRationale(fragment, CALL_PERMISSIONS)) {
        fragment.openSettingsForCallDenied();
      } else {
        fragment.openSettingsForCallRationale();
      }
      return;
    case 4:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        fragment.onCallAnswerGranted();
      } else if (!PermissionUtils.shouldShowRequestPermissionRationale(fragment, CALL_ANSWER_PERMISSIONS)) {
        fragment.openSettingsForCallAnswerDenied();
      } else {
        fragment.openSettingsForCallAnswerRationale();
      }
      return;
    case 5:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        fragment.onStorageGranted();
      } else if (!PermissionUtils.shouldShowRequestPermissionRationale(fragment, STORAGE_PERMISSIONS)) {
        fragment.openSettingsForStorageDenied();
      } else {
        fragment.openSettingsForStorageRationale();
      }
      return;
    }
  }
}
