/* Stand-in for Google Mobile Ads' AdListener: the ad events an app may override. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
