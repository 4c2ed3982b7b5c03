package com.garrotor.advert.location;

import android.location.Location;

/**
 * Told by LocationProxy about each new location it stores.
 */
interface LocationListener {
    void onLocationUpdated(Location location);
}
