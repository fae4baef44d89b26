/*
 * Shows a dimmed dialog with four permission rows (call, storage, notification access, camera),
 * each painted in a granted look or a denied look with a request button. onCreateView binds the
 * row views, onActivityCreated wires the buttons, and onResume re-reads every permission and
 * repaints all rows, so the dialog catches up whenever the user returns from a system prompt or
 * settings screen. Buttons hand off to PermissionHelper, which either reports an existing grant
 * straight back or raises a runtime request whose result comes back through
 * onRequestPermissionsResult. A refused camera, call or storage request opens the app settings
 * screen, and PermissionGuideActivity is started again shortly after. The *Requested flags carry
 * what was missing at button time into the next onResume, which logs analytics events for
 * permissions that have since been granted.
 */
package com.raltanor.flash.easyflashlight.guide;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.raltara.theme2.AnalyticsHelper;
import com.raltara.theme2.ContactHelper;
import com.raltara.theme2.NotificationPermissionHelper;
import com.raltara.app.MainApplication;
import com.raltara.ui.activity.PermissionGuideActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.raltanor.flash.easyflashlight.R;

import java.util.HashMap;
import java.util.Map;

import permissions.dispatcher.PermissionUtils;

public class PermissionGuideFragment extends DialogFragment {
	private View callSelector;
	private TextView callTitle;
	private TextView callSubtitle;
	private View callEnabledIcon;
	private View callButton;
	private View storageSelector;
	private TextView storageTitle;
	private TextView storageSubtitle;
	private View storageEnabledIcon;
	private View storageButton;
	private View closeButton;
	/**
	 * Set in onAttach; the update methods, the permission checks in the click handlers and the
	 * delayed relaunch intents all read it, so none of them may run before attach.
	 */
	private Context context;

	/**
	 * Called from onResume, after onCreateView has bound the camera row, so the set methods find
	 * their views.
	 */
	private void updateCameraState() {
		if (PermissionUtils.hasSelfPermissions(context, CAMERA_PERMISSIONS)) {
			setCameraGranted();
		} else {
			setCameraDenied();
		}
	}

	/**
	 * On API 26 and above the row counts as granted only when ANSWER_PHONE_CALLS is held on top of
	 * the three permissions in CALL_PERMISSIONS, matching the wider set that requestCallAnswer
	 * asks for on those versions.
	 */
	private void updateCallState() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String[] CALL_OREO_PERMS = new String[]{"android.permission.CALL_PHONE",
					"android.permission.READ_PHONE_STATE",
					"android.permission.READ_CONTACTS", "android.permission.ANSWER_PHONE_CALLS"};
			if (PermissionUtils.hasSelfPermissions(context, CALL_OREO_PERMS)) {
				setCallGranted();
			} else
				setCallDenied();
		} else {
			if (PermissionUtils.hasSelfPermissions(context, CALL_PERMISSIONS)) {
				setCallGranted();
			} else
				setCallDenied();
		}
	}

	/**
	 * Both storage permissions must be held; holding only one of them leaves the row in its denied
	 * look.
	 */
	private void updateStorageState() {
		String[] STORAGE_PERMISSIONS = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
		if (PermissionUtils.hasSelfPermissions(context, STORAGE_PERMISSIONS)) {
			setStorageGranted();
		} else {
			setStorageDenied();
		}
	}

	private TextView cameraTitle;
	private TextView cameraSubtitle;
	private View cameraEnabledIcon;
	private View cameraButton;
	private View cameraSelector;


	/**
	 * The row turns granted only when ContactHelper.hasPermissions() is true and, from API 21
	 * upward, this app also appears among the enabled notification listeners; below API 21 the
	 * listener check is skipped.
	 */
	private void updateNotificationState() {
		boolean phone_contacts = ContactHelper.hasPermissions();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			phone_contacts = phone_contacts && isNotificationListenerEnabled();
		}
		if (phone_contacts) {
			setNotificationGranted();
		} else {
			setNotificationDenied();
		}
	}

	private View notificationSelector;
	private TextView notificationTitle;
	private TextView notificationSubtitle;
	private View notificationEnabledIcon;
	private View notificationButton;

	/**
	 * Set by the call, storage and notification buttons, then read and cleared by onResume to
	 * decide which analytics events to log.
	 */
	private boolean phoneRequested;
	private boolean deviceRequested;
	private boolean contactsRequested;
	private boolean storageRequested;
	private boolean notificationRequested;

	/**
	 * Runs from onActivityCreated, after onCreateView has assigned every button field; a null
	 * field here would throw when its listener is set.
	 */
	private void initClickListeners() {
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		callButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// These flags record which permissions were missing when the prompt opened, so onResume
				// can report only the ones that changed to granted.
				phoneRequested = !PermissionUtils.hasSelfPermissions(getActivity(), "android.permission.CALL_PHONE");
				deviceRequested = !PermissionUtils.hasSelfPermissions(getActivity(), "android.permission.READ_PHONE_STATE");
				contactsRequested = !PermissionUtils.hasSelfPermissions(getActivity(), "android.permission.READ_CONTACTS");
				// API 26 and above uses the request that adds ANSWER_PHONE_CALLS (code 4); older
				// versions request only the three call permissions (code 3).
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					PermissionHelper.requestCallAnswer(PermissionGuideFragment.this);
				} else
					PermissionHelper.requestCall(PermissionGuideFragment.this);
			}
		});

		storageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The flag follows only WRITE_EXTERNAL_STORAGE, the same permission onResume
				// checks before logging the storage event, although the request covers both
				// storage permissions.
				storageRequested = !PermissionUtils.hasSelfPermissions(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE");
				PermissionHelper.requestStorage(PermissionGuideFragment.this);
			}
		});

		notificationButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String[] PHONE_CONTACTS_PERMISSIONS = new String[]{"android.permission.READ_PHONE_STATE", "android.permission.READ_CONTACTS"};
				final boolean phone_contacts = PermissionUtils.hasSelfPermissions(context, PHONE_CONTACTS_PERMISSIONS);
				boolean notification_listener = isNotificationListenerEnabled();
				// This flag tracks only the notification listener setting, not the phone and
				// contacts grants.
				notificationRequested = !notification_listener;
				// When both checks pass, requestPhoneContacts finds its permissions already held
				// and just marks the row granted. Otherwise each missing part opens its own
				// settings screen; if both are missing, app settings is started first and the
				// notification listener screen right after.
				if (phone_contacts && notification_listener) {
					PermissionHelper.requestPhoneContacts(PermissionGuideFragment.this);
				} else {
					if (!phone_contacts) {
						PermissionGuideFragment.this.openAppSettings();
					}
					if (!notification_listener) {
						PermissionGuideFragment.this.openNotificationSettings();
					}
				}
			}
		});

		cameraButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				PermissionHelper.requestCamera(PermissionGuideFragment.this);
			}
		});
	}

	/**
	 * Logs an analytics event, opens the system screen for notification listener access, then
	 * schedules a start of PermissionGuideActivity 500 ms later.
	 */
	private void openNotificationSettings() {
		Map<String, String> params = new HashMap(1);
		params.put("raltara_open_setting", "notification");
		com.flurry.android.FlurryAgent.logEvent("raltara_open_setting", params);

		try {
			// Started from the application context rather than an activity, which is why
			// FLAG_ACTIVITY_NEW_TASK is added.
			Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			MainApplication.getAppContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Fall back to opening the notification access screen of the system settings directly
			try {
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$NotificationAccessSettingsActivity"));
				intent.putExtra(":settings:show_fragment", "NotificationAccessSettings");
				MainApplication.getAppContext().startActivity(intent);
			} catch (Exception ex) {
				// If the fallback also fails the error is only printed and no settings screen
				// opens, but the delayed start below is still scheduled.
				ex.printStackTrace();
			}
		}

		// The Handler is bound to the calling thread's looper. PermissionGuideActivity is started
		// only if getActivity() is non-null and not finishing when the delay ends.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null && !getActivity().isFinishing()) {
					Intent intent = new Intent(context, PermissionGuideActivity.class);
					startActivity(intent);
				}
			}
		}, 500);
	}


	/**
	 * Same flow as openNotificationSettings, with a different event value,
	 * NotificationPermissionHelper.openAppSettings as the screen, and a 200 ms delay. Every denied
	 * and rationale callback from PermissionHelper ends up here.
	 */
	private void openAppSettings() {
		Map<String, String> params = new HashMap(1);
		params.put("raltara_open_setting", "permission");
		com.flurry.android.FlurryAgent.logEvent("raltara_open_setting", params);

		NotificationPermissionHelper.openAppSettings(MainApplication.getAppContext());

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null && !getActivity().isFinishing()) {
					Intent intent = new Intent(context, PermissionGuideActivity.class);
					startActivity(intent);
				}
			}
		}, 200);
	}


	/**
	 * PermissionHelper picks between the rationale and denied callbacks with
	 * shouldShowRequestPermissionRationale, but for calls all four lead to the same app settings
	 * screen.
	 */
	public void openSettingsForCallRationale() {
		openAppSettings();
	}

	public void openSettingsForCallAnswerRationale() {
		openAppSettings();
	}

	public void openSettingsForCallDenied() {
		openAppSettings();
	}

	public void openSettingsForCallAnswerDenied() {
		openAppSettings();
	}

	/**
	 * INVISIBLE rather than GONE keeps the hidden button's space, so the row layout does not shift
	 * between the two looks.
	 */
	public void setStorageGranted() {
		storageSelector.setSelected(true);
		storageButton.setVisibility(View.INVISIBLE);
		storageEnabledIcon.setVisibility(View.VISIBLE);
		storageTitle.setTextColor(Color.WHITE);
		storageSubtitle.setTextColor(Color.WHITE);
	}

	/**
	 * Undoes each change of setStorageGranted; the title and subtitle take the same two fixed
	 * colour ints used by every other denied row.
	 */
	public void setStorageDenied() {
		storageSelector.setSelected(false);
		storageButton.setVisibility(View.VISIBLE);
		storageEnabledIcon.setVisibility(View.INVISIBLE);
		storageTitle.setTextColor(-13421773);
		storageSubtitle.setTextColor(-6710887);
	}

	public void openSettingsForStorageRationale() {
		openAppSettings();
	}

	public void openSettingsForStorageDenied() {
		openAppSettings();
	}

	/**
	 * Forwards every result to PermissionHelper, which maps request codes 1 to 5 back to the row
	 * that asked.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionHelper.handlePermissionResult(this, requestCode, grantResults);
	}

	/**
	 * 刷新各项权限状态，并上报新授予的权限
	 */
	@Override
	public void onResume() {
		// All rows are repainted first, so a change made in a settings screen shows even though no
		// permission result arrives for it.
		super.onResume();
		updateCallState();
		updateStorageState();
		updateNotificationState();
		updateCameraState();

		//打开了call permission窗，上述call permission中有任何一个没有开
		if (AnalyticsHelper.firstOpen && (deviceRequested || phoneRequested || contactsRequested
				|| storageRequested || notificationRequested) && PermissionUtils.hasSelfPermissions(getActivity(),
				"android.permission.CALL_PHONE",
				"android.permission.READ_PHONE_STATE",
				"android.permission.READ_CONTACTS",
				"android.permission.WRITE_CONTACTS",
				"android.permission.ANSWER_PHONE_CALLS",
				"android.permission.WRITE_EXTERNAL_STORAGE",
				"android.permission.READ_EXTERNAL_STORAGE")
				&& isNotificationListenerEnabled()) {
			// Logged only on a first open, after some button recorded a missing permission, and
			// only once all seven permissions and listener access are held; since the flags are
			// cleared below, a later resume logs it again only after another button press.
			FirebaseAnalytics.getInstance(getActivity()).logEvent("permission_first_open_all" + AnalyticsHelper.getEventSuffix(getActivity()), null);
		}

		// Cleared unconditionally because no per-permission event depends on it.
		notificationRequested = false;

		// Each flag is cleared whether or not the grant came through, so a refusal is not reported
		// on a later resume; the event fires only if the permission is now held.
		if (deviceRequested) {
			deviceRequested = false;
			if (PermissionUtils.hasSelfPermissions(getActivity(), "android.permission.READ_PHONE_STATE")) {
				FirebaseAnalytics.getInstance(getActivity()).logEvent("permissions_open_device" + AnalyticsHelper.getEventSuffix(getActivity()), null);
			}
		}

		// Example: the storage button is pressed without WRITE_EXTERNAL_STORAGE, so
		// storageRequested is true; the user grants it, and this resume logs
		// permissions_open_storage once and clears the flag.
		if (storageRequested) {
			storageRequested = false;
			if (PermissionUtils.hasSelfPermissions(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
				FirebaseAnalytics.getInstance(getActivity()).logEvent("permissions_open_storage" + AnalyticsHelper.getEventSuffix(getActivity()), null);
			}
		}

		if (contactsRequested) {
			contactsRequested = false;
			if (PermissionUtils.hasSelfPermissions(getActivity(), "android.permission.READ_CONTACTS")) {
				FirebaseAnalytics.getInstance(getActivity()).logEvent("permissions_open_contacts" + AnalyticsHelper.getEventSuffix(getActivity()), null);
			}
		}

		if (phoneRequested) {
			phoneRequested = false;
			if (PermissionUtils.hasSelfPermissions(getActivity(), "android.permission.CALL_PHONE")) {
				FirebaseAnalytics.getInstance(getActivity()).logEvent("permissions_open_phone" + AnalyticsHelper.getEventSuffix(getActivity()), null);
			}
		}
	}

	/**
	 * Callbacks from PermissionHelper after a grant; each one only repaints its row.
	 */
	public void onNotificationGranted() {
		setNotificationGranted();
	}

	public void onCameraGranted() {
		setCameraGranted();
	}

	public void onCallGranted() {
		setCallGranted();
	}

	/**
	 * Both call variants paint the same call row.
	 */
	public void onCallAnswerGranted() {
		setCallGranted();
	}

	public void onStorageGranted() {
		setStorageGranted();
	}

	private static final String CAMERA_PERMISSIONS[] = {
			"android.permission.CAMERA"
	};
	/**
	 * The pre-API-26 call set; updateCallState adds ANSWER_PHONE_CALLS on newer versions.
	 */
	private static final String CALL_PERMISSIONS[] = {
			"android.permission.CALL_PHONE",
			"android.permission.READ_PHONE_STATE",
			"android.permission.READ_CONTACTS"
	};

	/**
	 * By this point onCreateView has run, so the button fields that initClickListeners uses are
	 * bound.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initClickListeners();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}

	/**
	 * Reads the secure setting that lists the enabled notification listener components and returns
	 * true when this package name appears anywhere in it; a missing setting gives false.
	 */
	public boolean isNotificationListenerEnabled() {
		String pkgName = MainApplication.getAppContext().getPackageName();
		final String flat = Settings.Secure.getString(MainApplication.getAppContext().getContentResolver(), "enabled_notification_listeners");
		if (flat != null) {
			return flat.contains(pkgName);
		}
		return false;
	}


	public void setNotificationGranted() {
		notificationSelector.setSelected(true);
		notificationButton.setVisibility(View.INVISIBLE);
		notificationEnabledIcon.setVisibility(View.VISIBLE);
		notificationTitle.setTextColor(Color.WHITE);
		notificationSubtitle.setTextColor(Color.WHITE);
	}

	public void setNotificationDenied() {
		notificationSelector.setSelected(false);
		notificationButton.setVisibility(View.VISIBLE);
		notificationEnabledIcon.setVisibility(View.INVISIBLE);
		notificationTitle.setTextColor(-13421773);
		notificationSubtitle.setTextColor(-6710887);
	}

	/**
	 * For the camera row the denied and rationale callbacks both open app settings.
	 */
	public void openSettingsForCameraDenied() {
		openAppSettings();
	}

	public void setCameraGranted() {
		cameraSelector.setSelected(true);
		cameraButton.setVisibility(View.INVISIBLE);
		cameraEnabledIcon.setVisibility(View.VISIBLE);
		cameraTitle.setTextColor(Color.WHITE);
		cameraSubtitle.setTextColor(Color.WHITE);
	}

	public void setCameraDenied() {
		cameraSelector.setSelected(false);
		cameraButton.setVisibility(View.VISIBLE);
		cameraEnabledIcon.setVisibility(View.INVISIBLE);
		cameraTitle.setTextColor(-13421773);
		cameraSubtitle.setTextColor(-6710887);
	}

	public void openSettingsForCameraRationale() {
		openAppSettings();
	}

	/**
	 * Window features must be requested before any content is added to the window, so the dialog
	 * window is set up before the layout is inflated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Window window = requireDialog().getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		WindowManager.LayoutParams params = window.getAttributes();
		// With FLAG_DIM_BEHIND, whatever lies behind the dialog is dimmed by this amount.
		params.dimAmount = 0.85f;
		window.setAttributes(params);
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Whenever the system UI visibility changes, for example when the hidden navigation bar
		// comes back, a fixed set of flags is applied again, with a different set from API 19
		// upward.
		window.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			public void onSystemUiVisibilityChange(int visibility) {
				int systemUIFlag = 1799;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					systemUIFlag = 5894;
				}
				requireDialog().getWindow().getDecorView().setSystemUiVisibility(systemUIFlag);
			}
		});
		// Every row view is bound here; the set and update methods dereference these fields, so
		// each id must exist in the layout.
		View view = inflater.inflate(R.layout.fragment_permission_guide, container, false);
		closeButton = view.findViewById(R.id.guide_close);
		callSelector = view.findViewById(R.id.call_selector);
		callTitle = view.findViewById(R.id.call_title);
		callSubtitle = view.findViewById(R.id.call_subtitle);
		callEnabledIcon = view.findViewById(R.id.call_enabled_icon);
		callButton = view.findViewById(R.id.call_button);
		storageSelector = view.findViewById(R.id.storage_selector);
		storageTitle = view.findViewById(R.id.storage_title);
		storageSubtitle = view.findViewById(R.id.storage_subtitle);
		storageEnabledIcon = view.findViewById(R.id.storage_enabled_icon);
		storageButton = view.findViewById(R.id.storage_button);

		notificationSelector = view.findViewById(R.id.notification_selector);
		notificationTitle = view.findViewById(R.id.notification_title);
		notificationEnabledIcon = view.findViewById(R.id.notification_enabled_icon);
		notificationButton = view.findViewById(R.id.notification_button);
		notificationSubtitle = view.findViewById(R.id.notification_subtitle);

		cameraSelector = view.findViewById(R.id.camera_selector);
		cameraTitle = view.findViewById(R.id.camera_title);
		cameraSubtitle = view.findViewById(R.id.camera_subtitle);
		cameraEnabledIcon = view.findViewById(R.id.camera_enabled_icon);
		cameraButton = view.findViewById(R.id.camera_button);
		return view;
	}

	/**
	 * Shared by both call grant callbacks and by updateCallState; the denied variant below
	 * reverses each change.
	 */
	public void setCallGranted() {
		callSelector.setSelected(true);
		callButton.setVisibility(View.INVISIBLE);
		callEnabledIcon.setVisibility(View.VISIBLE);
		callTitle.setTextColor(Color.WHITE);
		callSubtitle.setTextColor(Color.WHITE);
	}

	public void setCallDenied() {
		callSelector.setSelected(false);
		callButton.setVisibility(View.VISIBLE);
		callEnabledIcon.setVisibility(View.INVISIBLE);
		callTitle.setTextColor(-13421773);
		callSubtitle.setTextColor(-6710887);
	}
}
