// Stand-in for Google Mobile Ads' CustomEventBannerListener (play-services-ads): an ad service.
// Carries the members the Verve adapter calls.
package com.google.android.gms.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener {
    void onAdFailedToLoad(int errorCode);

    void onAdLoaded(View view);

    void onAdClicked();

    void onAdLeftApplication();
}
