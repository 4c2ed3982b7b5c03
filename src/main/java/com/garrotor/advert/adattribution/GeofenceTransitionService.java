package com.garrotor.advert.adattribution;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.garrotor.advert.internal.Logger;

import java.util.List;

/**
 * Defines an intent service for geofence ENTER, EXIT handling.
 * The service receives the intents of the PendingIntent registered by GeofenceRequester and handles them on a worker thread
 */
public class GeofenceTransitionService extends IntentService
{
    /**
     * IntentService requires a no-argument constructor, and the name labels its worker thread.
     */
    public GeofenceTransitionService()
    {
        super("GeofenceTransitionService");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Logger.logDebug("GeofenceTransitionService - created");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Logger.logDebug("GeofenceTransitionService - destroyed");
    }

    /**
     * Handles incoming intents.
     *
     * @param intent sent by Location Services. This Intent is provided to Location Services
     *               (inside a PendingIntent) when addGeofences() is called.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // fromIntent yields null for an intent that carries no geofencing data.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if(geofencingEvent == null)
        {
            Logger.logWarning("GeofenceTransitionService - transition error, event is null");
            return;
        }
        if(geofencingEvent.hasError())
        {
            Logger.logWarning("GeofenceTransitionService - transition error, code: " + geofencingEvent.getErrorCode());
            return;
        }

        //All the geofences which have triggered
        List<Geofence> triggeredGeofences = geofencingEvent.getTriggeringGeofences();

        if(triggeredGeofences == null || triggeredGeofences.isEmpty())
        {
            Logger.logWarning("GeofenceTransitionService - transition error, list of geofences is empty");
            return;
        }

        // ids holds the request ids of the triggering geofences, one per geofence, in the same
        // order.
        String[] ids = new String[triggeredGeofences.size()];
        for(int i = 0; i < triggeredGeofences.size(); ++i)
        {
            ids[i] = triggeredGeofences.get(i).getRequestId();
        }

        //dispatch events
        switch (geofencingEvent.getGeofenceTransition())
        {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                // ids is never empty here, so the null location is unused and one event is
                // dispatched per id.
                SupportServiceUtils.dispatchGeofenceEvents(getApplicationContext(), GeofenceEvent.EventType.ENTER, GeofenceEvent.MonitoredType.REGION, ids, null);
                Logger.logDebug("GeofenceTransitionService - entered " + ids.length + " geofence(s)");
                break;

            case Geofence.GEOFENCE_TRANSITION_EXIT:
                SupportServiceUtils.dispatchGeofenceEvents(getApplicationContext(), GeofenceEvent.EventType.EXIT, GeofenceEvent.MonitoredType.REGION, ids, null);
                Logger.logDebug("GeofenceTransitionService - exited " + ids.length + " geofence(s)");
                break;

            // Any other transition value, such as dwell, is logged and dropped.
            default:
                Logger.logWarning("GeofenceTransitionService - transition error, invalid type: " + geofencingEvent.getGeofenceTransition());
                break;
        }
    }
}
