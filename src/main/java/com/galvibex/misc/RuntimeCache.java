/*
 * Process-wide soft-reference caches of tweets keyed by id and of two user types keyed by screen
 * name. The maps are static, so every caller of the singleton shares the same entries. Values can
 * be reclaimed by the garbage collector under memory pressure. A lookup that finds a cleared
 * reference removes that stale entry and returns null. Adding an object whose key is already
 * present replaces the earlier entry.
 */
package com.galvibex.misc;

import android.util.Log;

import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.User;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class RuntimeCache {

	private static final String TAG = "RuntimeCache";

	private static RuntimeCache instance;

	private static HashMap<String, SoftReference<User>> userCache = new HashMap<String, SoftReference<User>>();
	private static HashMap<Long, SoftReference<Tweet>> tweetCache = new HashMap<Long, SoftReference<Tweet>>();
	/**
	 * The users of the screens that work on TwitterApiWrapper's own types, kept apart.
	 */
	private static HashMap<String, SoftReference<TwitterApiWrapper.User>> twitterUserCache = new HashMap<String, SoftReference<TwitterApiWrapper.User>>();

	private RuntimeCache() {

	}

	/**
	 * Only this accessor is synchronized; the add, get and clear methods use the plain HashMaps
	 * without locking.
	 */
	public static synchronized RuntimeCache getInstance() {
		if (instance == null) {
			instance = new RuntimeCache();
		}

		return instance;
	}

	public void addTweet(Tweet tweet) {
		if (tweet == null) return;

		Log.d(TAG, "adding tweet");
		tweetCache.put(tweet.id, new SoftReference<Tweet>(tweet));
	}

	public void addUser(User user) {
		if (user == null) return;

		Log.d(TAG, "adding user");
		userCache.put(user.screenName, new SoftReference<User>(user));
	}

	public void addUser(TwitterApiWrapper.User user) {
		if (user == null) return;

		Log.d(TAG, "adding user");
		twitterUserCache.put(user.screenName, new SoftReference<TwitterApiWrapper.User>(user));
	}

	public void clear() {
		userCache.clear();
		twitterUserCache.clear();
		tweetCache.clear();
		// Empties all three maps, then requests a collection so the released objects can be
		// reclaimed sooner.
		System.gc();
	}

	public Tweet getTweet(long tweetId) {
		Log.d(TAG, "getTweet with id=" + tweetId);

		Long key = Long.valueOf(tweetId);

		// The containsKey result is used only for logging; the lookup below decides the outcome.
		boolean contains = tweetCache.containsKey(key);
		Log.d(TAG, "in cache? " + contains);

		SoftReference<Tweet> ref = tweetCache.get(key);
		if (ref == null) {
			return null;
		}
		Tweet tweet = ref.get();
		// The key is still mapped but its referent was collected, so the stale entry is dropped
		// and null is returned, the same as a miss.
		if (tweet == null) {
			Log.d(TAG, "Key exists, but value is null. Tweet was deleted by GC.");
			tweetCache.remove(key);
		}

		return tweet;
	}

	public User getUser(String screenName) {
		Log.d(TAG, "getUser " + screenName);

		boolean contains = userCache.containsKey(screenName);
		Log.d(TAG, "in cache? " + contains);

		SoftReference<User> ref = userCache.get(screenName);
		if (ref == null) {
			return null;
		}
		User user = ref.get();
		if (user == null) {
			Log.d(TAG, "Key exists, but value is null. User was deleted by GC.");
			userCache.remove(screenName);
		}

		return user;
	}

	public TwitterApiWrapper.User getTwitterUser(String screenName) {
		Log.d(TAG, "getTwitterUser " + screenName);

		SoftReference<TwitterApiWrapper.User> ref = twitterUserCache.get(screenName);
		// A missing key and a collected referent both give null; only the collected case removes
		// an entry.
		TwitterApiWrapper.User user = ref == null ? null : ref.get();
		if (ref != null && user == null) {
			Log.d(TAG, "Key exists, but value is null. User was deleted by GC.");
			twitterUserCache.remove(screenName);
		}

		return user;
	}
}
