/*
 * Writes debug-level messages to the Android log under one fixed tag.
 */
package com.galvibex.helper;

import android.util.Log;

public class STLogger {

    public static final String LOG_TAG = "ST_LOG";

    public static void log(String message) {
        Log.d(LOG_TAG, message);
    }
}
