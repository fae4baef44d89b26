/*
 * Fills in a post-call screen and shows a promotional gif card below it. onCreateView binds the
 * views and logs a show event. onActivityCreated then runs initListeners, which registers a
 * home-key receiver and reads isIncomingCall, before initData, because initData's call to
 * showCallInfo needs that flag. initData shows call details from the hosting activity's intent and
 * sets a preset gift image with a click action. It then either picks the next outside theme from
 * ThemeManager at once or waits for a theme load and posts showGift back through the handler.
 * onDestroyView recycles the gif and unregisters the receiver.
 */
package com.raltara.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.raltara.R;
import com.raltara.app.MainApplication;
import com.raltara.glide.ImageLoader;
import com.raltara.model.MediaEntry;
import com.raltara.model.ThemeItem;
import com.raltara.theme.ThemeManager;
import com.raltara.theme2.ContactHelper;
import com.raltara.theme2.PrefsHelper;
import com.raltara.ui.activity.InAppLaunchActivity;
import com.raltara.ui.base.BaseFragment;
import com.raltara.ui.base.BasePresenter;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * The presenter from createPresenter is a plain BasePresenter, and all screen logic lives in this
 * fragment's own methods.
 */
public class CallBackFragment extends BaseFragment<CallBackFragment, BasePresenter> {

    /**
     * Set in initListeners and cleared in onDestroyView. Both check it for null first, so these
     * methods never leave two instances registered.
     */
    private HomeKeyReceiver receiver;

    ImageView headImage;
    TextView stateText;
    TextView numberText;
    TextView detailText;
    ImageView closeButton;

    /**
     * Reads the phone number and call times from the hosting activity's intent rather than from
     * fragment arguments. It loads the contact avatar found by ContactHelper with a default
     * placeholder, then picks one of three labels: accepted, missed or outgoing.
     */
    private void showCallInfo() {
        Intent intent = getActivity().getIntent();

        phoneNum = intent.getStringExtra("phoneNum");

        numberText.setText(phoneNum);

        MediaEntry entry = ContactHelper.findContact(getContext(), phoneNum);
        ImageLoader.with(this).load(entry.getUrl())
                .apply(new RequestOptions().placeholder(R.drawable.default_avatar))
                .into(headImage);
        // isIncomingCall must be set before this runs. initListeners sets it, and
        // onActivityCreated calls initListeners ahead of initData.
        if (isIncomingCall) {
            isAccepted = intent.getBooleanExtra("isAcceptCall", false);
            // Each time extra defaults to the current clock when absent, so a call with no
            // recorded times shows a duration of 0 seconds or close to it.
            firstCallTime = intent.getLongExtra("mFirstCallTime", System.currentTimeMillis());
            answerCallTime = intent.getLongExtra("mAnswerCallTime", System.currentTimeMillis());
            endCallTime = intent.getLongExtra("mEndCallTime", System.currentTimeMillis());
            if (isAccepted) {
                stateText.setText("Accepted call");

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(answerCallTime);
                // Seconds use integer division: answered at 10:05:00.000 and ended at 10:06:30.900
                // gives 90900 / 1000 = 90. HOUR is the 12-hour field (0 to 11, so 0 is shown as 12),
                // paired with the AM_PM flag.
                detailText.setText(String
                        .format("%d:%02d %s,Calling %d seconds", calendar.get(Calendar.HOUR) == 0 ? 12 : calendar.get(Calendar.HOUR),
                                calendar.get(Calendar.MINUTE),
                                calendar.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM",
                                (endCallTime - answerCallTime) / 1000));
            } else {
                // The missed case reports ring time from the first ring to the end. A first ring
                // at 10:00:00.000 and an end at 10:00:25.400 give 25400 / 1000 = 25, shown as
                // "10:00 AM,Ring 25 seconds".
                stateText.setText("Missed call");

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(firstCallTime);
                detailText.setText(String.format("%d:%02d %s,Ring %d seconds", calendar.get(Calendar.HOUR) == 0 ? 12 : calendar.get(Calendar.HOUR),
                        calendar.get(Calendar.MINUTE),
                        calendar.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM",
                        (endCallTime - firstCallTime) / 1000));

            }
        } else {
            stateText.setText("Outgoing call");
            // Outgoing calls get no time line, and GONE removes detailText from layout so it takes
            // no space.
            detailText.setVisibility(View.GONE);
        }
    }

    /**
     * Call state copied from the intent: isIncomingCall is set in initListeners and the rest in
     * showCallInfo.
     */
    private boolean isIncomingCall;
    private boolean isAccepted;
    private long firstCallTime;
    private long answerCallTime;
    private long endCallTime;
    private String phoneNum;


    /**
     * Gift card views bound in onCreateView; giftContent is the clickable container for the whole
     * card.
     */
    View giftContent;
    GifImageView giftGifView;
    TextView giftDescText;
    /**
     * Null until showGift chooses an outside theme. The click listener reads it when tapped, so a
     * tap before a theme arrives takes the preset route.
     */
    private ThemeItem giftItem;
    private GifDrawable gifDrawable;

    /**
     * Created with no looper argument, so it posts to the thread that constructs the fragment;
     * theme callbacks use it to run showGift there.
     */
    private Handler handler = new Handler();

    /**
     * Picks the next outside theme in a rotating order kept in preferences and logs an online show
     * event. It loads the theme's big image as a file to play as a gif, with the theme's
     * description or a default string below. It can run from posted callbacks long after initData,
     * hence the lifecycle guards.
     */
    private void showGift() {
        Context context = getContext();
        // Returns when the fragment is detached or its activity is finishing, since the view
        // updates below would target a screen that is going away.
        if (context == null) {
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (activity.isFinishing()) {
            return;
        }

        // Activity.isDestroyed exists only from API 17, so older devices rely on the isFinishing
        // check alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (getActivity() != null && getActivity().isDestroyed()) {
                return;
            }
        }

        List<ThemeItem> endcallGifs = ThemeManager.getInstance(context).getOutsideThemes();
        if (endcallGifs != null && endcallGifs.size() > 0) {
            // 读取上次的位置并取下一个
            int index = PrefsHelper.getInt(MainApplication.getAppContext(), ThemeManager.diversionPositionKey, -1) + 1;
            // With 3 themes and a stored 1, index is 2 and item 2 is used. A stored 2 gives 3,
            // which wraps to 0 and takes the first item. With nothing stored, the default -1 gives
            // 0.
            if (index < endcallGifs.size()) {
                ThemeItem currentThemeItem = endcallGifs.get(index);

                // When the candidate's local video path is the one already in use, giftItem keeps
                // its earlier value (null on a first call), yet the index is still saved, so the
                // next call moves past it. The wrap branch takes the first item without this
                // comparison.
                if (!MainApplication.getCurrentUriPath().equals(ThemeManager.getLocalPath(currentThemeItem.getVideo_url()))) {
                    giftItem = currentThemeItem;
                }
            } else {
                index = 0;
                giftItem = endcallGifs.get(0);
            }
            // 存起来用于下次循环
            PrefsHelper.putInt(MainApplication.getAppContext(), ThemeManager.diversionPositionKey, index);

            // Nothing below runs while giftItem is null, which leaves the preset image from
            // setupPresetGift in place.
            if (giftItem != null) {
                Map<String, String> params = new HashMap<>(1);
                params.put("result_page_even", "online_gif_show");

                // 记录一次事件并传递参数
                FlurryAgent.logEvent("result_page_even", params);

                RequestOptions options = new RequestOptions()
                        .placeholder(R.drawable.gift_local_big);

                // Fetched as a File because GifDrawable decodes from a file. The drawable is kept
                // in a field so the teardown in onDestroyView can reach it.
                ImageLoader.with(this)
                        .asFile()
                        .load(giftItem.getBig_out_img())
                        .apply(options)
                        .into(new SimpleTarget<File>() {
                            @Override
                            public void onResourceReady(@NonNull File resource, @Nullable com.bumptech.glide.request.transition.Transition<? super File> transition) {
                                // If decoding fails, the exception is only printed and giftGifView
                                // keeps the preset image.
                                try {
                                    gifDrawable = new GifDrawable(resource);
                                    giftGifView.setImageDrawable(gifDrawable);
                                    gifDrawable.start();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                // TextUtils.isEmpty treats null and empty alike, so a theme without a description
                // falls back to the callback_trigger_desc string.
                if (!TextUtils.isEmpty(giftItem.getDesc())) {
                    giftDescText.setText(giftItem.getDesc());
                } else {
                    giftDescText.setText(R.string.callback_trigger_desc);
                }
            }
        }
    }

    /**
     * Shows the bundled gift image, logs a preset show event and installs the card's click
     * handler. It runs before any outside theme is chosen, so the card responds even when theme
     * loading fails.
     */
    private void setupPresetGift() {

        giftGifView.setImageResource(R.drawable.gift_local_big);

        Map<String, String> params = new HashMap<>();
        // 默认展示
        params.put("result_page_even", "preset_gif_show");

        // 记录一次事件并传递参数
        FlurryAgent.logEvent("result_page_even", params);


        // Every tap logs a call_event first, and the route then depends on giftItem at the moment
        // of the tap.
        giftContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Map<String, String> eventParams = new HashMap<>();
                eventParams.put("call_event", "raltara_inapp");
                FlurryAgent.logEvent("call_event", eventParams);

                if (giftItem == null) {
                    Map<String, String> params = new HashMap<>();
                    // 默认
                    params.put("result_page_even", "preset_gif_click");

                    // 记录一次事件并传递参数
                    FlurryAgent.logEvent("result_page_even", params);

                    Intent intent = new Intent();
                    // Targets an activity by its fully qualified class name inside this app's own
                    // package, so no compile-time class reference is needed.
                    intent.setClassName(MainApplication.getAppContext()
                            .getPackageName(), "com.raltanor.flash.easyflashlight.LauncherActivity");
                    startActivity(intent);

                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                } else {
                    Map<String, String> params = new HashMap<>();
                    params.put("result_page_even", "online_gif_click");

                    // 记录一次事件并传递参数
                    FlurryAgent.logEvent("result_page_even", params);

                    // Passes the chosen theme's item name under position_diversion_jump_name,
                    // together with the jump_diversion_position action.
                    Intent intent = new Intent(getContext(), InAppLaunchActivity.class);
                    intent.putExtra("new_intent_action", "jump_diversion_position");
                    intent.putExtra("position_diversion_jump_name", giftItem.getItem_name());
                    // FLAG_ACTIVITY_SINGLE_TOP delivers the intent to an existing instance at the
                    // top of the task instead of creating another.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);

                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            }
        });
    }

    /**
     * Starts a theme load and runs showGift once it ends, whether it succeeded or failed. After a
     * failure, showGift returns early if no outside themes exist.
     */
    private void waitForGiftData() {
        ThemeManager.getInstance(MainApplication.getAppContext())
                .loadThemes(new ThemeManager.ThemeListener() {
                    @Override
                    public void onThemesLoaded() {
                        // Each callback removes its own listener before posting showGift, so one
                        // load leads to one showGift call.
                        ThemeManager.getInstance(MainApplication.getAppContext()).removeListener(this);
                        // Posting through handler runs showGift on the fragment's thread rather
                        // than on whichever thread delivers the callback.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showGift();
                            }
                        });
                    }

                    @Override
                    public void onThemesFailed() {
                        ThemeManager.getInstance(MainApplication.getAppContext()).removeListener(this);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showGift();
                            }
                        });
                    }
                });
    }

    @Override
    public BasePresenter createPresenter() {
        return new BasePresenter<>();
    }

    /**
     * Runs after initListeners and shows the call info and preset card. It then reaches showGift
     * in one of three ways: at once when outside themes are already cached, through a listener on
     * a load in progress, or by starting a load through waitForGiftData.
     */
    protected void initData(Bundle savedInstanceState) {
        showCallInfo();

        setupPresetGift();

        List<ThemeItem> outsideThemes = ThemeManager.getInstance(getContext()).getOutsideThemes();
        if (outsideThemes != null && outsideThemes.size() > 0) {
            showGift();
        } else {
            ThemeManager themeManager = ThemeManager.getInstance(MainApplication.getAppContext());
            // Joining a load in progress avoids starting a second one. If that load fails,
            // onThemesFailed calls waitForGiftData, which starts a fresh load, so a failed load is
            // retried once.
            if (themeManager.isLoading()) {
                themeManager.addListener(new ThemeManager.ThemeListener() {
                    @Override
                    public void onThemesLoaded() {
                        ThemeManager.getInstance(MainApplication.getAppContext()).removeListener(this);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showGift();
                            }
                        });
                    }

                    @Override
                    public void onThemesFailed() {
                        ThemeManager.getInstance(MainApplication.getAppContext()).removeListener(this);
                        waitForGiftData();
                    }
                });
            } else {
                waitForGiftData();
            }
        }
    }

    /**
     * Registers the home-key receiver and the close button handler, and reads isIncomingCall,
     * which showCallInfo depends on.
     */
    protected void initListeners() {
        // Unregisters any receiver from an earlier call first, so repeated calls never leave two
        // registered.
        if (receiver != null) {
            getContext().unregisterReceiver(receiver);
            receiver = null;
        }
        receiver = new HomeKeyReceiver(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        getContext().registerReceiver(receiver, filter);

        // Defaults to true, so an intent without the flag is shown as an incoming call and its
        // accepted or missed state is read.
        isIncomingCall = getActivity().getIntent().getBooleanExtra("isIncomingCall", true);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When detached, the check skips both the close event and finishing.
                if (getActivity() != null) {
                    Map<String, String> params = new HashMap<>(1);
                    params.put("result_page_even", "close");

                    FlurryAgent.logEvent("result_page_even", params);

                    getActivity().finish();
                }
            }
        });

    }

    protected int getLayoutId() {
        return R.layout.activity_call_back_big;
    }

    /**
     * initListeners must come before initData because showCallInfo reads isIncomingCall. initData
     * gets null rather than the saved state.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initListeners();
        initData(null);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,@Nullable ViewGroup container,@Nullable Bundle savedInstanceState) {
        // All views are bound here because onActivityCreated, which runs later, uses them.
        View view = inflater.inflate(getLayoutId(), null);

        headImage = view.findViewById(R.id.head);
        stateText = view.findViewById(R.id.state);
        numberText = view.findViewById(R.id.number);
        detailText = view.findViewById(R.id.detail);
        closeButton = view.findViewById(R.id.close);
        giftContent = view.findViewById(R.id.gift_content);
        giftGifView = view.findViewById(R.id.iv_callback_gift);
        giftDescText = view.findViewById(R.id.tv_callback_gift_desc);

        // Logs result_page_show each time the view is created, including when it is created again
        // after onDestroyView.
        Map<String, String> params = new HashMap<>(1);
        params.put("result_page_even", "result_page_show");

        FlurryAgent.logEvent("result_page_even", params);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (gifDrawable != null) {
            // Releases the gif's decoded frame memory; the gifDrawable field itself is left set.
            gifDrawable.recycle();
        }
        if (receiver != null) {
            getContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Static, holding the fragment only through a weak reference, so the registered receiver does
     * not keep the fragment in memory. It closes the screen when the home key is pressed.
     */
    private static class HomeKeyReceiver extends BroadcastReceiver {
        private WeakReference<CallBackFragment> fragmentRef;

        HomeKeyReceiver(CallBackFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                // ACTION_CLOSE_SYSTEM_DIALOGS is sent for other reasons too, and only the homekey
                // reason acts.
                String reason = intent.getStringExtra("reason");
                if (TextUtils.equals(reason, "homekey")) {
                    CallBackFragment callBackFragment = fragmentRef.get();

                    // The home event is logged even when the fragment has already been collected.
                    Map<String, String> params = new HashMap<>(1);
                    params.put("result_page_even", "home");

                    // 记录一次事件并传递参数
                    FlurryAgent.logEvent("result_page_even", params);

                    if (fragmentRef != null && callBackFragment != null) {
                        Activity activity = callBackFragment.getActivity();
                        if (activity != null) {
                            activity.finish();
                        }
                        // Clearing the reference means later home presses only log the event.
                        fragmentRef.clear();
                    }


                }
            }
        }
    }

}
