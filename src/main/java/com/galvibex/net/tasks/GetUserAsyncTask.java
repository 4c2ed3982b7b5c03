package com.galvibex.net.tasks;

import com.galvibex.UberSocialApplication;
import com.galvibex.model.twitter.User;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;

/**
 * Looks a user up by screen name in the background, as the application's account, and hands the
 * user, or the failure with the name asked for, to the listener on the main thread.
 */
public class GetUserAsyncTask extends AsyncTask<GetUserAsyncTask.GetUserAsyncTaskParams, Void, User> {

	private static final String TAG = "GetUserAsyncTask";

	public interface UserLoadedListener {
		void userLoaded(User user);

		void loadFailed(Exception e, String username);
	}

	public static class GetUserAsyncTaskParams {
		final UberSocialApplication app;
		final String username;

		public GetUserAsyncTaskParams(UberSocialApplication app, String username) {
			this.app = app;
			this.username = username;
		}
	}

	private UserLoadedListener listener;
	private String username;
	private Exception error;

	public void setUserLoadedListener(UserLoadedListener listener) {
		this.listener = listener;
	}

	@Override
	protected User doInBackground(GetUserAsyncTaskParams... params) {
		username = params[0].username;
		try {
			return params[0].app.getCachedApi().getTwitterApi().show(username);
		} catch (Exception e) {
			UCLogger.e(TAG, "user " + username + " not loaded", e);
			error = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(User user) {
		if (listener == null) {
			return;
		}
		if (user != null) {
			listener.userLoaded(user);
		} else {
			listener.loadFailed(error, username);
		}
	}
}
