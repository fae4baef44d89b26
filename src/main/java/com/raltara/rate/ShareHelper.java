/*
 * Static launchers for two external intents: a store page for a package and a prefilled email
 * draft. Each one checks that some activity resolves the intent and starts it as a new task. When
 * nothing resolves or the start still fails, it shows a short toast.
 */
package com.raltara.rate;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

public class ShareHelper {
    /**
     * Returns without any feedback when context is null or packageName is empty. A non-empty
     * marketPkg limits the intent to that one store app, so if that app is missing the call ends
     * in the toast.
     */
    public static void openMarket(Context context, String packageName, String marketPkg) {
        if (context == null) {
            return;
        }

        if (TextUtils.isEmpty(packageName)) {
            return;
        }

        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!TextUtils.isEmpty(marketPkg)) {
            intent.setPackage(marketPkg);
        }
        // Needed when context is not an Activity, since starting an activity from any other
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();

                Toast.makeText(context, "Please install the application market.", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, "Please install the application market.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only tos[0] is used, so tos must hold at least one address or the call throws. Subject and
     * body are URI-encoded into the mailto URI, and the body is left out when it is null or empty.
     */
    public static void sendFeedbackEmail(Context context, String[] tos, String emailTitle, String emailContent) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String uriString = "mailto:" + tos[0] + "?subject=" + Uri.encode(emailTitle);
        if (emailContent != null && !emailContent.isEmpty()) {
            uriString += "&body=" + Uri.encode(emailContent);
        }
        intent.setData(Uri.parse(uriString));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(context, "Sorry，there is no email application.", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, "Sorry，there is no email application.", Toast.LENGTH_SHORT).show();
        }
    }
}
