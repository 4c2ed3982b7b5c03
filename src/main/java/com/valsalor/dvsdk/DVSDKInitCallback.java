package com.valsalor.dvsdk;

/**
 * Told when the SDK has its bootstrap data and is running.
 */
public interface DVSDKInitCallback {
    void initFinished();
}
