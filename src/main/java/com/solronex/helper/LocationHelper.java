package com.solronex.helper;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationHelper {

    /**
     * The newest last known fix of any location provider, or null when there is none or the app
     * may not read the location.
     */
    public static Location getLastKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return null;
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            } catch (SecurityException e) {
                // no permission for this provider
            }
        }
        return newest;
    }

    /**
     * The current location as far as the device knows it: its newest fix.
     */
    public static Location getLocation(Context context) {
        return getLastKnownLocation(context);
    }
}
