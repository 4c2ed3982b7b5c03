package com.garrotor.advert.adattribution;

import android.content.Context;
import android.os.AsyncTask;

import com.garrotor.advert.internal.Logger;

import java.util.List;

/**
 * Reports attribution events. The attribution server is an ad service that is not rebuilt here,
 * so the events are written to the log.
 */
class GeofenceEventTask extends AsyncTask<Void, Void, Void>
{
    private final Context context;
    private final List<GeofenceEvent> events;

    GeofenceEventTask(Context context, List<GeofenceEvent> events)
    {
        this.context = context;
        this.events = events;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        for (GeofenceEvent event : events)
        {
            Logger.logDebug("Attribution event (" + context.getPackageName() + "): " + event);
        }
        return null;
    }
}
