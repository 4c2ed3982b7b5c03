/*
 * User search adapter that asks the API, in a single request, for users near the given location.
 * fillBuffer loads on a background thread and posts the list update to the handler. After any load
 * hasMoreUsers is false, so no further pages follow.
 */
package com.galvibex.ui;

import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.galvibex.R;
import com.galvibex.GalvibexActivity;
import com.galvibex.misc.TwitterApiWrapper;

import java.util.List;

// User search that also passes the current location
public class SearchTweetUpAdapter extends SearchUsersAdapter {
    protected static final String TAG = "SearchTweetUpAdapter";
    /**
     * Passed unchanged to searchTweetUp on every load.
     */
    Location current_location = null;
	boolean isFillBuffer=false;

    public SearchTweetUpAdapter(GalvibexActivity ctx, Handler handler,int fontSize, TwitterApiWrapper api, String username, boolean invertColors, Location current_location) {
        super(ctx, handler, fontSize, api, username, invertColors);
        this.current_location = current_location;
    }

    public void fillBuffer() {
		// The flag blocks a second load while one runs. The posted refresh resets it on both
		// success and failure.
		if(!isFillBuffer) {
			isFillBuffer=true;
	        Thread thread = new Thread(new Runnable() {
	            public void run() {
	            	try {
	              		// Always page 0, and the result is appended to the existing users rather
	              		// than replacing them.
	              		final List<TwitterApiWrapper.User> newusers = api.searchTweetUp(username, current_location, 0);
	                	mHandler.post(new Runnable() {
	                	    public void run() {
	                	        users.addAll(newusers);
	                	        hasMoreUsers = false;
	                	    }
	                	});
	            	}
	            	catch(Exception e) {
	               		Log.i(TAG, ">>>" + e.toString());
	            		// A response that is not a JSON array counts as over capacity; any other
	            		// failure is reported as a failed connection. In both cases dialog 1 is
	            		// then posted to the handler.
	            		if(e.toString().contains("A JSONArray text must start with '['")) {
	            			Log.i(TAG, "Too many tweets detected!");
	            			
	            			ctx.setPopUpMessage(ctx.getText(R.string.alert_over_capacity).toString());
	            		} else {              
	            			ctx.setPopUpMessage(ctx.getText(R.string.alert_connection_failed).toString());
	            		}
	            		
	            		hasMoreUsers = false;
	
	                    mHandler.post(new Runnable() {
	                        public void run() {
	                        	ctx.myShowDialog(1);
	                        }
	                    });                
	            	}
	                // Posted after the success or error post, so the handler runs that one first,
	                // then clears the flag and refreshes the list.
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
