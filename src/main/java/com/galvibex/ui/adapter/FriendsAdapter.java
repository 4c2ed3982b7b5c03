/*
 * Loads the followed-users list page by page on a background thread, using the inherited cursor
 * and slug. Each page is appended to the inherited user list through the handler.
 */
package com.galvibex.ui.adapter;

import android.os.Handler;
import android.util.Log;

import com.velratra.android.models.User;
import com.velratra.android.twitter.TwitterApiWrapper;
import com.galvibex.R;
import com.galvibex.UberSocialActivity;

import java.util.List;

public abstract class FriendsAdapter extends FollowersAdapter {

	protected static final String TAG = "FriendsAdapter";
	boolean isFillBuffer = false;

	

	public FriendsAdapter(UberSocialActivity ctx, Handler handler, int fontSize,
			TwitterApiWrapper api, String account, boolean useThemeBackground) {
		super(ctx, account);
		
	}
	
	public void fillBuffer() {


		if (!isFillBuffer) {
			Log.i(TAG, "++++>>::Fillbuffer");
			// Set before the thread starts, so a second call during a fetch returns at once.
			isFillBuffer = true; 

			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						final List<User> newusers  = application.getCachedApi().getTwitterApi().getFriends(cursor,slug, true);
						// The API's cursor after this call marks the next page. A page of 100 or
						// more users is taken to mean more remain.
						cursor = application.getCachedApi().getTwitterApi().getCursor();
						mHandler.post(new Runnable() {
							public void run() {
								users.addAll(newusers);
							}
						});
						hasMoreUsers = (newusers.size() > 99) ? true : false;
					} 

					catch (Exception e) {
						Log.i(TAG, e.toString());
						hasMoreUsers = false;
						ctx.setPopUpMessage(ctx.getText(R.string.alert_connection_failed).toString());
						mHandler.post( new Runnable() {

							public void run()
							{
								ctx.myShowDialog(1);
							}
						});						
					}
					finally {
						// Cleared on the worker thread, possibly before the posted append has run.
						// The refresh is still posted afterwards, also after a failure.
						isFillBuffer = false;
					}

					mHandler.post(new Runnable() {
						public void run() {
							notifyDataSetChanged();
						}
					});
				}
			});
			t.start();
		} 
   
	}

	

}
