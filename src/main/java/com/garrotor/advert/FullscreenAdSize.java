package com.garrotor.advert;

/**
 * Interstitial layouts: phone or tablet.
 */
public enum FullscreenAdSize {
    PHONE, TABLET
}
