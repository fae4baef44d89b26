/*
 * Robolectric tests for the flashlight tab of Main2Activity. They cover the on/off switch, the
 * camera permission request, modes chosen on the horizontal wheel, state saved on pause and
 * restored on the next start, recovery after a blink, camera failures, the skin popup and the
 * mapping from wheel index to value. openFlashTab builds the activity, selects tab 0 and finds the
 * page by the tag FragmentPagerAdapter gives it. tap, spin and image then act on that page's view.
 * Torch reports the fake torch's state and counts its switches.
 */
package com.torreza.ui;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.tabs.TabLayout;
import com.raltanor.flash.easyflashlight.Main2Activity;
import com.raltanor.flash.easyflashlight.TestSupport;
import com.raltara.theme2.FlashlightHelper;
import com.raltara.theme2.PrefsHelper;
import com.torreza.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FlashTabTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private ActivityController<Main2Activity> controller;
    private View tab;

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitStartupWork();
    }

    @After
    public void tearDown() {
        TestSupport.resetAppState();
    }

    private void openFlashTab() throws InterruptedException {
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(Main2Activity.class).setup();
        ((TabLayout) controller.get().findViewById(R.id.tabs)).getTabAt(0).select();
        TestSupport.idleFor(100);
        // FragmentPagerAdapter tags its pages "android:switcher:" plus the container id and the
        // page index.
        tab = controller.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":0").getView();
    }

    private void tap(int id) throws InterruptedException {
        TestSupport.idleFor(250); // taps closer than 200 ms are ignored
        tab.findViewById(id).performClick();
        // The short idle after the click lets work posted by the click run before the torch is
        // checked.
        TestSupport.idleFor(50);
    }

    private RecyclerView wheel() {
        return tab.findViewById(R.id.control_scroll);
    }

    /** Flings the wheel by whole items and lets it snap. */
    private String spin(int items) throws InterruptedException {
        // Each item is taken as one seventh of the wheel's width, so a negative count scrolls to
        // lower indexes. spin(-1) from the starting index 5 lands on index 4.
        wheel().smoothScrollBy(items * (wheel().getWidth() / 7), 0);
        TestSupport.idleFor(800);
        for (int i = 0; i < wheel().getChildCount(); i++) {
            View item = wheel().getChildAt(i);
            // The selected item is the child that spans the wheel's horizontal centre.
            if (item.getLeft() <= wheel().getWidth() / 2 && item.getRight() > wheel().getWidth() / 2) {
                return ((TextView) item).getText().toString();
            }
        }
        return null;
    }

    private int image(int id) {
        // The resource id the drawable was inflated from shows which switch or skin image is
        // displayed.
        return shadowOf(((ImageView) tab.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void switchTurnsTheTorchOnAndOff() throws Exception {
        Torch torch = new Torch(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        openFlashTab();
        tap(R.id.control_switcher);
        assertTrue(torch.on());
        assertEquals(R.drawable.orange_switch, image(R.id.control_switcher));
        tap(R.id.control_switcher);
        assertFalse(torch.on());
        assertEquals(R.drawable.orange_switch_close, image(R.id.control_switcher));
    }

    @Test
    public void switchAsksForCameraAndLightsOnlyWhenGranted() throws Exception {
        Torch torch = new Torch(true);
        openFlashTab();
        // Denied comes first, then granted. Each tap only requests CAMERA, and the light turns on
        // after the answer only when the result is PERMISSION_GRANTED.
        for (int result : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            tap(R.id.control_switcher);
            assertFalse(torch.on());
            assertArrayEquals(new String[]{Manifest.permission.CAMERA}, Torch.answer(controller.get(), result));
            TestSupport.idleFor(50);
            assertEquals(result == PackageManager.PERMISSION_GRANTED, torch.on());
        }
    }

    @Test
    public void wheelModesApplyAtOnceWhileTheLightIsOn() throws Exception {
        Torch torch = new Torch(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        openFlashTab();
        tap(R.id.control_switcher);
        // A steady light makes a single switch.
        assertEquals("steady", 1, torch.count());

        int start = torch.count();
        assertEquals("SOS", spin(-1));
        // Index 4 maps to -1 in the wheel's value table, the SOS mode, and the rhythm starts at
        // once because the light is already on.
        assertEquals(4, ((ControlScrollAdapter) wheel().getAdapter()).getCenterIndex());
        Thread.sleep(2000);
        assertTrue(torch.rhythm(start), torch.rhythm(start).startsWith("+SSSSSL"));

        assertEquals("9", spin(-1));
        start = torch.count();
        Thread.sleep(600);
        // Index 3 is strobe 9. About five toggles fit in 600 ms at 111 ms, and at least 4 are
        // required.
        assertTrue("strobe 9 toggles every 111 ms: " + torch.rhythm(start), torch.count() - start >= 4);
    }

    @Test
    public void pauseSavesStateAndWheelWhichTheNextStartRestores() throws Exception {
        new Torch(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        openFlashTab();
        tap(R.id.control_switcher);
        // Two items up from index 5 is index 7, value "2", which pause stores as centerPosition
        // along with isLightOpen.
        assertEquals("2", spin(2));
        controller.pause();
        assertTrue(PrefsHelper.getBoolean(app, "isLightOpen"));
        assertEquals(7, PrefsHelper.getInt(app, "centerPosition", -1));
        controller.stop().destroy();

        openFlashTab();
        // spin(0) only reads the centred label, so "2" shows the new activity restored the saved
        // wheel position.
        assertEquals("2", spin(0));
    }

    @Test
    public void recoveryBroadcastBringsTheLightBackInTheWheelsMode() throws Exception {
        Torch torch = new Torch(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        openFlashTab();
        FlashlightHelper.getInstance(app).recoverLightMode();
        TestSupport.idleFor(400);
        // Recovery while the light is off leaves it off.
        assertFalse("only a light that was on comes back", torch.on());

        tap(R.id.control_switcher);
        FlashlightHelper.getInstance(app).blinkFlash(); // an incoming call
        TestSupport.idleFor(300);
        FlashlightHelper.getInstance(app).recoverLightMode();
        // Right after recovery the torch is still off; it comes back within the next 400 ms.
        assertFalse(torch.on());
        TestSupport.idleFor(400);
        int changes = torch.count();
        TestSupport.idleFor(300);
        assertTrue(torch.on());
        // No further switches over 300 ms means the light returned in the wheel's steady mode
        // rather than blinking.
        assertEquals("steady again", changes, torch.count());
    }

    @Test
    public void cameraFailureShowsAToast() throws Exception {
        Torch torch = new Torch(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        openFlashTab();
        // With camera "0" gone, the next switch tap fails and the tab shows the failure toast.
        shadowOf(torch.manager).removeCamera("0");
        tap(R.id.control_switcher);
        assertEquals("Fail to connect to camera service,the flash can not be used", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraFailureDuringACallAfterTheTabClosedIsNoCrash() throws Exception {
        Torch torch = new Torch(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        openFlashTab();
        tap(R.id.control_switcher);
        // Destroying the activity switches the torch off. The blink and turnOffFlash below run
        // with no tab and a missing camera, and must not change the torch.
        controller.pause().stop().destroy();
        assertFalse(torch.on());
        int changes = torch.count();
        shadowOf(torch.manager).removeCamera("0");
        FlashlightHelper.getInstance(app).blinkFlash(); // an incoming call
        TestSupport.idleFor(300);
        FlashlightHelper.getInstance(app).turnOffFlash();
        assertEquals("the torch stays off", changes, torch.count());
    }

    @Test
    public void skinPopupListsTheSkinsAndTheChosenOneRecoloursTheSwitch() throws Exception {
        new Torch(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        openFlashTab();
        View button = tab.findViewById(R.id.control_skin);
        tap(R.id.control_skin);
        SkinChooseDialog popup = (SkinChooseDialog) controller.get().getSupportFragmentManager()
                .findFragmentByTag(SkinChooseDialog.class.getName());
        assertTrue(popup.getDialog().isShowing());
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        float dp = app.getResources().getDisplayMetrics().density;
        WindowManager.LayoutParams lp = popup.getDialog().getWindow().getAttributes();
        // The popup's x is the button's centre minus 160 dp; its y is the button's top minus 92 dp
        // minus 5 dp, each dp amount rounded on its own.
        assertEquals(at[0] + button.getWidth() / 2 - Math.round(160 * dp), lp.x);
        assertEquals(at[1] - Math.round(92 * dp) - Math.round(5 * dp), lp.y);
        RecyclerView list = popup.getView().findViewById(R.id.recycler_view);
        assertEquals("five skins from flash_light/config.json", 5, list.getChildCount());
        for (int i = 0; i < 5; i++) {
            assertTrue(((ImageView) list.getChildAt(i).findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
        }

        list.getChildAt(0).performClick(); // red
        assertTrue(tab.findViewById(R.id.control_panel).getBackground() instanceof BitmapDrawable);
        // Choosing the red skin swaps the panel background, the skin button background and the off
        // image of the switch; after a tap the on image is red too.
        assertEquals(R.drawable.red_skin_switch, shadowOf(button.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.red_switch_close, image(R.id.control_switcher));
        tap(R.id.control_switcher);
        assertEquals(R.drawable.red_switch, image(R.id.control_switcher));
        controller.pause().stop().start().resume();
        // A stop/start cycle must not add a second item decoration to the skin list.
        assertEquals("back again, the skins keep one spacing", 1, list.getItemDecorationCount());
    }

    @Test
    public void wheelIndexesGiveOffSosSteadyAndStrobeValues() {
        ControlScrollAdapter adapter = new ControlScrollAdapter(app);
        // Indexes 0 to 3 give strobe values 6 to 9, index 4 gives -1 (SOS) and index 5 gives 0
        // (steady). Indexes 6 to 10 give 1 to 5, and any index outside 0 to 10 gives -2.
        int[] values = {6, 7, 8, 9, -1, 0, 1, 2, 3, 4, 5};
        for (int i = 0; i < 11; i++) {
            assertEquals(values[i], adapter.positionToValue(i));
        }
        assertEquals(-2, adapter.positionToValue(-1));
        assertEquals(-2, adapter.positionToValue(11));
    }
}
