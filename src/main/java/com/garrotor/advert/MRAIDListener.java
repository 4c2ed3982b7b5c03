package com.garrotor.advert;

/**
 * Told when an MRAID ad changes state or is closed.
 */
public interface MRAIDListener {
    void onStateChange(MRAIDState state);

    void onClose(MRAIDState state);
}
