package com.galvibex.ui;

import com.galvibex.UberSocialActivity;
import com.galvibex.UberSocialApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's favourites for the timeline screens, fetched page by page through the application's
 * API: the first page at once, the next ones as the list reaches its end.
 */
public class FavoritesAdapter extends TweetAdapter {

	final String username;
	int page = 1;

	public FavoritesAdapter(UberSocialActivity context, UberSocialApplication application, String username, boolean useThemeBackground) {
		super(new ArrayList(), context, application, useThemeBackground);
		this.username = username;
		setLoadMoreAdapter(new LoadMoreAdapter(this) {
			@Override
			public List loadmore() {
				return UberSocialActivity.application.getCachedApi().getTwitterApi().getFavorites(FavoritesAdapter.this.username, page++);
			}
		});
		reload();
	}

	/**
	 * Starts again from the first page.
	 */
	public void reload() {
		tweets.clear();
		page = 1;
		notifyDataSetChanged();
		new Thread(new Runnable() {
			public void run() {
				try {
					addThreadedList(loadmoreadapter.loadmore());
				} catch (Exception e) {
					e.printStackTrace();
					addThreadedList(new ArrayList());
				}
			}
		}).start();
	}
}
