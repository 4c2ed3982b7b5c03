package com.valsalor.dvsdk;

/**
 * Thrown when the SDK is used in a way it does not support, e.g. init with a non-activity context.
 */
public class DVException extends RuntimeException {

    public DVException(String message) {
        super(message);
    }
}
