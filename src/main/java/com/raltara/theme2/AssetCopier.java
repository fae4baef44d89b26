package com.raltara.theme2;

import android.content.res.AssetManager;

import com.raltara.app.MainApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Puts the files that ship in the app's assets into place on disk.
 */
public class AssetCopier {
    /**
     * Copies every file of the assets folder into destDir, skipping those already there. Each file
     * is written to a ".temp" file first and renamed, so a half-copied file never sits at its
     * final path.
     */
    public static synchronized void copyAssets(String assetDir, String destDir) {
        AssetManager assets = MainApplication.getAppContext().getAssets();
        try {
            String[] names = assets.list(assetDir);
            if (names == null) {
                return;
            }
            File dir = new File(destDir);
            dir.mkdirs();
            byte[] buffer = new byte[8192];
            for (String name : names) {
                File target = new File(dir, name);
                if (target.exists()) {
                    continue;
                }
                File temp = new File(dir, name + ".temp");
                try (InputStream in = assets.open(assetDir + "/" + name);
                     OutputStream out = new FileOutputStream(temp)) {
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                }
                temp.renameTo(target);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
