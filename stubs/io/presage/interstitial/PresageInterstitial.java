// Stand-in for the Presage ads SDK, which is not rebuilt here: no ad ever loads or shows.
package io.presage.interstitial;

import android.content.Context;

public class PresageInterstitial {
    public PresageInterstitial(Context context) {
    }

    public void setInterstitialCallback(PresageInterstitialCallback callback) {
    }

    public void load() {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
