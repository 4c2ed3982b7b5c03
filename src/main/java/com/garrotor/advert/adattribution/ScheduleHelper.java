/*
 * Schedules one-shot wakeup alarms that deliver a broadcast with a given action, and optionally
 * one string extra, to VerveSupportReceiver, and cancels them. scheduleEvent returns the
 * PendingIntent it registered, and callers pass it back to the next scheduleEvent or to
 * cancelEvent so that the earlier alarm is dropped. The request codes below name the alarm slots.
 */
package com.garrotor.advert.adattribution;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import androidx.annotation.Nullable;
import android.text.TextUtils;

/**
 * this class is meant to be used as a scheduler for different events
 */
public class ScheduleHelper
{
    /* region request code definition */
    public static final int DEF_SETTINGS_REQUEST_CODE = 10000;
    public static final int COLLECT_BASE_REQUEST_CODE = 10000;
    /**
     * Each code serves as requestCode for PendingIntent.getBroadcast, so a code plus an action
     * matches one PendingIntent, and scheduling it again replaces the alarm set under it.
     */
    public static final int DEF_DEVICE_REQUEST_CODE = 10001;
    public static final int DEF_BATTERY_REQUEST_CODE = 10002;
    public static final int DEF_LOCATION_REQUEST_CODE = 10003;
    public static final int DEF_PROCESSES_REQUEST_CODE = 10004;
    public static final int DEF_HEADING_REQUEST_CODE = 10005;
    public static final int DEF_GIMBAL_REQUEST_CODE = 10006;
    public static final int DEF_GOOGLE_HANDLER_REQUEST_CODE = 20000;
    public static final int DEF_ALTERNATIVE_HANDLER_REQUEST_CODE = 20001;
    public static final int DEF_GEOFENCE_QUERY_REQUEST_CODE = 50000;
    public static final int DEF_GEOFENCE_SORT_REQUEST_CODE = 50001;
    public static final int DEF_GEOFENCE_DISPATCH_EVENTS_REQUEST_CODE = 50002;
    public static final int DEF_DELIVER_REQUEST_CODE = 30000;
    public static final int DEF_CONFIGURATION_REQUEST_CODE = 40000;
    /* endregion */

    public static PendingIntent scheduleEvent(Context context, PendingIntent pendingIntent, long delay, String action, int requestCode, @Nullable String extraName, @Nullable String extraValue)
    {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        //try to cancel any previously scheduled event
        if(pendingIntent != null)
        {
            // Cancelling first drops the alarm behind the PendingIntent the caller held, even when
            // the new alarm uses another action or code.
            alarmManager.cancel(pendingIntent);
        }

        //now schedule a new event
        Intent intent = new Intent(context, VerveSupportReceiver.class);
        intent.setAction(action);
        // The extra is added only when both name and value are non-empty; otherwise the broadcast
        // carries just the action.
        if(!TextUtils.isEmpty(extraName) && !TextUtils.isEmpty(extraValue))
        {
            intent.putExtra(extraName, extraValue);
        }
        // With FLAG_UPDATE_CURRENT, an existing PendingIntent with the same request code and action is
        // returned with its extras replaced by the new ones. Extras take no part in that match.
        pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Elapsed realtime counts from boot and ignores wall-clock changes; with elapsedRealtime
        // 5,000,000 and a delay of 60,000, the alarm fires at 5,060,000 and wakes the device if it
        // is asleep.
        final long triggerAtTimeInMillis = SystemClock.elapsedRealtime() + delay;

        // From KitKat on, set may batch and deliver alarms late, so setExact keeps the requested
        // time.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTimeInMillis, pendingIntent);
        }
        else
        {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTimeInMillis, pendingIntent);
        }
        return pendingIntent;
    }

    public static PendingIntent scheduleEvent(Context context, PendingIntent pendingIntent, long delay, String action, int requestCode)
    {
        // Same as the full method, but the broadcast carries no extra.
        return scheduleEvent(context, pendingIntent, delay, action, requestCode, null, null);
    }

    public static void cancelEvent(Context context, PendingIntent pendingIntent)
    {
        // A null PendingIntent means nothing was scheduled, so the call does nothing.
        if(pendingIntent != null)
        {
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }
    }
}
