/*
 * Hosts child activities and passes tweet-box toggling, refresh and key presses on to the current
 * child. On creation it stores the application in a static field shared by all instances.
 */
package com.galvibex;

import android.app.ActivityGroup;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

public class TimeLineActivityGroup extends ActivityGroup {
	
	protected static UberSocialApplication application;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (UberSocialApplication) getApplication();
	}
	
	/**
	 * The current child activity must be an UberSocialActivity, or the cast throws.
	 */
	public void toggleTweetbox(){
		((UberSocialActivity)getCurrentActivity()).toggleTweetbox();		 
	}
	
	public void updateTweets(){
		((UberSocialActivity)getCurrentActivity()).updateTweets();		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		Log.i("TimeLineActivityGroup", "::onKeyDown");
		// Whether the key counts as handled is decided only by the current child activity.
		return getCurrentActivity().onKeyDown(keyCode, event);
	}
}
