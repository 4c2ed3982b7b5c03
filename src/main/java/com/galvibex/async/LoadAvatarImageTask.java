/*
 * Makes sure an avatar URL exists in the background, then downloads it into the image view on the
 * UI thread. An account takes precedence over a muted user. A stored non-empty URL is used as is.
 * Otherwise the account refreshes its own URL, or the muted user's profile is fetched by screen
 * name, its URL is saved back into the mute record and a mute analytics event is sent.
 */
package com.galvibex.async;

import com.galvibex.UberSocialApplication;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.model.MutedUser;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.model.twitter.User;
import com.galvibex.net.api.AnalyticsHelper;
import com.galvibex.ui.widgets.CachedImageView;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;

/**
 * Load avatar image of an account or a muted user into a CachedImageView.
 */
public class LoadAvatarImageTask extends AsyncTask<Void, Void, Boolean> {

	private static final String TAG = "LoadAvatarImageTask";
	private final CachedImageView imageView;
	private TwitterAccount acc;
	private MutedUser mutedUser;

	public LoadAvatarImageTask(CachedImageView imageView, TwitterAccount acc, MutedUser user) {
		this.imageView = imageView;
		this.acc = acc;
		this.mutedUser = user;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// With no view there is nothing to load into, and a false result keeps onPostExecute from
		// touching it.
		if (imageView == null) {
			return Boolean.FALSE;
		}
		
		if (acc != null) {
			String userAvatarUrl = acc.getAvatarUrl();
			if (userAvatarUrl != null && userAvatarUrl.length() > 0) {
				return Boolean.TRUE;
			} else {
				return acc.updateAvatarUrl();
			}
		} else if (mutedUser != null) {
			String avatar_url = mutedUser.avatar_url;
			if (avatar_url != null && avatar_url.length() > 0) {
				return Boolean.TRUE;
			} else {
				try{
					User user = TwitterApiPlus.getInstance().getTwitterApi().show(mutedUser.screen_name);
					mutedUser.avatar_url = user.getProfileImageUrl();
					// Saves the mute again with the new avatar URL, prefixing the screen name with
					// @ and keeping its expiry and account.
					TwitterApiPlus.getInstance().muteUser("@" + mutedUser.screen_name, mutedUser.muted_until, mutedUser.avatar_url, false, mutedUser.account_id);

					UberSocialApplication myApp = UberSocialApplication.getApp();
					if(myApp!=null && myApp.getCachedApi()!=null){
						// User mutes (false) and hashtag mutes (true) are counted separately, and
						// total mutes is their sum; for example, 3 users and 2 hashtags report 5.
						int user_mutes = myApp.getCachedApi().getMutesCount(false);
						int hashtag_mutes = myApp.getCachedApi().getMutesCount(true);

						AnalyticsHelper.trackEvent("Mute", AnalyticsHelper.asMap( "source", "profile",
								"type","user",		
								"total mutes",user_mutes + hashtag_mutes,
								"total hashtags",hashtag_mutes,
								"total users",user_mutes));
					}
					return true;
				}catch(Exception e){
					// Any failure in the lookup, the save or the tracking makes the result false,
					// so no download starts.
					UCLogger.e(TAG, "error getting user", e);
					return false;
				}
			}
		}

		return Boolean.FALSE;
	}

	@Override
	protected void onPostExecute(Boolean loadData) {
		// The URL is read again here because the background step may have just filled it in.
		if (loadData) {
			String avatarUrl = "";
			if (acc != null) {
				avatarUrl = acc.getAvatarUrl();
			} else if (mutedUser != null) {
				avatarUrl = mutedUser.avatar_url;
			}
			// The listener redraws the view once the image has arrived.
			imageView.downloadFromUrl(avatarUrl, new CachedImageView.ImageDownloadListener() {
				@Override
				public void imageDownloaded(CachedImageView view) {
					view.invalidate();
				}
			});
		}
	}
}
