/*
 * Followers adapter built with an empty string argument, whose load-more state is a plain flag
 * that stays true until setCanLoadMore changes it.
 */
package com.galvibex.ui.adapter;

import android.app.Activity;

public class RetweetedByAdapter extends FollowersAdapter {

	private boolean canLoadMore = true;
	public RetweetedByAdapter(Activity activity) {
		super(activity, "");
	}

	@Override
	public boolean canLoadMore() {
		return canLoadMore;
	}

	@Override
	public void setCanLoadMore(boolean canLoadMore) {
		this.canLoadMore = canLoadMore;
	}
}
