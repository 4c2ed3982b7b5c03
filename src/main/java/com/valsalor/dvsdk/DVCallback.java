package com.valsalor.dvsdk;

/**
 * Video ad events reported back to the player, by ad id.
 */
public interface DVCallback {
    void onAdVideoImpression(String adId);

    void onAdVideoViewed(String adId);

    void onAdVideoMeasured(String adId);
}
