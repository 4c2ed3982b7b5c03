package com.galvibex.misc;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galvibex.GalvibexCustomization;
import com.galvibex.GalvibexPreferences;
import com.galvibex.misc.TwitterApiWrapper.Tweet;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reports the user's tweets, favourites, deletions, searches, feature suggestions and new accounts
 * to the TweetUp service, whose search the app also uses. Reports go out on their own thread while
 * the TweetUp logger is enabled; a failed report is only logged.
 */
public class TweetUpService {

	private static final String TAG = "TweetUpService";
	private static final String LOG_URL = "http://api.TweetUp.com/TWTDR001/mobile/log/1.json";
	private static final String SPONSOR_URL = "http://api.TweetUp.com/TWTDR001/mobile/sponsor/1.json";

	public static void logTweet(Tweet tweet, HttpClient httpClient, TwitterAccount account) {
		report(httpClient, account, "tweet", "id", String.valueOf(tweet.id), "text", tweet.text);
	}

	public static void logFavorite(Tweet tweet, HttpClient httpClient, TwitterAccount account) {
		report(httpClient, account, "favorite", "id", String.valueOf(tweet.id));
	}

	public static void logDeleteTweet(Tweet tweet, HttpClient httpClient, TwitterAccount account) {
		report(httpClient, account, "delete", "id", String.valueOf(tweet.id));
	}

	public static void logSearch(String search, HttpClient httpClient, TwitterAccount account) {
		report(httpClient, account, "search", "q", search);
	}

	public static void logLocationSearch(String search, double latitude, double longitude, HttpClient httpClient, TwitterAccount account) {
		report(httpClient, account, "locsearch", "q", search, "lat", String.valueOf(latitude), "long", String.valueOf(longitude));
	}

	public static void submitFeatureSuggestion(String description, HttpClient httpClient, TwitterAccount account) {
		report(httpClient, account, "suggest", "text", description);
	}

	/**
	 * Announces a newly signed-in account.
	 */
	public static void flurfunk(HttpClient httpClient, Context ctx, TwitterApiWrapper capi, SQLiteDatabase db, TwitterAccount account) {
		report(httpClient, account, "account", "id", String.valueOf(account.getUser_id()));
	}

	/**
	 * Fetches the sponsor's media of the ad-supported version into the image cache, as
	 * "sponsorship" there.
	 */
	public static void updateSponsorshipMedia() {
		final HttpClient httpClient = HttpTransport.httpClient;
		new Thread(new Runnable() {
			public void run() {
				try {
					JSONObject sponsor = new JSONObject(EntityUtils.toString(httpClient.execute(new HttpGet(SPONSOR_URL)).getEntity()));
					HttpEntity media = httpClient.execute(new HttpGet(sponsor.getString("media_url"))).getEntity();
					FileOutputStream out = new FileOutputStream(GalvibexPreferences.imageCachePath + "sponsorship");
					try {
						media.writeTo(out);
					} finally {
						out.close();
					}
				} catch (Exception e) {
					Log.i(TAG, "sponsorship media failed: " + e);
				}
			}
		}).start();
	}

	private static void report(final HttpClient httpClient, final TwitterAccount account, final String event, final String... values) {
		if (!GalvibexCustomization.ENABLE_TWEETUP_LOGGER || httpClient == null) {
			return;
		}
		final List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("evt", event));
		form.add(new BasicNameValuePair("ua", "galvibex"));
		form.add(new BasicNameValuePair("locale", Locale.getDefault().toString()));
		if (account != null) {
			form.add(new BasicNameValuePair("usr", account.getUsername()));
		}
		for (int i = 0; i + 1 < values.length; i += 2) {
			form.add(new BasicNameValuePair(values[i], values[i + 1]));
		}
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpPost post = new HttpPost(LOG_URL);
					post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
					httpClient.execute(post).getEntity().consumeContent();
				} catch (Exception e) {
					Log.i(TAG, "report " + event + " failed: " + e);
				}
			}
		}).start();
	}
}
