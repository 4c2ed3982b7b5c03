package com.galvibex.ui;

import com.galvibex.UberSocialActivity;
import com.galvibex.UberSocialApplication;
import com.galvibex.misc.TwitterApiWrapper;
import com.galvibex.misc.TwitterApiPlus;

import java.util.ArrayList;
import java.util.List;

/**
 * Retweets for the timeline screens: those of the account's tweets, those of the people it
 * follows, its own, or a user's. The first page is fetched at once and the next ones as the list
 * reaches its end; the screen is told when the first page has been fetched.
 */
public abstract class RetweetAdapter extends TweetAdapter {

	public enum RETWEET_FILTER {
		RETWEETS_OF_ME, RETWEETS_TO_ME, RETWEETS_BY_ME, RETWEETS_OF_USER
	}

	final String username;
	RETWEET_FILTER filter;
	int page = 1;
	int generation;

	public RetweetAdapter(UberSocialActivity context, UberSocialApplication application, String username, RETWEET_FILTER filter, boolean useThemeBackground) {
		super(new ArrayList(), context, application, useThemeBackground);
		this.username = username;
		this.filter = filter;
		setLoadMoreAdapter(new LoadMoreAdapter(this) {
			@Override
			public List loadmore() {
				int next;
				synchronized (RetweetAdapter.this) {
					next = page++;
				}
				return fetch(RetweetAdapter.this.filter, next);
			}
		});
		reload();
	}

	/**
	 * Called on the screen's thread once the first page of a load has been fetched, successful or
	 * not.
	 */
	public abstract void onLoadingCompleted(RetweetAdapter adapter);

	private List fetch(RETWEET_FILTER filter, int page) {
		TwitterApiWrapper api = TwitterApiPlus.getInstance().getTwitterApi();
		switch (filter) {
			case RETWEETS_TO_ME:
				return api.getRetweeted_to_me(page);
			case RETWEETS_BY_ME:
				return api.getRetweeted_by_me(page);
			case RETWEETS_OF_USER:
				return api.getRetweeted_by_user(page, username);
			default:
				return api.getRetweets_of_me(page);
		}
	}

	public void setFilter(RETWEET_FILTER filter) {
		this.filter = filter;
		reload();
	}

	/**
	 * Starts again from the first page.
	 */
	public void reload() {
		tweets.clear();
		final RETWEET_FILTER current = filter;
		final int gen = ++generation;
		synchronized (this) {
			page = 2;
		}
		notifyDataSetChanged();
		new Thread(new Runnable() {
			public void run() {
				List loaded;
				try {
					loaded = fetch(current, 1);
				} catch (Exception e) {
					e.printStackTrace();
					loaded = new ArrayList();
				}
				final List retweets = loaded;
				mHandler.post(new Runnable() {
					public void run() {
						if (gen != generation) {
							return;
						}
						addThreadedList(retweets);
						onLoadingCompleted(RetweetAdapter.this);
					}
				});
			}
		}).start();
	}
}
