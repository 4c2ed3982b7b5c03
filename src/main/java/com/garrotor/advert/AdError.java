package com.garrotor.advert;

/**
 * Why an ad request failed.
 */
public enum AdError {
    INVALID_REQUEST, NETWORK_ERROR, INTERNAL_ERROR
}
