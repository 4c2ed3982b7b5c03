package com.galvibex.oauth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterApiPlus;
import com.solronex.net.HttpParameter;
import com.solronex.net.HttpTransport;
import com.solronex.net.oauth.AsyncFinishTask;
import com.solronex.net.oauth.OAuthKeys;

import java.util.ArrayList;
import java.util.List;

/**
 * The OAuth web sign-in. Gets a request token, opens Twitter's authorize page in the browser and,
 * when the browser comes back to OAuthKeys.CALLBACK_URI, exchanges the verifier for the access
 * token. The account is stored as the password sign-in stores it, and the result is RESULT_OK; a
 * refusal or a failure leaves RESULT_CANCELED. The intent action may name the account to
 * re-authorise; the account stored is the one that signed in.
 */
public class RequestTokenActivity extends Activity {

	static final String TAG = "RequestTokenActivity";

	private UberSocialApplication application;
	private String username;
	private Uri callback;
	private AsyncFinishTask<RequestTokenActivity> task;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = UberSocialApplication.getApp(this);

		// The browser may hand the callback to a new instance as well as to this one.
		if (isCallback(getIntent().getData())) {
			callback = getIntent().getData();
			task = new AccessTokenTask(this);
		} else if (savedInstanceState == null) {
			username = getIntent().getAction();
			task = new RequestTokenTask(this);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (isCallback(intent.getData())) {
			callback = intent.getData();
			task = new AccessTokenTask(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (task != null) {
			task.activityDestroyed();
		}
	}

	static boolean isCallback(Uri data) {
		return data != null && data.toString().startsWith(OAuthKeys.CALLBACK_URI.toString());
	}

	/**
	 * The value of name in a reply such as "oauth_token=a&oauth_token_secret=b", or null.
	 */
	static String valueOf(List<HttpParameter> reply, String name) {
		for (HttpParameter p : reply) {
			if (p.getName().equals(name)) {
				return p.getValue();
			}
		}
		return null;
	}

	void failed(int message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Progress while the token requests run. The task's thread starts in its constructor, so the
	 * tasks read what they need from the activity's fields, set before the task is made.
	 */
	abstract class TokenTask extends AsyncFinishTask<RequestTokenActivity> {

		TokenTask(RequestTokenActivity activity) {
			super(activity);
		}

		@Override
		protected ProgressDialog createProgressDialog(RequestTokenActivity activity) {
			ProgressDialog dialog = new ProgressDialog(activity);
			dialog.setMessage(activity.getText(R.string.account_verifying));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			return dialog;
		}

		/**
		 * POSTs the form to url with the Authorization header signed by the consumer and, when
		 * given, the token of client; returns the reply's parameters.
		 */
		List<HttpParameter> post(String url, HttpParameter param, TwitterAccount client) throws Exception {
			String authorization = new Keys(application).generateAuthorizationHeader("POST", url, new HttpParameter[] { param },
					System.currentTimeMillis() / 1000, client);
			String reply = HttpTransport.httpPost(url, HttpTransport.asMap(param.getName(), param.getValue()),
					HttpTransport.asMap("Authorization", authorization), null);
			List<HttpParameter> result = new ArrayList<HttpParameter>();
			OAuthKeys.decodeTokenParameters(reply.trim(), result);
			return result;
		}
	}

	/**
	 * Gets a request token, keeps it in the preferences for the callback, then opens the authorize
	 * page.
	 */
	class RequestTokenTask extends TokenTask {

		RequestTokenTask(RequestTokenActivity activity) {
			super(activity);
		}

		@Override
		protected void runInBackground() {
			String authorizeUrl = null;
			try {
				List<HttpParameter> reply = post(OAuthKeys.TWITTER_REQUEST_TOKEN_URL,
						new HttpParameter("oauth_callback", OAuthKeys.CALLBACK_URI.toString()), null);
				String token = valueOf(reply, "oauth_token");
				String secret = valueOf(reply, "oauth_token_secret");
				if (token != null && secret != null) {
					application.getPrefs().getPreferences().edit().putString(OAuthKeys.REQUEST_TOKEN, token)
							.putString(OAuthKeys.REQUEST_SECRET, secret).commit();
					authorizeUrl = OAuthKeys.TWITTER_AUTHORIZE_URL + "?oauth_token=" + Uri.encode(token);
					if (username != null && username.length() > 0) {
						authorizeUrl += "&force_login=true&screen_name=" + Uri.encode(username);
					}
				}
			} catch (Exception e) {
				Log.i(TAG, "request token failed: " + e);
			}

			final String url = authorizeUrl;
			finishWhenReady(new Finisher<RequestTokenActivity>() {
				public void finish(RequestTokenActivity activity) {
					if (url == null) {
						activity.failed(R.string.alert_connection_failed);
					} else {
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				}
			});
		}
	}

	/**
	 * Exchanges the authorised request token and its verifier for the access token and stores the
	 * account.
	 */
	class AccessTokenTask extends TokenTask {

		AccessTokenTask(RequestTokenActivity activity) {
			super(activity);
		}

		@Override
		protected void runInBackground() {
			int failure = R.string.alert_connection_failed;
			try {
				SharedPreferences preferences = application.getPrefs().getPreferences();
				String token = callback.getQueryParameter("oauth_token");
				String verifier = callback.getQueryParameter("oauth_verifier");
				if (verifier == null || token == null || !token.equals(preferences.getString(OAuthKeys.REQUEST_TOKEN, null))) {
					// denied, or not the token this sign-in asked for
					failure = R.string.alert_authentication_failed;
				} else {
					TwitterAccount requestToken = new TwitterAccount();
					requestToken.setOAUTHCredentials(token, preferences.getString(OAuthKeys.REQUEST_SECRET, ""));
					List<HttpParameter> reply = post(OAuthKeys.TWITTER_ACCESS_TOKEN_URL, new HttpParameter("oauth_verifier", verifier), requestToken);
					preferences.edit().remove(OAuthKeys.REQUEST_TOKEN).remove(OAuthKeys.REQUEST_SECRET).commit();
					if (store(reply)) {
						failure = 0;
					}
				}
			} catch (Exception e) {
				Log.i(TAG, "access token failed: " + e);
			}

			final int message = failure;
			finishWhenReady(new Finisher<RequestTokenActivity>() {
				public void finish(RequestTokenActivity activity) {
					if (message != 0) {
						activity.failed(message);
					} else {
						activity.setResult(RESULT_OK);
						activity.finish();
					}
				}
			});
		}

		/**
		 * Saves the credentials into the account of that screen name, or into a new account, and
		 * makes the application read the accounts again.
		 */
		private boolean store(List<HttpParameter> reply) {
			String token = valueOf(reply, "oauth_token");
			String secret = valueOf(reply, "oauth_token_secret");
			String screenName = valueOf(reply, "screen_name");
			String userId = valueOf(reply, "user_id");
			if (token == null || secret == null || screenName == null || userId == null) {
				return false;
			}

			SQLiteDatabase db = TwitterApiPlus.init(application);
			TwitterAccount account = new TwitterAccount();
			for (TwitterAccount stored : TwitterAccount.getAccounts(db)) {
				if (stored.isTwitter() && stored.getUsername().equalsIgnoreCase(screenName)) {
					account = stored;
				}
			}
			account.setUsername(screenName);
			account.setOAUTHCredentials(token, secret);
			if (account.getPassword().length() < 2) {
				// The web flow gets no password, but has_credentials() asks for one.
				account.setPassword("oauth");
			}
			account.setUser_id(Long.parseLong(userId));
			account.save(db);

			application.getPrefs().setSetupComplete();
			application.getCachedApi().reloadAccounts();
			FlurryAgent.onEvent("activate/" + account.serviceName());
			return true;
		}
	}
}
