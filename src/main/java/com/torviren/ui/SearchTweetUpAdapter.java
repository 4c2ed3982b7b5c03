/*
 * A user-list adapter that replaces paging with a single location-based fetch of users from
 * searchTweetUp. The call runs on a new thread, and the results are appended and the list
 * refreshed through the handler. hasMoreUsers is cleared on both success and failure, so no
 * further pages are requested. On failure, a popup message is chosen from the exception text and
 * dialog 1 is shown.
 */
package com.torviren.ui;

import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.torviren.R;
import com.torviren.GalvibexActivity;
import com.torviren.misc.TwitterApiWrapper;

import java.util.List;

public class SearchTweetUpAdapter extends SearchUsersAdapter {
	protected static final String TAG = "SearchTweetUpAdapter";
	Location current_location = null;
	/**
	 * This field hides the parent's flag of the same name, so the two guards are separate.
	 */
	boolean isFillBuffer = false;

	public SearchTweetUpAdapter(GalvibexActivity ctx, Handler handler, int
								fontSize, TwitterApiWrapper api, String
								username, boolean invertColors, Location
								location) {
		super(ctx, handler, fontSize, api, username, invertColors);
		current_location = location;
	}

	@Override
	public void fillBuffer() {
		// Keeps repeated calls from starting overlapping fetches while one is running.
		if (!isFillBuffer) {
			isFillBuffer = true;
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						final List<TwitterApiWrapper.User> newusers = api.searchTweetUp(username,
																current_location, 0);
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								users.addAll(newusers);
								notifyDataSetChanged();
							}
						});
						hasMoreUsers = false;
					} catch (Exception e) {
						Log.i("SearchTweetUpAdapter",">>>"+e.toString());
						// An error whose text mentions a JSONArray not starting with "[" is
						// reported as over capacity; every other error is reported as a connection
						// failure.
						if (e.toString().contains("A JSONArray text must start with '['")) {
							Log.i("SearchTweetUpAdapter","Too many tweets detected!");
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
						// The guard is cleared on the worker thread, possibly before the posted
						// addAll has run on the handler thread.
						isFillBuffer = false;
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
