package com.garrotor.advert.internal;

import android.content.Context;

/**
 * Writes single values into the SDK's preference files.
 */
public class HelperStaticPreferences {

    public static void storeBoolean(Context context, String prefsName, String key, boolean value) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }
}
