/*
 * Tests the theme list, both as ThemeManager loads it from ThemeTestApp's server and as
 * Main2Activity's ThemeListFragment shows it. The list has 2 built-ins plus 8 served themes, 10 in
 * all. The outside theme is also listed separately and its big image is fetched ahead of time. The
 * served JSON is cached in preferences under "json" for a day, with "last_theme_load_time" as its
 * timestamp, and the cache is used when the network fails. Clicking a cell opens the preview for
 * request code 28, and a returned result scrolls the grid to the applied theme. Cell images follow
 * the activity's pause, stop and resume.
 */
package com.raltanor.flash.easyflashlight.themes;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raltanor.flash.easyflashlight.Main2Activity;
import com.raltanor.flash.easyflashlight.TestSupport;
import com.raltanor.flash.easyflashlight.activity.ThemePreviewActivityRedirect;
import com.raltanor.flash.easyflashlight.fragment.ThemeListFragment;
import com.raltara.R;
import com.raltara.app.MainApplication;
import com.raltara.theme.ThemeManager;
import com.raltara.theme2.PrefsHelper;
import com.raltara.theme2.ThemePaths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ThemeListTest extends ThemeTestBase {
    @Test
    public void themeTabShowsBuiltInsThenServedThemesOpensPreviewAndScrollsToAppliedTheme() throws Exception {
        // setup() runs create, start and resume, so the fragment and its grid are laid out.
        ActivityController<Main2Activity> controller = Robolectric.buildActivity(Main2Activity.class).setup();
        Main2Activity main = controller.get();
        RecyclerView list = null;
        // The grid is found through the fragment's own view, among all fragments the activity
        // holds.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ThemeListFragment) list = f.getView().findViewById(R.id.recyclerView);
        }
        GridLayoutManager grid = (GridLayoutManager) list.getLayoutManager();
        assertEquals(2, grid.getSpanCount());
        // 10 cells: the 2 built-ins, then the 8 served themes at positions 2 to 9.
        assertEquals(10, list.getAdapter().getItemCount());
        String[] names = {"Love", "Marquee", "Wave", "Sing"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) grid.findViewByPosition(i).findViewById(R.id.gift_name)).getText());
        }
        // Images bind off the main thread. Each idleFor(50) sleeps for real and then runs the main
        // looper, so this waits for up to about 5 s.
        for (int i = 0; i < 100 && cellImage(grid, 0).getDrawable() == null; i++) TestSupport.idleFor(50);
        assertNotNull("the built-in's small image is bound from its file", cellImage(grid, 0).getDrawable());

        // Position 2 is the first served theme, Wave.
        grid.findViewByPosition(2).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ThemePreviewActivityRedirect.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(2, opened.intent.getIntExtra("position", -1));
        // 28 is the request code the list uses when it opens the preview.
        assertEquals(28, opened.requestCode);

        // Position 9 starts below the visible rows, so scrolling to it can be observed.
        assertTrue(grid.findLastVisibleItemPosition() < 9);
        // Applies theme 9's video and then delivers result code 28 for the preview request, as
        // ThemePreviewActivityRedirect returns after an apply. The list reacts by scrolling to the
        // applied theme.
        MainApplication.applyUriPath(manager.getThemes().get(9).getVideo_url());
        shadowOf(main).receiveResult(opened.intent, 28, null);
        // Waits for up to about 3 s for the scroll, which finishes after the result has been
        // delivered.
        for (int i = 0; i < 60 && grid.findLastVisibleItemPosition() != 9; i++) TestSupport.idleFor(50);
        assertEquals("the list scrolls to the applied theme", 9, grid.findLastVisibleItemPosition());

        // Pause stops the cells' animations, stop releases their images, resume binds them again.
        AnimationDrawable animation = new AnimationDrawable();
        // A two-frame animation placed in cell 9 gives isRunning a state to check across pause.
        animation.addFrame(new ColorDrawable(Color.RED), 100);
        animation.addFrame(new ColorDrawable(Color.BLUE), 100);
        ImageView image = cellImage(grid, 9);
        image.setImageDrawable(animation);
        animation.start();
        assertTrue(animation.isRunning());
        controller.pause();
        assertFalse(animation.isRunning());
        controller.stop();
        // After stop the cell holds no drawable at all.
        assertNull(image.getDrawable());
        controller.start().resume();
        // On resume the image is bound again asynchronously, so this polls for up to about 5 s.
        for (int i = 0; i < 100 && cellImage(grid, 9).getDrawable() == null; i++) TestSupport.idleFor(50);
        assertNotNull(cellImage(grid, 9).getDrawable());
    }

    @Test
    public void gridRefreshesWhenThemesArrive() throws Exception {
        Main2Activity main = Robolectric.buildActivity(Main2Activity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // A one-element array, so the anonymous observer can count onChanged calls.
        final int[] refreshes = {0};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            public void onChanged() {
                refreshes[0]++;
            }
        });
        // A load time of 0 makes the cache stale, so resetDefaultThemes fetches the list again
        // instead of reading the cache.
        PrefsHelper.putLong(app, "last_theme_load_time", 0L);
        manager.resetDefaultThemes();
        for (int i = 0; i < 100 && refreshes[0] == 0; i++) TestSupport.idleFor(50);
        // Exactly one onChanged: a single load refreshes the grid once and keeps its 10 items.
        assertEquals(1, refreshes[0]);
        assertEquals(10, list.getAdapter().getItemCount());
    }

    private static ImageView cellImage(GridLayoutManager grid, int position) {
        return grid.findViewByPosition(position).findViewById(R.id.gift_image);
    }

    @Test
    public void listIsCachedForADayAndTheCacheServesWhenTheNetworkFails() throws Exception {
        // Start-up stored the server's JSON unchanged under "json".
        assertEquals(ThemeTestApp.themesJson(), PrefsHelper.getString(app, "json"));
        // The number of list requests so far. A fresh cache must not raise it.
        int requests = Collections.frequency(ThemeTestApp.paths, "/themes");
        manager.resetDefaultThemes();
        assertEquals("a fresh cache is read without a request", requests, Collections.frequency(ThemeTestApp.paths, "/themes"));

        // A load time exactly 24 hours old already counts as stale, so the next reset makes a
        // request.
        PrefsHelper.putLong(app, "last_theme_load_time", System.currentTimeMillis() - 24 * 60 * 60 * 1000L);
        // The server drops the connection for /broken/ paths, so this request fails.
        ThemePaths.flashVideoUrl = ThemeTestApp.url("/broken/themes");
        final AtomicReference<String> heard = new AtomicReference<>();
        manager.addListener(new ThemeManager.ThemeListener() {
            public void onThemesLoaded() {
                heard.set("loaded");
            }

            public void onThemesFailed() {
                heard.set("failed");
            }
        });
        manager.resetDefaultThemes();
        // Waits for up to about 5 s of real time for either listener call. The main looper is not
        // run here.
        for (int i = 0; i < 100 && heard.get() == null; i++) Thread.sleep(50);
        assertEquals("failed", heard.get());
        assertTrue(ThemeTestApp.paths.contains("/broken/themes"));
        // After the failure the cached list stays in use: Wave is still at position 2 and there
        // are 10 themes.
        assertEquals("the cached list stands in", "Wave", manager.getThemes().get(2).getItem_name());
        assertEquals(10, manager.getThemes().size());

        heard.set(null);
        // The server answers /video/ paths with the VIDEO bytes, which do not parse as a theme
        // list.
        ThemePaths.flashVideoUrl = ThemeTestApp.url("/video/themes");
        manager.resetDefaultThemes();
        for (int i = 0; i < 100 && heard.get() == null; i++) Thread.sleep(50);
        // An extra 200 ms, so that a later onThemesLoaded would have overwritten "failed" before
        // the check.
        Thread.sleep(200);
        assertEquals("a list that does not parse is a failure alone", "failed", heard.get());
    }

    @Test
    public void anotherLoadAsAfterACallListsEachOnlineThemeOnce() {
        // A second load after start-up's load must not append the served themes again. The size
        // stays 10 and the order stays the same.
        manager.loadThemes(null);
        assertEquals(10, manager.getThemes().size());
        assertEquals("Marquee Wave", manager.getThemes().get(1).getItem_name() + " " + manager.getThemes().get(2).getItem_name());
    }

    @Test
    public void outsideThemesAreKeptApartAndTheirBigImagePreloaded() throws Exception {
        // Only Out has is_outside 1. Its out_big_image URL is kept exactly as served.
        assertEquals(1, manager.getOutsideThemes().size());
        assertEquals(ThemeTestApp.url("/img/Out_out.png"), manager.getOutsideThemes().get(0).getBig_out_img());
        // Preloading requests the image from the server, and the dispatcher records the path. This
        // waits up to about 5 s for it.
        for (int i = 0; i < 100 && !ThemeTestApp.paths.contains("/img/Out_out.png"); i++) TestSupport.idleFor(50);
        assertTrue(ThemeTestApp.paths.contains("/img/Out_out.png"));
    }

    @Test
    public void localPathIsTheThemeDirPlusTheFileNameWithoutExtension() {
        assertEquals(ThemePaths.themeDir + "/wave", ThemeManager.getLocalPath("http://h/clips.v1/wave.mp4"));
        assertEquals(ThemePaths.themeDir + "/video_002", ThemeManager.getLocalPath(ThemePaths.video002Path));
        // A null URL gives an empty path rather than throwing.
        assertEquals("", ThemeManager.getLocalPath(null));
        // A local path finds Wave, whose video_url maps to that same path.
        assertEquals("Wave", manager.findThemeByVideoUrl(ThemePaths.themeDir + "/wave").getItem_name());
    }
}
