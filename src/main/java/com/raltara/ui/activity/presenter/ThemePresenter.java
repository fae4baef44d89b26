/*
 * Drives the theme detail screen: it owns a ThemeModelImpl built from the given ThemeItem and
 * turns download callbacks and apply clicks into ThemeView updates. An apply click either starts a
 * download or, once the theme is downloaded, checks contacts and notification-listener permissions
 * before applying. Download callbacks do nothing while no view is attached. updateButtonText,
 * updateApplyState, applyTheme and most of onApplyClick call getView() directly, so a view must be
 * attached first. waitingPermission records that the notification-access dialog was shown, and the
 * view reads it back through isWaitingPermission.
 */
package com.raltara.ui.activity.presenter;

import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.raltara.app.MainApplication;
import com.raltara.model.ThemeItem;
import com.raltara.rate.RateManager;
import com.raltara.theme2.AnalyticsHelper;
import com.raltara.theme2.ContactHelper;
import com.raltara.theme2.HintAnimations;
import com.raltara.ui.activity.contract.ThemeDownloadListener;
import com.raltara.ui.activity.contract.ThemeModel;
import com.raltara.ui.activity.contract.ThemeView;
import com.raltara.ui.activity.model.ThemeModelImpl;
import com.raltara.ui.base.BasePresenter;
import com.google.firebase.analytics.FirebaseAnalytics;

public class ThemePresenter extends BasePresenter<ThemeView> {

    private ThemeModel model;
    private boolean waitingPermission = false;

    public ThemePresenter(ThemeItem themeItem) {
        // Failure resets the button so the user can retry; finish hides progress, then refreshes
        // text and apply state from the model.
        ThemeDownloadListener listener = new ThemeDownloadListener() {
            @Override
            public void onDownloadFailed() {
                if(isViewAttached()){
                    getView().setButtonText("Download");
                }
            }

            @Override
            public void onDownloadProgress(int progress) {
                if(isViewAttached()){
                    getView().updateProgress(progress);
                }
            }

            @Override
            public void onDownloadFinish() {
                if(isViewAttached()){
                    getView().hideProgress();
                    updateButtonText();
                    updateApplyState();
                }
            }
        };
        model = new ThemeModelImpl(themeItem,listener);
    }

    /**
     * 设置是否在等待权限
     */
    public void setWaitingPermission(boolean waitingPermission) {
        this.waitingPermission = waitingPermission;
    }

    /**
     * 判断状态应该下载、应用
     */
    public void onApplyClick() {
        // Each click clears the waiting flag; it is set again only if the notification dialog is
        // shown below.
        waitingPermission = false;
        // Already applied means the click does nothing.
        if(model.isDownloaded()){//先检查是否已经下载
            if(model.isApplied()){//是否已经应用过
                return;
            }
            if(model.getTheme().getIs_voice() != 0){//含声音，提示一下要开启声音
                getView().showVoiceHint();
            }
            final boolean hasContactsPermission = ContactHelper.hasPermissions();
            boolean hasNotificationPermission = true;
            if (!hasContactsPermission) {
                // Target 0 asks for contacts and 1 for notification access. Notification access is
                // checked only after contacts is granted, so one click shows at most one dialog.
                getView().showPermissionDialog(0);
                hasNotificationPermission = false;
            } else {
                hasNotificationPermission = isNotificationListenerEnabled();
                if (!hasNotificationPermission) {
                    getView().showPermissionDialog(1);
                    FirebaseAnalytics.getInstance(MainApplication.getAppContext()).logEvent("click_apply_notification_show" + AnalyticsHelper.getEventSuffix(MainApplication.getAppContext()), null);
                    waitingPermission = true;
                }
            }
            //有了权限
            if (hasNotificationPermission && hasContactsPermission) {
                // OverLayActivity reads this setting back through MainApplication.isUseVideoVoice
                // to choose the player volume.
                MainApplication.setUseVideoVoice(false);
            }
            if (hasContactsPermission && hasNotificationPermission) {
                if (model.getTheme().getIs_voice() == 0) {
                    applyTheme();
                }
            }

        }else{
            //如果没下载
            if(TextUtils.isEmpty(model.getTheme().getVideo_url())){
                // Not downloaded and no URL leaves nothing to fetch, so the button text is left
                // unchanged.
                return;
            }
            if(isViewAttached()){
                getView().setButtonText("Loading...");
            }
            model.download();
        }
    }


    public ThemeModel getModel() {
        return model;
    }

    /**
     * Downloaded and applied shows "Applying", downloaded shows "Apply", a pending fetch shows
     * "Loading...", and anything else shows "Download".
     */
    public void updateButtonText() {
        if (model.isDownloaded()) {
            if (model.isApplied()) {
                getView().setButtonText("Applying");
            } else {
                getView().setButtonText("Apply");
            }
        } else {
            if(model.isDownloading()){
                getView().setButtonText("Loading...");
                // Calling download() while the fetch is pending passes a new callback that
                // forwards to this presenter's listener.
                model.download();
            }else{
                getView().setButtonText("Download");
            }
        }
    }

    public void updateApplyState() {
        if (model.isDownloaded()) {
            getView().setApplyEnabled(true);
            // Enabling apply also shakes the button and starts the preview, so each finished
            // download replays both.
            getView().startAnimation(HintAnimations.createShakeAnimation(true));
            getView().playPreview();
        }else{
            getView().setApplyEnabled(false);
        }
    }


    public boolean isWaitingPermission() {
        return waitingPermission;
    }


    /**
     * 查看通知栏权限
     *
     * @return true--有通知权限，false--没通知权限
     */
    public boolean isNotificationListenerEnabled() {
        // Below Lollipop access is assumed. Otherwise the secure setting listing enabled listeners
        // must mention this package name; an unset setting means no access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String pkgName = MainApplication.getAppContext().getPackageName();
            final String flat = Settings.Secure.getString(MainApplication.getAppContext().getContentResolver(), "enabled_notification_listeners");
            if (flat != null) {
                return flat.contains(pkgName);
            }
            return false;
        }
        return true;
    }

    /**
     * 展示提示
     */
    public void checkPermissionOnResume() {
        // The decision belongs to the model: remote chance, whether apply has run, and the
        // never-show flag.
        if(model.shouldShowPermissionTip()){
            getView().showPermissionTip();
        }
    }

    /**
     * 弹窗同时应用主题
     */
    public void applyTheme() {
        // model.applyTheme runs before updateButtonText, so the text is chosen after the apply
        // call. The dialog is shown and dismissed within the same call.
        model.applyTheme();
        getView().showApplyingDialog();
        updateButtonText();
        RateManager.incrementSharePageShowTime(MainApplication.getAppContext());
        getView().dismissApplyDialog();
    }
}
