package com.valsalor.dvsdk.managers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.utils.LogsDispatcher;

/**
 * Service class to get location data
 */
public class LocationService {

    /**
     * Location and its timestamp are static, so every instance shares one cached fix and one
     * refresh window.
     */
    private static final long MINUTE = 60 * 1000;
    private static long locationTimeReceived;
    private static Location location;
    private final LogsDispatcher logsDispatcher;

    LocationService(LogsDispatcher logsDispatcher){
        this.logsDispatcher = logsDispatcher;
    }
    public static Location getLocation() {
        return location;
    }

    /**
     * Retrieves the latest known location fixture
     * If the stored location is older than the minimum location refresh time, requests the location again
     *
     * @param pContext                  the application context
     * @param locationMinimumRefreshMinutes  the location refresh in minutes
     */
    @SuppressLint("MissingPermission")
    void updateLocation(Context pContext, int locationMinimumRefreshMinutes) {

        // The minimum refresh is 5 minutes
        if (locationMinimumRefreshMinutes < 5) {
            // Any smaller or negative value is raised to 5 minutes.
            locationMinimumRefreshMinutes = 5;
        }

        // Check whether we had updated the location in a desired way
        if (locationTimeReceived + MINUTE * locationMinimumRefreshMinutes < System.currentTimeMillis()) {

            // Without fine-location permission the cached location, possibly null, is left as it
            // was.
            if(ContextCompat.checkSelfPermission(pContext,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            //retrieve the location
            try {
                LocationManager mlocManager = (LocationManager) pContext
                        .getSystemService(Context.LOCATION_SERVICE);
                // Only the GPS provider is used; when it is disabled the timestamp stays
                // unchanged, so the next call tries again.
                if (mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    location = mlocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    // The timestamp is set even when no last-known fix exists, so a null location
                    // stays cached for the whole refresh window.
                    locationTimeReceived = System.currentTimeMillis();
                }
            } catch (Exception e) {
                // Any failure while reading the location is logged and swallowed, leaving the
                // previous cached value in place.
                logsDispatcher.dispatchMessage(e.getMessage(), LogLevel.ERROR);
                e.printStackTrace();

            }
        }
    }

}
