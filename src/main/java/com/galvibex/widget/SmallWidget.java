/*
 * Drives the one-row home-screen widget by building a RemoteViews whose status, robot and search
 * areas launch the app's activities, and pushing it to all instances at once by ComponentName.
 * onUpdate and the receivers in this package call updateWidgetViews, and static fields hold the
 * last views and a busy flag. Enable and disable switch the component's enabled state, and
 * configuration changes drop the cached views.
 */
package com.galvibex.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.galvibex.R;
import com.galvibex.GalvibexClient;
import com.galvibex.SendTweet;

public class SmallWidget extends AppWidgetProvider {

	static RemoteViews remoteViews = null;
	static boolean updateInProgress = false;
	static SharedPreferences preferences;
	final static int layoutResId = R.layout.widget_4x1;
	final static int compactLayoutResId = R.layout.widget_4x1;

	static int scrollPosition = 0;
	private static final String tag ="SmallWidget";

	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) { 
		// Each system update resets the scroll position and ignores the given ids, since
		// updateWidgetViews refreshes every instance together.
		scrollPosition = 0; 
		SmallWidget.updateWidgetViews(context, appWidgetManager, 0);
	}



	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		Log.d(tag, "onDeleted");
	}

	@Override
	public void onEnabled(Context context) {
		Log.d(tag, "::onEnabled");
		updateInProgress = false;
		remoteViews = null;
		
		context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, SmallWidget.class),PackageManager.COMPONENT_ENABLED_STATE_ENABLED,PackageManager.DONT_KILL_APP);
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			final Bundle extras = intent.getExtras();
			// A missing id reads as 0 and is skipped, so onDeleted only runs for a nonzero widget
			// id.
			int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			if(appWidgetId != 0){
				this.onDeleted(context, new int[] {appWidgetId});
			}
		}else if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)){
			remoteViews = null;
			super.onReceive(context, intent);
		}
		else {
			super.onReceive(context, intent);
		}  
	}
	@Override
	public void onDisabled(Context context) {
		remoteViews = null;
		context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, SmallWidget.class),PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,PackageManager.DONT_KILL_APP);

	}

	static void updateWidgetViews(Context context,
			AppWidgetManager appWidgetManager, int theAppWidgetId) {

		// A call that arrives while the flag is set logs and returns without redrawing.
		if (updateInProgress) {
			// skip
			Log.i(tag, "receiver Running!");
		} else {
			updateInProgress = true;

			preferences = PreferenceManager.getDefaultSharedPreferences(context);


			remoteViews = new RemoteViews(context.getPackageName(), layoutResId);
			Intent openAppIntent;
			// On devices whose model name contains "HTC", tapping the status field opens the main
			// client with the tweet-box extra rather than SendTweet.
			if (Build.MODEL.contains("HTC")) {
				// The data URI carries the current uptime so each intent differs and its
				// PendingIntent is not matched to an older one.
				openAppIntent = new Intent(context, GalvibexClient.class)
						.putExtra("galvibex.open_tweet_box", true)
						.setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()));
				remoteViews.setOnClickPendingIntent(R.id.statusmessage, PendingIntent.getActivity(context, 0, openAppIntent, 0));
         	}  else {
				openAppIntent = new Intent(context, SendTweet.class);
				remoteViews.setOnClickPendingIntent(R.id.statusmessage, PendingIntent.getActivity(context, 0, openAppIntent, 0));				
         	}



			Intent timelineintent = new Intent(context, GalvibexClient.class).putExtra("TabName", "TAB_TIMELINE").setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()));
			Intent searchintent = new Intent(context, GalvibexClient.class).setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())).putExtra("TabName", "TAB_SEARCH");
			
			
			// Request codes 4 and 2 keep these PendingIntents apart from each other and from the
			// status intent's code 0.
			remoteViews.setOnClickPendingIntent(R.id.robot, PendingIntent.getActivity(context, 4, timelineintent, 0));
			remoteViews.setOnClickPendingIntent(R.id.search_button, PendingIntent.getActivity(context, 2, searchintent, 0));

			try {
				long time1 =System.currentTimeMillis();
				// Updating by ComponentName applies these views to every placed instance, which is
				// why theAppWidgetId is never read.
				appWidgetManager.updateAppWidget(new ComponentName(context, SmallWidget.class), remoteViews);
				long time2 =System.currentTimeMillis();
				Log.i("HomeScreen", "android.appwidget.AppWidgetManager.updateAppWidget "+(time2-time1)+"ms");
			} catch (Exception e) {
				// The flag is cleared again after the try block, so it ends false whether or not
				// the update throws.
				SmallWidget.updateInProgress = false;
				e.printStackTrace();
			}
			SmallWidget.updateInProgress = false;
		}
	}
}
