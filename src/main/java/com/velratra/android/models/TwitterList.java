/*
 * Models a subscribed list identified by owner and name, with parsing from a paged JSON response,
 * conversion to and from the /owner/name URI form, and saving to the subscribedlists SQLite table.
 * getLists walks the lists array, builds one instance per element through the JSON constructor,
 * and records next_cursor in a static field shared by every caller, so the next page request
 * depends on the last parse. equals and hashCode use only name and owner, so two copies of one
 * list with different counts or accounts compare equal. A label is a second form that carries only
 * a name.
 */
package com.velratra.android.models;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.velratra.android.twitter.TwitterAccount;
import com.velratra.android.twitter.TwitterApiWrapper;
import com.galvibex.misc.TwitterException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterList {

	public static final String LISTS_TABLE = "subscribedlists";

	/**
	 * Cursor of the next page from the last getLists call; -1 until a page has been parsed.
	 */
	static long current_cursor = -1;

	public String listname;
	public String listowner;
	public boolean is_public;
	public boolean isMyList;

	public String descriptiveName;
	public String imageUserUri;

	/**
	 * True only for lists made by the one-argument constructor, which sets no owner.
	 */
	public boolean isLabel;

	private int account;
	private int subscriber_count;
	private int member_count;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((listname == null) ? 0 : listname.hashCode());
		result = prime * result + ((listowner == null) ? 0 : listowner.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final TwitterList other = (TwitterList) obj;
		if (listname == null) {
			if (other.listname != null)
				return false;
		} else if (!listname.equals(other.listname))
			return false;
		if (listowner == null) {
			if (other.listowner != null)
				return false;
		} else if (!listowner.equals(other.listowner))
			return false;
		return true;
	}

	/**
	 * Parses all twitter-lists from a json string
	 *
	 * @param jsonstring
	 * @return a list of all twitter-lists
	 * @throws TwitterException
	 */
	public static List<TwitterList> getLists(final String jsonstring, final TwitterAccount account)
			throws TwitterException {
		// Blank input yields an empty list; a page without a lists array returns empty before the
		// cursor is updated.
		final List<TwitterList> twitterLists = new ArrayList<TwitterList>();
		try {
			if (!jsonstring.trim().equals("")) {

				twitterLists.clear();
				final JSONArray jArr;
				final JSONObject pobj = new JSONObject(jsonstring);
				try {
					jArr = pobj.getJSONArray("lists");
				} catch (final Exception e) {
					return twitterLists;
				}

				// A page without next_cursor throws JSONException and fails the whole call.
				current_cursor = pobj.getLong("next_cursor");

				for (int i = 0; i < jArr.length(); i++) {
					final JSONObject obj = jArr.getJSONObject(i);
					final TwitterList twitterList = new TwitterList(obj, account);

					twitterLists.add(twitterList);

				}
			}
		} catch (final JSONException e) {

			// The raw body, not the exception, is searched for the rate-limit text; that case
			// carries code 2.
			if (jsonstring.contains("Rate limit exceeded.")) {
				throw new TwitterException(
						"Rate limit exceeded. Clients may not make more than 350 requests per hour.",
						2);
			} else {
				throw new TwitterException(e);

			}
		}

		return twitterLists;
	}

	public String toString() {
		return "@" + listowner + "/" + listname;
	}

	public static String getListNameFromUri(final String uri) {
		// For /alice/friends the search for a slash from index 3 finds the one after the owner,
		// leaving friends; any remaining slashes are removed.
		return uri.substring(uri.indexOf("/", 3) + 1).replace("/", "");
	}

	public static String getListOwnerFromUri(final String uri) {
		// For /alice/friends this takes the text between the leading slash and the next slash,
		// alice.
		return uri.substring(1, uri.indexOf("/", 2)).replace("/", "");

	}

	public TwitterList(final String listowner, final String listname, final boolean ispublic,
			final int account) {
		this.listname = listname;
		this.listowner = listowner;
		this.is_public = ispublic;
		setAccount(account);
	}

	public TwitterList(final String listowner, final String listname, final boolean ispublic,
			final int account, final String imageUserUri, final int subscriber_count,
			final int member_count) {
		this.listname = listname;
		this.listowner = listowner;
		this.is_public = ispublic;
		setAccount(account);
		this.imageUserUri = imageUserUri;
		this.subscriber_count = subscriber_count;
		this.member_count = member_count;
	}

	/**
	 * Constructs a label
	 * 
	 * @param labelName
	 */
	public TwitterList(final String labelName) {
		this.listname = labelName;
		isLabel = true;
	}

	public String getUri() {
		return "/" + listowner + "/" + listname;
	}

	public String getImageHash() {
		// Lower-cased owner-name pair used as an image file name, e.g. Alice and Friends give
		// alice-friends.png.
		final String hash = (listowner + "-" + listname).toLowerCase() + ".png";
		return hash;
	}

	public String getImageUri(final String imageserver_prefix) {
		// The prefix is placed directly before the list name with no separator.
		return "http://api.images.example/tweetupintro/channels/" + imageserver_prefix + listname
				+ ".png";
	}

	public String getImageUserUri() {
		return imageUserUri;
	}

	public TwitterList(final String uri, final boolean ispublic) {
		this.listname = getListNameFromUri(uri);
		this.listowner = getListOwnerFromUri(uri);
		this.is_public = ispublic;

	}

	public TwitterList(final JSONObject obj, final TwitterAccount account) throws JSONException {

		final String uri = obj.getString("uri");

		this.listname = getListNameFromUri(uri);
		this.listowner = getListOwnerFromUri(uri);
		// mode is compared with public; any other value makes the list private.
		this.is_public = obj.get("mode").equals("public");
		// account must be non-null; only its id is kept.
		setAccount(account.getAccount_id());
		this.descriptiveName = obj.getString("full_name");
		this.subscriber_count = obj.getInt("subscriber_count");
		final User user = new User(obj.getJSONObject("user"));

		this.imageUserUri = user.getProfileImageUrl();
		this.member_count = obj.getInt("member_count");

	}

	public static void cacheTwitterList(final String listuri, final TwitterApiWrapper twitterApi,
			final SQLiteDatabase db) {

		// A list the API does not return is skipped; a found list is saved with no account, stored
		// as -1.
		final TwitterList rlist = twitterApi.getList(listuri, false);
		if (rlist != null)
			saveList2DB(rlist, null, db);
	}

	public static void saveList2DB(final TwitterList rlist, final TwitterAccount account,
			final SQLiteDatabase db) {

		final ContentValues values = new ContentValues();

		values.put("uri", rlist.getUri());
		values.put("listowner", rlist.getListowner());
		values.put("listname", rlist.getListname());
		values.put("imageurl", rlist.getImageUserUri());
		values.put("is_public", rlist.is_public());
		values.put("enablenotification", false);

		values.put("subscriber_count", rlist.subscriber_count);
		values.put("member_count", rlist.member_count);

		if (account != null) {
			values.put("account", account.getAccount_id());
		} else {
			values.put("account", -1);
		}
		try {
			// insertOrThrow raises SQLException on failure, such as a constraint clash, which is
			// printed and ignored, so callers cannot tell whether the row was written.
			db.insertOrThrow(LISTS_TABLE, null, values);
		} catch (final SQLException e) {
			e.printStackTrace();
		}
	}

	public String getListname() {
		return listname;
	}

	public void setListname(final String listname) {
		this.listname = listname;
	}

	public String getListowner() {
		return listowner;
	}

	public void setListowner(final String listowner) {
		this.listowner = listowner;
	}

	public boolean is_public() {
		return is_public;
	}

	public void setIs_public(final boolean is_public) {
		this.is_public = is_public;
	}

	/**
	 * Reads the same field as getAccount.
	 */
	public int getAccountId() {
		return getAccount();
	}

	public void setAccountId(final int account_id) {
		setAccount(account_id);
	}

	public int getSubscriber_count() {
		return subscriber_count;
	}

	public void setSubscriber_count(final int subscriber_count) {
		this.subscriber_count = subscriber_count;
	}

	public int getMember_count() {
		return member_count;
	}

	public void setMember_count(final int member_count) {
		this.member_count = member_count;
	}

	public void setAccount(final int account) {
		this.account = account;
	}

	public int getAccount() {
		return account;
	}

}
