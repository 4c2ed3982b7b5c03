/*
 * Reacts to scroll and mode-switch broadcasts by changing the static page and mode fields of the
 * full-screen and medium widgets, then redraws both and logs how long the redraw took. Scroll-down
 * has no upper bound, while scroll-up stops at page 0.
 */
package com.galvibex.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ScrollReceiver extends BroadcastReceiver {
	static final String logTag = "ScrollReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(logTag, "::onReceive");
		long time = System.currentTimeMillis();
		if (intent.getAction().equals("galvibex.widget.SCROLLDOWN")) {
			FullScreenWidget.page++;
			MediumWidget.page++;
		}
		if (intent.getAction().equals("galvibex.widget.SCROLLUP")) {
			if (FullScreenWidget.page > 0) {
				FullScreenWidget.page--;
			}
			if (MediumWidget.page > 0) {
				MediumWidget.page--;
			}
			// Runs whenever the medium page ends at 0 after scroll-up, including when it was
			// already 0; the list is cleared while holding the list's own monitor.
			if (MediumWidget.page == 0) {
				synchronized (MediumWidget.tweets) {
					MediumWidget.tweets.clear();
				}
			}
		}
		// mode values: 0 = tweets, 1 = mentions, 2 = direct messages
		if (intent.getAction().equals("galvibex.widget.MODE_TWEETS")) {
			// Each mode switch sets the mode, restarts at page 0 and nulls the cached views field;
			// the same three steps repeat for each mode action.
			FullScreenWidget.mode = FullScreenWidget.MODE_TWEETS;
			FullScreenWidget.page = 0;
			FullScreenWidget.views = null;
		}
		if (intent.getAction().equals("galvibex.widget.MODE_MENTIONS")) {
			FullScreenWidget.mode = FullScreenWidget.MODE_MENTIONS;
			FullScreenWidget.page = 0;
			FullScreenWidget.views = null;
		}
		if (intent.getAction().equals("galvibex.widget.MODE_DIRECTS")) {
			FullScreenWidget.mode = FullScreenWidget.MODE_DIRECTS;
			FullScreenWidget.page = 0;
			FullScreenWidget.views = null;
		}

		// The redraw runs for every action received, including ones that matched none of the
		// checks above.
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		MediumWidget.updateWidget(context, mgr, 0);
		FullScreenWidget.updateWidget(context, mgr, 0);
		long time2 = System.currentTimeMillis();
		Log.i(logTag, "Update took: "+(time2-time)+"ms");
	}
}
