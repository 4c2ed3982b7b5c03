package com.galvibex.net.tasks;

import com.galvibex.UberSocialApplication;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.net.tasks.conversation.OnConversationLoadedListener;
import com.galvibex.net.tasks.conversation.OnConversationLoadedListener.CONVERSATION_STATE;
import com.galvibex.net.tasks.conversation.TweetsIdsFetcher;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;
import com.solronex.net.HttpTransport;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the conversation a tweet belongs to: the ids of its thread are read from the tweet's
 * page on twitter.com, then the tweets are looked up through the API. The last result is kept, so
 * show() hands it out again without a new fetch.
 */
public class ConversationLoader {

	private static final String TAG = "ConversationLoader";

	private final OnConversationLoadedListener listener;
	private List<Tweet> conversation;
	private Tweet current;
	private Tweet from;

	public ConversationLoader(OnConversationLoadedListener listener) {
		this.listener = listener;
	}

	/**
	 * Loads the thread of from, or of current when from is null.
	 */
	public void load(Tweet current, Tweet from) {
		this.current = current;
		this.from = from;
		this.conversation = null;
		final Tweet tweet = from != null ? from : current;
		listener.onStateChanged(CONVERSATION_STATE.START_LOADING);
		new AsyncTask<Void, Void, List<Tweet>>() {
			private Exception error;

			@Override
			protected List<Tweet> doInBackground(Void... params) {
				try {
					String page = HttpTransport.httpGetString("https://twitter.com/" + tweet.getUser_screenname() + "/status/" + tweet.getId(), null, null);
					List<String> ids = new TweetsIdsFetcher().fetch(page);
					if (ids.isEmpty()) {
						return new ArrayList<Tweet>();
					}
					return UberSocialApplication.getApp().getCachedApi().getTwitterApi().lookupTwitter(ids);
				} catch (Exception e) {
					UCLogger.e(TAG, "conversation of " + tweet.getId() + " failed", e);
					error = e;
					return null;
				}
			}

			@Override
			protected void onPostExecute(List<Tweet> result) {
				if (error != null || result == null) {
					listener.onConversationLoadingFailed();
				} else if (result.size() < 2) {
					listener.onStateChanged(CONVERSATION_STATE.CONVERSATION_UNAVAILABLE);
				} else {
					conversation = result;
					listener.onStateChanged(CONVERSATION_STATE.CONVERSATION_AVAILABLE);
					listener.onConversationLoaded(new ArrayList<Tweet>(result));
				}
			}
		}.execute();
	}

	/**
	 * Hands the last loaded conversation to the listener again, or loads it when there is none.
	 */
	public void show() {
		if (conversation != null) {
			listener.onConversationLoaded(new ArrayList<Tweet>(conversation));
		} else {
			load(current, from);
		}
	}
}
