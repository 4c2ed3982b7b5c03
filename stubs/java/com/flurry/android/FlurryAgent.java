// Small replacement for Flurry Analytics' FlurryAgent (com.flurry.android:analytics). The app
// calls the old static API (onStartSession with a key, onEvent, onPageView, location settings)
// together with the newer Builder and logEvent, which no single release has. Sessions and events
// are written to logcat under "FlurryAgent" instead of being sent to Flurry. The location
// settings are kept; this replacement never reads the location.
package com.flurry.android;

import android.content.Context;
import android.location.Criteria;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private static String apiKey;
    private static boolean logEnabled = true;
    private static int openSessions;
    private static int eventCount;
    private static int pageViews;
    private static String userId;
    private static boolean reportLocation = true;
    private static Criteria locationCriteria;
    private static long locationFixTimeoutMillis;

    public static final class Builder {
        private boolean logEnabled = true;
        private boolean captureUncaughtExceptions;

        public Builder withLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean captureUncaughtExceptions) {
            this.captureUncaughtExceptions = captureUncaughtExceptions;
            return this;
        }

        /**
         * Sets the agent up with the app's key. Crashes are logged before the previous handler
         * gets them when capturing is on.
         */
        public void build(Context context, String key) {
            synchronized (FlurryAgent.class) {
                apiKey = key;
                FlurryAgent.logEnabled = logEnabled;
            }
            if (captureUncaughtExceptions) {
                final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread thread, Throwable error) {
                        Log.e(TAG, "uncaught exception in " + thread.getName(), error);
                        if (previous != null) {
                            previous.uncaughtException(thread, error);
                        }
                    }
                });
            }
        }
    }

    /**
     * Throws IllegalStateException while the agent has not been built.
     */
    public static synchronized void onStartSession(Context context) {
        if (apiKey == null) {
            throw new IllegalStateException("Flurry SDK must be initialized before starting a session");
        }
        openSessions++;
        if (logEnabled) {
            Log.d(TAG, "session start (" + openSessions + " open) for " + context.getClass().getSimpleName()
                    + ", location " + (reportLocation ? "reported" : "not reported"));
        }
    }

    /** The old API: the key comes with each session start. */
    public static synchronized void onStartSession(Context context, String key) {
        apiKey = key;
        onStartSession(context);
    }

    public static synchronized void onEndSession(Context context) {
        if (openSessions > 0) {
            openSessions--;
            if (logEnabled) {
                Log.d(TAG, "session end (" + openSessions + " open) for " + context.getClass().getSimpleName());
            }
        }
    }

    public static synchronized void logEvent(String name, Map<String, String> parameters) {
        eventCount++;
        Log.i(TAG, "event #" + eventCount + " " + name + (parameters != null ? " " + parameters : "")
                + (userId != null ? " user " + userId : ""));
    }

    public static void logEvent(String name) {
        logEvent(name, null);
    }

    public static void onEvent(String name, Map<String, String> parameters) {
        logEvent(name, parameters);
    }

    public static void onEvent(String name) {
        logEvent(name, null);
    }

    public static synchronized void onPageView() {
        pageViews++;
        Log.i(TAG, "page view #" + pageViews);
    }

    public static synchronized void setUserId(String id) {
        userId = id;
    }

    public static synchronized void setReportLocation(boolean report) {
        reportLocation = report;
    }

    public static synchronized void setLocationCriteria(Criteria criteria) {
        locationCriteria = criteria;
    }

    public static synchronized void setLocationFixTimeoutMillis(long timeoutMillis) {
        locationFixTimeoutMillis = timeoutMillis;
    }
}
