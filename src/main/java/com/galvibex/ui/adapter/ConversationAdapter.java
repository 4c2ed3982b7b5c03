/*
 * Builds a TweetAdapter over a new empty tweet list and adds two flags, a package-visible
 * loadingMore and a private canLoadMore with a getter and setter, both set and read only by
 * callers.
 */
package com.galvibex.ui.adapter;

import android.app.Activity;

import com.galvibex.model.twitter.Tweet;

import java.util.ArrayList;

public class ConversationAdapter extends TweetAdapter {


	boolean loadingMore = false;
	private boolean canLoadMore;

	public ConversationAdapter(Activity activity, Tweet inReplyToTweet, boolean enableUnreadMarks) {
		super(activity, new ArrayList<Tweet>(), enableUnreadMarks);
	}


	public boolean isCanLoadMore() {
		return canLoadMore;
	}

	public void setCanLoadMore(boolean canLoadMore) {
		this.canLoadMore = canLoadMore;
	}
}
