package com.solronex.helper;

import android.util.Log;

/**
 * Log output of the ad code, tagged with the ad component that writes it.
 */
public class AdLogger {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
