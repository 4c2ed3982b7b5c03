package com.garrotor.advert.adattribution;

/**
 * Result of a geofence add or remove request.
 */
interface GeofenceCallback
{
    void onSuccess(GeofenceRequester.RequestType requestType);

    void onError(GeofenceRequester.RequestType requestType, Exception e);
}
