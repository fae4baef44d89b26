/*
 * Decides whether the in-app rating prompt may appear by comparing Firebase Remote Config
 * thresholds with counters stored as strings in the RATE_DIALOG preferences group.
 * recordInappShown counts in-app events and resets the daily counter when a new day starts.
 * shouldShowRate checks the counts in a fixed order; only when every check passes does it raise
 * the total and daily counters and reset the interval. Chance rolls choose the dialog type, and
 * the listener methods open the store, set the never-show flag or email feedback.
 */
package com.raltara.rate;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.raltara.app.MainApplication;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.dobest.sysutillib.prefs.PreferencesUtil;

import java.util.Date;

public class RateManager implements RateActionListener {
  /**
   * The flag counts as set only when the stored value is exactly "true".
   */
  private static String neverShowKey = "IS_NEVER_SHOW_RATE_DIALOG";
  private static String inappCountKey = "INAPP";
  private static String inappDateKey = "INAPP_DATE";

  public RateManager(RatePresenterImpl presenter) {
  }

  /**
   * Each increment reads the stored string, adds one and writes it back; a missing value counts as
   * 0, so the first call stores "1".
   */
  public static void incrementRateMaxTimes(Context context) {
    PreferencesUtil.put(context, "RATE_DIALOG", "rate_max_times",
            String.valueOf(getRateMaxTimes(context) + 1));
  }

  public static void incrementRateMaxTimesPerDay(Context context) {
    PreferencesUtil.put(context, "RATE_DIALOG", "rate_max_times_pday",
            String.valueOf(getRateMaxTimesPerDay(context) + 1));
  }

  public static void incrementSharePageShowTime(Context context) {
    PreferencesUtil.put(context, "RATE_DIALOG", "rate_sharepage_showtime",
            String.valueOf(getSharePageShowTime(context) + 1));
  }

  public static String getRemoteConfig(String key) {
    return FirebaseRemoteConfig.getInstance().getString(key);
  }

  /**
   * Firebase returns an empty string for an unset key, so empty and missing values both fall back
   * to defaultValue.
   */
  public static String getRemoteConfigOrDefault(String key, String defaultValue) {
    String value = getRemoteConfig(key);
    if (!TextUtils.isEmpty(value)) {
      return value;
    } else {
      return defaultValue;
    }
  }

  public static void recordInappShown(Context context) {
    PreferencesUtil.put(context, "RATE_DIALOG", inappCountKey, String.valueOf(getInappCount(context) + 1));

    //每天最大弹窗次数共通
    String dateStr = PreferencesUtil.get(context, "RATE_DIALOG",
            inappDateKey);
    if (dateStr != null && !dateStr.isEmpty()) {
      // If the last event fell on an earlier day, the daily counter restarts at 0; this is the
      // only reset the per-day cap in shouldShowRate gets.
      if (!DateUtils.isToday(Long.parseLong(dateStr))) {
        resetMaxTimesPerDay(context);
      }
      PreferencesUtil.put(context, "RATE_DIALOG", inappDateKey, String.valueOf(new Date().getTime()));
    } else {
      // On the first call no date is stored, so nothing is reset and only the timestamp is saved.
      PreferencesUtil.put(context, "RATE_DIALOG", inappDateKey, String.valueOf(new Date().getTime()));
    }
  }

  public static int getInappCount(Context context) {
    String value = PreferencesUtil.get(context, "RATE_DIALOG", inappCountKey);
    return Integer.parseInt(((value == null || value.isEmpty()) ? "0" : value));
  }

  public static boolean isNeverShowRate(Context context) {
    String str = PreferencesUtil.get(context, "RATE_DIALOG", neverShowKey);
    return "true".equals(str);
  }

  public static boolean shouldShowStarToast(Context context) {
    // Default "100" always passes the 1 to 100 roll; a remote value of "40" passes about 40% of
    // calls.
    return ChanceUtils.rollChance(100, getRemoteConfigOrDefault("rate_toast_5star_show", "100"));
  }

  public static boolean shouldShowRate(Context context) {
    //根据配置的inapp第几次来弹出，配置>100,余数比如123,对应取23.
    String rate_time = getRemoteConfig("rate_time");
    // Stays 1 when the key is empty or not an integer; the parse error is ignored.
    int rateExpectedTime = 1;
    if (rate_time != null && !rate_time.isEmpty()) {
      try {
        rateExpectedTime = Integer.parseInt(rate_time);
      } catch (Exception e) {

      }
    }
    boolean shouldShow = false;
    // Values up to 100 must match exactly: 5 passes only when the in-app count is 5. Above 100 the
    // remainder is a minimum: 200 becomes 0 and always passes.
    if (rateExpectedTime > 100) {
      rateExpectedTime = rateExpectedTime % 100;
      if (rateExpectedTime > getInappCount(context)) {
        shouldShow = false;
      } else {
        shouldShow = true;
      }
    } else {
      int inappCount = getInappCount(context);
      if (rateExpectedTime != inappCount) {
        shouldShow = false;
      } else {
        shouldShow = true;
      }
    }
    if (!shouldShow) {
      Log.e(RateManager.class.getSimpleName(), "isShouldNotShowRate: rate_time " + rateExpectedTime);
      return false;
    }

    //分享页面的弹窗第几次显示
    String rate_sharepage_showtime = getRemoteConfig("rate_sharepage_showtime");
    int rate_sharepage_showtime_expect = 1;
    if (rate_sharepage_showtime != null && !rate_sharepage_showtime.isEmpty()) {
      try {
        rate_sharepage_showtime_expect = Integer.parseInt(rate_sharepage_showtime);
      } catch (Exception e) {

      }
    }
    // The default of 1 means the share page must have been counted at least once by
    // incrementSharePageShowTime.
    if (getSharePageShowTime(context) < rate_sharepage_showtime_expect) {
      //不弹窗
      Log.e(RateManager.class.getSimpleName(), "isShouldNotShowRate: rate_sharepage_showtime " + rate_sharepage_showtime_expect);
      return false;
    }
    //Suppress InAppRate if in the specified version
    String rate_android_version = getRemoteConfig("rate_android_version");
    // Empty or "0" turns the filter off. Otherwise entries are exact SDK numbers: "28,29" blocks
    // API levels 28 and 29, and a space after a comma stops that entry from matching.
    if (rate_android_version != null && !rate_android_version.isEmpty()
            && !rate_android_version.equals("0")) {
      for (String version : rate_android_version.split(",")) {
        if (String.valueOf(Build.VERSION.SDK_INT).equals(version)) {
          Log.e(RateManager.class.getSimpleName(), "isShouldNotShowRate: rate_android_version " + version);
          return false;
        }
      }
    }

    //Suppress InAppRate if the device is included the specified device
    String rate_android_device = getRemoteConfig("rate_android_device");
    if (rate_android_device != null && !rate_android_device.isEmpty()
            && !rate_android_device.equals("0")) {
      // Matches by prefix, so an entry blocks every model name that begins with it.
      for (String device : rate_android_device.split(",")) {
        if (String.valueOf(Build.MODEL).startsWith(device)) {
          Log.e(RateManager.class.getSimpleName(), "isShouldNotShowRate: rate_android_device " + device);
          return false;
        }
      }
    }
    Log.e(RateManager.class.getSimpleName(), "isShouldShowRate: " + Build.MODEL);
    String rate_max_times = getRemoteConfig("rate_max_times");
    // Stays -1 when unset or when the value does not parse, so there is no lifetime cap unless one
    // is configured.
    int rate_max_times_expect = -1;
    if (rate_max_times != null && !rate_max_times.isEmpty()) {
      try {
        rate_max_times_expect = Integer.parseInt(rate_max_times);
      } catch (Exception e) {

      }
    }
    //设置最大次数的逻辑是:设置-1无穷大,设置其他,就判断是否大于最大次数
    if (rate_max_times_expect != -1) {
      // With a cap of 3, the stored count reaches 3 after three successful checks and every later
      // call returns false.
      if (getRateMaxTimes(context) >= rate_max_times_expect) {
        Log.e(RateManager.class.getSimpleName(), "isShouldNotShowRate: rate_max_times " + rate_max_times_expect);
        return false;
      }
    }

    //每天最大弹窗次数
    String rate_max_times_pday = getRemoteConfig("rate_max_times_pday");
    // Default is 4 per day; only recordInappShown resets the daily counter, when a new day starts.
    int rate_max_times_pday_expect = 4;
    if (rate_max_times_pday != null && !rate_max_times_pday.isEmpty()) {
      try {
        rate_max_times_pday_expect = Integer.parseInt(rate_max_times_pday);
      } catch (Exception e) {

      }
    }
    //设置最大次数的逻辑是:设置-1无穷大,设置其他,就判断是否大于最大次数
    if (rate_max_times_pday_expect != -1) {
      if (getRateMaxTimesPerDay(context) >= rate_max_times_pday_expect) {
        Log.e(RateManager.class.getSimpleName(), "isShouldNotShowRate: rate_max_times_pday " + rate_max_times_pday_expect);
        return false;
      }
    }
    //每隔几次弹窗次数
    String rate_again_time = getRemoteConfig("rate_again_time");
    // With the default of 2, the interval count starts at -1. The first call raises it to 0 and
    // passes; the next raises it to 1 and is blocked; the third reaches 2, passes and resets it to
    // 0. Prompts therefore fall on calls 1, 3, 5 and so on.
    int rate_again_time_expect = 2;
    if (rate_again_time != null && !rate_again_time.isEmpty()) {
      try {
        rate_again_time_expect = Integer.parseInt(rate_again_time);
      } catch (Exception e) {

      }
    }
    // Raised only after the earlier checks pass, so calls stopped earlier do not advance the
    // interval.
    incrementRateInterval(context);
    if (getRateInterval(context) != 0 && getRateInterval(context) < rate_again_time_expect) {
      Log.e(RateManager.class.getSimpleName(), "isShouldNotShowRate: rate_again_time " + rate_again_time_expect);
      return false;
    }
    // Counters change only on this path, so shouldShowRate is not a plain query: calling it twice
    // for one prompt uses up the interval and the caps.
    resetRateInterval(context);
    incrementRateMaxTimes(context);
    incrementRateMaxTimesPerDay(context);
    return true;
  }

  public static boolean shouldShowLikeDialog(Context context) {
    return ChanceUtils.rollChance(100, getRemoteConfigOrDefault("rate_like_show", "100"));
  }

  public static boolean shouldShowRateNewDialog(Context context) {
    return ChanceUtils.rollChance(100, getRemoteConfigOrDefault("rate_rate_new", "100"));
  }

  public static void incrementRateInterval(Context context) {
    PreferencesUtil.put(context, "RATE_DIALOG", "RATE_INTERVAL_TIME",
            String.valueOf(getRateInterval(context) + 1));
  }

  public static int getRateInterval(Context context) {
    String value = PreferencesUtil.get(context, "RATE_DIALOG", "RATE_INTERVAL_TIME");
    // Defaults to -1 rather than 0, so the first increment stores 0, which the interval check lets
    // through.
    return Integer.parseInt(((value == null || value.isEmpty()) ? "-1" : value));
  }

  public static int getRateMaxTimes(Context context) {
    String value = PreferencesUtil.get(context, "RATE_DIALOG", "rate_max_times");
    return Integer.parseInt(((value == null || value.isEmpty()) ? "0" : value));
  }

  public static int getRateMaxTimesPerDay(Context context) {
    String value = PreferencesUtil.get(context, "RATE_DIALOG", "rate_max_times_pday");
    return Integer.parseInt(((value == null || value.isEmpty()) ? "0" : value));
  }

  public static int getSharePageShowTime(Context context) {
    String value = PreferencesUtil.get(context, "RATE_DIALOG", "rate_sharepage_showtime");
    return Integer.parseInt(((value == null || value.isEmpty()) ? "0" : value));
  }

  private static void resetRateInterval(Context context) {
    // Resets to 0, not the -1 default, so the next prompt needs rate_again_time more passing
    // calls.
    PreferencesUtil.put(context, "RATE_DIALOG", "RATE_INTERVAL_TIME", "0");
  }

  public static void resetMaxTimesPerDay(Context context) {
    PreferencesUtil.put(context, "RATE_DIALOG", "rate_max_times_pday", "0");
  }

  public static void setNeverShow(Context context) {
    PreferencesUtil.put(context, "RATE_DIALOG", neverShowKey, "true");
  }

  @Override public void openStore() {
    ShareHelper.openMarket(MainApplication.getAppContext(),
        MainApplication.getAppContext().getPackageName(), "");
  }

  @Override public void disableRate() {
    // Sets the flag that isNeverShowRate reads.
    setNeverShow(MainApplication.getAppContext());
  }

  @Override public void sendFeedback(String msg) {
    ShareHelper.sendFeedbackEmail(MainApplication.getAppContext(),
            new String[]{"feedback@mail.example"},
        "color phone feedback", msg);
  }
}
