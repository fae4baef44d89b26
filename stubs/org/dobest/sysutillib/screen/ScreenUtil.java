/* Stand-in for org.dobest.sysutillib (not served): dp to pixel conversion. */
package org.dobest.sysutillib.screen;

import android.content.Context;

public class ScreenUtil {
    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dpToPx(context, dp) + 0.5f);
    }
}
