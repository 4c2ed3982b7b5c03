package com.renlarix.sdk;

/**
 * Why an ad failed.
 */
public enum AdError {
    LOAD_FAILED, RENDERING_FAILED
}
