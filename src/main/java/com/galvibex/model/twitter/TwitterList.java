/*
 * Models a subscribed Twitter list that can be built from the API's JSON, from a "/owner/name"
 * URI, or from a Parcel, and that can be written to the subscribedlists table. getLists turns a
 * response body into instances through the JSON constructor, which splits the list's "uri" with
 * the two URI parsers. getUri rebuilds that same URI, and cacheTwitterList and saveList2DB store a
 * list under it. Identity (equals/hashCode) depends only on owner and name.
 */
package com.galvibex.model.twitter;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.galvibex.net.api.twitter.TwitterApiWrapper;
import com.solronex.net.api.twitter.TwitterException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterList implements Parcelable {

	public static final String LISTS_TABLE = "subscribedlists";
	/**
	 * Shared by every caller of getLists; it starts at -1 and is overwritten only when a response
	 * arrives in the cursored "lists" object form.
	 */
	static long current_cursor = -1;

	private int subscriber_count;
	private int member_count;
	public String descriptiveName;
	public String listowner;
	public String listname;
	public String imageUserUri;

	public boolean isLabel;
	public boolean isMyList;
	public boolean is_public = false;

	private int account;

	public static final Parcelable.Creator<TwitterList> CREATOR = new Parcelable.Creator<TwitterList>() {
		public TwitterList createFromParcel(Parcel in) {
			return new TwitterList(in);
		}

		public TwitterList[] newArray(int size) {
			return new TwitterList[size];
		}
	};

	/**
	 * Fetches one list through the wrapper and stores it with no account, so the row's account
	 * column is -1; a null result stores nothing.
	 */
	public static void cacheTwitterList(String uri, TwitterApiWrapper twitter, SQLiteDatabase db) {

		TwitterList list = twitter.getList(uri, false);
		if (list == null) {
			return;
		}

		saveList2DB(list, null, db);
	}

	public TwitterList(String listOwner, String listName, boolean isPublic, int accountId) {
		listname = listName;
		listowner = listOwner;
		is_public = isPublic;
		setAccount(accountId);
	}

	public TwitterList(String listOwner, String listName, boolean isPublic, int accountId, String imgUserUri, int subscriberCount, int memberCount) {
		listname = listName;
		listowner = listOwner;
		is_public = isPublic;
		setAccount(accountId);
		imageUserUri = imgUserUri;
		subscriber_count = subscriberCount;
		member_count = memberCount;
	}

	/**
	 * Builds a heading entry: it is marked as a label and has no owner, so getUri and toString
	 * print "null" for the owner.
	 */
	public TwitterList(String listname) {
		this.listname = listname;
		this.isLabel = true;
	}

	public TwitterList(String uri, boolean isPublic) {
		listname = getListNameFromUri(uri);
		listowner = getListOwnerFromUri(uri);
		is_public = isPublic;
	}

	/**
	 * Reads "uri", "mode", "full_name", "subscriber_count", "member_count" and a nested "user"
	 * object; any missing key throws JSONException, which getLists wraps. A "mode" of exactly
	 * "public" is the only value that makes the list public.
	 */
	public TwitterList(JSONObject json, TwitterAccount account) throws JSONException {

		String uri = json.getString("uri");
		listname = getListNameFromUri(uri);
		listowner = getListOwnerFromUri(uri);
		is_public = json.get("mode").equals("public");
		setAccount(account.getAccountId());

		descriptiveName = json.getString("full_name");
		subscriber_count = json.getInt("subscriber_count");
		imageUserUri = new User(json.getJSONObject("user")).getProfileImageUrl();
		member_count = json.getInt("member_count");

	}

	/**
	 * Must read fields in exactly the order writeToParcel writes them; changing one side alone
	 * shifts every later value.
	 */
	protected TwitterList(Parcel in) {
		listname = in.readString();
		descriptiveName = in.readString();
		listowner = in.readString();
		imageUserUri = in.readString();
		isLabel = in.readByte() != 0;
		isMyList = in.readByte() != 0;
		is_public = in.readByte() != 0;
		account = in.readInt();
		subscriber_count = in.readInt();
		member_count = in.readInt();
	}

	/**
	 * Takes the text after the last slash, for example "/alice/friends" gives "friends".
	 */
	public static String getListNameFromUri(String uri) {
		return uri.substring(uri.lastIndexOf("/") + 1);
	}

	/**
	 * Cuts from index 1 up to the next slash at or after index 2, for example "/alice/friends"
	 * gives "alice". A URI with no second slash makes indexOf return -1, and substring then
	 * throws.
	 */
	public static String getListOwnerFromUri(String uri) {
		return uri.substring(1, uri.indexOf("/", 2)).replace("/", "");
	}

	/**
	 * Accepts either a bare JSON array of lists or a cursored object with a "lists" array and
	 * "next_cursor". A blank body or "[]" returns an empty list. Parse errors become a
	 * TwitterException, with code 2 when the body mentions the rate limit.
	 */
	public static List<TwitterList> getLists(String jsonArray, TwitterAccount account) throws TwitterException {

		List<TwitterList> lists = new ArrayList<TwitterList>();
		JSONObject json;
		if (jsonArray.trim().equals("[]") || jsonArray.trim().equals("")) {
			return lists;
		}
		try {

			lists.clear();
			// The key test is a plain substring check, so a bare array whose text contains
			// "lists": is also parsed as an object.
			if (jsonArray.contains("\"lists\":")) {
				json = new JSONObject(jsonArray);
				JSONArray usersData;
				try {
					usersData = json.getJSONArray("lists");
				} catch (Exception e) {
					// no "lists" array present: nothing to add
					return lists;
				}

				// Read before any list is built, so the cursor is updated even if a later element
				// fails to parse.
				current_cursor = json.getLong("next_cursor");
				for (int i = 0; i < usersData.length(); i++) {
					JSONObject o = usersData.getJSONObject(i);
					lists.add(new TwitterList(o, account));
				}

			} else {
				JSONArray jsonObjects = new JSONArray(jsonArray);

				for (int i = 0; i < jsonObjects.length(); i++) {

					JSONObject jsonObject = jsonObjects.getJSONObject(i);
					lists.add(new TwitterList(jsonObject, account));
				}
			}
		} catch (JSONException e) {
			if (jsonArray.contains("Rate limit exceeded.")) {
				throw new TwitterException("Rate limit exceeded. Clients may not make more than 350 requests per hour.", 2);
			} else {
				throw new TwitterException(e);
			}
		}

		return lists;
	}

	/**
	 * Notifications are always stored as disabled, and a null account is stored as -1. Insert
	 * errors are printed and swallowed, so the caller cannot tell whether the row was written.
	 */
	public static void saveList2DB(TwitterList list, TwitterAccount account, SQLiteDatabase db) {
		ContentValues cv = new ContentValues();
		cv.put("uri", list.getUri());
		cv.put("listowner", list.getListowner());
		cv.put("listname", list.getListname());
		cv.put("imageurl", list.getImageUserUri());
		cv.put("is_public", list.is_public());
		cv.put("enablenotification", false);
		cv.put("subscriber_count", list.subscriber_count);
		cv.put("member_count", list.member_count);

		if (account != null) {
			cv.put("account", account.getAccountId());
		} else {
			cv.put("account", -1);
		}
		try {
			db.insertOrThrow(TwitterList.LISTS_TABLE, null, cv);

		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Compares only listname and listowner, with nulls equal to each other, so the same list under
	 * two accounts counts as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TwitterList other = (TwitterList) obj;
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
	 * Uses the same two fields as equals, which keeps equal lists in the same hash bucket.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((listname == null) ? 0 : listname.hashCode());
		result = prime * result + ((listowner == null) ? 0 : listowner.hashCode());
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(listname);
		dest.writeString(descriptiveName);
		dest.writeString(listowner);
		dest.writeString(imageUserUri);
		dest.writeByte((byte) (isLabel ? 1 : 0));
		dest.writeByte((byte) (isMyList ? 1 : 0));
		dest.writeByte((byte) (is_public ? 1 : 0));
		dest.writeInt(account);
		dest.writeInt(subscriber_count);
		dest.writeInt(member_count);
	}

	public int getAccount() {
		return account;
	}

	public int getAccountId() {

		return getAccount();
	}

	/**
	 * Lowercases the owner and name, for example "Alice"/"Friends" gives "alice-friends.png".
	 */
	public String getImageHash() {
		return (listowner + "-" + listname).toLowerCase() + ".png";

	}

	public String getImageUserUri() {
		return imageUserUri;
	}

	/**
	 * Appends the prefix and the listname directly with no separator, so any slash must already be
	 * in the prefix.
	 */
	public String getImageUri(String imageserver_prefix) {
		return "http://api.images.example/tweetupintro/channels/" + imageserver_prefix + listname + ".png";
	}

	public String getListname() {
		return listname;
	}

	public String getListowner() {
		return listowner;
	}

	public int getMember_count() {
		return member_count;
	}

	public int getSubscriber_count() {
		return subscriber_count;
	}

	/**
	 * The inverse of the two URI parsers; "alice" and "friends" give "/alice/friends".
	 */
	public String getUri() {
		return "/" + listowner + "/" + listname;
	}

	public boolean is_public() {
		return is_public;
	}

	public void setAccount(int account) {
		this.account = account;
	}

	public void setAccountId(int accountId) {
		setAccount(accountId);

	}

	public void setIs_public(boolean is_public) {
		this.is_public = is_public;
	}

	public void setListname(String listname) {
		this.listname = listname;
	}

	public void setListowner(String listowner) {
		this.listowner = listowner;
	}

	public void setMember_count(int member_count) {
		this.member_count = member_count;
	}

	public void setSubscriber_count(int subscriber_count) {
		this.subscriber_count = subscriber_count;
	}

	@Override
	public String toString() {
		return "@" + listowner + "/" + listname;
	}

}
