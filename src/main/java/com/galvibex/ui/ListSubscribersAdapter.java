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
	 * This field hides the parent's flag, so this class's guard is independent of it.
	 */
	boolean isFillBuffer = false;

	public ListSubscribersAdapter(Activity ctx, Handler handler, int fontSize,
			TwitterApiWrapper api, TwitterApiWrapper.TwitterList current_list, boolean invertcolors) {
		super(ctx, handler, fontSize, api, current_list, invertcolors);
	}
	
	@Override
	public void fillBuffer() {
		// Same paging as the members list, using listSubscribers. The flag blocks a second fetch
		// while one runs.
		if(!isFillBuffer){
			isFillBuffer =true;
			Thread t2 = new Thread(new Runnable() {
				public void run() {
					try {
						List<TwitterApiWrapper.User> newusers = api.listSubscribers(current_list, users.size()/100);
						users.addAll(newusers);
						// A page shorter than 100 marks the last one. On error, paging stops and a
						// dialog is posted.
						hasMoreUsers = newusers.size() > 99 ? true : false;
					} catch (Exception e) {
						Log.i(TAG,e.toString());
						hasMoreUsers = false;
						showError(R.string.alert_connection_failed);
					}finally{isFillBuffer =false;}

					mHandler.post(new Runnable() {
						public void run() {
							notifyDataSetChanged();
						}
					});
				}
			});
			t2.start();			
		}
	}

}
