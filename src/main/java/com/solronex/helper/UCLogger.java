package com.solronex.helper;

import android.util.Log;

/**
 * Logging facade of the shared library: every call goes to android.util.Log under the given tag.
 * A null message is logged as "null" (android.util.Log itself throws on one).
 */
public class UCLogger {

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void w(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }

    public static void printStackTrace(Throwable throwable) {
        Log.e("UCLogger", Log.getStackTraceString(throwable));
    }

    /**
     * Logs the Java heap in use and its limit, and the native heap in use, in kilobytes.
     */
    public static void printMemoryInfo() {
        Runtime runtime = Runtime.getRuntime();
        long usedKb = (runtime.totalMemory() - runtime.freeMemory()) / 1024;
        Log.i("UCLogger", "Heap used: " + usedKb + " KB of max " + runtime.maxMemory() / 1024
                + " KB, native heap used: " + android.os.Debug.getNativeHeapAllocatedSize() / 1024 + " KB");
    }
}
