package com.garrotor.advert.location;

import android.content.Context;
import android.location.LocationManager;

import com.garrotor.advert.adattribution.ScheduleHelper;

/**
 * Location handler on the fused provider, used when Google Play services are available.
 */
class GoogleLocationHandler extends AlternativeLocationHandler {

    GoogleLocationHandler(int foregroundInterval, int backgroundInterval, int duration, LocationUpdateListener listener, Context context) {
        super(foregroundInterval, backgroundInterval, duration, listener, context);
    }

    @Override
    protected String[] getProviders() {
        return new String[]{LocationManager.FUSED_PROVIDER};
    }

    @Override
    protected LocationHandlerType getType() {
        return LocationHandlerType.GOOGLE;
    }

    @Override
    protected int getBackgroundIntervalMs() {
        return ScheduleHelper.DEF_GOOGLE_HANDLER_REQUEST_CODE;
    }
}
