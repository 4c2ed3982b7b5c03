package com.garrotor.advert.adattribution;

import com.google.android.gms.location.Geofence;

/**
 * A monitored place: a circle around a point.
 */
public class Region
{
    private final String id;
    private final double latitude;
    private final double longitude;
    private final float radius;

    public Region(String id, double latitude, double longitude, float radius)
    {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public String getId()
    {
        return id;
    }

    /**
     * A geofence that reports entering and leaving the circle and never expires.
     */
    Geofence toGeofence()
    {
        return new Geofence.Builder()
                .setRequestId(id)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
    }
}
