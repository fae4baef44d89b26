/*
 * Runs the flashlight screen: a snapping picker chooses a mode, a switch turns the light on or
 * off, and a skin button opens a chooser that restyles the panel. Each path that lights the camera
 * goes through applyMode, which stops the running pattern and starts close, SOS, torch or strobe
 * for a picker index. The static lightOn flag decides whether a toggle turns the light on or off,
 * and whether a scroll stop changes the lit mode. The center index is saved on pause and restored
 * when the activity is created.
 */
package com.torreza.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.torreza.R;
import com.torreza.a.CameraCallbacks;
import com.torreza.a.CameraErrorListener;
import com.torreza.controller.CameraFlash;
import com.torreza.b.SkinInfo;
import com.torreza.c.DisplayUtil;
import com.torreza.c.PreferenceUtil;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlashFragment extends Fragment {
  /**
   * This broadcast action makes the receiver re-prepare the camera and reapply the current mode.
   * The receiver is registered on the activity in onCreate and removed in onDestroy.
   */
  private static final String CAMERA_RECOVERY_MODE_ON = "EasyFlashlight:recovery_light_mode";

  private ImageView headView;
  private View settingView;
  private ImageView controlSpaceView;
  private RecyclerView scrollView;
  private View panelView;
  private ImageView skinView;
  private ImageView switcherView;
  private CameraCallbacks.CameraCallback cameraCallback;
  private CameraFlash camera;
  /**
   * The flag is static, so it outlives a single fragment instance. onActivityCreated checks it to
   * show the switch as on without toggling again.
   */
  private static boolean lightOn;
  private LinearSnapHelper snapHelper;
  private ControlScrollAdapter scrollAdapter;
  private SkinInfo selectedSkin;

  private Handler handler = new Handler();

  private long lastClickTime = 0;

  private BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent == null || intent.getAction() == null) {
        return;
      }

      String action = intent.getAction();

      switch (action) {
        case CAMERA_RECOVERY_MODE_ON:
          reapplyLight();
          break;
      }
    }
  };

  /**
   * The camera is prepared on every call, but the mode is reapplied only when the camera is
   * available and the light is flagged on. The 200 ms delay runs on the fragment's handler, and
   * the runnable rechecks the adapter before using it.
   */
  private void reapplyLight() {
    camera.prepare();

    if (camera.isAvailable()) {
      if (lightOn && scrollAdapter != null && handler != null) {
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            if (scrollAdapter != null) {
              applyMode(scrollAdapter.getCenterIndex());
            }
          }
        }, 200);
      }
    }
  }

  /**
   * Only the five exact ARGB values listed change the background; any other skin color leaves the
   * previous background in place, and the switch image in updateSwitchImage behaves the same way.
   */
  private void updateSkinBackground(int color) {
    switch (color) {
      case Color.RED:
        skinView.setBackgroundResource(R.drawable.red_skin_switch);
        break;
      case Color.GREEN:
        skinView.setBackgroundResource(R.drawable.green_skin_switch);
        break;
      case Color.BLUE:
        skinView.setBackgroundResource(R.drawable.blue_skin_switch);
        break;
      case 0xFFFF8000:
        skinView.setBackgroundResource(R.drawable.orange_skin_switch);
        break;
      case 0xFF9900FF:
        skinView.setBackgroundResource(R.drawable.purple_skin_switch);
    }
  }

  // When onclick the switch view ,the following methods will be triggered.
  private synchronized void toggleLight() {
    // The off branch stops the pattern before turning the torch off; the on branch starts the mode
    // before showing the switch as on. The flag flips only after both steps, and synchronized
    // shares the fragment's lock with applyMode.
    if (lightOn) {
      updateSwitchView(false);

      camera.stop();

      //turn off torch
      camera.turnOffTorch();
    } else {
      applyCurrentMode();

      updateSwitchView(true);
    }

    lightOn = !lightOn;
  }

  private void applyCurrentMode() {
    applyMode(scrollAdapter.getCenterIndex());
  }

  private void updateSwitchImage(int color, boolean enable) {
    switch (color) {
      case Color.RED:
        switcherView.setImageResource(enable ? R.drawable.red_switch : R.drawable.red_switch_close);
        break;
      case Color.GREEN:
        switcherView.setImageResource(enable ? R.drawable.green_switch : R.drawable.green_switch_close);
        break;
      case Color.BLUE:
        switcherView.setImageResource(enable ? R.drawable.blue_switch : R.drawable.blue_switch_close);
        break;
      case 0xFFFF8000:
        switcherView.setImageResource(enable ? R.drawable.orange_switch : R.drawable.orange_switch_close);
        break;
      case 0xFF9900FF:
        switcherView.setImageResource(enable ? R.drawable.purple_switch : R.drawable.purple_switch_close);
    }
  }

  private void updateSwitchView(boolean enable) {
    if (selectedSkin == null) {//default color orange
      switcherView.setImageResource(enable ? R.drawable.orange_switch : R.drawable.orange_switch_close);
    } else {
      updateSwitchImage(selectedSkin.getColor(), enable);
    }
  }

  /**
   * The running pattern is stopped before the next one starts, so a strobe never keeps running
   * under a new mode. Example: index 8 gives value 3, and 1000 / 3 = 333 ms is passed to
   * setInterval. Index 5 gives 0 and a steady torch, so the division never sees zero.
   */
  private synchronized void applyMode(int centerIndex) {
    int value = scrollAdapter.positionToValue(centerIndex);
    camera.stop();
    Map<String, String> event = new HashMap<>();

    if (value == -2) {  //close mode
      camera.closeFlash();

      event.put("mode_choose", "close");
    } else if (value == -1) {  //sos mode
      event.put("mode_choose", "sos");

      camera.startSos();
    } else if (value == 0) {  //flash on
      event.put("mode_choose", "0");

      camera.turnOnTorch();
    } else {
      event.put("mode_choose", String.valueOf(value));

      long time = 1000 / value;
      camera.setInterval(time).startStrobe();
    }

    FlurryAgent.logEvent("mode_choose", event);
  }

  /**
   * Reports the label index the snap helper centered once scrolling goes idle, and only when it
   * differs from the last one reported.
   */
  static class ScrollListener extends RecyclerView.OnScrollListener {

    interface OnScrollStopListener {
      void onScrollStop(int position);
    }

    private LinearSnapHelper snapHelper;
    private OnScrollStopListener listener;
    /**
     * 11 is no label index, since positions are taken modulo 11, so the first idle stop always
     * counts as a change.
     */
    private int lastPosition = 11;

    public ScrollListener(LinearSnapHelper helper) {
      snapHelper = helper;
    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
      if (newState == RecyclerView.SCROLL_STATE_IDLE) {
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        View centerView = snapHelper.findSnapView(manager);
        int centerPostion = recyclerView.getChildAdapterPosition(centerView);
        int position = centerPostion % 11;
        ControlScrollAdapter adapter = (ControlScrollAdapter) recyclerView.getAdapter();
        // The selection is recolored on every idle stop, even when the index has not changed. The
        // center index is stored only when a stop listener is set.
        adapter.setSelectedIndex(position);

        if (position != lastPosition) {
          lastPosition = position;
          if (listener != null) {
            adapter.setCenterIndex(position);
            listener.onScrollStop(lastPosition);
          }
        }
      }
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

    }

    public void setScrollStopListener(OnScrollStopListener listener) {
      this.listener = listener;
    }
  }

  private void applySkin() {
    if (selectedSkin != null) {
      // A panel image that fails to load keeps the old panel background, while the skin button and
      // switch still take the new color.
      Drawable drawable = DisplayUtil.loadDrawable(getContext(), selectedSkin.getPanelImage());

      if (drawable != null) {
        panelView.setBackground(drawable);
      }

      updateSkinBackground(selectedSkin.getColor());

      updateSwitchView(lightOn);
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    PreferenceUtil.putBoolean(getActivity(), "isLightOpen", lightOn);
    PreferenceUtil.putInt(getActivity(), "centerPosition", scrollAdapter.getCenterIndex());
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    FlashPermissionHelper.handlePermissionResult(this, requestCode, grantResults);
  }

  @Override
  public void onResume() {
    super.onResume();

    reapplyLight();
  }

  public void startLight() {
    // This toggles rather than only turning the light on. FlashPermissionHelper calls it once
    // camera access is held or just granted, so a permitted tap switches the light either way.
    toggleLight();
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    scrollAdapter = new ControlScrollAdapter(getContext());
    scrollView.setAdapter(scrollAdapter);
    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
    scrollView.setLayoutManager(linearLayoutManager);
    snapHelper = new LinearSnapHelper();
    snapHelper.attachToRecyclerView(scrollView);

    int centerPosition = PreferenceUtil.getInt(getActivity(), "centerPosition", scrollAdapter.getCenterIndex());
    int centerValue = scrollAdapter.positionToValue(centerPosition);
    // basePosition is a multiple of 11 (1073741823 = 11 × 97612893), so position basePosition + k
    // shows labels[k % 11]. A value v sits at label index (v + 5) % 11, for example 0 at index 5
    // and SOS (-1) at index 4. So myPos is three items before that label, the middle of a
    // seven-item row when myPos is at the left edge. Example: saved index 8 gives value 3 and
    // myPos = basePosition + 5.
    int basePosition = Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % 11;
    // start near the middle of the endless list
    int myPos = basePosition + centerValue + 2;

    scrollView.scrollToPosition(myPos);
    scrollAdapter.setCenterIndex(centerPosition);
    scrollAdapter.setSelectedIndex(centerPosition);

    ScrollListener listener = new ScrollListener(snapHelper);

    listener.setScrollStopListener(new ScrollListener.OnScrollStopListener() {
      @Override
      public void onScrollStop(final int position) {
        // Scroll stops change the lit mode only while the light is on; with the light off, the new
        // center is just kept for the next toggle.
        if (lightOn) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                applyMode(position);
              }
            });
        }
      }
    });

    scrollView.addOnScrollListener(listener);

    settingView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        startActivity(intent);
      }
    });

    // Onclick switch, the action will be done.
    switcherView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        long sys_time = System.currentTimeMillis();
        // Taps within 200 ms of the last accepted one are ignored, and each accepted tap goes
        // through the permission check before toggling.
        if (sys_time-lastClickTime < 200) {
          return;
        }
        lastClickTime = sys_time;
        FlashPermissionHelper.requestCameraAccess(FlashFragment.this);
      }
    });
    skinView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SkinChooseDialog df = new SkinChooseDialog();
        Bundle bundle = new Bundle();
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        v.getLocationInWindow(location);
        // Places the chooser with its left edge 160 dp left of the button's center and its top 97
        // dp above the button's top. Example at 2 px per dp: a 100-pixel button at (500, 1500)
        // gives x = 500 + 50 - 320 = 230 and y = 1500 - 184 - 10 = 1306.
        int x = left + v.getWidth()/2 - DisplayUtil.dpToPx(v.getContext(), 160);
        int y = top - DisplayUtil.dpToPx(v.getContext(), 92) - DisplayUtil.dpToPx(v.getContext(), 5);
        bundle.putInt("location_x", x);
        bundle.putInt("location_y", y);
        df.setArguments(bundle);
        df.setSkinListener(new SkinChooseDialog.OnSkinSelectedListener() {
          @Override
          public void onSkinSelected(SkinInfo skin) {
            selectedSkin = skin;
            FlurryAgent.logEvent("skin_click_"+selectedSkin.getName());
            applySkin();
          }
        });
        df.show(getParentFragmentManager(), SkinChooseDialog.class.getName());
      }
    });
    // The "open" preference is written by the settings toggle. If the light is already flagged on,
    // only the switch image is updated. Otherwise the toggle waits 200 ms on the handler, which
    // onDestroy clears.
    boolean isOpenFlash = PreferenceUtil.getBoolean(getActivity(), "open");
    if (isOpenFlash) {
      if (!lightOn) {
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            toggleLight();
          }
        },200);
      } else {
        updateSwitchView(true);
      }
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    IntentFilter filter = new IntentFilter();
    filter.addAction(CAMERA_RECOVERY_MODE_ON);

    Activity activity = getActivity();
    if (activity != null) {
      activity.registerReceiver(receiver, filter);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle b) {
    View v = inflater.inflate(R.layout.layout_flash_light, group, false);

    // The camera object is fetched on each view creation and released in onDestroy. Its error
    // listener shows a short toast for any error code.
    camera = CameraFlash.getInstance(getContext());

    CameraErrorListener listener = new CameraErrorListener() {
      @Override
      public void onCameraError(int errorCode) {
        Toast.makeText(getContext(), "Fail to connect to camera service,the flash can not be used", Toast.LENGTH_SHORT).show();
      }
    };
    cameraCallback = listener;
    camera.setErrorListener(listener);

    headView = v.findViewById(R.id.head);
    settingView = v.findViewById(R.id.setting);
    controlSpaceView = v.findViewById(R.id.control_space);
    scrollView = v.findViewById(R.id.control_scroll);
    panelView = v.findViewById(R.id.control_panel);
    skinView = v.findViewById(R.id.control_skin);
    switcherView = v.findViewById(R.id.control_switcher);

    return v;
  }

  @Override
  public void onDestroy() {
    // Clears the static state so the next fragment starts with the light off, and drops pending
    // toggles so none reaches the released camera.
    lightOn = false;
    handler.removeCallbacksAndMessages(null);

    if (camera != null) {
      camera.release();
    }

    if (receiver != null) {
      Activity activity = getActivity();
      if (activity != null) {
        activity.unregisterReceiver(receiver);
      }
    }

    super.onDestroy();
  }
}
