package com.galvibex.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.SafeJobIntentService;

import com.galvibex.broadcast.ServiceActionReceiver;
import com.galvibex.helper.AlarmHelper;
import com.galvibex.helper.MuteSyncHelper;

/**
 * Syncs the muted users of every account with the server in the background. It is enqueued after
 * each background check and by the mute broadcast, which MuteSyncHelper schedules by alarm when
 * a sync has to be retried later.
 */
public class MuteSyncService extends SafeJobIntentService {

    /**
     * JobIntentService needs the same job id for all work enqueued for this class, and the id must
     * not clash with other job ids in the app.
     */
    private static final int JOB_ID = 106;

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        MuteSyncHelper.syncMuteAccounts();
    }

    public static void enqueue(Context context) {
        JobIntentService.enqueueWork(context, MuteSyncService.class, JOB_ID, new Intent());
    }

    /**
     * Sets a one-shot alarm that sends the mute broadcast at the given wall-clock time. The same
     * request code and action replace an earlier pending retry instead of adding another one.
     */
    public static void schedule(Context context, long triggerAtMillis) {
        Intent intent = new Intent(context, ServiceActionReceiver.class).setAction(ServiceActionReceiver.MUTE_SERVICE_ACTION);
        PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmHelper.set(context, AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
    }
}
