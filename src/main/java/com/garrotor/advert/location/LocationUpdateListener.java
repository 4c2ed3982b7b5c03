package com.garrotor.advert.location;

import android.location.Location;

/**
 * Told by a location handler about each location it delivers.
 */
interface LocationUpdateListener {
    void onLocationUpdated(Location location, boolean isCorrected, LocationHandler.LocationHandlerType type);
}
