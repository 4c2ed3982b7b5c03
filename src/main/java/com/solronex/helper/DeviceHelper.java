package com.solronex.helper;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;

import com.galvibex.helper.UberSocialPreferences;

public class DeviceHelper {

    /**
     * A tablet by the app's own test: a large or xlarge screen at one of the usual densities.
     */
    public static boolean isTablet(Activity activity) {
        return UberSocialPreferences.isTabletDevice(activity);
    }

    public static boolean isOrientationHorizontal(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The device's ANDROID_ID.
     */
    public static String getUniqueDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
