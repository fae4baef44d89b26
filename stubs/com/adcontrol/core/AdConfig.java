/* Stand-in for the ad service's remote numbers (com.adcontrol): every number is 0 unless set. */
package com.adcontrol.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class AdConfig {
    private static final AdConfig INSTANCE = new AdConfig();
    private final Map<String, Integer> values = new HashMap<>();

    public static AdConfig getInstance() {
        return INSTANCE;
    }

    public int getInt(Context context, String key) {
        Integer value = values.get(key);
        return value == null ? 0 : value;
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }
}
