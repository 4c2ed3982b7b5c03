package com.garrotor.advert;

/**
 * Outcome of an interstitial ad request.
 */
public interface InterstitialAdListener {
    void onAdReady();

    void onNoAdReturned();

    void onAdFailed(AdError error);
}
