/*
 * Routes SDK errors and ad-instance breadcrumbs to ExceptionHandler telemetry. initialize records
 * the release version, a module entry and the host app's package, version name and version code as
 * shared variables, once per process. The ad helpers build a string map, let AdInstanceInfo add
 * its own telemetry fields, and log it as an "ad" breadcrumb. Telemetry failures are swallowed so
 * logging does not disturb the caller, except that after disable(), logException rethrows the
 * error wrapped in a RuntimeException. The two ad-error helpers call AdErrorHelper whether or not
 * logging succeeds.
 */
package com.renlarix.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renlarix.sdk.config.ObservableConfig;
import com.renlarix.sdk.telemetry.ExceptionHandler;
import com.renlarix.sdk.utils.AdErrorHelper;

import java.util.HashMap;
import java.util.Map;

public class StabilityHelper {
    /**
     * Starts true; only disable() changes it, and nothing in this class sets it back.
     */
    private static boolean enabled = true;
    private static boolean initialized = false;

    public static void initialize(@NonNull Context context, @NonNull String sdkReleaseVersion) {
        // The flag is set before the try, so an initialize that fails partway is not retried by a
        // later call.
        if (initialized) {
            return;
        }
        initialized = true;
        try {
            //Default SDK variables
            ExceptionHandler.setReleaseVersion(sdkReleaseVersion);
            ExceptionHandler.registerModule("com.renlarix.sdk.common", "1.2.4");
            //App variables
            final String appPackage = context.getApplicationContext().getPackageName();
            ExceptionHandler.registerVariable("app.bundle", appPackage);

            final PackageManager manager = context.getPackageManager();
            // A NameNotFoundException or any other failure in this block is ignored, keeping
            // whichever variables were registered before it.
            final PackageInfo info = manager.getPackageInfo(appPackage, 0);
            ExceptionHandler.registerVariable("app.versionName", info.versionName);
            // versionCode becomes a string by concatenation with an empty string.
            ExceptionHandler.registerVariable("app.versionCode", info.versionCode + "");
        } catch (Exception ignore) {

        }
    }

    public static void logException(@NonNull Object object, @NonNull Exception e) {
        // Reports under the runtime class of the object, so a subclass instance is tagged with the
        // subclass name.
        logException(object.getClass(), e);
    }

    public static void logException(@NonNull Class<?> classFile, @NonNull Exception e) {
        if (!enabled) {
            // In disabled mode the error goes back to the caller instead of being recorded.
            throw new RuntimeException(e);
        }
        try {
            ExceptionHandler.captureException(e, classFile.getName());
        } catch (Exception ex) {
            // If capture itself fails, the original exception's stack trace is printed, with the
            // reporting class named in the log line.
            Log.e("RenlaRix SDK", "Exception caught by " + classFile.getName());
            e.printStackTrace();
        }
    }

    static void logAdInstanceCreated(@NonNull AdInstanceInfo adInstanceInfo) {
        logAdInstanceRequestCallBreadcrumb("Ad instance created", adInstanceInfo);
    }

    static void logAdInstanceDestroyed(@NonNull AdInstanceInfo adInstanceInfo) {
        logAdInstanceRequestCallBreadcrumb("Ad instance destroyed", adInstanceInfo);
    }

    static void logAdInstanceSetMuted(@NonNull AdInstanceInfo adInstanceInfo, boolean muted) {
        Map<String, String> map = new HashMap<>();
        // Booleans are stored as the strings "true" or "false", since breadcrumb extras are string
        // maps.
        map.put("muted", muted ? "true" : "false");
        logAdInstanceRequestCallBreadcrumb("Ad instance setMuted", adInstanceInfo, map);
    }

    static void logAdInstanceLifecycleEvent(@NonNull AdInstanceInfo adInstanceInfo, @NonNull String event) {
        logAdInstanceLifecycleEvent(adInstanceInfo, event, null);
    }

    static void logAdInstanceLifecycleEvent(@NonNull AdInstanceInfo adInstanceInfo, @NonNull String event, @Nullable String reason) {
        try {
            Map<String, String> map = new HashMap<>();
            // Instance fields go in first; event and reason are put afterwards, so they win over
            // any same-named key.
            adInstanceInfo.fillTelemetryExtras(map);
            map.put("event", event);
            if (reason != null) {
                map.put("reason", reason);
            }
            ExceptionHandler.logBreadcrumb("ad", "Ad instance lifecycle event callbacks", map);
        } catch (Exception ignore) {

        }
    }

    static void logAdInstanceSetTestMode(@NonNull AdInstanceInfo adInstanceInfo, boolean value) {
        Map<String, String> map = new HashMap<>();
        map.put("testMode", value ? "true" : "false");
        logAdInstanceRequestCallBreadcrumb("Ad instance setTestMode", adInstanceInfo, map);
    }

    static void logAdLoadRequest(@NonNull AdInstanceInfo adInstanceInfo) {
        logAdInstanceRequestCallBreadcrumb("Ad instance loadAd() called", adInstanceInfo);
    }

    static void logAdShowRequest(@NonNull AdInstanceInfo adInstanceInfo) {
        logAdInstanceRequestCallBreadcrumb("Ad instance showAd() called", adInstanceInfo);
    }

    private static void logAdInstanceRequestCallBreadcrumb(@NonNull String message, @NonNull AdInstanceInfo adInstanceInfo) {
        logAdInstanceRequestCallBreadcrumb(message, adInstanceInfo, null);
    }

    private static void logAdInstanceRequestCallBreadcrumb(@NonNull String message, @NonNull AdInstanceInfo adInstanceInfo, @Nullable Map<String, String> extra) {
        try {
            // A null extra gets a fresh map; a caller's map is filled in place, with its own keys
            // present before the instance fields are added.
            if (extra == null) {
                extra = new HashMap<>();
            }
            adInstanceInfo.fillTelemetryExtras(extra);
            ExceptionHandler.logBreadcrumb("ad", message, extra);
        } catch (Exception ignored) {
        }
    }

    /**
     * When disabled, logException throws and this catch swallows it; onAdError is still called.
     */
    public static void logAdErrorException(@NonNull Object object, @NonNull Exception e, @Nullable ObservableConfig config, @NonNull AdError adError) {

        try {
            try {
                logException(object.getClass(), e);
            } finally {
                AdErrorHelper.onAdError(adError, config);
            }
        } catch (Exception ignored) {
        }
    }

    public static void logAdRenderingException(@NonNull Object object, @NonNull Exception e, @Nullable ObservableConfig config) {

        try {
            try {
                // Same pattern as logAdErrorException: onAdRenderingError runs in the finally
                // block, and any throw from logging or the callback is absorbed.
                logException(object.getClass(), e);
            } finally {
                AdErrorHelper.onAdRenderingError(config);
            }
        } catch (Exception ignored) {
        }
    }

    public static void disable() {
        // A one-way switch for the rest of the process, since enabled is static.
        StabilityHelper.enabled = false;
    }
}
