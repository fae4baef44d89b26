/* Stand-in for org.dobest.sysutillib (not served): string values in a named preferences file. */
package org.dobest.sysutillib.prefs;

import android.content.Context;

public class PreferencesUtil {
    public static void put(Context context, String file, String key, String value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * null when the key was never written.
     */
    public static String get(Context context, String file, String key) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
    }
}
