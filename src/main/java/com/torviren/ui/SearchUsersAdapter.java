/*
 * An adapter that fetches user-search results page by page on a background thread. Each call to
 * fillBuffer requests the page after those already loaded, appends the results on the handler's
 * thread and refreshes the list. A busy flag allows only one fetch at a time, and hasMoreUsers
 * records whether a full page came back.
 */
package com.torviren.ui;

import android.os.Handler;
import android.util.Log;

import com.torviren.R;
import com.torviren.GalvibexActivity;
import com.torviren.misc.TwitterApiWrapper;

import java.util.List;

public class SearchUsersAdapter extends FollowersAdapter {
	protected static final String TAG = "SearchUsersAdapter";
	boolean isFillBuffer = false;

	public SearchUsersAdapter(GalvibexActivity ctx, Handler handler, int
							  fontSize, TwitterApiWrapper api, String
							  username, boolean invertColors) {
		super(ctx, handler, fontSize, api, username, invertColors);
	}

	public void fillBuffer() {
		if (!isFillBuffer) {
			isFillBuffer = true;
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// Pages hold 20 users; a full page means more may follow
						final List<TwitterApiWrapper.User> newusers = api.getSearchUsers(users.size()/20, username);
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								users.addAll(newusers);
								notifyDataSetChanged();
							}
						});
						// A page of 20 or more users sets hasMoreUsers, and a shorter page ends
						// paging.
						hasMoreUsers = newusers.size()>19;
					} catch (Exception e) {
						Log.i("SearchUsersAdapter",">>>"+e.toString());
						if (e.toString().contains("A JSONArray text must start with '['")) {
							Log.i("SearchUsersAdapter","Too many tweets detected!");
							ctx.setPopUpMessage(ctx.getText(R.string.alert_over_capacity).toString());
						} else {
							ctx.setPopUpMessage(ctx.getText(R.string.alert_connection_failed).toString());
						}
						hasMoreUsers = false;
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								ctx.myShowDialog(1);
							}});
					} finally {
						// Clearing the flag through the same handler queues it after the posted
						// addAll. The next fillBuffer therefore computes its page from the updated
						// users.size().
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								isFillBuffer = false;
							}
						});
					}
					mHandler.post(new Runnable() {

						@Override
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
