// Stand-in for Google Mobile Ads' CustomEventInterstitialListener (play-services-ads): an ad
// service. Carries the members the Verve adapter calls.
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEventInterstitialListener {
    void onAdFailedToLoad(int errorCode);

    void onAdOpened();

    void onAdClosed();

    void onAdLeftApplication();

    void onAdLoaded();
}
