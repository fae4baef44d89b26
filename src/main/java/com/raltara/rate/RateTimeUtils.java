/*
 * Stores the first-open time, used to label users new or old in analytics suffixes, and records
 * the time of the last call or in-app event.
 */
package com.raltara.rate;

import android.text.format.DateUtils;

import com.raltara.app.MainApplication;
import com.raltara.theme2.PrefsHelper;

public class RateTimeUtils {

  public static String versionSuffix() {
    // A user counts as new while first open was at most one day ago, so events get "_new" for 24
    // hours and "_old" after that.
    return isFirstOpenRecent() ? "_new" : "_old";
  }

  public static boolean isFirstOpenRecent() {
    String firstOpen = PrefsHelper.getString(MainApplication.getAppContext(), "first_open");
    // A missing or one-character value counts as recent.
    if (firstOpen != null && firstOpen.length() > 1) {
      // A stored time 23 hours old counts as recent; one 25 hours old does not.
      return System.currentTimeMillis() - Long.parseLong(firstOpen) <= DateUtils.DAY_IN_MILLIS;
    } else {
      return true;
    }
  }

  public static void markFirstOpen() {
    String firstOpen = PrefsHelper.getString(MainApplication.getAppContext(), "first_open");
    // Writes only when no usable time is stored, so the first timestamp is kept across launches.
    if (firstOpen == null || firstOpen.length() <= 1) {
      long currentTime = System.currentTimeMillis();
      PrefsHelper.putString(MainApplication.getAppContext(), "first_open",
          currentTime + "");
    }
  }

  public static void recordEventTime(boolean isCallEvent) {
    long currentTime = System.currentTimeMillis();
    if(isCallEvent) {
      PrefsHelper.putString(MainApplication.getAppContext(), "callevent",
              currentTime + "");
    }
    else{
      PrefsHelper.putString(MainApplication.getAppContext(), "inappevent",
              currentTime + "");
    }

  }
}
