/*
 * Forwards log lines, exceptions and integer custom keys to Firebase Crashlytics; each call first
 * checks getCrashlytics, which returns null when getInstance throws IllegalStateException, and
 * then does nothing.
 */
package com.galvibex.net.api;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashlyticsLogging {

    public static void log(int priority, String tag, String msg) {
        if (getCrashlytics() == null) return;
        // Logged as tag and message joined by a colon, e.g. "Sync:timeout".
        getCrashlytics().log(tag + ":" + msg);
    }

    public static void logException(Exception tr) {
        if (getCrashlytics() == null) return;
        getCrashlytics().recordException(tr);
    }

    public static void setInt(String key, int intValue) {
        if (getCrashlytics() == null) return;
        getCrashlytics().setCustomKey(key, intValue);
    }

    private static FirebaseCrashlytics getCrashlytics() {
        try {
            return FirebaseCrashlytics.getInstance();
        } catch (IllegalStateException ignored) {
            //Firebase not initialized
            return null;
        }
    }

}
