/*
 * Hosts the direct message thread list as an embedded activity. onCreate starts
 * DirectMessagesThreads in the local activity manager, shows its window as this activity's
 * content, and stores this instance in the static group field. Results delivered to this container
 * are passed on to the current embedded activity as a DirectMessagesThreads.
 */
package com.galvibex;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;

/**
 * DirectMessageGroup is activity to show Direct Message.
 */

public class DirectMessageGroup extends TimeLineActivityGroup {
	private ArrayList<View> history;
	private final String TAG = "DirectMessageGroup"; 
	public static DirectMessageGroup group;
	public static String extraUsername;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		history = new ArrayList<View>();
		
		group = this;
		Intent intent = new Intent(this, DirectMessagesThreads.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Window window = getLocalActivityManager().startActivity("ArchiveActivity", intent);
		View view = window.getDecorView();
		setContentView(view);
		
	}
	
	public void onResume(){
		super.onResume();
		Log.i(TAG, "::onResume");
	}
	
	protected void onActivityResult(int requestCode, int resultCode,  Intent data) {
		
	    Log.i(TAG, "TwidroydActivity.onActivityResult: " + requestCode + " / " + resultCode);
	    
        switch( requestCode ){
	    
			// Every request code takes the default branch, so all results are forwarded.
			default:
				((DirectMessagesThreads)getLocalActivityManager().getCurrentActivity()).onActivityResult(requestCode, resultCode, data);
	    		
	        break;
    }
        
	}
}
