/* Stand-in for the librate rating SDK: init is its one member the app calls, and it does nothing. */
package com.magicvideo.librate;

import android.content.Context;

public class RateAgent {
    public static void init(Context context) {
    }
}
