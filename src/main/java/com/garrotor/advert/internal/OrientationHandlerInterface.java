package com.garrotor.advert.internal;

/**
 * Applies the ad's requested orientation to its activity.
 */
public interface OrientationHandlerInterface {
    void checkOrientation();
}
