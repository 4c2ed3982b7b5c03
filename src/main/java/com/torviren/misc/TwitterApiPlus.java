/*
 * Keeps a local SQLite cache of timelines, mentions, direct messages, followers, lists, saved
 * searches, settings and a queue of unsent posts, and fills it by calling TwitterApiWrapper for
 * each stored account. A single static database handle is shared by every instance; init opens it
 * on demand and initDB probes each table, rebuilding any whose newest column is missing, or
 * migrating the accounts table. Sync methods loop over the accounts, switch the wrapper's active
 * account with setAccount, read a watermark id from the cache, fetch newer items and insert them,
 * returning only rows that were really new. Read methods map cursor columns by position into
 * Tweet, DirectMessage, User and TwitterList objects, turning stored seconds into milliseconds.
 * The outbox is filled by sendDeferred and drained in id order by process_outbox, which reports
 * progress through a status-bar notification.
 */
package com.torviren.misc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.torviren.OutboxListing;
import com.torviren.R;
import com.torviren.GalvibexCustomization;
import com.torviren.GalvibexPreferences;
import com.torviren.misc.TwitterApiWrapper.DirectMessage;
import com.torviren.misc.TwitterApiWrapper.Tweet;
import com.torviren.misc.TwitterApiWrapper.TwitterList;
import com.torviren.misc.TwitterApiWrapper.User;

import java.io.File;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterApiPlus {

	private static String TAG = "Galvibex::TwitterApiPlus";
	/**
	 * Static, so the value set by any constructor or by setMaxTweets applies to every instance; it
	 * caps the rows read by the timeline and mention queries and the timeline fetch size once a
	 * watermark exists.
	 */
	public static int MAX_TWEETS = 25;
	/**
	 * Timeline fetch size used by UpdateMessages while the account has no cached tweets yet
	 * (watermark 0).
	 */
	private static int MAX__FIRST_FETCH_TWEETS = 25;
	/**
	 * File name passed to openOrCreateDatabase and to deleteDatabase.
	 */
	public static String DATABASE_NAME = "twitdroid";
	static Pattern p1_url = null;
	static Pattern p1 = null;
	static Pattern p2 = null;
	/**
	 * Resource id reused as the notification id, so every outbox notification replaces the
	 * previous one instead of stacking.
	 */
	public static final int OUTBOX_NOTIFICATIONS = R.string.info_saved_into_outbox;

	/**
	 * One connection shared by all instances and by the static helpers; opened lazily by init and
	 * reopened there if it was closed.
	 */
	private static SQLiteDatabase db = null;

	/**
	 * Same as init: returns the shared handle, opening and preparing it first if needed.
	 */
	public static SQLiteDatabase getDB(Context ctx) {
		return init(ctx);
	}

	/**
	 * Creates a new instance on each call rather than a singleton; passing 80 also resets the
	 * static MAX_TWEETS to 80 for all instances.
	 */
	public static TwitterApiPlus getInstance(Context ctx) {
		TwitterApiPlus instance = new TwitterApiPlus(ctx, 80);
		return instance;
	}

	public void setMaxTweets(int m) {
		MAX_TWEETS = m;
	}

	@Override
	protected void finalize() throws Throwable {
		if (db != null) {
			db.isOpen();
		}
		super.finalize();
	}

	/**
	 * Opens the database file in private mode when there is no handle or it was closed, then runs
	 * initDB so every table exists before the handle is returned; an already open handle is
	 * returned without any checks.
	 */
	public static SQLiteDatabase init(Context ctx) {
		if (db == null || !db.isOpen()) {
			db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
			initDB(db);
		}
		return db;
	}

	/**
	 * Probes the outbox for its place_id column; if the query fails because the table or the
	 * column is missing, create_outbox drops and recreates it, so rows queued in an older table
	 * are lost.
	 */
	public static void check_table_outbox(SQLiteDatabase db) {
		try {
			db.rawQuery("select place_id  from outbox limit 1", null).close();
		} catch (SQLiteException llex) {
			create_outbox(db);
		}
	}

	/**
	 * Stored with setVersion when initDB rebuilds the message tables.
	 */
	public static final int DATABASE_VERSION = 1;

	public static final String ACCOUNTS_TABLE = "accounts";
	/**
	 * One row per configured account: password or OAuth token pair, API URL, flags for default,
	 * remember-me and notifications, plus integer columns tweet_id, mention_id and direct_id
	 * defaulting to 0. initDB recognises this layout by the enable_notifications column.
	 */
	public static final String CREATE_TABLE_ACCOUNTS =

	"create table "
			+ ACCOUNTS_TABLE
			+ " ("
			+ "id integer primary key, "
			+ "username text DEFAULT '', "
			+ "password text DEFAULT '',"
			+ "apiurl text DEFAULT '', "
			+ "enablessl integer default '0', "
			+ "user_id integer default '0', "
			+ "defaultaccount integer default '0', "
			+ "rememberme integer default '1', "
			+ "is_protected integer default '0', "
			+ "tweet_id integer default '0', "
			+ "mention_id integer default '0', "
			+ "direct_id integer default '0', "
			+ "oauth_token text DEFAULT '', "
			+ "oauth_secret text DEFAULT '', "
			+ "enable_notifications integer default '1'" + ");";

	public static final String FOLLOWERS_TABLE = "followers";
	/**
	 * Cache of followers and friends keyed by the remote user id in _id; dirty is set to 1 on
	 * every row before UpdateFollowers and cleared as each user is written, so rows still dirty
	 * afterwards are users no account returned.
	 */
	public static final String CREATE_TABLE_FOLLOWERS = "create table "
			+ FOLLOWERS_TABLE + " (" + "_id integer primary key, "
			+ "name text DEFAULT '', " + "screenname text DEFAULT '',"
			+ "location text DEFAULT '', " + "description text DEFAULT '', "
			+ "profileimageurl text DEFAULT '', " + " url text DEFAULT '',"
			+ "lastupdate integer default '0',"
			+ "dirty integer default '0',"
			+ "device_updates integer default '0', " + "account int(11) DEFAULT -1" + ");";

	public static final String HASHTAGS_TABLE = "hashtags";
	/**
	 * hashtag is UNIQUE, so inserting a tag that is already stored throws in insertOrThrow and
	 * parseAndInsertHashTags skips it.
	 */
	public static final String CREATE_TABLE_HASHTAGS = "create table "
			+ HASHTAGS_TABLE + " (" + "id integer primary key AUTOINCREMENT, "
			+ "hashtag text UNIQUE DEFAULT '');";

	public static final String SAVEDSEARCHES_TABLE = "savedsearches";
	/**
	 * remote_id is UNIQUE, which makes a re-sync of the same remote search fail instead of
	 * duplicating it; two rows both left at the default -1 would also collide.
	 */
	public static final String CREATE_TABLE_SAVEDSEARCHES = "create table "
			+ SAVEDSEARCHES_TABLE + " ("
			+ "id integer primary key AUTOINCREMENT, "
			+ "searchstring text DEFAULT '', " + " nearbysearch integer default '0', "+  " enablealert integer default '0', "
			+ "account int(11) DEFAULT -1, " + "remote_id int(11)  UNIQUE DEFAULT -1 " + ");";

	private static final String LISTS_TABLE = "subscribedlists";
	/**
	 * uri is the primary key, so a list that appears both as a subscription and as an owned list
	 * is stored once and the second insert throws in syncSubscribedList.
	 */
	public static final String CREATE_TABLE_LISTS = "create table " + LISTS_TABLE
			+ " (" + "uri text primary key, " + "listowner text DEFAULT '', "
			+ " account int(11) DEFAULT -1," + "listname text DEFAULT '', "
			+ " is_public integer default '0', "
			+ " enablenotification integer default '0' " + ");";

	public static final String DMMESSAGES_TABLE = "dmmessages";
	/**
	 * id is the primary key, so insertMessage's plain insert returns -1 for a message already
	 * cached and the sync treats it as not new. is_outbox 1 marks sent messages, deleted 1 hides a
	 * row without removing it, and created_at holds seconds.
	 */
	private static final String CREATE_TABLE_DMMESSAGES = "create table "
			+ DMMESSAGES_TABLE + " (" + "id integer primary key, "
			+ "sender_id int DEFAULT 0, " + "message text DEFAULT '', "
			+ "created_at integer DEFAULT 0, " + " is_outbox int(11) DEFAULT 0, "
			+ "deleted int(11) DEFAULT 0," + "tsource text DEFAULT '', " + "purge int(11) DEFAULT 0, "
			+ "user_name text DEFAULT '',"
			+ "user_screenname text DEFAULT ''," + "user_avatar text DEFAULT ''"
			+ " ," + "recipient_userscreenname text DEFAULT ''"
			+ ", recipient_id int DEFAULT 0 ," + "recipient_username text DEFAULT '', "
			+ "recipient_avatar text DEFAULT '', " + "preview_url text DEFAULT '', "
			+ "account int(11) DEFAULT -1, " + "readflag1 int(11) DEFAULT 0" + ");";

	static final String MESSAGES_TABLE = "messages";
	/**
	 * id is UNIQUE but not the primary key; insertTweet relies on the resulting constraint error
	 * to detect duplicates. is_mention separates mentions from timeline rows, deleted marks
	 * soft-deleted tweets, and created_at holds Unix seconds that readers multiply by 1000.
	 */
	private static final String CREATE_TABLE_MESSAGES = "create table "
			+ MESSAGES_TABLE
			+ " ("
			+ "id integer UNIQUE , "
			+ "sender_id int DEFAULT 0, "
			+ "message text DEFAULT '', "
			+ "created_at integer DEFAULT 0, "
			+ " is_public int(11) DEFAULT 1, "
			+ "deleted int(11) DEFAULT 0,"
			+ "in_reply_to_user_id  integer default 0, "
			+ "in_reply_to_status_id  integer default 0,"
			+ "tsource text DEFAULT '', "
			+ "purge int(11) DEFAULT 0,"
			+ "favorite  integer default 0, "
			+ "user_name text DEFAULT '',"
			+ "user_screenname text DEFAULT ''," + "user_avatar text DEFAULT ''"
			+ "," + "reply_user text DEFAULT ''" + ", preview_url text DEFAULT '', " + "account int(11) DEFAULT -1, "
			+ "readflag1 int(11) DEFAULT 0, " + "is_mention int(1) DEFAULT 0, "
			+ "latitude REAL DEFAULT 0, " + "longitude REAL default 0, " + "retweeted_status_id integer default 0,retweeted_username text DEFAULT ''"
			+ ");";

	/**
	 * Indexes on the columns that the timeline, mention and cleanup queries filter or sort by;
	 * they are created only together with the table in create_messages_table.
	 */
	private static final String CREATE_INDEX1 = "CREATE INDEX messages1 ON "
			+ MESSAGES_TABLE + " (created_at);";
	private static final String CREATE_INDEX2 = "CREATE INDEX messages2 ON "
			+ MESSAGES_TABLE + " (is_public);";
	private static final String CREATE_INDEX3 = "CREATE INDEX messages3 ON "
			+ MESSAGES_TABLE + " (deleted);";
	private static final String CREATE_INDEX4 = "CREATE INDEX messages4 ON "
			+ MESSAGES_TABLE + " (in_reply_to_user_id);";
	private static final String CREATE_INDEX5 = "CREATE INDEX messages5 ON "
			+ MESSAGES_TABLE + " (account);";

	// ERROR MESSAGE IS USED AS RECEIVER!
	public static final String OUTBOX_TABLE = "outbox";
	/**
	 * messagetype selects the send path in process_outbox: 0 plain tweet, 1 direct message, and
	 * any larger value is the status id being replied to. place_id is the column
	 * check_table_outbox probes for.
	 */
	public static final String CREATE_TABLE_OUTBOX = "create table "
			+ OUTBOX_TABLE + " (" + "id integer primary key AUTOINCREMENT, "
			+ "message text DEFAULT '', " + "mediaurl text DEFAULT '', "
			+ "errormessage text DEFAULT '', " + " account integer default '0', "
			+ "latitude REAL DEFAULT 0, " + "longitude REAL default 0, "
			+ "messagetype int DEFAULT 0, " + "place_id int DEFAULT 0" + ");";

	public static final String SETTINGS_TABLE = "settings";
	/**
	 * Key-value store behind the put and get helpers: each vkey row has a text slot and a numeric
	 * slot, so string and number values stored under the same key share one row.
	 */
	public static final String CREATE_TABLE_SETTINGS = "create table "
			+ SETTINGS_TABLE + " (" + "vkey text primary key , "
			+ "valtext text DEFAULT '', " + "valnumber integer default '0'"
			+ ");";

	/**
	 * Patterns matching the literals used by getCreatedAsDistanceShort and getCreatedAsDistance
	 * for times a day or more old; time_format is not used by either.
	 */
	public static final String date_format_short = "dd-MMM";
	public static final String date_format = "dd-MMM-yyyy";
	public static final String time_format = "h:mm a";
	/**
	 * Suffixes are appended directly to the number with no space, so 5 minutes gives "5mins ago".
	 */
	static final String hr_ago = "hr ago", hrs_ago = "hrs ago";
	static final String min_ago = "min ago", mins_ago = "mins ago";
	static final String hr_ago_short = "hr", hrs_ago_short = "hrs";
	static final String min_ago_short = "min", mins_ago_short = "mins";
	/**
	 * Wrapper whose active account every remote call uses; many methods switch it with setAccount,
	 * so after a multi-account sync it points at the last account processed. Null after logout or
	 * destroyAll until getTwitterApi rebuilds it.
	 */
	private TwitterApiWrapper api;
	/**
	 * Cached list from TwitterAccount.getAccounts, refilled by getAccounts only when null or
	 * empty, or on request by reloadAccounts.
	 */
	ArrayList<TwitterAccount> accounts;
	TwitterAccount defaultAccount;

	/**
	 * Linear search by remote user id; on a match the account becomes the wrapper's active
	 * account.
	 */
	public boolean setAccountByUserId(long user_id) {
		for (TwitterAccount acc : getAccounts()) {
			if (acc.getUser_id() == user_id) {
				getTwitterApi().setAccount(acc);
				return true;
			}
		}
		return false;
	}

	/**
	 * Same search as setAccountByUserId with the same side effect of making the match active; null
	 * when no account has that user id.
	 */
	public TwitterAccount getAccountByUserId(long user_id) {
		for (TwitterAccount acc : getAccounts()) {
			if (acc.getUser_id() == user_id) {
				getTwitterApi().setAccount(acc);
				return acc;
			}
		}
		return null;
	}

	/**
	 * Exact, case-sensitive match on the stored username; returns false and leaves the active
	 * account unchanged when nothing matches.
	 */
	public boolean setAccountByUserName(String user_name) {
		for (TwitterAccount acc : getAccounts()) {
			if (acc.getUsername().equals(user_name)) {
				getTwitterApi().setAccount(acc);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the account's position in the cached list; an unknown id yields 0, which cannot be
	 * told apart from the first account.
	 */
	public int getAccountOrderIdFromAccountId(int account_id) {
		for (int i = 0; i < getAccounts().size(); i++) {
			if (getAccounts().get(i).getAccount_id() == account_id) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Selects by list position, not by account id; a position past the end falls back to the first
	 * account, and an empty list changes nothing. The return value is false on every path.
	 */
	public boolean setAccountById(int id) {
		if (getAccounts().size() != 0) {
			if (getAccounts().size() > id) {
				getTwitterApi().setAccount(getAccounts().get(id));
			} else {
				getTwitterApi().setAccount(getAccounts().get(0));
			}
		}
		return false;
	}

	/**
	 * Leaves db, defaultAccount and api unset; db is static, so the methods here work only after
	 * some other path has called init, and getTwitterApi builds the wrapper lazily.
	 */
	public TwitterApiPlus() {
	}

	/**
	 * Opens the shared database if needed, loads the default account from it and binds a new
	 * wrapper to that account. maxtweets overwrites the static MAX_TWEETS for every instance.
	 */
	public TwitterApiPlus(Context ctx, int maxtweets) {
		if (db == null || !db.isOpen()) {
			db = init(ctx);
		}
		defaultAccount = TwitterAccount.getDefaultAccount(db);
		api = new TwitterApiWrapper(defaultAccount);
		MAX_TWEETS = maxtweets;
	}

	public static final Pattern USER_MATCHER = Pattern
			.compile("[^\\.0-9a-zA-Z(), ]?@([a-zA-Z0-9_/-]+)");

	/**
	 * A # followed by everything up to the next space, dot or comma; in "#android, news" the match
	 * is #android. A lone # also matches, and callers filter it out.
	 */
	public static final Pattern HASHTAG_MATCHER = Pattern
			.compile("(#[^ \\.,]*)");

	/**
	 * Union of HASHTAG_MATCHER and USER_MATCHER: group 1 holds a hashtag and group 2 a handle,
	 * with the other group null for each match.
	 */
	public static final Pattern COMBINED_MATCHER = Pattern
			.compile("(#[^ \\.,]*)|[^\\.0-9a-zA-Z(), ]?@([a-zA-Z0-9_/-]+)");

	/**
	 * Stores each hashtag of the text in the hashtags table; for "#a x #a" the second insert hits
	 * the UNIQUE constraint, throws and is ignored, so the table keeps one row.
	 */
	public void parseAndInsertHashTags(String text) {

		Matcher m = HASHTAG_MATCHER.matcher(text);

		while (m != null && m.find()) {
			// Skips a bare # whose match trims to a length of 1 or less.
			if (m.group().trim().length() <= 1) continue;
			try {
				Log.i(TAG, "Matcher: " + m.group());
				ContentValues values = new ContentValues();
				values.put("hashtag", m.group());
				long row = db.insertOrThrow(HASHTAGS_TABLE, null, values);
				if (row > 0) {
					Log.i(TAG, " insert hashtag ok");
				} else {
					Log.i(TAG, " insert hashtag failed");
				}
			} catch (Exception ex) {
			}
		}
	}

	private static String regex = "http://([^ ]*)";

	public static String getUrlRegex() {
		return regex;
	}

	/**
	 * Removes accounts without remember-me: their cached messages, DMs and followers go first,
	 * then the account rows, then TwitterAccount.backup2File rewrites the backup from the
	 * remaining rows. Afterwards the default account is a blank TwitterAccount and api is null, so
	 * the next getTwitterApi builds a wrapper on that blank account.
	 */
	public void logout(Context ctx) {
		boolean has_privacy = false;
		for (TwitterAccount acc : getAccounts()) {
			if (acc.isRememberMe() == false) {
				cleanupDbByAccountId(acc.getAccount_id());
				has_privacy = true;
			}
		}
		// Account rows and the backup are touched only when at least one account lacked
		// remember-me; remembered accounts keep all their data.
		if (has_privacy) {
			try {
				locksafeExecSQL(db, "delete from "
						+ TwitterApiPlus.ACCOUNTS_TABLE
						+ " where rememberme=0");
				TwitterAccount.backup2File(TwitterApiPlus.getDB(ctx));
			} catch (Exception e) {
				e.printStackTrace();

			}
		}

		defaultAccount = new TwitterAccount();
		api = null;
	}

	/**
	 * Deletes the cached data of one account; outbox rows are removed only when PREMIUM_ENABLE is
	 * set. Any exception stops the remaining deletes without a message.
	 */
	public void cleanupDbByAccountId(int account_id) {
		try {
			locksafeExecSQL(db, "delete from " + MESSAGES_TABLE
					+ " where account=" + account_id);
			locksafeExecSQL(db, "delete from " + DMMESSAGES_TABLE
					+ " where account=" + account_id);
			locksafeExecSQL(db, "delete from " + FOLLOWERS_TABLE
					+ " where account=" + account_id);
			if (GalvibexCustomization.PREMIUM_ENABLE) {
				locksafeExecSQL(db, "delete from " + OUTBOX_TABLE
						+ " where account=" + account_id);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Upsert: updates valtext of an existing key, and only when no row changed, or the update
	 * failed, adds vkey and inserts a new row. A key first written by putInt keeps its valnumber.
	 */
	public static void putString(SQLiteDatabase db, String key, String value) {
		ContentValues values = new ContentValues();
		values.put("valtext", value);
		if (TwitterApiPlus.dbLockSafeUpdate(db, TwitterApiPlus.SETTINGS_TABLE,
				values, "vkey=?", new String[] { key }) == 0) {
			values.put("vkey", key);
			TwitterApiPlus
					.dbLockSafeInsert(db, TwitterApiPlus.SETTINGS_TABLE, null, values);
		}
	}

	/**
	 * Returns defvalue only when the key has no row; a row created by a numeric setter returns the
	 * column default of an empty string instead.
	 */
	public static String getString(SQLiteDatabase db, String key, String defvalue) {
		String watermark;
		Cursor c = db.rawQuery("select valtext from settings where vkey=?",
				new String[] { key });
		if (c.getCount() == 0) {
			c.close();
			watermark = defvalue;
		} else {
			c.moveToFirst();
			watermark = c.getString(0);
			c.close();
		}
		return watermark;
	}

	/**
	 * Same upsert as putString but on valnumber, leaving valtext untouched.
	 */
	public static void putInt(SQLiteDatabase db, String key, int value) {
		ContentValues values = new ContentValues();
		values.put("valnumber", value);
		if (TwitterApiPlus.dbLockSafeUpdate(db, TwitterApiPlus.SETTINGS_TABLE,
				values, "vkey=?", new String[] { key }) == 0) {
			values.put("vkey", key);
			TwitterApiPlus
					.dbLockSafeInsert(db, TwitterApiPlus.SETTINGS_TABLE, null, values);
		}
	}

	/**
	 * Returns defvalue only when the key has no row; a row created by putString yields the numeric
	 * default 0.
	 */
	public static int getInt(SQLiteDatabase db, String key, int defvalue) {
		int watermark;
		Cursor c = db.rawQuery("select valnumber from settings where vkey=?",
				new String[] { key });
		if (c.getCount() == 0) {
			c.close();
			watermark = defvalue;
		} else {
			c.moveToFirst();
			watermark = c.getInt(0);
			c.close();
		}
		return watermark;
	}

	/**
	 * Same upsert as putInt with a 64-bit value, read back by getLong.
	 */
	public static void putLong(SQLiteDatabase db, String key, long value) {
		ContentValues values = new ContentValues();
		values.put("valnumber", value);
		if (TwitterApiPlus.dbLockSafeUpdate(db, TwitterApiPlus.SETTINGS_TABLE,
				values, "vkey=?", new String[] { key }) == 0) {
			values.put("vkey", key);
			TwitterApiPlus
					.dbLockSafeInsert(db, TwitterApiPlus.SETTINGS_TABLE, null, values);
		}
	}

	/**
	 * Returns the number of rows updated, with 0 also standing for an SQLException, which makes
	 * the put helpers fall through to an insert.
	 */
	public static int dbLockSafeUpdate(SQLiteDatabase db, String table,
			ContentValues values, String whereClause, String[] whereArgs) {
		try {
			return db.update(table, values, whereClause, whereArgs);
		} catch (SQLException ex) {
			return 0;
		}
	}

	/**
	 * Insert whose SQLException is dropped; with vkey as primary key, an insert that follows a
	 * failed update of an existing key fails here without notice.
	 */
	public static void dbLockSafeInsert(SQLiteDatabase db, String table,
			String nullColumnHack, ContentValues values) {
		try {
			db.insert(table, nullColumnHack, values);
		} catch (SQLException ex) {
		}
	}

	/**
	 * Same lookup as getInt read as a 64-bit value, so large ids survive.
	 */
	public static long getLong(SQLiteDatabase db, String key, long defvalue) {
		long watermark;
		Cursor c = db.rawQuery("select valnumber from settings where vkey=?",
				new String[] { key });
		if (c.getCount() == 0) {
			c.close();
			watermark = defvalue;
		} else {
			c.moveToFirst();
			watermark = c.getLong(0);
			c.close();
		}
		return watermark;
	}

	/**
	 * Stores true as 1 and false as 0 in valnumber with the same upsert, and returns the value
	 * passed in rather than any database result.
	 */
	public static boolean putBoolean(SQLiteDatabase db, String key,
			boolean value) {
		ContentValues values = new ContentValues();
		if (value) {
			values.put("valnumber", 1);
		} else {
			values.put("valnumber", 0);
		}
		if (TwitterApiPlus.dbLockSafeUpdate(db, TwitterApiPlus.SETTINGS_TABLE,
				values, "vkey=?", new String[] { key }) == 0) {
			values.put("vkey", key);
			TwitterApiPlus
					.dbLockSafeInsert(db, TwitterApiPlus.SETTINGS_TABLE, null, values);
		}
		return value;
	}

	/**
	 * Any stored number above 0 reads as true; a missing key maps defvalue to 1 or 0 first, so
	 * defvalue comes back unchanged.
	 */
	public static boolean getBoolean(SQLiteDatabase db, String key,
			boolean defvalue) {
		long watermark;
		Cursor c = db.rawQuery("select valnumber from settings where vkey=?",
				new String[] { key });
		if (c.getCount() == 0) {
			c.close();
			watermark = defvalue ? 1 : 0;
		} else {
			c.moveToFirst();
			watermark = c.getLong(0);
			c.close();
		}
		return watermark > 0;
	}

	/**
	 * Runs on every open. Each try probes a table by selecting a column of the current layout; an
	 * SQLiteException from a missing table or column leads to dropping and recreating that table,
	 * which discards its rows. The accounts table is the one case with an upgrade path instead of
	 * a rebuild.
	 */
	public static void initDB(SQLiteDatabase db) {
		try {
			Cursor cc = db.rawQuery("select enable_notifications from accounts LIMIT 1", null);
			int notificationsIndex = cc.getColumnIndex("enable_notifications");
			cc.close();
			// enable_notifications missing: if rememberme exists the table has the older layout
			// and gets the OAuth and notification columns added; without rememberme it is rebuilt.
			if (notificationsIndex == -1) {
				Cursor dd = db.rawQuery("select rememberme from accounts LIMIT 1",
						null);
				int remembermeIndex = dd.getColumnIndex("rememberme");
				dd.close();
				if (remembermeIndex == -1) {
					create_accounts(db);
				} else {
					Log.i(TAG, "+++++++ Database Migration for OAUTH +++++++++");
					migrate_accounts_table(db);
				}
			}

		} catch (SQLiteException llex) {
			create_accounts(db);
		}
		try {
			db.rawQuery("select hashtag from hashtags  limit 1", null).close();
		} catch (SQLiteException llex) {
			create_hashtags(db);
		}
		try {
			db.rawQuery("select remote_id from savedsearches  limit 1", null).close();
		} catch (SQLiteException llex) {
			create_saved_searches(db);
		}
		try {
			db.rawQuery("select recipient_userscreenname from dmmessages limit 1",
					null).close();
		} catch (SQLiteException llex) {
			create_directmessages(db);
		}

		try {
			db.rawQuery("select * from settings limit 1", null).close();
		} catch (SQLiteException llex) {
			create_settings(db);
		}

		// retweeted_username is the newest messages column; when it is missing the whole message
		// cache is rebuilt together with lists, DMs, followers and, with PREMIUM_ENABLE, the
		// outbox, and the schema version is recorded.
		try {
			db.rawQuery("select retweeted_username from messages limit 1", null).close();
		} catch (SQLiteException llex) {
			if (GalvibexCustomization.PREMIUM_ENABLE) {
				create_outbox(db);
			}

			create_lists(db);
			create_messages_table(db);
			create_directmessages(db);
			create_followers(db);
			db.setVersion(DATABASE_VERSION);

		}
	}

	/**
	 * Adds the two OAuth columns and enable_notifications with default 1 to an accounts table of
	 * the older layout.
	 */
	public static void migrate_accounts_table(SQLiteDatabase db) {
		db.rawQuery("alter table accounts add oauth_token text DEFAULT ''", null);
		db.rawQuery("alter table accounts add oauth_secret text DEFAULT ''", null);
		db.rawQuery("alter table accounts add enable_notifications integer DEFAULT '1'", null);
	}

	/**
	 * Drops and recreates subscribedlists; both steps ignore errors, so calling it on a healthy
	 * table empties it. The other create_ methods follow the same pattern.
	 */
	public static void create_lists(SQLiteDatabase db) {
		try {
			db.execSQL("drop table subscribedlists ;");
		} catch (Exception ex2) {

		}
		try {
			db.execSQL(CREATE_TABLE_LISTS);
		} catch (SQLiteException ex2) {
		}
	}

	/**
	 * Drop-then-create for settings, which wipes every stored key-value pair.
	 */
	public static void create_settings(SQLiteDatabase db) {
		try {
			db.execSQL("drop table settings ;");
		} catch (Exception ex2) {

		}
		try {
			db.execSQL(CREATE_TABLE_SETTINGS);
		} catch (SQLiteException ex2) {
		}
	}

	/**
	 * Drop-then-create for hashtags; only a failed create is printed.
	 */
	public static void create_hashtags(SQLiteDatabase db) {
		try {
			db.execSQL("drop table hashtags;");
		} catch (Exception ex2) {
		}

		try {
			db.execSQL(CREATE_TABLE_HASHTAGS);
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Drop-then-create for outbox, discarding any queued posts.
	 */
	public static void create_outbox(SQLiteDatabase db) {
		try {
			db.execSQL("drop table outbox;");
		} catch (Exception ex2) {
		}

		try {
			db.execSQL(CREATE_TABLE_OUTBOX);
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Drop-then-create for accounts; after a successful create the new table is handed to
	 * TwitterAccount.checkBackupFile, whose SQLiteException is swallowed together with create
	 * errors.
	 */
	public static void create_accounts(SQLiteDatabase db) {
		try {
			db.execSQL("drop table accounts;");
		} catch (SQLiteException ex2) {
		}

		try {
			db.execSQL(CREATE_TABLE_ACCOUNTS);
			TwitterAccount.checkBackupFile(db);
		} catch (SQLiteException ex) {
		}
	}

	/**
	 * Rebuilds the messages table and its five indexes; if one statement fails, the indexes after
	 * it are not created.
	 */
	public static void create_messages_table(SQLiteDatabase db) {
		try {
			db.execSQL("drop table messages;");
		} catch (Exception ex2) {
		}
		try {
			db.execSQL(CREATE_TABLE_MESSAGES);
			db.execSQL(CREATE_INDEX1);
			db.execSQL(CREATE_INDEX2);
			db.execSQL(CREATE_INDEX3);
			db.execSQL(CREATE_INDEX4);
			db.execSQL(CREATE_INDEX5);
		} catch (SQLiteException ex) {
		}
	}

	/**
	 * Drop-then-create for followers; the next UpdateFollowers fills it again.
	 */
	public static void create_followers(SQLiteDatabase db) {
		try {
			db.execSQL("drop table followers;");
		} catch (SQLiteException ex2) {

		}
		try {
			db.execSQL(CREATE_TABLE_FOLLOWERS);
		} catch (SQLiteException ex) {
		}
	}

	/**
	 * Drop-then-create for dmmessages; initDB may call it twice in one run, which only repeats the
	 * rebuild.
	 */
	public static void create_directmessages(SQLiteDatabase db) {
		try {
			db.execSQL("drop table dmmessages;");
		} catch (Exception ex2) {
		}
		try {
			db.execSQL(CREATE_TABLE_DMMESSAGES);
		} catch (SQLiteException ex1) {
		}
	}

	/**
	 * Drop-then-create for savedsearches, losing the local alert and nearby flags.
	 */
	public static void create_saved_searches(SQLiteDatabase db) {
		// Drop old tables
		try {
			db.execSQL("drop table savedsearches;");
		} catch (Exception ex2) {
		}

		// create tables if needed
		try {
			db.execSQL(CREATE_TABLE_SAVEDSEARCHES);
		} catch (SQLiteException ex) {

		}

	}

	/**
	 * One saved search as stored locally, with the id the server assigned; remote_id above 0 means
	 * the search already exists remotely.
	 */
	public static class SavedSearch {
		String searchstring;
		boolean enablealert;
		int account;
		long remote_id;
		boolean nearbysearch;

		/**
		 * Loads the first row whose searchstring matches with LIKE, which in SQLite ignores ASCII
		 * case and treats % and _ in the argument as wildcards. With no match the fields keep
		 * their Java defaults: null text, false flags, 0 ids.
		 */
		public SavedSearch(String searchstring) {
			Cursor c = db.query(SAVEDSEARCHES_TABLE,
					new String[] { "id", "searchstring", "enablealert", "account ",
							"remote_id", "nearbysearch" }, "searchstring LIKE ?",
					new String[] { String.valueOf(searchstring) },
					null, null, "searchstring");
			if (c.getCount() != 0) {
				c.moveToFirst();
				this.searchstring = c.getString(1);
				this.enablealert = c.getInt(2) > 0;
				this.account = c.getInt(3);
				this.remote_id = c.getLong(4);
				this.nearbysearch = c.getInt(5) > 0;
				c.moveToNext();
			}
			c.close();
		}

		public SavedSearch(String searchstring, boolean enablealert, int account, long remote_id, boolean nearbysearch) {
			this.searchstring = searchstring;
			this.enablealert = enablealert;
			this.account = account;
			this.remote_id = remote_id;
			this.nearbysearch = nearbysearch;
		}

		/**
		 * Empty search with -1 for account and remote_id, the same values the table uses as
		 * defaults.
		 */
		public SavedSearch() {
			this.searchstring = "";
			this.enablealert = false;
			this.account = -1;
			this.remote_id = -1;
			this.nearbysearch = false;
		}

		/**
		 * Returns false without contacting the server when a local row with a positive remote_id
		 * already matches. Otherwise the search is created remotely first and the local row stores
		 * the remote id returned; a failed insert or any exception also gives false, while the
		 * remote search stays.
		 */
		public static boolean save(TwitterApiPlus api, String searchstring, int enablealert, boolean nearbysearch) {
			SavedSearch s = new TwitterApiPlus.SavedSearch(searchstring);
			if (s.remote_id > 0) {
				return false;
			} else {
				s = api.getTwitterApi().saveSearch(searchstring);
				try {
					ContentValues values = new ContentValues();
					values.put("searchstring", searchstring);
					values.put("nearbysearch", nearbysearch);
					values.put("account", api.getTwitterApi().getAcount().getAccount_id());
					values.put("enablealert", enablealert);
					values.put("remote_id", s.remote_id);
					long row = db.insert(SAVEDSEARCHES_TABLE, null, values);
					if (row > 0) {
						return true;
					} else {
						return false;
					}
				} catch (Exception ex) {
					return false;
				}
			}
		}

		/**
		 * Parses one server object, taking query as the search text and id as remote_id; a
		 * malformed string gives null after printing the error.
		 */
		public static SavedSearch getSavedSearch(String jsonstring) {
			Log.i("SavedSearch", jsonstring);
			try {
				JSONObject obj = new JSONObject(jsonstring);
				SavedSearch s = new SavedSearch();
				s.searchstring = obj.getString("query");
				s.remote_id = obj.getLong("id");
				return s;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Inserts one local row per element of the server array, all tagged with the currently
		 * active account; alert and nearby flags take the column default 0. A remote_id already
		 * stored is rejected by the UNIQUE constraint, and a JSON error stops the loop while
		 * keeping the rows inserted so far.
		 */
		public static void syncSavedSearches(TwitterApiPlus api,
				String jsonstring) {
			try {
				JSONArray arr = new JSONArray(jsonstring);
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj = arr.getJSONObject(i);
					String searchstring = obj.getString("query");
					long remote_id = obj.getLong("id");
					ContentValues values = new ContentValues();
					values.put("searchstring", searchstring);
					values.put("account", api.getTwitterApi().getAcount().getAccount_id());
					values.put("remote_id", remote_id);
					db.insert(SAVEDSEARCHES_TABLE, null, values);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Makes the search's account active before the remote delete, then removes every local row
		 * matching the text with LIKE, even when the remote call threw a TwitterException.
		 */
		public void delete(TwitterApiPlus api) {
			api.setAccountsByAccountId(this.account);
			try {
				api.getTwitterApi().saveSearchDelete(this.remote_id);
			} catch (TwitterException ex) {
			} // don't care if remote delete doesn't work
			try {
				db.delete(SAVEDSEARCHES_TABLE, "searchstring LIKE ?",
						new String[] { String.valueOf(searchstring) });
			} catch (SQLException ex1) {
			}
		}

		/**
		 * Looks the search up by text first; if nothing matches, remote_id and account are 0 when
		 * delete runs.
		 */
		public static void destroySavedSearch(TwitterApiPlus api,
				String searchstring) {
			SavedSearch s = new SavedSearch(searchstring);
			s.delete(api);
		}

	}

	/**
	 * Returns the texts of the saved searches of every account, sorted alphabetically; an
	 * SQLException yields whatever was collected before it.
	 */
	public ArrayList<CharSequence> listSavedSearch() {
		ArrayList<CharSequence> savedSearches = new ArrayList();
		try {
			Cursor c = db.query(SAVEDSEARCHES_TABLE,
					new String[] { "id", "searchstring", "enablealert", "account ",
							"remote_id" }, "", null, null, null, "searchstring");
			int numRows = c.getCount();

			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				CharSequence s = c.getString(1);
				savedSearches.add(s);
				c.moveToNext();
			}
			c.close();
			return savedSearches;
		} catch (SQLException e) {
			Log.e(TAG, "TwitterApiPlus.listSavedSearch" + e.toString());
			return savedSearches;
		}
	}

	/**
	 * Turns saved searches into placeholder Tweet objects for list display: ids count up from 0
	 * over the non-empty entries, the text is the search string, the timestamp is now in seconds
	 * and the source is "savedsearches".
	 */
	public List<TwitterApiWrapper.Tweet> getSavedSearches() {
		int i = 0;
		List<TwitterApiWrapper.Tweet> tweetlist = new ArrayList<TwitterApiWrapper.Tweet>();
		for (CharSequence item : listSavedSearch()) {
			String att = (String) item;
			if (att.length() > 0) {
				Tweet t = new TwitterApiWrapper.Tweet(i, -1, att, new Date()
						.getTime() / 1000, true, "savedsearches", false,
						"user_name", "user_screenname", "user_avatar",
						"reply_user", -1, false, 0, "", 0, 0, 0, false);
				i++;
				tweetlist.add(t);
			}
		}
		return tweetlist;
	}

	/**
	 * Copies the list in order into an array of the same size; an empty list gives an empty array.
	 */
	public static CharSequence[] arrayList2charsequence(ArrayList<CharSequence> arr) {
		CharSequence[] out = new CharSequence[arr.size()];
		for (int i = 0; i < arr.size(); i++) {
			out[i] = arr.get(i);
		}
		return out;
	}

	/**
	 * Checks the cache only, including rows marked deleted.
	 */
	public boolean status_exists(long tweetId) {
		boolean exists;
		Cursor c = db.rawQuery("select message from " + MESSAGES_TABLE
				+ " where id=" + tweetId, null);
		if (c.getCount() == 0) {
			c.close();
			exists = false;
		} else {
			c.close();
			exists = true;
		}
		return exists;
	}

	/**
	 * Keeps the newest rows per account and kind: LIMIT 250,1 skips 250 ids and returns the 251st
	 * newest, and everything older is deleted. With 300 mentions that id is found and 49 rows go,
	 * leaving 251; with 250 or fewer the cursor is empty and nothing is deleted.
	 */
	public void cleanupdb() {
		try {

			for (int i = 0; i < getAccounts().size(); i++) {
				TwitterAccount acc = getAccounts().get(i);

				Cursor c = db.rawQuery("select id from messages where is_mention=1 and account="
						+ acc.getAccount_id()
						+ "  order by id desc LIMIT 250,1",
						null);
				if (c.moveToFirst()) {
					long number = c.getLong(0);

					locksafeExecSQL(db,
							"delete from messages where is_mention=1 and account="
									+ acc.getAccount_id() + " and  id< " + number);
				}
				c.close();

				// Same trim for timeline rows (is_mention=0), counted separately so mentions don't
				// push timeline rows out.
				c = db.rawQuery(
						"select id from messages where is_mention=0 and account="
								+ acc.getAccount_id()
								+ "  order by id desc LIMIT 250,1", null);
				if (c.moveToFirst()) {
					long number = c.getLong(0);

					locksafeExecSQL(db,
							"delete from messages where is_mention=0 and account="
									+ acc.getAccount_id() + " and  id< " + number);
				}
				c.close();

			}
		} catch (Exception e) {
			Log.i("CLEANUPThread", "Error while cleaning up db " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the database file and calls init so initDB can recreate the schema; errors are only
	 * logged.
	 */
	public void cleanup_all(Context ctx) {
		try {
			ctx.deleteDatabase(DATABASE_NAME);
			init(ctx);
		} catch (Exception e) {
			Log.i("CLEANUPThread", "Error while cleaning up db " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Sends the version and product name as query parameters and returns the response body
	 * prefixed with "v".
	 */
	public String check_for_update(Context ctx) {
		Map<String, String> vars = TwitterApiWrapper.asMap("v",
				ctx.getText(R.string.version_info), "p",
				ctx.getText(R.string.product_name));
		String page = "v"
				+ getTwitterApi().apiGet("http://api.versioncheck.example/v/", vars,
						false);
		return page;
	}

	/**
	 * Asks a geocoding web service for up to five populated places near the point and returns
	 * "name, countryName" of the first; an empty result array makes getJSONObject(0) throw
	 * JSONException.
	 */
	public String getNearestPlaceName(Double latitude, Double longitude)
			throws JSONException {
		String json = getTwitterApi()
				.apiGet(
						"http://ws.geonames.org/findNearbyJSON?featureClass=P&featureCode=PPLA&featureCode=PPL&featureCode=PPLC&lat="
								+ latitude + "&lng=" + longitude + "&maxRows=5",
						null, false);
		JSONObject obj;
		obj = new JSONObject(json);
		JSONArray arr = obj.getJSONArray("geonames");
		obj = arr.getJSONObject(0);
		return obj.getString("name") + ", " + obj.getString("countryName");
	}

	/**
	 * Returns "street1 & street2, placename, adminCode1" from the service's nearest intersection
	 * object; a response without that object throws JSONException.
	 */
	public String getNearestIntersection(Double latitude, Double longitude)
			throws JSONException {
		String json = getTwitterApi().apiGet(
				"http://ws.geonames.org/findNearestIntersectionJSON?lat="
						+ latitude + "&lng=" + longitude, null, false);
		JSONObject obj = new JSONObject(json);
		obj = obj.getJSONObject("intersection");
		return obj.getString("street1") + " & " + obj.getString("street2")
				+ ", " + obj.getString("placename") + ", "
				+ obj.getString("adminCode1");
	}

	/**
	 * date is epoch milliseconds. Under 60 minutes gives minutes (0 and 1 singular), under 1440
	 * minutes whole hours (60 to 118 singular); Long.toString with radix 1, outside 2 to 36, falls
	 * back to base ten, so 150 minutes gives "2hrs". A day or more gives the dd-MMM form.
	 */
	public static String getCreatedAsDistanceShort(long date) {
		long diff_in_mins = (System.currentTimeMillis() - date) / (60 * 1000);
		String s;
		if (diff_in_mins < 60) {
			s = diff_in_mins < 2 ? diff_in_mins + min_ago_short
					: diff_in_mins + mins_ago_short;
		} else if (diff_in_mins < 60 * 24) {
			s = diff_in_mins < 119 ? Long.toString(diff_in_mins / 60, 1)
					+ hr_ago_short : Long.toString(diff_in_mins / 60, 1)
					+ hrs_ago_short;
		} else {
			Format formatter = new SimpleDateFormat("dd-MMM");
			s = formatter.format(date);
		}
		return s;
	}

	/**
	 * Same thresholds as getCreatedAsDistanceShort with the long suffixes, so 90 minutes gives
	 * "1hr ago", and the dd-MMM-yyyy form for anything a day or more old.
	 */
	public static String getCreatedAsDistance(long date) {
		long diff_in_mins = (System.currentTimeMillis() - date) / (60 * 1000);
		String s;
		if (diff_in_mins < 60) {
			s = diff_in_mins < 2 ? diff_in_mins + min_ago
					: diff_in_mins + mins_ago;
		} else if (diff_in_mins < 60 * 24) {
			s = diff_in_mins < 119 ? Long.toString(diff_in_mins / 60, 1)
					+ hr_ago : Long.toString(diff_in_mins / 60, 1) + hrs_ago;
		} else {
			Format formatter = new SimpleDateFormat("dd-MMM-yyyy");
			s = formatter.format(date);
		}
		return s;
	}

	/**
	 * True when the user id has a row in the followers cache, which UpdateFollowers fills with
	 * followers and friends of every account.
	 */
	public boolean isFollowing(long userId) {
		boolean following;
		Cursor c = db.rawQuery("select * from followers where _id=" + userId,
				null);
		if (c.getCount() > 0) {
			c.close();
			following = true;
		} else {
			c.close();
			following = false;
		}
		return following;
	}

	/**
	 * Remote calls for the active account only; nothing is cached.
	 */
	public List<DirectMessage> getRecentDirectMessages() throws TwitterException {
		return getTwitterApi().getDirectMessages();
	}

	public List<DirectMessage> getDirectMessages(Date since)
			throws TwitterException {
		return getTwitterApi().getDirectMessages(since);
	}

	/**
	 * Received, undeleted messages of all accounts, newest id first. Columns map by position into
	 * DirectMessage; created_at is multiplied by 1000 to milliseconds and readflag1 and is_outbox
	 * become booleans by comparison with 1.
	 */
	public ArrayList<DirectMessage> DBgetDirectMessages() {
		ArrayList<DirectMessage> messages = new ArrayList<DirectMessage>();
		try {
			Cursor c = db.query(DMMESSAGES_TABLE, new String[] { "id",
					"sender_id", "message", "created_at", "is_outbox",
					"user_name", "user_screenname", "user_avatar", "account",
					"readflag1", "recipient_userscreenname", "recipient_id",
					"recipient_username", "recipient_avatar" },
					"is_outbox=0 and deleted=0", null, null, null, "id desc");
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				DirectMessage message = new DirectMessage(c.getLong(0),
						c.getString(2), c.getLong(3) * 1000, c.getString(5),
						c.getString(6), c.getString(7), c.getInt(1),
						c.getInt(8), c.getInt(9) == 1, c.getInt(4) == 1,
						c.getString(10), c.getLong(11), c.getString(12),
						c.getString(13));
				messages.add(message);
				c.moveToNext();
			}
			c.close();
			return messages;
		} catch (SQLException e) {
			Log.e("Twidroyd", e.toString());
			return messages;
		}
	}

	/**
	 * Single received, undeleted message by id; null when it is absent, sent or deleted, or on
	 * SQLException.
	 */
	public DirectMessage getDirectMessage(long id) {
		try {
			Cursor c = db.query(DMMESSAGES_TABLE, new String[] { "id",
					"sender_id", "message", "created_at", "is_outbox",
					"user_name", "user_screenname", "user_avatar", "account",
					"readflag1", "recipient_userscreenname", "recipient_id",
					"recipient_username", "recipient_avatar" },
					"is_outbox=0 and deleted=0 and id=" + id, null, null,
					null, "id desc");
			DirectMessage message = null;
			if (c.moveToFirst()) {
				Log.i(TAG, "found message:  " + id);
				message = new DirectMessage(c.getLong(0), c.getString(2),
						c.getLong(3) * 1000, c.getString(5), c.getString(6),
						c.getString(7), c.getInt(1), c.getInt(8),
						c.getInt(9) == 1, c.getInt(4) == 1, c.getString(10),
						c.getLong(11), c.getString(12), c.getString(13));
			} else {
				Log.i(TAG, "Direct Message not found in database");
			}
			c.close();
			return message;
		} catch (SQLException e) {
			Log.e("Twidroyd::getDirectMessage", e.toString());
			return null;
		}
	}

	/**
	 * Conversation with one user in both directions: rows where the user is sender or recipient,
	 * sent messages included, newest first.
	 */
	public ArrayList<DirectMessage> DBgetDirectMessagesThread(long user_id) {
		ArrayList<DirectMessage> messages = new ArrayList<DirectMessage>();
		try {
			Cursor c = db.query(
					DMMESSAGES_TABLE,
					new String[] { "id", "sender_id", "message", "created_at",
							"is_outbox", "user_name", "user_screenname",
							"user_avatar", "account", "readflag1",
							"recipient_userscreenname", "recipient_id",
							"recipient_username", "recipient_avatar",
							"recipient_avatar" },
					"(sender_id=" + user_id + " or recipient_id=" + user_id
							+ ") and deleted=0", null, null, null, "id desc");
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				DirectMessage message = new DirectMessage(c.getLong(0),
						c.getString(2), c.getLong(3) * 1000, c.getString(5),
						c.getString(6), c.getString(7), c.getInt(1),
						c.getInt(8), c.getInt(9) == 1, c.getInt(4) == 1,
						c.getString(10), c.getLong(11), c.getString(12),
						c.getString(13));
				messages.add(message);
				c.moveToNext();
			}
			c.close();
			return messages;
		} catch (SQLException e) {
			Log.e("Twidroyd", e.toString());
			return messages;
		}
	}

	/**
	 * Like DBgetDirectMessages() restricted to one account.
	 */
	public ArrayList<DirectMessage> DBgetDirectMessages(int account_id) {
		ArrayList<DirectMessage> messages = new ArrayList<DirectMessage>();
		try {
			Cursor c = db.query(DMMESSAGES_TABLE, new String[] { "id",
					"sender_id", "message", "created_at", "is_outbox",
					"user_name", "user_screenname", "user_avatar", "account",
					"readflag1", "recipient_userscreenname", "recipient_id",
					"recipient_username", "recipient_avatar" },
					"is_outbox=0 and deleted=0 and account=" + account_id,
					null, null, null, "id desc");
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				DirectMessage message = new DirectMessage(c.getLong(0),
						c.getString(2), c.getLong(3) * 1000, c.getString(5),
						c.getString(6), c.getString(7), c.getInt(1),
						c.getInt(8), c.getInt(9) == 1, c.getInt(4) == 1,
						c.getString(10), c.getLong(11), c.getString(12),
						c.getString(13));
				messages.add(message);
				c.moveToNext();
			}
			c.close();
			return messages;
		} catch (SQLException e) {
			Log.e(TAG, e.toString());
			return messages;
		}
	}

	/**
	 * All undeleted messages of every account, sent and received.
	 */
	public ArrayList<DirectMessage> DBgetAllDirectMessages() {
		ArrayList<DirectMessage> messages = new ArrayList<DirectMessage>();
		try {
			Cursor c = db.query(DMMESSAGES_TABLE, new String[] { "id",
					"sender_id", "message", "created_at", "is_outbox",
					"user_name", "user_screenname", "user_avatar", "account",
					"readflag1", "recipient_userscreenname", "recipient_id",
					"recipient_username", "recipient_avatar" },
					"deleted=0", null, null, null, "id desc");
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				DirectMessage message = new DirectMessage(c.getLong(0),
						c.getString(2), c.getLong(3) * 1000, c.getString(5),
						c.getString(6), c.getString(7), c.getInt(1),
						c.getInt(8), c.getInt(9) == 1, c.getInt(4) == 1,
						c.getString(10), c.getLong(11), c.getString(12),
						c.getString(13));
				messages.add(message);
				c.moveToNext();
			}
			c.close();
			return messages;
		} catch (SQLException e) {
			Log.e(TAG, e.toString());
			return messages;
		}
	}

	/**
	 * Finds where a scroll-to view should start: among undeleted tweets with a smaller id it takes
	 * the 8 newest by created_at and returns the last, the oldest of them. With ids 100 down to 1
	 * in time order and a jump to 50, rows 49 to 42 are read and 42 is returned, so the view also
	 * shows 8 older tweets. With no older tweet it returns 0; account_id 0 or less means all
	 * accounts.
	 */
	public long getAdjustedTweetIdForScrollView(int account_id,
			long jump_to_tweet_id) {
		String accountquery = "";
		if (account_id > 0) {
			accountquery = " and account=" + account_id;
		}

		Cursor c = db.rawQuery("select id from " + MESSAGES_TABLE + " where deleted=0"
				+ " and id<" + jump_to_tweet_id + accountquery
				+ " order by created_at desc limit 8", null);
		long tweetId;
		if (c.getCount() == 0) {
			c.close();
			tweetId = 0;
		} else {
			c.moveToLast();
			tweetId = c.getLong(0);
			c.close();
		}
		return tweetId;

	}

	public ArrayList<Tweet> DBgetTimeline(int account_id,
			long jump_to_tweet_id, int filterlinks) {

		String query = "";

		String accountquery = "";

		if (filterlinks == 1) {
			// only with links
			accountquery += " and is_mention=0 and message LIKE '%http://%' ";
		}

		if (filterlinks == 2) {
			// only without links
			accountquery += " and is_mention=0 and message NOT LIKE '%http://%' ";
		}

		if (filterlinks == 3) {
			// only without replies
			accountquery += " and is_mention=0 ";
		}

		if (account_id > 0) {
			accountquery = accountquery + " and account=" + account_id;
		}

		ArrayList<Tweet> messages = new ArrayList<Tweet>();
		try {
			Cursor c = null;
			// With a jump target the query returns every tweet from the adjusted start id upward
			// with no row limit; an adjusted id of 0 therefore returns the whole filtered cache.
			if (jump_to_tweet_id > 0) {
				jump_to_tweet_id = getAdjustedTweetIdForScrollView(account_id,
						jump_to_tweet_id);
				query = "deleted=0 and id>=" + jump_to_tweet_id + accountquery;
				c = db.query(MESSAGES_TABLE, new String[] { "id", "sender_id",
						"message", "created_at", "is_public", "tsource",
						"favorite", "user_name", "user_screenname",
						"user_avatar", "reply_user", "account", "readflag1",
						"retweeted_status_id", "retweeted_username","latitude","longitude","in_reply_to_status_id", "is_mention" },
						query, null, null, null, "created_at desc", null);
			} else {
				// Without a jump target only the MAX_TWEETS newest rows are read.
				query = "deleted=0 " + accountquery;
				c = db.query(MESSAGES_TABLE, new String[] { "id", "sender_id",
						"message", "created_at", "is_public", "tsource",
						"favorite", "user_name", "user_screenname",
						"user_avatar", "reply_user", "account", "readflag1",
						"retweeted_status_id", "retweeted_username","latitude","longitude","in_reply_to_status_id", "is_mention"  }, query, null, null,
						null, "created_at desc", new Integer(MAX_TWEETS)
								.toString());
			}

			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				// The select list order must match the Tweet constructor arguments; latitude and
				// longitude are read as float.
				Tweet message = new Tweet(c.getLong(0), c.getInt(1),
						c.getString(2), c.getLong(3) * 1000, c.getInt(4) != 0,
						c.getString(5), c.getInt(6) > 0, c.getString(7),
						c.getString(8), c.getString(9), c.getString(10),
						c.getInt(11), c.getInt(12) == 1, c.getLong(13), c.getString(14), c.getFloat(15), c.getFloat(16), c.getLong(17), c.getInt(18) > 0);
				messages.add(message);
				c.moveToNext();
			}
			c.close();
		} catch (SQLException e) {
			Log.e(TAG, e.toString());
		}
		return messages;

	}

	/**
	 * Mentions of all accounts, limited to public rows (is_public=1), newest first, at most
	 * MAX_TWEETS.
	 */
	public ArrayList<Tweet> DBMentions() {
		ArrayList<Tweet> messages = new ArrayList<Tweet>();
		try {
			Cursor c = db.query(MESSAGES_TABLE, new String[] { "id", "sender_id",
					"message", "created_at", "is_public", "tsource",
					"favorite", "user_name", "user_screenname", "user_avatar",
					"reply_user", "account", "readflag1", "retweeted_status_id", "retweeted_username","latitude","longitude","in_reply_to_status_id", "is_mention"  },
					"is_public=1 and deleted=0 and is_mention=1", null, null,
					null, "created_at desc", new Integer(MAX_TWEETS)
							.toString());
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				Tweet message = new Tweet(c.getLong(0), c.getInt(1),
						c.getString(2), c.getLong(3) * 1000, c.getInt(4) != 0,
						c.getString(5), c.getInt(6) > 0, c.getString(7),
						c.getString(8), c.getString(9), c.getString(10),
						c.getInt(11), c.getInt(12) == 1, c.getLong(13), c.getString(14), c.getFloat(15), c.getFloat(16), c.getLong(17), c.getInt(18) > 0);
				messages.add(message);
				c.moveToNext();
			}
			c.close();
			return messages;
		} catch (SQLException sd1) {
			Log.e("Twidroyd Replies Error", sd1.toString());
			return messages;
		}
	}

	/**
	 * Mentions of one account, without the is_public filter the no-argument version applies.
	 */
	public ArrayList<Tweet> DBMentions(int account_id) {
		ArrayList<Tweet> messages = new ArrayList<Tweet>();
		try {
			Cursor c = db.query(MESSAGES_TABLE, new String[] { "id", "sender_id",
					"message", "created_at", "is_public", "tsource",
					"favorite", "user_name", "user_screenname", "user_avatar",
					"reply_user", "account", "readflag1", "retweeted_status_id", "retweeted_username","latitude","longitude","in_reply_to_status_id", "is_mention"  },
					"deleted=0 and account=" + account_id
							+ " and  is_mention=1", null, null, null,
					"created_at desc", new Integer(MAX_TWEETS).toString());
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				Tweet message = new Tweet(c.getLong(0), c.getInt(1),
						c.getString(2), c.getLong(3) * 1000, c.getInt(4) != 0,
						c.getString(5), c.getInt(6) > 0, c.getString(7),
						c.getString(8), c.getString(9), c.getString(10),
						c.getInt(11), c.getInt(12) == 1, c.getLong(13), c.getString(14), c.getFloat(15), c.getFloat(16), c.getLong(17), c.getInt(18) > 0);
				messages.add(message);
				c.moveToNext();
			}
			c.close();
			return messages;
		} catch (SQLException sd1) {
			Log.e("Twidroyd Replies Error", sd1.toString());
			return messages;
		}
	}

	/**
	 * Up to 50 undeleted tweets replying to the given user id, from timeline and mention rows
	 * alike.
	 */
	public ArrayList<Tweet> DBRepliesThreaded(int user_id) {
		ArrayList<Tweet> messages = new ArrayList<Tweet>();
		try {
			Cursor c = db.query(MESSAGES_TABLE, new String[] { "id", "sender_id",
					"message", "created_at", "is_public", "tsource",
					"favorite", "user_name", "user_screenname", "user_avatar",
					"reply_user", "account", "readflag1","retweeted_status_id","retweeted_username", "latitude","longitude","in_reply_to_status_id", "is_mention"  },
					"deleted=0 and in_reply_to_user_id=" + user_id, null, null,
					null, "created_at desc", "50");
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				Tweet message = new Tweet(c.getLong(0), c.getInt(1),
						c.getString(2), c.getLong(3) * 1000, c.getInt(4) != 0,
						c.getString(5), c.getInt(6) > 0, c.getString(7),
						c.getString(8), c.getString(9), c.getString(10),
						c.getInt(11), c.getInt(12) == 1, c.getLong(13), c.getString(14), c.getFloat(15), c.getFloat(16), c.getLong(17), c.getInt(18) > 0);
				messages.add(message);
				c.moveToNext();
			}
			c.close();
			return messages;
		} catch (SQLException e) {
			Log.e("Twidroyd", e.toString());
			return messages;
		}
	}

	/**
	 * All favorited tweets of every account with no row limit.
	 */
	public ArrayList<Tweet> DBgetFavorites() {
		ArrayList<Tweet> messages = new ArrayList<Tweet>();
		try {
			Cursor c = db.query(MESSAGES_TABLE, new String[] { "id", "sender_id",
					"message", "created_at", "is_public", "tsource",
					"favorite", "user_name", "user_screenname", "user_avatar",
					"reply_user", "account", "readflag1", "retweeted_status_id", "retweeted_username","latitude","longitude","in_reply_to_status_id", "is_mention"  },
					"deleted=0 and favorite=1", null, null, null,
					"created_at desc");
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				Tweet message = new Tweet(c.getLong(0), c.getInt(1),
						c.getString(2), c.getLong(3) * 1000, c.getInt(4) != 0,
						c.getString(5), c.getInt(6) > 0, c.getString(7),
						c.getString(8), c.getString(9), c.getString(10),
						c.getInt(11), c.getInt(12) == 1, c.getLong(13), c.getString(14), c.getFloat(15), c.getFloat(16), c.getLong(17), c.getInt(18) > 0);
				messages.add(message);
				c.moveToNext();
			}
			c.close();
			return messages;
		} catch (SQLException e) {
			Log.e("Twidroyd", e.toString());
			return messages;
		}
	}

	/**
	 * Favorites of one account with no row limit.
	 */
	public ArrayList<Tweet> DBgetFavorites(int account_id) {
		ArrayList<Tweet> messages = new ArrayList<Tweet>();
		try {
			Cursor c = db.query(MESSAGES_TABLE, new String[] { "id", "sender_id",
					"message", "created_at", "is_public", "tsource",
					"favorite", "user_name", "user_screenname", "user_avatar",
					"reply_user", "account", "readflag1","retweeted_status_id", "retweeted_username","latitude","longitude","in_reply_to_status_id", "is_mention"  },
					"deleted=0 and favorite=1 and account=" + account_id, null,
					null, null, "created_at desc");
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				Tweet message = new Tweet(c.getLong(0), c.getInt(1),
						c.getString(2), c.getLong(3) * 1000, c.getInt(4) != 0,
						c.getString(5), c.getInt(6) > 0, c.getString(7),
						c.getString(8), c.getString(9), c.getString(10),
						c.getInt(11), c.getInt(12) == 1, c.getLong(13), c.getString(14), c.getFloat(15), c.getFloat(16), c.getLong(17), c.getInt(18) > 0);
				messages.add(message);
				c.moveToNext();
			}
			c.close();
			return messages;
		} catch (SQLException e) {
			Log.e("Twidroyd", e.toString());
			return messages;
		}
	}

	/**
	 * Prefers the wrapper's active account and falls back to the default account when it has none.
	 */
	public TwitterAccount getAccount() {
		if (getTwitterApi().getAcount() != null) {
			return getTwitterApi().getAcount();
		} else {
			return getDefaultAccount();
		}
	}

	/**
	 * Loads the default account from the database on first use; the blank account set by logout or
	 * destroyAll counts as loaded.
	 */
	public TwitterAccount getDefaultAccount() {
		if (defaultAccount == null) {
			return reloadDefaultAccount();
		} else {
			return defaultAccount;
		}
	}

	public TwitterAccount reloadDefaultAccount() {
		return defaultAccount = TwitterAccount.getDefaultAccount(db);
	}

	/**
	 * Reuses the cached list unless it is null or empty, but reloads defaultAccount from the
	 * database on every call, so loops that call this in their condition query once per iteration.
	 */
	public ArrayList<TwitterAccount> getAccounts() {
		if (accounts == null || accounts.size() == 0) {
			accounts = TwitterAccount.getAccounts(db);
		}
		defaultAccount = TwitterAccount.getDefaultAccount(db);
		return accounts;
	}

	/**
	 * Joins each account as username@apiurl with commas and drops the trailing comma; an empty
	 * list gives an empty string.
	 */
	public static String getUserNames(ArrayList<TwitterAccount> accounts) {
		String user_ids = "";
		try {
			for (TwitterAccount u : accounts) {
				user_ids += u.getUsername() + "@" + u.getApiUrl() + ",";
			}
			if (user_ids.length() > 0) {
				user_ids = user_ids.substring(0, (user_ids.length() - 1));
			}
			return user_ids;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return user_ids;
	}

	/**
	 * Forces a reload of the cached list, for instance after accounts were added or removed.
	 */
	public void reloadAccounts() {
		accounts = TwitterAccount.getAccounts(db);
	}

	/**
	 * Counts cached rows of all accounts together, followers and friends alike.
	 */
	public int dbFollowersCount() {
		int followerscount = 0;
		Cursor c = db.rawQuery("select count(_id) from  " + FOLLOWERS_TABLE,
				null);
		c.moveToFirst();
		followerscount = c.getInt(0);
		c.close();
		return followerscount;
	}

	/**
	 * Fetches one page of favorites for the active account, page_id 0 using the call without a
	 * page. New tweets are inserted as timeline rows; for ones already cached insertTweet returns
	 * 0 and the row is flagged favorite instead. Returns the whole fetched page, not only the new
	 * tweets.
	 */
	public List<TwitterApiWrapper.Tweet> UpdateFavorites(int page_id) {
		List<Tweet> messages = new ArrayList<TwitterApiWrapper.Tweet>(0);
		if (getTwitterApi() != null) {
			int new_messages = 0;
			List<Tweet> fetched;

			if (page_id > 0) {
				fetched = getTwitterApi().getFavorites(page_id);
			} else {
				fetched = getTwitterApi().getFavorites();
			}

			for (Tweet nstatus : fetched) {
				// insertTweet returns 0 for an id already cached.
				long rowId = insertTweet(nstatus, 0);
				if (rowId > 0) {
					++new_messages;
				} else {
					locksafeExecSQL(db, "update " + MESSAGES_TABLE
							+ " set favorite=1 where id="
							+ nstatus.id);
				}
			}
			return fetched;
		}
		return messages;
	}

	/**
	 * Highest cached timeline id of the account, used as the since-id of the next fetch; mentions
	 * and deleted rows are excluded so they don't move it.
	 */
	public long getWaterMark(TwitterAccount account) {
		Cursor c = db.rawQuery("select max(id),max(created_at) from " + MESSAGES_TABLE
				+ " where is_mention=0 and deleted=0 and account=" + account.getAccount_id(), null);
		long watermark;
		if (c.getCount() == 0) {
			c.close();
			watermark = 0;
		} else {
			c.moveToFirst();
			watermark = c.getLong(0);
			c.close();
		}
		return watermark;
	}

	/**
	 * Id of the newest undeleted mention of the account, or 0 when there is none, so the next
	 * fetch starts from the latest page.
	 */
	public long getMentionsWaterMark(TwitterAccount account) {
		Cursor c = db.rawQuery("select id,created_at from " + MESSAGES_TABLE
				+ " where account=" + account.getAccount_id() + " and deleted=0 and is_mention=1 order by id desc LIMIT 1", null);
		long watermark;
		if (c.getCount() == 0) {
			c.close();
			watermark = 0;
		} else {
			c.moveToFirst();
			watermark = c.getLong(0);
			c.close();
		}
		return watermark;
	}

	/**
	 * Highest cached DM id of the account, received and sent alike; UpdateAllDirectMessages uses
	 * it as since-id for both directions.
	 */
	public long getDirectMessageWaterMark(TwitterAccount account) {
		Cursor c = db.rawQuery("select max(id) from " + DMMESSAGES_TABLE
				+ " where account=" + account.getAccount_id(), null);
		long watermark;
		c.moveToFirst();
		if (c.getCount() == 0) {
			c.close();
			watermark = 0;
		} else {
			c.moveToFirst();
			watermark = c.getLong(0);
			c.close();
		}
		return watermark;
	}

	/**
	 * Fetches received messages newer than watermark, or the recent ones when it is 0, caches each
	 * and returns those new to the cache and created later than one hour before notify_watermark.
	 * With notify_watermark at T, a new message from T minus 30 minutes is returned and one from T
	 * minus 2 hours is only stored.
	 */
	private List<TwitterApiWrapper.DirectMessage> UpdateDirectMessages(long watermark, long notify_watermark) {
		List<DirectMessage> messages;
		List<DirectMessage> newMessages = new ArrayList<DirectMessage>(10);

		if (getTwitterApi() != null) {
			if (watermark > 0) {
				messages = getTwitterApi().getDirectMessages(watermark);
			} else {
				messages = getTwitterApi().getRecentDirectMessages();
			}
			for (DirectMessage nMessage : messages) {
				// One hour before notify_watermark, in milliseconds like getCreatedAt.
				long oldmessages = notify_watermark - (60 * 60 * 1000);
				try {
					if (insertMessage(nMessage, 0) && nMessage.getCreatedAt() > oldmessages) {
						newMessages.add(nMessage);
					} else {
						Log.i(TAG, "discard old dm");
					}
				}
				catch(Exception e){Log.i(TAG, "Message not added to database - already exists - notify watermark " + notify_watermark + " id watermark: "+
                        watermark);}
			}
		}
		return newMessages;
	}

	/**
	 * Caches sent messages with is_outbox=1; a watermark of 0 or less passes 0 to the fetch.
	 */
	private List<DirectMessage> UpdateDirectMessagesSent(long watermark) {
		List<DirectMessage> messages;
		List<DirectMessage> newMessages = new ArrayList<DirectMessage>(10);
		if (getTwitterApi() != null) {
			if (watermark > 0) {
				messages = getTwitterApi().getDirectMessagesSent(watermark);
			} else {
				messages = getTwitterApi().getDirectMessagesSent(0);
			}
			for (DirectMessage nMessage : messages) {
				if (insertMessage(nMessage, 1)) {
					newMessages.add(nMessage);
				}
			}
		}
		return newMessages;
	}

	/**
	 * Fetches mentions since watermark for the active account. A mention counts as new only if
	 * insertTweet returns a positive value; with dismiss_own_tweets, new mentions whose screen
	 * name occurs in allnames are left out of the result but stay cached. contains is a substring
	 * test, so screen name ann also matches an account named joanne.
	 */
	private List<TwitterApiWrapper.Tweet> updateMentions(boolean dismiss_own_tweets,
			long userId, long watermark, String allnames) {
		List<Tweet> messages;
		int new_messages = 0;
		List<Tweet> newMessages = new ArrayList<Tweet>(10);

		if (getTwitterApi() != null) {
			if (watermark > 0) {
				messages = getTwitterApi().getMentions(watermark);
			} else {
				messages = getTwitterApi().getMentions();
			}

			long user_id = getTwitterApi().getAcount().getUser_id();
			for (Tweet nstatus : messages) {
				// Mentions written by the active account itself are neither cached nor returned.
				if (nstatus.sender_id != user_id) {
					long rowId = insertTweet(nstatus, 1);
					if (rowId > 0) {
						if (!dismiss_own_tweets) {
							++new_messages;
							newMessages.add(nstatus);
						} else {
							try {
								if (!allnames
										.contains(nstatus.user_screenname)) {
									newMessages.add(nstatus);
									++new_messages;
								}
							} catch (NullPointerException e) {
							}
						}
					}
				}
			}
		}
		return newMessages;
	}

	/**
	 * Fetches the active account's user timeline since watermark, MAX_TWEETS at a time, or
	 * MAX__FIRST_FETCH_TWEETS from 0 on the first run; a NullPointerException during the fetch
	 * returns an empty list. New tweets are filtered by allnames as in updateMentions.
	 */
	private List<TwitterApiWrapper.Tweet> UpdateMessages(boolean dismiss_own, long userId, long watermark, String allnames) {
		List<Tweet> messages;
		int new_messages = 0;
		List<Tweet> newMessages = new ArrayList<Tweet>(10);

		if (getTwitterApi() != null) {
			try {
				if (watermark > 0) {
					messages = getTwitterApi().getUserTimeline(
							getAccount().getUsername(), MAX_TWEETS, watermark);
				} else {
					messages = getTwitterApi().getUserTimeline(
							getAccount().getUsername(),
							MAX__FIRST_FETCH_TWEETS, 0);
				}
			} catch (NullPointerException ec) {
				return newMessages;
			}

			for (Tweet nstatus : messages) {
				long rowId = insertTweet(nstatus, 0);
				if (rowId > 0) {
					if (!dismiss_own) {
						++new_messages;
						newMessages.add(nstatus);
					} else {
						try {

							if (allnames
									.contains(nstatus.user_screenname)) {

							} else {
								newMessages.add(nstatus);
								++new_messages;
							}
						} catch (NullPointerException e) {
						}

					}
				}
			}

		}
		return newMessages;
	}

	/**
	 * Refreshes the follower cache: every row is marked dirty, then for each account follower
	 * pages and then friend pages are read until a page has fewer than 100 users, and each user is
	 * updated if its id was cached before or inserted otherwise, both clearing dirty. Only if no
	 * account failed are rows still dirty deleted; returns whether all accounts succeeded.
	 */
	public boolean UpdateFollowers(Handler mHandler, CharSequence labelText)
			throws TwitterException {
		ArrayList<Long> idlist = new ArrayList<Long>(40);
		int page = 0;
		boolean failed = false;
		// Marking first is what lets the final delete remove users no longer returned by any
		// account.
		locksafeExecSQL(db, "update followers set dirty=1;");

		List<TwitterApiWrapper.User> dbfollowers = DBgetFollowers();
		for (TwitterApiWrapper.User u : dbfollowers) {
			idlist.add(u.getId());
		}

		for (TwitterAccount acc : getAccounts()) {
			// The loop leaves the wrapper on the last account.
			getTwitterApi().setAccount(acc);
			page = 0;
			try {
				while (true) {
					// load followers
					List<TwitterApiWrapper.User> followers = getTwitterApi()
							.getFollowers(page, new Long(api.getUserId()).toString());
					for (TwitterApiWrapper.User u : followers) {
						try {
							if (in_array(idlist, u.getId())) {
								updateFollower(u, acc.getAccount_id());
							} else {
								insertFollower(u, acc.getAccount_id());
							}
						} catch (Exception e) {
						}
					}

					++page;
					// Progress message with what 18888, the page count in arg1 and the label plus
					// page number as text.
					if (mHandler != null) {
						Message msg = new Message();
						msg.what = 18888;
						msg.arg1 = page;
						msg.obj = labelText + " " + page;
						mHandler.sendMessage(msg);
					}
					// A full page of 100 means more may follow; 250 followers are read as pages of
					// 100, 100 and 50, then friends start.
					if (followers.size() == 100) {
						// continue
					} else {
						int friendpage = 0;
						while (true) {
							// load friends
							followers = getTwitterApi().getFriends(friendpage,
									new Long(api.getUserId()).toString());
							for (TwitterApiWrapper.User u : followers) {
								if (in_array(idlist, u.getId())) {
									updateFollower(u, acc.getAccount_id());
								} else {
									insertFollower(u, acc.getAccount_id());
								}
							}
							++friendpage;
							if (mHandler != null) {
								Message msg = new Message();
								msg.what = 18888;
								msg.arg1 = friendpage + page;
								msg.obj = labelText + " " + friendpage;
								mHandler.sendMessage(msg);
							}
							if (followers.size() == 100) {
								// continue
							} else {
								break;
							}
						}
						break;
					}
				}
			} catch (Exception e) {
				// A failure ends that account's paging and blocks the dirty delete, so rows of
				// users not yet reached survive.
				Log.e(TAG, "UpdateFollowers: " + e.toString());
				failed = true;
			}
		}
		if (!failed) {
			try {
				locksafeExecSQL(db, "delete from followers where dirty=1;");
			} catch (SQLiteException e) {
			}
		}
		return !failed;
	}

	/**
	 * Empties the queue of unsent posts for all accounts.
	 */
	public void cleanUpOutbox() {
		locksafeExecSQL(db, "delete from outbox;");
	}

	/**
	 * Linear scan over the ids cached before the refresh.
	 */
	private boolean in_array(ArrayList<Long> idlist, long id) {
		for (int i = 0; i < idlist.size(); i++) {
			if (idlist.get(i).intValue() == (int) id) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Maps null to an empty string so text columns get no null from the User getters.
	 */
	public String nullify(String s) {
		return (s == null ? "" : s);
	}

	/**
	 * Inserts a cached user with dirty 0 and lastupdate in seconds; an id already present makes
	 * insert return -1 and the result false. url keeps its default when the user has no website.
	 */
	public boolean insertFollower(TwitterApiWrapper.User u, int account_id) {
		ContentValues values = new ContentValues();
		values.put("_id", u.getId());
		values.put("name", nullify(u.getName()));
		values.put("screenname", nullify(u.getScreenName()));
		values.put("location", nullify(u.getLocation()));
		values.put("description", nullify(u.getDescription()));
		values.put("dirty", 0);
		values.put("profileimageurl", u.getProfileImageUrl().toString());
		if (u.getWebsite() != null) {
			values.put("url", u.getWebsite().toString());
		}
		values.put("lastupdate", new Date().getTime() / 1000);
		values.put("account", account_id);
		long row = db.insert(FOLLOWERS_TABLE, null, values);
		if (row > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Overwrites the row with the same _id, clears dirty and reassigns it to account_id; false
	 * when no row has that id.
	 */
	public boolean updateFollower(TwitterApiWrapper.User u, int account_id) {
		ContentValues values = new ContentValues();
		values.put("name", nullify(u.getName()));
		values.put("screenname", nullify(u.getScreenName()));
		values.put("location", nullify(u.getLocation()));
		values.put("description", nullify(u.getDescription()));
		values.put("dirty", 0);
		values.put("profileimageurl", u.getProfileImageUrl().toString());
		if (u.getWebsite() != null) {
			values.put("url", u.getWebsite().toString());
		}
		values.put("lastupdate", new Date().getTime() / 1000);
		values.put("account", account_id);
		int row = db.update(FOLLOWERS_TABLE, values, "_id=" + u.getId(), null);
		if (row > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Removes a cached user by _id; true if a row was deleted.
	 */
	public boolean deleteFollower(int i) {
		int row = db.delete(FOLLOWERS_TABLE, "_id=" + i, null);
		if (row > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Caches a tweet as a timeline row (is_mention 0) or as a mention (1) and returns the new row
	 * id, or 0 when nothing was stored. When ENABLE_TWITLONGER is set and the text contains the
	 * prefix checked below, the text is replaced by TwitlongerApi.get's result before caching.
	 */
	public long insertTweet(TwitterApiWrapper.Tweet m, int is_mention) {
		if(GalvibexCustomization.ENABLE_TWITLONGER){
			if(m.text.contains("http://tl.gd/")){
				m.text = TwitlongerApi.get(m.text);
			}
		}

		ContentValues values = new ContentValues();
		values.put("id", m.getId());
		values.put("sender_id", m.sender_id);
		values.put("message", m.text);
		// Stored as seconds; readers multiply by 1000.
		values.put("created_at", m.getCreatedAt() / 1000);
		values.put("in_reply_to_user_id", m.in_reply_to_user_id);
		values.put("in_reply_to_status_id", m.in_reply_to_status_id);
		values.put("reply_user", m.reply_user);
		values.put("is_public", m.is_public);
		values.put("is_mention", is_mention);
		values.put("latitude", m.latitude);
		values.put("longitude", m.longitude);
		values.put("deleted", 0);
		values.put("retweeted_username", m.retweeted_username);
		values.put("retweeted_status_id", m.retweeted_status_id);
		values.put("tsource", m.source);
		values.put("user_name", m.user_name);
		values.put("user_screenname", m.user_screenname);
		values.put("user_avatar", m.user_avatar);
		values.put("favorite", m.favorite);
		values.put("account", m.account_id);

		try {
			long row = db.insertOrThrow(MESSAGES_TABLE, null, values);
			if (row > 0) {
				return row;
			} else {
				return 0;
			}
		} catch (SQLException sqle) {
			// An SQLException on a mention, such as the UNIQUE id clash of a tweet already cached,
			// deletes a timeline copy and inserts the mention in its place, returning the tweet id
			// as a positive marker. If the reinsert fails the tweet was already a mention, for
			// example one tweet mentioning two accounts, and 0 is returned. A duplicate timeline
			// tweet just returns 0.
			if (is_mention == 1) {
				// replace a stored timeline copy of this tweet with the mention
				try {
					locksafeExecSQL(db, "delete from messages where is_mention=0 and id="
							+ m.getId());
					// and insert it again as mention
					try {
						db.insertOrThrow(MESSAGES_TABLE, null, values);
					} catch (Exception ex) {
						// insert of mention failed
						Log.i(TAG,
								"Mention Update exception - alread exists - handling case: two accounts mentioned in single tweet: "
										+ ex.toString());
						return 0;
					}

				} catch (SQLiteException e) {
					// locked db
					Log.i(TAG, "database is locked. can't update tweets");
					return 0;
				}
				return m.getId();
			}
		}

		return 0;
	}

	/**
	 * Rewrites a cached tweet's fields and returns 1 on success, 0 if it isn't cached or no row
	 * changed. is_mention, reply_user, location, retweet and read fields are left as they were.
	 */
	public int updateTweet(long tweetId, TwitterApiWrapper.Tweet m) {
		if (!status_exists(m.getId())) {
			return 0;
		}

		ContentValues values = new ContentValues();

		values.put("id", m.getId());
		values.put("sender_id", m.sender_id);
		values.put("message", m.getText());
		values.put("created_at", m.getCreatedAt() / 1000);
		values.put("in_reply_to_user_id", m.in_reply_to_user_id);
		values.put("in_reply_to_status_id", m.in_reply_to_status_id);
		values.put("is_public", m.is_public);
		values.put("deleted", 0);
		// Strips HTML tags with a non-greedy match, so <a href="...">Web</a> becomes Web.
		values.put("tsource", m.source.replaceAll("\\<.*?>", ""));
		values.put("user_name", m.user_name);
		values.put("user_screenname", m.user_screenname);
		values.put("user_avatar", m.user_avatar);
		values.put("favorite", m.favorite);
		values.put("account", m.account_id);
		try {
			int row = db.update(MESSAGES_TABLE, values, "id=" + m.getId(), null);
			if (row > 0) {
				return 1;
			} else {
				return 0;
			}
		} catch (SQLException e) {
			return 0;
		}
	}

	/**
	 * Caches one DM; outbox 0 marks a received message, whose recipient_username is taken from the
	 * active account, while 1 uses the message's own recipient fields and avatar. Returns false
	 * when insert yields -1, such as for an id already stored.
	 */
	private boolean insertMessage(TwitterApiWrapper.DirectMessage m, int outbox) {
		ContentValues values = new ContentValues();
		values.put("id", m.getId());
		values.put("message", m.getText());
		values.put("created_at", m.getCreatedAt() / 1000);
		values.put("is_outbox", outbox);
		values.put("account", m.account_id);
		if (outbox == 0) {
			values.put("sender_id", m.sender_id);
			values.put("user_name", m.user_name);
			values.put("user_screenname", m.user_screenname);
			values.put("user_avatar", m.user_avatar);
			values.put("recipient_userscreenname", m.recipient_userscreenname);
			values.put("recipient_id", m.recipient_id);
			values.put("recipient_username", getAccount().getUsername());
		} else {
			values.put("sender_id", m.sender_id);
			values.put("user_name", m.user_name);
			values.put("user_screenname", m.user_screenname);
			values.put("user_avatar", m.user_avatar);
			values.put("recipient_userscreenname", m.recipient_userscreenname);
			values.put("recipient_username", m.recipient_username);
			values.put("recipient_id", m.recipient_id);
			values.put("recipient_avatar", m.recipient_avatar);
		}

		long row = db.insert(DMMESSAGES_TABLE, null, values);
		if (row > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Soft delete: the row stays, but readers filter on deleted=0.
	 */
	public boolean deleteMessage(Long messageId) {
		try {
			locksafeExecSQL(db, "update dmmessages set deleted=1 where id="
					+ messageId.toString());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Removes a queued post for good.
	 */
	public boolean deleteOutboxMessage(long messageId) {
		try {
			locksafeExecSQL(db, "delete from outbox where id=" + messageId);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Soft delete for a tweet, hidden from every reader that filters deleted=0, while
	 * status_exists still finds it.
	 */
	public boolean deleteTweet(Long messageId) {
		try {
			locksafeExecSQL(db, "update messages set deleted=1 where id="
					+ messageId.toString());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns an open cursor over all cached users; the caller must close it.
	 */
	public Cursor getFollowerListCursor() {
		Cursor c = db.query(
				FOLLOWERS_TABLE,
				new String[] { "_id", "name", "screenname", "location",
						"profileimageurl", "url", "lastupdate", "dirty" },
				null, null, null, null, null);
		return c;
	}

	/**
	 * Reads every cached user of all accounts in cursor order; the eighth User argument is always
	 * false here.
	 */
	public List<TwitterApiWrapper.User> DBgetFollowers() {
		List<TwitterApiWrapper.User> followers = new ArrayList<TwitterApiWrapper.User>();
		try {
			Cursor c = getFollowerListCursor();
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				TwitterApiWrapper.User follower = new User(c.getInt(0), c.getString(1),
						c.getString(2), c.getString(3), c.getString(4),
						c.getString(5), c.getString(6), false);
				followers.add(follower);
				c.moveToNext();
			}
			c.close();
			return followers;
		} catch (SQLException e) {
			Log.e("Twidroyd", e.toString());
			return followers;
		}
	}

	/**
	 * Empties every cache table including the outbox but keeps accounts and settings, then deletes
	 * the image cache.
	 */
	public void clearall() {
		locksafeExecSQL(db, "delete from " + FOLLOWERS_TABLE + ";");
		locksafeExecSQL(db, "delete from " + MESSAGES_TABLE + ";");
		locksafeExecSQL(db, "delete from " + OUTBOX_TABLE + ";");
		locksafeExecSQL(db, "delete from " + HASHTAGS_TABLE + ";");
		locksafeExecSQL(db, "delete from " + DMMESSAGES_TABLE + ";");
		locksafeExecSQL(db, "delete from " + SAVEDSEARCHES_TABLE + ";");
		clearfilecache();
	}

	/**
	 * Deletes the image cache directory with everything in it and then calls
	 * GalvibexPreferences.createNoMediaFile.
	 */
	public void clearfilecache() {
		deleteDir(new File(GalvibexPreferences.imageCachePath));
		GalvibexPreferences.createNoMediaFile();
	}

	/**
	 * Like clearall but also removes all accounts, leaves the outbox in place, and resets the
	 * default account to a blank one and api to null.
	 */
	public void destroyAll() {
		locksafeExecSQL(db, "delete from " + FOLLOWERS_TABLE + ";");
		locksafeExecSQL(db, "delete from " + MESSAGES_TABLE + ";");
		locksafeExecSQL(db, "delete from " + ACCOUNTS_TABLE + ";");
		locksafeExecSQL(db, "delete from " + SAVEDSEARCHES_TABLE + ";");
		locksafeExecSQL(db, "delete from " + HASHTAGS_TABLE + ";");
		locksafeExecSQL(db, "delete from " + DMMESSAGES_TABLE + ";");
		clearfilecache();
		defaultAccount = new TwitterAccount();
		api = null;
	}

	// Deletes all files and subdirectories under dir.
	// Returns true if all deletions were successful.
	// If a deletion fails, the method stops attempting to delete and returns
	// false.
	public static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		// The directory is now empty so delete it
		return dir.delete();
	}

	/**
	 * Runs a statement up to three times, sleeping 15 ms after each SQLiteException such as a
	 * locked database. After the third failure it returns without raising anything, so callers
	 * can't tell the statement didn't run.
	 */
	public void locksafeExecSQL(SQLiteDatabase database, String statement) {
		int count = 3;

		while (count > 0) {
			try {
				database.execSQL(statement);
				return;
			} catch (SQLiteException ce) {
				ce.printStackTrace();
				--count;
				try {
					Thread.sleep(15);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Same retry loop with bound arguments, used where a value comes from outside, such as a
	 * username.
	 */
	private void locksafeExecSQL(SQLiteDatabase database, String statement,
			Object[] bindArgs) {
		int count = 3;

		while (count > 0) {
			try {
				database.execSQL(statement, bindArgs);
				return;
			} catch (SQLiteException ce) {
				ce.printStackTrace();
				--count;
				try {
					Thread.sleep(15);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Favorites remotely first; the cached row is flagged only if it exists, and a remote
	 * exception propagates before the cache changes.
	 */
	public void createFavorite(long tweetId) {
		getTwitterApi().createFavorite(tweetId);
		if (status_exists(tweetId)) {
			locksafeExecSQL(db, "update " + MESSAGES_TABLE
					+ " set favorite=1 where id=" + tweetId);
		}
	}

	/**
	 * Mirror of createFavorite that clears the flag.
	 */
	public void destroyFavorite(long tweetId) {
		getTwitterApi().destroyFavorite(tweetId);
		if (status_exists(tweetId)) {
			locksafeExecSQL(db, "update " + MESSAGES_TABLE
					+ " set favorite=0 where id=" + tweetId);
		}
	}

	/**
	 * Reads one undeleted cached tweet by id; id is UNIQUE, so at most one row comes back. Null
	 * when absent or on SQLException.
	 */
	public Tweet getTweet(long id) {
		Tweet message;
		try {
			Cursor c = db.query(MESSAGES_TABLE, new String[] { "id", "sender_id",
					"message", "created_at", "is_public", "tsource",
					"favorite", "user_name", "user_screenname", "user_avatar",
					"reply_user", "account", "readflag1","retweeted_status_id", "retweeted_username", "latitude", "longitude","in_reply_to_status_id", "is_mention"}, "deleted=0 and id="
							+ id, null, null, null, "created_at desc", "50");

			if (c.moveToFirst()) {
				message = new Tweet(c.getLong(0), c.getInt(1), c.getString(2),
						c.getLong(3) * 1000, c.getInt(4) != 0, c.getString(5),
						c.getInt(6) > 0, c.getString(7), c.getString(8),
						c.getString(9), c.getString(10), c.getInt(11),
						c.getInt(12) == 1, c.getLong(13), c.getString(14), c.getFloat(15), c.getFloat(16), c.getLong(17), c.getInt(18) > 0);
			} else {
				message = null;
			}

			c.close();
		} catch (SQLException e) {
			e.printStackTrace();
			message = null;
		}
		return message;
	}

	/**
	 * Fetches a tweet by id with the active account and caches it as a timeline row; failures are
	 * only logged.
	 */
	public void getRemoteTweet(long id) {

		try {
			Log.i(TAG, "Get Tweet #" + id + " ");
			Tweet t = getTwitterApi().getTweet(id);
			insertTweet(t, 0);
		} catch (Exception e) {
			Log.i(TAG, "Couldnt get Tweet #" + id + " ");
		}
	}

	/**
	 * Reads a cached DM by id without the deleted and outbox filters that getDirectMessage
	 * applies.
	 */
	public DirectMessage DBgetMessage(long id) {
		DirectMessage message;
		try {
			Cursor c = db.query(DMMESSAGES_TABLE, new String[] { "id",
					"sender_id", "message", "created_at", "is_outbox",
					"user_name", "user_screenname", "user_avatar", "account",
					"readflag1", "recipient_userscreenname", "recipient_id",
					"recipient_username", "recipient_avatar" }, "id=" + id,
					null, null, null, "id desc");

			if (c.moveToFirst()) {
				message = new DirectMessage(c.getLong(0), c.getString(2),
						c.getLong(3) * 1000, c.getString(5), c.getString(6),
						c.getString(7), c.getInt(1), c.getInt(8),
						c.getInt(9) == 1, c.getInt(4) == 1, c.getString(10),
						c.getLong(11), c.getString(12), c.getString(13));
				c.close();
			} else {
				c.close();
				message = null;
			}
		} catch (SQLException e) {
			message = null;
		}
		return message;
	}

	/**
	 * Builds an HTML ul with one li link per JSON element from its link and title; a parse error
	 * keeps the items appended so far.
	 */
	public String getTwitterSphere() {
		StringBuffer st = new StringBuffer();
		String json = getTwitterApi().apiGet(
				"http://twittersphere.com/j/", null, false);
		JSONArray arr;
		JSONObject obj;
		try {
			arr = new JSONArray(json);
			for (int i = 0; i < arr.length(); i++) {
				obj = arr.getJSONObject(i);
				st.append("<li><a href=\"" + obj.getString("link") + "\">"
						+ obj.getString("title") + "</a></li>");
			}
		} catch (JSONException e) {
		}
		return "<ul>" + st.toString() + "</ul>";
	}

	/**
	 * Fetches trends from the search host at the given path. The response may carry trends as an
	 * array or as an object whose first key holds the array; each name becomes a placeholder Tweet
	 * with ids from 0 and source "trends". A parse failure returns the tweets built so far.
	 */
	public List<Tweet> getTrends(String url) {
		String json = getTwitterApi().apiGet(
				"http://search.twitter.com" + url, null, false);
		JSONObject obj;
		JSONObject jtweet;
		JSONArray trends;
		List<Tweet> tweetlist = new ArrayList<Tweet>();
		try {
			obj = new JSONObject(json);
			try {
				trends = obj.getJSONArray("trends");
			} catch (JSONException e) {
				obj = obj.getJSONObject("trends");
				trends = obj.getJSONArray(obj.names().getString(0));
			}

			for (int i = 0; i < trends.length(); i++) {
				jtweet = trends.getJSONObject(i);
				Tweet t = new TwitterApiWrapper.Tweet(i, -1, jtweet.getString("name"),
						new Date().getTime() / 1000, true, "trends", false,
						"user_name", "user_screenname", "user_avatar",
						"reply_user", -1, false, 0, "", 0, 0, 0, false);
				tweetlist.add(t);
			}
			return tweetlist;
		} catch (JSONException e) {
		}
		return tweetlist;
	}

	/**
	 * Per account: make it active, read its DM watermark, then fetch received and sent messages
	 * since then. Only new received messages are returned; sent ones are just cached.
	 */
	public List<TwitterApiWrapper.DirectMessage> UpdateAllDirectMessages(long notify_watermark) {
		List<DirectMessage> newDirectMessages = new ArrayList<DirectMessage>();
		for (int i = 0; i < getAccounts().size(); i++) {
			TwitterAccount acc = getAccounts().get(i);
			Log.i(TAG, "Check direct messages for account " + acc.getUsername());
			getTwitterApi().setAccount(acc);
			// accounts is the list getAccounts filled in the loop condition, so the indexes line
			// up.
			long watermark = getDirectMessageWaterMark(accounts.get(i));
			newDirectMessages.addAll(UpdateDirectMessages(watermark, notify_watermark));
			UpdateDirectMessagesSent(watermark);
		}
		return newDirectMessages;
	}

	/**
	 * Builds a string of all account usernames, each preceded by a comma, then fetches mentions
	 * per account from its own watermark. Any exception is wrapped in TwitterException, which
	 * abandons the accounts not yet processed and the mentions already collected, though those
	 * stay cached.
	 */
	public List<TwitterApiWrapper.Tweet> updateAllMentions(boolean dismiss_own_tweets) {
		List<Tweet> tweetList = new ArrayList<Tweet>();
		try {
			String allnames = "";
			for (int i = 0; i < getAccounts().size(); i++) {
				allnames += "," + accounts.get(i).getUsername();
			}
			for (int i = 0; i < getAccounts().size(); i++) {
				TwitterAccount acc = getAccounts().get(i);
				getTwitterApi().setAccount(acc);
				tweetList.addAll(updateMentions(dismiss_own_tweets, acc.getUser_id(), getMentionsWaterMark(accounts.get(i)), allnames));
			}
		} catch (Exception e) {
			throw new TwitterException(e);
		}
		return tweetList;
	}

	/**
	 * Same flow for timelines; unlike updateAllMentions, exceptions are not wrapped and propagate
	 * as thrown.
	 */
	public List<TwitterApiWrapper.Tweet> updateAllMessages(boolean dismiss_own_tweets) {
		List<Tweet> tweetList = new ArrayList<Tweet>();

		String allnames = "";
		for (TwitterAccount acc : getAccounts()) {
			allnames += "," + acc.getUsername();
		}

		for (TwitterAccount acc : getAccounts()) {
			getTwitterApi().setAccount(acc);
			tweetList.addAll(UpdateMessages(dismiss_own_tweets, acc.getUser_id(), getWaterMark(acc), allnames));
		}
		return tweetList;
	}

	/**
	 * Keeps paging while a page holds 100 or more tweets: page 0 uses the unpaged call, then pages
	 * 1, 2 and so on. With 100 and then 40 favorites two calls are made.
	 */
	public List<TwitterApiWrapper.Tweet> updateAllFavorites() {
		List<Tweet> tweetList = new ArrayList<Tweet>();
		for (int i = 0; i < getAccounts().size(); i++) {
			TwitterAccount acc = getAccounts().get(i);
			int page = 0;
			List<Tweet> pageList;
			do {
				getTwitterApi().setAccount(acc);
				pageList = UpdateFavorites(page);
				tweetList.addAll(pageList);
				++page;
			} while (pageList.size() > 99);
		}
		return tweetList;
	}

	/**
	 * Stores the account's subscribed lists followed by the lists it owns, with notifications off.
	 * A uri already present throws on insert and is only printed, so the first copy wins.
	 */
	public void syncSubscribedList(TwitterAccount account) {
		getTwitterApi().setAccount(account);
		List<TwitterList> lists = getTwitterApi().getUsersSubscriptions(
				account.getUsername());
		lists.addAll(getTwitterApi().getUserLists(account.getUsername()));
		for (int i = 0; i < lists.size(); i++) {
			TwitterList list = lists.get(i);
			ContentValues values = new ContentValues();
			values.put("uri", list.getUri());
			values.put("listowner", list.getListowner());
			values.put("listname", list.getListname());
			values.put("is_public", list.is_public());
			values.put("enablenotification", false);
			values.put("account", account.getAccount_id());
			try {
				db.insertOrThrow(LISTS_TABLE, null, values);
			} catch (SQLException ec) {
				ec.printStackTrace();
			}
		}
	}

	/**
	 * Cached lists of all accounts sorted by name; each is built from owner, name, public flag and
	 * account id.
	 */
	public ArrayList<TwitterList> DBgetSubscribedTwitterLists() {
		int numRows;
		ArrayList<TwitterList> messages = new ArrayList<TwitterList>();
		try {
			Cursor c = db.query(LISTS_TABLE, new String[] { "uri", "listowner",
					"listname", "is_public", "enablenotification", "account" },
					null, null, null, null, "listname");

			numRows = c.getCount();

			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				TwitterList message = new TwitterList(c.getString(1),
						c.getString(2), c.getInt(3) == 1, c.getInt(5));
				messages.add(message);
				c.moveToNext();
			}
			c.close();
			return messages;
		} catch (SQLException e) {
			Log.e(TAG, "getSubscribedTwitterLists: " + e.toString());
			return messages;
		}
	}

	/**
	 * Rebuilds the list cache from scratch: the table is emptied first, then filled from every
	 * account whose isTwitter is true; other accounts are skipped.
	 */
	public void syncSubscribedLists() {
		locksafeExecSQL(db, "delete from subscribedlists");
		for (int i = 0; i < getAccounts().size(); i++) {

			if (getAccounts().get(i).isTwitter()) {
				getTwitterApi().setAccount(getAccounts().get(i));
				syncSubscribedList(getAccounts().get(i));
			} else {
				// unsupported
			}

		}
	}

	/**
	 * Cached list with exactly this uri, or null when not cached.
	 */
	public TwitterList dbGetTwitterList(String listuri) {
		Cursor c = db.query(LISTS_TABLE, new String[] { "uri", "listowner",
				"listname", "is_public", "enablenotification", "account" },
				"uri=?", new String[] { listuri }, null, null, "listname");

		c.getCount();
		if (!c.moveToFirst()) {
			c.close();
			return null;
		}

		TwitterList message = new TwitterList(c.getString(1), c.getString(2),
				c.getInt(3) == 1, c.getInt(5));
		c.close();
		return message;
	}

	/**
	 * Creates the wrapper on first use or after logout or destroyAll, bound to the default
	 * account.
	 */
	public TwitterApiWrapper getTwitterApi() {
		if (api == null) {
			api = new TwitterApiWrapper(getDefaultAccount());
			return api;
		}
		return api;
	}

	/**
	 * Live subscriptions of every account whose isTwitter is true, fetched remotely and not
	 * cached; the wrapper is left on the last such account.
	 */
	public TwitterListArray getAllListSubscriptions() {
		TwitterListArray list = new TwitterListArray();
		list.clear();
		int size = getAccounts().size();
		for (int i = 0; i < size; i++) {
			if (getAccounts().get(i).isTwitter()) {
				getTwitterApi().setAccount(getAccounts().get(i));
				list.addAll(getTwitterApi().getUsersSubscriptions(
						getAccounts().get(i).getUsername()));
			} else {
				// unsupported
			}
		}
		return list;
	}

	/**
	 * Owned lists of every such account, fetched live without caching.
	 */
	public TwitterListArray getAllLists() {
		TwitterListArray list = new TwitterListArray();
		list.clear();
		int size = getAccounts().size();
		for (int i = 0; i < size; i++) {
			if (getAccounts().get(i).isTwitter()) {
				getTwitterApi().setAccount(getAccounts().get(i));
				list.addAll(getTwitterApi().getUserLists(
						getAccounts().get(i).getUsername()));
			} else {
				// unsupported
			}
		}
		return list;
	}

	/**
	 * Empties the saved-search table before re-syncing each account's searches, so local alert and
	 * nearby flags return to 0.
	 */
	public void getAllSavedSearches() {
		int size = getAccounts().size();
		locksafeExecSQL(db, "delete from " + SAVEDSEARCHES_TABLE);
		for (int i = 0; i < size; i++) {
			if (getAccounts().get(i).isTwitter()) {
				getTwitterApi().setAccount(getAccounts().get(i));
				String json = getTwitterApi().getSavedSearches();
				SavedSearch.syncSavedSearches(this, json);
			} else {
				// unsupported
			}
		}
	}

	/**
	 * Makes the account with the given id active and returns it; with no match the active account
	 * is unchanged and null is returned.
	 */
	public TwitterAccount setAccountsByAccountId(int account_id) {
		for (int i = 0; i < getAccounts().size(); i++) {
			if (getAccounts().get(i).getAccount_id() == account_id) {
				setAccountById(i);
				return getAccounts().get(i);
			}
		}
		return null;
	}

	/**
	 * Finds an account by id without changing the active account.
	 */
	public TwitterAccount getAccountsByAccountId(int account_id) {
		for (int i = 0; i < getAccounts().size(); i++) {
			if (getAccounts().get(i).getAccount_id() == account_id) {
				return getAccounts().get(i);
			}
		}
		return null;
	}

	/**
	 * Switches to the account whose username equals the list owner before deleting remotely; if
	 * none matches, the previous active account makes the call.
	 */
	public void deleteList(TwitterList list) {
		setAccountByUserName(list.getListowner());
		getTwitterApi().deleteList(list);
	}

	/**
	 * Derives the owner from the uri, switches to that account when one matches, and fetches the
	 * list remotely.
	 */
	public TwitterList getTwitterListAsOwner(String uri) {
		String listowner = TwitterApiWrapper.TwitterList
				.getListOwnerFromUri(uri);
		setAccountByUserName(listowner);
		TwitterList list = getTwitterApi().showList(uri);
		return list;
	}

	/**
	 * Deletes cached tweets whose screen name equals the argument ignoring case; the name is bound
	 * as a parameter, not concatenated.
	 */
	public void removeAllTweetsByUsername(String the_username) {
		locksafeExecSQL(db, "delete from messages where user_screenname = ? COLLATE NOCASE",
				new Object[] { the_username });
	}

	/**
	 * Queues a post for later sending: the row stores type, account, text and recipient, with
	 * coordinates set to 0 unless postLocation. Afterwards the queue length is counted and shown
	 * in the outbox notification and a toast. Any failure shows a toast and is rethrown wrapped in
	 * Exception.
	 */
	public void sendDeferred(Context ctx, long messagetype, int account_id,
			String message, boolean postLocation, double latitude,
			double longitude, String recipient) throws Exception {

		// save message into outbox
		try {

			// Probe first so a queue of an older layout is rebuilt before the insert.
			check_table_outbox(getDB(ctx));

			ContentValues values = new ContentValues();
			values.put("messagetype", messagetype);
			values.put("account", account_id);
			values.put("message", message);
			values.put("errormessage", recipient);
			if (postLocation == true) {
				values.put("latitude", latitude);
				values.put("longitude", longitude);
			} else {
				values.put("latitude", 0);
				values.put("longitude", 0);
			}

			getDB(ctx).insertOrThrow(OUTBOX_TABLE, null, values);
			int number = 0;
			Cursor c = getDB(ctx).rawQuery(
					"select count(*) as total_messages from outbox", null);

			// Runs at most once; it reads the single count row.
			while (c.moveToFirst()) {
				number = c.getInt(0);
				break;
			}
			c.close();
			updateOutboxStatus(ctx, number,
					ctx.getText(R.string.info_saved_into_outbox), message);
			Toast.makeText(ctx, R.string.info_saved_into_outbox,
					Toast.LENGTH_LONG).show();

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(ctx, "Error while saving into outbox: " + e.toString(),
					Toast.LENGTH_LONG).show();
			throw new Exception(e);
		}
	}

	/**
	 * Returns 0 when the table is missing or the query fails.
	 */
	public int outboxCount() {
		int number = 0;
		try {
			Cursor c = db.rawQuery("select count(*) from outbox", null);
			c.moveToFirst();
			number = c.getInt(0);
			c.close();
		} catch (Exception e) {

		}
		return number;
	}

	/**
	 * Sends queued posts in id order, each with its own account. Processing stops at the first
	 * TwitterException: posts sent so far are deleted, the failed one and all later ones stay
	 * queued in their order, and false is returned. After a complete run the sent rows are deleted
	 * and the notification reports how many went out and how many remain.
	 */
	public boolean process_outbox(Context ctx) {

		
		Log.i(TAG, "outbox check");

		try {
			check_table_outbox(db);

			Cursor c = null;

			c = db.rawQuery(
					"select id, messagetype, account, message, latitude, longitude, errormessage, place_id from outbox order by id asc",
					null);

			ArrayList<Long> removeIds = new ArrayList<Long>();

			if (c.moveToFirst()) {
				do {
					long id = c.getLong(0);
					long message_type = c.getLong(1);
					String text = c.getString(3);
					int account = c.getInt(2);
					double latitude = c.getDouble(4);
					double longitude = c.getDouble(5);
					String recipient = c.getString(6);
					long place_id = c.getLong(7);

					boolean postLocation = false;
					// Location is attached when both coordinates are farther than 0.001 from zero,
					// or a place id is set; latitude 0.0005 with longitude 10 counts as no
					// location.
					if ((latitude > 0.001 || latitude < -0.001)
							&& (longitude > 0.001 || longitude < -0.001)
							|| place_id > 0) {
						postLocation = true;
					}

					Log.i(TAG, "processing outbox queue: " + id + " msg: " + text
							+ " account: " + account);

					try {
						setAccountsByAccountId(account);

						// Type 0: plain tweet.
						if (message_type == 0) {
							getTwitterApi().sendTweet(getAccountsByAccountId(account),
									text, postLocation, latitude, longitude, place_id);
						}

						if (message_type == 1) {
							// Type 1: direct message to the recipient kept in errormessage. A
							// TwitterException whose text starts with org.json.JSONException is
							// treated as sent; any other is rethrown.
							try {
								getTwitterApi().sendMessage(getAccountsByAccountId(account),
										recipient, text);
							} catch (TwitterException ec) {
								// a JSON parse error after sending is not treated as failure
								if(ec.toString().startsWith("org.json.JSONException")){
									
								}
								else{
									throw new TwitterException(ec);
								}
							}
						}

						// other message types are reply targets (status ids)
						if (message_type > 1) {
							// messagetype itself is passed as the status id to reply to.
							getTwitterApi().sendReply(getAccountsByAccountId(account), text,
									message_type, postLocation, latitude, longitude,
									place_id);
						}

						// Reached only after the send call returned, so only delivered posts are
						// collected for deletion.
						removeIds.add(new Long(id));
					} catch (TwitterException e) {
						Log.i(TAG, "Can not send message: " + text + " error: "
								+ e.toString());
						// The cursor is closed before the early return; the cleanup after the loop
						// is not reached.
						c.close();
						for (Long sentId : removeIds) {
							locksafeExecSQL(db, "delete from outbox where id=" + sentId.toString());
						}
						return false;
					}

				} while (c.moveToNext());

				c.close();

				// Deleting after the cursor is closed keeps the table unchanged while it is
				// iterated.
				for (Long id : removeIds) {
					locksafeExecSQL(db, "delete from outbox where id=" + id.toString());
				}

				// The notification changes only when something was sent.
				if (removeIds.size() > 0) {
					int number = 0;
					c = getDB(ctx).rawQuery(
							"select count(*) as total_messages from outbox", null);
					c.moveToFirst();
					number = c.getInt(0);
					c.close();

					CharSequence message;

					// Title: single-message text for one post, else the count and plural text.
					// Body: empty-queue text, singular text for one left, or the count and plural
					// text; with 3 sent and 2 left the title starts with 3 and the body with 2.
					if (removeIds.size() == 1) {
						message = ctx
								.getText(R.string.message_has_been_sent_single);
					} else {
						message = new Integer(removeIds.size()).toString() + " "
								+ ctx.getText(R.string.messages_have_been_sent);
					}

					if (number == 0) {
						updateOutboxStatus(ctx, number, message, ctx
								.getText(R.string.outbox_emtpy));
					} else {
						if (number == 1) {
							updateOutboxStatus(ctx, number, message, ctx
									.getText(R.string.message_in_queue_singular));
						} else {
							updateOutboxStatus(
									ctx,
									number,
									message,
									new Integer(number).toString()
											+ " "
											+ ctx
													.getText(R.string.message_in_queue_plural));
						}
					}
				}
			} else {
				c.close();
			}
		} catch (Exception ec) {
			ec.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Posts or replaces the outbox notification, which opens OutboxListing when tapped; the badge
	 * number is set only for a positive count, and it vibrates for 150 ms after a 50 ms pause.
	 */
	public void updateOutboxStatus(Context ctx, int number, CharSequence title,
			CharSequence text) {
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, new Intent(
				ctx, OutboxListing.class).addFlags(Intent.FLAG_FROM_BACKGROUND),
				0);

		NotificationManager mNM = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.icon_statusbar_i, null,
				System.currentTimeMillis());

		if (number > 0) {
			notification.number = number;
		}

		notification.setLatestEventInfo(ctx, title, text, contentIntent);
		notification.vibrate = new long[] { 50, 150 };
		mNM.notify(OUTBOX_NOTIFICATIONS, notification);
	}

	/**
	 * Marks a cached tweet as retweeted by the active account by storing its own id in
	 * retweeted_status_id along with the account username; errors are only printed.
	 */
	public void markAsRetweeted(long tweet_id) {
		try {
			ContentValues values = new ContentValues();
			values.put("id", tweet_id);
			values.put("retweeted_status_id", tweet_id);
			values.put("retweeted_username", getTwitterApi().getAcount().getUsername());
			db.update(MESSAGES_TABLE, values, "id=" + tweet_id, null);
        } catch (Exception ex) {
			 ex.printStackTrace();
        }
	}

	/**
	 * Queued posts in sending order (id ascending); coordinates are read as float.
	 */
	public ArrayList<OutboxItem> DBgetOutboxListing() {
		int numRows;
		ArrayList<OutboxItem> messages = new ArrayList<OutboxItem>();
		try {
			Cursor c = db.query(OUTBOX_TABLE, new String[] { "id", "messagetype", "account",
					"message", "latitude", "longitude", "errormessage", "place_id" },
					null, null, null, null, "id asc", null);
			numRows = c.getCount();

			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				OutboxItem message = new OutboxItem(c.getLong(0), c.getInt(1),
						c.getInt(2), c.getString(3), c.getFloat(4), c.getFloat(5),
						c.getString(6), c.getLong(7));
				messages.add(message);
				c.moveToNext();
			}
			c.close();
			return messages;
		} catch (SQLException e) {
			Log.e(TAG, e.toString());
		}
		return messages;
	}

	/**
	 * Sets readflag1 to 1, which the readers turn into the read flag of Tweet.
	 */
	public boolean setTweetRead(Long messageId) {
		try {
			locksafeExecSQL(db, "update messages set readflag1=1 where id="
					+ messageId.toString());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static List filterTweetList(List<TwitterApiWrapper.Tweet> newlist, int filter) {
		List<TwitterApiWrapper.Tweet> returnlist = new ArrayList<TwitterApiWrapper.Tweet>();
		switch(filter){
		case 1:
			for (Tweet t : newlist) {
				if (t.text.contains("http://")) {
					returnlist.add(t);
				}
			}
			break;
		case 2:
			for (Tweet t : newlist) {
				if (t.text.contains("http://") == false) {
					returnlist.add(t);
				}
			}
			break;
		}

		return returnlist;
	}
}
