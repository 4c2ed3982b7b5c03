package com.renlarix.sdk.utils;

import com.renlarix.sdk.AdError;
import com.renlarix.sdk.config.ObservableConfig;

/**
 * Tells an ad's observers that it failed. Without a config there is nobody to tell.
 */
public class AdErrorHelper {

    public static void onAdError(AdError adError, ObservableConfig config) {
        if (config != null) {
            config.publish(adError);
        }
    }

    public static void onAdRenderingError(ObservableConfig config) {
        onAdError(AdError.RENDERING_FAILED, config);
    }
}
