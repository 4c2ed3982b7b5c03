/*
 * Represents one status message, built from the API's JSON, from an Android Parcel, or from
 * explicit column values, and carries sender, reply, retweet, location and cache flags as public
 * fields. The JSON constructor is the main path: getTweets, getSearchResults and
 * getTweetScanResults each turn a response string into an array and hand its elements to it with a
 * null User, so the sender is read from the element itself. Parcel reading and writeToParcel must
 * list the same fields in the same order. A JSONException while reading the core fields becomes a
 * TwitterException, while malformed optional parts such as geo, source, retweet data and URL
 * entities are dropped silently.
 */
package com.velratra.android.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.util.Log;

import com.velratra.android.twitter.TwitterApiWrapper;
import com.galvibex.misc.TwitterException;
import com.solronex.helper.util.JsonUtils;
import com.solronex.helper.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Tweet implements BaseColumns, Parcelable {
	private static final String TAG = "com.uberbocial.Tweet";

	/**
	 * Fallback value for source when the JSON has none, has null, or its parsing throws.
	 */
	static final String WEBSOURCE = "web";

	public static final int TWEET = 1;
	public static final int TWEET_ID = 2;

	/**
	 * MIME types following Android's cursor convention: the dir type names a set of tweets, the
	 * item type a single one.
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.galvibex.tweet";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.galvibex.tweet";

	public String text;
	public String source;
	/**
	 * Milliseconds since the epoch; when parsed from JSON it is already shifted by the server
	 * clock offset.
	 */
	public final long createdAt;
	// last column
	public final long id;
	public long sender_id;
	public String user_name;
	public String user_screenname;
	public String user_avatar;
	public boolean favorite = false;
	public boolean verified;
	public long in_reply_to_status_id;
	public long in_reply_to_user_id;
	/**
	 * -1 marks a tweet that is not a retweet; the JSON constructor replaces it with the original
	 * status id.
	 */
	public long retweeted_status_id = -1;
	/**
	 * The literal string "null" is the no-value marker here and in reply_user, not a Java null.
	 */
	public String retweeted_username = "null";
	public long retweeted_count = 0;
	public double latitude;
	public double longitude;
	public boolean readflag = true;
	public boolean is_public = true;
	public int account_id;
	public int in_cache = -1;
	public String target_url;
	public String description;
	public boolean is_mention = false;
	/**
	 * Set only from the User passed to the JSON constructor or from a Parcel; when the sender is
	 * parsed from the JSON itself this stays null.
	 */
	public User user;

	public String reply_user;

	/**
	 * Rebuilds a tweet from stored column values; in_reply_to_user_id, retweeted_count,
	 * description, user and target_url keep their defaults, and the float coordinates are widened
	 * to double.
	 */
	public Tweet(final long id, final long sender_id, final String text, final long createdAt,
			final boolean is_public, final String source, final boolean favorite, final String user_name,
			final String user_screenname, final String user_avatar, final String reply_user, final int account_id,
			final boolean readflag, final long retweeted_status_id, final String retweeted_username,
			final float latitude, final float longitude, final long in_reply_to_status_id,
			final boolean is_mention, final boolean verified) {
		this.id = id;
		this.text = text;
		this.source = WEBSOURCE;
		this.createdAt = createdAt;
		this.source = source;
		this.favorite = favorite;
		this.sender_id = sender_id;
		this.is_public = is_public;
		this.retweeted_status_id = retweeted_status_id;
		this.retweeted_username = retweeted_username;
		this.user_name = user_name;
		this.user_screenname = user_screenname;
		this.user_avatar = user_avatar;
		this.reply_user = reply_user;
		this.in_reply_to_status_id = in_reply_to_status_id;
		this.account_id = account_id;
		this.readflag = readflag;
		this.latitude = latitude;
		this.longitude = longitude;
		this.is_mention = is_mention;
		this.verified = verified;
	}

	/**
	 * Parses one status object. Pass a User to reuse sender data that is already known; with null
	 * the sender comes from the flat from_user fields of search results or from the nested user
	 * object.
	 */
	public Tweet(final JSONObject json, User user) throws TwitterException {
		try {
			this.id = json.getLong("id");
			this.user = user;
			this.text = StringUtils.unescapeHTML(json.getString("text"), 0);

			// created_at is parsed with the Date(String) constructor, and the server clock offset
			// held in TwitterApiWrapper is subtracted before storing.
			createdAt = new Date(JsonUtils.jsonGet("created_at", json)).getTime()
					- TwitterApiWrapper.server_timestamp_difference;

			try {
				if (json.isNull("source")) {
					source = WEBSOURCE;
				} else {
					// The value is HTML-escaped markup such as an anchor; the non-greedy tag
					// pattern removes every tag, so <a href="...">App</a> becomes App.
					source = StringUtils.unescapeHTML(JsonUtils.jsonGet("source", json), 0).replaceAll("\\<.*?>", "");
				}

				if (source.equals(WEBSOURCE)) {
					source = WEBSOURCE;
				}

			} catch (final Exception e) {
				source = WEBSOURCE;
			}

			try {
				if (json.has("geo"))
				{
					if (!json.isNull("geo")) {
						// getString on the coordinates array returns its JSON text, e.g.
						// [37.781,-122.399]; dropping the last bracket and the first character
						// gives latitude 37.781 and longitude -122.399.
						final String coordinates = json.getJSONObject("geo").getString("coordinates");

						final String coords = coordinates.substring(0, coordinates.length() - 1);
						final String latitude = coords.substring(1, coords.indexOf(','));
						final String longitude = coords.substring(coords.indexOf(',') + 1);

						// parseFloat throws when a part has no dot or fewer than three decimals;
						// the catch below then leaves both coordinates at 0.
						this.latitude = parseFloat(latitude);
						this.longitude = parseFloat(longitude);
					}
				}
			} catch (final Exception e) {
				// coordinates that cannot be parsed are ignored
			}

			try {
				if (json.has("in_reply_to_user_id"))
					this.in_reply_to_user_id = json.getLong("in_reply_to_user_id");
			} catch (final Exception e) {
				// ignore
			}

			// Search results carry a flat from_user_id instead of a user object. verified is read
			// first because it is passed into the temporary User, and both name and screen name
			// come from from_user.
			if (json.has("from_user_id")) {

				try {
					// search results carry the sender in the from_user fields
					this.verified = json.getBoolean("verified");
				} catch (Exception e) {

				}

				final User tmp_user = new User(json.getLong("from_user_id"),
						JsonUtils.jsonGet("from_user", json), JsonUtils.jsonGet("from_user", json), "", "",
						JsonUtils.jsonGet("profile_image_url", json), "", false,verified);
				this.sender_id = tmp_user.id;
				this.user_name = tmp_user.name;
				this.user_screenname = tmp_user.screenName;
				this.user_avatar = tmp_user.profileImageUrl;
				this.description = tmp_user.description;
			} else {
				JSONObject tmp_user_json;

				// The reassigned parameter is only used to copy sender fields; this.user was
				// already set to the caller's value.
				if (user == null) {
					tmp_user_json = json.getJSONObject("user");
					user = new User(tmp_user_json, this);
				}
				this.sender_id = user.id;
				this.user_name = user.name;
				this.user_screenname = user.screenName;
				this.user_avatar = user.profileImageUrl;
				this.description = user.description;
				this.verified = user.verified;
				// A protected sender makes the tweet non-public.
				this.is_public = !user.isProtectedUser();
			}

			//Workaround to show correct user (retweet vs retweeted_status)
			try {
				if (json.has("retweeted_status")) {
					/* retweet: update screen_name & avatar to those of the source tweet of the retweet */
					final JSONObject retweeted = json.getJSONObject("retweeted_status");
					this.retweeted_status_id = retweeted.getLong("id");
					// Order matters: the retweeter's screen name is saved before the sender fields
					// are overwritten with the original author's, so the tweet shows the author
					// and still records who retweeted.
					this.retweeted_username = this.user_screenname;

					//update user-data
					JSONObject retweeted_user = retweeted.getJSONObject("user");
					this.sender_id = retweeted_user.getLong("id");
					this.user_screenname = retweeted_user.getString("screen_name");
					this.user_name = retweeted_user.getString("name");
					this.user_avatar = retweeted_user.getString("profile_image_url");
					// The text also comes from the original status, with newlines removed and
					// double spaces reduced.
					this.text = StringUtils.unescapeHTML(retweeted.getString("text").replaceAll("\n", "").replaceAll("  ", " "),0);

				}
			} catch (Exception e) {
				// A failure here keeps whatever retweet fields were already set, and the tweet is
				// still built.
				e.printStackTrace();
			}

			if (json.has("in_reply_to_status_id")) {
				try {
					this.in_reply_to_status_id = json.getLong("in_reply_to_status_id");
				} catch (final Exception e) {
					// ignore
				}
			}
			if (json.has("in_reply_to_screen_name")) {
				try {
					this.reply_user = json.getString("in_reply_to_screen_name");
					// Empty or "null" screen names are normalized to the string marker "null".
					if (this.reply_user.equals("null") || this.reply_user.equals(""))
						this.reply_user = "null";
				} catch (final Exception e) {
					// ignore
				}
			}
			try {
				// favorited is compared as text; a missing key throws, is ignored and leaves
				// favorite false.
				if (json.getString("favorited").equals("true"))
					favorite = true;
				else
					favorite = false;
			} catch (final Exception e) {
				// ignore
			}

			// Defaults to the globally current account; getTweets overwrites it with its own
			// argument.
			this.account_id = TwitterApiWrapper.account.getAccount_id();

		} catch (final JSONException e) {
			throw new TwitterException("Parser Error (Status): " + e.toString(), 4);
		}

		// Because this runs after the retweet step, the replacements apply to whichever text was
		// kept; failures here are only printed.
		if (json.has("entities")) {
			// Replace shortened URLs with expanded ones in emitted text (if any)
			try {
				if (json.getJSONObject("entities").has("urls")) {

					final JSONArray urls = json.getJSONObject("entities").getJSONArray("urls");
					for (int i = 0; i < urls.length(); i++) {
						final JSONObject turl = urls.getJSONObject(i);

						if (!turl.isNull("expanded_url")) {
							// String.replace swaps every occurrence of the short url in the text
							// for its expanded form.
							this.text = this.text.replace(turl.getString("url"),
									turl.getString("expanded_url"));
						}
					}
				}

				if (json.getJSONObject("entities").has("media")) {

					final JSONArray urls = json.getJSONObject("entities").getJSONArray("media");
					for (int i = 0; i < urls.length(); i++) {
						final JSONObject turl = urls.getJSONObject(i);

						if (!turl.isNull("media_url")) {
							// Media links are swapped for the direct media_url in the same way.
							this.text = this.text
									.replace(turl.getString("url"), turl.getString("media_url"));
						}
					}
				}

			} catch (final Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; a change to one must be
	 * mirrored in the other. Booleans travel as ints where any positive value means true.
	 */
	public Tweet(final Parcel p) {
		in_reply_to_user_id = p.readLong();
		in_reply_to_status_id = p.readLong();
		createdAt = p.readLong();
		id = p.readLong();
		text = p.readString();
		user_name = p.readString();
		user_screenname = p.readString();
		user_avatar = p.readString();
		source = p.readString();
		favorite = p.readInt() > 0;
		sender_id = p.readLong();
		reply_user = p.readString();
		latitude = p.readDouble();
		longitude = p.readDouble();
		retweeted_status_id = p.readLong();
		retweeted_username = p.readString();
		retweeted_count = p.readLong();
		account_id = p.readInt();
		readflag = p.readInt() > 0;
		is_public = p.readInt() > 0;
		in_cache = p.readInt();
		target_url = p.readString();
		is_mention = p.readInt() > 0;
		description = p.readString();
		user = p.readParcelable(User.class.getClassLoader());
		verified = p.readInt() > 0;
	}

	/**
	 * A definition for Parcelable class
	 */
	public static final Parcelable.Creator<Tweet> CREATOR = new Parcelable.Creator<Tweet>() {
		// Required by Parcelable so Android can recreate tweets and arrays of them from a Parcel.
		public Tweet createFromParcel(final Parcel p) {
			return new Tweet(p);
		}

		public Tweet[] newArray(final int size) {
			return new Tweet[size];
		}
	};

	/**
	 * Parses a search response whose tweets sit under results. A blank string yields an immutable
	 * empty list; a JSONException, including a missing results key, is rethrown with the raw
	 * response as its message.
	 */
	public static List<Tweet> getSearchResults(final String jsonstring) throws TwitterException {
		if (jsonstring.trim().equals("")) {
			return Collections.emptyList();
		}

		List<Tweet> tweets;

		try {
			tweets = new ArrayList<Tweet>();
			final JSONArray jArr = new JSONObject(jsonstring).getJSONArray("results");
			for (int i = 0; i < jArr.length(); i++) {
				final JSONObject obj = jArr.getJSONObject(i);
				final Tweet tweet = new Tweet(obj, null);

				if (obj.has("location")) {
					// A location, when present, replaces the parsed client source and is then
					// tag-stripped the same way.
					tweet.source = obj.getString("location");
				}

				tweet.source = StringUtils.unescapeHTML(tweet.source, 0).replaceAll("\\<.*?>", "");

				tweets.add(tweet);
			}
		} catch (final JSONException e) {
			e.printStackTrace();
			throw new TwitterException(jsonstring);
		}
		return tweets;
	}

	/**
	 * Extract tweets from a JSON string
	 *
	 * @param account_id
	 *            account the parsed tweets are assigned to
	 */
	public static List<Tweet> getTweets(final String jsonstring, final int account_id)
			throws TwitterException {
		// Blank or literal null bodies give an immutable empty list, so callers must not add to
		// the result.
		if (jsonstring.trim().equals("") || jsonstring.trim().equals("null")) {
			return Collections.emptyList();
		}

		List<Tweet> tweets;

		try {
			tweets = new ArrayList<Tweet>();
			final JSONArray jArr = new JSONArray(jsonstring);
			for (int i = 0; i < jArr.length(); i++) {
				try {
					final JSONObject obj = jArr.getJSONObject(i);
					// Elements that cannot be read as objects are logged and skipped rather than
					// failing the whole batch.
					final Tweet tweet = new Tweet(obj, null);
					tweet.account_id = account_id;
					tweets.add(tweet);
				} catch (final JSONException e) {
					// a tweet which can not be parsed is skipped
					Log.d(TAG, "JsonException in getTweets " + e.toString());
				}
			}
		} catch (final JSONException e) {

			// The body was not a JSON array; known texts in the exception are mapped to readable
			// TwitterException messages, anything else is wrapped as is.
			if (e.toString().contains("Twitter is over capacity.")) {
				throw new TwitterException("Twitter is over capacity.");
			} else if (e.toString().contains("503 Service Temporarily Unavailable")) {
				throw new TwitterException(TwitterApiWrapper.account.serviceName()
						+ ": 503 Service Temporarily Unavailable");
			} else if (e.toString().contains("Sorry, you are not authorized to see this status")) {
				throw new TwitterException("Twitter is over capacity.", 6);
			} else if (e.toString().contains("Rate limit exceeded.")) {
				throw new TwitterException(
						"Rate limit exceeded. Clients may not make more than 350 requests per hour.");
			}
			throw new TwitterException(e);
		} catch (final Exception e) {

			throw new TwitterException(e);
		}
		return tweets;
	}

	// Parses a coordinate with three decimal places
	public double parseFloat(final String s) {
		// The integer part and the next three digits are parsed separately, e.g. -122.3994 gives p
		// = -122 and n_f = 0.399 and returns -122.399; further digits are truncated.
		final String val_p = s.substring(0, s.indexOf("."));
		final String val_n = s.substring(s.indexOf(".") + 1, s.indexOf(".") + 4);
		final int p = Integer.parseInt(val_p);

		final double n_f = Integer.parseInt(val_n) / 1000.0;

		// For negative values the fraction is subtracted so it moves away from zero like the
		// integer part.
		if (!val_p.startsWith("-"))
			return p + n_f;
		else
			return p - n_f;
	}

	/**
	 * Drops the first nine and last two characters of the response and parses the rest as a JSON
	 * array of tweets, so a non-blank response must be at least eleven characters long. A
	 * JSONException becomes a TwitterException with code 4.
	 */
	public static List<Tweet> getTweetScanResults(final String jsonstring) throws TwitterException {

		if (jsonstring.trim().equals("")) {
			return Collections.emptyList();
		}

		List<Tweet> tweets;

		try {
			tweets = new ArrayList<Tweet>();
			final JSONArray jArr = new JSONArray(jsonstring.substring(9, jsonstring.length() - 2));
			for (int i = 0; i < jArr.length(); i++) {
				final JSONObject obj = jArr.getJSONObject(i);
				final Tweet tweet = new Tweet(obj, null);

				tweets.add(tweet);
			}
		} catch (final JSONException e) {
			throw new TwitterException("Parser Error: " + e.toString(), 4);
		}
		return tweets;
	}

	public String getAvatarHash() {
		// Builds a cache file name from screen name, sender id and the avatar's extension. An
		// extension longer than four characters, such as .jpeg or a path segment after a dot,
		// becomes .jpg, e.g. bob, 42 and avatar.jpeg give bob_42.jpg. user_avatar must be non-null
		// and contain a dot.
		if (this.user_avatar.substring(this.user_avatar.lastIndexOf('.')).length() > 4) {
			return user_screenname + "_" + this.sender_id + ".jpg";
		}
		return user_screenname + "_" + this.sender_id
				+ user_avatar.substring(user_avatar.lastIndexOf('.'));

	}

	/**
	 * Tweet creation time
	 *
	 * @return date
	 */
	public long getCreatedAt() {
		return createdAt;
	}

	/**
	 * Tweet id
	 *
	 * @return id
	 */
	public long getId() {
		return id;
	}

	/**
	 * Tweet text
	 *
	 * @return text
	 */
	public String getText() {
		return text;
	}

	/**
	 * Return textual representation of tweet
	 *
	 * @return this tweet as string
	 */
	@Override
	public String toString() {
		return text;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel p, final int arg1) {
		// Order must match Tweet(Parcel) field for field.
		p.writeLong(in_reply_to_user_id);
		p.writeLong(in_reply_to_status_id);
		p.writeLong(createdAt);
		p.writeLong(id);
		p.writeString(text);
		p.writeString(user_name);
		p.writeString(user_screenname);
		p.writeString(user_avatar);
		p.writeString(source);
		p.writeInt((favorite) ? 1 : 0);
		p.writeLong(sender_id);
		p.writeString(reply_user);
		p.writeDouble(latitude);
		p.writeDouble(longitude);
		p.writeLong(retweeted_status_id);
		p.writeString(retweeted_username);
		p.writeLong(retweeted_count);
		p.writeInt(account_id);
		p.writeInt((readflag) ? 1 : 0);
		p.writeInt((is_public) ? 1 : 0);
		p.writeInt(in_cache);
		p.writeString(target_url);
		p.writeInt((is_mention) ? 1 : 0);
		p.writeString(description);
		// The nested User is written with flags 0 and read back with User's class loader.
		p.writeParcelable(user, 0);
		p.writeInt((verified) ? 1 : 0);
	}
}
