/*
 * Screen operations a theme presenter drives: apply button state and text, download progress,
 * permission and voice dialogs, the apply animation and preview playback.
 */
package com.raltara.ui.activity.contract;

import android.view.animation.Animation;

public interface ThemeView {

    /* 设置Apply按钮可用 */
    void setApplyEnabled(boolean isEnabled);

    /* 设置下载进度 */
    void updateProgress(int progress);

    /* 隐藏进度条 */
    void hideProgress();

    /* 弹窗选择权限跳转页 */
    void showPermissionDialog(int target);

    /* 提示如何使语音生效 */
    void showVoiceHint();

    /**
     * Apply动画
     */
    void startAnimation(Animation animation);

    /**
     * 预览
     */
    void playPreview();

    /* 弹窗等待，应用主题 */
    void showApplyingDialog();

    /* 关闭等待弹窗 */
    void dismissApplyDialog();

    /* 展示提示 */
    void showPermissionTip();

    /**
     * 更新按钮文字
     */
    void setButtonText(String text);
}
