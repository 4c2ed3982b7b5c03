// Small replacement for BugSense's BugSenseHandler (com.bugsense.trace, not served): after setup
// an uncaught exception is written to logcat under "BugSense" with the app's package and version,
// then handed to the handler that was there before. Nothing is sent to BugSense.
package com.bugsense.trace;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class BugSenseHandler {
    private static final String TAG = "BugSense";
    private static boolean installed;

    public static synchronized void setup(Context context, String apiKey) {
        if (installed) {
            return;
        }
        installed = true;
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "unknown";
        }
        final String app = context.getPackageName() + " " + version;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                Log.e(TAG, "crash in " + app + " on thread " + thread.getName(), error);
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
            }
        });
    }
}
