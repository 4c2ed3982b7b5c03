/*
 * Reads advertising-related identifiers. Two methods query the Google Play services advertising ID
 * client and fall back to null or false if it fails. The third chooses an ad site ID from the
 * device's network operator code, and for one operator code it also overwrites a static app key in
 * GalvibexCustomization as a side effect.
 */
package com.galvibex.helper;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.galvibex.GalvibexCustomization;
import com.solronex.helper.UCLogger;

import java.io.IOException;

public class AdvertismentHelper {

    /**
     * Returns null when the info is unavailable or the lookup throws. The library call blocks and
     * must run off the main thread.
     */
    public static String getAdvertisementId(Context context) {
        String adId = null;

        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (adInfo != null) {
                adId = adInfo.getId();
            }
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }
        return adId;
    }

    public static boolean isLimitAdTrackingEnabled(Context context) {
        // Defaults to false, meaning not limited, whenever the lookup fails or returns no info.
        boolean enabled = false;
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (info != null) {
                enabled = info.isLimitAdTrackingEnabled();
            }
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            UCLogger.printStackTrace(e);
        }
        return enabled;
    }

    /**
     * Derives the site ID from the view's context; the view itself is only used to reach a
     * Context.
     */
    public static String getAdMarvelId(View view) {
        return getNetworkOperator_AdMarvel_ID(view);
    }

    private static String getNetworkOperator_AdMarvel_ID(View v) {
        TelephonyManager tel = (TelephonyManager) v.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // TelephonyManager reports the operator as a numeric MCC+MNC string, which may be null or
        // empty without a SIM.
        String networkOperator = tel.getNetworkOperator();

        // metroPCS case
        if (networkOperator != null && networkOperator.equals("310000")) {
            // This branch mutates global static configuration before returning, so any later read
            // of that key sees the replacement value.
            assignFlurryIdforMetroPCS();
            return "ADMARVEL_SITE_ID_PLACEHOLDER_1";
        }

        return "ADMARVEL_SITE_ID_PLACEHOLDER_2";
    }

    /**
     * Overwrites the static app key for the rest of the process; nothing here restores the
     * previous value.
     */
    private static void assignFlurryIdforMetroPCS() {
        // Metro PCS case: assign another Flurry ID
        GalvibexCustomization.FLURRY_APP_KEY = "FLURRY_APP_KEY_PLACEHOLDER";
    }
}
