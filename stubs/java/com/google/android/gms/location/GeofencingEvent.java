// Stand-in for Google Play services' GeofencingEvent (play-services-location); only the ad SDK
// uses it. Without Play services no geofence transition is ever delivered, so an intent carries
// none: the event reports GEOFENCE_NOT_AVAILABLE.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.Collections;
import java.util.List;

public class GeofencingEvent {
    public static final int GEOFENCE_NOT_AVAILABLE = 1000;

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent();
    }

    public boolean hasError() {
        return true;
    }

    public int getErrorCode() {
        return GEOFENCE_NOT_AVAILABLE;
    }

    public List<Geofence> getTriggeringGeofences() {
        return Collections.emptyList();
    }

    public int getGeofenceTransition() {
        return -1;
    }
}
