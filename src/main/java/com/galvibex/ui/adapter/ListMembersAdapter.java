/*
 * Loads a list's members page by page on a background thread and appends them to the inherited
 * user list through the handler. The list owner is passed to the parent as the account, and the
 * list itself is kept for each request.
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

public abstract class ListMembersAdapter extends FollowersAdapter {

	protected static final String TAG = "ListMembersAdapter";
	TwitterList current_list;
	boolean isFillBuffer = false;


	public ListMembersAdapter(UberSocialActivity ctx, Handler handler, int fontSize,
			TwitterApiWrapper api, TwitterList current_list,boolean invertColor) {
		super(ctx, current_list.getListowner());
		
		
		this.current_list  = current_list;
		

	}

	public void fillBuffer() {


		// Guards against starting a second fetch while one is running; cleared by the posted
		// refresh.
		if (!isFillBuffer) {
			Log.i(TAG, "++++>>::Fillbuffer");
			isFillBuffer = true; 

			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						// Page number comes from the users already held, by integer division; e.g.
						// 250 users gives page 2.
						final List<User> newusers  = application.getCachedApi().getTwitterApi().getListMembers(current_list,users.size() / 100);
						mHandler.post(new Runnable() {
							public void run() {
								// Append and refresh share one posted runnable, so the view
								// refreshes together with the new rows.
								users.addAll(newusers);
								notifyDataSetChanged();
							}
						});
						// A page of 100 or more users means another page may follow.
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
							// Posted after the append, and posts run in order on the handler's
							// thread, so the next fetch sees the grown list.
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
