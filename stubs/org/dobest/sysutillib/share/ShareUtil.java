/* Stand-in for org.dobest.sysutillib (not served): shares a text through the system chooser. */
package org.dobest.sysutillib.share;

import android.content.Context;
import android.content.Intent;

public class ShareUtil {
    /**
     * Sends the text to the app the user picks, or straight to targetPackage when it is set.
     */
    public static void shareText(Context context, String targetPackage, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (targetPackage != null) {
            intent.setPackage(targetPackage);
        }
        context.startActivity(Intent.createChooser(intent, title));
    }
}
