package com.garrotor.advert.adattribution;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garrotor.advert.internal.WakeLockManager;

/**
 * Receives the SDK's alarms: scheduled location requests, handed to VerveSupportService under a
 * wake lock, and the local notifications an ad asked for.
 */
public class VerveSupportReceiver extends BroadcastReceiver
{
    public static final String ACTION_SHOW_NOTIFICATION = "show_local_notification";
    public static final String EXTRA_NOTIFICATION_TEXT = "notification_text";
    private static final String CHANNEL_ID = "verve_local_notifications";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (VerveSupportService.ACTION_LOCATION_REQUEST.equals(intent.getAction()))
        {
            int lockId = WakeLockManager.instance().acquireLock(context);
            Intent request = new Intent(context, VerveSupportService.class);
            request.setAction(VerveSupportService.ACTION_LOCATION_REQUEST);
            request.putExtra(VerveSupportService.EXTRA_LOCK_ID, lockId);
            if (!SupportServiceUtils.startSupportService(context, request))
            {
                WakeLockManager.instance().forceReleaseLock(lockId);
            }
        }
        else if (ACTION_SHOW_NOTIFICATION.equals(intent.getAction()))
        {
            String text = intent.getStringExtra(EXTRA_NOTIFICATION_TEXT);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Ads", NotificationManager.IMPORTANCE_DEFAULT));
            int icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.ic_dialog_info;
            Notification notification = new Notification.Builder(context, CHANNEL_ID)
                    .setSmallIcon(icon)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .build();
            manager.notify(text.hashCode(), notification);
        }
    }
}
