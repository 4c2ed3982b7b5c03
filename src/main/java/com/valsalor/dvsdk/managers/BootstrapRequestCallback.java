package com.valsalor.dvsdk.managers;

import com.valsalor.dvsdk.entities.BootstrapData;

/**
 * Result of the bootstrap request.
 */
public interface BootstrapRequestCallback {
    void bootstrapRequestFinished(BootstrapData result);

    void bootstrapRequestFailed(String failureReason);
}
