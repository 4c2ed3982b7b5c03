package com.valsalor.dvsdk.managers;

/**
 * Reports the SDK's own exceptions.
 */
public interface ErrorManager {
    void handleError(Exception e);
}
