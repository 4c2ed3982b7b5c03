/*
 * Fetches topic and channel configuration JSON from the topics API, caches it as files under a
 * caller-given directory and parses it into UberTopic lists, and also fetches pages of a topic's
 * tweets. getAllTopicsAndChannels and getTopic follow one path: name a cache file by an MD5 of the
 * URL, download with If-Modified-Since when no usable file exists, write through saveToCache, then
 * read the file back and parse it. Tiny, unparsable or empty results delete the file, and the list
 * method then recurses with retry decremented. The static timeCorrection is set after a list
 * download and used when judging that file's age.
 */
package com.velratra.android.api;

import android.content.Context;
import android.util.Log;

import com.galvibex.misc.TwitterApiWrapper.Tweet;
import com.velratra.android.models.UberTopic;
import com.velratra.android.transport.HttpTransport;
import com.velratra.android.transport.HttpTransport.HttpReturnCode;
import com.galvibex.misc.TwitterException;
import com.solronex.helper.util.SimpleMD5;
import com.galvibex.helper.UIHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class UberChannelsAPI {

	public static final String API_ENDPOINT = "http://api.topics.example";

	private static final String TAG = "UberChannelsAPI";
	/**
	 * Twenty minutes in milliseconds: 20 * 60 * 1000 = 1,200,000.
	 */
	public static final long CHANNELS_CACHE_EXPIRE = 20 * 60 * 1000; 
	public static final String CHANNELS_CONFIGURATION = API_ENDPOINT + "/topics?format=json&group=postup&client=droid2";
	/**
	 * Offset of the cache file's timestamp from the device clock, measured right after a download
	 * and subtracted when measuring cache age.
	 */
	public static long timeCorrection = 0;
	public static final String PREF_ACTIVE = "uberchannelsactive";

	public static ArrayList<UberTopic> getAllTopicsAndChannels(Context ctx, String imageCachePath, int retry) {
		return getAllTopicsAndChannels(ctx, imageCachePath, CHANNELS_CONFIGURATION, retry);
	}

	/**
	 * Recursion continues while retry >= 0, so retry 1 allows three attempts (1, 0, -1) before an
	 * empty list is returned; an IOException also yields the list as built so far.
	 */
	public static ArrayList<UberTopic> getAllTopicsAndChannels(Context ctx, String imageCachePath, String CHANNELS_CONFIGURATION_LOCAL, int retry) {

		// Hashing the URL gives each configuration URL its own cache file.
		final String channelsFile = SimpleMD5.MD5(CHANNELS_CONFIGURATION_LOCAL) + "_uberchannels2.json";
		ArrayList<UberTopic> list = new ArrayList<UberTopic>();
		list.clear();
		try {
			File f;
			String json;
			f = new File(imageCachePath + channelsFile);
			if (!f.exists() || f.length() == 0) {
				Log.i(TAG, "::" + CHANNELS_CONFIGURATION_LOCAL);

				HttpReturnCode returnCode = new HttpReturnCode();
				json = HttpTransport.apiGet(CHANNELS_CONFIGURATION_LOCAL, HttpTransport.asMap("If-Modified-Since", HttpTransport.getTimeForLastModifiedHeader(f.lastModified())), returnCode);
				// On 304 the existing file is read instead of the response body.
				if (returnCode.getReturncode() != 304) {
					saveToCache(json, imageCachePath + channelsFile);

					f = new File(imageCachePath + channelsFile);
					// A file under 100 bytes is treated as a bad response and retried.
					if (f.exists() && f.length() < 100) {
						f.delete();
						if (retry >= 0) {
							return getAllTopicsAndChannels(ctx, imageCachePath, CHANNELS_CONFIGURATION_LOCAL, retry-1);
						}
						return list;
					}

					// For example, a file stamped 1000 ms ahead of the clock gives +1000, which
					// the age check later subtracts.
					timeCorrection = f.lastModified() - System.currentTimeMillis();
					json = HttpTransport.toString(new FileInputStream(imageCachePath + channelsFile));
				} else {
					json = HttpTransport.toString(new FileInputStream(imageCachePath + channelsFile));
				}
			} else {
				Log.i(TAG, "========================Using Cached result=========================");
				final FileInputStream fstream = new FileInputStream(imageCachePath + channelsFile);
				json = HttpTransport.toString(fstream);
			}

			// Parse the json into topics
			try {
				list.addAll(UberTopic.getLists(json, UIHelper.screenDensity(ctx)));
			} catch (Exception e) {
				// Something is wrong with the data - so discard it
				f.delete();
				if (retry >= 0) {
					return getAllTopicsAndChannels(ctx, imageCachePath, CHANNELS_CONFIGURATION_LOCAL, retry-1);
				}
				return list;
			}
			
			// Expire the cached file
			long actualTime = System.currentTimeMillis() - f.lastModified() - timeCorrection;
			// Deleting here still returns the parsed list; it only forces a fresh download on the
			// next call.
			if (actualTime > CHANNELS_CACHE_EXPIRE) {
				f.delete();
			}

			// Discard an empty result and retry
			if ((list.size() == 0) && f.exists()) {
				// When retries are used up this falls through and returns the empty list.
				f.delete();
				if (retry >= 0) {
					return getAllTopicsAndChannels(ctx, imageCachePath, CHANNELS_CONFIGURATION_LOCAL, retry-1);
				}
			}


			return list;
		} catch (IOException e) {
			// Ignore error
		}
		return list;
	}


	/** Writes the fetched json to the cache file, closing it also when a write fails. */
	private static void saveToCache(String json, String path) throws IOException {
		// Data is stored as UTF-8 bytes and copied in 2048-byte chunks.
		final InputStream is = new ByteArrayInputStream(json.getBytes("UTF-8"));
		final FileOutputStream fout =new FileOutputStream(path);
		try {
			final byte[] b = new byte[2048];
			int read;
			while ((read = is.read(b)) != -1) {
				fout.write(b, 0, read);
			}
			//make sure resources are closed
			is.close();
			fout.flush();
		} finally {
			// Runs even when a write throws, so the file handle is released.
			fout.close();
		}
	}

	public static UberTopic getTopic(Context ctx, String uri, String imageCachePath) {
		final String channelsFile = "topic_" + SimpleMD5.MD5(uri) + ".json";
		UberTopic uberTopic = null;
		try {
			File f;
			String json;
			f = new File(imageCachePath + channelsFile);

			// Unlike the list method, a file older than CHANNELS_CACHE_EXPIRE is refreshed before
			// parsing, and there is no retry.
			if (f.lastModified() < (System.currentTimeMillis() - CHANNELS_CACHE_EXPIRE) || !f.exists() || f.length() == 0) {
				HttpReturnCode returnCode = new HttpReturnCode();
				json = HttpTransport.apiGet(uri, HttpTransport.asMap("If-Modified-Since", HttpTransport.getTimeForLastModifiedHeader(f.lastModified())), returnCode);
				Log.i(TAG, "Return Code: " + returnCode);
				if (returnCode.getReturncode() != 304) {
					saveToCache(json, imageCachePath + channelsFile);

				} else {
					json = HttpTransport.toString(new FileInputStream(imageCachePath + channelsFile));
				}
			} else {
				json = HttpTransport.toString(new FileInputStream(imageCachePath + channelsFile));
			}
			// Parse the json into topics
			try {
				// Only the first topic is kept; an empty list throws and is handled like bad data,
				// leaving the result null.
				uberTopic = UberTopic.getLists(json, UIHelper.screenDensity(ctx)).get(0);
			} catch (Exception e) {
				// Something is wrong with the data - so discard it
				e.printStackTrace();
				f.delete();
			}

		} catch (IOException e) {
			// Ignore error
		}
		return uberTopic;
	}

	public static List<Tweet> getReadOnlyListTimeline(UberTopic list, int page) throws TwitterException {
		// Tweet pages are fetched directly on each call, with no file cache.
		String GET_URI = API_ENDPOINT + "/topics/" + list.id + "/tweets?format=json&page=" + page;
		String json;
		try {
			json = HttpTransport.apiGet(HttpTransport.httpClient, GET_URI, null);
		} catch (NullPointerException e) {
			// A NullPointerException from the transport is reported as a connection failure with
			// code 1.
			throw new TwitterException("Connection failed.", 1);
		}

		// Errors are detected by substring match on the raw JSON, mapped to codes 3 and 6.
		if (json.contains("error\":\"Not found")) {
			throw new TwitterException("Not found", 3);
		} else if (json.contains("error\":\"Not authorized")) {
			throw new TwitterException("Not authorized", 6);
		} else {
			return Tweet.getTweets(json, -1);
		}
	}
}
