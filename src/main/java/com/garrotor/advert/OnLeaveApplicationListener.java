package com.garrotor.advert;

/**
 * Told when a click on an ad opens another application.
 */
public interface OnLeaveApplicationListener {
    void onLeaveApplication();
}
