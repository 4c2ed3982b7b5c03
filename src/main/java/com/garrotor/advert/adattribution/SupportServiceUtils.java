package com.garrotor.advert.adattribution;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.Geofence;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SupportServiceUtils
{
    /**
     * Time of the last notification that was allowed to sound or vibrate, shared across all calls.
     */
    static long lastNotificationTime = 0;

    private static final String DIAGNOSTIC_CHANNEL_ID = "adattribution_diagnostics";

    /**
     * Checks whether Google Play services are available on the device
     * @param context context
     * @return true when available false otherwise
     */
    public static boolean isGooglePlayServicesAvailable(Context context)
    {
        //check whether google service is available
        try
        {
            // Any exception thrown by the check counts as unavailable.
            return (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS);
        }
        catch (Exception e)
        {
            Logger.logWarning("GooglePlayServices not available", e);
        }
        return false;
    }

    /**
     * start background service
     * @param context context
     * @return true/false
     */
    public static boolean startSupportService(Context context)
    {
        context = context.getApplicationContext();

        //try to start the service
        Intent intent = new Intent(context, VerveSupportService.class);
        intent.setAction("start_support_service");
        return startSupportService(context, intent);
    }

    /**
     * start background service
     * @param context context
     * @param intent intent
     * @return true/false
     */
    public static boolean startSupportService(Context context, Intent intent)
    {
        ComponentName name = null;
        try
        {
            name = context.getApplicationContext().startService(intent);
        }
        catch (SecurityException e)
        {
            Logger.logWarning("No Permission to start Service: " + e.getMessage());
        }
        catch (IllegalStateException e)
        {
            Logger.logWarning("Service can't be started from the background: " + e.getMessage());
        }
        // startService returns null when the service can't be found, so false covers that case as
        // well as a missing permission or a start that is not allowed from the background.
        return (name != null);
    }

    /**
     * sends the action to the running support service if a location permission is granted
     */
    @SuppressWarnings("ResourceType")
    private static void notifySupportService(Context context, String action)
    {
        // Either location permission is enough. The service is only sent the action when it is
        // already running, and is never started here.
        if(Utils.checkPermission(context, "android.permission.ACCESS_FINE_LOCATION") |
                Utils.checkPermission(context, "android.permission.ACCESS_COARSE_LOCATION"))
        {
            if(VerveSupportService.isRunning())
            {
                context = context.getApplicationContext();
                Intent intent = new Intent(context, VerveSupportService.class);
                intent.setAction(action);
                context.startService(intent);
            }
        }
        else
        {
            Logger.logWarning("Please add/enable android.permission.ACCESS_FINE_LOCATION or android.permission.ACCESS_COARSE_LOCATION permission");
        }
    }

    /****** START Geofence Utility functions *****************************************************************************************************************/

    /**
     * Gets a PendingIntent to send with the request to add geofences.  Location Services issues
     * the Intent inside this PendingIntent whenever a geofence transition occurs for the current
     * list of geofences.
     *
     * @param context context
     * @return A PendingIntent for the IntentService that handles geofence transitions.
     */
    static PendingIntent getGeofencePendingIntent(Context context)
    {
        context = context.getApplicationContext();
        Intent serviceIntent = new Intent(context, GeofenceTransitionService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent on every call.
        // Adds, remove-all and the later cancel therefore all refer to one registration.
        return PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static void addGeofencesIfAvailable(Context context, List<Geofence> geofences, GeofenceCallback geofenceCallback)
    {
        if(!isGooglePlayServicesAvailable(context))
        {
            geofenceCallback.onError(GeofenceRequester.RequestType.ADD_LIST, new IllegalStateException("Google Play Services not available"));
            return;
        }
        context = context.getApplicationContext();
        // Each call gets its own requester, so the requester's in-progress flag covers only this
        // request.
        GeofenceRequester geofenceRequester = new GeofenceRequester(context);
        geofenceRequester.addGeofences(geofences, geofenceCallback);
    }

    static void removeGeofencesIfAvailable(Context context, List<Geofence> geofences, GeofenceCallback geofenceCallback)
    {
        if(!isGooglePlayServicesAvailable(context))
        {
            geofenceCallback.onError(GeofenceRequester.RequestType.REMOVE_LIST, new IllegalStateException("Google Play Services not available"));
            return;
        }
        context = context.getApplicationContext();
        GeofenceRequester geofenceRequester = new GeofenceRequester(context);
        geofenceRequester.removeGeofences(geofences, geofenceCallback);
    }

    static void removeAllGeofencesIfAvailable(Context context, GeofenceCallback geofenceCallback)
    {
        if(!isGooglePlayServicesAvailable(context))
        {
            geofenceCallback.onError(GeofenceRequester.RequestType.REMOVE_ALL, new IllegalStateException("Google Play Services not available"));
            return;
        }
        context = context.getApplicationContext();
        GeofenceRequester geofenceRequester = new GeofenceRequester(context);
        geofenceRequester.removeAllGeofences(geofenceCallback);
    }

    /**
     * Converts regions into Google geofences, skipping beacon regions.
     *
     * @param regions list of regions to monitor
     * @return a list of geofences
     */
    static List<Geofence> toGeofences(List<Region> regions)
    {
        // A null list gives null. Beacon regions are skipped, so the result can be shorter than
        // the input or empty, and addGeofences reports an empty list as an error.
        List<Geofence> geofences = null;
        if(regions != null)
        {
            geofences = new ArrayList<>(regions.size());
            for(Region region : regions)
            {
                //dont include beaconregion
                if(!(region instanceof BeaconRegion))
                {
                    geofences.add(region.toGeofence());
                }
            }
        }
        return geofences;
    }

    /**
     * Unlike toGeofences, this keeps beacon regions, so the ids may not line up with the geofences
     * built from the same list.
     */
    static String[] getRegionIds(List<Region> regions)
    {
        String[] regionIds = null;
        if(regions != null)
        {
            regionIds = new String[regions.size()];
            for(int i = 0; i < regions.size(); ++i)
            {
                regionIds[i] = regions.get(i).getId();
            }
        }
        return regionIds;
    }

    /**
     * Dispatches one geofence event per monitored id, or a single event with the last location
     * (or without a location) when no ids are given.
     * @param context context
     * @param eventType type of event (ENTER/EXIT/START/END)
     * @param monitoredType  type of geofence (PLACE/REGION/BEACON)
     * @param monitoredIds  list of geofence ids which are being monitored
     * @param lastLocation last location identified
     */
    static void dispatchGeofenceEvents(Context context, GeofenceEvent.EventType eventType, GeofenceEvent.MonitoredType monitoredType, String[] monitoredIds, Location lastLocation)
    {
        context = context.getApplicationContext();

        List<GeofenceEvent> geofenceRequests = null;

        // With ids, each id gets its own event. Without ids, a single event carries the last
        // location, or null coordinates if none is known.
        if(monitoredIds != null && monitoredIds.length > 0)
        {
            geofenceRequests = new ArrayList<>(monitoredIds.length);
            for(String geofenceId : monitoredIds)
            {
                geofenceRequests.add(new GeofenceEvent(eventType, new Date(), monitoredType, geofenceId));
            }
        }
        else
        {
            geofenceRequests = new ArrayList<>(1);
            if(lastLocation != null)
            {
                geofenceRequests.add(new GeofenceEvent(eventType, new Date(), lastLocation.getLatitude(), lastLocation.getLongitude()));
            }
            else
            {
                geofenceRequests.add(new GeofenceEvent(eventType, new Date(), null, null));
            }
        }

        new GeofenceEventTask(context, geofenceRequests).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        //send a custom local broadcast (ENTER / EXIT /..)
        broadcastAction(context, eventType.getBroadcastAction(context));

        //notify advertiser
        showDiagnosticNotification(context, buildEventMessage(eventType, monitoredType, monitoredIds));
    }
    /****** END Geofence Utility functions ******************************************************************************************************************/

    static void broadcastAction(Context context, String action)
    {
        // Broadcasts are sent only in diagnostic mode, and never for a null or empty action.
        if(AdvAttributionSettings.isDiagnosticModeEnabled(context) && action != null && action.length() > 0)
        {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
        }
    }

    @SuppressWarnings("ResourceType")
    static void showDiagnosticNotification(Context context, String message)
    {
        // A title and a small icon are needed to build the notification, so apps without a label
        // resource or icon get none. A null message, as buildEventMessage can return, also skips
        // it.
        if(AdvAttributionSettings.isDiagnosticModeEnabled(context) && message != null && (context.getApplicationInfo().labelRes > 0) && context.getApplicationInfo().icon > 0)
        {
            // Use NotificationCompat.Builder to set up our notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationChannel channel = new NotificationChannel(DIAGNOSTIC_CHANNEL_ID, "Diagnostics", NotificationManager.IMPORTANCE_DEFAULT);
                ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, DIAGNOSTIC_CHANNEL_ID);

            //icon appears in device notification bar and right hand corner of notification
            builder.setContentTitle(context.getString(context.getApplicationInfo().labelRes));
            builder.setContentText(message);
            builder.setSmallIcon(context.getApplicationInfo().icon);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

            //get the notification manager serive
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            //intent which is fired when user taps the notification
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));

            //setting time
            long time = new Date().getTime();
            // Folds the 64-bit time into an int, so notifications posted in different milliseconds
            // get different ids and don't replace each other. For example, 0x100000005 gives 1 ^ 5
            // = 4.
            int notificationId = (int) ((time >>> 32) ^ time);

            //build and notify a notification
            Notification notification = builder.build();
            notification.flags |= (Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL);
            notification.defaults |= Notification.DEFAULT_LIGHTS;

            //this makes a sound when notification is made around once in every 5 seconds
            if((time - lastNotificationTime) > 5000)
            {
                // The window restarts only when a sounding notification is posted. Quieter ones in
                // between do not move it.
                lastNotificationTime = time;
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
            }

            //notify user
            notificationManager.notify(notificationId, notification);
        }
    }

    /**
     * Create event message based on incoming event type and gefences which were monitored
     * @param eventType type of event (ENTER/EXIT/START/END)
     * @param monitoredType  type of geofence (PLACE/REGION/BEACON)
     * @param geofenceIds  list of geofence ids which are being monitored
     * @return event message
     */
    private static String buildEventMessage(GeofenceEvent.EventType eventType, GeofenceEvent.MonitoredType monitoredType, String[] geofenceIds)
    {
        String message = null;

        // Returns null when the type or ids are missing, and for NOT_SUPPORTED, so the caller
        // shows no notification.
        if(monitoredType != null && geofenceIds != null)
        {
            switch (eventType)
            {
                case START:
                {
                    message = String.format("Start monitoring %1$s(s): %2$s", monitoredType.toString(), TextUtils.join(",", geofenceIds));
                }
                break;

                case END:
                {
                    message = String.format("End monitoring %1$s(s): %2$s", monitoredType.toString(), TextUtils.join(",", geofenceIds));
                }
                break;

                case ENTER:
                {
                    message = String.format("Entered %1$s(s): %2$s", monitoredType.toString(), TextUtils.join(",", geofenceIds));
                }
                break;

                case EXIT:
                {
                    message = String.format("Exited %1$s(s): %2$s", monitoredType.toString(), TextUtils.join(",", geofenceIds));
                }
                break;
            }
        }
        return message;
    }
}
