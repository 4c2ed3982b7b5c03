/*
 * Tweet adapter that begins with an empty entity list and the caller's threading choice, and adds
 * no behaviour of its own.
 */
package com.galvibex.ui.adapter;

import android.app.Activity;

import com.galvibex.model.twitter.CommunicationEntity;

import java.util.ArrayList;

public class SearchNearbyAdapter extends TweetAdapter {
	 public SearchNearbyAdapter(Activity a, String query, double latitude, double longitude, int radius, boolean threading) {
		 super(a,new ArrayList<CommunicationEntity>(),threading);
     }

	
}
