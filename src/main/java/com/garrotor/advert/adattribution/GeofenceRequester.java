package com.garrotor.advert.adattribution;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.garrotor.advert.internal.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * A class to manage geofences.
 * Add/Remove operation should be performed sequentially.
 * Since the requests to add/remove geofences can be performed only when the GoogleApiClient is connected,
 * it needs to handle asynchronous calls to maintain the state and data between requests.
 */
class GeofenceRequester implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback
{
    /**
     * The request state lives in these fields between the call that starts a request and the
     * asynchronous connect and result callbacks. inProgress allows one request per instance until
     * the request ends or fails and it is cleared.
     */
    private Context context = null;
    private GoogleApiClient apiClient = null;
    private List<Geofence> geofences = null;
    private RequestType requestType;
    private GeofenceCallback callback = null;
    private boolean inProgress = false;

    /**
     * Create a new requester that will handle action requests
     */
    public GeofenceRequester(Context context)
    {
        this.context = context;
    }

    /**
     * Builds the client lazily and reuses it until a request finishes. If building throws
     * SecurityException this returns null, and connect() then throws NullPointerException, which
     * its callers catch.
     */
    private GoogleApiClient getApiClient()
    {
        GoogleApiClient apiClient = null;
        try
        {
            if(this.apiClient == null)
            {
                this.apiClient = new GoogleApiClient.Builder(context)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                        .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                        .build();
            }
            apiClient = this.apiClient;
        }
        catch (SecurityException e)
        {
            Logger.logWarning("Please add/enable Location Permission");
        }
        return apiClient;
    }

    /**
     * Add geofences.
     *
     * @param geofences which are required to add
     * @param callback  for final result
     */
    public void addGeofences(List<Geofence> geofences, GeofenceCallback callback)
    {
        //empty list would be returned as error
        if(geofences == null || geofences.size() == 0)
        {
            // The callback must not be null, because invalid input is reported through it rather
            // than thrown.
            callback.onError(RequestType.ADD_LIST, new IllegalArgumentException("list of geofences is empty"));
            return;
        }

        // A second request is rejected while one is pending. Otherwise requestType, geofences and
        // callback would be overwritten before the first result arrives.
        if(!inProgress)
        {
            inProgress = true;
            requestType = RequestType.ADD_LIST;
            this.geofences = geofences;
            this.callback = callback;
            try
            {
                // The request itself is sent later, from onConnected, once the client is
                // connected.
                connect();
            }
            catch (SecurityException | NullPointerException e)
            {
                Logger.logWarning("Please add/enable Location Permission");
                inProgress = false;
                callback.onError(RequestType.ADD_LIST, new IllegalStateException("No permission"));
            }
        }
        else
        {
            callback.onError(RequestType.ADD_LIST, new IllegalStateException("request operation already in progress"));
        }
    }

    /**
     * Remove geofences.
     *
     * @param geofences which are required to remove
     * @param callback  for final result
     */
    public void removeGeofences(List<Geofence> geofences, GeofenceCallback callback)
    {
        //empty list would be returned as error
        if(geofences == null || geofences.size() == 0)
        {
            callback.onError(RequestType.REMOVE_LIST, new IllegalArgumentException("list of geofences is empty"));
            return;
        }

        if(!inProgress)
        {
            inProgress = true;
            requestType = RequestType.REMOVE_LIST;
            this.geofences = geofences;
            this.callback = callback;
            try
            {
                connect();
            }
            catch (SecurityException | NullPointerException e)
            {
                Logger.logWarning("Please add/enable Location Permission");
                inProgress = false;
                callback.onError(RequestType.REMOVE_LIST, new IllegalStateException("No permission"));
            }
        }
        else
        {
            callback.onError(RequestType.REMOVE_LIST, new IllegalStateException("request operation already in progress"));
        }
    }

    /**
     * Remove all geofences.
     *
     * @param callback for final result
     */
    public void removeAllGeofences(GeofenceCallback callback)
    {
        if(!inProgress)
        {
            inProgress = true;
            requestType = RequestType.REMOVE_ALL;
            // Remove-all works by PendingIntent, so no list is kept.
            this.geofences = null;
            this.callback = callback;
            try
            {
                connect();
            }
            catch (SecurityException | NullPointerException e)
            {
                Logger.logWarning("Please add/enable Location Permission");
                inProgress = false;
                callback.onError(RequestType.REMOVE_ALL, new IllegalStateException("No permission"));
            }
        }
        else
        {
            callback.onError(RequestType.REMOVE_ALL, new IllegalStateException("request operation already in progress"));
        }
    }

    private void connect() throws SecurityException, NullPointerException
    {
        getApiClient().connect();
    }

    /**
     * This runs only from onConnected, so apiClient is connected and the fields hold the pending
     * request.
     */
    private void performRequest()
    {
        try
        {
            switch (requestType)
            {
                case ADD_LIST:
                {
                    //Create the add geofence request
                    GeofencingRequest geofenceRequest = new GeofencingRequest.Builder()
                            //specify geofences to be monitored
                            .addGeofences(geofences)
                            .build();

                    PendingIntent intent = SupportServiceUtils.getGeofencePendingIntent(context);
                    LocationServices.GeofencingApi.addGeofences(apiClient, geofenceRequest, intent).setResultCallback(this);
                }
                break;

                case REMOVE_LIST:
                {
                    //Create a list of ids for the geofences to remove
                    List<String> geofenceIds = new ArrayList<>(geofences.size());
                    // Removal by list matches on request ids, so only the ids of the given
                    // geofences are sent.
                    for (Geofence geofence : geofences)
                    {
                        geofenceIds.add(geofence.getRequestId());
                    }
                    //Invoke removeGeofences() to remove the specified geofences
                    LocationServices.GeofencingApi.removeGeofences(apiClient, geofenceIds).setResultCallback(this);
                }
                break;

                case REMOVE_ALL:
                {
                    PendingIntent intent = SupportServiceUtils.getGeofencePendingIntent(context);
                    // Removes every geofence registered with the shared PendingIntent from
                    // getGeofencePendingIntent.
                    LocationServices.GeofencingApi.removeGeofences(apiClient, intent).setResultCallback(this);
                }
                break;

                default:
                    break;
            }
        }
        catch (SecurityException e)
        {
            Logger.logWarning("Please add/enable Location Permission");
            if(callback != null)
            {
                callback.onError(requestType, new IllegalStateException("No Permission"));
                // callback is cleared after reporting, so each request reaches it at most once.
                callback = null;
            }
            disconnectClient();
        }
    }

    @Override
    public void onResult(Result result)
    {
        // Geofencing add and remove calls deliver a Status, so the cast holds for results
        // registered in performRequest.
        handleStatus((Status) result);
    }

    /**
     * Handle the callback (PendingResult) from the add/remove methods on GeofencingApi
     *
     * @param status The Status code returned from the action.
     */
    public void handleStatus(Status status)
    {
        int statusCode = status.getStatus().getStatusCode();
        //Report to the callback that the geofence has been added/removed/cleared.
        if(statusCode == CommonStatusCodes.SUCCESS)
        {
            if(callback != null)
            {
                callback.onSuccess(requestType);
                callback = null;
            }
        }
        else
        {
            if(callback != null)
            {
                callback.onError(requestType, new IllegalStateException("request operation failed, status code:" + statusCode));
                callback = null;
            }
        }
        // The client is disconnected after success and failure alike, which ends the request.
        disconnectClient();
    }

    private void disconnectClient()
    {
        try
        {
            getApiClient().disconnect();
        }
        catch (SecurityException | NullPointerException e)
        {
            Logger.logWarning("Please add/enable Location Permission");
        }
        // Clearing apiClient makes the next request build a fresh client.
        inProgress = false;
        apiClient = null;
        // After REMOVE_ALL the shared PendingIntent is cancelled too, so no further transitions
        // are delivered through it.
        if(requestType == RequestType.REMOVE_ALL)
        {
            SupportServiceUtils.getGeofencePendingIntent(context).cancel();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint)
    {
        performRequest();
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        // nothing to do
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        // No request was sent, so the state is reset here without disconnecting.
        inProgress = false;
        apiClient = null;
        if(callback != null)
        {
            callback.onError(requestType, new IllegalStateException("request operation failed"));
            callback = null;
        }
    }

    /**
     * List of operation types that are provided through this class
     */
    public enum RequestType
    {
        ADD_LIST,
        REMOVE_LIST,
        REMOVE_ALL
    }
}
