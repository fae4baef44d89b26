/*
 * Sends an event name with its string parameter map to Flurry analytics.
 */
package com.raltara.rate;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.Map;

public class EventLogger {
  public static void logEvent(Context context, String event, Map<String, String> map, int limit) {
    FlurryAgent.logEvent(event, map);
  }
}
