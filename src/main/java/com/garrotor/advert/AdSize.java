package com.garrotor.advert;

/**
 * Banner sizes: 320x50, 728x90 and 300x250 dp.
 */
public enum AdSize {
    BANNER, TABLET_BANNER, MEDIUM_RECTANGLE
}
