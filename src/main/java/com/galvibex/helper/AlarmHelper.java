/*
 * Schedules one-shot alarms through AlarmManager. restartApp uses this to relaunch the main
 * activity half a second later in a fresh task.
 */
package com.galvibex.helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.galvibex.GalvibexClient;

public class AlarmHelper {
    public static void restartApp(Context context) {
        Intent intent = new Intent(context, GalvibexClient.class);
        // NEW_TASK with CLEAR_TASK makes the relaunch start from an empty task instead of on top
        // of existing activities.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls reuse one PendingIntent,
        // refreshing its extras instead of creating new alarms.
        PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        set(context, AlarmManager.RTC, System.currentTimeMillis() + 500, pendingIntent);
    }

    public static void set(Context context, int type, long triggerAtMillis, PendingIntent operation) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Before API 23 a plain set is used; from then on setAndAllowWhileIdle lets the alarm fire
        // even when the device is in Doze idle mode.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            am.set(type, triggerAtMillis, operation);
        } else {
            am.setAndAllowWhileIdle(type, triggerAtMillis, operation);
        }
    }
}
