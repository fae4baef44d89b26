/*
 * Static wrappers around one private SharedPreferences file, with a getter and a setter per value
 * type. Getters fall back to a default, and every write goes through apply.
 */
package com.raltara.theme2;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preferences file. com.torreza.c.PreferenceUtil reads and writes it too, so "open"
 * set on either settings screen is what the flashlight reads.
 */
public class PrefsHelper {
    /**
     * Renaming this would point every stored setting, the privacy flag included, at a new, empty
     * file.
     */
    private static final String PREFS_NAME = "flash_prefs";

    private static SharedPreferences prefs(Context context) {
        // Looked up on every call. Android keeps one instance per file name, so repeated lookups
        // share the same data.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key) {
        // A key that was never written reads as false.
        return getBoolean(context, key, false);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply writes to disk in the background. Reads in this process see the new value at once.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * -1 when the key was never written.
     */
    public static long getLong(Context context, String key) {
        return getLong(context, key, -1L);
    }

    public static long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    /**
     * null when the key was never written.
     */
    public static String getString(Context context, String key) {
        return getStringOrDefault(context, key, null);
    }

    public static String getStringOrDefault(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
