// Stand-in for Google Play services' LocationServices (play-services-location); only the ad SDK
// uses it. A client never connects on this host (no Play services), so every geofencing call
// answers API_NOT_CONNECTED.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

public class LocationServices {
    public static final Api API = new Api("LocationServices.API");

    public static final GeofencingApi GeofencingApi = new GeofencingApi() {
        private PendingResult notConnected() {
            return new PendingResult(new Status(CommonStatusCodes.API_NOT_CONNECTED));
        }

        @Override
        public PendingResult addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
            return notConnected();
        }

        @Override
        public PendingResult removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds) {
            return notConnected();
        }

        @Override
        public PendingResult removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
            return notConnected();
        }
    };
}
