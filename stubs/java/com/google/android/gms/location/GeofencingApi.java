// Stand-in for Google Play services' GeofencingApi (play-services-location); only the ad SDK
// uses it.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.List;

public interface GeofencingApi {
    PendingResult addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent);

    PendingResult removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds);

    PendingResult removeGeofences(GoogleApiClient client, PendingIntent pendingIntent);
}
