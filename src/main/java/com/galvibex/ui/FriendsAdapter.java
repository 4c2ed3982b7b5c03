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
	 * Same paging as followers, using getFriends. The new users are added to the list
	 * on the UI thread, together with the change notice.
	 */
	public void fillBuffer() {
		if(!isFillBuffer){
			Log.i(TAG, "++++>>::Fillbuffer");
			isFillBuffer = true;
			Thread thread = new Thread( new Runnable() {
				public void run() {
					List<TwitterApiWrapper.User> fetched = null;
					try {
						fetched = api.getFriends((users.size()/100), username);
					}catch(Exception e){
						Log.i(TAG, e.toString());
						showError(R.string.alert_connection_failed);
					}
					final List<TwitterApiWrapper.User> newusers = fetched;
					mHandler.post(new Runnable() {
						public void run() {
							if (newusers != null) {
								users.addAll(newusers);
								hasMoreUsers = newusers.size()>99?true:false;
							} else {
								hasMoreUsers = false;
							}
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
