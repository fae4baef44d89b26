/*
 * Helpers for the system bars: one reports whether a navigation bar is shown, and one keeps a
 * window full screen.
 */
package com.raltara.theme2;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.Window;

import java.lang.reflect.Method;

public class SystemUiHelper {
    public static boolean hasNavigationBar(Context context) {
        Resources res = context.getResources();
        // Looks up the framework boolean by name; an id of 0 means not found and leaves the
        // default false.
        int resourceId = res.getIdentifier("config_showNavigationBar", "bool", "android");
        boolean hasNavBar = false;
        if (resourceId > 0) {
            hasNavBar = res.getBoolean(resourceId);
        }
        try {
            // The system property overrides the resource value: "1" means no bar, "0" means bar shown
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavBar = true;
            }
        } catch (Exception e) {

        }
        // If the reflection call fails, the resource value stands.
        return hasNavBar;
    }

    public static void hideSystemUi(final Window window) {
        int flags;
        // From KitKat, immersive sticky lets the bars reappear only briefly after a swipe; earlier
        // versions fall back to low profile with the bars hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            flags = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        window.getDecorView().setSystemUiVisibility(flags);
        // Reapplies the flags after any visibility change, so bars the system shows again are
        // hidden once more; each call replaces the previous listener on the decor view.
        window.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int i) {
                hideSystemUi(window);
            }
        });
    }
}
