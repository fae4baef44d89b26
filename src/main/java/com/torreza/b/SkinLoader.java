package com.torreza.b;

import android.content.Context;
import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SkinLoader {
    /**
     * Reads the skins from a JSON array in the assets, one object per skin with "name", "color"
     * ("#AARRGGBB"), "panel" and "preview" (asset paths). An unreadable file gives no skins.
     */
    public static List<SkinInfo> loadSkins(Context context, String assetPath) {
        List<SkinInfo> skins = new ArrayList<>();
        try (InputStream in = context.getAssets().open(assetPath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            JSONArray array = new JSONArray(out.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject skin = array.getJSONObject(i);
                skins.add(new SkinInfo(skin.getString("name"), Color.parseColor(skin.getString("color")),
                        skin.getString("panel"), skin.getString("preview")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return skins;
    }
}
