/*
 * Loads preferences and the stored account on a background thread when a broadcast arrives (its
 * log names BOOT_COMPLETED), then on the main thread schedules a repeating alarm that starts
 * BackgroundService. The receiver and its inner task share the prefs and account fields:
 * doInBackground fills them and onPostExecute reads them, so scheduling depends on the background
 * step having run first. When the preferences ask for it, an ongoing notification is also posted
 * that opens GalvibexClient with a force-refresh extra. Any exception during scheduling is only
 * logged.
 */
package com.torviren;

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

import com.torviren.misc.TwitterAccount;
import com.torviren.misc.TwitterApiPlus;

public class BootService extends BroadcastReceiver 
   {
	public GalvibexPreferences prefs;
	TwitterAccount account;
		
	protected PendingIntent mAlarmSender;
	final String TAG = "TwidroydBootService";
	
	public void onReceive(Context context, Intent intent) 
      {     
		// The database and preference reads run off the receiver's thread, and onReceive returns
		// right after starting the task.
		new InitTask().execute(context);
		Log.i(TAG, "::onReceive android.intent.action.BOOT_COMPLETED finished");
    	}
	
	private class InitTask extends AsyncTask<Context,Void,Context>{
		@Override
		protected Context doInBackground(Context... params) {
			prefs = new GalvibexPreferences(params[0]);
			account = new TwitterAccount(TwitterApiPlus.getDB(params[0]));
			return params[0];
		}

		protected void onPreExecute(){
			// do nothing yet *******
		};

		@Override protected void onPostExecute(Context ctx){
		if(prefs.isEnableStartAtBootTime() && prefs.isEnableBackgroundNotifications()){
		try
	   {
	    	mAlarmSender = PendingIntent.getService(ctx,0, new Intent(ctx, BackgroundService.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
    		// The first alarm fires a third of the update interval (minutes, integer division)
    		// after now. An interval of 30 gives 30/3 = 10 minutes, or 600000 ms. Any interval
    		// under 3 gives an immediate first run.
    		long firstTime = SystemClock.elapsedRealtime() + (prefs.getUpdateInterval()/3)*1000*60;
    		
    		// Scheduling also needs stored credentials and an interval below 10000 minutes, on top
    		// of the two preference flags checked above.
    		if(account.has_credentials() && prefs.isEnableBackgroundNotifications() && prefs.isEnableStartAtBootTime() && prefs.getUpdateInterval() < 10000 ) {
	    		Log.i(TAG, "::onReceive ++++++++++++++ Launching Galvibex Service - interval: " + prefs.getUpdateInterval() + " +++++++++++++" );
	    		AlarmManager am = (AlarmManager)ctx.getSystemService(ctx.ALARM_SERVICE);
	    		am.setInexactRepeating(2, firstTime, prefs.getUpdateInterval()*1000*60, mAlarmSender);
	             	 
	             	 if( prefs != null && prefs.isShow_notification_icon() ){
	             		 
	                   	// The PendingIntent to launch our activity if the user selects this notification
	             		
                   	 PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, new Intent(ctx, GalvibexClient.class).putExtra("forcerefresh", true).addFlags(Intent.FLAG_FROM_BACKGROUND), 0);
		        		
                   	// Set the info for the views that show in the notification panel.
             		NotificationManager mNM = (NotificationManager)ctx.getSystemService(ctx.NOTIFICATION_SERVICE);
                   	Notification notification = new Notification(R.drawable.icon_statusbar_i, null, System.currentTimeMillis());
                   	notification.setLatestEventInfo(ctx, ctx.getText(R.string.galvibex_service_label), null, contentIntent);
                   	// These flags keep the notification from being swiped away or cleared by the
                   	// user.
                   	notification.flags =  Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
                   	mNM.notify(R.string.info_new_tweets, notification);
	             	 }
	             	 
    		} else {
    			Log.i(TAG, "++++++++++ Galvibex Background Notifications ***DISABLED*** +++++++++++" + "");
	             }
	   }
	   catch(Exception e)
	   {
		   Log.i(TAG, "::onReceive ++++++++++++++ Galvibex Service start failed. +++++++++++++++ " + e.toString());
	   }
		}
		}
		
	   }
}
