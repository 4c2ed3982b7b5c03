package com.garrotor.advert.adattribution;

import android.content.Context;

/**
 * Entry point of beacon monitoring events.
 */
public class BeaconEventHandler
{
    public static void reportStartEvent(Context context)
    {
        SupportServiceUtils.dispatchGeofenceEvents(context, GeofenceEvent.EventType.START, GeofenceEvent.MonitoredType.BEACON, null, null);
    }

    public static void reportEndEvent(Context context)
    {
        SupportServiceUtils.dispatchGeofenceEvents(context, GeofenceEvent.EventType.END, GeofenceEvent.MonitoredType.BEACON, null, null);
    }

    /**
     * id is the beacon region's proximity UUID, type the beacon kind (e.g. "iBeacon").
     */
    public static void reportEnterEvent(Context context, String id, String type)
    {
        SupportServiceUtils.dispatchGeofenceEvents(context, GeofenceEvent.EventType.ENTER, GeofenceEvent.MonitoredType.BEACON, new String[]{type + ":" + id}, null);
    }

    public static void reportExitEvent(Context context, String id, String type)
    {
        SupportServiceUtils.dispatchGeofenceEvents(context, GeofenceEvent.EventType.EXIT, GeofenceEvent.MonitoredType.BEACON, new String[]{type + ":" + id}, null);
    }
}
