package com.raltara.theme2;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.text.TextUtils;

import com.raltara.app.MainApplication;
import com.raltara.model.MediaEntry;

import permissions.dispatcher.PermissionUtils;

/**
 * Contacts lookup and call control for the call screens.
 */
public class ContactHelper {
    private static final String[] PHONE_CONTACTS_PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS
    };

    /**
     * True when both the phone state and the contacts permission are held.
     */
    public static boolean hasPermissions() {
        return PermissionUtils.hasSelfPermissions(MainApplication.getAppContext(), PHONE_CONTACTS_PERMISSIONS);
    }

    /**
     * The contact saved under this number: its name as label and its photo URI as url, both null
     * when there is no such contact or it can't be read. Never null.
     */
    public static MediaEntry findContact(Context context, String number) {
        MediaEntry entry = new MediaEntry();
        entry.setKey(number);
        if (TextUtils.isEmpty(number)) {
            return entry;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] projection = {ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_URI};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                entry.setLabel(cursor.getString(0));
                entry.setUrl(cursor.getString(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entry;
    }

    public static void answerCall(Context context) {
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            telecomManager.acceptRingingCall();
        }
    }

    public static void endCall(Context context) {
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            telecomManager.endCall();
        }
    }
}
