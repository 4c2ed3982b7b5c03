package com.garrotor.advert.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.garrotor.advert.adattribution.ScheduleHelper;

/**
 * Location handler on the platform's GPS and network providers, used when Google Play services
 * are missing. Fixes collected while a request is active go into the base class's list.
 */
class AlternativeLocationHandler extends LocationHandler {
    private LocationManager locationManager;
    private android.location.LocationListener providerListener;

    AlternativeLocationHandler(int foregroundInterval, int backgroundInterval, int duration, LocationUpdateListener listener, Context context) {
        super(foregroundInterval, backgroundInterval, duration, listener, context);
    }

    protected String[] getProviders() {
        return new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    }

    @Override
    protected LocationHandlerType getType() {
        return LocationHandlerType.ALTERNATIVE;
    }

    @Override
    protected void init() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        providerListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                locations.add(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
    }

    @Override
    void release() {
        stopUpdates();
    }

    /**
     * Throws SecurityException without the location permission; the base class handles it.
     */
    @Override
    protected void startUpdates() {
        for (String provider : getProviders()) {
            if (locationManager.isProviderEnabled(provider)) {
                locationManager.requestLocationUpdates(provider, 0, 0, providerListener, Looper.getMainLooper());
            }
        }
    }

    @Override
    protected void stopUpdates() {
        locationManager.removeUpdates(providerListener);
    }

    /**
     * The newest last known fix of the providers, or null.
     */
    @Override
    protected Location getLastKnownLocation() {
        Location newest = null;
        try {
            for (String provider : getProviders()) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return newest;
    }

    /**
     * Request code of this handler's scheduled alarm.
     */
    @Override
    protected int getBackgroundIntervalMs() {
        return ScheduleHelper.DEF_ALTERNATIVE_HANDLER_REQUEST_CODE;
    }
}
