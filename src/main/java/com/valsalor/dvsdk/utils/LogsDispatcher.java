package com.valsalor.dvsdk.utils;

import com.valsalor.dvsdk.entities.LogLevel;

/**
 * Sends the SDK's log messages and measurement events to logcat and local broadcasts.
 */
public interface LogsDispatcher {
    void dispatchBucketsEvent(long[] array, int adViewTag);

    void dispatchViewabilityStateChangedNotification(long mseconds, int adViewTag);

    void dispatchViewabilityChangedNotification(float pct, int adViewTag);

    void dispatchMessage(String message, LogLevel logLevel);
}
