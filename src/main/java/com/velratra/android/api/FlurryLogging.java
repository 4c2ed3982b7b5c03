/*
 * Sends analytics through FlurryAgent. Each tracking call starts a new thread so the caller never
 * waits on the library, and event names join category and action with "/". startSession sets
 * low-power, coarse location criteria with location reporting off before opening a session, and
 * endSession closes it for the given context.
 */
package com.velratra.android.api;

import android.content.Context;
import android.location.Criteria;

import com.flurry.android.FlurryAgent;
import com.velratra.android.transport.HttpTransport;

public class FlurryLogging {
	
	/**
	 * Logs the page name as an event, then counts a page view.
	 */
	public static void trackPageView(final String page) {
		// track page view
        new Thread(new Runnable() {
            public void run() {
                FlurryAgent.onEvent(page);
                FlurryAgent.onPageView();
            }
        }).start();
	}
	
	// track event with category & action
	public static void trackEvent(final String category,final String action) {
		
		new Thread(new Runnable() {
            public void run() {
            	FlurryAgent.onEvent(category + "/" + action);
            }
        }).start();
	}
	
	// track event with category & action
	public static void trackEvent(final String category,final String action,final String opt_value) {
		
		new Thread(new Runnable() {
            public void run() {
            	// For example "share", "link", "x" logs event "share/link" with the map {value=x}.
            	FlurryAgent.onEvent(category + "/" + action, HttpTransport.asMap("value", opt_value));
            }
        }).start();
	}
	
	// track event with category & action
	public static void trackEvent(final String category,final String action,final String opt_value1,final String opt_value2) {
		
		new Thread(new Runnable() {
            public void run() {
            	FlurryAgent.onEvent(category + "/" + action, HttpTransport.asMap("value1", opt_value1,"value2",opt_value2));
            }
        }).start();
	}
	
	public static void startSession(final Context context, final String flurryEventKey) {
		// Set before onStartSession so the settings apply to the session being started.
		FlurryAgent.setReportLocation(false);
		Criteria liteCriteria = new Criteria();
		liteCriteria.setPowerRequirement(Criteria.POWER_LOW);
		liteCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
		FlurryAgent.setLocationCriteria(liteCriteria);
		FlurryAgent.onStartSession(context, flurryEventKey);
	}
	
	public static void endSession(final Context context) {
		FlurryAgent.onEndSession(context);
	}
	
}
