/*
 * Turns Gimbal reports into signals for the app. Start, stop and not-supported reports send a
 * local broadcast and a diagnostic notification. Enter and exit reports for beacons and places
 * each become one GeofenceEvent, which a GeofenceEventTask handles on the thread-pool executor.
 * Every public method is static and switches to the application context before use. describeEvent
 * builds the notification text, and SupportServiceUtils shows it only when it is not null.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The class is meant to be used as an entry point of all Gimbal related events.
 * - Receive various Gimbal initialisation success and failure messages
 * - Receive various Gimbal detected events
 */
public class GimbalEventHandler
{
    /**
     * ACTION for Gimbal monitoring events
     */
    public final static String ACTION_GIMBAL_START = "GIMBAL_START";
    public final static String ACTION_GIMBAL_STOP = "GIMBAL_STOP";
    /**
     * Sent through LocalBroadcastManager by reportStartEvent, reportEndEvent and
     * reportDeviceNotSupported, so only receivers registered in this process get them.
     */
    public final static String ACTION_GIMBAL_STARTED = "GIMBAL_STARTED";
    public final static String ACTION_GIMBAL_STOPPED = "GIMBAL_STOPPED";
    public final static String ACTION_GIMBAL_NOT_SUPPORTED = "GIMBAL_NOT_SUPPORTED";

    /**
     * Used as the type of each Gimbal GeofenceEvent and in the start, end, enter and exit
     * notification texts.
     */
    private final static String GIMBAL_TYPE = "gimbal";

    /********************************* START/STOP Events *********************************************************/

    public static void reportStartEvent(Context context)
    {
        // A start report sends neither the broadcast nor the notification while the support
        // service is not running; end and not-supported reports have no such check.
        if(VerveSupportService.isRunning())
        {
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent(ACTION_GIMBAL_STARTED));
            SupportServiceUtils.showDiagnosticNotification(context.getApplicationContext(), describeEvent(null, GeofenceEvent.EventType.START, null));
        }
    }

    public static void reportEndEvent(Context context)
    {
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent(ACTION_GIMBAL_STOPPED));
        SupportServiceUtils.showDiagnosticNotification(context.getApplicationContext(), describeEvent(null, GeofenceEvent.EventType.END, null));
    }

    public static void reportDeviceNotSupported(Context context)
    {
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent(ACTION_GIMBAL_NOT_SUPPORTED));
        SupportServiceUtils.showDiagnosticNotification(context.getApplicationContext(), describeEvent(null, GeofenceEvent.EventType.NOT_SUPPORTED, null));
    }

    /********************************* ENTER/EXIT Events *********************************************************/

    public static void reportEnterEvent(Context context, String id, String name, long timeInMillis)
    {
        reportEvent(context, GeofenceEvent.EventType.ENTER, id, name, GeofenceEvent.MonitoredType.BEACON, timeInMillis);
    }

    public static void reportExitEvent(Context context, String id, String name, long timeInMillis)
    {
        reportEvent(context, GeofenceEvent.EventType.EXIT, id, name, GeofenceEvent.MonitoredType.BEACON, timeInMillis);
    }

    private static void reportEvent(Context context, GeofenceEvent.EventType eventType, String id, String name, GeofenceEvent.MonitoredType monitoredType, long timeInMillis)
    {
        // Validation runs before any work, so a null or empty id or name throws and nothing is
        // queued or shown.
        if(id == null || id.length() == 0)
        {
            throw new IllegalArgumentException("invalid id");
        }
        if(name == null || name.length() == 0)
        {
            throw new IllegalArgumentException("invalid name");
        }

        // From here on, the background task and the notification get the application context
        // rather than the caller's context.
        context = context.getApplicationContext();

        List<GeofenceEvent> geofenceEvents = new ArrayList<>(1);
        // -1 means the event happened now
        Date dateTime = (timeInMillis != -1) ? new Date(timeInMillis) : new Date();
        geofenceEvents.add(new GeofenceEvent(eventType, dateTime, name, GIMBAL_TYPE, monitoredType, id));
        // GeofenceEventTask handles the event off the calling thread; the thread-pool executor
        // lets it run alongside other AsyncTasks rather than queueing behind them on the default
        // serial executor.
        new GeofenceEventTask(context, geofenceEvents).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        SupportServiceUtils.showDiagnosticNotification(context, describeEvent(monitoredType, eventType, id));
    }

    public static void reportPlaceEnterEvent(Context context, String id, String placeName)
    {
        // Place reports carry no time, so -1 makes reportEvent stamp them with the current time.
        reportEvent(context, GeofenceEvent.EventType.ENTER, id, placeName, GeofenceEvent.MonitoredType.PLACE, -1);
    }

    public static void reportPlaceExitEvent(Context context, String id, String placeName)
    {
        reportEvent(context, GeofenceEvent.EventType.EXIT, id, placeName, GeofenceEvent.MonitoredType.PLACE, -1);
    }

    private static String describeEvent(GeofenceEvent.MonitoredType monitoredType, GeofenceEvent.EventType eventType, String id)
    {
        String message = null;
        // START, END and NOT_SUPPORTED ignore monitoredType and id, which their callers pass as
        // null; for ENTER with id "b1" the text is "Entered ", then the monitored type, then "
        // gimbal: b1". Any other event type leaves message null, and showDiagnosticNotification
        // then shows nothing.
        switch (eventType)
        {
            case START:
            {
                message = String.format("Start monitoring %1$s beacons", GIMBAL_TYPE);
            }
            break;

            case NOT_SUPPORTED:
            {
                message = String.format("Gimbal is not supported on this device");
            }
            break;

            case END:
            {
                message = String.format("End monitoring %1$s beacons", GIMBAL_TYPE);
            }
            break;

            case ENTER:
            {
                message = String.format("Entered %1$s %2$s: %3$s", monitoredType, GIMBAL_TYPE, id);
            }
            break;

            case EXIT:
            {
                message = String.format("Exited %1$s %2$s: %3$s", monitoredType, GIMBAL_TYPE, id);
            }
            break;
        }
        return message;
    }
}
