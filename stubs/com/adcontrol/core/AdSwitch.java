/* Stand-in for the ad service's remote switches (com.adcontrol): every switch is off unless set. */
package com.adcontrol.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class AdSwitch {
    private static final AdSwitch INSTANCE = new AdSwitch();
    private final Map<String, Boolean> switches = new HashMap<>();

    public static AdSwitch getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled(Context context, String key) {
        return Boolean.TRUE.equals(switches.get(key));
    }

    public void setEnabled(String key, boolean enabled) {
        switches.put(key, enabled);
    }
}
