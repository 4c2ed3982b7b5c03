package com.garrotor.advert.mediation;

import android.app.Activity;
import android.content.Context;

import com.garrotor.advert.internal.Logger;

/**
 * Checks shared by the Google mediation adapters.
 */
public class MediationEventBase {

    /**
     * A banner needs an activity that forwards its lifecycle (VerveAdHandler).
     */
    protected void validateActivity(Context context) {
        if (!(context instanceof Activity) || !(context instanceof VerveAdHandler)) {
            throw new IllegalArgumentException("The context must be an Activity implementing VerveAdHandler");
        }
    }

    /**
     * Missing extras are not an error: the adapter then requests nothing.
     */
    protected void validateExtras(DFPExtras extras) {
        if (extras == null) {
            Logger.logWarning("Google mediation: no DfpExtras under \"Verve Ad Network\", no ad is requested");
        }
    }
}
