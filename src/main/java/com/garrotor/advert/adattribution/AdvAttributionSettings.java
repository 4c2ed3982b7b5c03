package com.garrotor.advert.adattribution;

import android.content.Context;

/**
 * Stored settings of the ad attribution part.
 */
public class AdvAttributionSettings
{
    private static final String PREFS_NAME = "verveapi_attribution";
    private static final String KEY_DIAGNOSTIC_MODE = "AdvAttributionSettings.DiagnosticMode";

    /**
     * In diagnostic mode every event is also broadcast locally and shown as a notification. Off
     * until stored otherwise.
     */
    public static boolean isDiagnosticModeEnabled(Context context)
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_DIAGNOSTIC_MODE, false);
    }
}
