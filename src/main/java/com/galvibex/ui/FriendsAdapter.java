package com.galvibex.ui;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.galvibex.R;
import com.galvibex.misc.TwitterApiWrapper;

import java.util.List;

/**
 * Lists the friends of a user
 */
public class FriendsAdapter extends FollowersAdapter {

	protected static final String TAG = "FriendsAdapter";
	/**
	 * This field hides the parent's flag, so this class and the parent's fillBuffer keep separate
	 * guards.
	 */
	boolean isFillBuffer = false ;

	public FriendsAdapter(Activity ctx, Handler handler, int fontSize, TwitterApiWrapper api, String username,boolean invertColors) {
		super(ctx, handler, fontSize, api, username, invertColors);
	}

	/**
	 * Same paging as followers, using getFriends. Here the new users are added to the list
	 * directly on the fetch thread, and only the change notice is posted.
	 */
	public void fillBuffer() {
		if(!isFillBuffer){
			Log.i(TAG, "++++>>::Fillbuffer");
			isFillBuffer = true;
			Thread thread = new Thread( new Runnable() {
				public void run() {
					try {
						List<TwitterApiWrapper.User> newusers = api.getFriends((users.size()/100), username);
						users.addAll(newusers);
						hasMoreUsers = newusers.size()>99?true:false;
					}catch(Exception e){
						Log.i(TAG, e.toString());
						hasMoreUsers = false;
						showError(R.string.alert_connection_failed);
					} finally{
						isFillBuffer = false;
					}
					mHandler.post(new Runnable() {
						public void run() {
							notifyDataSetChanged();
						}
					});
				}
			});
			thread.start();
		}
	}
}
