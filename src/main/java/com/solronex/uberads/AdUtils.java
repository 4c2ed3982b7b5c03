package com.solronex.uberads;

import android.content.Context;

import com.solronex.helper.UCLogger;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps the ad the ad server sent last, as its JSON, in the app's private file AD_FILE.
 */
public class AdUtils {

    public static final String AD_FILE = "uber_ad.json";

    public static void saveAdToFile(Context context, UberAd ad) {
        try (FileOutputStream out = context.openFileOutput(AD_FILE, Context.MODE_PRIVATE)) {
            out.write(ad.toJSON().toString().getBytes("UTF-8"));
        } catch (IOException e) {
            UCLogger.e(GetAdsTask.TAG, "Could not save the ad: " + e);
        }
    }
}
