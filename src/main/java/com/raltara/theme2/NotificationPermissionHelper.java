package com.raltara.theme2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class NotificationPermissionHelper {
    /**
     * Opens this app's details page in the system settings, where its permissions are switched
     * on. NEW_TASK lets any context, the application's included, start it.
     */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
