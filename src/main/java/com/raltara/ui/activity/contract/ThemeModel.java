/*
 * Operations a theme screen needs on one theme: download, state checks, applying it and deciding
 * on a permission tip.
 */
package com.raltara.ui.activity.contract;

import com.raltara.model.ThemeItem;

public interface ThemeModel {

    /* 应用主题 */
    void applyTheme();

    /* 获取主题 */
    ThemeItem getTheme();

    /* 是否正在下载中 */
    boolean isDownloading();

    /* 是否已下载 */
    boolean isDownloaded();

    /* 开始下载 */
    void download();

    /* 主题是否已应用 */
    boolean isApplied();

    /* 是否需要展示提示 */
    boolean shouldShowPermissionTip();

}
