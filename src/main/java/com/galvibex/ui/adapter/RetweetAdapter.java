/*
 * Tweet adapter that starts with an empty entity list and threading turned on, and adds no
 * behaviour of its own.
 */
package com.galvibex.ui.adapter;

import android.app.Activity;

import com.galvibex.model.twitter.CommunicationEntity;

import java.util.ArrayList;

public class RetweetAdapter extends TweetAdapter {
	private static final String TAG = "RetweetAdapter";

	public RetweetAdapter(Activity activity) {
		super(activity, new ArrayList<CommunicationEntity>(), true);
	}

}
