/*
 * Tweet list adapter for one screen name's favourites; it keeps the screen name and a page counter
 * starting at 1.
 */
package com.galvibex.ui.adapter;

import android.app.Activity;

import com.galvibex.model.twitter.Tweet;

import java.util.ArrayList;
import java.util.List;

public class FavoritesAdapter extends TweetAdapter {

	 String screenName;
	 private int page = 1;


    public FavoritesAdapter(Activity activity, String screenName, boolean enableUnreadMarks) {
        // The short constructor starts from a new empty tweet list.
        this(activity, screenName, new ArrayList<Tweet>(), enableUnreadMarks);
    }


    public FavoritesAdapter(Activity a, String screenName, List<Tweet> items, boolean enableUnreadMarks) {
        // The caller's unread flag reaches TweetAdapter first and is switched off straight
        // afterwards.
        super(a, items, enableUnreadMarks);
        this.screenName = screenName;

        // For favorited tweets, there is no need to keep track of read/unread states.
        this.setUnreadMarksEnabled(false);

    }


}
