package com.raltara.theme2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.raltara.rate.RateTimeUtils;

/**
 * Names for analytics events: the suffix splits first-day users from returning ones, the channel
 * names where the build was published.
 */
public class AnalyticsHelper {
    /**
     * True for the whole process that runs the app for the first time, that is before any first
     * open time was recorded.
     */
    public static boolean firstOpen;

    public static void init(Context context) {
        firstOpen = PrefsHelper.getString(context, "first_open") == null;
    }

    /**
     * "_new" within a day of the first open, "_old" afterwards.
     */
    public static String getEventSuffix(Context context) {
        return RateTimeUtils.versionSuffix();
    }

    /**
     * The manifest's "channel" meta-data, or "" when there is none.
     */
    public static String getChannelName(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.getString("channel") != null) {
                return info.metaData.getString("channel");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }
}
