/*
 * Maps an account onto a row of the SQLite accounts table and back, and also converts it to and
 * from JSON and an Android Parcel. Static helpers query the table through a shared projection map
 * and ALL_FIELDS, whose order fixes the column positions that the Cursor constructor and
 * fromCursor read by index. save inserts when the id is 0 or less and updates otherwise, then
 * clears the default or selected flag on the other rows when this account holds that role. delete
 * removes the account's cached messages before its row, then stores the first remaining row as
 * default.
 */
package com.galvibex.model.twitter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.util.Log;

import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.solronex.helper.UCLogger;
import com.solronex.net.oauth.OauthClient;

import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterAccount implements BaseColumns, OauthClient, Parcelable {

	public static final String TWITTER_API_ENDPOINT_11 = "api.twitter.com/1.1";

	/**
	 * Column order here is the index order used by the Cursor readers: 0 id, 5 user_id, 6
	 * defaultaccount, 11 enable_notifications, 13 selectedaccount. Reordering entries breaks those
	 * positional reads.
	 */
	private static final String[] ALL_FIELDS = new String[] { "id", "username", "password", "apiurl", "enablessl", "user_id", "defaultaccount",
			"rememberme", "oauth_token", "oauth_secret", "is_protected", "enable_notifications", "is_verified", "selectedaccount", "avatar_url" };
	static final String TAG = "TwitterAccount";

	/**
	 * Booleans are stored as integers 0 or 1. is_activated, tweet_id, mention_id and direct_id
	 * exist in the table but are not in ALL_FIELDS, so no reader here fills them.
	 */
	public static final String CREATE_TABLE_ACCOUNTS = "create table accounts (id integer primary key, username text DEFAULT '', password text DEFAULT '',"
			+ "apiurl text DEFAULT '', enablessl integer default '0', user_id integer default '0', defaultaccount integer default '0', "
			+ "rememberme integer default '1', is_protected integer default '0', is_activated  integer default '0', is_verified integer default '0', "
			+ "selectedaccount integer default '0', tweet_id integer default '0', mention_id integer default '0', direct_id integer default '0', "
			+ "oauth_token text DEFAULT '', oauth_secret text DEFAULT '', enable_notifications integer default '1',avatar_url text DEFAULT '');";

	/**
	 * Rebuilds accounts through the Parcel constructor, which reads fields in the exact order
	 * writeToParcel wrote them.
	 */
	public static final Parcelable.Creator<TwitterAccount> CREATOR = new Parcelable.Creator<TwitterAccount>() {
		public TwitterAccount createFromParcel(Parcel in) {
			return new TwitterAccount(in);
		}

		public TwitterAccount[] newArray(int size) {
			return new TwitterAccount[size];
		}
	};

	/**
	 * Each listed column maps to itself. Every column in ALL_FIELDS has an entry, since the query
	 * builder resolves the requested columns through this map.
	 */
	private static HashMap<String, String> sTwitterAccountProjectionMap = new HashMap<String, String>();
	static final String ACCOUNTS_TABLE = "accounts";

	static {
		sTwitterAccountProjectionMap.put("id", "id");
		sTwitterAccountProjectionMap.put("username", "username");
		sTwitterAccountProjectionMap.put("password", "password");
		sTwitterAccountProjectionMap.put("apiurl", "apiurl");
		sTwitterAccountProjectionMap.put("defaultaccount", "defaultaccount");
		sTwitterAccountProjectionMap.put("enablessl", "enablessl");
		sTwitterAccountProjectionMap.put("user_id", "user_id");
		sTwitterAccountProjectionMap.put("rememberme", "rememberme");
		sTwitterAccountProjectionMap.put("oauth_token", "oauth_token");
		sTwitterAccountProjectionMap.put("oauth_secret", "oauth_secret");
		sTwitterAccountProjectionMap.put("oauth_secret", "oauth_secret");
		sTwitterAccountProjectionMap.put("tweet_id", "tweet_id");
		sTwitterAccountProjectionMap.put("is_protected", "is_protected");
		sTwitterAccountProjectionMap.put("is_verified", "is_verified");
		sTwitterAccountProjectionMap.put("selectedaccount", "selectedaccount");
		sTwitterAccountProjectionMap.put("enable_notifications", "enable_notifications");
		sTwitterAccountProjectionMap.put("avatar_url", "avatar_url");
	}

	/**
	 * Drops and recreates the table, so all stored accounts are lost. A failed drop, such as when
	 * the table does not exist yet, is only printed so the create still runs.
	 */
	public static void create_accounts(SQLiteDatabase db) {
		try {
			db.execSQL("drop table accounts;");
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		try {
			db.execSQL(CREATE_TABLE_ACCOUNTS);
			checkBackupFile(db);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds one account per row in table order. Any failure is logged and the rows read so far
	 * are returned, so callers get an empty list rather than an exception when the database cannot
	 * be read.
	 */
	public static ArrayList<TwitterAccount> getAccounts(SQLiteDatabase db) {
		
		ArrayList<TwitterAccount> accounts = new ArrayList<TwitterAccount>();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(ACCOUNTS_TABLE);
		qb.setProjectionMap(sTwitterAccountProjectionMap);

		Cursor c = null;
		try {
			c = qb.query(db, ALL_FIELDS, null, null, null, null, "");

			if (c.getCount() > 0) {
				if (c.moveToFirst()) {
					do {
						TwitterAccount acc = new TwitterAccount(c);
						accounts.add(acc);
					} while (c.moveToNext());
				}
			}
		} catch (Exception e) {
			// e.g. the database cannot be opened
			Log.e(TAG, "Error reading accounts", e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		if (c != null) {
			c.close();
		}

		return accounts;
	}

	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public static Cursor getAccountsCursor(SQLiteDatabase db) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(ACCOUNTS_TABLE);
		qb.setProjectionMap(sTwitterAccountProjectionMap);
		Cursor c = qb.query(db, ALL_FIELDS, null, null, null, null, "");

		return c;
	}

	/**
	 * Sorting by defaultaccount descending puts a stored default first. If no row is flagged, the
	 * first row is still returned and flagged in memory only; nothing is written. With an empty
	 * table the result is a blank account with id 0.
	 */
	public static TwitterAccount getDefaultAccount(SQLiteDatabase db) {
		TwitterAccount defaultAccount = new TwitterAccount();
		try {
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables(ACCOUNTS_TABLE);
			qb.setProjectionMap(sTwitterAccountProjectionMap);
			Cursor c = qb.query(db, ALL_FIELDS, null, null, null, null, "defaultaccount desc");

			if (c.getCount() > 0) {
				c.moveToFirst();
				defaultAccount = new TwitterAccount(c);
				if (!defaultAccount.isDefaultAccount()) {
					defaultAccount.setDefaultAccount(true);
				}
			}

			c.close();
		} catch (Exception e) {
			// A failure in the query is logged and an empty account is returned. Stored accounts
			// are kept.
			Log.e(TAG, "Error reading default account", e);
		}
		return defaultAccount;
	}

	/**
	 * Returns the first account, in table order, whose API URL contains twitter.com. If none
	 * matches, it falls back to the default account.
	 */
	public static TwitterAccount getDefaultTwitterAccount(SQLiteDatabase db) {
		for (TwitterAccount a : getAccounts(db)) {
			if (a.isTwitter()) {
				return a;
			}
		}

		return getDefaultAccount(db);
	}

	/**
	 * enable_notifications holds the is_activated flag (see save), so this returns accounts whose
	 * flag is 0.
	 */
	public static ArrayList<TwitterAccount> getNonActivatedAccounts(SQLiteDatabase db) {
		ArrayList<TwitterAccount> accounts = new ArrayList<TwitterAccount>();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(ACCOUNTS_TABLE);
		qb.setProjectionMap(sTwitterAccountProjectionMap);

		Cursor c = qb.query(db, ALL_FIELDS, "enable_notifications=0", null, null, null, "");

		if (c.getCount() > 0) {
			if (c.moveToFirst()) {
				do {
					TwitterAccount acc = new TwitterAccount(c);
					accounts.add(acc);
				} while (c.moveToNext());
			}
		}
		c.close();

		return accounts;
	}

	/**
	 * 0 means not yet stored; save uses that to choose insert over update.
	 */
	private int account_id = 0;

	/**
	 * account name
	 */
	private String username = "";

	/**
	 * account password
	 */
	private String password = "";

	/**
	 * the apiurl of this account
	 */
	private String apiurl = TWITTER_API_ENDPOINT_11;

	/**
	 * flag to tell if twitter id secured over ssl
	 */
	private boolean enableSSL = true;

	/**
	 * -1 until a user id is known. equals and hashCode depend only on this value.
	 */
	private long user_id = -1;

	/**
	 * Package-private; it is read and written directly only from this package.
	 */
	boolean defaultAccount;

	/* should we remain logged in for this account? */
	private boolean rememberme = true;

	private String oauth_token;

	private String oauth_secret;

	private boolean is_protected = false;

	private boolean is_activated = false;

	private boolean is_verified = false;

	private boolean is_selectedAccount = false;

	private String avatar_url = "";

	/**
	 * Kept in memory only; it is not written to the parcel, the table or JSON.
	 */
	private transient SecretKeySpec secretKeySpec;

	public TwitterAccount() {

	}

	/**
	 * load account settings from the accounts table
	 * 
	 * @param db
	 * @param account_id
	 */
	public TwitterAccount(SQLiteDatabase db, int account_id) {

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(ACCOUNTS_TABLE);
		qb.setProjectionMap(sTwitterAccountProjectionMap);
		// If no row has this id, the object keeps its field defaults, including account_id 0.
		Cursor c = qb.query(db, ALL_FIELDS, "id=" + account_id, null, null, null, "");

		if (c.moveToFirst()) {
			fromCursor(c);
		}

		c.close();

	}

	/**
	 * grab the default account
	 * 
	 * @param db
	 */
	public TwitterAccount(SQLiteDatabase db) {

		// An empty WHERE adds no filter, so the first row in defaultaccount descending order is
		// loaded, which is the stored default if one exists.
		Cursor c = query(db, "");
		if (c.getCount() > 0) {
			c.moveToFirst();
			fromCursor(c);
		}

		c.close();

	}

	/**
	 * create a new twitter account
	 * 
	 * @param username
	 *            - account name
	 * @param password
	 *            - account password
	 * @param apiurl
	 *            - twitter API URL
	 * @param defaultAccount
	 *            - is this the default account?
	 */
	public TwitterAccount(String username, String password, String apiurl, boolean defaultAccount, long user_id, String oauth_token, String oauth_secret,
			boolean is_protected, boolean is_activated, String avatar_url) {

		// trim() requires non-null username, password and apiurl; the tokens and avatar URL are
		// stored as given.
		this.username = username.trim();
		this.password = password.trim();
		this.apiurl = apiurl.trim();
		this.enableSSL = true;
		this.defaultAccount = defaultAccount;
		this.user_id = user_id;
		this.oauth_token = oauth_token;
		this.oauth_secret = oauth_secret;
		this.is_protected = is_protected;
		this.is_activated = is_activated;
		this.avatar_url = avatar_url;

	}

	/**
	 * Reads by position, so the cursor must follow ALL_FIELDS order. Column 11
	 * (enable_notifications) sets is_activated, and column 12 (is_verified) is not read. Unlike
	 * fromCursor, username and password are trimmed.
	 */
	public TwitterAccount(Cursor c) {
		setAccount_id(c.getInt(0));
		this.username = c.getString(1).trim();
		this.password = c.getString(2).trim();
		this.apiurl = c.getString(3);
		this.enableSSL = true;
		this.user_id = c.getLong(5);
		this.defaultAccount = (c.getInt(6) > 0) ? true : false;
		this.rememberme = (c.getInt(7) > 0) ? true : false;
		this.oauth_token = c.getString(8);
		this.oauth_secret = c.getString(9);
		this.is_protected = c.getInt(10) > 0 ? true : false;
		this.is_activated = c.getInt(11) > 0 ? true : false;
		this.is_selectedAccount = c.getInt(13) > 0 ? true : false;
		// avatar_url is looked up by name rather than position.
		int index = c.getColumnIndex("avatar_url");
		this.avatar_url = c.getString(index);
	}

	/**
	 * Within the first block, a missing key throws and skips the rest of that block. For example,
	 * without "password" the apiurl and defaultAccount fields keep their defaults. rememberme and
	 * avatar_url, which toJSONObject writes, are not read here.
	 */
	public TwitterAccount(JSONObject jsonObject) {
		try {
			this.user_id = jsonObject.getLong("user_id");
			this.username = jsonObject.getString("username").trim();
			this.password = jsonObject.getString("password").trim();
			this.apiurl = jsonObject.getString("apiurl").trim();
			this.enableSSL = true;
			this.defaultAccount = jsonObject.getBoolean("defaultAccount");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// getString throws when the key is absent, which the catch treats as having no OAuth
			// values. A missing token also skips the secret.
			if (jsonObject.getString("oauth_token") != null) {
				this.oauth_token = jsonObject.getString("oauth_token");
			}
			if (jsonObject.getString("oauth_secret") != null) {
				this.oauth_secret = jsonObject.getString("oauth_secret");
			}
		} catch (Exception e) {
			// No oauth values
		}
		try {
			if (jsonObject.getString("is_protected") != null) {
				this.is_protected = jsonObject.getBoolean("is_protected");
			}
		} catch (Exception e) {
			// field missing
		}
		try {
			if (jsonObject.getString("is_activated") != null) {
				this.is_activated = jsonObject.getBoolean("is_activated");
			}
		} catch (Exception e) {
			// field missing
		}

	}

	/**
	 * setup the db fields of this object using the cursor.
	 * 
	 * @param c
	 */
	private void fromCursor(Cursor c) {
		setAccount_id(c.getInt(0));
		this.username = c.getString(1);
		this.password = c.getString(2);
		this.apiurl = c.getString(3);
		this.enableSSL = true;
		this.user_id = c.getLong(5);
		this.defaultAccount = (c.getInt(6) > 0) ? true : false;
		this.rememberme = (c.getInt(7) > 0) ? true : false;
		this.oauth_token = c.getString(8);
		this.oauth_secret = c.getString(9);
		this.is_protected = c.getInt(10) > 0 ? true : false;
		this.is_activated = c.getInt(11) > 0 ? true : false;
		this.is_selectedAccount = c.getInt(13) > 0 ? true : false;
		int index = c.getColumnIndex("avatar_url");
		this.avatar_url = c.getString(index);
	}

	/**
	 * Reads must stay in the same order and with the same types as writeToParcel; any mismatch
	 * shifts every later field.
	 */
	protected TwitterAccount(Parcel in) {
		username = in.readString();
		password = in.readString();
		apiurl = in.readString();
		oauth_token = in.readString();
		oauth_secret = in.readString();
		user_id = in.readLong();
		enableSSL = in.readByte() != 0;
		rememberme = in.readByte() != 0;
		is_protected = in.readByte() != 0;
		is_activated = in.readByte() != 0;
		is_verified = in.readByte() != 0;
		is_selectedAccount = in.readByte() != 0;
		avatar_url = in.readString();
		account_id = in.readInt();
		defaultAccount = in.readByte() != 0;
	}

	/**
	 * check to see if this account has all correct settings
	 */
	public boolean has_credentials() {

		// Each value must be at least 2 characters long; one-character values count as missing.
		if (username.length() > 1 && password.length() > 1) {
			return true;
		}
		return false;
	}

	/**
	 * check to see if any of our accounts is marked as default
	 * 
	 * @param db
	 */
	public boolean has_default_account(SQLiteDatabase db) {

		// Adds the filter through appendWhere in query and returns whether any matching row
		// exists.
		Cursor c = query(db, "defaultaccount=1");

		boolean hasDefault = c.getCount() > 0;
		c.close();
		return hasDefault;

	}

	/**
	 * utility method to delete all sent/received messages for this account
	 */
	public void cleanupAllData(SQLiteDatabase db) {
		try {
			// Deletes rows whose account column equals this id in both message tables. Failures
			// are logged and not rethrown, so delete continues.
			db.delete("messages", "account=" + getAccountId(), null);
			db.delete("dmmessages", "account=" + getAccountId(), null);
		} catch (Exception e) {
			Log.i(TAG, "Exception while cleaning cached tweet/messages: " + e.toString());
			e.printStackTrace();
		}
	}

	public void delete(SQLiteDatabase db) {
		cleanupAllData(db);
		// Try to remove it from DB.
		db.delete(TwitterAccount.ACCOUNTS_TABLE, "id=" + getAccountId(), null);

		// The account that is now first is stored as default, so no later save takes that role.
		getDefaultAccount(db).setDefaultAccount(db);
	}

	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		// Only user_id is compared. Two unsaved accounts that both still have user_id -1 are
		// equal. Any object that is not a TwitterAccount is not equal.
		if (!(o instanceof TwitterAccount))
			return false;
		TwitterAccount account = (TwitterAccount) o;
		return this.user_id == account.user_id;
	}

	@Override
	public int hashCode() {
		// Hashes only user_id, which matches equals.
		return Long.hashCode(user_id);
	}

	/**
	 * Orders by selectedaccount then defaultaccount, both descending, so a selected row wins and
	 * the default is the fallback. If the winner was not selected, it is marked and saved, and
	 * save then clears selectedaccount on every other row.
	 */
	public TwitterAccount getSelectedAccount(SQLiteDatabase db) {
		TwitterAccount selectedAccount = new TwitterAccount();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(ACCOUNTS_TABLE);
		qb.setProjectionMap(sTwitterAccountProjectionMap);
		Cursor c = qb.query(db, ALL_FIELDS, null, null, null, null, "selectedaccount desc, defaultaccount desc");

		if (c.getCount() > 0) {
			c.moveToFirst();
			selectedAccount = new TwitterAccount(c);
			if (!selectedAccount.isSelectedAccount()) {
				selectedAccount.setSelectedAccount(true);
				selectedAccount.save(db);
			}
		}
		c.close();
		return selectedAccount;
	}

	public String getOAUTHSecret() {
		return oauth_secret;
	}

	public String getOAUTHToken() {
		return oauth_token;
	}

	/**
	 * Filters of one character or less, including the empty string, are ignored and all rows are
	 * returned. Rows are ordered default first.
	 */
	public Cursor query(SQLiteDatabase db, String WHERE) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(ACCOUNTS_TABLE);
		qb.setProjectionMap(sTwitterAccountProjectionMap);
		if (WHERE != null && !WHERE.equals("") && WHERE.length() > 1) {
			qb.appendWhere(WHERE);
		}
		Cursor c = qb.query(db, ALL_FIELDS, null, null, null, null, "defaultaccount desc");

		return c;
	}

	public void save(SQLiteDatabase db) {
		ContentValues v = new ContentValues();
		v.put("username", username);
		v.put("password", password);
		v.put("apiurl", apiurl);
		v.put("enablessl", enableSSL);
		v.put("user_id", user_id);
		v.put("rememberme", rememberme);
		v.put("oauth_token", oauth_token);
		v.put("oauth_secret", oauth_secret);
		v.put("is_protected", is_protected ? 1 : 0);
		v.put("enable_notifications", is_activated ? 1 : 0);
		v.put("avatar_url", avatar_url);
		v.put("selectedaccount", is_selectedAccount ? 1 : 0);

		// has_default_account runs before the insert. For example, on an empty table a new account
		// is stored with defaultaccount 1, but its in-memory flag keeps its prior value.
		if (!has_default_account(db)) { // first one is always default
			v.put("defaultaccount", true);
		} else {
			v.put("defaultaccount", defaultAccount);
		}

		if (getAccountId() <= 0) {
			// new account !
			long rowID = db.insertOrThrow(ACCOUNTS_TABLE, null, v);
			// The row id is narrowed to int by setAccount_id.
			this.setAccount_id(rowID);
		} else {
			// update account
			db.update(ACCOUNTS_TABLE, v, "id = ?", new String[] { String.valueOf(getAccountId()) });
		}

		if (is_selectedAccount) {
			// Runs after the write so that the new id is known for the exclusion and this row
			// keeps its flag.
			db.execSQL("update accounts set selectedaccount=0 where id<>?;", new Object[] { getAccountId() });
		}

		// make sure we clean up old entries if default account is the new one!
		if (defaultAccount) {
			// Clears defaultaccount on all rows, then sets it on this id, which leaves this
			// account as the single default.
			setDefaultAccount(db);
		}
	}

	/**
	 * Persists immediately; the flag goes to the enable_notifications column.
	 */
	public void setActivated(SQLiteDatabase db) {
		this.is_activated = true;
		this.save(db);
	}

	public String serviceName() {
		String serviceName = "Unknown";

		try {
			// The prefix lets Uri extract a host from the stored host-and-path form. A null host
			// throws, and the empty catch leaves "Unknown".
			Uri uri = Uri.parse("http://" + apiurl);

			// Checks run in this order and the first substring match wins.
			if (uri.getHost().contains("wozai.cc")) {
				serviceName = "Wozai";
			} else if (uri.getHost().contains("twitter.com")) {
				serviceName = "Twitter";
			} else if (uri.getHost().contains("status")) {
				serviceName = "StatusNet";
			} else if (uri.getHost().contains("identi")) {
				serviceName = "Identica";
			}
		} catch (Exception e) {
		}
		return serviceName;
	}

	@Deprecated
	public void setApiUrl(String apiurl) {
		if (apiurl.startsWith("http")) {
			Uri u = Uri.parse(apiurl);
			this.apiurl = u.getHost() + (u.getPath() == null ? "" : u.getPath());
		} else {
			this.apiurl = (apiurl.trim());
		}
	}

	/**
	 * The API host and path, stored as setApiUrl stores them.
	 */
	public void setApiBaseUrl(String apiurl) {
		setApiUrl(apiurl);
	}

	public String getApiBaseUrl() {
		return apiurl;
	}

	public int getAccountId() {
		return account_id;
	}

	/**
	 * @return the api URL of this account
	 */
	public String getApiUrl() {
		return apiurl;
	}

	public String getAvatarUrl() {
		return avatar_url;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	public SecretKeySpec getSecretKeySpec() {
		return secretKeySpec;
	}

	/**
	 * @return a signature of the account settings
	 */
	public String getSettingsSignature() {
		// Concatenates the values with no separator, and the SSL flag is appended as "true" or
		// "false".
		return this.username + this.password + this.apiurl + this.enableSSL;
	}

	/**
	 * @return the user_id
	 */
	public long getUser_id() {
		return user_id;
	}

	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	public boolean isActivated() {
		return is_activated;
	}

	public boolean isDefaultAccount() {
		return defaultAccount;
	}

	/**
	 * @return always true, ssl is always enabled
	 */
	public boolean isEnableSSL() {
		// Ignores the enableSSL field.
		return true;
	}

	public boolean isOAUTH() {
		// Both token and secret must be non-null and non-empty.
		if (oauth_token != null && oauth_secret != null && oauth_token.length() > 0 && oauth_secret.length() > 0) {
			return true;
		}
		return false;
	}

	public boolean isRememberMe() {
		return rememberme;
	}

	public boolean isSelectedAccount() {
		return is_selectedAccount;
	}

	public boolean isTwitter() {
		// Plain substring test on the stored URL, not a host parse like serviceName.
		if (this.apiurl.contains("twitter.com")) {
			return true;
		}
		return false;
	}

	public boolean isVerified() {

		return is_verified;
	}

	public boolean isWozai() {
		if (this.apiurl.contains("wozai")) {
			return true;
		}
		return false;
	}

	public boolean isprotected() {

		return is_protected;
	}

	public void setAccount_id(long accountId) {
		// Narrowing cast; ids above Integer.MAX_VALUE would wrap.
		this.account_id = (int) accountId;
	}

	public void setAvatarUrl(String avatar_url) {
		this.avatar_url = avatar_url;
	}

	public void setDefaultAccount(boolean defaultAccount) {
		this.defaultAccount = defaultAccount;
	}

	/**
	 * Two statements: the first clears every row and the second flags this id. The object's own
	 * defaultAccount field is not changed.
	 */
	public void setDefaultAccount(SQLiteDatabase db) {
		db.execSQL("update accounts set defaultaccount=0;");
		db.execSQL("update accounts set defaultaccount=1 where id=" + getAccountId() + ";");
	}

	public void setOAUTHCredentials(String oauth_token, String oauth_secret) {
		this.oauth_token = oauth_token;
		this.oauth_secret = oauth_secret;
	}

	public void setOAUTHSecret(String oauth_secret) {
		this.oauth_secret = oauth_secret;
	}

	public void setOAUTHToken(String oauth_token) {
		this.oauth_token = oauth_token;
	}

	/**
	 * @param password
	 *            the password to set
	 */
	public void setPassword(String password) {
		this.password = password.trim();
	}

	public void setProtected(boolean is_protected) {
		this.is_protected = is_protected;
	}

	/**
	 * @param rememberme
	 *            the rememberme to set
	 */
	public void setRememberMe(boolean rememberme) {
		this.rememberme = rememberme;
	}

	public void setSecretKeySpec(SecretKeySpec secretKeySpec) {
		this.secretKeySpec = secretKeySpec;
	}

	public void setSelectedAccount(boolean is_selectedAccount) {
		this.is_selectedAccount = is_selectedAccount;
	}

	/**
	 * Returns the value just assigned.
	 */
	public long setUser_id(long user_id) {
		return this.user_id = user_id;
	}

	/**
	 * @param username
	 *            the username to set
	 */
	public void setUsername(String username) {
		this.username = username.trim();
	}

	/**
	 * A put failure is printed and the partly filled object is returned.
	 */
	public JSONObject toJSONObject() {
		JSONObject jObj = new JSONObject();
		try {

			jObj.put("username", this.username);
			jObj.put("password", this.password);
			jObj.put("apiurl", this.apiurl);
			jObj.put("enableSSL", this.enableSSL);
			jObj.put("user_id", this.user_id);
			jObj.put("defaultAccount", this.defaultAccount);
			jObj.put("rememberme", this.rememberme);
			jObj.put("oauth_token", this.oauth_token);
			jObj.put("oauth_secret", this.oauth_secret);
			jObj.put("is_protected", this.is_protected);
			jObj.put("is_activated", this.is_activated);
			jObj.put("avatar_url", this.avatar_url);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jObj;
	}

	@Override
	public String toString() {
		// Twitter accounts show the bare username; all others show username@service name.
		if(serviceName().contains("Twitter")) {
		return this.username;
		}else {
			return this.username + "@" + serviceName();
		}
	}

	public boolean updateAvatarUrl() {
		boolean result = true;
		try {
			// Fetches the profile through the shared API singleton and saves through its database.
			// Any failure is logged and returns false; if the fetch fails, nothing is set or
			// saved.
			this.setAvatarUrl(TwitterApiPlus.getInstance().getTwitterApi().show(getUsername()).getProfileImageUrl());
			save(TwitterApiPlus.getInstance().getDB());
		} catch (Exception e) {
			UCLogger.e("TwitterAccount", "error updating avatar: ", e);
			result = false;
		}

		return result;
	}

	public void updateProtectionStatus(SQLiteDatabase db) {
		// Writes only the is_protected column for this row, leaving the other stored fields
		// unchanged.
		db.execSQL("update accounts set is_protected=" + (is_protected ? 1 : 0) + " where id=" + getAccountId() + ";");
	}

	@Deprecated
	public static void backup2File(SQLiteDatabase db) {
	}

	@Deprecated
	public static void checkBackupFile(SQLiteDatabase db) {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(username);
		dest.writeString(password);
		dest.writeString(apiurl);
		dest.writeString(oauth_token);
		dest.writeString(oauth_secret);
		dest.writeLong(user_id);
		dest.writeByte((byte) (enableSSL ? 1 : 0));
		dest.writeByte((byte) (rememberme ? 1 : 0));
		dest.writeByte((byte) (is_protected ? 1 : 0));
		dest.writeByte((byte) (is_activated ? 1 : 0));
		dest.writeByte((byte) (is_verified ? 1 : 0));
		dest.writeByte((byte) (is_selectedAccount ? 1 : 0));
		dest.writeString(avatar_url);
		dest.writeInt(account_id);
		dest.writeByte((byte) (defaultAccount ? 1 : 0));

	}
	
}
