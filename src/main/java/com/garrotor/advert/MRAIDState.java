package com.garrotor.advert;

/**
 * States of an MRAID ad container, as the MRAID specification names them.
 */
public enum MRAIDState {
    LOADING, DEFAULT, EXPANDED, RESIZED, HIDDEN
}
