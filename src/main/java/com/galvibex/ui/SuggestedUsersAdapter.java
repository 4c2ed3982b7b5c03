package com.galvibex.ui;

import com.galvibex.R;
import com.galvibex.UberSocialActivity;
import com.galvibex.misc.TwitterApiWrapper;
import com.velratra.android.models.TwitterSuggestionCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * The users that Twitter suggests in one category, fetched in one page by reload(). A tapped
 * avatar calls onUserSelected, as in the followers list.
 */
public class SuggestedUsersAdapter extends FollowersAdapter {

	/**
	 * Told when the suggestions have loaded or failed. This adapter loads no featured users, so
	 * it never calls onFeaturedFinished.
	 */
	public interface AdapterListener {
		void onFeaturedFinished(List<TwitterApiWrapper.User> featuredusers);

		void onLoadFinished();
	}

	private AdapterListener listener;
	private TwitterSuggestionCategory category;

	public SuggestedUsersAdapter(UberSocialActivity context, String username) {
		super(context, username);
	}

	public void setAdapterListener(AdapterListener listener) {
		this.listener = listener;
	}

	public void setSlug(TwitterSuggestionCategory category) {
		this.category = category;
	}

	@Override
	public void fillBuffer() {
		if (!isFillBuffer) {
			isFillBuffer = true;
			new Thread(new Runnable() {
				public void run() {
					List<TwitterApiWrapper.User> found = new ArrayList<TwitterApiWrapper.User>();
					try {
						found = api.getSuggestedUsers(category.getTwitterSlug());
					} catch (Exception e) {
						showError(R.string.alert_connection_failed);
					}
					final List<TwitterApiWrapper.User> newusers = found;
					// The whole category comes in one page, so no load-more row follows it.
					mHandler.post(new Runnable() {
						public void run() {
							isFillBuffer = false;
							// A reload made while this page was in flight asks for the page again.
							if (reloadPending) {
								reloadPending = false;
								fillBuffer();
								return;
							}
							users.addAll(newusers);
							hasMoreUsers = false;
							notifyDataSetChanged();
							if (listener != null) listener.onLoadFinished();
						}
					});
				}
			}).start();
		}
	}
}
