// Stand-in for Google Mobile Ads' AdListener (play-services-ads): an ad service. Callbacks of an
// AdView; by default they do nothing.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
