/*
 * Loads members of a Twitter list page by page into the inherited users list. fillBuffer fetches
 * on a new thread and posts the append to the handler; a page of 100 or more users keeps
 * hasMoreUsers true. A second posted runnable clears the busy flag and refreshes the list after
 * success or failure.
 */
package com.galvibex.ui;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.galvibex.R;
import com.galvibex.misc.TwitterApiWrapper;

import java.util.List;

public class ListMembersAdapter extends FollowersAdapter {

	protected static final String TAG = "ListMembersAdapter";
	TwitterApiWrapper.TwitterList current_list;
	boolean isFillBuffer = false;
	
	public ListMembersAdapter(Activity ctx, Handler handler, int fontSize,
			TwitterApiWrapper api, TwitterApiWrapper.TwitterList current_list, boolean invertColors) {
		super(ctx, handler, fontSize, api, current_list.getListowner(),
				invertColors);
		this.current_list = current_list;
	}
	

	@Override
	public void fillBuffer() {
		// The flag stops overlapping fetches. The posted refresh clears it so that a failed fetch
		// can be retried.
		if(!isFillBuffer){
			Log.i(TAG, "++++>>::Fillbuffer");
			isFillBuffer =true;
			Thread t2 = new Thread(new Runnable() {
				public void run() {
					try {
						// Page is users.size()/100, read on the worker thread: 250 loaded users
						// ask for page 2.
						final List<TwitterApiWrapper.User> newusers = api.getListMembers(current_list,users.size()/100);
						mHandler.post(new Runnable() {
							public void run() {
								users.addAll(newusers);
								hasMoreUsers = newusers.size() > 99 ? true : false;
							}
						});
					} catch (Exception e) {
						Log.i(TAG,e.toString());
						hasMoreUsers = false;
						showError(R.string.alert_connection_failed);
					}

					mHandler.post(new Runnable() {
						public void run() {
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
