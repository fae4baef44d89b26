/*
 * Follows a call through Robolectric. Phone state broadcasts reach PhoneStateReceiver, which
 * starts OverLayActivity while ringing and CallBackContainerActivity once the call is idle. The
 * caller's name and photo come from the Contacts provider registered here. The ringing screen
 * plays the current theme with ExoPlayer and blinks the camera torch. Its buttons ask telecom to
 * accept or end, and RecordingTelecom records those requests. The after-call screen's tile rotates
 * through online themes served by this test's own server. Further tests cover the keep-alive
 * service below API 26, the sync account and the notification listener declaration. setUp and
 * tearDown prepare and undo the camera, call state, local broadcasts, list address and app statics
 * for each test.
 */
package com.raltara.calls;

import android.accounts.*;
import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.database.*;
import android.hardware.camera2.*;
import android.media.AudioManager;
import android.net.Uri;
import android.os.*;
import android.provider.*;
import android.service.notification.NotificationListenerService;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.raltanor.flash.easyflashlight.*;
import com.raltanor.flash.easyflashlight.LauncherActivity;
import com.raltanor.flash.easyflashlight.service.CallSyncService;
import com.raltara.R;
import com.raltara.app.MainApplication;
import com.raltara.model.ThemeItem;
import com.raltara.receiver.PhoneStateReceiver;
import com.raltara.service.CallNotificationListener;
import com.raltara.service.keep.SuspensionService;
import com.raltara.theme2.*;
import com.raltara.ui.activity.*;
import com.raltara.ui.activity.presenter.ThemePresenter;
import com.raltara.ui.fragment.OverLayActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;

import okhttp3.mockwebserver.*;

import static android.telephony.TelephonyManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A call from the phone's broadcasts through the ringing screen to the after-call screen, and its plumbing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CallsTest.RecordingTelecom.class, CallsTest.RealSleep.class})
public class CallsTest {
    // NUMBER is the only number the Contacts provider knows; any other number is an unknown
    // caller.
    static final String NUMBER = "5551234", NAME = "Alice", PHOTO = "content://photos/7";

    /** Contacts, with Alice saved under NUMBER. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers only the phone lookup URI for NUMBER. Any other query gets an empty cursor with
         * the requested columns. The row's two values are taken in projection order, so the name
         * must be the first column asked for and the photo the second.
         */
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, NUMBER))) {
                cursor.addRow(new Object[]{NAME, PHOTO});
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The telecom service, noting what the app asks of it. */
    @Implements(TelecomManager.class)
    public static class RecordingTelecom extends ShadowTelecomManager {
        /**
         * Static because the shadow is created by Robolectric. setUp clears it before each test.
         */
        static final List<String> requests = new ArrayList<>();
        @Implementation protected void acceptRingingCall() { requests.add("accept"); }
        /**
         * List.add returns true, so endCall reports success.
         */
        @Implementation public boolean endCall() { return requests.add("end"); }
    }

    /**
     * The host's SystemClock.sleep only moves the clock on, so the ringing screen's one-second poll
     * would spin and rush the clock ahead: off the main thread it sleeps for real, as on a phone.
     */
    @Implements(SystemClock.class)
    public static class RealSleep extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            // On the main thread the paused clock is kept, so idling the looper stays in control
            // of time there.
            if (Looper.getMainLooper().isCurrentThread()) {
                ShadowPausedSystemClock.sleep(millis);
            } else {
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, since sleep cannot throw InterruptedException
                    // to its caller.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    // Actions of the local broadcasts heard, in order of arrival.
    private final List<String> local = new ArrayList<>();
    // Each ringing screen opened, so tearDown can pause, stop and destroy any still open.
    private final List<ActivityController<OverLayActivity>> screens = new ArrayList<>();
    private final MockWebServer server = new MockWebServer();
    // Read when the test instance is built, before setUp points the address at this test's server,
    // and restored in tearDown.
    private final String defaultUrl = ThemePaths.flashVideoUrl;
    private ShadowCameraManager camera;
    // The JSON array served as the list's conf. "[]" means no online themes.
    private String themes = "[]";

    @Before
    public void setUp() throws Exception {
        // Start-up work must finish first, or its list request could reach the app's own address
        // or this test's server mid-setup.
        TestSupport.awaitStartupWork();
        RecordingTelecom.requests.clear();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // A camera "0" that reports a flash unit, with the torch off, so the blink test can read
        // the torch state.
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        camera = shadowOf(app.getSystemService(CameraManager.class));
        camera.addCamera("0", flash);
        app.getSystemService(CameraManager.class).setTorchMode("0", false);
        // The phone reports ringing, so a ringing screen opened by a test does not close itself at
        // once.
        callState(CALL_STATE_RINGING);
        // The receiver announces pick-up and hang-up as local broadcasts, and these are recorded
        // in local.
        IntentFilter filter = new IntentFilter("ACTION_OFFHOOK_CALL");
        filter.addAction("ACTION_END_CALL");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { local.add(intent.getAction()); }
        }, filter);
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                // /themes returns the status/data/conf envelope around themes. Every other path,
                // including the tiles' images, gets a 404.
                return request.getPath().equals("/themes")
                        ? new MockResponse().setBody("{\"status\":1,\"data\":[{\"conf\":" + themes + "}]}")
                        : new MockResponse().setResponseCode(404);
            }
        });
        ThemePaths.flashVideoUrl = server.url("/themes").toString();
    }

    @After
    public void tearDown() throws Exception {
        // Destroying the open ringing screens first stops their players and blinking before the
        // app state is cleared.
        for (ActivityController<OverLayActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
        // A test may start the app's start-up work again, so its threads are awaited here before
        // the statics are reset.
        TestSupport.awaitStartupWork();
        ThemePaths.flashVideoUrl = defaultUrl;
        server.shutdown();
        TestSupport.resetAppState();
    }

    private void callState(int state) {
        // This is the state that the ringing screen's poll reads, separate from any broadcast.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state);
    }

    /** The phone's broadcast of a call state (null: an outgoing call), then the screen it opened. */
    private Intent phone(String state, String number) {
        // A null state sends a new outgoing call with the number. Otherwise a phone state change
        // is sent with the state and the incoming number.
        app.sendBroadcast(state == null
                ? new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number)
                : new Intent(ACTION_PHONE_STATE_CHANGED).putExtra(EXTRA_STATE, state).putExtra(EXTRA_INCOMING_NUMBER, number));
        // Runs the receiver and whatever it posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Gives null when nothing was started, which several assertions rely on.
        return shadowOf(app).getNextStartedActivity();
    }

    private OverLayActivity ring(String number) {
        // The ringing screen is built from the very intent the receiver started, with its caller
        // extras.
        ActivityController<OverLayActivity> screen = Robolectric.buildActivity(OverLayActivity.class, phone(EXTRA_STATE_RINGING, number));
        screens.add(screen.setup());
        return screen.get();
    }

    private CallBackContainerActivity afterCall(Intent call) {
        // Retargets the intent at CallBackContainerActivity, so blank intents can be used as well
        // as the receiver's own.
        return Robolectric.buildActivity(CallBackContainerActivity.class,
                call.setClass(app, CallBackContainerActivity.class)).setup().get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static SimpleExoPlayer player(OverLayActivity screen) {
        return (SimpleExoPlayer) ((PlayerView) screen.findViewById(R.id.video_view)).getPlayer();
    }

    private boolean torch() {
        return camera.getTorchMode("0");
    }

    /** The after-call screen's call: number, incoming, accepted. */
    private static String call(Intent after) {
        // Fails unless the intent opens the after-call screen.
        assertEquals(CallBackContainerActivity.class.getName(), after.getComponent().getClassName());
        // Formats as number, incoming and accepted, for example "5551234 true true".
        return after.getStringExtra("phoneNum") + " " + after.getBooleanExtra("isIncomingCall", false)
                + " " + after.getBooleanExtra("isAcceptCall", false);
    }

    @Test
    public void callStatesOpenRingingAndAfterCallScreens() {
        // Counts registered receivers that are PhoneStateReceiver instances.
        int listening = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof PhoneStateReceiver) listening++;
        }
        assertEquals("the manifest's receiver and the one the app start registers", 2, listening);
        Intent overlay = phone(EXTRA_STATE_RINGING, NUMBER);
        assertEquals(OverLayActivity.class.getName(), overlay.getComponent().getClassName());
        assertEquals(NUMBER + " " + NAME + " " + PHOTO, overlay.getStringExtra("phoneNum") + " " + overlay.getStringExtra("phoneName")
                + " " + overlay.getStringExtra("phonePhoto"));
        long first = overlay.getLongExtra("mFirstCallTime", 0);
        // A second ringing for the same call starts nothing.
        assertNull("a repeated state is ignored", phone(EXTRA_STATE_RINGING, NUMBER));
        phone(EXTRA_STATE_OFFHOOK, NUMBER);
        Intent after = phone(EXTRA_STATE_IDLE, NUMBER);
        // Off-hook and then idle each send their local broadcast, in that order.
        assertEquals(List.of("ACTION_OFFHOOK_CALL", "ACTION_END_CALL"), local);
        assertEquals(NUMBER + " true true", call(after));
        long answer = after.getLongExtra("mAnswerCallTime", 0);
        // All three times are carried into the after-call intent in order: first call, then
        // answer, then end.
        assertTrue(first > 0 && first == after.getLongExtra("mFirstCallTime", 0) && answer >= first
                && after.getLongExtra("mEndCallTime", 0) >= answer);

        Intent unknown = phone(EXTRA_STATE_RINGING, "999");
        assertEquals("no contact, no name or photo", "null null", unknown.getStringExtra("phoneName") + " " + unknown.getStringExtra("phonePhoto"));
        // The idle broadcast carries no number, yet the number from the ringing is reported. Not
        // taken, it counts as missed.
        assertEquals("missed", "999 true false", call(phone(EXTRA_STATE_IDLE, null)));
        // An outgoing call starts no activity when it is placed.
        assertNull(phone(null, "777"));
        // Off-hook after an outgoing call opens no ringing screen either.
        assertNull("an outgoing call opens no ringing screen", phone(EXTRA_STATE_OFFHOOK, null));
        // The outgoing number is reported as neither incoming nor accepted.
        assertEquals("777 false false", call(phone(EXTRA_STATE_IDLE, null)));
        phone(EXTRA_STATE_RINGING, NUMBER);
        // After the outgoing call, a new ringing makes the call incoming again, and idling without
        // off-hook counts it as missed.
        assertEquals("incoming again", NUMBER + " true false", call(phone(EXTRA_STATE_IDLE, null)));
    }

    @Test
    public void voiceThemeRoutesRingToSpeakerUntilRingingEnds() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Ring volume 5 and alarm 0, so a move from the ring stream to the alarm stream shows in
        // audio().
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        phone(EXTRA_STATE_RINGING, NUMBER);
        assertEquals("no voice theme: left alone", "false 0 5 0", audio(audio));
        phone(EXTRA_STATE_IDLE, null);
        ReflectionHelpers.setStaticField(MainApplication.class, "useVideoVoice", true);
        phone(EXTRA_STATE_RINGING, NUMBER);
        // With the voice theme on, ringing turns the speaker on, sets mode 3, and moves the ring
        // volume of 5 to the alarm stream, leaving ring at 0.
        assertEquals("true 3 0 5", audio(audio));
        phone(EXTRA_STATE_OFFHOOK, NUMBER);
        // Off-hook puts back the speaker, mode and both volumes.
        assertEquals("false 0 5 0", audio(audio));
    }

    /** Speaker, mode, ring and alarm volume. */
    private static String audio(AudioManager audio) {
        return audio.isSpeakerphoneOn() + " " + audio.getMode() + " " + audio.getStreamVolume(AudioManager.STREAM_RING)
                + " " + audio.getStreamVolume(AudioManager.STREAM_ALARM);
    }

    @Test
    public void ringingScreenShowsCallerPlaysThemeBlinksAndAnswers() throws Exception {
        // "enable" turns on the flash blinking for ringing.
        PrefsHelper.putBoolean(app, "enable", true);
        OverLayActivity screen = ring(NUMBER);
        assertEquals(NUMBER + " " + NAME, text(screen, R.id.overlay_caller_number) + " " + text(screen, R.id.overlay_caller_name));
        // The avatar's Glide target tag holds the request, whose model is the contact's photo URI.
        assertEquals("the contact's photo loads", PHOTO, ReflectionHelpers.getField(screen.findViewById(R.id.overlay_caller_avatar)
                .getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag), "model"));
        SimpleExoPlayer player = player(screen);
        // The player plays the current theme path.
        assertEquals(MainApplication.getCurrentUriPath(), player.getCurrentMediaItem().playbackProperties.uri.toString());
        assertEquals("muted without a voice theme", 0f, player.getVolume(), 0f);

        boolean on = false, off = false;
        // Samples the torch 40 times, 25 ms apart, stopping early once it has been seen both on
        // and off. The blink runs on another thread, which RealSleep lets sleep for real.
        for (int i = 0; i < 40 && !(on && off); i++, Thread.sleep(25)) {
            on |= torch();
            off |= !torch();
        }
        assertTrue("the flash blinks while ringing", on && off);

        screen.findViewById(R.id.overlay_answer).performClick();
        // Both buttons reach telecom, and the requests are recorded in click order.
        screen.findViewById(R.id.overlay_refuse).performClick();
        assertEquals(List.of("accept", "end"), RecordingTelecom.requests);

        phone(EXTRA_STATE_OFFHOOK, NUMBER);
        assertTrue("picked up: the screen closes", screen.isFinishing());
        // Removed from screens so tearDown does not destroy it a second time.
        screens.remove(0).pause().stop().destroy();
        assertFalse("closing restores the light", torch());
    }

    @Test
    public void ringingScreenClosesWhenCallEndsOrStopsRinging() throws Exception {
        // With the video's voice on, the player's volume is 1 rather than 0.
        ReflectionHelpers.setStaticField(MainApplication.class, "useVideoVoice", true);
        OverLayActivity unknown = ring("999");
        assertEquals("Unknown contact", text(unknown, R.id.overlay_caller_name));
        assertEquals("a voice theme plays its sound", 1f, player(unknown).getVolume(), 0f);
        // "enable" is not set in this test, so the torch stays off.
        assertFalse("\"enable\" off: no blinking", torch());
        phone(EXTRA_STATE_IDLE, null);
        assertTrue("the call ended: the screen closes", unknown.isFinishing());

        OverLayActivity polled = ring(NUMBER);
        // Only the polled call state changes; no broadcast is sent. 2500 ms of real time covers
        // more than one poll of one second.
        callState(CALL_STATE_IDLE);
        TestSupport.idleFor(2500);
        assertTrue("the poll closes a screen that no longer rings", polled.isFinishing());
        // A screen opened while the phone is idle finishes during setup.
        assertTrue("opened while not ringing: closes at once", ring(NUMBER).isFinishing());
    }

    @Test
    public void afterCallSummaryTileCloseAndHome() throws Exception {
        // 10:04:55 local time. The answer comes 5 s later, at 10:05:00, and the end 95.9 s after
        // the first ring, so 90.9 s of talk is shown as 90 seconds.
        long t = new GregorianCalendar(2026, 0, 1, 10, 4, 55).getTimeInMillis();
        CallBackContainerActivity accepted = afterCall(new Intent().putExtra("phoneNum", NUMBER).putExtra("isAcceptCall", true)
                .putExtra("mFirstCallTime", t).putExtra("mAnswerCallTime", t + 5000).putExtra("mEndCallTime", t + 95_900));
        assertEquals(NUMBER + " Accepted call", text(accepted, R.id.number) + " " + text(accepted, R.id.state));
        // An accepted call shows the answer time and its talk length.
        assertEquals("answered 10:05:00", "10:05 AM,Calling 90 seconds", text(accepted, R.id.detail));
        CallBackContainerActivity missed = afterCall(new Intent().putExtra("isIncomingCall", true)
                .putExtra("mFirstCallTime", t).putExtra("mEndCallTime", t + 12_000));
        assertEquals("Missed call", text(missed, R.id.state));
        // A missed call shows the first ring time, 10:04, and 12 s of ringing.
        assertEquals("10:04 AM,Ring 12 seconds", text(missed, R.id.detail));
        CallBackContainerActivity outgoing = afterCall(new Intent().putExtra("isIncomingCall", false));
        assertEquals("Outgoing call", text(outgoing, R.id.state));
        // An outgoing call has no times, and its detail line is hidden.
        assertEquals(View.GONE, outgoing.findViewById(R.id.detail).getVisibility());

        assertEquals("the contact's photo", PHOTO, ContactHelper.findContact(app, NUMBER).getUrl());
        // Two lookups of the same number give contacts that are equal, so a set holds only one.
        assertEquals("one contact found twice is one entry", 1,
                new HashSet<>(List.of(ContactHelper.findContact(app, NUMBER), ContactHelper.findContact(app, NUMBER))).size());

        TestSupport.idleFor(300);
        accepted.findViewById(R.id.gift_content).performClick();
        // With no online themes served, the tile opens the launcher.
        assertEquals("no online theme: the launcher", LauncherActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(accepted.isFinishing());
        missed.findViewById(R.id.close).performClick();
        assertTrue(missed.isFinishing());
        // The Home key arrives as a system-dialogs close with reason "homekey".
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the Home key closes it", outgoing.isFinishing());
    }

    private String theme(String name) {
        // An outside theme whose out_big_image is on this server, where it gets a 404, and whose
        // desc reads "Try " plus the name.
        return "{\"material\":{\"item_name\":\"" + name + "\",\"video_url\":\"http://h/" + name + ".mp4\",\"is_outside\":1,"
                + "\"out_big_image\":\"" + server.url("/" + name + ".gif") + "\",\"desc\":\"Try " + name + "\"}}";
    }

    // Waits for up to about 3 s of real time for the tile's text to be replaced by an online
    // theme's desc.
    private static String tile(CallBackContainerActivity screen) throws Exception {
        for (int i = 0; i < 60 && !text(screen, R.id.tv_callback_gift_desc).startsWith("Try"); i++) {
            TestSupport.idleFor(50);
        }
        return text(screen, R.id.tv_callback_gift_desc);
    }

    @Test
    public void tileRotatesThroughOnlineThemesAndJumpsToOne() throws Exception {
        themes = "[" + theme("Aurora") + "," + theme("Blaze") + "]";
        CallBackContainerActivity first = afterCall(new Intent());
        // Before the list arrives the tile shows the bundled gift_local_big image.
        assertEquals("preset image until the themes load", R.drawable.gift_local_big,
                shadowOf(((ImageView) first.findViewById(R.id.iv_callback_gift)).getDrawable()).getCreatedFromResId());
        assertEquals("Try Aurora", tile(first));
        // Each new after-call screen shows the next online theme, and after the last it wraps
        // round to the first.
        assertEquals("Try Blaze", tile(afterCall(new Intent())));
        CallBackContainerActivity third = afterCall(new Intent());
        assertEquals("wraps around", "Try Aurora", tile(third));

        // Clicking an online tile closes the screen and starts InAppLaunchActivity.
        third.findViewById(R.id.gift_content).performClick();
        assertTrue(third.isFinishing());
        InAppLaunchActivity inApp = Robolectric.buildActivity(InAppLaunchActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        TestSupport.idleFor(1500);
        // At 1.5 s nothing has been started yet.
        assertNull("not before 2 s", shadowOf(inApp).getNextStartedActivity());
        TestSupport.idleFor(600);
        // By 2.1 s Main2Activity has been started, to jump to that theme.
        Intent main = shadowOf(inApp).getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), main.getComponent().getClassName());
        // The jump carries its action and the tapped theme's name.
        assertEquals("jump_diversion_position Aurora", main.getStringExtra("new_intent_action") + " "
                + main.getStringExtra("position_diversion_jump_name"));
    }

    @Test
    public void belowApi26StartRunsStickyKeepAliveService() {
        // SDK_INT is restored in finally, so a failing start-up cannot leave API 25 in place for
        // later tests.
        int sdk = Build.VERSION.SDK_INT;
        shadowOf(app).clearStartedServices();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            ReflectionHelpers.callInstanceMethod(app, "startBackgroundWork");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SuspensionService.class.getName(), started.getComponent().getClassName());
        // The keep-alive service asks to be restarted after being killed.
        assertEquals(Service.START_STICKY, Robolectric.buildService(SuspensionService.class, started).create().get()
                .onStartCommand(started, 0, 1));
    }

    @Test
    public void appStartAddsSyncAccountWithSyncOn() throws Exception {
        AccountManager accounts = AccountManager.get(app);
        // Waits for up to about 5 s for start-up's background thread to add the account.
        for (int i = 0; i < 100 && accounts.getAccountsByType(CallSyncService.ACCOUNT_TYPE).length == 0; i++) {
            Thread.sleep(50);
        }
        // Setting the account up again must not add a second one.
        CallSyncService.setupSyncAccount(app);
        Account[] found = accounts.getAccountsByType(CallSyncService.ACCOUNT_TYPE);
        assertEquals("added once", 1, found.length);
        // The account is syncable for contacts and syncs automatically.
        assertEquals(1, ContentResolver.getIsSyncable(found[0], ContactsContract.AUTHORITY));
        assertTrue(ContentResolver.getSyncAutomatically(found[0], ContactsContract.AUTHORITY));
        // A device takes it only from the app declaring its authenticator and sync adapter.
        for (String action : new String[]{AccountManager.ACTION_AUTHENTICATOR_INTENT, "android.content.SyncAdapter"}) {
            Intent bind = new Intent(action).setPackage(app.getPackageName());
            // The first matching service in this package must carry the action's metadata as a
            // non-zero value.
            ServiceInfo service = app.getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA).get(0).serviceInfo;
            assertNotEquals(CallSyncService.class.getName(), 0, service.metaData.getInt(action));
            // Binding the sync service for either action returns a binder.
            assertNotNull(Robolectric.buildService(CallSyncService.class, bind).create().get().onBind(bind));
        }
    }

    @Test
    public void appIsListedAsNotificationListenerOnceEnabled() {
        // The manifest declares the listener service under the bind permission, so only the system
        // can bind it.
        ServiceInfo listener = app.getPackageManager().queryIntentServices(new Intent(
                NotificationListenerService.SERVICE_INTERFACE).setPackage(app.getPackageName()), 0).get(0).serviceInfo;
        assertEquals(CallNotificationListener.class.getName(), listener.name);
        assertEquals("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE", listener.permission);
        ThemePresenter presenter = new ThemePresenter(new ThemeItem());
        // The presenter checks the "enabled_notification_listeners" secure setting for this
        // listener's flattened component name.
        assertFalse(presenter.isNotificationListenerEnabled());
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                listener.getComponentName().flattenToString());
        assertTrue(presenter.isNotificationListenerEnabled());
    }
}
