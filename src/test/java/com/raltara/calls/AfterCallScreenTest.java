package com.raltara.calls;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltanor.flash.easyflashlight.LauncherActivity;
import com.raltanor.flash.easyflashlight.Main2Activity;
import com.raltanor.flash.easyflashlight.TestSupport;
import com.raltanor.flash.easyflashlight.activity.ThemePreviewActivityRedirect;
import com.raltara.R;
import com.raltara.model.MediaEntry;
import com.raltara.theme.ThemeManager;
import com.raltara.theme2.ContactHelper;
import com.raltara.theme2.ThemePaths;
import com.raltara.ui.activity.CallBackContainerActivity;
import com.raltara.ui.activity.InAppLaunchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AfterCallScreenTest {
    private final MockWebServer server = new MockWebServer();
    private final String defaultUrl = ThemePaths.flashVideoUrl;
    private String themes = "[]";

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitStartupWork();
        CallTestSupport.addContacts();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return request.getPath().equals("/themes")
                        ? new MockResponse().setBody("{\"status\":1,\"data\":[{\"conf\":" + themes + "}]}")
                        : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        ThemePaths.flashVideoUrl = server.url("/themes").toString();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.awaitStartupWork();
        ThemePaths.flashVideoUrl = defaultUrl;
        server.shutdown();
        TestSupport.resetAppState();
    }

    private String theme(String name) {
        return "{\"material\":{\"item_name\":\"" + name + "\",\"video_url\":\"http://h/" + name + ".mp4\","
                + "\"is_outside\":1,\"out_big_image\":\"" + server.url("/" + name + ".gif") + "\",\"desc\":\"Try " + name + "\"}}";
    }

    private static CallBackContainerActivity open(Intent call) {
        return Robolectric.buildActivity(CallBackContainerActivity.class,
                call.setClass(RuntimeEnvironment.getApplication(), CallBackContainerActivity.class)).setup().get();
    }

    private static String text(CallBackContainerActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String waitForTile(CallBackContainerActivity screen) throws Exception {
        for (int i = 0; i < 60 && !text(screen, R.id.tv_callback_gift_desc).startsWith("Try"); i++) {
            TestSupport.idleFor(50);
        }
        return text(screen, R.id.tv_callback_gift_desc);
    }

    @Test
    public void summaryTellsAcceptedMissedAndOutgoingCalls() {
        long t = System.currentTimeMillis();
        CallBackContainerActivity accepted = open(new Intent().putExtra("phoneNum", CallTestSupport.NUMBER)
                .putExtra("isIncomingCall", true).putExtra("isAcceptCall", true).putExtra("mFirstCallTime", t)
                .putExtra("mAnswerCallTime", t + 5000).putExtra("mEndCallTime", t + 95_900));
        assertEquals(CallTestSupport.NUMBER, text(accepted, R.id.number));
        assertEquals("Accepted call", text(accepted, R.id.state));
        assertTrue(text(accepted, R.id.detail), text(accepted, R.id.detail).endsWith(",Calling 90 seconds"));

        CallBackContainerActivity missed = open(new Intent().putExtra("phoneNum", "999").putExtra("isIncomingCall", true)
                .putExtra("isAcceptCall", false).putExtra("mFirstCallTime", t).putExtra("mEndCallTime", t + 12_000));
        assertEquals("Missed call", text(missed, R.id.state));
        assertTrue(text(missed, R.id.detail).endsWith(",Ring 12 seconds"));

        CallBackContainerActivity outgoing = open(new Intent().putExtra("phoneNum", "777").putExtra("isIncomingCall", false));
        assertEquals("Outgoing call", text(outgoing, R.id.state));
        assertEquals(View.GONE, outgoing.findViewById(R.id.detail).getVisibility());

        MediaEntry contact = ContactHelper.findContact(accepted, CallTestSupport.NUMBER);
        assertEquals(CallTestSupport.NAME, contact.getLabel());
        assertEquals(CallTestSupport.PHOTO, contact.getUrl());
        assertNull(ContactHelper.findContact(accepted, "999").getUrl());
        assertNull(ContactHelper.findContact(accepted, null).getLabel());
    }

    @Test
    public void tileRotatesThroughOnlineThemesAndOpensThePreview() throws Exception {
        themes = "[" + theme("Aurora") + "," + theme("Blaze") + "]";
        CallBackContainerActivity first = open(new Intent().putExtra("phoneNum", "1"));
        ImageView tile = first.findViewById(R.id.iv_callback_gift);
        assertEquals("preset image until the themes load", R.drawable.gift_local_big,
                shadowOf(tile.getDrawable()).getCreatedFromResId());
        assertEquals("Try Aurora", waitForTile(first));
        assertEquals("Try Blaze", waitForTile(open(new Intent())));
        CallBackContainerActivity third = open(new Intent());
        assertEquals("wraps around", "Try Aurora", waitForTile(third));

        third.findViewById(R.id.gift_content).performClick();
        assertTrue(third.isFinishing());
        Intent launch = CallTestSupport.nextStarted();
        assertEquals(InAppLaunchActivity.class.getName(), launch.getComponent().getClassName());
        InAppLaunchActivity inApp = Robolectric.buildActivity(InAppLaunchActivity.class, launch).setup().get();
        TestSupport.idleFor(1500);
        assertNull("not before 2 s", shadowOf(inApp).getNextStartedActivity());
        TestSupport.idleFor(600);
        Intent main = shadowOf(inApp).getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), main.getComponent().getClassName());
        assertEquals("jump_diversion_position", main.getStringExtra("new_intent_action"));
        assertEquals("Aurora", main.getStringExtra("position_diversion_jump_name"));

        Main2Activity home = Robolectric.buildActivity(Main2Activity.class, main).setup().get();
        Intent preview = shadowOf(home).getNextStartedActivity();
        assertEquals(ThemePreviewActivityRedirect.class.getName(), preview.getComponent().getClassName());
        assertEquals(ThemeManager.getInstance(home).indexOfTheme("Aurora"), preview.getIntExtra("position", -1));
    }

    @Test
    public void withoutOnlineThemesTileOpensLauncherAndCloseOrHomeFinish() throws Exception {
        CallBackContainerActivity screen = open(new Intent());
        TestSupport.idleFor(500);
        screen.findViewById(R.id.gift_content).performClick();
        assertEquals(LauncherActivity.class.getName(), CallTestSupport.nextStarted().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        CallBackContainerActivity closed = open(new Intent());
        closed.findViewById(R.id.close).performClick();
        assertTrue(closed.isFinishing());

        CallBackContainerActivity home = open(new Intent());
        CallTestSupport.send(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        assertTrue("only the Home key closes it", !home.isFinishing());
        CallTestSupport.send(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        assertTrue(home.isFinishing());
    }
}
