/*
 * Handles the "galvibex.broadcast" action by redrawing the full-screen, medium and small widgets
 * through their static update methods, each given widget id 0; other actions are ignored.
 */
package com.galvibex.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class QuickTweetBroadcastReceiver  extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("galvibex.broadcast")){
			AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
			FullScreenWidget.updateWidget(context, widgetManager, 0);
			MediumWidget.updateWidget(context, widgetManager, 0);
			SmallWidget.updateWidgetViews(context, widgetManager,0);
		}
	}
	
	
}
