/*
 * Callbacks a theme download reports back: failure, progress and completion.
 */
package com.raltara.ui.activity.contract;

public interface ThemeDownloadListener {

    /* 下载失败 */
    void onDownloadFailed();

    /* 进度 */
    void onDownloadProgress(int progress);

    /* 下载结束 */
    void onDownloadFinish();
}
