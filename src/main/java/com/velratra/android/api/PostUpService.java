package com.velratra.android.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galvibex.UberSocialApplication;
import com.galvibex.activity.GalvibexClearCache;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.misc.TwitterException;
import com.solronex.net.HttpParameter;
import com.solronex.net.oauth.OAuthKeys;
import com.galvibex.misc.TwitterApiWrapper.Tweet;
import com.velratra.android.transport.HttpTransport;
import com.galvibex.misc.TwitterAccount;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Client of the PostUp service. It logs the user's tweets, favourites, follows and searches,
 * announces newly activated accounts, takes channel feedback, and keeps the ad configuration, a
 * JSON array of key/value objects stored in the configuration directory, that the promo text is
 * read from. Reports of an account are signed with its OAuth token; they go out on their own
 * thread, and a failed one is only logged.
 */
public class PostUpService {

	private static final String TAG = "PostUpService";

	private static final String API_ENDPOINT = "https://sapi.adnetwork.example/TWTDR001/mobile";
	private static final String LOG_URL = API_ENDPOINT + "/log/1.json";
	private static final String FEEDBACK_URL = API_ENDPOINT + "/feedback/1.json";
	private static final String AD_CONFIGURATION_URL = API_ENDPOINT + "/adconfiguration/1.json";
	private static final String AD_CONFIGURATION_FILE = "adconfiguration.json";
	private static final String PROMO_TEXT_KEY = "promo_text";

	public static void logTweet(Tweet tweet, TwitterAccount account, String result, OAuthKeys oAuthKeys) {
		report(account, oAuthKeys, "tweet", "id", String.valueOf(tweet.id), "text", tweet.text, "status", result);
	}

	public static void logFavorite(Tweet tweet, TwitterAccount account, OAuthKeys oAuthKeys) {
		report(account, oAuthKeys, "favorite", "id", String.valueOf(tweet.id));
	}

	public static void logFollow(TwitterAccount account, long userId, OAuthKeys oAuthKeys) {
		report(account, oAuthKeys, "follow", "id", String.valueOf(userId));
	}

	public static void logUnFollow(TwitterAccount account, long userId, OAuthKeys oAuthKeys) {
		report(account, oAuthKeys, "unfollow", "id", String.valueOf(userId));
	}

	public static void logSearch(String search, TwitterAccount account, OAuthKeys oAuthKeys) {
		report(account, oAuthKeys, "search", "q", search);
	}

	public static void logLocationSearch(String search, double latitude, double longitude, TwitterAccount account, OAuthKeys oAuthKeys) {
		report(account, oAuthKeys, "locsearch", "q", search, "lat", String.valueOf(latitude), "long", String.valueOf(longitude));
	}

	/**
	 * Announces a newly activated account, with the product and version it was activated in.
	 */
	public static void flurfunk(Context ctx, SQLiteDatabase db, TwitterAccount account, String productName, String versionInfo, OAuthKeys oAuthKeys) {
		report(account, oAuthKeys, "account", "id", String.valueOf(account.getUser_id()), "product", productName, "version", versionInfo);
	}

	public static void submitChannelFeedback(String text, com.galvibex.model.twitter.TwitterAccount account) {
		send(FEEDBACK_URL, "feedback", HttpTransport.asMap("usr", account.getUsername(), "text", text), null);
	}

	/**
	 * Makes sure the configuration directory exists, and that its path is set.
	 */
	public static void checkConfigurationDirectory() {
		UberSocialPreferences.checkThemeCacheDir(UberSocialApplication.getApp());
	}

	/**
	 * Fetches the ad configuration into the configuration directory, in the background.
	 */
	public static void updateAdConfiguration(Context ctx) {
		checkConfigurationDirectory();
		new HttpTransport.SaveResourceToLocalStorageTask(ctx, AD_CONFIGURATION_URL,
				GalvibexClearCache.POSTUP_CONFIGURATION_STORAGE_LOCATION + AD_CONFIGURATION_FILE,
				HttpTransport.asMap("Accept", "application/json")) {
			@Override
			public void onDownloadComplete(String targetFileLocation) {
				Log.i(TAG, "ad configuration stored in " + targetFileLocation);
			}

			@Override
			public void onDownloadError(Exception e) {
				Log.i(TAG, "ad configuration not updated: " + e);
			}
		}.start();
	}

	/**
	 * The promo text of the stored ad configuration, or the given one when there is none.
	 */
	public static String getPromoText(String alternative) {
		try {
			FileInputStream in = new FileInputStream(GalvibexClearCache.POSTUP_CONFIGURATION_STORAGE_LOCATION + AD_CONFIGURATION_FILE);
			JSONArray values = new JSONArray(HttpTransport.toString(in));
			in.close();
			for (int i = 0; i < values.length(); i++) {
				if (PROMO_TEXT_KEY.equals(values.getJSONObject(i).optString("key"))) {
					return values.getJSONObject(i).getString("value");
				}
			}
		} catch (IOException e) {
			Log.i(TAG, "no ad configuration: " + e);
		} catch (JSONException e) {
			Log.i(TAG, "bad ad configuration: " + e);
		}
		return alternative;
	}

	private static void report(TwitterAccount account, OAuthKeys oAuthKeys, String event, String... values) {
		Map<String, String> form = HttpTransport.asMap("evt", event, "usr", account.getUsername());
		for (int i = 0; i + 1 < values.length; i += 2) {
			if (values[i + 1] != null) {
				form.put(values[i], values[i + 1]);
			}
		}
		HttpParameter[] params = new HttpParameter[form.size()];
		int i = 0;
		for (String key : form.keySet()) {
			params[i++] = new HttpParameter(key, form.get(key));
		}
		// OAuth timestamps are in seconds.
		String authorization = oAuthKeys.generateAuthorizationHeader("POST", LOG_URL, params, System.currentTimeMillis() / 1000L, account);
		send(LOG_URL, event, form, HttpTransport.asMap("Authorization", authorization));
	}

	private static void send(final String url, final String event, final Map<String, String> form, final Map<String, String> headers) {
		new Thread(new Runnable() {
			public void run() {
				try {
					int code = HttpTransport.apiPostStatic(url, form, headers, null);
					Log.i(TAG, "report " + event + ": " + code);
				} catch (TwitterException e) {
					Log.i(TAG, "report " + event + " failed: " + e);
				}
			}
		}).start();
	}
}
