/*
 * A test helper that adds camera "0", with or without flash, to Robolectric's CameraManager
 * shadow. It starts that torch off and records later changes through the registered callback. on()
 * reads the live state, while count and rhythm read the record. The record's methods and the
 * callback lock the same object, so reads never see a half-added entry. answer feeds a permission
 * result back into an activity.
 */
package com.torreza.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import androidx.test.core.app.ApplicationProvider;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/** The device's camera "0" (from Robolectric's CameraManager shadow) and a record of its torch changes. */
final class Torch extends CameraManager.TorchCallback {
    final CameraManager manager = ApplicationProvider.getApplicationContext().getSystemService(CameraManager.class);
    /** Each change as {time in ms, 1 for on / 0 for off}. */
    final List<long[]> changes = new ArrayList<>();

    Torch(boolean flash) throws Exception {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadowOf(manager).addCamera("0", characteristics);
        // The torch is set off before the callback is registered, so every test starts from a
        // known off state.
        manager.setTorchMode("0", false);
        manager.registerTorchCallback(this, null);
    }

    @Override
    public synchronized void onTorchModeChanged(String cameraId, boolean enabled) {
        changes.add(new long[]{System.currentTimeMillis(), enabled ? 1 : 0});
    }

    boolean on() {
        // This reads the shadow's state rather than the record, so it works even when no callback
        // has fired.
        return shadowOf(manager).getTorchMode("0");
    }

    synchronized int count() {
        return changes.size();
    }

    /** From change `from` on: "S"/"L" per state that lasted short (< 400 ms) or long, starting with "+" when on. */
    synchronized String rhythm(int from) {
        // Changes on at 0, off at 100 and on at 600 give "+SL": each letter is the length of the
        // state that ended at that change. from must be below count(), or get throws.
        StringBuilder out = new StringBuilder(changes.get(from)[1] == 1 ? "+" : "-");
        for (int i = from + 1; i < changes.size(); i++) {
            out.append(changes.get(i)[0] - changes.get(i - 1)[0] < 400 ? 'S' : 'L');
        }
        return out.toString();
    }

    /** The system's answer to the activity's last permission request, delivered as the device does. */
    static String[] answer(Activity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (result == PackageManager.PERMISSION_GRANTED) {
            // The grant must be recorded before dispatch, so that a permission check made while
            // handling the result reports it granted.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // One result is sent for all requested names, so this fits only a single-permission
        // request, such as CAMERA here.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // This is the route a real result takes through Activity, so fragments and
        // onRequestPermissionsResult both receive it.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                from(int.class, request.requestCode), from(Intent.class, data));
        return request.requestedPermissions;
    }
}
