/*
 * Reacts to a broadcast (logged as boot completed) by loading preferences and the stored account
 * on a background thread, then, back on the main thread, scheduling a repeating wakeup alarm that
 * starts BackgroundService and optionally posting an ongoing status-bar notification. The fields
 * prefs and account are written in doInBackground and read in onPostExecute, so scheduling relies
 * on that load having finished first. Any exception thrown while scheduling is caught and only
 * logged.
 */
package com.galvibex;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterApiPlus;

public class BootService extends BroadcastReceiver {
	final String TAG = "TwidroydBootService";
	public GalvibexPreferences prefs;
	TwitterAccount account;
	protected PendingIntent mAlarmSender;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The receiver returns as soon as the task is queued, so the log line below runs before
		// loading finishes.
		new InitTask().execute(context);
		Log.i(TAG,"::onReceive android.intent.action.BOOT_COMPLETED finished");
	}
	private class InitTask extends AsyncTask<Context, Void, Context> {     
		@Override
		protected Context doInBackground(Context... ctx) {
			prefs = new GalvibexPreferences(ctx[0]);
			account = new TwitterAccount(TwitterApiPlus.getDB(ctx[0]));
			return ctx[0];
		}
		@Override
		protected void onPreExecute() {       
		}
		@Override
		protected void onPostExecute(Context ctx) {
			if (prefs.isEnableStartAtBootTime() && prefs.isEnableBackgroundNotifications())
			{
				try{
					mAlarmSender = PendingIntent.getService(ctx, 0, new Intent(ctx, BackgroundService.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
					// The first alarm fires after a third of the update interval, which is treated
					// as minutes: an interval of 30 gives 30 / 3 = 10 minutes, 600000 ms after now
					// on the elapsed-time clock.
					long firstTime = SystemClock.elapsedRealtime()+(long) ((prefs.getUpdateInterval() / 3 ) * 1000 * 60);

					// Scheduling also needs stored credentials and an interval below 10000;
					// otherwise only the disabled message is logged and no alarm is set.
					if (account.has_credentials() && prefs.isEnableBackgroundNotifications() && prefs.isEnableStartAtBootTime() && prefs.getUpdateInterval() < 10000)
					{
						Log.i(TAG,"::onReceive ++++++++++++++ Launching Galvibex Service - interval: " + prefs.getUpdateInterval() + " +++++++++++++");
						AlarmManager am=(AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
						// The repeat period uses the same minute-to-millisecond conversion, so 30
						// gives 1800000 ms, and inexact repeating lets the system batch the
						// wakeups.
						am.setInexactRepeating(
								AlarmManager.ELAPSED_REALTIME_WAKEUP,
								firstTime, prefs.getUpdateInterval() * 1000 * 60, mAlarmSender);
						// Display a notification in the status bar
						if (prefs != null)
						{
							if (prefs.isShow_notification_icon())
							{// Get the Notification Manager.
								// Tapping the notification opens GalvibexClient with the
								// forcerefresh extra set to true.
								PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, new Intent(ctx, GalvibexClient.class).putExtra("forcerefresh", true).addFlags(Intent.FLAG_FROM_BACKGROUND), 0);
								NotificationManager mNM = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
								Notification notification = new Notification(R.drawable.icon_statusbar_i, null, System.currentTimeMillis());
								notification.setLatestEventInfo(ctx, ctx.getText(R.string.galvibex_service_label), null, contentIntent);
								// These flags keep the icon in the status bar until the app
								// cancels it, which needs the same id, R.string.info_new_tweets,
								// passed to notify below.
								notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
								// Send the notification.
								mNM.notify(R.string.info_new_tweets, notification);
							}
						}
					}else{
						Log.i(TAG,"++++++++++ Galvibex Background Notifications ***DISABLED*** +++++++++++");
					}
				}catch(Exception e){
					Log.i(TAG,"::onReceive ++++++++++++++ Galvibex Service start failed. +++++++++++++++ " + e.toString());
				}
			}
		}
	}
}
