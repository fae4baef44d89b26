package com.raltanor.flash.easyflashlight.themes;

import com.raltanor.flash.easyflashlight.FlashBaseApplication;
import com.raltara.app.MainApplication;
import com.raltara.theme2.ThemePaths;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

/**
 * The app, with its theme list pointed at a local server before its start-up work asks for it.
 * The server serves the list at /themes, videos under /video/, images under /img/, answers 404
 * under /gone/, and drops the connection for anything else.
 */
public class ThemeTestApp extends FlashBaseApplication {
    static final byte[] VIDEO = new byte[10000];
    static final List<String> paths = new CopyOnWriteArrayList<>();
    private static MockWebServer server;
    /** The app's own list address, put back after each test so other tests' apps don't reach this server. */
    static String defaultUrl;

    @Override
    protected void startBackgroundWork() {
        if (defaultUrl == null) defaultUrl = ThemePaths.flashVideoUrl;
        ThemePaths.flashVideoUrl = url("/themes");
        super.startBackgroundWork();
    }

    static synchronized String url(String path) {
        if (server == null) {
            server = new MockWebServer();
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    String path = request.getPath();
                    paths.add(path);
                    if (path.equals("/themes")) return new MockResponse().setBody(themesJson());
                    if (path.startsWith("/gone/")) return new MockResponse().setResponseCode(404).setBody("not found");
                    if (path.startsWith("/video/")) return new MockResponse().setBody(new Buffer().write(VIDEO));
                    if (!path.startsWith("/img/")) return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
                    try (InputStream in = MainApplication.getAppContext().getAssets().open("theme/bg_001_item")) {
                        return new MockResponse().setBody(new Buffer().readFrom(in));
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
        }
        return server.url(path).toString();
    }

    /** After the two built-ins: 2 Wave, 3 Sing (voice), 4 Out (outside; its video fails), 5-9 Extra (9's video is gone: 404). */
    static String themesJson() {
        String conf = theme("Wave", "/video/wave.mp4", 0, 0) + theme("Sing", "/video/sing.mp4", 1, 0) + theme("Out", "/broken/out.mp4", 0, 1);
        for (int i = 5; i < 10; i++) conf += theme("Extra" + i, (i < 9 ? "/video/extra" : "/gone/extra") + i + ".mp4", 0, 0);
        return "{\"status\":1,\"data\":[{\"conf\":[" + conf.substring(1) + "]}]}";
    }

    private static String theme(String name, String video, int voice, int outside) {
        return ",{\"is_voice\":" + voice + ",\"material\":{\"item_name\":\"" + name + "\",\"video_url\":\"" + url(video)
                + "\",\"small_image_url\":\"" + url("/img/" + name + ".png") + "\",\"big_image_url\":\"" + url("/img/" + name + "_big.png")
                + "\",\"is_outside\":" + outside + ",\"out_big_image\":\"" + url("/img/" + name + "_out.png") + "\"}}";
    }
}
