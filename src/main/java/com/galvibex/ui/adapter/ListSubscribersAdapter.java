/*
 * Loads a list's subscribers page by page in the background. It reuses the list and account setup
 * of ListMembersAdapter and replaces only the fetch.
 */
package com.galvibex.ui.adapter;

import android.os.Handler;
import android.util.Log;

import com.velratra.android.models.TwitterList;
import com.velratra.android.models.User;
import com.velratra.android.twitter.TwitterApiWrapper;
import com.galvibex.R;
import com.galvibex.UberSocialActivity;

import java.util.List;

public abstract class ListSubscribersAdapter extends ListMembersAdapter {

	protected static final String TAG = "ListSubscribersAdapter";
	/**
	 * Its own flag, separate from the one in ListMembersAdapter, and the only one this fillBuffer
	 * checks.
	 */
	boolean isFillBuffer = false;

	

	public ListSubscribersAdapter(UberSocialActivity ctx, Handler handler, int fontSize,
			TwitterApiWrapper api , TwitterList current_list,boolean invertColor) {
		super(ctx, handler, fontSize, api,current_list,invertColor);
	
	}
	
	public void fillBuffer() {


		if (!isFillBuffer) {
			isFillBuffer = true; 

			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						// Page is users.size() / 100; e.g. 100 users gives page 1.
						final List<User> newusers  = application.getCachedApi().getTwitterApi().listSubscribers(current_list, users.size() / 100);

						mHandler.post(new Runnable() {
							public void run() {
								// Appended in a separate post from the refresh; both run on the
								// handler thread in post order, so the refresh follows the append.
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

					mHandler.post(new Runnable() {
						public void run() {
							// Cleared on the handler thread, after the append has run.
							isFillBuffer = false;
							notifyDataSetChanged();
						}
					});
				}
			});
			t.start();
		} 
	}

}
