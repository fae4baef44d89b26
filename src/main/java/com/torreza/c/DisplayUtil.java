/*
 * Converts dp to pixels, and reads images from the app's assets as bitmaps or drawables, giving
 * null when reading fails.
 */
package com.torreza.c;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

public class DisplayUtil {
    public static int dpToPx(Context context, int dp) {
        // Example: 24 dp at density 2.75 gives 66 px, and 3 dp at 1.5 gives 4.5, which rounds to
        // 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The image at this assets path, or null when it can't be read.
     */
    public static Bitmap loadBitmap(Context context, String assetPath) {
        try (InputStream in = context.getAssets().open(assetPath)) {
            // decodeStream returns null for data it cannot decode. The stream is closed once this
            // returns.
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Drawable loadDrawable(Context context, String assetPath) {
        Bitmap bitmap = loadBitmap(context, assetPath);
        // Built with the resources so it scales for the screen density.
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }
}
