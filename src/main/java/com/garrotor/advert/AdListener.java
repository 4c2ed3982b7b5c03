package com.garrotor.advert;

/**
 * Outcome of a banner ad request.
 */
public interface AdListener {
    void onAdLoaded(AdResponse response);

    void onNoAdReturned(AdResponse response);

    void onAdError(AdError error);

    void onAdPageFinished();
}
