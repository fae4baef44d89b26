/*
 * Implements ThemeModel for one ThemeItem, keyed throughout by the theme's video URL. Download
 * state comes from the shared ThemeDownloader, and download() forwards that downloader's callbacks
 * to the ThemeDownloadListener given at construction, logging a Flurry event on success. Applied
 * and downloaded state are worked out by comparing against the local path ThemeManager gives for
 * the URL. applyTheme sets a flag that shouldShowPermissionTip reads, so the tip decision changes
 * once apply has run on this instance.
 */
package com.raltara.ui.activity.model;

import android.text.TextUtils;

import com.raltara.app.MainApplication;
import com.raltara.model.ThemeItem;
import com.raltara.rate.ChanceUtils;
import com.raltara.rate.RateManager;
import com.raltara.theme.ThemeManager;
import com.raltara.theme2.ThemeDownloader;
import com.raltara.theme2.ThemePaths;
import com.raltara.ui.activity.contract.ThemeDownloadListener;
import com.raltara.ui.activity.contract.ThemeModel;
import com.flurry.android.FlurryAgent;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ThemeModelImpl implements ThemeModel {

    private ThemeItem theme;
    ThemeDownloadListener listener;
    /**
     * applied is set only by applyTheme and read only by shouldShowPermissionTip.
     */
    private boolean ready = false, applied;

    public ThemeModelImpl(ThemeItem themeItem, ThemeDownloadListener themeDownloadListener) {
        theme = themeItem;
        listener = themeDownloadListener;
    }

    @Override
    public boolean isApplied() {
        // A null theme counts as not applied; otherwise the theme is applied when the
        // application's current URI path equals this theme's local path.
        if (getTheme() == null) {
            return false;
        }
        String path = ThemeManager.getLocalPath(theme.getVideo_url());
        return MainApplication.getCurrentUriPath().equals(path);
    }

    @Override
    public boolean shouldShowPermissionTip() {
        //远程配置，百分之几次几率弹，默认100
        String rateConfig = FirebaseRemoteConfig.getInstance().getString("rate_show_apply");
        // A missing or empty remote value falls back to "100".
        if (TextUtils.isEmpty(rateConfig)) {
            rateConfig = "100";
        }
        // When rollChance returns true and applyTheme has not run on this instance, no tip is
        // shown; in every other case the tip shows unless RateManager has recorded never-show for
        // the app context.
        if (ChanceUtils.rollChance(100, rateConfig) && !applied) {
            return false;
        }
        return !RateManager.isNeverShowRate(MainApplication.getAppContext());
    }

    @Override
    public void applyTheme() {
        // The flag is set before logging and applying, so a later shouldShowPermissionTip call on
        // this model skips the chance check.
        applied = true;
        Map<String, String> map = new HashMap<String, String>();
        map.put("raltara_apply_theme", theme.getItem_name());
        FlurryAgent.logEvent("RaltaRaUse", map);
        MainApplication.applyUriPath(theme.getVideo_url());
    }

    @Override
    public boolean isDownloading() {
        return ThemeDownloader.getInstance().isPending(theme.getVideo_url());
    }

    @Override
    public ThemeItem getTheme() {
        return theme;
    }

    @Override
    public void download() {
        // Each call passes a fresh callback that forwards to the constructor's listener, so the
        // listener must be non-null before any callback fires.
        ThemeDownloader.getInstance()
                .fetchTheme(theme.getVideo_url(), new ThemeDownloader.DownloadCallback() {
                    /**
                     * 下载成功
                     */
                    @Override
                    public void onComplete(String url) {
                        Map<String, String> map = new HashMap<String, String>(1);
                        map.put("raltara_download_theme", theme.getItem_name());
                        FlurryAgent.logEvent("RaltaRaUse", map);
                        listener.onDownloadFinish();
                    }

                    @Override
                    public void onFailed() {
                        listener.onDownloadFailed();
                    }

                    /**
                     * 下载进度
                     */
                    @Override
                    public void onProgress(int percent) {
                        listener.onDownloadProgress(percent);
                    }
                });
    }

    @Override
    public boolean isDownloaded() {
        // Three cases: no URL and no local path gives false; no URL with a local path counts only
        // if it equals one of the two built-in ThemePaths videos; otherwise the file at the local
        // path must exist.
        if (TextUtils.isEmpty(theme.getVideo_url()) && TextUtils.isEmpty(
                ThemeManager.getLocalPath(theme.getVideo_url()))) {
            return false;
        }
        if (TextUtils.isEmpty(theme.getVideo_url())) {
            return ThemePaths.video001Path.equals(ThemeManager.getLocalPath(theme.getVideo_url()))
                    || ThemePaths.video002Path.equals(
                    ThemeManager.getLocalPath(theme.getVideo_url()));
        }
        File file = new File(ThemeManager.getLocalPath(theme.getVideo_url()));
        return file.exists();
    }
}
