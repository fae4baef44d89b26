/*
 * Downloads theme files by URL with OkHttp and reports progress, completion and failure to one
 * callback per URL. The worker thread only posts messages. DownloadHandler delivers them on the
 * looper of the thread that built the singleton. It looks up the callback in a map shared with
 * fetchTheme and removes it once the download ends. Bytes go to a ".temp" file that is renamed to
 * the local path only after the whole body is written. Two built-in video paths are served by
 * copying assets instead.
 */
package com.raltara.theme2;

import android.os.Handler;
import android.os.Message;

import com.raltara.theme.ThemeManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ThemeDownloader {
    /**
     * Maps each URL to its pending callback; having a key is what marks a download as in progress.
     */
    private Map<String, DownloadCallback> callbacks = new HashMap<>();
    private OkHttpClient httpClient = new OkHttpClient();
    /**
     * Shares the map above, so removals made in handleMessage are seen by fetchTheme and
     * isPending. A Handler built without a looper argument binds to the looper of the constructing
     * thread.
     */
    private DownloadHandler handler = new DownloadHandler(callbacks);
    private static ThemeDownloader instance;

    private ThemeDownloader() {
    }

    private void startDownload(final String url) {
        Request request = new Request.Builder().url(url).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, final Response response) {
                // Declared outside the try block so finally can close whatever was opened,
                // including on the error path.
                InputStream inputStream = null;
                FileOutputStream fos = null;
                try {
                    inputStream = response.body().byteStream();
                    // An error status is a failed download, so its body is never saved as the theme.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    byte[] buffer = new byte[2048];
                    int len;
                    // Returns -1 when the length is unknown, which makes every progress value 0.
                    long total = response.body().contentLength();
                    // Writing to a side file means a half-written download never sits at the final
                    // path.
                    File tempFile = new File(ThemeManager.getLocalPath(url) + ".temp");
                    if (!tempFile.getParentFile().exists()) {
                        tempFile.getParentFile().mkdirs();
                    }
                    fos = new FileOutputStream(tempFile);
                    long sum = 0;
                    while ((len = inputStream.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                        sum += len;
                        Message message = Message.obtain();
                        message.what = 1;
                        // Percent of bytes written: sum 512 of total 2048 gives 25; 0 while the length is unknown.
                        message.arg1 = total > 0 ? (int) (sum * 1.0f / total * 100) : 0;
                        message.obj = url;
                        // One message is sent per read, so the callback may see the same
                        // percentage many times.
                        handler.sendMessage(message);
                    }
                    fos.flush();
                    // Done is posted after the rename, so the callback receives the final path.
                    tempFile.renameTo(new File(ThemeManager.getLocalPath(url)));

                    Message message = Message.obtain();
                    message.what = 2;
                    message.obj = url;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    Message message = Message.obtain();
                    message.what = 0;
                    message.obj = url;
                    handler.sendMessage(message);
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                        }
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Message message = Message.obtain();
                message.what = 0;
                message.obj = url;
                handler.sendMessage(message);
            }
        });
    }

    private static class DownloadHandler extends Handler {
        private Map<String, DownloadCallback> callbacks;

        DownloadHandler(Map<String, DownloadCallback> callbacks) {
            this.callbacks = callbacks;
        }


        public Map<String, DownloadCallback> getCallbacks() {
            return callbacks;
        }

        // what: 0 = failed, 1 = progress, 2 = done
        @Override
        public void handleMessage(Message msg) {
            String url = (String) msg.obj;
            // A message whose URL has no callback, such as one already removed, is dropped.
            DownloadCallback callback = callbacks.get(url);
            if (callback != null) {
                switch (msg.what) {
                    case 0:
                        callback.onFailed();
                        // Removing the entry on failure or completion lets a later fetchTheme for
                        // the same URL start a fresh download; progress messages keep the entry.
                        callbacks.remove(url);
                        break;
                    case 1:
                        callback.onProgress(msg.arg1);
                        break;
                    case 2:
                        callback.onComplete(ThemeManager.getLocalPath(url));
                        callbacks.remove(url);
                        break;
                }
            }
        }
    }

    /**
     * Synchronized so concurrent first calls build only one instance; the null checks rebuild the
     * client and handler if either was cleared.
     */
    public static synchronized ThemeDownloader getInstance() {
        if (instance == null) {
            instance = new ThemeDownloader();
        }
        if (instance.httpClient == null) {
            instance.httpClient = new OkHttpClient();
        }
        if (instance.handler == null) {
            instance.handler = new DownloadHandler(instance.callbacks);
        }
        return instance;
    }

    public void fetchTheme(String url, DownloadCallback callback) {
        if (handler != null && handler.getCallbacks() != null) {
            Map<String, DownloadCallback> cbs = handler.getCallbacks();
            // A new URL registers its callback and starts work. A URL that is already pending only
            // swaps in the new callback, so the earlier caller stops hearing about it and no
            // second download starts.
            if (!cbs.containsKey(url)) {
                cbs.put(url, callback);
                // Built-in videos are not downloaded
                if (ThemePaths.video001Path.equals(url) || ThemePaths.video002Path.equals(url)) {
                    // Built-in videos skip the network: assets are copied into the theme directory
                    // and done is posted with no progress messages.
                    AssetCopier.copyAssets("theme", ThemePaths.themeDir);
                    Message message = Message.obtain();
                    message.what = 2;
                    message.obj = url;
                    handler.sendMessage(message);
                    return;
                }
                startDownload(url);
                return;
            }
            cbs.put(url, callback);
        }
    }

    public boolean isPending(String url) {
        // True from fetchTheme until the handler processes the failure or done message.
        return callbacks.containsKey(url);
    }

    public interface DownloadCallback {
        void onComplete(String path);
        void onProgress(int percentage);
        void onFailed();
    }
}
