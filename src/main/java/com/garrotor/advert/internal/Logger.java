package com.garrotor.advert.internal;

import android.util.Log;

/**
 * The SDK's logcat output, under the tag "VerveAdSDK" unless a tag is given.
 */
public class Logger {
    private static final String TAG = "VerveAdSDK";

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logWarning(String message) {
        Log.w(TAG, message);
    }

    public static void logWarning(String message, Throwable throwable) {
        Log.w(TAG, message, throwable);
    }
}
