// Stand-in for Google Mobile Ads, which is not rebuilt here: no ad ever loads or shows.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
