/*
 * Handles the boot broadcast by loading preferences and the account in an InitTask. Then, in
 * onPostExecute, it either runs a StreamingServiceRunner or schedules a repeating alarm that
 * broadcasts the background action to ServiceActionReceiver, optionally with an ongoing status-bar
 * notification. The task writes the outer fields prefs and account, and onPostExecute reads them,
 * so doInBackground has to finish first. Any earlier alarm and leftover notifications are cleared
 * before a new alarm is set. The broadcast kept open with goAsync is finished at the end whether
 * or not setup succeeded.
 */
package com.galvibex.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.galvibex.R;
import com.galvibex.GalvibexClient;
import com.galvibex.UberSocialApplication;
import com.galvibex.broadcast.ServiceActionReceiver;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.helper.NotificationHelper;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.model.twitter.TwitterAccount;
import com.solronex.async.AsyncTask;

public class BootService extends BroadcastReceiver {
    final String logTag = "TwidroydBootService";
    /**
     * Null until InitTask.doInBackground fills it; onPostExecute relies on that order.
     */
    public UberSocialPreferences prefs;
    /**
     * Read from the database only to check has_credentials before the alarm is scheduled.
     */
    TwitterAccount account;
    /**
     * Built with request code 0, ServiceActionReceiver and the same action as in
     * stopBackgroundService, so the cancel there matches this alarm.
     */
    protected PendingIntent alarmPendingIntent;
    /**
     * Set only when the streaming branch is chosen; the alarm branch leaves it untouched.
     */
    StreamingServiceRunner streamingRunner;

    public BootService() {}

    @Override
    public void onReceive(Context context,  Intent intent) {
        Log.i(logTag, "::onReceive android.intent.action.BOOT_COMPLETED started");
        // Preference and database loading run in the task, and onReceive returns as soon as the
        // task is started; the task holds the broadcast open (goAsync) until it has finished.
        new InitTask().execute(new Context[]{context});
        Log.i(logTag, "::onReceive android.intent.action.BOOT_COMPLETED finished");
    }

    private class InitTask extends AsyncTask<Context, Void, Context> {
        private NotificationCompat.Builder mBuilder;
        // Taken while onReceive creates the task, so that the process is kept until
        // onPostExecute has set the alarm or started streaming.
        private final PendingResult pendingResult = goAsync();

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Context doInBackground(Context... context) {
            prefs = new UberSocialPreferences(context[0]);
            account = new TwitterAccount(TwitterApiPlus.getInstance().getDB());
            return context[0];
        }

        @Override
        protected void onPostExecute(Context context) {

            // With either start-at-boot or background notifications off, nothing is scheduled and
            // only the broadcast is finished.
            if (prefs.isEnableStartAtBootTime() && prefs.isEnableBackgroundNotifications()) {
                try {
                    // cancel current alarm first
                    stopBackgroundService();
                    Context appContext = UberSocialApplication.getApp().getApplicationContext();
                    alarmPendingIntent = PendingIntent.getBroadcast(appContext, 0, new Intent(appContext, ServiceActionReceiver.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setAction("ubersocial.broadcast.service.Background"), PendingIntent.FLAG_MUTABLE);

                    // Check if streaming should be enabled.
                    Log.i(logTag, "::onReceive ++++++++++++++ isBgStreamingEnabled: "+prefs.isBgStreamingEnabled()+" +++++++++++++");
                    // Streaming takes the place of the alarm; the alarm is only set when streaming
                    // is retired or background streaming is off.
                    if (!prefs.isStreamingRetired() && prefs.isBgStreamingEnabled()) {

                        streamingRunner = new StreamingServiceRunner();
                        streamingRunner.run();
                    } else {
                            // The interval is in minutes and the first alarm fires after a third
                            // of it: an interval of 15 gives 15/3 = 5, so 300000 ms from now, on
                            // the elapsedRealtime clock that the alarm type below uses.
                            long firstTime = SystemClock.elapsedRealtime()  + 60*1000*(prefs.getUpdateInterval()/3);
                            // Without stored credentials, or with an interval of 10000 or more, no
                            // alarm is set and only a log line is written.
                            if (account.has_credentials() && prefs.isEnableBackgroundNotifications() && prefs.isEnableStartAtBootTime() && prefs.getUpdateInterval() < 10000)
                            {
                                Log.i(logTag,"::onReceive ++++++++++++++ Launching Galvibex Service - interval: "+ prefs.getUpdateInterval() +" +++++++++++++");
                                AlarmManager am = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
                                // Repeats every interval, e.g. 15 minutes = 900000 ms, and wakes
                                // the device when it fires.
                                am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, (long) (60*1000 * prefs.getUpdateInterval()),
                                        alarmPendingIntent);
                                //Display icon in event bar?
                                if(prefs != null && prefs.isShow_notification_icon()){

                                    // Tapping the notification opens GalvibexClient with
                                    // forcerefresh set.
                                    PendingIntent viewtweets = PendingIntent.getActivity(context, 0, new Intent(context,GalvibexClient.class).putExtra("forcerefresh", true).addFlags(Intent.FLAG_FROM_BACKGROUND),PendingIntent.FLAG_MUTABLE);

                                    if (mBuilder == null) {
                                        // Android 8 and later drop a notification without a channel; "groups"
                                        // is the app's quiet one, made when NotificationHelper is first used.
                                        mBuilder = new NotificationCompat.Builder(context, "groups");
                                    }
                                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                    mBuilder.setContentIntent(viewtweets).setContentText(context.getText(R.string.galvibex_service_label)).setSmallIcon(R.drawable.icon_statusbar_i).
                                            setWhen(System.currentTimeMillis()).setOngoing(true);
                                    // Uses R.string.info_new_tweets as the id, which
                                    // stopBackgroundService clears, so a later run removes this
                                    // ongoing notification before posting again.
                                    mNotificationManager.notify(R.string.info_new_tweets,mBuilder.build());
                                }
                            }
                            else{
                                Log.i(logTag,"++++++++++ Galvibex Background Notifications ***DISABLED*** +++++++++++");
                            }
                    }
                } catch (Exception e) {
                    // Any failure is only logged; the finish call after this block still runs.
                    Log.i(logTag,"::onReceive ++++++++++++++ Galvibex Service start failed. +++++++++++++++ "+ e.toString());
                }
            }
            // null when onReceive was called directly rather than by a broadcast
            if (pendingResult != null) pendingResult.finish();
        }

        /**
         * Rebuilds an intent that matches alarmPendingIntent, so cancel removes the alarm even
         * when this receiver instance never set it.
         */
        public void stopBackgroundService() {
            Context appContext = UberSocialApplication.getApp().getApplicationContext();
            PendingIntent sender = PendingIntent.getBroadcast(appContext, 0, new Intent(appContext, ServiceActionReceiver.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setAction("ubersocial.broadcast.service.Background"), PendingIntent.FLAG_MUTABLE);
            AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            am.cancel(sender);

            //------------------------------------------------------
            // clear any leftover notifications
            //------------------------------------------------------
            NotificationHelper.clearNotification(appContext,
                    new int[] {
                            R.string.info_new_directs,
                            R.string.info_new_mentions,
                            R.string.info_new_tweets
                    });
        }
    }

}
