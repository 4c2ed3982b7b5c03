package com.renlarix.sdk.telemetry;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's crash telemetry: collects the release, modules, variables and the latest breadcrumbs,
 * and reports each captured exception with them. The maker's telemetry server is outside code that
 * is not rebuilt here, so the report goes to logcat under "RenlaRixTelemetry".
 */
public class ExceptionHandler {
    private static final String TAG = "RenlaRixTelemetry";
    private static final int MAX_BREADCRUMBS = 50;

    private static String releaseVersion;
    private static final Map<String, String> modules = new LinkedHashMap<>();
    private static final Map<String, String> variables = new LinkedHashMap<>();
    private static final List<String> breadcrumbs = new ArrayList<>();

    public static synchronized void setReleaseVersion(String version) {
        releaseVersion = version;
    }

    public static synchronized void registerModule(String name, String version) {
        modules.put(name, version);
    }

    public static synchronized void registerVariable(String name, String value) {
        variables.put(name, value);
    }

    public static synchronized void logBreadcrumb(String category, String message, Map<String, String> data) {
        if (breadcrumbs.size() == MAX_BREADCRUMBS) {
            breadcrumbs.remove(0);
        }
        breadcrumbs.add(category + ": " + message + " " + data);
    }

    public static synchronized void captureException(Exception e, String source) {
        Log.e(TAG, "Exception in " + source + ", release " + releaseVersion + ", modules " + modules
                + ", variables " + variables + ", breadcrumbs " + breadcrumbs, e);
    }
}
