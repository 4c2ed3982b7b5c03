package com.valsalor.dvsdk;

/**
 * How much the SDK writes to logcat; while no mode is set nothing is written.
 */
public enum LoggerMode {
    DEBUG
}
