/*
 * Stores the app's timelines, mentions, direct messages, followers, lists, saved searches, outbox,
 * hashtags, mutes and settings in one SQLite database, and keeps them in step with the Twitter API
 * through a TwitterApiWrapper. One static database handle is opened lazily by init, which probes
 * each table for a column of the current schema and recreates any table that fails the probe;
 * every instance and the nested SavedSearch share that handle. The update methods switch the
 * wrapper to each account in turn, fetch items newer than a watermark read back from stored rows,
 * insert them and return only the ones newly stored. The DB readers turn cursor rows back into
 * Tweet and DirectMessage objects, multiplying stored second timestamps by 1000. Many methods call
 * setAccount on the shared wrapper and none restore the previous account, so callers cannot assume
 * which account it holds afterwards.
 */
package com.galvibex.misc;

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

import com.galvibex.OutboxListing;
import com.galvibex.R;
import com.galvibex.GalvibexCustomization;
import com.galvibex.GalvibexPreferences;
import com.galvibex.UberSocialApplication;
import com.galvibex.dao.sqlite.UTDatabaseOpenHelper;
import com.galvibex.helper.dmcache.DMUser;
import com.galvibex.model.MutedUser;
import com.galvibex.misc.TwitterApiWrapper.DirectMessage;
import com.galvibex.misc.TwitterApiWrapper.Tweet;
import com.galvibex.misc.TwitterApiWrapper.TwitterList;
import com.velratra.android.api.PostUpSuggestions;
import com.galvibex.misc.TwitterApiWrapper.User;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterApiPlus {
	/**
	 * Row count asked of getUserTimeline when an account has no stored timeline yet (watermark 0);
	 * later fetches use MAX_TWEETS instead.
	 */
	private static int MAX__FIRST_FETCH_TWEETS = 25;
	private static String TAG = "Galvibex::TwitterApiPlus";
	/**
	 * Static, so it is shared by every instance: each constructor and setMaxTweets overwrite it.
	 * It limits DBgetTimeline without a jump target, both DBMentions readers and the timeline
	 * fetch after the first one.
	 */
	public static int MAX_TWEETS = 25;
	private TwitterApiWrapper api;
	/**
	 * File name handed to openOrCreateDatabase in init and to deleteDatabase in cleanup_all.
	 */
	public static String DATABASE_NAME = "twitdroid";
	/**
	 * Written with setVersion only when initDB rebuilds the messages table; nothing else in this
	 * class reads it.
	 */
	public static final int DATABASE_VERSION = 1;
	/**
	 * SimpleDateFormat patterns used by getCreatedAsDistanceShort and getCreatedAsDistance once a
	 * time is a day or more in the past.
	 */
	public static final String date_format_short = "dd-MMM";
	public static final String date_format = "dd-MMM-yyyy";
	public static final String time_format = "h:mm a";
	/**
	 * Suffixes appended directly to a minute or hour count, with no space between, by the two
	 * getCreatedAsDistance methods.
	 */
	static final String mins_ago = "mins ago";
	static final String mins_ago_short = "mins";
	static final String min_ago_short = "min";
	static final String min_ago = "min ago";
	static final String hr_ago_short = "hr";
	static final String hr_ago = "hr ago";
	static final String hrs_ago_short = "hrs";
	static final String hrs_ago = "hrs ago";
	static Pattern urlPattern = null;
	static Pattern userPattern = null;
	static Pattern hashtagPattern = null;
	/**
	 * The one handle behind all queries here. init replaces it whenever it is null or closed, so
	 * the static helpers and every instance end up on the same connection.
	 */
	private static SQLiteDatabase db = null;
	private static String regex = "http://([^ ]*)";
	public static final Pattern USER_MATCHER = Pattern
			.compile("[^\\.0-9a-zA-Z(), ]?@([a-zA-Z0-9_/-]+)");
	/**
	 * "#" plus every following character up to a space, dot or comma: "#android, ok" gives
	 * "#android". A lone "#" still matches with an empty tail, which parseAndInsertHashTags skips.
	 */
	public static final Pattern HASHTAG_MATCHER = Pattern.compile("(#[^ \\.,]*)");
	/**
	 * Union of the two patterns above: group 1 holds a hashtag, group 2 a user name, and only one
	 * of them is set for each match.
	 */
	public static final Pattern COMBINED_MATCHER = Pattern.compile("(#[^ \\.,]*)|[^\\.0-9a-zA-Z(), ]?@([a-zA-Z0-9_/-]+)");

	/**
	 * Vars for db version 1
	 */
	static final String MESSAGES_TABLE = "messages";
	public static final String ACCOUNTS_TABLE = "accounts";
	public static final String DMMESSAGES_TABLE = "dmmessages";
	public static final String FOLLOWERS_TABLE = "followers";
	public static final String SETTINGS_TABLE = "settings";
	public static final String HASHTAGS_TABLE = "hashtags";
    public static final String OUTBOX_TABLE = "outbox";
    /**
     * A string resource id reused as the notification id, so every updateOutboxStatus call
     * replaces the previous outbox notification instead of adding another.
     */
    public static final int OUTBOX_NOTIFICATIONS = R.string.info_saved_into_outbox;
    private static final String LISTS_TABLE = "subscribedlists";
    public static final String SAVEDSEARCHES_TABLE = "savedsearches";
    

	/**
	 * Schema of the accounts table. initDB probes the enable_notifications and rememberme columns
	 * to choose between keeping, migrating and recreating it.
	 */
	public static final String CREATE_TABLE_ACCOUNTS = "create table "
			+ ACCOUNTS_TABLE
			+ " (id integer primary key, username text DEFAULT '', "
			+ "password text DEFAULT '',apiurl text DEFAULT '', enablessl integer default '0', "
			+ "user_id integer default '0', defaultaccount integer default '0', "
			+ "rememberme integer default '1', is_protected integer default '0', "
			+ "tweet_id integer default '0', mention_id integer default '0', "
			+ "direct_id integer default '0', oauth_token text DEFAULT '', "
			+ "oauth_secret text DEFAULT '', enable_notifications integer default '1'"
			+ ");";

	/**
	 * hashtag is UNIQUE, so storing a tag twice fails: insertHashTag ignores the conflict and
	 * parseAndInsertHashTags swallows the exception.
	 */
	public final static String CREATE_TABLE_HASHTAGS = "create table "
			+ HASHTAGS_TABLE
			+ " (id integer primary key AUTOINCREMENT, hashtag text UNIQUE DEFAULT '');";
	
	/**
	 * remote_id is the server's id of the search and is UNIQUE, so inserting a search already
	 * stored with the same remote id fails and leaves the old row in place.
	 */
	public final static String CREATE_TABLE_SAVEDSEARCHES = "create table "
        + SAVEDSEARCHES_TABLE
        + " (id integer primary key AUTOINCREMENT, searchstring text DEFAULT '', " +
                " nearbysearch integer default '0', " +
                " enablealert integer default '0', " +
                "account int(11) DEFAULT -1, " +
                "remote_id int(11)  UNIQUE DEFAULT -1 " +
        ");";
	
	/**
	 * messagetype follows the codes in sendDeferred, errormessage carries the direct message
	 * recipient, and place_id keeps its default 0 because sendDeferred never sets it.
	 */
	public final static String CREATE_TABLE_OUTBOX = "create table "
        + OUTBOX_TABLE
        + " (id integer primary key AUTOINCREMENT, message text DEFAULT '', " +
        		"mediaurl text DEFAULT '', " +
        		"errormessage text DEFAULT '', " +
        		" account integer default '0', " +
        		"latitude REAL DEFAULT 0, " +
        		"longitude REAL default 0, " +
        		"messagetype int DEFAULT 0, " +
        		"place_id int DEFAULT 0" +
        ");";
	
	/**
	 * uri is the primary key, so a list returned both as a subscription and as an owned list is
	 * stored once and the second insert in syncSubscribedList fails.
	 */
	public final static String CREATE_TABLE_LISTS = "create table "
        + LISTS_TABLE
        + " (uri text primary key, " +
        		"listowner text DEFAULT '', " +
        		" account int(11) DEFAULT -1," +
        		"listname text DEFAULT '', " +
        		" is_public integer default '0', " +
        		" enablenotification integer default '0' " +
        ");";
	

	/**
	 * Key/value store: putString fills valtext, while putInt, putLong and putBoolean fill
	 * valnumber, so one key can hold a text and a number side by side.
	 */
	public final static String CREATE_TABLE_SETTINGS = "create table " + SETTINGS_TABLE
			+ " (vkey text primary key , valtext text DEFAULT '', " +
					"valnumber integer default '0');";
	/**
	 * _id is the Twitter user id, one row per user across all accounts; dirty drives the
	 * mark-and-sweep in UpdateFollowers.
	 */
	public final static String CREATE_TABLE_FOLLOWERS = "create table "
			+ FOLLOWERS_TABLE
			+ " (_id integer primary key, "
			+ "name text DEFAULT '', screenname text DEFAULT '',"
			+ "location text DEFAULT '', description text DEFAULT '', "
			+ "profileimageurl text DEFAULT '',  url text DEFAULT '',"
			+ "lastupdate integer default '0',dirty integer default '0',device_updates "
			+ "integer default '0', account int(11) DEFAULT -1);";
	/**
	 * Cached default account; getAccounts rereads it from the database on each call.
	 */
	TwitterAccount defaultAccount;
	/**
	 * Cached account list, loaded from the database only when null or empty.
	 */
	ArrayList<TwitterAccount> accounts;
	/**
	 * Indexes on the columns the readers filter and sort by; create_messages_table adds them right
	 * after the table.
	 */
	private static final String CREATE_INDEX1 = "CREATE INDEX messages1 "
			+ "ON messages (created_at);";
	private static final String CREATE_INDEX2 = "CREATE INDEX messages2 "
			+ "ON messages (is_public);";
	private static final String CREATE_INDEX3 = "CREATE INDEX messages3 "
			+ "ON messages (deleted);";
	private static final String CREATE_INDEX4 = "CREATE INDEX messages4 "
			+ "ON messages (in_reply_to_user_id);";
	private static final String CREATE_INDEX5 = "CREATE INDEX messages5 "
			+ "ON messages (account);";

	/**
	 * id is UNIQUE, so a second insert of the same tweet id throws; insertTweet relies on that to
	 * tell new tweets from known ones. created_at is stored in seconds.
	 */
	private static final String CREATE_TABLE_MESSAGES = "create table "
			+ MESSAGES_TABLE + " (id integer UNIQUE , " +
					"sender_id int DEFAULT 0, message text DEFAULT '', " +
					"created_at integer DEFAULT 0,  is_public int(11) DEFAULT 1, " +
					"deleted int(11) DEFAULT 0," +
					"" +
					"in_reply_to_user_id  integer default 0, in_reply_to_status_id " +
					" integer default 0," +
					"tsource text DEFAULT '', purge int(11) DEFAULT 0," +
					"favorite  integer default 0, " +
					"user_name text DEFAULT '',user_screenname text DEFAULT '',user_avatar " +
					"text DEFAULT '',reply_user text DEFAULT '', " +
					"preview_url text DEFAULT '', account int(11) DEFAULT -1, " +
					"readflag1 int(11) DEFAULT 0, " +
					"is_mention int(1) DEFAULT 0, " +
					"latitude REAL DEFAULT 0, " +
					"longitude REAL default 0, " +
					"retweeted_status_id integer default 0," +
					"retweeted_username text DEFAULT ''" +
					"" +
					");";

	/**
	 * id is the primary key, so insertMessage fails on a known message; is_outbox is 1 for sent
	 * messages and 0 for received ones.
	 */
	private static final String CREATE_TABLE_DMMESSAGES = "create table dmmessages "
			+ "(id integer primary key, " +
					"sender_id int DEFAULT 0, message text DEFAULT '', " +
					"created_at integer DEFAULT 0,  is_outbox int(11) DEFAULT 0, deleted " +
					"int(11) DEFAULT 0,tsource text DEFAULT '', purge int(11) DEFAULT 0, " +
					"user_name text DEFAULT '',user_screenname text DEFAULT '',user_avatar " +
					"text DEFAULT '' ,recipient_userscreenname text DEFAULT '', " +
					"recipient_id int DEFAULT 0 ,recipient_username text DEFAULT '', " +
					"recipient_avatar text DEFAULT '', preview_url text DEFAULT '', " +
					"account int(11) DEFAULT -1, readflag1 int(11) DEFAULT 0);";

	/**
	 * Opens and checks the database on first use through init; later calls return the open handle.
	 */
	public static SQLiteDatabase getDB(Context ctx){
		return init(ctx);
	}

	/**
	 * Builds a fresh instance on each call, and its constructor sets the shared MAX_TWEETS to 80
	 * for every instance.
	 */
	public static TwitterApiPlus getInstance(Context ctx){
		return new TwitterApiPlus(ctx, 80);
	}

	/**
	 * Kept by getInstance() and rebuilt whenever the shared database handle is missing or closed.
	 */
	private static TwitterApiPlus instance;

	/**
	 * The database of the application.
	 */
	public static SQLiteDatabase getDB(){
		return init(UberSocialApplication.getApp());
	}

	/**
	 * One API for the screens that share it, kept while its database is open.
	 */
	public static TwitterApiPlus getInstance(){
		// Checking the handle here makes a closed database trigger a new instance, whose
		// constructor reopens it through init.
		if (instance == null || db == null || !db.isOpen()) {
			instance = new TwitterApiPlus(UberSocialApplication.getApp(), MAX_TWEETS);
		}
		return instance;
	}

	public SQLiteDatabase getDatabase(){
		return db;
	}

	/**
	 * Changes the static limit, so it affects every instance, not only this one.
	 */
	public void setMaxTweets(int m){
		MAX_TWEETS = m;
	}

	/**
	 * Deletes the local data of every account that was not marked "remember me", removes those
	 * account rows, and writes the remaining accounts out with TwitterAccount.backup2File.
	 * Afterwards defaultAccount is an empty TwitterAccount and api is null, so the next
	 * getTwitterApi builds a wrapper for that empty account; the cached accounts list is left as
	 * it was.
	 */
	public void logout(Context ctx){
		TwitterAccount acc;
		boolean has_privacy = false;
		for (Iterator i = getAccounts().iterator(); i.hasNext();) {
			acc = (TwitterAccount) i.next();
			if (!acc.isRememberMe()) {
				cleanupDbByAccountId(acc.getAccount_id());
				has_privacy = true;
			}
		}
		// Only touches the accounts table and the backup when at least one account was cleaned;
		// failures are printed and the in-memory reset below still happens.
		if (has_privacy) {
			try{
				locksafeExecSQL(db,"delete from " + ACCOUNTS_TABLE + " where rememberme=0");
				TwitterAccount.backup2File(getDB(ctx));
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		defaultAccount = new TwitterAccount();
		api=null;
	}

	/**
	 * Removes one account's timeline, direct messages and followers, plus its outbox entries when
	 * premium features are on. Saved searches, lists and hashtags are kept, and any exception is
	 * swallowed.
	 */
	public void cleanupDbByAccountId(int account_id) {
		try {
			locksafeExecSQL(db,"delete from " + MESSAGES_TABLE +
					" where account=" + account_id);
			locksafeExecSQL(db,"delete from " + DMMESSAGES_TABLE +
					" where account=" + account_id);
			locksafeExecSQL(db,"delete from " + FOLLOWERS_TABLE +
					" where account=" + account_id);
			if (GalvibexCustomization.PREMIUM_ENABLE){
				locksafeExecSQL(db,"delete from " + OUTBOX_TABLE +
					" where account=" + account_id);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Upsert: update the row of the key and insert a new one only when no row changed.
	 * dbLockSafeUpdate also reports 0 on an SQLException, so a failed update falls through to an
	 * insert.
	 */
	public static void putString(SQLiteDatabase db, String key, String value) {
		ContentValues values = new ContentValues();
		values.put("valtext", value);
		if (dbLockSafeUpdate(db, SETTINGS_TABLE, values, "vkey=?", new String[] { key }) == 0) {
			values.put("vkey",key);
			dbLockSafeInsert(db, SETTINGS_TABLE, null, values);
		}
	}

	/**
	 * Returns defvalue only when the key has no row; a key written only by putInt has a row whose
	 * valtext is the column default, and that value is returned instead.
	 */
	public static String getString(SQLiteDatabase db, String key, String defvalue) {
		Cursor c = db.rawQuery("select valtext from " + SETTINGS_TABLE + 
				" where vkey=?", new String[] { key });
		if (c.getCount() == 0) {
			c.close();
			return defvalue;
		} else {
			c.moveToFirst();
			String watermark = c.getString(0);
			c.close();
			return watermark;
		}
	}

	/**
	 * Same upsert as putString, writing valnumber.
	 */
	public static void putInt(SQLiteDatabase db, String key, int value) {
		ContentValues values = new ContentValues();
		values.put("valnumber", value);
		if (dbLockSafeUpdate(db, SETTINGS_TABLE, values, "vkey=?", new String[] { key }) == 0) {
			values.put("vkey",key);
			dbLockSafeInsert(db, SETTINGS_TABLE, null, values);
		}
	}

	/**
	 * Reads valnumber; defvalue only when the key is absent.
	 */
	public static int getInt(SQLiteDatabase db, String key, int defvalue) {
		Cursor c = db.rawQuery("select valnumber from " + SETTINGS_TABLE + 
				" where vkey=?", new String[] { key });
		if (c.getCount() == 0) {
			c.close();
			return defvalue;
		} else {
			c.moveToFirst();
			int watermark = c.getInt(0);
			c.close();
			return watermark;
		}
	}

	/**
	 * Same upsert as putInt for a long value.
	 */
	public static void putLong(SQLiteDatabase db, String key, long value) {
		ContentValues values = new ContentValues();
		values.put("valnumber", value);
		if (dbLockSafeUpdate(db, SETTINGS_TABLE, values, "vkey=?", new String[] { key }) == 0) {
			values.put("vkey",key);
			dbLockSafeInsert(db, SETTINGS_TABLE, null, values);
		}
	}

	/**
	 * Returns the number of rows changed, or 0 when SQLite throws an SQLException, so callers
	 * cannot tell "no such row" from a failed update.
	 */
	public static int dbLockSafeUpdate(SQLiteDatabase db, String table, ContentValues values, String where, String[] args){
		int updatedRows = 0;
		try {
			updatedRows = db.update(table, values, where, args);
		} catch (SQLException e){
			
		}
		return updatedRows;
	}

	/**
	 * Insert whose SQLException is swallowed, so a duplicate key or a locked database is silently
	 * dropped.
	 */
	public static void dbLockSafeInsert(SQLiteDatabase db, String table, String nullColumnHack, ContentValues values){
		try {
			db.insert(table, nullColumnHack, values);
		} catch (SQLException e){
			
		}
	}

	/**
	 * Reads valnumber as a long; defvalue only when the key is absent.
	 */
	public static long getLong(SQLiteDatabase db, String key, long defvalue) {
		Cursor c = db.rawQuery("select valnumber from " + SETTINGS_TABLE + 
				" where vkey=?", new String[] { key });
		if (c.getCount() == 0) {
			c.close();
			return defvalue;
		} else {
			c.moveToFirst();
			long watermark = c.getLong(0);
			c.close();
			return watermark;
		}
	}
	/**
	 * Stores true as 1 and false as 0 in valnumber and hands the value back, so it can be used
	 * inside an expression.
	 */
	public static boolean putBoolean(SQLiteDatabase db, String key, boolean value) {
		ContentValues values = new ContentValues();
		values.put("valnumber", (value)? 1 : 0);
		if (dbLockSafeUpdate(db, SETTINGS_TABLE, values, "vkey=?", new String[] { key }) == 0){
			values.put("vkey",key);
			dbLockSafeInsert(db, SETTINGS_TABLE, null, values);
		}
		return value;
	}

	/**
	 * Any stored value above 0 reads as true: 1 gives true, while 0 or a negative number gives
	 * false.
	 */
	public static boolean getBoolean(SQLiteDatabase db, String key, boolean defvalue) {
		Cursor c = db.rawQuery("select valnumber from " + SETTINGS_TABLE + 
				" where vkey=?", new String[] { key });
		if (c.getCount() == 0) {
			c.close();
			return defvalue;
		} else {
			c.moveToFirst();
			long watermark = c.getLong(0);
			c.close();
			return (watermark > 0) ? true : false;
		}
	}

	/**
	 * Stores each hashtag found in the text. Matches of one character or less (a bare "#") are
	 * skipped, and insertOrThrow fails on a tag already present because of the UNIQUE column,
	 * which the catch below ignores. Example: "#a, #b #a" stores "#a" and "#b" once each.
	 */
	public void parseAndInsertHashTags(String text){
		Matcher m = TwitterApiPlus.HASHTAG_MATCHER.matcher(text);
		while (m != null && m.find()){
			if (m.group().trim().length()<=1) continue;
			try{
			Log.i(TAG, "Matcher: " + m.group());
			ContentValues values = new ContentValues();
			values.put("hashtag", m.group());
			if (db.insertOrThrow("hashtags", null, values) > 0) {
				Log.i(TAG, " insert hashtag ok");
			} else {
				Log.i(TAG, " insert hashtag failed");
			}
			}
			catch (Exception e){
            }
		}
	}

	/**
	 * Brings an opened database up to the current schema. Each table is probed by selecting a
	 * column its newest schema has; an SQLiteException means the table or column is missing and
	 * the matching create method drops and recreates the table, which loses its rows. The messages
	 * probe comes last: without retweeted_username it rebuilds outbox, lists, messages, direct
	 * messages and followers together and sets the version.
	 */
	public static void initDB(SQLiteDatabase db) {
		try {
			Cursor c;
			// If accounts is missing or lacks enable_notifications, the query fails and the catch
			// recreates the table; the column-index checks pick between migration and recreation
			// when the query runs.
			c = db.rawQuery("select enable_notifications from accounts LIMIT 1", null);
			int notificationsIndex = c.getColumnIndex("enable_notifications");
			c.close();
			if (notificationsIndex == -1){
				c = db.rawQuery("select rememberme from accounts LIMIT 1", null);
				int remembermeIndex = c.getColumnIndex("rememberme");
				c.close();
				// No rememberme column means an older layout that is rebuilt from scratch; with
				// rememberme present only the OAuth columns are added.
				if (remembermeIndex == -1){
					create_accounts(db);
				} else {
					Log.i(TAG,"+++++++ Database Migration for OAUTH +++++++++");
					migrate_accounts_table(db); 
				}
			} 
		} catch (SQLiteException e) {
			create_accounts(db);
		}
		try {
			// Each probe is closed at once; only whether the query throws matters.
			db.rawQuery("select hashtag from hashtags  limit 1", null).close();
		} catch (SQLiteException e) {
			create_hashtags(db);
		}
		try {
			db.rawQuery("select remote_id from savedsearches  limit 1", null).close();
		} catch (SQLiteException e) {
			create_saved_searches(db);
		}
		
		try {
			db.rawQuery("select recipient_userscreenname from " +
					DMMESSAGES_TABLE + " limit 1", null).close();
		} catch (SQLiteException e) {
			create_directmessages(db);
		}
		try {
			db.rawQuery("select * from " + SETTINGS_TABLE + " limit 1", null).close();
		} catch (SQLiteException e) {
			create_settings(db);
		}
		try {
			// The mute table is created only when the probe fails, so an existing mute table keeps
			// its rows.
			db.rawQuery("select account_id from " + UTDatabaseOpenHelper.MUTE_TABLE + " limit 1", null).close();
		} catch (SQLiteException e) {
			try {db.execSQL(UTDatabaseOpenHelper.CREATE_TABLE_MUTED_USERS);} catch (SQLiteException ee) {}
		}
		// Signature and DM user tables are created on every open; the error for a table that
		// already exists is swallowed.
		try {db.execSQL(UTDatabaseOpenHelper.CREATE_TABLE_SIGNATURES);} catch (SQLiteException e) {}
		try {db.execSQL(UTDatabaseOpenHelper.CREATE_TABLE_DM_USERS);} catch (SQLiteException e) {}
		// the featured users of the suggestions screen
		PostUpSuggestions.check_or_create_table(db);

		try {
			db.rawQuery("select retweeted_username from " +
					MESSAGES_TABLE + " limit 1", null).close();
		} catch (SQLiteException e) {
			// The outbox is only rebuilt for premium builds; process_outbox and sendDeferred call
			// check_table_outbox, which creates it on demand.
			if (GalvibexCustomization.PREMIUM_ENABLE){
				create_outbox(db);
			}
			create_lists(db);
			create_messages_table(db);
			create_directmessages(db);
			create_followers(db);
			db.setVersion(DATABASE_VERSION);
		}
		// Runs after every table above exists, so UTDatabaseOpenHelper can add its own schema to a
		// complete database.
		UTDatabaseOpenHelper.addMissingSchema(db);
	}
	
	/**
	 * Adds the OAuth token and secret and the notification switch with their defaults; each alter
	 * throws if its column already exists.
	 */
	public static void migrate_accounts_table(SQLiteDatabase db){
		db.execSQL("alter table accounts add oauth_token text DEFAULT ''");
		db.execSQL("alter table accounts add oauth_secret text DEFAULT ''");
		db.execSQL("alter table accounts add enable_notifications integer DEFAULT '1'");
	}

	/**
	 * Opens the private database file only when the shared handle is null or closed, and runs
	 * initDB on each such open so the schema is checked every time the database is reopened.
	 */
	public static SQLiteDatabase init(Context ctx) {
		if (db == null || !db.isOpen()) {
			db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
			initDB(db);
		}
		return db;
	}
	
	
	/**
	 * Saved Searches
	 */

	public static class SavedSearch {
		String searchstring;
		boolean enablealert;
		int account;
		long remote_id;
		boolean nearbysearch;
		
		public SavedSearch(String searchstring,boolean enablealert, int account, long remote_id, boolean nearbysearch){
				this.searchstring = searchstring;
				this.enablealert = enablealert;
				this.account = account;
				this.remote_id = remote_id;
				this.nearbysearch = nearbysearch;
		}
		

		/**
		 * Marks an unsaved search: remote_id -1 is not positive, so save treats it as not yet on
		 * the server.
		 */
		public SavedSearch() {
			searchstring = "";
			enablealert = false;
			account = -1;
			remote_id = -1;
			nearbysearch = false;
		}


		/**
		 * Loads the first row stored for this exact search string. With no row the fields keep
		 * their Java defaults (null, false, 0), and remote_id 0 tells save that the search is not
		 * saved yet.
		 */
		public SavedSearch(String searchstring2) {
				Cursor c = db.query(SAVEDSEARCHES_TABLE, new String[] { "id", "searchstring",
						"enablealert", "account ", "remote_id", "nearbysearch" }, "searchstring = ?",
						new String[] { String.valueOf(searchstring2) }, null, null, "searchstring");
				if (c.getCount() == 0 ) {
				} else {
					c.moveToFirst();
					searchstring = c.getString(1);
					enablealert = (c.getInt(2)>0) ? true : false;
					account = c.getInt(3);
					remote_id = c.getLong(4);
					nearbysearch = (c.getInt(5)>0) ? true : false;
					c.moveToNext();
				}
				c.close();
			}

	/**
	 * Saves a search once: a local row with a positive remote_id means it is already saved and
	 * false comes back. Otherwise the wrapper creates it on the server, and the returned remote id
	 * is stored for the wrapper's current account. True only when the local insert succeeds;
	 * insert errors are swallowed, but an exception from saveSearch reaches the caller.
	 */
	public static boolean save(TwitterApiPlus api, String searchstring, int enablealert, boolean nearbysearch) {
		boolean retval = false;
		
		SavedSearch s = new SavedSearch(searchstring);
		if (s.remote_id<=0){
			s = api.getTwitterApi().saveSearch(searchstring);
			retval = false;
			try {
				ContentValues values = new ContentValues();
				values.put("searchstring", searchstring);
				values.put("nearbysearch", nearbysearch);
				values.put("account", api.getTwitterApi().getAcount().getAccount_id());
				values.put("enablealert", enablealert );
				values.put("remote_id", s.remote_id );
				retval = db.insert(SAVEDSEARCHES_TABLE, null, values) > 0;
			} catch (Exception e){
			}
		}
		return retval;
	}

	/**
	 * Reads "query" and "id" from one JSON object; returns null when either is missing or the text
	 * is not valid JSON.
	 */
	public static SavedSearch getSavedSearch(String json) {
		Log.i("SavedSearch", json);
		SavedSearch s = new SavedSearch();
		try{
			JSONObject obj = new JSONObject(json);
			s = new SavedSearch();
			s.searchstring = obj.getString("query");
			s.remote_id = obj.getLong("id");
		} catch (JSONException e){
			e.printStackTrace();
			return null;
		}
		return s;
	}

	/**
	 * Inserts every item of a JSON array for the wrapper's current account. nearbysearch and
	 * enablealert keep their column defaults, a remote id already stored fails on the UNIQUE
	 * column, and a parse error stops at the failing item after printing it.
	 */
	public static void syncSavedSearches(TwitterApiPlus api, String json) {
		try {
			JSONArray arr = new JSONArray(json);
			for (int i=0; i<arr.length(); i++){
				JSONObject obj = arr.getJSONObject(i);
				String searchstring = obj.getString("query");
				long remote_id = obj.getLong("id");
				ContentValues values = new ContentValues();
				values.put("searchstring", searchstring);
				values.put("account", api.getTwitterApi().getAcount().getAccount_id());
				values.put("remote_id", remote_id );
				db.insert(SAVEDSEARCHES_TABLE, null, values);
			}
		} catch (JSONException e){
			e.printStackTrace();
		}
	}

	/**
	 * Switches the wrapper to the search's account, deletes the search on the server by remote_id
	 * and then removes the local rows with this string. A TwitterException from the server is
	 * ignored, so the local rows still go; the delete matches by string only, across all accounts.
	 */
	public void delete(TwitterApiPlus api){
		api.setAccountsByAccountId(account);
		try{
		api.getTwitterApi().saveSearchDelete(remote_id);
		} catch (TwitterException e){
		};
		try{
			db.delete(SAVEDSEARCHES_TABLE, "searchstring = ?", new String[] { String.valueOf(searchstring) });
		} catch (SQLException e){
		};
	}

	/**
	 * Loads the search by string first, so a string with no local row is deleted with remote_id 0
	 * and account 0.
	 */
	public static void destroySavedSearch(TwitterApiPlus api, String searchstring) {
		SavedSearch s = new SavedSearch(searchstring);
		s.delete(api);
		
	}

	}
	
	/**
	 * Opens the shared database if needed, loads the default account and builds the wrapper for
	 * it. It also overwrites the static MAX_TWEETS, so the newest instance sets the limit for all.
	 */
	public TwitterApiPlus(Context ctx, int maxtweets) {
		if (db == null || !db.isOpen()) {
			db = init(ctx);
		}
		defaultAccount = TwitterAccount.getDefaultAccount(db);
		api = new TwitterApiWrapper(defaultAccount);
		MAX_TWEETS = maxtweets;
	}

	/**
	 * Switches the wrapper to the first account with this Twitter user id; false when none matches
	 * and the wrapper keeps its account.
	 */
	public boolean setAccountByUserId(long user_id) {
		TwitterAccount acc;
		for (Iterator i = getAccounts().iterator(); i.hasNext();) {
			acc = (TwitterAccount) i.next();
			if (acc.getUser_id() == user_id) {
				getTwitterApi().setAccount(acc);
				return true;
			}
		}
		return false;
	}

	/**
	 * Despite its name it also switches the wrapper to the account found; null when no account
	 * matches.
	 */
	public TwitterAccount getAccountByUserId(long user_id) {
		TwitterAccount acc;
		for (Iterator i = getAccounts().iterator(); i.hasNext();) {
			acc = (TwitterAccount) i.next();
			if (acc.getUser_id() == user_id) {
				getTwitterApi().setAccount(acc);
				return acc;
			}
		}
		return null;
	}

	/**
	 * Exact, case-sensitive match on the user name, unlike getAccountByUserName which ignores
	 * case.
	 */
	public boolean setAccountByUserName(String user_name) {
		TwitterAccount acc;
		for (Iterator i = getAccounts().iterator(); i.hasNext();) {
			acc = (TwitterAccount) i.next();
			if (acc.getUsername().equals(user_name)) {
				getTwitterApi().setAccount(acc);
				return true;
			}
		}
		return false;
	}

	/**
	 * Position of the account in getAccounts(), or 0 when absent, which cannot be told apart from
	 * the first account.
	 */
	public int getAccountOrderIdFromAccountId(int account_id) {
		int i;

		for (i = 0; i < getAccounts().size(); i++) {
			if (getAccounts().get(i).getAccount_id() == account_id) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * id is a position in the account list, not an account id; a position past the end falls back
	 * to the first account. The result is false whatever happens.
	 */
	public boolean setAccountById(int id) {
		if (getAccounts().size() == 0) {
		} else {
			if (getAccounts().size() > id) {
				getTwitterApi().setAccount(getAccounts().get(id));
			} else {
				getTwitterApi().setAccount(getAccounts().get(0));
			}
		}
		return false;
	}

	/**
	 * Leaves defaultAccount, accounts and api null; getDefaultAccount and getTwitterApi fill them
	 * lazily from the shared db.
	 */
	public TwitterApiPlus() {
	}

	/**
	 * Prefers the account currently set on the wrapper and falls back to the default account.
	 */
	public TwitterAccount getAccount() {
		if (getTwitterApi().getAcount() != null) {
			return getTwitterApi().getAcount();
		}
		return getDefaultAccount();
	}

	public TwitterAccount getDefaultAccount() {
		if (defaultAccount == null) {
			return reloadDefaultAccount();
		} else {
			return defaultAccount;
		}
	}

	/**
	 * Rereads the default account from the database, replacing the cached one.
	 */
	public TwitterAccount reloadDefaultAccount() {
		defaultAccount = TwitterAccount.getDefaultAccount(db);
		return defaultAccount;
	}

	/**
	 * The list is reloaded only when the cache is null or empty, but the default account is reread
	 * on every call, so each call costs at least one query.
	 */
	public ArrayList<TwitterAccount> getAccounts() {
		if (accounts == null || accounts.size() == 0) {
			accounts = TwitterAccount.getAccounts(db);
		}
		defaultAccount = TwitterAccount.getDefaultAccount(db);
		return accounts;
	}

	/**
	 * Joins "name@apiurl" for each account with commas and drops the trailing comma: accounts bob
	 * and amy give "bob@u1,amy@u2"; an empty list gives "".
	 */
	public static String getUserNames(ArrayList<TwitterAccount> accounts) {
		String user_ids = "";
		try {
			for (Iterator<TwitterAccount> iterator = accounts.iterator(); iterator
					.hasNext();) {
				TwitterAccount u = iterator.next();
				user_ids += u.getUsername() + "@" + u.getApiUrl() + ",";
			}
			if (user_ids.length() > 0) {
				user_ids = user_ids.substring(0, user_ids.length() - 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return user_ids;
	}

	/**
	 * Forces a reload even when the cache is filled, for example after accounts were added or
	 * removed.
	 */
	public void reloadAccounts() {
		accounts = TwitterAccount.getAccounts(db);		
	}

	/**
	 * Counts follower rows of all accounts together.
	 */
	public int dbFollowersCount() {
		Cursor c = db.rawQuery("select count(_id) from  " + FOLLOWERS_TABLE, null);
		c.moveToFirst();
		int followerscount = c.getInt(0);
		c.close();
		return followerscount;
	}

	/**
	 * Search strings of all accounts sorted alphabetically; on an SQLException the rows read so
	 * far are returned.
	 */
	public ArrayList<CharSequence> listSavedSearch() {
		ArrayList<CharSequence> savedSearches = new ArrayList<CharSequence>();

	try {
			Cursor c = db.query(SAVEDSEARCHES_TABLE, new String[] { "id", "searchstring",
					"enablealert", "account ", "remote_id" }, "", null, null, null, "searchstring");
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				CharSequence name = c.getString(1);
				savedSearches.add(name);
				c.moveToNext();
			}
			c.close();
			return savedSearches;
		} catch (SQLException e) {
			Log.e(TAG, "TwitterApiPlus.listSavedSearch" + e.toString());
		}
		return savedSearches;

	}

	/**
	 * Wraps each non-empty saved search in a placeholder Tweet so it can be shown in a tweet list:
	 * ids count 0, 1, 2 and the source is "savedsearches".
	 */
	public List<Tweet> getSavedSearches() {
		List<Tweet> tweetlist = new ArrayList<TwitterApiWrapper.Tweet>();
		int i = 0;
		for (Iterator iterator = listSavedSearch().iterator(); iterator
				.hasNext();) {
			String item = (String) iterator.next();
			if (item.length() > 0) {
				Tweet t = new Tweet(i++, -1, // id, sender_id
						item, // text
						new Date().getTime() / 1000, // created at
						true, // public
						"savedsearches", // source
						false, // favorite
						"user_name", "user_screenname", // user_screenname
						"user_avatar", // user_avatar
						"reply_user", // reply_user
						-1, // account_id 
						false, // read
						0, // retweet
						"", // retweet username
						0, // latitude
						0, // longitude
						0L, // in_reply_to_status_id
						false);
				tweetlist.add(t);
			}
		}
		return tweetlist;
	}

	/**
	 * Copies into an array of the same order and size; an empty list gives an empty array.
	 */
	public static CharSequence[] arrayList2charsequence(
			ArrayList<CharSequence> arr) {
		CharSequence[] out = new CharSequence[arr.size()];
		for (int i = 0; i < arr.size(); i++) {
			out[i] = arr.get(i);
		}
		return out;
	}

	/**
	 * Looks at the messages table only, and counts soft-deleted rows as existing.
	 */
	public boolean status_exists(long id) {
		Cursor c = db.rawQuery("select message from " + MESSAGES_TABLE +
				" where id=" + id, null);
		boolean exists = false;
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
	 * For each account keeps the 251 newest mentions and the 251 newest timeline tweets. LIMIT
	 * 250,1 fetches the id at offset 250, the 251st newest, and only lower ids are deleted: with
	 * 300 mentions 49 go. An account with 251 or fewer rows of a kind has no such row and is left
	 * alone.
	 */
	public void cleanupdb() {
		TwitterAccount acc;
		try {
			for (int i = 0; i < this.getAccounts().size(); i++) {
				acc = this.getAccounts().get(i);
				Cursor c = db
						.rawQuery(
								"select id from "
								+ MESSAGES_TABLE
								+ " where is_mention=1 and account="
								+ acc.getAccount_id() + "  order by id desc LIMIT 250,1",
								null);// order
								// new
								// above
								// old
								if (c.moveToFirst()) {
									long number = c.getLong(0);
									locksafeExecSQL(db,"delete from "
											+ MESSAGES_TABLE + " where is_mention=1 and account="
											+ acc.getAccount_id() + " and  id< "
											+ number);
								}
								c.close();
								c = db.rawQuery("select id from " + MESSAGES_TABLE +
										" where is_mention=0 and account="
										+ acc.getAccount_id() + "  order by id desc LIMIT 250,1",
										null);// order
										// new
										// above
										// old
										if (c.moveToFirst()) {
											long number = c.getLong(0);
											locksafeExecSQL(db,"delete from "
													+ MESSAGES_TABLE + " where is_mention=0 and account="
													+ acc.getAccount_id() + " and  id< "
													+ number);
										}
										c.close();
			}
		} catch (Exception e) {
			Log.i("CLEANUPThread", "Error while cleaning up db " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the newest max tweets and the newest max mentions of each account.
	 */
	public void cleanupdb(int max) {
		for (TwitterAccount acc : getAccounts()) {
			for (int mention = 0; mention < 2; mention++) {
				Cursor c = db.rawQuery("select id from " + MESSAGES_TABLE + " where is_mention=? and account=? order by id desc limit 1 offset ?",
						new String[] { String.valueOf(mention), String.valueOf(acc.getAccount_id()), String.valueOf(max) });
				if (c.moveToFirst()) {
					locksafeExecSQL(db, "delete from " + MESSAGES_TABLE + " where is_mention=? and account=? and id<?",
							new Object[] { mention, acc.getAccount_id(), c.getLong(0) });
				}
				c.close();
			}
		}
	}

	/**
	 * Deletes the whole database file, then init opens and rebuilds the schema if the shared
	 * handle is null or closed. Errors are logged, not thrown.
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
	 * Asks a version-check service about this build, passing the version and product name from
	 * resources, and returns the answer with "v" in front.
	 */
	public String check_for_update(Context ctx) {
		String page;
		Map<String, String> vars = TwitterApiWrapper.asMap("v", ctx.getText(R.string.version_info),
				"p", ctx.getText(R.string.product_name));
		page = getTwitterApi().apiGet("http://api.versioncheck.example/v/", vars, false);
		page = "v" + page;
		return page;
	}


	/**
	 * Asks the GeoNames web service for up to five populated places near the point and returns
	 * "name, country" of the first. An empty result makes getJSONObject(0) throw JSONException.
	 */
	public String getNearestPlaceName(Double latitude, Double longitude) throws JSONException {
		String geonameurl = "http://ws.geonames.org/findNearbyJSON" +
				"?featureClass=P&featureCode=PPLA&featureCode=PPL&featureCode=PPLC" +
				"&lat=" + latitude +
				"&lng=" + longitude +
				"&maxRows=5";
		String json = getTwitterApi().apiGet(geonameurl, null, false);
		JSONObject obj = new JSONObject(json).getJSONArray("geonames").getJSONObject(0);
		return obj.getString("name") + ", " + obj.getString("countryName");
	}

	/**
	 * Returns "street1 & street2, place, admin code" of the nearest intersection from GeoNames; a
	 * reply without an intersection object throws JSONException.
	 */
	public String getNearestIntersection(Double latitude, Double longitude) throws JSONException {
		String geonameurl = "http://ws.geonames.org/findNearestIntersectionJSON" +
				"?lat=" + latitude +
				"&lng=" + longitude;
		String json = getTwitterApi().apiGet(geonameurl, null, false);
		JSONObject obj = new JSONObject(json).getJSONObject("intersection");
		return obj.getString("street1") + " & " + obj.getString("street2") +
			", " + obj.getString("placename") + ", " + obj.getString("adminCode1");
	}


	/**
	 * date is in milliseconds. Under an hour: 1 gives "1min", 30 gives "30mins". Under a day the
	 * hours are integer-divided: 90 minutes gives "1hr", 150 gives "2hrs". From a day on the
	 * dd-MMM date is shown. A future date gives a negative count, which is below 2 and takes
	 * "min".
	 */
	public static String getCreatedAsDistanceShort(long date) {
		long diff_in_mins = (System.currentTimeMillis() - date) / (60000);
		if (diff_in_mins < 60) {
			if (diff_in_mins < 2) {
				return diff_in_mins + min_ago_short;
			} else {
				return diff_in_mins + mins_ago_short;
			}
		} else {
			if (diff_in_mins < 60 * 24) {
				// Below 119 minutes the count is 1 and takes the singular; at exactly 119 the
				// count is still 1 but the plural suffix is used.
				if (diff_in_mins < 60 * 2 - 1) {
					// Long.toString uses base 10 when the radix is below 2, so this prints the
					// whole hours in decimal.
					return Long.toString(diff_in_mins / 60, 1) + hr_ago_short;
				} else {
					return Long.toString(diff_in_mins / 60, 1) + hrs_ago_short;
				}
			} else {
				SimpleDateFormat formatter = new SimpleDateFormat(date_format_short);
				return formatter.format(date);
			}
		}
	}

	/**
	 * Same steps as the short form with the longer suffixes: 30 minutes gives "30mins ago", 150
	 * gives "2hrs ago", older than a day gives dd-MMM-yyyy.
	 */
	public static String getCreatedAsDistance(long date) {
		long diff_in_mins = (System.currentTimeMillis() - date) / (60000);
		if (diff_in_mins < 60) {
			if (diff_in_mins < 2) {
				return diff_in_mins + min_ago;
			} else {
				return diff_in_mins + mins_ago;
			}
		} else {
			if (diff_in_mins < 60 * 24) {
				if (diff_in_mins < 60 * 2 - 1) {
					return Long.toString(diff_in_mins / 60, 1) + hr_ago;
				} else {
					return Long.toString(diff_in_mins / 60, 1) + hrs_ago;
				}
			} else {
				SimpleDateFormat formatter = new SimpleDateFormat(date_format);
				return formatter.format(date);
			}
		}
	}

	public static String getUrlRegex() {
		return regex;
	}

	/**
	 * True when the user id has a row in the followers table; UpdateFollowers stores followers and
	 * friends there together, so either relation makes it true.
	 */
	public boolean isFollowing(long id){
		Cursor c = db.rawQuery("select * from " + FOLLOWERS_TABLE +
				" where _id=" + id, null);
		if (c.getCount()>0) {
			c.close();
			return true;
		} else {
			c.close();
			return false;
		}
	}
	/**
	 * Delegates to the wrapper's current account; nothing is stored.
	 */
	public List<DirectMessage> getRecentDirectMessages()
	throws TwitterException {
		return getTwitterApi().getDirectMessages();
	}

	public List<DirectMessage> getDirectMessages(Date since)
	throws TwitterException {
		return getTwitterApi().getDirectMessages(since);
	}
	
	/**
	 * Received, non-deleted messages of all accounts, newest id first. created_at is stored in
	 * seconds and multiplied by 1000 for the object; readflag1 and is_outbox are true only when
	 * exactly 1.
	 */
	public ArrayList<DirectMessage> DBgetDirectMessages(){
		ArrayList<DirectMessage> messages = new ArrayList<DirectMessage>();
		try {
			Cursor c = db.query(DMMESSAGES_TABLE, new String[] { "id", "sender_id",
					"message", "created_at", "is_outbox", "user_name",
					"user_screenname", "user_avatar", "account", "readflag1",
					"recipient_userscreenname", "recipient_id",
					"recipient_username", "recipient_avatar" },
					"is_outbox=0 and deleted=0", null, null, null,
					"id desc");
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				DirectMessage message = new DirectMessage(c.getLong(0), c
						.getString(2), c.getLong(3) * 1000, c.getString(5), c
						.getString(6), c.getString(7), c.getInt(1), c.getInt(8),
						(c.getInt(9) == 1) ? true : false, (c.getInt(4) == 1) ? true
								: false, c.getString(10), c.getLong(11), c
								.getString(12), c.getString(13));
				messages.add(message);
				c.moveToNext();
			}
			c.close();
			return messages;
		} catch (SQLException e) {
			Log.e("Twidroyd", e.toString());
		}
		return messages;
	}

	/**
	 * Same row mapping as DBgetDirectMessages for one received message; null when it is absent,
	 * sent, deleted, or the query fails.
	 */
	public DirectMessage getDirectMessage(long id){
		try {
			Cursor c = db.query(DMMESSAGES_TABLE, new String[] { "id", "sender_id",
					"message", "created_at", "is_outbox", "user_name",
					"user_screenname", "user_avatar", "account", "readflag1",
					"recipient_userscreenname", "recipient_id",
					"recipient_username", "recipient_avatar" },
					"is_outbox=0 and deleted=0 and id=" + id, null, null, null,
					"id desc");
			DirectMessage message = null;
			if (c.moveToFirst()) {
				Log.i(TAG, "found message:  " + id );
				message = new DirectMessage(c.getLong(0), c
						.getString(2), c.getLong(3) * 1000, c.getString(5), c
						.getString(6), c.getString(7), c.getInt(1), c.getInt(8),
						(c.getInt(9) == 1) ? true : false, (c.getInt(4) == 1) ? true
								: false, c.getString(10), c.getLong(11), c
								.getString(12), c.getString(13));
			} else {
				Log.i(TAG, "Direct Message not found in database");
			}
			c.close();
			return message;
		} catch (SQLException e) {
			Log.e("Twidroyd::getDirectMessage", e.toString());
		}
		return null;
	}

	/**
	 * Both directions of a conversation: rows where the user is sender or recipient, sent ones
	 * included, newest first. recipient_avatar is selected twice but only index 13 is read.
	 */
	public ArrayList<DirectMessage> DBgetDirectMessagesThread(
			long user_id) {
		ArrayList<DirectMessage> messages = new ArrayList<DirectMessage>();
		try {
			Cursor c = db.query(DMMESSAGES_TABLE, new String[] { "id", "sender_id",
					"message", "created_at", "is_outbox", "user_name",
					"user_screenname", "user_avatar", "account", "readflag1",
					"recipient_userscreenname", "recipient_id",
					"recipient_username", "recipient_avatar",
					"recipient_avatar" }, "(sender_id=" + user_id
					+ " or recipient_id=" + user_id + ") and deleted=0", null, null,
					null, "id desc");
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				DirectMessage message = new DirectMessage(c.getLong(0), c
						.getString(2), c.getLong(3) * 1000, c.getString(5), c
						.getString(6), c.getString(7), c.getInt(1), c.getInt(8),
						(c.getInt(9) == 1) ? true : false, (c.getInt(4) == 1) ? true
								: false, c.getString(10), c.getLong(11), c
								.getString(12), c.getString(13));
				messages.add(message);
				c.moveToNext();
			}
			c.close();
			return messages;
		} catch (SQLException e) {
			Log.e("Twidroyd", e.toString());
		}
		return messages;
	}

	/**
	 * Received, non-deleted messages of one account, newest first; an SQLException returns the
	 * rows gathered so far.
	 */
	public ArrayList<DirectMessage> DBgetDirectMessages(int account_id)
	{
		ArrayList<DirectMessage> messages = new ArrayList<DirectMessage>();
		try
		{
			Cursor c = db.query(DMMESSAGES_TABLE, new String[] { "id", "sender_id",
					"message", "created_at", "is_outbox", "user_name",
					"user_screenname", "user_avatar", "account", "readflag1",
					"recipient_userscreenname", "recipient_id",
					"recipient_username", "recipient_avatar" },
					"is_outbox=0 and deleted=0 and account=" + account_id, null, null, null,
					"id desc");
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i)
			{
				DirectMessage message = new DirectMessage(c.getLong(0), c
						.getString(2), c.getLong(3) * 1000, c.getString(5), c
						.getString(6), c.getString(7), c.getInt(1), c.getInt(8),
						(c.getInt(9) == 1) ? true : false, (c.getInt(4) == 1) ? true
								: false, c.getString(10), c.getLong(11), c
								.getString(12), c.getString(13));
				messages.add(message);
				c.moveToNext();
			}
			c.close();
		}
		catch (SQLException e)
		{
			Log.e(TAG, e.toString());
		}
		return messages;
	}
	
	/**
	 * Every non-deleted message, sent and received, of all accounts.
	 */
	public ArrayList<DirectMessage> DBgetAllDirectMessages()
	{
		ArrayList<DirectMessage> messages = new ArrayList<DirectMessage>();
		try
		{
			Cursor c = db.query(DMMESSAGES_TABLE, new String[] { "id", "sender_id",
					"message", "created_at", "is_outbox", "user_name",
					"user_screenname", "user_avatar", "account", "readflag1",
					"recipient_userscreenname", "recipient_id",
					"recipient_username", "recipient_avatar" },
					"deleted=0", null, null, null,
					"id desc");
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i)
			{
				DirectMessage message = new DirectMessage(c.getLong(0), c
						.getString(2), c.getLong(3) * 1000, c.getString(5), c
						.getString(6), c.getString(7), c.getInt(1), c.getInt(8),
						(c.getInt(9) == 1) ? true : false, (c.getInt(4) == 1) ? true
								: false, c.getString(10), c.getLong(11), c
								.getString(12), c.getString(13));
				messages.add(message);
				c.moveToNext();
			}
			c.close();
		}
		catch (SQLException e)
		{
			Log.e(TAG, e.toString());
		}
		return messages;
	}

	/**
	 * Finds where a timeline jump should start so a few older tweets show below the target. It
	 * takes up to 8 non-deleted tweets with a lower id, newest created_at first, and returns the
	 * last, the oldest of them. With 20 older tweets that is the 8th; with 3 it is the 3rd; with
	 * none it is 0, which makes DBgetTimeline's id>=0 condition match every row.
	 */
	public long getAdjustedTweetIdForScrollView(int account_id, long jump_to_tweet_id){
		String accountQuery;
		if (account_id > 0){
			accountQuery = " and account=" + account_id;
		} else {accountQuery = "";}
		
    	Cursor c=db.rawQuery("select id from " + MESSAGES_TABLE +
    			" where deleted=0 and id<" + jump_to_tweet_id + accountQuery +
    			" order by created_at desc limit 8", null);
    	if (c.getCount() == 0) {
    		c.close();
    		return 0;
    	} else {
    		c.moveToLast();
    		long adjustedId = c.getLong(0);
    		c.close();
    		return adjustedId;
    	}
	}
	public ArrayList<Tweet> DBgetTimeline(int account_id, long jump_to_tweet_id, int filterlinks) {
		String accountQuery = "";
		if (filterlinks==1){
			accountQuery += " and is_mention=0 and message LIKE '%http://%' ";
		}
		if (filterlinks==2){
			accountQuery += " and is_mention=0 and message NOT LIKE '%http://%' ";
		}
		if (filterlinks==3){
			accountQuery += " and is_mention=0 ";
		}
		if (account_id > 0){
			accountQuery += " and account=" + account_id;
		}
		ArrayList<Tweet> messages = new ArrayList<Tweet>();
		try {
            Cursor c;
            if (jump_to_tweet_id>0) {
            	long adjustedTweetIdForScrollView = getAdjustedTweetIdForScrollView(account_id, jump_to_tweet_id);
            	c = db.query(MESSAGES_TABLE, new String[] { "id", "sender_id",
						"message", "created_at", "is_public", "tsource", "favorite",
						"user_name", "user_screenname", "user_avatar",
						"reply_user", "account", "readflag1",
						"retweeted_status_id", "retweeted_username",
						"latitude", "longitude", "in_reply_to_status_id",
						"is_mention" }, "deleted=0" 
						+ " and id>=" + adjustedTweetIdForScrollView
						+ accountQuery, null, null, null, "created_at desc", null);
            } else {
            	c = db.query(MESSAGES_TABLE, new String[] { "id", "sender_id",
        			"message", "created_at", "is_public", "tsource", "favorite",
        			"user_name", "user_screenname", "user_avatar",
        			"reply_user", "account", "readflag1",
        			"retweeted_status_id", "retweeted_username",
        			"latitude", "longitude", "in_reply_to_status_id",
        			"is_mention" }, "deleted=0 " + accountQuery, null, null, null,
        			"created_at desc", new Integer(MAX_TWEETS).toString());
            }
            int numRows = c.getCount();
            c.moveToFirst();
            for (int i = 0; i < numRows; ++i) {
            	Tweet message = new Tweet(c.getLong(0), c.getInt(1), c
            			.getString(2), c.getLong(3) * 1000, (c.getInt(4) != 0), c
            			.getString(5), (c.getInt(6) > 0) ? true : false, c
            			.getString(7), c.getString(8), c.getString(9), c
            			.getString(10), c.getInt(11), (c.getInt(12) == 1) ? true
            					: false, c.getLong(13), c.getString(14), c
            					.getFloat(15), c.getFloat(16), c.getLong(17), c
            					.getInt(18) > 0);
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
	 * Public mentions of all accounts, newest first, capped at MAX_TWEETS.
	 */
	public ArrayList<Tweet> DBMentions() {
		ArrayList<Tweet> messages = new ArrayList<Tweet>();
		try {
			Cursor c = db.query(MESSAGES_TABLE, new String[] { "id", "sender_id",
					"message", "created_at", "is_public", "tsource", "favorite",
					"user_name", "user_screenname", "user_avatar", "reply_user",
					"account", "readflag1", "retweeted_status_id",
					"retweeted_username", "latitude", "longitude",
					"in_reply_to_status_id", "is_mention" },
					"is_public=1 and deleted=0 and is_mention=1", null, null, null,
					"created_at desc", new Integer(MAX_TWEETS).toString());
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				Tweet message = new Tweet(c.getLong(0), c.getInt(1), c.getString(2), c.getLong(3)*1000, 
						(c.getInt(4)!=0), c.getString(5), (c.getInt(6)>0)?true:false, 
								c.getString(7), c.getString(8), c.getString(9), c.getString(10), c.getInt(11), (c.getInt(12)==1)?true:false, 
										c.getLong(13), c.getString(14), c.getFloat(15), c.getFloat(16), c.getLong(17), c.getInt(18)>0);
				messages.add(message);
				c.moveToNext();
			}
			c.close();
			return messages;
		} catch (SQLException e) {
			Log.e("Twidroyd Replies Error", e.toString());
		}
		return messages;
	}

	/**
	 * Mentions of one account, public or not, newest first, capped at MAX_TWEETS.
	 */
	public ArrayList<Tweet> DBMentions(int account_id) {
		ArrayList<Tweet> messages = new ArrayList<Tweet>();
		try {
			Cursor c = db.query(MESSAGES_TABLE, new String[] { "id", "sender_id",
					"message", "created_at", "is_public", "tsource", "favorite",
					"user_name", "user_screenname", "user_avatar", "reply_user",
					"account", "readflag1", "retweeted_status_id",
					"retweeted_username", "latitude", "longitude",
					"in_reply_to_status_id", "is_mention"
			},
			"deleted=0 and account=" + account_id + " and  is_mention=1", null, null, null,
			"created_at desc", new Integer(MAX_TWEETS).toString());
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				Tweet message = new Tweet(c.getLong(0), c.getInt(1), c.getString(2), 
						c.getLong(3)*1000, (c.getInt(4)!=0), c.getString(5), 
						(c.getInt(6)>0)?true:false, c.getString(7), 
						c.getString(8), c.getString(9), c.getString(10), 
						c.getInt(11), 
						(c.getInt(12)==1)?true:false, 
								c.getLong(13), 
								c.getString(14), 
								c.getFloat(15), 
								c.getFloat(16), 
								c.getLong(17), 
								c.getInt(18)>0);
				messages.add(message);
				c.moveToNext();
			}
			c.close();
			return messages;
		} catch (SQLException e) {
			Log.e("Twidroyd Replies Error", e.toString());
		}
		return messages;
	}

	/**
	 * The 50 newest non-deleted tweets replying to the given user id, mentions and timeline alike.
	 */
	public ArrayList<Tweet> DBRepliesThreaded(int user_id)
	{
		ArrayList<Tweet> messages = new ArrayList<Tweet>();
		try
		{
			Cursor c = db.query(MESSAGES_TABLE, new String[] { "id", "sender_id",
					"message", "created_at", "is_public", "tsource", "favorite",
					"user_name", "user_screenname", "user_avatar", "reply_user",
					"account", "readflag1", "retweeted_status_id",
					"retweeted_username", "latitude", "longitude",
					"in_reply_to_status_id", "is_mention" }, "deleted=0 and in_reply_to_user_id=" + user_id, null, null, null,
					"created_at desc", "50");
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i)
			{
				Tweet message = new Tweet(c.getLong(0), c.getInt(1), c.getString(2), c.getLong(3)*1000, (c.getInt(4)!=0), c.getString(5), (c.getInt(6)>0)?true:false, c.getString(7), c.getString(8), c.getString(9), c.getString(10), c.getInt(11), (c.getInt(12)==1)?true:false, c.getLong(13), c.getString(14), c.getFloat(15), c.getFloat(16), c.getLong(17), c.getInt(18)>0);
				messages.add(message);
				c.moveToNext();
			}
			c.close();
			return messages;
		} 
		catch (SQLException e)
		{
			Log.e("Twidroyd", e.toString());
		}
		return messages;
	}

	/**
	 * Favorited tweets of every account, newest first, with no row limit.
	 */
	public ArrayList<Tweet> DBgetFavorites() {
		ArrayList<Tweet> messages = new ArrayList<Tweet>();
		try {
			Cursor c = db.query(MESSAGES_TABLE, new String[] { "id", "sender_id",
					"message", "created_at", "is_public", "tsource", "favorite",
					"user_name", "user_screenname", "user_avatar", "reply_user",
					"account", "readflag1", "retweeted_status_id",
					"retweeted_username", "latitude", "longitude",
					"in_reply_to_status_id", "is_mention" },
					"deleted=0 and favorite=1", null, null, null, "created_at desc");
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				Tweet message = new Tweet(c.getLong(0), c.getInt(1), c
						.getString(2), c.getLong(3) * 1000, (c.getInt(4) != 0), c
						.getString(5), (c.getInt(6) > 0) ? true : false, c
						.getString(7), c.getString(8), c.getString(9), c
						.getString(10), c.getInt(11), (c.getInt(12) == 1) ? true
								: false, c.getLong(13), c.getString(14), c
								.getFloat(15), c.getFloat(16), c.getLong(17), c
								.getInt(18) > 0);
				messages.add(message);
				c.moveToNext();
			}
			c.close();
			return messages;
		} catch (SQLException e) {
			Log.e("Twidroyd", e.toString());
		}
		return messages;
	}

	public ArrayList<Tweet> DBgetFavorites(int account_id) {
		ArrayList<Tweet> messages = new ArrayList<Tweet>();
		try {
			Cursor c = db.query(MESSAGES_TABLE, new String[] { "id", "sender_id",
					"message", "created_at", "is_public", "tsource", "favorite",
					"user_name", "user_screenname", "user_avatar", "reply_user",
					"account", "readflag1", "retweeted_status_id",
					"retweeted_username", "latitude", "longitude",
					"in_reply_to_status_id", "is_mention" },
					"deleted=0 and favorite=1 and account=" + account_id, null, null, null,
					"created_at desc");
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				Tweet message = new Tweet(c.getLong(0), c.getInt(1), c
						.getString(2), c.getLong(3) * 1000, (c.getInt(4) != 0), c
						.getString(5), (c.getInt(6) > 0) ? true : false, c
						.getString(7), c.getString(8), c.getString(9), c
						.getString(10), c.getInt(11), (c.getInt(12) == 1) ? true
								: false, c.getLong(13), c.getString(14), c
								.getFloat(15), c.getFloat(16), c.getLong(17), c
								.getInt(18) > 0);
				messages.add(message);
				c.moveToNext();
			}
			c.close();
			return messages;
		} catch (SQLException e) {
			Log.e("Twidroyd", e.toString());
		}
		return messages;
	}

	/**
	 * Fetches received messages newer than the id watermark, or the recent ones when there is
	 * none, and stores each. A message is returned only if it was newly stored and was created
	 * within the hour before notify_watermark; older new ones are stored without being returned.
	 * Example: with notify_watermark at now, a message 30 minutes old is returned and one 2 hours
	 * old is only stored.
	 */
	private List<DirectMessage> UpdateDirectMessages(long watermark, long notify_watermark) {
		DirectMessage nMessage;
		List<DirectMessage> messages;
		List<DirectMessage> newMessages = new ArrayList<DirectMessage>(10);
		if (getTwitterApi() != null) {
			if (watermark > 0) {
				messages = getTwitterApi().getDirectMessages(watermark);
			}
			else {
				messages = getTwitterApi().getRecentDirectMessages();
			}

			for (Iterator i = messages.iterator(); i.hasNext();) {
				nMessage = (DirectMessage) i.next();
				// One hour in milliseconds before the notify watermark, the cut-off for notifying.
				long now = notify_watermark - 3600000; 
				try {
					if (insertMessage(nMessage, 0) && nMessage.getCreatedAt()>now) {
						newMessages.add(nMessage);
					} else {
						Log.i(TAG, "discard old dm");
					}
				} catch (Exception e) {
					Log.i(TAG,
							"Message not added to database - already exists - notify watermark " +
							notify_watermark + 
							" id watermark: " + 
							watermark
					);
				}
			}

		}
		return newMessages;
	}

	/**
	 * Stores sent messages with is_outbox 1 and returns those newly stored. The caller passes the
	 * same watermark as for received messages, because getDirectMessageWaterMark covers both
	 * directions.
	 */
	private List<DirectMessage> UpdateDirectMessagesSent(long watermark) {
		DirectMessage nMessage;
		List<DirectMessage> messages;
		List<DirectMessage> newMessages = new ArrayList<DirectMessage>(10);
		if (getTwitterApi() != null) {
			if (watermark > 0) {
				messages = getTwitterApi().getDirectMessagesSent(watermark);
			} else {
				messages = getTwitterApi().getDirectMessagesSent(0);
			}
			for (Iterator i = messages.iterator(); i.hasNext();) {
				nMessage = (DirectMessage) i.next();
				if (insertMessage(nMessage, 1)){
					newMessages.add(nMessage);
				}
			}
		}
		return newMessages;
	}

	/**
	 * Fetches mentions newer than the watermark, skipping those sent by the account itself, and
	 * stores them with is_mention 1. With dismiss_own_tweets, a new mention whose author is any of
	 * this app's accounts is stored but not returned: allnames ",bob,amy" plus "," is searched for
	 * ",amy,", which matches whole names only and is case-sensitive.
	 */
	private List<Tweet> updateMentions(boolean dismiss_own_tweets,long userId, long watermark, String allnames) {
		List<Tweet> messages;
		List<Tweet> newMessages = new ArrayList<Tweet>(10);
		if (getTwitterApi() != null) {
			int new_messages = 0;
			Tweet nstatus;
			if (watermark > 0L) {
				messages = getTwitterApi().getMentions(watermark);
			} else {
				messages = getTwitterApi().getMentions();
			}
			long user_id = getTwitterApi().getAcount().getUser_id();
			for (Iterator iterator = messages.iterator(); iterator.hasNext();) {
				nstatus = (Tweet) iterator.next();
				if (nstatus.sender_id == user_id) {
					continue;
				}
				if (insertTweet(nstatus, 1)>0) {
					if (dismiss_own_tweets){
						try{
							if (!(allnames + ",").contains("," + nstatus.user_screenname + ",")){
								newMessages.add(nstatus);
								new_messages++;
							}
						} catch (NullPointerException e){
						}
					} else {
						new_messages++;
						newMessages.add(nstatus); 
					}
				}
			}

		}
		return newMessages;
	}

	/**
	 * Fetches one favorites page (page 0 means the default first page). Tweets not stored yet are
	 * inserted; known ones get favorite=1. It returns the whole fetched page, new or not, and
	 * updateAllFavorites uses its size to decide whether to read the next page.
	 */
	public List<Tweet> UpdateFavorites(int page_id)
	{
		List<Tweet> messages = new ArrayList<Tweet>(0);
		if (getTwitterApi() != null) {
			int new_messages = 0;
			Tweet nstatus;
			if (page_id > 0) {
				messages = getTwitterApi().getFavorites(page_id);
			} else {
				messages = getTwitterApi().getFavorites();
			}
			for	(Iterator iterator = messages.iterator(); iterator.hasNext();) {
				nstatus = (Tweet) iterator.next();
				if (insertTweet(nstatus, 0)>0) {
					new_messages++;
				} else {
					locksafeExecSQL(db,"update " + MESSAGES_TABLE + 
							" set favorite=1 where id=" + nstatus.getId());
				}
			}

		}
		return messages;
	}

	/**
	 * Highest stored id of the account's non-deleted timeline tweets, used as the since-id for the
	 * next fetch. An aggregate query returns one row even for an empty table; max(created_at) is
	 * selected but not read.
	 */
	public long getWaterMark(TwitterAccount account) {
		Cursor c = db.rawQuery("select max(id),max(created_at) from " +
				MESSAGES_TABLE + " where is_mention=0 and deleted=0 and account="
				+ account.getAccount_id(), null);
		if (c.getCount() == 0) {
			c.close();
			return 0;
		} else {
			c.moveToFirst();
			long watermark = c.getLong(0);
			c.close();
			return watermark;
		}
	}

	/**
	 * Id of the newest non-deleted mention of the account, or 0 when it has none.
	 */
	public long getMentionsWaterMark(TwitterAccount account) {

		Cursor c = db.rawQuery("select id,created_at from " +
				MESSAGES_TABLE + " where account=" + account.getAccount_id()
				+ " and deleted=0 and is_mention=1 order by id desc LIMIT 1", null);
		if (c.getCount() == 0) {
			c.close();
			return 0;
		} else {
			c.moveToFirst();
			long watermark = c.getLong(0);
			c.close();
			return watermark;
		}
	}

	/**
	 * Highest direct message id of the account, received and sent together, and deleted rows
	 * included.
	 */
	public long getDirectMessageWaterMark(TwitterAccount account) {
		Cursor c = db.rawQuery("select max(id) from " + DMMESSAGES_TABLE +
				" where account=" + account.getAccount_id(), null);
		c.moveToFirst();
		if (c.getCount() == 0) {
			c.close();
			return 0;
		} else {
			c.moveToFirst();
			long watermark = c.getLong(0);
			c.close();
			return watermark;
		}
	}

	/**
	 * Fetches the account's user timeline: MAX_TWEETS tweets newer than the watermark, or
	 * MAX__FIRST_FETCH_TWEETS when nothing is stored yet. A NullPointerException during the fetch
	 * returns an empty list. Each tweet is stored with is_mention 0 and the newly stored ones are
	 * returned, filtered by the account names as in updateMentions.
	 */
	private List<Tweet> UpdateMessages(boolean dismiss_own_tweets, long userId, long watermark, String allnames) {
		List<Tweet> messages;
		List<Tweet> newMessages = new ArrayList<Tweet>(10);
		if (getTwitterApi() != null) {
			int newTweets = 0;
			try {
				if (watermark > 0) {
					messages = getTwitterApi().getUserTimeline(
							getAccount().getUsername(), MAX_TWEETS, watermark);
				} else {
					messages = getTwitterApi().getUserTimeline(
							getAccount().getUsername(), MAX__FIRST_FETCH_TWEETS, 0
					);
				}
			} catch (NullPointerException e){
				return newMessages;
			}
			for (Iterator iterator = messages.iterator(); iterator.hasNext();) {
				Tweet nstatus = (Tweet) iterator.next();
				if (insertTweet(nstatus, 0)>0) {
					if (dismiss_own_tweets){
						try{
							if (!(allnames + ",").contains("," + nstatus.user_screenname + ",")){
								newMessages.add(nstatus);
								newTweets++;
							}
						} catch (NullPointerException e){
						}
					} else {
						newTweets++;
						newMessages.add(nstatus); 
					}
				}
				}
		}
			return newMessages;
		}

		/*
		 * Marks all stored followers dirty, refreshes followers and friends of
		 * every account and then deletes the entries that are still dirty.
		 */
		public boolean UpdateFollowers(Handler mHandler,
				CharSequence labelText)
		throws TwitterException
		{
			// Ids of every follower row, all accounts together, read after the rows were marked
			// dirty; each fetched user is updated when listed here and inserted otherwise.
			ArrayList<Long> idlist = new ArrayList<Long>(40);
			int page = 0;
			// Everything starts dirty; updateFollower and insertFollower clear the flag, and
			// whatever is still dirty at the end is deleted.
			locksafeExecSQL(db,"update " + FOLLOWERS_TABLE + " set dirty=1;");
			List<User> dbfollowers = DBgetFollowers();
			Iterator itr = dbfollowers.iterator();
			while (itr.hasNext()) {
				User u = (User) itr.next();
				idlist.add(u.getId());
			}
			for (int i = 0; i < getAccounts().size(); i++) {
				TwitterAccount acc;
				acc = getAccounts().get(i);
				getTwitterApi().setAccount(acc);
				page = 0;
				try{
					do {
						// Reads followers page by page from page 0; a page of exactly 100 users
						// means another page may follow.
						List<User> followers = getTwitterApi().getFollowers(page, new Long(api.getUserId()).toString());
						for (Iterator iterator = followers.iterator(); iterator.hasNext();) {
							try{
								User u = (User) iterator.next();
								if (in_array(idlist, u.getId())) {
									updateFollower(u, acc.getAccount_id());
								} else {
									insertFollower(u, acc.getAccount_id());
								}
							}catch (Exception e){}
						}
						page++;
						if (mHandler!=null){
							Message msg = new Message();
							// Progress message for the handler: arg1 is the number of pages read
							// so far and obj is the label followed by the page number.
							msg.what = 18888; 
							msg.arg1 = page;
							msg.obj = labelText + " " + page;
							mHandler.sendMessage(msg);
						}
						if (followers.size() != 100) {
							break;
						}
					} while (true);
					int friendpage = 0;
					do {
						// friendpage++ sends 0 first and then counts on, so friendpage equals the
						// number of friend pages read when the progress message below goes out.
						List<User> followers = getTwitterApi().getFriends(
								friendpage++, new Long(api.getUserId()).toString());
						for (Iterator iterator = followers.iterator(); iterator
								.hasNext();) {
							User u = (User) iterator.next();
							if (in_array(idlist, u.getId())) {
								updateFollower(u, acc.getAccount_id());
							} else {
								insertFollower(u, acc.getAccount_id());
							}
						}
						if (mHandler != null) {
							Message msg = new Message();
							msg.what = 18888;
							msg.arg1 = page + friendpage;
							msg.obj = labelText + " " + friendpage;
							mHandler.sendMessage(msg);
						}
						if (followers.size() == 100) {
							continue;
						}
						break;
					} while (true);
				} catch (Exception e){
					// When an account's fetch fails, its rows are cleared of dirty so the final
					// sweep does not delete followers that simply could not be refreshed.
					locksafeExecSQL(db,"update " + FOLLOWERS_TABLE + " set dirty=0 where account=?", new Object[] { acc.getAccount_id() });
				}
			}
			try {
				locksafeExecSQL(db,"delete from " + FOLLOWERS_TABLE + " where dirty=1;");
			} catch (SQLiteException e) {
			}

			return true;
		}
		
		
		/**
		 * Clean up outbox table
		 */
		public void cleanUpOutbox(){
			// Empties the whole outbox of every account.
			locksafeExecSQL(db,"delete from " + OUTBOX_TABLE + ";");
		}


		/**
		 * Linear scan; UpdateFollowers calls it for every fetched user, so the cost grows with
		 * stored rows times fetched users.
		 */
		private boolean in_array(ArrayList<Long> idlist, long value) {
			for (int i = 0; i < idlist.size(); i++) {
				if (idlist.get(i).longValue() == value) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Maps null to "" so ContentValues stores empty text rather than NULL.
		 */
		public String nullify(String s) {
			if (s != null) {
				return s;
			} else {
				return "";
			}
		}

		/**
		 * Inserts a user row with dirty 0 and lastupdate in seconds; url is left at its column
		 * default when the user has no website. Returns false when the _id already exists, because
		 * insert reports failure with -1.
		 */
		public boolean insertFollower(User u, int account_id) {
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
			return db.insert(FOLLOWERS_TABLE, null, values) > 0;
		}

		/**
		 * Rewrites the row of this user id; account is overwritten, so a user known to two
		 * accounts points at the last one written.
		 */
		public boolean updateFollower(User u, int account_id) {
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
			return db.update(FOLLOWERS_TABLE, values, "_id=" + u.getId(), null) > 0;
		}

		/**
		 * Removes one follower row by user id; true when a row was deleted.
		 */
		public boolean deleteFollower(int i) {
			return db.delete(FOLLOWERS_TABLE, "_id=" + i, null) > 0;
		}

		/**
		 * Stores a direct message with created_at in seconds. Received messages (outbox 0) take
		 * the current account's user name as recipient_username and store no recipient avatar;
		 * sent ones copy every recipient field. Returns false when the id is already stored, since
		 * insert reports failure with -1.
		 */
		private boolean insertMessage(DirectMessage m, int outbox) {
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
			return db.insert(DMMESSAGES_TABLE, null, values) > 0;
		}

		/**
		 * Stores a tweet and returns a positive value only when it is newly stored; callers use
		 * that to pick new tweets. A known id makes insertOrThrow throw. For a mention the
		 * timeline copy (is_mention 0) is deleted and the tweet inserted again as a mention,
		 * returning its tweet id; if a mention row already exists the insert fails again and 0 is
		 * returned.
		 */
		public long insertTweet(Tweet m, int is_mention) {
			// Text containing the prefix this feature targets is replaced by what
			// TwitlongerApi.get returns before anything is stored.
			if (GalvibexCustomization.ENABLE_TWITLONGER && m.text.contains("http://tl.gd/") ) {
				m.text = TwitlongerApi.get(m.text);
			}
			ContentValues values = new ContentValues();
			values.put("id", m.getId());
			values.put("sender_id", m.sender_id);
			values.put("message", m.text);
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
				long rowId = db.insertOrThrow(MESSAGES_TABLE, null, values);
				return (rowId > 0) ? rowId : 0;
			} catch (SQLException e) {
				if (is_mention==1){
					try{
						locksafeExecSQL(db,"delete from "+
								MESSAGES_TABLE+
								" where is_mention=0 and id=" + m.getId());
						try{
							db.insertOrThrow(MESSAGES_TABLE, null, values);
							return m.getId();
						} catch (Exception e1){
							Log.i(TAG, "Mention Update exception - alread exists - handling case: two accounts mentioned in single tweet: " +e1.toString());
							return 0L;
						}
					}catch (SQLiteException e2){
						Log.i(TAG, "database is locked. can't update tweets");
						return 0L;
					}
				} else {
					return 0L;
				}
			}

		}

		/**
		 * Rewrites an existing tweet row found by m's id; returns 1 when a row changed and 0 when
		 * the id is not stored or the update fails. The source is stripped of tags: "<a
		 * href=...>App</a>" becomes "App".
		 */
		public int updateTweet(long tweetId, Tweet m) {
			if (status_exists(m.getId()) == false) {
				return 0;
			} else {
				ContentValues values = new ContentValues();
				values.put("id", m.getId());
				values.put("sender_id", m.sender_id);
				values.put("message", m.getText());
				values.put("created_at", m.getCreatedAt() / 1000);
				values.put("in_reply_to_user_id", m.in_reply_to_user_id);
				values.put("in_reply_to_status_id", m.in_reply_to_status_id);
				values.put("is_public", m.is_public);
				values.put("deleted", 0);
				values.put("tsource", m.source.replaceAll("\\<.*?>", ""));
				values.put("user_name", m.user_name);
				values.put("user_screenname", m.user_screenname);
				values.put("user_avatar", m.user_avatar);
				values.put("favorite", m.favorite);
				values.put("account", m.account_id);
				try {
					return (db.update(MESSAGES_TABLE, values, "id=" + m.getId(), null) > 0 ? 1 : 0);
				} catch (SQLException e) {
				}
			}
			return 0;
		}

		/**
		 * Soft delete: the row stays with deleted=1, so readers skip it and insertMessage still
		 * sees the id as known. locksafeExecSQL does not rethrow SQLiteException, so true comes
		 * back even when all retries failed.
		 */
		public boolean deleteMessage(Long messageId) {
			try {
				locksafeExecSQL(db,"update " +
						DMMESSAGES_TABLE + " set deleted=1 where id=" + messageId.toString());
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		/**
		 * Removes the queued row for good, unlike the soft deletes used for tweets and direct
		 * messages.
		 */
		public boolean deleteOutboxMessage(long messageId) {
			try {
				locksafeExecSQL(db,"delete from " + OUTBOX_TABLE + " where id=" + messageId);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		/**
		 * Soft delete of a tweet: readers filtering on deleted=0 skip it, and the kept row makes a
		 * later insert of the same id fail.
		 */
		public boolean deleteTweet(Long messageId) {
			try {
				locksafeExecSQL(db,"update " + MESSAGES_TABLE + 
						" set deleted=1 where id=" + messageId.toString());
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		/**
		 * Unsorted cursor over every follower of all accounts; the caller must close it.
		 */
		public Cursor getFollowerListCursor() {
			Cursor c = db.query(FOLLOWERS_TABLE, new String[] { "_id", "name",
					"screenname", "location", "profileimageurl", "url",
					"lastupdate", "dirty" }, null, null, null, null, null);
			return c;
		}

		/**
		 * Builds a User for each follower row, reading the columns in the order
		 * getFollowerListCursor selects them.
		 */
		public List<User> DBgetFollowers() {
			ArrayList<User> followers = new ArrayList<User>();
			try {
				Cursor c = getFollowerListCursor();
				int numRows = c.getCount();
				c.moveToFirst();
				for (int i = 0; i < numRows; ++i) {
					User follower = new User(c.getLong(0), c.getString(1), c
							.getString(2), c.getString(3), c.getString(4), c
							.getString(5), c.getString(6), false);
					followers.add(follower);
					c.moveToNext();
				}
				c.close();
				return followers;
			} catch (SQLException e) {
				Log.e("Twidroyd", e.toString());
			}
			return followers;
		}

		/**
		 * Empties followers, tweets, outbox, hashtags, direct messages and saved searches but
		 * keeps accounts, settings and lists, then clears the image cache.
		 */
		public void clearall() {
			locksafeExecSQL(db,"delete from " + FOLLOWERS_TABLE + ";");
			locksafeExecSQL(db,"delete from " + MESSAGES_TABLE + ";");
			locksafeExecSQL(db,"delete from " + OUTBOX_TABLE + ";");
			locksafeExecSQL(db,"delete from " + HASHTAGS_TABLE + ";");
			locksafeExecSQL(db,"delete from " + DMMESSAGES_TABLE + ";");
			locksafeExecSQL(db,"delete from " + SAVEDSEARCHES_TABLE + ";");
			clearfilecache();
		}

		/**
		 * Deletes the image cache folder with its contents and calls createNoMediaFile again.
		 */
		public void clearfilecache() {
			deleteDir(new File(GalvibexPreferences.imageCachePath));
			GalvibexPreferences.createNoMediaFile();
		}

		/**
		 * Like clearall but also removes all accounts; the outbox and lists are kept. The default
		 * account becomes an empty TwitterAccount and the wrapper is dropped so the next
		 * getTwitterApi builds a new one.
		 */
		public void destroyAll() {
			locksafeExecSQL(db,"delete from " + FOLLOWERS_TABLE + ";");
			locksafeExecSQL(db,"delete from " + MESSAGES_TABLE + ";");
			locksafeExecSQL(db,"delete from " + ACCOUNTS_TABLE + ";");
			locksafeExecSQL(db,"delete from " + SAVEDSEARCHES_TABLE + ";");
			locksafeExecSQL(db,"delete from " + HASHTAGS_TABLE + ";");
			locksafeExecSQL(db,"delete from " + DMMESSAGES_TABLE + ";");
			clearfilecache();
			defaultAccount = new TwitterAccount();
			api=null;
		}

		/**
		 * Deletes children depth first and stops at the first one that cannot be deleted, leaving
		 * the rest. For a plain file it just deletes the file; the result is that of the final
		 * delete.
		 */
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
		 * locked database. After the third failure it returns silently, having waited 45 ms in
		 * all, so callers cannot see that the statement never ran.
		 */
		public void locksafeExecSQL(SQLiteDatabase database, String sql) {
			int maxretries = 3;
			while (maxretries-- > 0) {
				try{
					database.execSQL(sql);
					break;
				} catch (SQLiteException e){
					e.printStackTrace();
					try {
						Thread.sleep(15);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			}

		}

		/**
		 * Same retry loop for statements with bound arguments, which keeps user text out of the
		 * SQL string.
		 */
		private void locksafeExecSQL(SQLiteDatabase database, String sql, Object[] bindArgs) {
			int maxretries = 3;
			while (maxretries-- > 0) {
				try{
					database.execSQL(sql, bindArgs);
					break;
				} catch (SQLiteException e){
					e.printStackTrace();
					try {
						Thread.sleep(15);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			}
		}

		/**
		 * Favorites on the server first; if that throws, the local row is not touched. The local
		 * flag is set only when the tweet is stored.
		 */
		public void createFavorite(long id) {
			getTwitterApi().createFavorite(id);
			if (status_exists(id)) {
				locksafeExecSQL(db,"update " + MESSAGES_TABLE + 
						" set favorite=1 where id=" + id);
			}
		}

		/**
		 * Removes the favorite on the server, then clears the local flag when the tweet is stored.
		 */
		public void destroyFavorite(long id) {
			getTwitterApi().destroyFavorite(id);
			if (status_exists(id)) {
				locksafeExecSQL(db,"update " + MESSAGES_TABLE + 
						" set favorite=0 where id=" + id);
			}
		}

		/**
		 * One non-deleted tweet by id, or null when it is absent or the query fails; the limit of
		 * 50 does not matter for a single id.
		 */
		public Tweet getTweet(long id) {
			try {
				Cursor c = db.query(MESSAGES_TABLE, new String[] { "id", "sender_id",
						"message", "created_at", "is_public", "tsource", "favorite",
						"user_name", "user_screenname", "user_avatar",
						"reply_user", "account", "readflag1",
						"retweeted_status_id", "retweeted_username",
						"latitude", "longitude", "in_reply_to_status_id",
						"is_mention" }, "deleted=0 and id=" + id, null, null, null,
						"created_at desc", new Integer("50").toString());
				if (!c.moveToFirst()) {
					c.close();
					return null;
				}
				Tweet message = new Tweet(c.getLong(0), c.getInt(1), c
						.getString(2), c.getLong(3) * 1000, (c.getInt(4) != 0), c
						.getString(5), (c.getInt(6) > 0) ? true : false, c
						.getString(7), c.getString(8), c.getString(9), c
						.getString(10), c.getInt(11), (c.getInt(12) == 1) ? true
								: false, c.getLong(13), c.getString(14), c
								.getFloat(15), c.getFloat(16), c.getLong(17), c
								.getInt(18) > 0);
				c.close();
				return message;
			} catch (SQLException e) {
				e.printStackTrace();
				return null;
			}
		}

		/**
		 * Fetches one tweet with the current account and stores it as a timeline tweet; failures,
		 * including a tweet already stored, are only logged.
		 */
		public void getRemoteTweet(long id) {
			try{
				Log.i(TAG, "Get Tweet #" + id + " ");
				Tweet t = getTwitterApi().getTweet(id);
				insertTweet(t, 0);
			} catch (Exception e){
				Log.i(TAG, "Couldnt get Tweet #" + id + " ");
			}
		}

		/**
		 * One direct message by id, sent or received, deleted or not; null when absent or on an
		 * SQLException.
		 */
		public DirectMessage DBgetMessage(long id) {
			DirectMessage message;
			try {
				Cursor c = db.query(DMMESSAGES_TABLE, new String[] { "id", "sender_id",
						"message", "created_at", "is_outbox", "user_name",
						"user_screenname", "user_avatar", "account", "readflag1",
						"recipient_userscreenname", "recipient_id",
						"recipient_username", "recipient_avatar" },
						"id=" + id, null, null, null, "id desc");
				if (!c.moveToFirst()) {
					c.close();
					return null;
				}
				message = new DirectMessage(c.getLong(0), c
						.getString(2), c.getLong(3) * 1000, c.getString(5), c
						.getString(6), c.getString(7), c.getInt(1), c.getInt(8),
						(c.getInt(9) == 1) ? true : false, (c.getInt(4) == 1) ? true
								: false, c.getString(10), c.getLong(11), c
								.getString(12), c.getString(13));
				c.close();
			} catch (SQLException e) {
				return null;
			}
			return message;
		}

		/**
		 * Turns a JSON array of link and title objects into an HTML list; on a parse error the
		 * items built so far are wrapped, so an unreadable answer gives an empty "<ul></ul>".
		 */
		public String getTwitterSphere() {
			StringBuffer st = new StringBuffer();
			String json = getTwitterApi().apiGet("http://twittersphere.com/j/", null, false);
			try{
				JSONArray arr = new JSONArray(json);
				for (int i=0; i<arr.length(); i++){
					JSONObject obj = arr.getJSONObject(i);
					st.append("<li><a href=\"" + obj.getString("link") +
							"\">" + obj.getString("title") + "</a></li>");
				}
			}
			catch (JSONException e){

			}
			return "<ul>"+ st.toString() + "</ul>";
		}

		/**
		 * Reads trends from a search endpoint. The top-level "trends" is either an array, or an
		 * object whose first key holds the array; each entry becomes a placeholder Tweet with ids
		 * 0, 1, 2 and source "trends". A parse error returns the trends read so far.
		 */
		public List<Tweet> getTrends(String url) {
			List<Tweet> tweetlist = new ArrayList<Tweet>();
			String json = getTwitterApi().apiGet("http://search.twitter.com" + url, null, false);
			try{
				JSONArray trends = null;
				JSONObject root = new JSONObject(json);
				try {
					trends =root.getJSONArray("trends");
				} catch (JSONException e){
					JSONObject trendsObject = root.getJSONObject("trends");
					trends = trendsObject.getJSONArray(trendsObject.names().getString(0));
				}
				for (int i=0; i<trends.length(); i++){
					JSONObject jtweet = trends.getJSONObject(i);
					Tweet t = new Tweet(i, -1, // id, sender_id
							jtweet.getString("name"), // text
							new Date().getTime() / 1000, // created at
							true, // public
							"trends", // source
							false, // favorite
							"user_name", "user_screenname", // user_screenname
							"user_avatar", // user_avatar
							"reply_user", // reply_user
							-1,
							false, // read
							0, // retweet
							"", // retweeted_username
							0, // latitude
							0, // longitude
							0L, // in_reply_to_status_id
							false);
					tweetlist.add(t);
				}
			}
			catch (JSONException e){
			}
			return tweetlist;
		}

		/**
		 * For each account switches the wrapper, reads the watermark and stores received and sent
		 * messages since it. Only received messages that passed the notify window are returned;
		 * sent ones are stored only.
		 */
		public List<DirectMessage> UpdateAllDirectMessages(long notify_watermark) {
			List<DirectMessage> newDirectMessages = new ArrayList<DirectMessage>();
			for (int i = 0; i < getAccounts().size(); i++) {
				TwitterAccount acc = getAccounts().get(i);
				Log.i(TAG, "Check direct messages for account "
						+ acc.getUsername());
				getTwitterApi().setAccount(acc);
				long watermark = getDirectMessageWaterMark(accounts.get(i));
				newDirectMessages.addAll(UpdateDirectMessages(watermark, notify_watermark));
				UpdateDirectMessagesSent(watermark);
			}
			return newDirectMessages;
		}

		/**
		 * First joins all account names into ",bob,amy" for updateMentions, then fetches mentions
		 * for each account in turn. Any exception, including one from a single account, ends the
		 * whole run as a TwitterException.
		 */
		public List<Tweet> updateAllMentions(boolean dismiss_own_tweets) {
			List<Tweet> tweetList = new ArrayList<Tweet>();
			try {
				String allnames = "";
				for (int i = 0; i < getAccounts().size(); i++) {
					allnames += "," + accounts.get(i).getUsername();
				}
				for (int i = 0; i < getAccounts().size(); i++) {
					TwitterAccount acc;
					acc = getAccounts().get(i);
					getTwitterApi().setAccount(acc);
					tweetList.addAll(updateMentions(dismiss_own_tweets, acc.getUser_id(),
							getMentionsWaterMark(accounts.get(i)), allnames));
				}
				return tweetList;
			} catch (Exception e) {
				throw new TwitterException(e);
			}
		}


		/**
		 * insertTweet expands Twitlonger links by GalvibexCustomization.ENABLE_TWITLONGER, so the
		 * flag changes nothing here.
		 */
		public List<Tweet> updateAllMentions(boolean dismiss_own_tweets, boolean expandTwitLonger) {
			// Kept for callers that pass the flag; behaves like
			// updateAllMentions(dismiss_own_tweets).
			return updateAllMentions(dismiss_own_tweets);
		}

		/**
		 * Kept for callers that pass the flag; behaves like updateAllMessages(dismiss_own_tweets).
		 */
		public List<Tweet> updateAllMessages(boolean dismiss_own_tweets, boolean expandTwitLonger) {
			return updateAllMessages(dismiss_own_tweets);
		}

		/**
		 * Same scheme as updateAllMentions for timelines, but exceptions reach the caller
		 * unchanged.
		 */
		public List<Tweet> updateAllMessages(boolean dismiss_own_tweets) {
			List<Tweet> tweetList = new ArrayList<Tweet>();
			String allnames="";
			for (TwitterAccount acc : getAccounts()) {
				allnames += ","+acc.getUsername();
			}
			for (TwitterAccount acc : getAccounts()) {
				getTwitterApi().setAccount(acc);
				tweetList.addAll(UpdateMessages(dismiss_own_tweets, acc.getUser_id(), new Long(
						getWaterMark(acc)), allnames));
			}
			return tweetList;
		}


		/**
		 * Updates favorites from all accounts  
		 */
		public List<Tweet> updateAllFavorites(){
			List<Tweet> tweetList = new ArrayList<Tweet>();
			for (int i = 0; i < getAccounts().size(); i++) {
				TwitterAccount acc = getAccounts().get(i);
				int page=0;
				List<Tweet> pageList;
				do {
					getTwitterApi().setAccount(acc);
					pageList = UpdateFavorites(page++);
					tweetList.addAll(pageList);
				} while (pageList.size()>99);
			}
			return tweetList;
		}


		/**
		 * Stores the account's subscribed lists followed by the lists it owns. addAll extends the
		 * list the wrapper returned. A uri already in the table fails the insert and is only
		 * printed, and notifications start switched off.
		 */
		public void syncSubscribedList(TwitterAccount account) {
			getTwitterApi().setAccount(account);
			List<TwitterList> lists = getTwitterApi().getUsersSubscriptions(account.getUsername());
			lists.addAll(
					getTwitterApi().getUserLists(account.getUsername())
			);
			for (int i=0; i<lists.size(); i++){
				TwitterList list = lists.get(i);
				ContentValues values = new ContentValues();
				values.put("uri",list.getUri());
				values.put("listowner", list.getListowner());
				values.put("listname", list.getListname());
				values.put("is_public", list.is_public());
				values.put("enablenotification", false);
				values.put("account", account.getAccount_id());
				try {
					db.insertOrThrow(LISTS_TABLE, null, values);
				} catch (SQLException e){
					e.printStackTrace();
				}
			}
			
		}
		
		/**
		 * Stored lists of all accounts sorted by name. The TwitterList gets owner, name, public
		 * flag and account; uri and enablenotification are selected but not passed on.
		 */
		public ArrayList<TwitterList> DBgetSubscribedTwitterLists(){
			ArrayList<TwitterList> messages = new ArrayList<TwitterList>();
			try {
				Cursor c = db.query(LISTS_TABLE, new String[] { "uri", 
						"listowner", "listname", "is_public", "enablenotification",
						"account" }, 
						null, null, null, null,
						"listname");
				int numRows = c.getCount();
				c.moveToFirst();
				for (int i = 0; i < numRows; ++i) {
					TwitterList message = new TwitterList(c.getString(1), c.getString(2), 
							(c.getInt(3) == 1) ? true : false, 
									c.getInt(5));
					messages.add(message);
					c.moveToNext();
				}
				c.close();
				return messages;
			} catch (SQLException e) {
				Log.e(TAG ,
						"getSubscribedTwitterLists: "+e.toString());
			}
			return messages;
		}
		
		/**
		 * Empties the lists table, then refills it from each account for which isTwitter() is
		 * true; other accounts end with no stored lists.
		 */
		public void syncSubscribedLists(){
			locksafeExecSQL(db,"delete from " + LISTS_TABLE);
			for (int i=0; i<getAccounts().size(); i++){
				if (accounts.get(i).isTwitter()){
					getTwitterApi().setAccount(accounts.get(i));
					syncSubscribedList(accounts.get(i));
				}
			}
		}
		
		/**
		 * One stored list by uri, or null when it is not stored.
		 */
		public TwitterList dbGetTwitterList(String listuri){
				Cursor c = db.query(LISTS_TABLE, new String[] { "uri", 
						"listowner", "listname", "is_public", "enablenotification",
						"account" }, 
						"uri=?", new String[] { listuri }, null, null,
						"listname");
				c.getCount();
				if (!c.moveToFirst()) {
					c.close();
					return null;
				}
				TwitterList message = new TwitterList(c.getString(1), c.getString(2), 
						(c.getInt(3) == 1) ? true : false, 
								c.getInt(5));
				c.close();
				return message;
		}

		/**
		 * Builds the wrapper on demand after logout or destroyAll set it to null, using the
		 * default account at that moment.
		 */
		public TwitterApiWrapper getTwitterApi() {
			if (api==null){
				api = new TwitterApiWrapper(getDefaultAccount());
			}
			return api;
		}

		/**
		 * Subscribed lists fetched live for each account for which isTwitter() is true; nothing is
		 * stored.
		 */
		public TwitterListArray getAllListSubscriptions() {
			TwitterListArray list = new TwitterListArray();
			list.clear();
			
			int size = getAccounts().size();
			for (int i=0; i <size;i++){
				if (getAccounts().get(i).isTwitter()) {
					getTwitterApi().setAccount(getAccounts().get(i));
					list.addAll(getTwitterApi().getUsersSubscriptions(getAccounts().get(i).getUsername()));
				}
			}
			return list;
		}

		/**
		 * Owned lists fetched live for each account for which isTwitter() is true; nothing is
		 * stored.
		 */
		public TwitterListArray getAllLists(){
			TwitterListArray list = new TwitterListArray();
			list.clear();
			int size = getAccounts().size();
			for (int i=0; i <size;i++){
				if (getAccounts().get(i).isTwitter()) {
					getTwitterApi().setAccount(getAccounts().get(i));
					list.addAll(getTwitterApi().getUserLists(getAccounts().get(i).getUsername()));
				}
			}
			return list;
		}
		
		/**
		 * Replaces all stored saved searches with the ones on the server of each account for which
		 * isTwitter() is true.
		 */
		public void getAllSavedSearches(){
			int size = getAccounts().size();
			locksafeExecSQL(db,"delete from " + SAVEDSEARCHES_TABLE);
			for (int i=0; i <size;i++){
				if (getAccounts().get(i).isTwitter()) {
				getTwitterApi().setAccount(getAccounts().get(i));
				String json = getTwitterApi().getSavedSearches();
				SavedSearch.syncSavedSearches(this, json);
			}
			}
		}
		
		/**
		 * Finds the position of the account with this id and selects it through setAccountById;
		 * null and no switch when no account matches.
		 */
		public TwitterAccount setAccountsByAccountId(int account_id) {
			for (int i=0; i<getAccounts().size(); i++){
				if (getAccounts().get(i).getAccount_id()==account_id){
					setAccountById(i);
					return getAccounts().get(i);
				}
			}
			return null;
		}
		
		/**
		 * Case-insensitive lookup that, unlike setAccountByUserName, does not touch the wrapper.
		 */
		public TwitterAccount getAccountByUserName(String user_name) {
			for (TwitterAccount acc : getAccounts()) {
				if (acc.getUsername().equalsIgnoreCase(user_name)) {
					return acc;
				}
			}
			return null;
		}

		/**
		 * Lookup by account id without switching the wrapper.
		 */
		public TwitterAccount getAccountsByAccountId(int account_id) {
			for (int i=0; i<getAccounts().size(); i++){
				if (getAccounts().get(i).getAccount_id()==account_id){
					return getAccounts().get(i);
				}
			}
			return null;
		}

		/**
		 * Deletes the list as its owner; when no account has the owner's exact name, the wrapper
		 * keeps its previous account for the delete call.
		 */
		public void deleteList(TwitterList list) {
			setAccountByUserName(list.getListowner());
			getTwitterApi().deleteList(list);
		}

		/**
		 * Selects the account named in the uri as owner, then fetches the list with it.
		 */
		public TwitterList getTwitterListAsOwner(String uri) {
			setAccountByUserName(TwitterApiWrapper.TwitterList.getListOwnerFromUri(uri));
			return getTwitterApi().showList(uri);
		}

		/**
		 * Deletes every stored tweet, timeline and mentions, whose author matches the screen name
		 * regardless of case.
		 */
		public void removeAllTweetsByUsername(String the_username) {
			locksafeExecSQL(db,"delete from " + MESSAGES_TABLE + " where user_screenname = ? COLLATE NOCASE",
					new Object[] { the_username });
			
		}

		/**
		 * Queues a message in the outbox instead of sending it now. Without location, 0 and 0 are
		 * stored, which process_outbox reads as no location. It then counts the queue, shows the
		 * outbox notification and a toast; any failure shows an error toast and is rethrown
		 * wrapped in a new Exception.
		 */
		public void sendDeferred(Context ctx, long messagetype, int account_id, String message, boolean postLocation, double latitude, double longitude, String recipient) throws Exception{
			try {
				check_table_outbox(getDB(ctx));
			ContentValues values = new ContentValues();
	        // 0 = tweet, 1 = direct message, otherwise the id of the status replied to
			values.put("messagetype", messagetype);
			values.put("account", account_id);
	        values.put("message", message);
	        values.put("errormessage", recipient);
	        if (postLocation){
	        	values.put("latitude", latitude);
	        	values.put("longitude", longitude);
	        } else {
	        	values.put("latitude", 0);
	        	values.put("longitude", 0);
	        }
	        getDB(ctx).insertOrThrow(OUTBOX_TABLE, null, values);
	        Cursor c = getDB(ctx).rawQuery("select count(*) as total_messages from " + OUTBOX_TABLE, null);
            c.moveToFirst();
            int number = c.getInt(0);
            c.close();
            updateOutboxStatus(ctx, number, ctx.getText(R.string.info_saved_into_outbox), message);
	        Toast.makeText(ctx, R.string.info_saved_into_outbox, Toast.LENGTH_LONG).show();
			} catch (Exception e){
				e.printStackTrace();
	        	Toast.makeText(ctx, "Error while saving into outbox: " + e.toString(), Toast.LENGTH_LONG).show();
				throw new Exception(e);
			}
		}

		/**
		 * Number of queued messages, or 0 when the table cannot be read.
		 */
		public int outboxCount(){
			int number;
			try{
				Cursor c = db.rawQuery("select count(*) from " + OUTBOX_TABLE, null);
				c.moveToFirst();
				number = c.getInt(0);
				c.close();
			} catch (Exception e){
				number=0;
			}
			return number;
		}
		
		/**
		 * Sends queued messages oldest first with each row's account. At the first
		 * TwitterException it stops, so later messages keep their order and wait for the next run.
		 * Rows sent are deleted after the loop, and a notification reports how many went and how
		 * many are left. Returns false when a send failed or another exception occurred.
		 */
		public boolean process_outbox(Context ctx){
			Log.i(TAG,"outbox check");
			boolean failed = false;
			try{
				check_table_outbox(db);
				Cursor c = db.rawQuery("select id, messagetype, account, message, latitude, longitude, errormessage, place_id " +
						"from " + OUTBOX_TABLE + " order by id asc", null);
				ArrayList<Long> removeIds = new ArrayList<Long>();
				if(c.moveToFirst()) {
					do {
						long id = c.getLong(0);
						long message_type = c.getLong(1);
						String text = c.getString(3);
						int account = c.getInt(2);
						double latitude = c.getDouble(4);
						double longitude = c.getDouble(5);
						String recipient = c.getString(6);
						long place_id = c.getLong(7);
						
						boolean postLocation=false;
						// A point is posted only when both coordinates are farther than 0.001 from
						// zero: (48.1, 11.5) is posted, (0.0005, 11.5) and the stored (0, 0) are
						// not. A place id above 0 turns location on regardless.
						if ( (latitude > 0.001 || latitude < -0.001) && (longitude > 0.001 || longitude < -0.001) ){
							postLocation = true;
						}
						if (place_id > 0 ){
							postLocation = true;
						}
						Log.i(TAG,"processing outbox queue: "+(id) + " msg: " + text + " account: " + account);
						try {
							setAccountsByAccountId(account);
							if (message_type == 0){
								getTwitterApi().sendTweet(getAccountsByAccountId(account), text, postLocation, latitude, longitude, place_id);
							}
							if (message_type == 1){
								try{
									getTwitterApi().sendMessage(getAccountsByAccountId(account), recipient, text);
								} catch (TwitterException e){
									// A send that fails only while reading the JSON reply is
									// counted as sent and the row is removed; any other error
									// stops the queue.
									if (!e.toString().startsWith("org.json.JSONException")){
										throw new TwitterException(e);
									}
								}
							}
							if (message_type>1){
								getTwitterApi().sendReply(getAccountsByAccountId(account), text, message_type, postLocation, latitude, longitude, place_id);
							}
							removeIds.add(new Long(id));
						} catch (TwitterException e){
							Log.i(TAG,"Can not send message: "+ text + " error: " + e.toString());
							failed = true;
							break;
						}
						
					} while (c.moveToNext());
				}
				c.close();
				for (Iterator iterator = removeIds.iterator(); iterator.hasNext();) {
					Long id = (Long) iterator.next();
					locksafeExecSQL(db,"delete from " + OUTBOX_TABLE +
							" where id=" + id.toString());
				}
				if (removeIds.size()>0) {
					c = getDB(ctx).rawQuery("select count(*) as total_messages from " + OUTBOX_TABLE, null);
					c.moveToFirst();
					int number = c.getInt(0);
					c.close();
					
					CharSequence message;
					// One sent message uses the singular title; otherwise the count comes first,
					// as "3 " plus the plural text.
					if(removeIds.size()==1){
						message = ctx.getText(R.string.message_has_been_sent_single);
					} else {
						message = new Integer(removeIds.size()).toString() + " " + ctx.getText(R.string.messages_have_been_sent);
					}
			        updateOutboxStatus(ctx,
			        		number, 
			        		message, 
			        		(number==0)?
			        				ctx.getText(R.string.outbox_emtpy):
			        				(number==1)?ctx.getText(R.string.message_in_queue_singular):
			        					new Integer(number).toString() + " " + ctx.getText(R.string.message_in_queue_plural)
					);
				}
			} catch (Exception e){
				e.printStackTrace();
				return false;
			}
			return !failed;
		}

		

		/**
		 * Posts or replaces the outbox notification: opening it starts OutboxListing, the number
		 * badge is set only when above 0, and the vibration pattern waits 50 ms and then vibrates
		 * for 150 ms.
		 */
		public void updateOutboxStatus(Context ctx, int number, CharSequence title, CharSequence text){
			PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
					new Intent(ctx, OutboxListing.class).addFlags(Intent.FLAG_FROM_BACKGROUND),
	                0);
			
			// Get a reference to the NotificationManager
			NotificationManager mNM =  (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			
			Notification notification = new Notification(
                	R.drawable.icon_statusbar_i, 
                	null,
                	System.currentTimeMillis());
			
			if (number > 0){
				notification.number = number;
			}
			
			notification.setLatestEventInfo(
					ctx, 
					title, 
					text,
					contentIntent);
			
					long[] vibrate = { 50, 150 };
					notification.vibrate = vibrate;
					
					mNM.notify(OUTBOX_NOTIFICATIONS, notification);


		
			
		}

		/**
		 * Probes the newest outbox column; if the probe fails the outbox is dropped and recreated,
		 * which loses its queued rows.
		 */
		public static void check_table_outbox(SQLiteDatabase db) {
			try {
				db.rawQuery("select place_id  from " + OUTBOX_TABLE + " limit 1", null).close();
			} catch (SQLiteException e) {
				create_outbox(db);
			}
		}

		/**
		 * Drops and recreates the lists table, losing its rows; both errors are swallowed.
		 */
		public static void create_lists(SQLiteDatabase db){
			try { db.execSQL("drop table " + LISTS_TABLE + " ;"); } 
			catch (Exception e) {};
			try {db.execSQL(CREATE_TABLE_LISTS);} catch (SQLiteException e) {}
		}
		
		/**
		 * Drops and recreates the settings table, so every stored key is lost.
		 */
		public static void create_settings(SQLiteDatabase db) {
			try { db.execSQL("drop table " + SETTINGS_TABLE + " ;"); } 
			catch (Exception e) {};
			try {db.execSQL(CREATE_TABLE_SETTINGS);} catch (SQLiteException e) {}
		}
		
		/**
		 * Drops and recreates the hashtags table; a create error is printed.
		 */
		public static void create_hashtags(SQLiteDatabase db){
			try { db.execSQL("drop table " + HASHTAGS_TABLE + ";"); }
			catch (Exception e) {};
			try {
				db.execSQL(CREATE_TABLE_HASHTAGS);
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Drops and recreates the outbox table, losing queued messages.
		 */
		public static void create_outbox(SQLiteDatabase db){
			try { db.execSQL("drop table " + OUTBOX_TABLE + ";"); }
			catch (Exception e) {};
			try {
				db.execSQL(CREATE_TABLE_OUTBOX);
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Drops and recreates the accounts table, then hands the empty table to
		 * TwitterAccount.checkBackupFile; errors are swallowed.
		 */
		public static void create_accounts(SQLiteDatabase db) {
			try {
				db.execSQL("drop table " + ACCOUNTS_TABLE + ";");
			} catch (SQLiteException e) {
			}
			try {
				db.execSQL(CREATE_TABLE_ACCOUNTS);
				TwitterAccount.checkBackupFile(db);
			} catch (SQLiteException e) {
			}
		}

		/**
		 * Drops and recreates the messages table together with its five indexes; if any statement
		 * fails, the ones after it are skipped.
		 */
		public static void create_messages_table(SQLiteDatabase db) {
			try {
				db.execSQL("drop table " + MESSAGES_TABLE + ";");
			} catch (Exception e) {
			}
			try {
				db.execSQL(CREATE_TABLE_MESSAGES);
				db.execSQL(CREATE_INDEX1);
				db.execSQL(CREATE_INDEX2);
				db.execSQL(CREATE_INDEX3);
				db.execSQL(CREATE_INDEX4);
				db.execSQL(CREATE_INDEX5);
			} catch (SQLiteException e) {
			}
		}

		/**
		 * Drops and recreates the followers table.
		 */
		public static void create_followers(SQLiteDatabase db) {
			try {
				db.execSQL("drop table " + FOLLOWERS_TABLE + ";");
			} catch (SQLiteException e) {
			}
			try {
				db.execSQL(CREATE_TABLE_FOLLOWERS);
			} catch (SQLiteException e) {
			}
		}

		/**
		 * Drops and recreates the direct messages table.
		 */
		public static void create_directmessages(SQLiteDatabase db) {
			try {
				db.execSQL("drop table " + DMMESSAGES_TABLE + ";");
			} catch (Exception e) {
			}
			try {
				db.execSQL(CREATE_TABLE_DMMESSAGES);
			} catch (SQLiteException e) {
			}
		}

		/**
		 * Drops and recreates the saved searches table.
		 */
		public static void create_saved_searches(SQLiteDatabase db) {
			try {
				db.execSQL("drop table " + SAVEDSEARCHES_TABLE + ";");
			} catch (Exception e) {
			}
			try {
				db.execSQL(CREATE_TABLE_SAVEDSEARCHES);
			} catch (SQLiteException e) {
			}
		}

		/**
		 * Marks a stored tweet as retweeted by the current account: retweeted_status_id takes the
		 * tweet's own id and retweeted_username the account's user name. Errors are printed.
		 */
		public void markAsRetweeted(long tweet_id) {
			try{
				ContentValues values = new ContentValues();
				values.put("id", tweet_id);
				values.put("retweeted_status_id",tweet_id);
				values.put("retweeted_username",getTwitterApi().getAcount().getUsername());
				db.update(MESSAGES_TABLE, values, "id=" + tweet_id, null);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		@Override protected void finalize() throws Throwable
		{
			if (db != null){
				if (db.isOpen()) {
				}
			}
			super.finalize();
		}


		/**
		 * Queued outbox rows oldest first, in the same order process_outbox sends them.
		 */
		public ArrayList<OutboxItem> DBgetOutboxListing() {
			ArrayList<OutboxItem> messages = new ArrayList<OutboxItem>();
			try {
				Cursor c = db.query(OUTBOX_TABLE, new String[] { "id", "messagetype",
						"account", "message", "latitude", 
						"longitude", "errormessage", "place_id" },
						null, null, null, null, "id asc", null);
				int numRows = c.getCount();
				c.moveToFirst();
				for (int i = 0; i < numRows; ++i) {
					OutboxItem item = new OutboxItem(c.getLong(0), c
							.getInt(1), c.getInt(2), c.getString(3), c
							.getFloat(4), c.getFloat(5), c.getString(6), c.getLong(7)
							);
					messages.add(item);
					c.moveToNext();
				}
				c.close();
				return messages;
			} catch (SQLException e) {
				Log.e(TAG,  e.toString());
			}
			return messages;
		}

		/**
		 * Sets readflag1 on one stored tweet; readers turn a value of exactly 1 into true.
		 */
		public boolean setTweetRead(Long messageId) {
			try {
				locksafeExecSQL(db,"update " + MESSAGES_TABLE + 
						" set readflag1=1 where id=" + messageId.toString());
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		public static List filterTweetList(List<Tweet> newlist, int filterType ) {
			ArrayList<Tweet> returnlist = new ArrayList<Tweet>();
			switch (filterType){
			  case 1: for (Iterator iterator = newlist.iterator(); iterator.hasNext();) {
					Tweet t = (Tweet) iterator.next();
					if (t.text.contains("http://")) returnlist.add(t);
				} break;
			  case 2 : for (Iterator iterator = newlist.iterator(); iterator.hasNext();) {
					Tweet t = (Tweet) iterator.next();
					if (!t.text.contains("http://")) returnlist.add(t);
				} break;
			}
			return returnlist;
		}

		/**
		 * Marks each id read with its own statement, one at a time.
		 */
		public void setTweetRead(ArrayList<Long> messageIds) {
			for (Long id : messageIds) {
				setTweetRead(id);
			}
		}

		/**
		 * Sets readflag1 on each direct message id, binding the id rather than joining it into the
		 * SQL.
		 */
		public void setDirectsRead(ArrayList<Long> messageIds) {
			for (Long id : messageIds) {
				locksafeExecSQL(db, "update " + DMMESSAGES_TABLE + " set readflag1=1 where id=?", new Object[] { id });
			}
		}

		/**
		 * Upsert by user id that refreshes name, screen name, account and lastupdate; dirty is not
		 * written, so an existing row keeps its flag and a new one gets the default 0.
		 */
		public void insertOrUpdateFollower(long user_id, String name, String screenname, int account_id) {
			ContentValues values = new ContentValues();
			values.put("name", nullify(name));
			values.put("screenname", nullify(screenname));
			values.put("account", account_id);
			values.put("lastupdate", new Date().getTime() / 1000);
			if (db.update(FOLLOWERS_TABLE, values, "_id=?", new String[] { String.valueOf(user_id) }) == 0) {
				values.put("_id", user_id);
				db.insert(FOLLOWERS_TABLE, null, values);
			}
		}

		/**
		 * Removes every stored hashtag.
		 */
		public void clearHashTags() {
			locksafeExecSQL(db, "delete from " + HASHTAGS_TABLE);
		}

		/**
		 * Stores a tag once; CONFLICT_IGNORE skips a tag already present under the UNIQUE column
		 * without throwing.
		 */
		public void insertHashTag(String hashtag) {
			ContentValues values = new ContentValues();
			values.put("hashtag", hashtag);
			db.insertWithOnConflict(HASHTAGS_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
		}

		/**
		 * The signature added to the tweets of an account, stored under the account's id.
		 */
		public void saveSignature(com.galvibex.model.twitter.TwitterAccount account, String signature) {
			ContentValues values = new ContentValues();
			values.put(UTDatabaseOpenHelper.SIGNATURE_USER_ID, account.getAccountId());
			values.put(UTDatabaseOpenHelper.SIGNATURE, signature);
			// CONFLICT_REPLACE swaps out any row that conflicts with the new one instead of
			// failing.
			db.insertWithOnConflict(UTDatabaseOpenHelper.SIGNATURE_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}

		/**
		 * The stored signature of the account, or "" when none is stored.
		 */
		public String getSignatureForUser(int account_id) {
			Cursor c = db.query(UTDatabaseOpenHelper.SIGNATURE_TABLE, new String[] { UTDatabaseOpenHelper.SIGNATURE },
					UTDatabaseOpenHelper.SIGNATURE_USER_ID + "=?", new String[] { String.valueOf(account_id) }, null, null, null);
			String signature = c.moveToFirst() ? c.getString(0) : "";
			c.close();
			return signature;
		}

		/**
		 * Mutes: "@name" for a user, any other text for a keyword, per account, until a time in
		 * ms. sync marks a mute of a user that is still to be sent to Twitter.
		 */
		public void muteUser(String name, long muted_until, String avatar_url, boolean sync, int account_id) {
			ContentValues values = new ContentValues();
			values.put("screen_name", name);
			values.put("muted_until", muted_until);
			values.put("avatar_url", nullify(avatar_url));
			values.put("sync", sync ? 1 : 0);
			values.put("account_id", account_id);
			// CONFLICT_REPLACE overwrites a conflicting row, so muting again replaces the earlier
			// end time, avatar and sync flag.
			db.insertWithOnConflict(UTDatabaseOpenHelper.MUTE_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}

		/**
		 * A mute for the current account.
		 */
		public void muteUser(String name, long muted_until) {
			// Only user mutes, whose name starts with "@", are flagged for syncing; keyword mutes
			// are stored with sync 0.
			muteUser(name, muted_until, "", name.startsWith("@"), getAccount().getAccount_id());
		}

		/**
		 * Ends the mute of that name for one account only.
		 */
		public void unMuteUser(String name, int account_id) {
			db.delete(UTDatabaseOpenHelper.MUTE_TABLE, "screen_name=? and account_id=?", new String[] { name, String.valueOf(account_id) });
		}

		/**
		 * Ends the mute for every account.
		 */
		public void unMuteUser(String name) {
			db.delete(UTDatabaseOpenHelper.MUTE_TABLE, "screen_name=?", new String[] { name });
		}

		/**
		 * Sets or clears the sync flag of one account's mute.
		 */
		public void setMuteSyncFlag(String name, boolean sync, int account_id) {
			ContentValues values = new ContentValues();
			values.put("sync", sync ? 1 : 0);
			db.update(UTDatabaseOpenHelper.MUTE_TABLE, values, "screen_name=? and account_id=?", new String[] { name, String.valueOf(account_id) });
		}

		/**
		 * A negative account id lists the mutes of all accounts; results are sorted by name and
		 * include mutes that have already expired.
		 */
		public ArrayList<MutedUser> getMutedUsers(int account_id) {
			ArrayList<MutedUser> muted = new ArrayList<MutedUser>();
			Cursor c = db.query(UTDatabaseOpenHelper.MUTE_TABLE, new String[] { "_id", "screen_name", "muted_until", "avatar_url", "sync", "account_id" },
					account_id < 0 ? null : "account_id=?", account_id < 0 ? null : new String[] { String.valueOf(account_id) }, null, null, "screen_name");
			while (c.moveToNext()) {
				muted.add(new MutedUser(c.getLong(0), c.getString(1), c.getLong(2), c.getString(3), c.getInt(4) != 0, c.getInt(5)));
			}
			c.close();
			return muted;
		}

		/**
		 * The account of the mute of that name, or -1.
		 */
		public int getMutedUserAccountId(String name) {
			// Account of the first mute row with this exact name, or -1 when there is none.
			Cursor c = db.query(UTDatabaseOpenHelper.MUTE_TABLE, new String[] { "account_id" }, "screen_name=?", new String[] { name }, null, null, null);
			int account_id = c.moveToFirst() ? c.getInt(0) : -1;
			c.close();
			return account_id;
		}

		private static String userMuteName(String username) {
			return username.startsWith("@") ? username : "@" + username;
		}

		/**
		 * When the mute of the user (with or without "@") ends, in ms; 0 if not muted.
		 */
		public long mutedUserTimeout(String username) {
			// Latest end time of this user's mutes over all accounts; an aggregate returns one row
			// even when nothing matches.
			Cursor c = db.query(UTDatabaseOpenHelper.MUTE_TABLE, new String[] { "max(muted_until)" }, "screen_name=?", new String[] { userMuteName(username) }, null, null, null);
			long until = c.moveToFirst() ? c.getLong(0) : 0;
			c.close();
			return until;
		}

		/**
		 * True only while the latest end time lies in the future, so an expired mute no longer
		 * counts.
		 */
		public boolean isMutedU(String username) {
			return mutedUserTimeout(username) > System.currentTimeMillis();
		}

		/**
		 * Mutes still running: of keywords, or else of users.
		 */
		public int getMutesCount(boolean keywords) {
			// Counts running mutes of all accounts: user mutes have names starting with "@", so
			// keywords adds "not" to the LIKE to count the rest.
			Cursor c = db.rawQuery("select count(*) from " + UTDatabaseOpenHelper.MUTE_TABLE + " where muted_until>? and screen_name "
					+ (keywords ? "not " : "") + "like '@%'", new String[] { String.valueOf(System.currentTimeMillis()) });
			int count = c.moveToFirst() ? c.getInt(0) : 0;
			c.close();
			return count;
		}

		/**
		 * Names of one account's running mutes, users or keywords depending on the flag, split by
		 * the "@" prefix as in getMutesCount.
		 */
		private ArrayList<String> getActiveMutes(int account_id, boolean keywords) {
			ArrayList<String> names = new ArrayList<String>();
			Cursor c = db.rawQuery("select screen_name from " + UTDatabaseOpenHelper.MUTE_TABLE + " where account_id=? and muted_until>? and screen_name "
					+ (keywords ? "not " : "") + "like '@%'", new String[] { String.valueOf(account_id), String.valueOf(System.currentTimeMillis()) });
			while (c.moveToNext()) {
				names.add(c.getString(0));
			}
			c.close();
			return names;
		}

		/**
		 * The muted users' screen names, each followed by a comma.
		 */
		public String getMutedUsersList(int account_id) {
			// Drops the "@" of each user mute and ends every name with a comma: "@bob" and "@amy"
			// give "bob,amy,".
			StringBuilder list = new StringBuilder();
			for (String name : getActiveMutes(account_id, false)) {
				list.append(name.substring(1)).append(',');
			}
			return list.toString();
		}

		public ArrayList<String> getMutedKeywordList(int account_id) {
			return getActiveMutes(account_id, true);
		}

		public boolean isMutedTweet(com.galvibex.model.twitter.Tweet tweet, ArrayList<String> keywords) {
			String text = String.valueOf(tweet.getText()).toLowerCase();
			for (String keyword : keywords) {
				if (text.contains(keyword.toLowerCase())) {
					return true;
				}
			}
			return false;
		}

		/**
		 * The lists that the accounts own, each marked as one's own.
		 */
		public TwitterListArray getAllMyLists() {
			// Fetches the owned lists live and sets isMyList on each before returning them.
			TwitterListArray lists = getAllLists();
			for (TwitterList list : lists) list.isMyList = true;
			return lists;
		}

		/**
		 * Cached names and pictures of direct message partners.
		 */
		public DMUser getDMUserByUserId(long user_id) {
			// Reads the cached user by fixed column positions from UTDatabaseOpenHelper; null when
			// the user id is not cached.
			Cursor c = db.query(UTDatabaseOpenHelper.TABLE_DM_USERS, null, UTDatabaseOpenHelper.TABLE_DM_USER_FIELD_USER_ID + "=?",
					new String[] { String.valueOf(user_id) }, null, null, null);
			DMUser user = null;
			if (c.moveToFirst()) {
				user = new DMUser(c.getLong(UTDatabaseOpenHelper.TABLE_DM_USER_INDEX_USER_ID), c.getString(UTDatabaseOpenHelper.TABLE_DM_USER_INDEX_USER_NAME),
						c.getString(UTDatabaseOpenHelper.TABLE_DM_USER_INDEX_USER_SCREENNAME), c.getString(UTDatabaseOpenHelper.TABLE_DM_USER_INDEX_USER_PROFILE_IMAGE_URL),
						c.getLong(UTDatabaseOpenHelper.TABLE_DM_USER_INDEX_EXPITY_TIME));
			}
			c.close();
			return user;
		}

		/**
		 * Maps a DMUser to its columns with nulls turned into empty text; used by both insert and
		 * update below.
		 */
		private ContentValues dmUserValues(DMUser user) {
			ContentValues values = new ContentValues();
			values.put(UTDatabaseOpenHelper.TABLE_DM_USER_FIELD_USER_ID, user.getUserId());
			values.put(UTDatabaseOpenHelper.TABLE_DM_USER_FIELD_USER_NAME, nullify(user.getName()));
			values.put(UTDatabaseOpenHelper.TABLE_DM_USER_FIELD_USER_SCREENNAME, nullify(user.getScreenname()));
			values.put(UTDatabaseOpenHelper.TABLE_DM_USER_FIELD_USER_PROFILE_IMAGE_URL, nullify(user.getProfileAvatar()));
			values.put(UTDatabaseOpenHelper.TABLE_DM_USER_FIELD_EXPITY_TIME, user.getExpiryTime());
			return values;
		}

		/**
		 * True when the row was stored; insert reports failure with -1, for example when the user
		 * is already cached.
		 */
		public boolean insertDmUser(DMUser user) {
			return db.insert(UTDatabaseOpenHelper.TABLE_DM_USERS, null, dmUserValues(user)) != -1;
		}

		/**
		 * True when a cached row of this user id changed.
		 */
		public boolean updateDmUser(DMUser user) {
			return db.update(UTDatabaseOpenHelper.TABLE_DM_USERS, dmUserValues(user), UTDatabaseOpenHelper.TABLE_DM_USER_FIELD_USER_ID + "=?",
					new String[] { String.valueOf(user.getUserId()) }) > 0;
		}

		/**
		 * Empties the DM user cache; false when the delete throws an SQLException.
		 */
		public boolean clearDmUsersTable() {
			try {
				db.delete(UTDatabaseOpenHelper.TABLE_DM_USERS, null, null);
				return true;
			} catch (SQLException e) {
				Log.e(TAG, e.toString());
				return false;
			}
		}
}
