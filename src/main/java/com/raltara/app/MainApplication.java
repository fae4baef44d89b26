/*
 * Sets up the app process: it enables multidex, keeps the application context in a static field,
 * and starts background work only when the process name equals the package name. That work starts
 * SuspensionService below Android O, or registers a phone-state receiver at runtime from O on. It
 * then runs a worker thread that restores the saved video path, falls back to the first built-in
 * video when needed, and resets the theme list. The same thread reloads the voice flag and copies
 * the bundled theme assets. The static fields are shared with the rest of the app through the
 * static getters and setters.
 */
package com.raltara.app;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.raltara.R;
import com.raltara.receiver.PhoneStateReceiver;
import com.raltara.service.keep.SuspensionService;
import com.raltara.theme.ThemeManager;
import com.raltara.theme2.AssetCopier;
import com.raltara.theme2.PrefsHelper;
import com.raltara.theme2.ThemePaths;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class MainApplication extends MultiDexApplication {
    private static String appName;
    private static Context appContext;
    /**
     * Local path of the applied video. It stays empty until applyUriPath or the startup thread
     * sets it.
     */
    private static String currentUriPath = "";
    /**
     * Set only by startBackgroundWork, so it stays false in any process other than the main one.
     */
    public static boolean initialized;

    public static String getCurrentUriPath() {
        return currentUriPath;
    }

    /**
     * Kept in memory and mirrored to the "use_video_voice" preference, which the startup thread
     * reads back.
     */
    private static boolean useVideoVoice;
    /**
     * Kept so that a second registration can unregister the earlier receiver first.
     */
    private BroadcastReceiver phoneStateReceiver;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * From API 28 the platform names the process. Before that the name is read from
     * /proc/<pid>/cmdline; trim() also removes the trailing NUL bytes in that file. Returns null if
     * the file can't be read or is empty, since readLine then yields null and the resulting
     * exception is caught.
     */
    public static String getProcessName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return android.app.Application.getProcessName();
        }
        try {
            File file = new File("/proc/" + android.os.Process.myPid() + "/" + "cmdline");
            BufferedReader mBufferedReader = new BufferedReader(new FileReader(file));
            String processName = mBufferedReader.readLine().trim();
            mBufferedReader.close();
            return processName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isUseVideoVoice() {
        return useVideoVoice;
    }

    private void registerPhoneStateReceiver() {
        // Unregistering first means calling this twice never leaves two live receivers.
        if (phoneStateReceiver != null) {
            unregisterReceiver(phoneStateReceiver);
        }
        phoneStateReceiver = new PhoneStateReceiver();

        IntentFilter phoneStateIntentFilter = new IntentFilter();
        phoneStateIntentFilter.addAction("android.intent.action.PHONE_STATE");
        phoneStateIntentFilter.addAction("android.intent.action.NEW_OUTGOING_CALL");
        // Priority only orders receivers of ordered broadcasts, such as NEW_OUTGOING_CALL.
        phoneStateIntentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        registerReceiver(phoneStateReceiver, phoneStateIntentFilter);
    }

    /**
     * Turns a URL or path into its local theme-file path, then stores it in preferences and in
     * memory. For example, "a/b/clip.mp4" becomes themeDir + "/clip". Null or empty input is
     * ignored. It needs appContext, which onCreate sets.
     */
    public static void applyUriPath(String uripath) {
        if (!TextUtils.isEmpty(uripath)) {
            uripath = ThemeManager.getLocalPath(uripath);
            PrefsHelper.putString(appContext, "applyingUriPath", uripath);
            currentUriPath = uripath;
        }
    }

    public static void setUseVideoVoice(boolean value) {
        useVideoVoice = value;
        // Persisting the value lets the startup thread restore it on the next launch.
        PrefsHelper.putBoolean(getAppContext(), "use_video_voice", value);

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Loads the secondary dex files before onCreate and before any class in them is used.
        MultiDex.install(base);
    }

    public static boolean sessionReady;

    protected void startBackgroundWork() {
        initialized = true;
        // Below O the keep-alive service is started directly. From O on it is not started here,
        // and the phone-state receiver is registered instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            try {
                startService(new Intent(this,
                        SuspensionService.class));
                Log.e("BaseApplication", "onCreate: startService");
            } catch (Exception e) {
                // A failed service start is only logged, so the rest of startup still runs.
                e.printStackTrace();
            }
        } else {
            Log.e("BaseApplication", "onCreate: startForegroundService");
            registerPhoneStateReceiver();
        }

        // Preference reads, theme loading and asset copying run off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    currentUriPath = PrefsHelper.getStringOrDefault(appContext, "applyingUriPath", ThemeManager.getLocalPath(ThemePaths.video001Path));
                } catch (Exception e) {
                    // If reading the preference throws, the first built-in video is used.
                    currentUriPath = ThemeManager.getLocalPath(ThemePaths.video001Path);
                }
                // A saved path whose file is gone is replaced by the first built-in video. The two
                // built-in paths are kept even without files, because their assets are only copied
                // at the end of this thread.
                if (!new File(currentUriPath).exists() && !ThemeManager.getLocalPath(ThemePaths.video001Path).equals(currentUriPath) && !ThemeManager.getLocalPath(ThemePaths.video002Path).equals(currentUriPath)) {
                    applyUriPath(ThemePaths.video001Path);
                }

                // This also starts the remote theme request.
                ThemeManager.getInstance(getAppContext()).resetDefaultThemes();

                useVideoVoice = PrefsHelper.getBoolean(MainApplication.getAppContext(), "use_video_voice");
                AssetCopier.copyAssets("theme", ThemePaths.themeDir);
            }
        }).start();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set first, since getAppContext returns null until this line runs.
        appContext = this;
        appName = getResources().getString(R.string.app_name);
        String processName = getProcessName();
        // If the process name can't be read it comes back null, and background work is skipped.
        if (!TextUtils.isEmpty(processName)) {
            if (processName.equals(getPackageName())) {
                startBackgroundWork();
            }
        }
    }

}
