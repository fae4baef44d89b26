/*
 * Hosts the main tabbed screen: a three-page pager with custom tab views, an optional ad entry, a
 * privacy dialog that gates the storage permission request, and theme-jump intents. Back never
 * finishes the screen directly. It first offers, at most once each, dialogs that lead to the app
 * settings or the notification listener settings, and otherwise opens ExitActivity, whose exit
 * result finishes this screen. The dialog fields also act as shared state: finish() logs a success
 * event for each dialog that was created and whose permission is now granted.
 */
package com.raltanor.flash.easyflashlight;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.adcontrol.core.AdManager;
import com.adcontrol.core.AdSwitch;
import com.raltara.app.MainApplication;
import com.raltara.rate.RateBaseDialog;
import com.raltara.rate.RateLoveDialog;
import com.raltara.theme.ThemeManager;
import com.raltara.theme2.ContactHelper;
import com.raltara.theme2.NotificationPermissionHelper;
import com.raltara.theme2.SystemUiHelper;
import com.raltara.ui.activity.PermissionGuideActivity;
import com.torreza.ui.FlashFragment;
import com.google.android.material.tabs.TabLayout;
import com.raltanor.flash.easyflashlight.activity.AdLoadActivity;
import com.raltanor.flash.easyflashlight.activity.ExitActivity;
import com.raltanor.flash.easyflashlight.activity.ThemePreviewActivityRedirect;
import com.raltanor.flash.easyflashlight.fragment.SettingsFragment;
import com.raltanor.flash.easyflashlight.fragment.ThemeListFragment;
import com.raltanor.flash.easyflashlight.privacy.PrivacyDialogManager;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifImageView;

public class Main2Activity extends AppCompatActivity implements pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private View adEntry;
    private GifImageView gifView;
    /**
     * Each dialog field stays null until its show method runs and is never reset. onBackPressed
     * treats null as "not yet offered", and finish() treats non-null as "was shown".
     */
    private Dialog permissionDialog;
    private Dialog notificationDialog;
    private TabPagerAdapter pagerAdapter;
    /**
     * Taken from the application's current URI path in onCreate; a null or empty value becomes an
     * empty string.
     */
    private String channelName;

    private PrivacyDialogManager privacyDialog;

    private void showNotificationDialog() {
        // Both setting dialogs inflate the same layout and wire the same two buttons; only the
        // action of the open button differs.
        notificationDialog = new Dialog(this, R.style.Theme_Transparent_Notitle_Normal);
        View contentView = View.inflate(this, R.layout.layout_setting_notification_dialog, null);
        contentView.findViewById(R.id.action_to_open_permission).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openNotificationSettings();
                        // cancel() closes the dialog but leaves the field non-null, so the dialog
                        // is not offered again.
                        notificationDialog.cancel();
                    }
                });
        contentView.findViewById(R.id.iknow).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notificationDialog.cancel();
                    }
                });
        notificationDialog.setContentView(contentView);
        // Touches outside the dialog are ignored, so only a button or the back key closes it.
        notificationDialog.setCanceledOnTouchOutside(false);
        notificationDialog.show();
    }

    private void showPermissionDialog() {
        permissionDialog = new Dialog(this, R.style.Theme_Transparent_Notitle_Normal);
        View contentView = View.inflate(this, R.layout.layout_setting_notification_dialog, null);
        contentView.findViewById(R.id.action_to_open_permission).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openPermissionSettings();
                        permissionDialog.cancel();
                    }
                });
        contentView.findViewById(R.id.iknow).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        permissionDialog.cancel();
                    }
                });
        permissionDialog.setContentView(contentView);
        permissionDialog.setCanceledOnTouchOutside(false);
        permissionDialog.show();
    }


    private void initAdView() {
        AdManager.getInstance().init(getApplication());
        gifView = findViewById(R.id.ad_show_gif);
        adEntry = findViewById(R.id.ad_layout);
        // With the switch on, the gif plays and a tap opens AdLoadActivity. With it off, INVISIBLE
        // hides the entry but keeps its space in the layout.
        if (AdSwitch.getInstance().isEnabled(this, "trigger_ad_show")) {
            com.bumptech.glide.Glide.with(this).asGif().load(R.drawable.hi_eye).into(gifView);
            adEntry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Main2Activity.this, AdLoadActivity.class));
                }
            });
        } else {
            adEntry.setVisibility(View.INVISIBLE);
        }

    }

    /* open notification settings in the system*/
    private void openNotificationSettings() {
        Map<String, String> params = new HashMap<>();
        params.put("raltara_open_setting", "notification");
        com.flurry.android.FlurryAgent.logEvent("raltara_open_setting", params);
        try {
            //notification access setting activity
            final String ACTION_SETTING = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
            Intent intent = new Intent(ACTION_SETTING);
            // started from the application context, so a new task is needed
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MainApplication.getAppContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // This branch runs only when nothing handles the settings action. The explicit
            // settings component is tried next, and if that also fails the error is only printed.
            try {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // fall back to the notification access settings activity itself
                ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.Settings$NotificationAccessSettingsActivity");
                intent.setComponent(cn);
                intent.putExtra(":settings:show_fragment", "NotificationAccessSettings");
                MainApplication.getAppContext().startActivity(intent);
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
        }
        // After 500 ms the guide activity is started from this activity, whether or not a settings
        // screen opened.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Main2Activity.this, PermissionGuideActivity.class);
                startActivity(intent);
            }
        }, 500);

    }

    /**
     * open permission settings
     */
    private void openPermissionSettings() {

        Map<String, String> params = new HashMap<>();
        params.put("raltara_open_setting", "permission");
        com.flurry.android.FlurryAgent.logEvent("raltara_open_setting", params);
        NotificationPermissionHelper.openAppSettings(MainApplication.getAppContext());
        // The same guide is started as in openNotificationSettings, but after 200 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Main2Activity.this, PermissionGuideActivity.class);
                startActivity(intent);
            }
        }, 200);


    }

    private void handleJumpIntent(Intent intent) {
        // Only the jump action is handled; any other action, or none, does nothing.
        String action = intent.getStringExtra("new_intent_action");
        if ("jump_diversion_position".equals(action)) {
            String themeName = intent.getStringExtra("position_diversion_jump_name");
            ThemeManager themeManager = ThemeManager.getInstance(this);
            // -1 means no theme has that name, so nothing opens. Request code 28 comes back in
            // onActivityResult, which scrolls the theme list when the preview returns result 28.
            int position = themeManager.indexOfTheme(themeName);
            if (position != -1) {
                Intent preview = new Intent(this, ThemePreviewActivityRedirect.class);
                preview.putExtra("position", position);
                preview.putExtra("form", "result_page");
                startActivityForResult(preview, 28);
            }
        }
    }

    private boolean isNotificationListenerEnabled() {
        String pkgName = MainApplication.getAppContext().getPackageName();
        // A null or empty setting means no listener is enabled. Otherwise the result is a
        // substring match of the package name anywhere in the stored text.
        final String flat = Settings.Secure.getString(MainApplication.getAppContext().getContentResolver(),
                "enabled_notification_listeners");
        if (!TextUtils.isEmpty(flat)) {
            return flat.contains(pkgName);
        }
        return false;
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only request code 11 shows the denial toast; denials with any other code are ignored.
        if (requestCode == 11) {
            Toast.makeText(this, "camera permission denied", Toast.LENGTH_LONG).show();
        }
    }

    public void onSettingsChanged() {

    }

    @Override
    public void finish() {
        // This runs on every finish, including after a declined privacy dialog or an exit result,
        // and logs one success event for each dialog that was shown and whose permission is now
        // granted.
        if (permissionDialog != null && ContactHelper.hasPermissions()) {
            Map<String, String> params = new HashMap<>();
            params.put("raltara_open_setting_success", "permission");
            com.flurry.android.FlurryAgent.logEvent("raltara_open_setting", params);
        }
        if (notificationDialog != null && isNotificationListenerEnabled()) {
            Map<String, String> params = new HashMap<>();
            params.put("raltara_open_setting_success", "notification");
            com.flurry.android.FlurryAgent.logEvent("raltara_open_setting", params);
        }
        super.finish();
    }

    /**
     * Static, so it outlives this activity instance. It holds the ThemeListFragment last created
     * by getItem or attached here, and onActivityResult reads it.
     */
    private static ThemeListFragment currentFragment;

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // A recreated screen restores its pages without getItem, so the restored list is taken here.
        if (fragment instanceof ThemeListFragment) {
            currentFragment = (ThemeListFragment) fragment;
        }
    }

    private static int launchCount = 0;
    /**
     * 0x88 is 136. onActivityResult finishes this screen only when this code comes back with
     * ExitActivity.RESULT_CODE_EXIT.
     */
    private int exitRequestCode = 0x88;

    /**
     * requestExit, openExitScreen and startExitActivity form a single chain that ends in
     * startActivityForResult.
     */
    private void requestExit() {
        openExitScreen();
    }

    private void startExitActivity() {
        startActivityForResult(new Intent(this, ExitActivity.class), exitRequestCode);
    }

    public void openExitScreen() {

        startExitActivity();
    }

    /**
     * 0 shows the permission dialog and 1 the notification dialog; any other value does nothing.
     */
    public void showSettingDialog(int settingType) {

        if (settingType == 0) {
            showPermissionDialog();
        } else if (settingType == 1) {
            showNotificationDialog();
        }



    }

    @Override
    public void onBackPressed() {
        // Example: ContactHelper reports missing permissions and the listener is enabled. The
        // first back press shows the permission dialog and sets needPermission to false, so the
        // check below skips the exit. A later press, after the dialog has closed, finds the field
        // non-null, sets needPermission to true and, with no dialog showing, exits.
        boolean needPermission = true, needNotification = true;
        if (permissionDialog == null && !ContactHelper.hasPermissions()) {
            showSettingDialog(0);
            needPermission = false;
        } else {
            needPermission = true;
        }
        // The notification dialog is offered only from Lollipop onwards; on older versions
        // needNotification ends up true.
        if (notificationDialog == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isNotificationListenerEnabled()) {
            showSettingDialog(1);
            needNotification = false;
        } else {
            needNotification = true;
        }
        if (permissionDialog != null && permissionDialog.isShowing() ||
                notificationDialog != null && notificationDialog.isShowing()) {
            // a setting dialog is showing: exit only if neither was just opened
            if (needNotification && needPermission) {
                requestExit();
            }
        } else {
            // super.onBackPressed is never called, so leaving this screen with the back key always
            // goes through ExitActivity.
            requestExit();
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full-screen flags are set before setContentView.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.main_2_layout);
        viewPager = findViewById(R.id.container);
        tabLayout = findViewById(R.id.tabs);
        bottomBar = findViewById(R.id.bottom_bar);

        // The adapter holds only soft references to this activity and the pager.
        pagerAdapter = new TabPagerAdapter(this, getSupportFragmentManager(), viewPager);
        // With three pages, a limit of 3 keeps every page's fragment alive while swiping.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(pagerAdapter);
        // setupWithViewPager builds the tabs from the adapter, which is why the custom views are
        // set in the loop below, after this call.
        tabLayout.setupWithViewPager(viewPager);
        moreTab = findViewById(R.id.tab_item_theme_more);
        moreTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
            }
        });
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The bottom bar shows for every tab except the one where getPosition() is 0. The red dot
                // marks only the selected tab.
                if (tab.getPosition() == 0) {
                    if (bottomBar.getVisibility() == View.VISIBLE) {
                        bottomBar.setVisibility(View.GONE);
                    }
                } else {
                    if (bottomBar.getVisibility() != View.VISIBLE) {
                        bottomBar.setVisibility(View.VISIBLE);
                    }
                }
                // getCustomView() is called without a null check, so each tab's custom view must
                // be set first. The loop below does this before setCurrentItem(1) selects a tab.
                tab.getCustomView().findViewById(R.id.tab_item_point).setVisibility(View.VISIBLE);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.getCustomView().findViewById(R.id.tab_item_point).setVisibility(View.INVISIBLE);
            }
        });

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tabItem = tabLayout.getTabAt(i);
            tabItem.setCustomView(pagerAdapter.getTabView(i, tabLayout));
        }
        // The screen opens on the theme list page; selecting tab 1 shows the bottom bar and that
        // tab's red dot.
        viewPager.setCurrentItem(1);
        initAdView();
        channelName = MainApplication.getCurrentUriPath();
        if (TextUtils.isEmpty(channelName)) {
            channelName = "";
        }

        // A launch intent may carry a theme jump; onNewIntent handles later intents the same way.
        handleJumpIntent(getIntent());
        privacyDialog = new PrivacyDialogManager(this, "Color Phone Flash");
        // Storage permissions are requested only after privacy consent: at once if consent was
        // already given, or from the dialog's accept result. Declining finishes the screen, which
        // also runs finish()'s logging.
        if (!privacyDialog.isAuthorized()) {
            privacyDialog.setOnPrivacyDialogListener(new PrivacyDialogManager.PrivacyResultListener() {
                @Override
                public void onPrivacyResult(boolean accept) {
                    if (accept) {
                        StoragePermissions.requestStoragePermissions(Main2Activity.this);
                    } else {
                        // 用户拒绝隐私条款
                        finish();
                    }
                }
            });
            privacyDialog.showPrivacyDialogs(Main2Activity.this, "Color Phone Flash");
        } else {
            StoragePermissions.requestStoragePermissions(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // sessionReady is a shared flag. When it is set, the rate dialog shows and the flag is
        // cleared, so later resumes skip the dialog until the flag is set again.
        if (MainApplication.sessionReady) {
            RateLoveDialog.showRateDialog(this, new RateBaseDialog.DismissListener() {
                @Override
                public void onDismiss() {

                }
            });
            MainApplication.sessionReady = false;
        }

        // The system UI is hidden on every resume, but only on devices the helper reports as
        // having a navigation bar.
        if (SystemUiHelper.hasNavigationBar(this)) {
            SystemUiHelper.hideSystemUi(getWindow());
        }
    }

    private View moreTab;
    private View bottomBar;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result is also passed to the storage permission helper along with its request code
        // and grant results.
        StoragePermissions.handleStoragePermissionResult(this, requestCode, grantResults);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleJumpIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An exit result from ExitActivity finishes this screen. Result 28 from the theme preview
        // scrolls the theme list, if a list is held.
        if (requestCode == exitRequestCode && resultCode == ExitActivity.RESULT_CODE_EXIT) {
            finish();
        } else if (requestCode == 28 && resultCode == 28) {
            if (currentFragment != null) {
                currentFragment.scrollToCurrentGift();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dialogs still showing are dismissed before the activity is destroyed, so their windows
        // do not outlive it.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        if (notificationDialog != null && notificationDialog.isShowing()) {
            notificationDialog.dismiss();
        }
        super.onDestroy();
    }

    static class TabPagerAdapter extends FragmentPagerAdapter {
        /**
         * With soft references, the context and pager can be collected. When they are gone,
         * getTabView returns null and getItem skips the "more" listener.
         */
        private SoftReference<Context> contextRef;
        private SoftReference<ViewPager> pagerRef;
        public TabPagerAdapter(Context context, androidx.fragment.app.FragmentManager fm, ViewPager viewPager) {
            super(fm);
            contextRef = new SoftReference<>(context);
            pagerRef = new SoftReference<>(viewPager);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 and 1 are fixed; every other position gets a settings page.
            // currentFragment is static, so the ThemeListFragment created or attached last is the one kept.
            if (position == 0) {
                return new FlashFragment();
            }
            if (position == 1) {
                currentFragment = new ThemeListFragment();
                return currentFragment;
            }
            SettingsFragment f2 = new SettingsFragment();
            // The "more" click switches to the theme page with smooth scrolling, but only if the
            // pager can still be reached.
            if (pagerRef != null) {
                final ViewPager pager = pagerRef.get();
                if (pager != null) {
                    f2.setSettingGetMoreClickListener(new SettingsFragment.OnMoreClickListener() {
                        @Override
                        public void onMoreClick(View view) {
                            pager.setCurrentItem(1, true);
                        }
                    });
                }
            }

            return f2;
        }

        @Override
        public int getCount() {
            // Three pages, matching positions 0, 1 and 2 as handled in getItem and getTabView.
            return 3;
        }

        /**
         * Builds the custom view of a tab, or null once the context is gone.
         */
        public View getTabView(int position, ViewGroup parent) {
            View v = null;
            Context ctx = contextRef.get();
            if (ctx != null) {
                v = LayoutInflater.from(ctx).inflate(R.layout.tab_indicator, parent, false);
                ImageView icon = v.findViewById(R.id.icon);
                // Every tab's point uses the red dot; onTabSelected and onTabUnselected only
                // switch its visibility.
                v.findViewById(R.id.tab_item_point).setBackgroundResource(R.drawable.icon_red_dot);
                if (position == 0) {
                    icon.setBackgroundResource(R.drawable.main_2_tab_flash);
                } else if (position == 1) {
                    icon.setBackgroundResource(R.drawable.main_2_tab_theme);
                } else {
                    icon.setBackgroundResource(R.drawable.main_2_tab_setting);
                }
            }
            return v;
        }
    }
}
