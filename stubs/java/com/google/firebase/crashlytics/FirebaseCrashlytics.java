// Small replacement for Firebase Crashlytics (firebase-crashlytics 18.4.3). The real package
// brings Kotlin, DataStore and firebase-sessions and throws until a FirebaseApp is initialised,
// which this build (no manifest merging, no google-services values) does not do. Non-fatal
// reports are written to logcat under "FirebaseCrashlytics" with the custom keys and the latest
// log lines.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final int MAX_LOG_LINES = 64;
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final List<String> logLines = new ArrayList<>();
    private final Map<String, Integer> customKeys = new LinkedHashMap<>();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void log(String message) {
        if (logLines.size() == MAX_LOG_LINES) {
            logLines.remove(0);
        }
        logLines.add(message);
    }

    public synchronized void setCustomKey(String key, int value) {
        customKeys.put(key, value);
    }

    public synchronized void recordException(Throwable throwable) {
        Log.w(TAG, "non-fatal: keys " + customKeys + ", log " + logLines, throwable);
    }
}
