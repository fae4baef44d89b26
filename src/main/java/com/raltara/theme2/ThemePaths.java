/*
 * Fixed file locations for theme media under the app's internal files directory, plus one remote
 * URL.
 */
package com.raltara.theme2;

import com.raltara.app.MainApplication;

public class ThemePaths {
    /**
     * Computed when the class first loads, so MainApplication must already hold its context by
     * then.
     */
    public static final String filesDir = MainApplication.getAppContext().getFilesDir().getAbsolutePath();
    public static final String themeDir = filesDir + "/theme";
    public static final String video001Path = themeDir + "/video_001.mp4";
    public static final String video002Path = themeDir + "/video_002.mp4";
    public static final String bg001Path = themeDir + "/bg_001";
    public static final String bg002Path = themeDir + "/bg_002";
    public static final String bg001ItemPath = themeDir + "/bg_001_item";
    public static final String bg002ItemPath = themeDir + "/bg_002_item";
    /**
     * Not final, so other code can replace this URL at runtime.
     */
    public static String flashVideoUrl = "https://s1.materials.example/Material_library/public/V1/RaltaRa/getGroupFlashVideo?statue=2";
}
