/*
 * Keeps one process-wide list of call themes. resetDefaultThemes clears the list, adds two
 * built-in themes and calls requestThemes. If the day-old cache has expired, requestThemes fetches
 * JSON asynchronously with OkHttp, appends the parsed themes and saves the body. If the fetch
 * fails it parses the cached body instead. With a fresh cache it parses the cached body on the
 * caller's thread. Results go through an internal listener that clears the loading flag and
 * forwards the event to every registered listener. The lists are CopyOnWriteArrayLists, so other
 * threads can iterate them while the network callback changes them.
 */
package com.raltara.theme;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.raltara.glide.ImageLoader;
import com.raltara.model.ThemeItem;
import com.raltara.theme2.PrefsHelper;
import com.raltara.theme2.ThemePaths;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeManager {
    public static String diversionPositionKey = "last_diversion_position";
    private static ThemeManager instance;
    /**
     * The two built-in themes come first, then the server themes in response order. indexOfTheme
     * positions refer to this order.
     */
    private List<ThemeItem> themes = new CopyOnWriteArrayList<>();
    /**
     * Holds the parsed themes whose is_outside is 1, and is rebuilt on every parse.
     */
    private List<ThemeItem> outsideThemes = new CopyOnWriteArrayList<>();
    /**
     * The application context, so the singleton never keeps an Activity alive.
     */
    private Context context;
    /**
     * Set when a request starts and cleared only by the internal listener. It is volatile because
     * the OkHttp callback thread writes it.
     */
    private volatile boolean loading = false;
    private String themeLoadTimeKey = "last_theme_load_time";


    /**
     * Stores the raw body together with the time, and isCacheExpired compares that time with now.
     */
    private void saveCache(String responseBody) {
        PrefsHelper.putString(context, "json", responseBody);
        PrefsHelper.putLong(context, themeLoadTimeKey, System.currentTimeMillis());
    }

    public interface ThemeListener {
        void onThemesLoaded();

        void onThemesFailed();
    }

    private List<ThemeListener> listeners = new CopyOnWriteArrayList<>();

    private ThemeManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Locking on the class makes concurrent first calls create a single instance. Later calls
     * ignore their context argument.
     */
    public static ThemeManager getInstance(Context context) {
        synchronized (ThemeManager.class) {
            if (instance == null) {
                instance = new ThemeManager(context);
            }
            return instance;
        }
    }

    /**
     * Keeps the file name between the last slash and the last dot. For "a/b/clip.mp4",
     * substring(4, 8) gives "clip", so the result is themeDir + "/clip". Null or empty input gives
     * "". A URL with no dot after its last slash makes substring throw.
     */
    public static String getLocalPath(String url) {
        if (TextUtils.isEmpty(url)) return "";
        String fileName = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("."));
        return ThemePaths.themeDir + "/" + fileName;
    }

    /**
     * Does not clear themes. Callers reset it first through resetDefaultThemes, or repeated parses
     * would append duplicates.
     */
    private void parseThemes(String responseBody) throws JSONException {
        List<ThemeItem> tempThemes = new ArrayList<>();
        JSONObject json = new JSONObject(responseBody);
        // Cleared before the status check, so a response with status 0 leaves no outside themes.
        outsideThemes.clear();
        int code = json.getInt("status");
        // Only a nonzero status is parsed, and then only the "conf" array of the first "data"
        // element.
        if (code != 0) {
            JSONObject conf = json.getJSONArray("data").getJSONObject(0);
            JSONArray themesList = conf.getJSONArray("conf");
            for (int i = 0; i < themesList.length(); i++) {
                JSONObject res = themesList.getJSONObject(i);
                ThemeItem theme = ThemeItem.fromJson(res);
                if (theme != null) {
                    tempThemes.add(theme);
                    if (theme.getIs_outside() == 1) {
                        outsideThemes.add(theme);
                        // Fetches the outside image into the image loader's file cache ahead of
                        // use, and the result is discarded.
                        ImageLoader.with(context).asFile().load(theme.getBig_out_img()).submit();
                    }
                }
            }
        }
        // Appended in one step after the loop, so a JSONException partway through leaves themes
        // unchanged, though outsideThemes may already be partly filled.
        themes.addAll(tempThemes);
    }

    private String loadCache() {
        return PrefsHelper.getString(context, "json");
    }

    private void requestThemes() {
        // Stops overlapping requests while one is still running.
        if (loading) {
            return;
        }
        loading = true;
        if (isCacheExpired()) {
            new OkHttpClient().newCall(new Request.Builder().url(ThemePaths.flashVideoUrl).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    loadFallback(call, e);
                }

                // Parses whatever body is cached, but still reports failure even when that parse
                // succeeds.
                public void loadFallback(Call call, Exception e) {
                    String cache = loadCache();
                    if (!TextUtils.isEmpty(cache)) {
                        try {
                            parseThemes(cache);
                        } catch (Exception e2) {
                        }
                    }
                    listener.onThemesFailed();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The HTTP status is not checked. A body that isn't JSON fails in parseThemes
                    // and goes to the fallback.
                    String responseBody = response.body().string();
                    try {
                        parseThemes(responseBody);
                        // The body is cached only after it has parsed without error.
                        saveCache(responseBody);
                    } catch (Exception e) {
                        loadFallback(call, e);
                        return;
                    }
                    listener.onThemesLoaded();
                }
            });
        } else {
            // With a fresh cache, parsing and the loaded event both run synchronously on the
            // calling thread. An empty cache notifies no one.
            String cache = loadCache();
            if (!TextUtils.isEmpty(cache)) {
                try {
                    parseThemes(cache);
                } catch (Exception e) {

                }
                listener.onThemesLoaded();
            }

        }
    }

    public void addListener(ThemeListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Returns the live list, so callers see every later change.
     */
    public List<ThemeItem> getOutsideThemes() {
        return outsideThemes;
    }

    /**
     * Returns the index of the first name match in themes order, or -1 if none matches. item_name
     * must not be null.
     */
    public int indexOfTheme(String item_name) {
        for (int i = 0; i < themes.size(); i++) {
            if (item_name.equals(themes.get(i).getItem_name())) return i;
        }
        return -1;
    }

    /**
     * Matches by local file path, so two URLs with the same file base name match the same theme.
     */
    public ThemeItem findThemeByVideoUrl(String mediaPath) {
        for (ThemeItem theme : themes) {
            if (mediaPath.equals(getLocalPath(theme.getVideo_url())))
                return theme;
        }
        return null;
    }

    public List<ThemeItem> getThemes() {
        return themes;
    }

    public boolean isLoading() {
        return loading;
    }


    /**
     * The only place loading is cleared. It then forwards the event to every registered listener.
     */
    private ThemeListener listener = new ThemeListener() {
        @Override
        public void onThemesLoaded() {
            loading = false;
            for (ThemeListener listener : listeners) {
                listener.onThemesLoaded();
            }
        }

        @Override
        public void onThemesFailed() {
            loading = false;
            for (ThemeListener listener : listeners) {
                listener.onThemesFailed();
            }
        }
    };

    /**
     * Resets the list to the two built-in themes, and requestThemes then appends the server themes
     * after them.
     */
    public void resetDefaultThemes() {
        themes.clear();
        ThemeItem theme1 = new ThemeItem();
        theme1.setVideo_url(ThemePaths.video001Path);
        theme1.setSmall_image_url(ThemePaths.bg001Path);
        theme1.setBig_image_url(ThemePaths.bg001ItemPath);
        theme1.setItem_name("Love");
        themes.add(theme1);

        ThemeItem theme2 = new ThemeItem();
        theme2.setVideo_url(ThemePaths.video002Path);
        theme2.setBig_image_url(ThemePaths.bg002Path);
        theme2.setSmall_image_url(ThemePaths.bg002ItemPath);
        theme2.setItem_name("Marquee");
        themes.add(theme2);

        requestThemes();
    }

    /**
     * The listener is registered before the reset, so it also hears a synchronous result from a
     * fresh cache.
     */
    public void loadThemes(ThemeListener listener) {
        if (listener != null) addListener(listener);
        resetDefaultThemes();
    }

    public void removeListener(ThemeListener listener) {
        this.listeners.remove(listener);
    }


    /**
     * The cache lasts a day. With no stored time, the default 0 makes the cache count as expired.
     */
    public boolean isCacheExpired() {
        long lastTime = PrefsHelper.getLong(context, themeLoadTimeKey, 0L);
        return (System.currentTimeMillis() - lastTime) >= DateUtils.DAY_IN_MILLIS;
    }

}
