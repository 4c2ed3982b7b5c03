package com.garrotor.advert.adattribution;

import android.content.Context;

import java.util.Date;

/**
 * One attribution event: monitoring started or ended, or a region, place or beacon entered or left.
 */
public class GeofenceEvent
{
    public enum EventType
    {
        START, END, ENTER, EXIT, NOT_SUPPORTED;

        /**
         * The local broadcast sent for this event, e.g. "com.example.app.VERVE_GEOFENCE_ENTER".
         */
        public String getBroadcastAction(Context context)
        {
            return context.getPackageName() + ".VERVE_GEOFENCE_" + name();
        }
    }

    public enum MonitoredType
    {
        PLACE, REGION, BEACON
    }

    private final EventType eventType;
    private final Date date;
    private final MonitoredType monitoredType;
    private final String id;
    private final String name;
    private final String type;
    private final Double latitude;
    private final Double longitude;

    private GeofenceEvent(EventType eventType, Date date, MonitoredType monitoredType, String id, String name, String type, Double latitude, Double longitude)
    {
        this.eventType = eventType;
        this.date = date;
        this.monitoredType = monitoredType;
        this.id = id;
        this.name = name;
        this.type = type;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public GeofenceEvent(EventType eventType, Date date, MonitoredType monitoredType, String id)
    {
        this(eventType, date, monitoredType, id, null, null, null, null);
    }

    public GeofenceEvent(EventType eventType, Date date, double latitude, double longitude)
    {
        this(eventType, date, null, null, null, null, latitude, longitude);
    }

    public GeofenceEvent(EventType eventType, Date date, String name, String type, MonitoredType monitoredType, String id)
    {
        this(eventType, date, monitoredType, id, name, type, null, null);
    }

    @Override
    public String toString()
    {
        return eventType + " " + monitoredType + " id=" + id + " name=" + name + " type=" + type
                + " at " + date + (latitude != null ? " (" + latitude + "," + longitude + ")" : "");
    }
}
