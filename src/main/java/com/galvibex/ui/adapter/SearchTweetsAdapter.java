/*
 * Tweet adapter that begins with an empty entity list and the given threading flag, and holds a
 * page counter that starts at 1.
 */
package com.galvibex.ui.adapter;

import android.app.Activity;

import com.galvibex.model.twitter.CommunicationEntity;

import java.util.ArrayList;

public class SearchTweetsAdapter extends TweetAdapter {
	
	int currentPage = 1;
	
	
	public SearchTweetsAdapter(Activity a, boolean threading) {
		super(a, new ArrayList<CommunicationEntity>(), threading);
	}

	public void setSearchText(String searchText) {
	}

}
