// Stand-in for the Presage ads SDK, which is not rebuilt here: no ad ever loads or shows.
package io.presage.interstitial;

public interface PresageInterstitialCallback {
    void onAdNotLoaded();

    void onAdLoaded();

    void onAdNotAvailable();

    void onAdAvailable();

    void onAdError(int errorCode);

    void onAdClosed();

    void onAdDisplayed();
}
