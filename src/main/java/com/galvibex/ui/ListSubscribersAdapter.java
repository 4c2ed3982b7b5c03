/*
 * Pages the subscribers of a Twitter list into the inherited users list on a background thread.
 * The page is taken before the thread starts, and one posted runnable appends the result only when
 * the fetch succeeded, then clears the busy flag and refreshes the list.
 */
package com.galvibex.ui;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.galvibex.R;
import com.galvibex.misc.TwitterApiWrapper;

import java.util.List;

/** The List of subscribers of a User list. */
public class ListSubscribersAdapter extends ListMembersAdapter {

	protected static final String TAG = "ListSubscribersAdapter";
	
	/**
	 * Declared again here, so it hides the parent's flag and this fillBuffer uses its own.
	 */
	boolean isFillBuffer = false;

	public ListSubscribersAdapter(Activity ctx, Handler handler, int fontSize,
			TwitterApiWrapper api, TwitterApiWrapper.TwitterList current_list, boolean invertcolors) {
		super(ctx, handler, fontSize, api, current_list, invertcolors);
	}
	
	@Override
	public void fillBuffer() {
		if(!isFillBuffer){
			isFillBuffer =true;
			// Read on the calling thread: 100 loaded users ask for page 1.
			final int page = users.size()/100;
			Thread t2 = new Thread(new Runnable() {
				public void run() {
					List<TwitterApiWrapper.User> fetched = null;
					try {
						List<TwitterApiWrapper.User> newusers = api.listSubscribers(current_list, page);
						fetched = newusers;
					} catch (Exception e) {
						Log.i(TAG,e.toString());
						hasMoreUsers = false;
						showError(R.string.alert_connection_failed);
					}

					final List<TwitterApiWrapper.User> result = fetched;
					mHandler.post(new Runnable() {
						public void run() {
							if (result != null) {
								users.addAll(result);
								// Fewer than 100 users ends paging.
								hasMoreUsers = result.size() > 99 ? true : false;
							}
							isFillBuffer =false;
							notifyDataSetChanged();
						}
					});
				}
			});
			t2.start();			
		}
	}

}
