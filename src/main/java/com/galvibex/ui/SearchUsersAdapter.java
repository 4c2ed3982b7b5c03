/*
 * Pages through user search results for username, twenty at a time, on a background thread.
 * fillBuffer fetches the next page and posts the append and the refresh to the handler, which also
 * clears the loading flag.
 */
package com.galvibex.ui;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.galvibex.R;
import com.galvibex.misc.TwitterApiWrapper;

import java.util.List;

public class SearchUsersAdapter extends FollowersAdapter {
    protected static final String TAG = "SearchUsersAdapter";
	boolean isFillBuffer=false;

    public SearchUsersAdapter(Activity ctx, Handler handler,int fontSize,
    							TwitterApiWrapper api, String username, boolean invertColors) {
        super(ctx, handler, fontSize, api, username, invertColors);
    }

    public void fillBuffer() {
		if(!isFillBuffer) {
			// Set before the thread starts and cleared by the posted refresh, so repeated calls
			// ignore requests while a load is running.
			isFillBuffer=true;
		    Thread thread = new Thread(new Runnable() {
		        public void run() {
		        	try {
		          		// The page number is the count of loaded users divided by 20 in integer
		          		// division, so 40 users and 45 users both ask for page 2.
		          		final List<TwitterApiWrapper.User> newusers = api.getSearchUsers(users.size() / 20, username);
		            	mHandler.post(new Runnable() {
		            		public void run() {
		            			users.addAll(newusers);
		            			// A full page of 20 or more means another may follow; 19 or fewer
		            			// ends paging.
		            			hasMoreUsers = newusers.size() > 19;
		            		}
		            	});
		        	}
		        	catch(Exception e) {
		           		Log.i(TAG, ">>>" + e.toString());
		        		hasMoreUsers = false;
		        		// A non-array response is shown as over capacity and any other failure as
		        		// a connection error; paging stops either way.
		        		if(e.toString().contains("A JSONArray text must start with '['")) {
		        			Log.i(TAG, "Too many tweets detected!");
		        			
		        			showError(R.string.alert_over_capacity);
		        		} else {              
		        			showError(R.string.alert_connection_failed);
		        		}
		        	}
		            mHandler.post(new Runnable() {
		                public void run() {
		                    isFillBuffer = false;
		                    notifyDataSetChanged();
		                }
		            });
		        }
		    });
		    thread.start();
		}
    }
}
