/*
 * Followers adapter built directly from the activity and the search text.
 */
package com.galvibex.ui.adapter;

import android.app.Activity;

public class SearchUsersAdapter extends FollowersAdapter {
	public SearchUsersAdapter(Activity a,String searchTxt){
		super(a,searchTxt);
	}

}
