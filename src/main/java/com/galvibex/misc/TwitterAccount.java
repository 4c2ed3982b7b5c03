/*
 * Holds one microblog account's login, endpoint and OAuth credentials, and moves it between
 * memory, rows of the SQLite "accounts" table and a JSON backup file. Every query requests the
 * same eleven columns in one order, and the Cursor constructor and fromCursor read them by index.
 * Each save and delete rewrites the backup file from the table, and checkBackupFile replays that
 * file through save to rebuild the table. setDefaultAccount(db) clears the flag on all rows before
 * setting it on this account's id, so at most one row stays flagged.
 */
package com.galvibex.misc;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.galvibex.GalvibexCustomization;
import com.solronex.net.oauth.OauthClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterAccount implements BaseColumns, OauthClient {

	static final String TAG = "TwitterAccount";

	public static final String BACKUP_FILENAME = "backup.dat";
	public static final String BACKUP_FILE_PATH = "/data/data/com.galvibex";

	public static final String TWITTER_API_ENDPOINT = "api.twitter.com/1";

	/**
	 * Maps each column name the queries here request to itself; every SQLiteQueryBuilder in this
	 * class uses it.
	 */
	private static HashMap<String, String> sTwitterAccountProjectionMap;

	static {
		// Twitter accounts projection map
		sTwitterAccountProjectionMap = new HashMap<String, String>();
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

	}

	private String username = "";
	private String password = "";
	private String apiurl = TWITTER_API_ENDPOINT;
	private long user_id = -1;
	/**
	 * Transient, and neither toJSONObject nor save writes it, so it exists only in memory.
	 */
	private transient SecretKeySpec secretKeySpec;
	private boolean enableSSL;

	private boolean rememberme = true;
	private boolean is_protected = false;

	/**
	 * A value of 0 or below means the account has no row yet, which makes save insert instead of
	 * update.
	 */
	private int account_id = 0;

	boolean defaultAccount;
	private String oauth_token;
	private String oauth_secret;
	private String avatar_url = "";

	/**
	 * username, password and apiurl are trimmed here, so a null for any of them throws
	 * NullPointerException.
	 */
	public TwitterAccount(String username, String password, String apiurl, boolean enableSSL, boolean defaultAccount,
			long user_id2, String oauth_token, String oauth_secret, boolean is_protected) {

		this.username = username.trim();
		this.password = password.trim();
		this.apiurl = apiurl.trim();
		this.enableSSL = enableSSL;
		this.defaultAccount = defaultAccount;
		this.user_id = user_id2;
		this.oauth_token = oauth_token;
		this.oauth_secret = oauth_secret;
		this.is_protected = is_protected;

	}

	/**
	 * A missing or mistyped required key aborts the first block, leaving later fields at their
	 * defaults. oauth, is_protected and rememberme are optional and read on their own. A missing
	 * rememberme stays true.
	 */
	public TwitterAccount(JSONObject obj) {
		try {
			user_id = obj.getLong("user_id");
			username = obj.getString("username").trim();
			password = obj.getString("password").trim();
			apiurl = obj.getString("apiurl").trim();
			enableSSL = obj.getBoolean("enableSSL");
			defaultAccount = obj.getBoolean("defaultAccount");

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// A missing oauth_token makes getString throw, which also skips oauth_secret, leaving both
		// null.
		try {
			if (obj.getString("oauth_token") != null) {
				oauth_token = obj.getString("oauth_token");
			}
			if (obj.getString("oauth_secret") != null) {
				oauth_secret = obj.getString("oauth_secret");
			}
		} catch (Exception e) {

		}

		try {
			// getString throws when the key is absent; getBoolean then accepts either a boolean or
			// the text "true"/"false".
			if (obj.getString("is_protected") != null) {
				is_protected = obj.getBoolean("is_protected");
			}
		} catch (Exception e) {

		}
		rememberme = obj.optBoolean("rememberme", true);

	}

	public TwitterAccount() {
		this.username = "";
		this.password = "";
		this.apiurl = TWITTER_API_ENDPOINT;
		this.enableSSL = false;
		defaultAccount = false;
		is_protected = false;
		rememberme = true;
	}

	/**
	 * Indices follow the projection order id, username, password, apiurl, enablessl, user_id,
	 * defaultaccount, rememberme, oauth_token, oauth_secret, tweet_id. Index 10 holds the
	 * protected flag, and any integer above 0 reads as true. username and password are trimmed;
	 * apiurl is not.
	 */
	public TwitterAccount(Cursor c) {
		this.setAccount_id(c.getInt(0));
		username = c.getString(1).trim();
		password = c.getString(2).trim();
		apiurl = c.getString(3);
		this.enableSSL = c.getInt(4) > 0;
		user_id = c.getLong(5);
		defaultAccount = c.getInt(6) > 0;
		rememberme = c.getInt(7) > 0;
		oauth_token = c.getString(8);
		oauth_secret = c.getString(9);
		is_protected = c.getInt(10) > 0;

	}

	/**
	 * query with an empty filter returns all rows with the flagged default first, so this loads
	 * the default account; an empty table leaves the field defaults and account_id 0.
	 */
	public TwitterAccount(SQLiteDatabase db) {
		Cursor c = query(db, "");
		if (c.getCount() > 0) {
			c.moveToFirst();
			fromCursor(c);
		}
		c.close();
	}

	/**
	 * If no row has id aid, the fields keep their defaults and account_id stays 0.
	 */
	public TwitterAccount(SQLiteDatabase db, int aid) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("accounts");
		qb.setProjectionMap(sTwitterAccountProjectionMap);

		Cursor c = qb.query(db, new String[] { "id", "username", "password", "apiurl", "enablessl", "user_id",
				"defaultaccount", "rememberme", "oauth_token", "oauth_secret", "tweet_id" }, "id=" + aid, null, null,
				null, "");
		if (c.moveToFirst()) {
			this.fromCursor(c);
		}
		c.close();
	}

	/**
	 * Restores the accounts from the backup file, if it is present.
	 */
	public static void checkBackupFile(SQLiteDatabase db) {

		File f = new File(BACKUP_FILE_PATH + "/" + BACKUP_FILENAME);

		if (f.exists() && f.canRead()) {
			byte[] buf = new byte[(int) f.length()];
			FileInputStream fin;

			try {
				fin = new FileInputStream(BACKUP_FILE_PATH + "/" + BACKUP_FILENAME);
				int off = 0;
				int n;
				// Reads until the buffer is full or read returns 0 or less; only the first off
				// bytes are decoded, so a short file still parses.
				while (off < buf.length && (n = fin.read(buf, off, buf.length - off)) > 0) {
					off += n;
				}
				fin.close();

				JSONArray arr = new JSONArray(new String(buf, 0, off));
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj = arr.getJSONObject(i);
					// The JSON carries no row id, so each restored account has account_id 0 and
					// save inserts it as a new row, also rewriting the backup file.
					TwitterAccount acc = new TwitterAccount(obj);
					acc.save(db);
					if (acc.isDefaultAccount()) {
						acc.setDefaultAccount(db);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/** creates file with the backup or list of accounts */
	public static void backup2File(SQLiteDatabase db) throws JSONException, IOException {
		/*
		 * creating folder for backup, if doesn't exist
		 */
		File f = new File(BACKUP_FILE_PATH);
		if (!f.exists()) {
			f.mkdirs();
		}

		// When PREMIUM_ENABLE is false getAccounts returns at most one account, so the backup then
		// holds only that one.
		ArrayList<TwitterAccount> accounts = getAccounts(db);
		Iterator<TwitterAccount> it = accounts.iterator();
		FileOutputStream fout = new FileOutputStream(BACKUP_FILE_PATH + "/" + BACKUP_FILENAME);
		JSONArray arr = new JSONArray();
		while (it.hasNext()) {
			arr.put(it.next().toJSONObject());
		}
		try {
			// The stream is closed in the finally block even when the write fails; the earlier
			// open has already truncated the file.
			fout.write(arr.toString().getBytes());
			fout.flush();
		} finally {
			fout.close();
		}

	}

	/**
	 * Writes the keys the JSON constructor reads, without the row id or avatar URL. org.json's put
	 * drops a key whose value is null, so an unset OAuth token or secret is left out.
	 */
	public JSONObject toJSONObject() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("username", username);
			obj.put("password", password);
			obj.put("apiurl", apiurl);
			obj.put("enableSSL", enableSSL);
			obj.put("user_id", user_id);
			obj.put("defaultAccount", defaultAccount);
			obj.put("rememberme", rememberme);
			obj.put("oauth_token", oauth_token);
			obj.put("oauth_secret", oauth_secret);
			obj.put("is_protected", is_protected);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	public static ArrayList<TwitterAccount> getAccounts(SQLiteDatabase db) {
		ArrayList<TwitterAccount> accounts = new ArrayList<TwitterAccount>();

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("accounts");
		qb.setProjectionMap(sTwitterAccountProjectionMap);

		Cursor c = qb.query(db, new String[] { "id", "username", "password", "apiurl", "enablessl", "user_id",
				"defaultaccount", "rememberme", "oauth_token", "oauth_secret", "tweet_id" }, null, null, null, null,
				"");

		if (c.getCount() > 0) {
			c.moveToFirst();
			do {
				accounts.add(new TwitterAccount(c));
			} while (c.moveToNext() && GalvibexCustomization.PREMIUM_ENABLE);
		}
		c.close();
		return accounts;
	}

	/**
	 * Getting the default account or first in the table. If first in the table
	 * isn't marked default, we set it
	 */
	public static TwitterAccount getDefaultAccount(SQLiteDatabase db) {
		// Returned unchanged, with account_id 0, when the table is empty.
		TwitterAccount account = new TwitterAccount();

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("accounts");
		qb.setProjectionMap(sTwitterAccountProjectionMap);

		Cursor c = qb.query(db, new String[] { "id", "username", "password", "apiurl", "enablessl", "user_id",
				"defaultaccount", "rememberme", "oauth_token", "oauth_secret", "tweet_id" }, null, null, null, null,
				"defaultaccount desc");
		if (c.getCount() > 0) {
			c.moveToFirst();
			account = new TwitterAccount(c);
			// Only the in-memory flag changes; nothing is written until the caller saves or calls
			// setDefaultAccount(db).
			if (!account.isDefaultAccount()) {
				// making this account as default cause there are no default and
				// we have at least one in DB.
				account.setDefaultAccount(true);
			}
		}
		c.close();
		return account;
	}

	/**
	 * Getting the first twitter account, if no one, getting default account
	 */
	public static TwitterAccount getDefaultTwitterAccount(SQLiteDatabase db) {
		ArrayList<TwitterAccount> accounts = getAccounts(db);
		Iterator<TwitterAccount> it = accounts.iterator();
		while (it.hasNext()) {
			TwitterAccount account = it.next();
			// Returns the first account, in table order, whose apiurl contains "twitter.com".
			if (account.isTwitter()) {
				return account;
			}
		}
		return getDefaultAccount(db);
	}

	public static Cursor getAccountsCursor(SQLiteDatabase db) {

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("accounts");
		qb.setProjectionMap(sTwitterAccountProjectionMap);

		Cursor c = qb.query(db, new String[] { "id", "username", "password", "apiurl", "enablessl", "user_id",
				"defaultaccount", "rememberme", "oauth_token", "oauth_secret", "tweet_id" }, null, null, null, null,
				"");

		// The caller owns the returned cursor and must close it.
		return c;

	}

	public boolean has_credentials() {
		// Each value must be longer than one character, so a one-letter username fails.
		return username.length() > 1 && password.length() > 1;
	}

	public boolean isNotTwitter() {
		return !apiurl.contains("twitter.com");
	}

	public boolean isTwitter() {
		return apiurl.contains("twitter.com");
	}

	public boolean isWozai() {
		return apiurl.contains("wozai");
	}

	public String getProfileLink(String username) {
		Uri uri = Uri.parse("http://" + apiurl);

		return (uri.getHost().contains("wozai.cc") ? "http://m.wozai.cc/" + username : uri.getHost().contains("twitter") ? "http://mobile.twitter.com/" + username : "http://" + uri.getHost() + "/" + username);

	}

	public String serviceName() {
		String s = "Unknown";
		try {

			Uri uri = Uri.parse("http://" + this.apiurl);

			// For apiurl "example.org/api" the host "example.org" gives "Example.org" by
			// capitalising its first letter. A null or empty host throws, and the catch keeps
			// "Unknown".
			s = (uri.getHost().contains("wozai.cc") ? "Wozai" : uri.getHost().contains("twitter.com") ? "Twitter" : "" + uri.getHost().substring(0, 1).toUpperCase() + uri.getHost().substring(1));

		} catch (Exception e) {

		}

		return s;
	}

	public boolean has_default_account(SQLiteDatabase db) {
		// The cursor is closed before returning, so only the count escapes.
		Cursor c = query(db, "defaultaccount=1");
		boolean has = c.getCount() > 0;
		c.close();
		return has;
	}

	/**
	 * Same column order as the Cursor constructor, but username and password are not trimmed here.
	 */
	private void fromCursor(Cursor c) {
		this.setAccount_id(c.getInt(0));
		username = c.getString(1);
		password = c.getString(2);
		apiurl = c.getString(3);
		this.enableSSL = c.getInt(4) > 0;
		user_id = c.getLong(5);
		defaultAccount = c.getInt(6) > 0;
		rememberme = c.getInt(7) > 0;
		oauth_token = c.getString(8);
		oauth_secret = c.getString(9);
		is_protected = c.getInt(10) > 0;
	}

	public Cursor query(SQLiteDatabase db, String where) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("accounts");
		qb.setProjectionMap(sTwitterAccountProjectionMap);

		// A where of zero or one character is ignored, so "" returns every row.
		if (where != null && where.length() > 1) {
			qb.appendWhere(where);
		}

		Cursor c = qb.query(db, new String[] { "id", "username", "password", "apiurl", "enablessl", "user_id",
				"defaultaccount", "rememberme", "oauth_token", "oauth_secret", "tweet_id" }, null, null, null, null,
				"defaultaccount desc");
		return c;
	}

	public void save(SQLiteDatabase db) {
		ContentValues values = new ContentValues();

		/*
		 * enabling the SSL toggle if the endpoint name uses https
		 */
		if (apiurl != null && apiurl.startsWith("https://")) {
			enableSSL = true;
		}
		values.put("username", username);
		values.put("password", password);
		values.put("apiurl", apiurl);
		values.put("enablessl", enableSSL);
		values.put("user_id", user_id);
		values.put("rememberme", rememberme);
		values.put("oauth_token", oauth_token);
		values.put("oauth_secret", oauth_secret);
		// the protected flag is stored in the tweet_id column
		values.put("tweet_id", is_protected);

		// Checked before this account is written, so the first account stored in an empty table
		// gets defaultaccount=1 while its in-memory flag stays unchanged.
		if (!has_default_account(db)) {
			values.put("defaultaccount", true);
		} else {
			values.put("defaultaccount", defaultAccount);
		}

		if (getAccount_id() > 0) {
			db.update("accounts", values, "id=" + getAccount_id(), null);
		} else {
			// insertOrThrow throws on failure and otherwise returns the new row id, which becomes
			// this account's id for later updates.
			setAccount_id(db.insertOrThrow("accounts", null, values));
		}

		if (defaultAccount) {
			// cleaning DB. need only one default account
			setDefaultAccount(db);
		}

		try {
			// Backup failures are only logged; the database write above stays in place.
			backup2File(db);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void delete(SQLiteDatabase db) {

		// Cached messages are removed first, keyed by the same account id as the row deleted next.
		cleanupAllData(db);

		db.delete("accounts", "id=" + getAccount_id(), null);
		// Promotes the first remaining row (the flagged one, if any). With the table empty the id
		// is 0, so every row is cleared and none is flagged.
		getDefaultAccount(db).setDefaultAccount(db);

		try {
			backup2File(db);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void cleanupAllData(SQLiteDatabase db) {
		try {
			// A failure here is logged and the account row is still deleted by the caller.
			db.delete("messages", "account=" + getAccount_id(), null);
			db.delete("dmmessages", "account=" + getAccount_id(), null);
		} catch (Exception ex) {
			Log.i(TAG, "Exception while cleaning cached tweet/messages: " + ex.toString());
			ex.printStackTrace();
		}
	}

	public String getUsername() {
		return username;
	}

	public void setOAUTHCredentials(String oauth_token, String oauth_secret) {
		this.oauth_token = oauth_token;
		this.oauth_secret = oauth_secret;
	}

	public void setOAUTHToken(String oauth_token) {
		this.oauth_token = oauth_token;
	}

	public void setOAUTHSecret(String oauth_secret) {
		this.oauth_secret = oauth_secret;
	}

	public String getPassword() {
		return password;
	}

	public String getApiUrl() {
		return apiurl;
	}

	public void setUsername(String username) {
		this.username = username.trim();
	}

	public String getOAUTHToken() {
		return oauth_token;
	}

	public String getOAUTHSecret() {
		return oauth_secret;
	}

	public void setPassword(String password) {
		this.password = password.trim();
	}

	public void setApiUrl(String apiurl) {
		if (apiurl.startsWith("http")) {
			Uri uri = Uri.parse(apiurl);
			this.apiurl = uri.getHost() + (uri.getPath() == null ? "" : uri.getPath());
			this.enableSSL = uri.getScheme().equals("https");
		} else {
			this.apiurl = apiurl.trim();
		}
	}

	public void setDefaultAccount(SQLiteDatabase db) {
		// Clearing every row before setting this id keeps at most one default. The two statements
		// run without a transaction.
		db.execSQL("update accounts set defaultaccount=0;");
		db.execSQL("update accounts set defaultaccount=1 where id=" + getAccount_id() + ";");
	}

	public String getSettingsSignature() {
		// Joins the four connection settings into one string, e.g.
		// "userpassapi.twitter.com/1false".
		return username + password + apiurl + enableSSL;
	}

	public boolean isEnableSSL() {
		return enableSSL;
	}

	public void setEnableSSL(boolean enableSSL) {
		this.enableSSL = enableSSL;
	}

	public long getUser_id() {
		return user_id;
	}

	public long setUser_id(long user_id) {
		// Returns the value just assigned.
		return this.user_id = user_id;
	}

	public void setAccount_id(long account_id) {
		// Row ids are narrowed to int by the cast.
		this.account_id = (int) account_id;
	}

	/**
	 * The account's row id, as the newer screens name it.
	 */
	public int getAccountId() {
		return getAccount_id();
	}

	/**
	 * The account's picture while the app runs; the accounts table has no column for it.
	 */
	public String getAvatarUrl() {
		return avatar_url;
	}

	public void setAvatarUrl(String avatar_url) {
		this.avatar_url = avatar_url;
	}

	public int getAccount_id() {
		return account_id;
	}

	public boolean isDefaultAccount() {
		return defaultAccount;
	}

	public void setDefaultAccount(boolean defaultAccount) {
		this.defaultAccount = defaultAccount;
	}

	@Override
	public String toString() {
		// A Twitter account prints as "@name"; any other prints as "name@Service", using
		// serviceName.
		return (serviceName().contains("Twitter") ? "@" + getUsername() : "" + getUsername() + "@" + serviceName());
	}

	public void setRememberMe(boolean rememberme) {
		this.rememberme = rememberme;
	}


    public boolean isRememberMe() {
        return rememberme;
    }

    public boolean isProtected() { return is_protected; }

    public void setProtected(boolean is_protected) {
        this.is_protected = is_protected;
    }

    public void setSecretKeySpec(SecretKeySpec secretKeySpec){
		this.secretKeySpec = secretKeySpec;
	}

	public SecretKeySpec getSecretKeySpec(){
		return secretKeySpec;
	}

	public boolean isOAUTH() {
		// True only when both token and secret are non-null and non-empty.
		return (oauth_token!=null && oauth_secret!=null && oauth_token.length()>0 && oauth_secret.length()>0);
	}
}
