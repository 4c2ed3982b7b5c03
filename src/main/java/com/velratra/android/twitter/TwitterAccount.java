/*
 * Represents one microblogging account and maps it to and from the accounts table, database
 * cursors and JSON. Constructors and static finders build instances from rows read in ALL_FIELDS
 * column order. save inserts or updates the row, and when this account is the default it clears
 * the default flag on every other row. The default and selected accounts are found by sorting on
 * those flags and taking the first row. delete removes the account's cached messages, then its
 * row, then promotes a new default. Substring checks on apiurl decide the service name, the
 * profile links and the display text.
 */
package com.velratra.android.twitter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.spec.SecretKeySpec;

import com.solronex.net.oauth.OauthClient;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterAccount implements BaseColumns, OauthClient {

    final static String TAG = "TwitterAccount";
    final static String ACCOUNTS_TABLE = "accounts";
    public static final String TWITTER_API_ENDPOINT = "api.twitter.com/1";

    /**
     * This column order fixes the indexes read by TwitterAccount(Cursor) and fromCursor: 0 id, 1
     * username, 2 password, 3 apiurl, 4 enablessl, 5 user_id, 6 defaultaccount, 7 rememberme, 8
     * oauth_token, 9 oauth_secret, 10 is_protected, 11 enable_notifications, 13 selectedaccount.
     * Reordering the array shifts every one of those reads.
     */
    private static final String[] ALL_FIELDS = new String[]
            {"id", "username", "password", "apiurl", "enablessl", "user_id",
                    "defaultaccount", "rememberme", "oauth_token", "oauth_secret",
                    "is_protected", "enable_notifications", "is_verified", "selectedaccount"};

    /**
     * The schema also has is_activated, tweet_id, mention_id and direct_id columns, which
     * ALL_FIELDS does not read. create_accounts builds the table from its own copy of this text,
     * so a schema change has to be made in both places.
     */
    public static final String CREATE_TABLE_ACCOUNTS =
            "create table " + ACCOUNTS_TABLE + " (" +
                    "id integer primary key, " +
                    "username text DEFAULT '', " +
                    "password text DEFAULT ''," +
                    "apiurl text DEFAULT '', " +
                    "enablessl integer default '0', " +
                    "user_id integer default '0', " +
                    "defaultaccount integer default '0', " +
                    "rememberme integer default '1', " +
                    "is_protected integer default '0', " +
                    "is_activated  integer default '0', " +
                    "is_verified integer default '0', " +
                    "selectedaccount integer default '0', " +
                    "tweet_id integer default '0', " +
                    "mention_id integer default '0', " +
                    "direct_id integer default '0', " +
                    "oauth_token text DEFAULT '', " +
                    "oauth_secret text DEFAULT '', " +
                    "enable_notifications integer default '1'" +
                    ");";

    private String username = "";
    private String password = "";
    private String apiurl = TWITTER_API_ENDPOINT;
    private long user_id = -1;
    private boolean rememberme = true;
    private boolean is_protected = false;
    /**
     * Read from and written to the enable_notifications column, not the is_activated column.
     */
    private boolean is_activated = false; // has push notifications enabled.
    private boolean is_verified = false;
    private boolean is_selectedAccount = false;
    /**
     * A value of 0 means the account is not yet stored: save inserts a new row while this is not
     * positive and updates by id otherwise.
     */
    private int account_id = 0;
    private boolean enableSSL;
    boolean defaultAccount;
    /**
     * May be null; isOAUTH accepts the pair only when both token and secret are non-empty.
     */
    private String oauth_token;
    private String oauth_secret;

    /**
     * Transient, and not part of the database row or of the toJSONObject output; it lives only in
     * memory through its setter and getter.
     */
    private transient SecretKeySpec secretKeySpec;

    public TwitterAccount() {
        this.username = "";
        this.password = "";
        this.apiurl = TwitterAccount.TWITTER_API_ENDPOINT;
        this.enableSSL = false;
        this.defaultAccount = false;
        this.is_protected = false;
        this.rememberme = true;
    }

    /**
     * Reads the row at the cursor's current position without moving the cursor, so the caller must
     * position it first. Username and password are trimmed.
     */
    public TwitterAccount(Cursor cursor) {
        setAccount_id(cursor.getInt(0));
        this.username = cursor.getString(1).trim();
        this.password = cursor.getString(2).trim();
        this.apiurl = cursor.getString(3);
        this.enableSSL = cursor.getInt(4)>0;
        this.user_id = cursor.getLong(5);
        this.defaultAccount = cursor.getInt(6)>0;
        this.rememberme = cursor.getInt(7)>0;
        this.oauth_token = cursor.getString(8);
        this.oauth_secret = cursor.getString(9);
        this.is_protected = cursor.getInt(10)>0;
        this.is_activated = cursor.getInt(11)>0;
        this.is_selectedAccount = cursor.getInt(13)>0;
    }

    /**
     * Loads the first row ordered by defaultaccount descending, which is the flagged default if
     * there is one. With an empty table the fields keep their initial values.
     */
    public TwitterAccount(SQLiteDatabase db) {
        Cursor cursor = query(db,"");
        if (cursor.getCount()>0) {
            cursor.moveToFirst();
            fromCursor(cursor);
        }
        cursor.close();
    }
    
    /**
     * Loads the row with the given id, which is joined into the selection text. If no row matches,
     * the object keeps its initial values with account_id 0.
     */
    public TwitterAccount(SQLiteDatabase db, int account_id) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(ACCOUNTS_TABLE);
        qb.setProjectionMap(TwitterAccount.sTwitterAccountProjectionMap);
        Cursor cursor = qb.query(db,
                ALL_FIELDS,
                "id=" + account_id,
                null, null, null,
                "");
        if (cursor.moveToFirst())
            fromCursor(cursor);
        cursor.close();

    }

    /**
     * Creates an account from its individual settings.
     */
    public TwitterAccount(String username, String password, String apiurl, boolean enableSSL, boolean defaultAccount, long user_id, String oauth_token, String oauth_secret, boolean is_protected, boolean is_activated) {
        // trim() needs non-null username, password and apiurl.
        this.username = username.trim();
        this.password = password.trim();
        this.apiurl = apiurl.trim();
        this.enableSSL = enableSSL;
        this.defaultAccount = defaultAccount;
        this.user_id = user_id;
        this.oauth_token = oauth_token;
        this.oauth_secret = oauth_secret;
        this.is_protected = is_protected;
        this.is_activated = is_activated;
    }

    /**
     * Creates twitter accounts from JSON object.
     *
     * @param serializedTwitterAccount
     */
    public TwitterAccount(JSONObject serializedTwitterAccount) {
        // The required keys are read one after another in a single try. A missing key leaves that
        // field and every later required field at its initial value, and the error is only
        // printed.
        try {
            this.user_id = serializedTwitterAccount.getLong("user_id");
            this.username = serializedTwitterAccount.getString("username").trim();
            this.password = serializedTwitterAccount.getString("password").trim();
            this.apiurl = serializedTwitterAccount.getString("apiurl").trim();
            this.enableSSL = serializedTwitterAccount.getBoolean("enableSSL");
            this.defaultAccount = serializedTwitterAccount.getBoolean("defaultAccount");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // try/catch, because may be non existent
        try {
            // If oauth_token is missing, the exception skips the oauth_secret read as well.
            if (serializedTwitterAccount.getString("oauth_token")!=null) {
                this.oauth_token = serializedTwitterAccount.getString("oauth_token");
            }
            if (serializedTwitterAccount.getString("oauth_secret")!=null) {
                this.oauth_secret = serializedTwitterAccount.getString("oauth_secret");
            }
        } catch (Exception e) {
        }
        try {
            // Each flag has its own try, so an absent flag does not stop the others from being
            // read.
            if (serializedTwitterAccount.getString("is_protected")!=null) {
                this.is_protected = serializedTwitterAccount.getBoolean("is_protected");
            }
        } catch (Exception e) {}
        try {
            if (serializedTwitterAccount.getString("is_activated")!=null) {
                this.is_activated = serializedTwitterAccount.getBoolean("is_activated");
            }
        } catch (Exception e) {}
    }

    public boolean isprotected() {
        return is_protected;
    }

    public void setProtected(boolean is_protected) {
        this.is_protected = is_protected;
    }

    public boolean isOAUTH() {
        return null!=oauth_token && null!=oauth_secret && oauth_token.length()>0 && oauth_secret.length()>0;
    }

    /**
     * Writes the password and OAuth secret along with the other settings. is_verified,
     * is_selectedAccount and account_id are left out, and the JSON constructor reads back every
     * key here except rememberme.
     */
    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("username", this.username);
            obj.put("password", this.password);
            obj.put("apiurl", this.apiurl);
            obj.put("enableSSL", this.enableSSL);
            obj.put("user_id", this.user_id);
            obj.put("defaultAccount", this.defaultAccount);
            obj.put("rememberme", this.rememberme);
            obj.put("oauth_token", this.oauth_token);
            obj.put("oauth_secret", this.oauth_secret);
            obj.put("is_protected", is_protected);
            obj.put("is_activated", is_activated);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }


    /**
     * Builds a new object for each row, in the order SQLite returns them. An empty table gives an
     * empty list, not null.
     */
    public static ArrayList<TwitterAccount> getAccounts(SQLiteDatabase db) {
        ArrayList<TwitterAccount> accounts = new ArrayList<TwitterAccount>();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(ACCOUNTS_TABLE);
        qb.setProjectionMap(TwitterAccount.sTwitterAccountProjectionMap);
        Cursor cursor = qb.query(db,
                ALL_FIELDS,
                null,
                null, null, null,
                "");

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                accounts.add(new TwitterAccount(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return accounts;
    }


    /**
     * Filters on enable_notifications=0, the column that backs is_activated, so the result is the
     * accounts whose is_activated is false.
     */
    public static ArrayList<TwitterAccount> getNonActivatedAccounts(SQLiteDatabase db) {
        ArrayList<TwitterAccount> accounts = new ArrayList<TwitterAccount>();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(ACCOUNTS_TABLE);
        qb.setProjectionMap(TwitterAccount.sTwitterAccountProjectionMap);
        Cursor cursor = qb.query(db,
                ALL_FIELDS,
                "enable_notifications=0",
                null, null, null,
                "");

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                accounts.add(new TwitterAccount(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return accounts;
    }

    /**
     * Get the default account from the database.
     */
    public static TwitterAccount getDefaultAccount(SQLiteDatabase db) {
        // Stays a blank account with account_id 0 when the table is empty or the query fails.
        TwitterAccount account = new TwitterAccount();
        try {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables(ACCOUNTS_TABLE);
            qb.setProjectionMap(TwitterAccount.sTwitterAccountProjectionMap);
            Cursor cursor = qb.query(db,
                    ALL_FIELDS,
                    null,
                    null, null, null,
                    "defaultaccount desc");
            // Sorting defaultaccount descending puts a flagged row first. If no row is flagged,
            // the first row is still returned and marked default in memory only; nothing is
            // written to the database.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                account = new TwitterAccount(cursor);
                if (!account.isDefaultAccount()) {
                    account.setDefaultAccount(true);
                }
            }
            cursor.close();
        } catch (SQLiteException e) {
            // recreate the accounts table when it cannot be queried
            create_accounts(db);
        } catch (Exception e) {
            Log.e(TAG, "Exception while reading default account: "+e.toString());
        }

        return account;
    }

    /**
     * Drops any existing accounts table with all its rows and creates an empty one. A failure in
     * either step is swallowed, and checkBackupFile has an empty body.
     */
    public static void create_accounts(SQLiteDatabase db) {
        try {
            db.execSQL("drop table accounts;");
        } catch (SQLiteException e) {

        }
        try {
            String CREATE_TABLE_ACCOUNTS =
                    "create table " + ACCOUNTS_TABLE + " (" +
                            "id integer primary key, " +
                            "username text DEFAULT '', " +
                            "password text DEFAULT ''," +
                            "apiurl text DEFAULT '', " +
                            "enablessl integer default '0', " +
                            "user_id integer default '0', " +
                            "defaultaccount integer default '0', " +
                            "rememberme integer default '1', " +
                            "is_protected integer default '0', " +
                            "is_activated  integer default '0', " +
                            "is_verified integer default '0', " +
                            "selectedaccount integer default '0', " +
                            "tweet_id integer default '0', " +
                            "mention_id integer default '0', " +
                            "direct_id integer default '0', " +
                            "oauth_token text DEFAULT '', " +
                            "oauth_secret text DEFAULT '', " +
                            "enable_notifications integer default '1'" +
                            ");";
            db.execSQL(CREATE_TABLE_ACCOUNTS);
            checkBackupFile(db);
        } catch (SQLiteException e) {

        }
    }

    /**
     * Prefers the first account whose apiurl contains twitter.com, in table order, over the
     * flagged default. Only when none matches does it fall back to getDefaultAccount, which may
     * return a blank account.
     */
    public static TwitterAccount getDefaultTwitterAccount(SQLiteDatabase db) {
        TwitterAccount account = null;
        ArrayList<TwitterAccount> twitterAccounts = getAccounts(db);
        for (TwitterAccount a : twitterAccounts) {
            if (a.isTwitter()) {
                return a;
            }
        }
        account = getDefaultAccount(db);
        return account;
    }

    /**
     * Returns an open cursor over all rows in ALL_FIELDS order; the caller must close it.
     */
    public static Cursor getAccountsCursor(SQLiteDatabase db) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(ACCOUNTS_TABLE);
        qb.setProjectionMap(TwitterAccount.sTwitterAccountProjectionMap);
        Cursor cursor = qb.query(db,
                ALL_FIELDS,
                null,
                null, null, null,
                "");
        return cursor;
    }


    /**
     * Both values must be at least two characters long, so one-character values count as missing.
     */
    public boolean has_credentials() {
        return this.username.length()>1 && this.password.length()>1;
    }

    /**
     * Exact negation of isTwitter.
     */
    public boolean isNotTwitter() {
        return !apiurl.contains("twitter.com");
    }

    /**
     * Plain substring test, so any host or path containing twitter.com counts.
     */
    public boolean isTwitter() {
        return apiurl.contains("twitter.com");
    }

    public boolean isWozai() {
        return apiurl.contains("wozai");
    }

    public String getProfileLink(String username) {
        Uri uri = Uri.parse("http://"+this.apiurl);
        if (uri.getHost().contains("wozai.cc")) {
            return "http://m.wozai.cc/"+username;
        } else {
            if (uri.getHost().contains("twitter")) {
                return "http://mobile.twitter.com/"+username;

            } else {
                return "http://" + uri.getHost() + "/" + username;
            }
        }
    }




    /**
     * Checks the host in a fixed order and returns the first match. A host that matches no check,
     * or a parse failure such as a null host, gives "Unknown". Because of the order, a host
     * containing both twitter.com and status reports Twitter.
     */
    public String serviceName() {
        String servicename = "Unknown";
        try {
            Uri uri = Uri.parse("http://"+apiurl);
            if (uri.getHost().contains("wozai.cc")) {
                return "Wozai";
            } else {
                if (uri.getHost().contains("twitter.com")) {
                    return "Twitter";
                } else {
                    if (uri.getHost().contains("status")) {
                        return "StatusNet";
                    } else {
                        if (uri.getHost().contains("identi")) {
                            return "Identica";
                        }
                    }
                }
            }
        } catch (Exception e) {
            servicename = "Unknown";
        }
        return servicename;
    }


    /**
     * Returns whether any account is marked as the default account.
     */
    public boolean has_default_account(SQLiteDatabase db) {
        // save uses this check to force the default flag onto the very first stored account.
        boolean success = false;
        Cursor cursor = query(db,"defaultaccount=1");
        success = cursor.getCount()>0;
        cursor.close();
        return success;
    }

    /**
     * Uses the same column mapping as the Cursor constructor but does not trim username and
     * password.
     */
    private void fromCursor(Cursor cursor) {
        setAccount_id(cursor.getInt(0));
        this.username = cursor.getString(1);
        this.password = cursor.getString(2);
        this.apiurl = cursor.getString(3);
        this.enableSSL = cursor.getInt(4)>0;
        this.user_id = cursor.getLong(5);
        this.defaultAccount = cursor.getInt(6)>0;
        this.rememberme = cursor.getInt(7)>0;
        this.oauth_token = cursor.getString(8);
        this.oauth_secret = cursor.getString(9);
        this.is_protected = cursor.getInt(10)>0;
        this.is_activated = cursor.getInt(11)>0;
        this.is_selectedAccount = cursor.getInt(13)>0;
    }

    /**
     * The where text is added to the query as raw SQL. Text of length 0 or 1 is ignored, so every
     * row is returned. Results list the default account first, and the caller owns the cursor and
     * must close it.
     */
    public Cursor query(SQLiteDatabase db, String where) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(ACCOUNTS_TABLE);
        qb.setProjectionMap(TwitterAccount.sTwitterAccountProjectionMap);

        if (null!=where && where.length()>1) {
            qb.appendWhere(where);
        }

        Cursor cursor = qb.query(db,
                ALL_FIELDS, null,
                null, null, null,
                "defaultaccount desc");

        return cursor;
    }

    /**
     * Save or update the current object into the database.
     *
     * @param db
     */
    public void save(SQLiteDatabase db) {

        ContentValues values = new ContentValues();
        if (null!= apiurl && apiurl.startsWith("https://")) {
            this.enableSSL = true;
        }
        values.put("username", username);
        values.put("password", password);
        values.put("apiurl", apiurl);
        values.put("enablessl", enableSSL);
        values.put("user_id", user_id);
        values.put("rememberme", rememberme);
        values.put("oauth_token", this.oauth_token);
        values.put("oauth_secret", this.oauth_secret);

        // is_activated goes into enable_notifications, the same column that is read back into
        // is_activated at index 11.
        values.put("is_protected", is_protected? 1:0);
        values.put("enable_notifications", is_activated? 1:0);
        values.put("selectedaccount", is_selectedAccount? 1:0);

        // When no row is flagged yet, this row is saved as the default whatever the defaultAccount
        // field says. The field itself stays as it was, so the setDefaultAccount call below runs
        // only if it was already true.
        if (!has_default_account(db)) {
            values.put("defaultaccount", true); // first account will be defaultaccount always.
        } else {
            values.put("defaultaccount", defaultAccount);
        }
        // A positive id updates that row, and a result of zero changed rows is not reported.
        // Otherwise the row is inserted and its new rowid becomes account_id, so the next save on
        // this object updates the row instead of adding another.
        if (this.getAccount_id()>0) {
            int changed = db.update(ACCOUNTS_TABLE, values, "id="+this.getAccount_id(), null);
            if (changed==0) {
                // something caused the account not saved.
            }
        } else {
            long newId = db.insertOrThrow(ACCOUNTS_TABLE, null, values);
            this.setAccount_id(newId);
        }

        // Runs after the write, so the row id exists when every other row's flag is cleared.
        if (defaultAccount) {
            // make account the default account.
            setDefaultAccount(db);
        }
    }

    /**
     * The order matters. Cached messages are deleted while account_id is still known, then the
     * account row, and then getDefaultAccount picks the first remaining row. If no rows are left,
     * it returns a blank account with id 0, and setDefaultAccount then changes nothing.
     */
    public void delete(SQLiteDatabase db) {
        // delete associated data separately
        cleanupAllData(db);
        // delete account
        db.delete(ACCOUNTS_TABLE, "id="+this.getAccount_id(), null);
        // get new default, which should be the first account left, if any.
        getDefaultAccount(db).setDefaultAccount(db);
    }


    /**
     * Removes the cached messages and direct messages stored for this account.
     *
     * @param db
     */
    public void cleanupAllData(SQLiteDatabase db) {
        // Both deletes share one try, so if the messages delete throws, dmmessages is not cleaned.
        // The error is only logged.
        try {
            db.delete("messages", "account="+getAccount_id(), null);
            db.delete("dmmessages", "account="+getAccount_id(), null);
        } catch (Exception exc) {
            Log.i(TAG, "Exception while cleaning cached tweet/messages: "+exc.toString());
            exc.printStackTrace();
        }
    }

    /*
    * Accessor methods
    */

    public String getUsername() {
        return username;
    }

    /**
     * Stores both values without checking them; isOAUTH later decides whether they are usable.
     */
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
            this.apiurl = uri.getHost() + ((uri.getPath()==null)? "":uri.getPath());
            this.enableSSL = uri.getScheme().equals("https");
        } else {
            this.apiurl = apiurl.trim();
        }
    }

    /**
     * Clears the flag on every row, then sets it on this id. If the second statement matches
     * nothing, for example with id 0, no account is left flagged.
     */
    public void setDefaultAccount(SQLiteDatabase db) {
        db.execSQL("update accounts set defaultaccount=0;");
        db.execSQL("update accounts set defaultaccount=1 where id="+getAccount_id()+";");
    }

    /**
     * Changes whenever the username, password, apiurl or enableSSL changes.
     */
    public String getSettingsSignature() {
        return username+password+apiurl+enableSSL;
    }

    public boolean isEnableSSL() {
        return enableSSL;
    }

    public void setEnableSSL(boolean enableSSL) {
        this.enableSSL = enableSSL;
    }

    /**
     * Compares only user_id, so two accounts that were never given a user id (both -1) compare
     * equal.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj == null) {
            return false;
        } else {
            TwitterAccount tAcc = (TwitterAccount)obj;
            return (this.user_id == tAcc.user_id);
        }
    }

    public long getUser_id() {
        return user_id;
    }


    public long setUser_id(long user_id) {
        this.user_id = user_id;
        return this.user_id;
    }

    /**
     * Narrows the long row id, for example the value returned by insertOrThrow, to an int.
     */
    public void setAccount_id(long account_id) {
        this.account_id = (int) account_id;
    }


    public int getAccount_id() {
        return account_id;
    }

    public boolean isDefaultAccount() {
        return defaultAccount;
    }

    public boolean isSelectedAccount() {
        return is_selectedAccount;
    }

    public void setDefaultAccount(boolean defaultAccount) {
        this.defaultAccount = defaultAccount;
    }

    public void setSelectedAccount(boolean isSelectedAccount) {
        this.is_selectedAccount = isSelectedAccount;
    }

    @Override
    public String toString() {
        // Twitter accounts show as @username, and others as username@ServiceName, for example
        // name@Unknown for a host that serviceName does not recognize.
        return (serviceName().contains("Twitter")) ? "@"+getUsername() : getUsername()+"@"+serviceName();
    }

    public void setRememberMe(boolean rememberme) {
        this.rememberme = rememberme;
    }

    public boolean isRememberMe() {
        return rememberme;
    }

    public boolean isActivated() {
        return is_activated;
    }

    public boolean isVerified() {
        return is_verified;
    }

    /**
     * Sets the flag and writes the whole object through save, so any other unsaved field changes
     * are stored too.
     */
    public void setActivated(SQLiteDatabase db) {
        is_activated = true;
        save(db);
    }

    /**
     * Sorts by selectedaccount and then defaultaccount, both descending, so a selected row wins
     * and the default comes next. If the first row is not yet selected, it is marked selected and
     * saved; other rows' selected flags are not cleared. An empty table returns a blank account.
     */
    public TwitterAccount getSelectedAccount(SQLiteDatabase db) {
        TwitterAccount account = new TwitterAccount();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(ACCOUNTS_TABLE);
        qb.setProjectionMap(TwitterAccount.sTwitterAccountProjectionMap);
        Cursor cursor = qb.query(db,
                ALL_FIELDS,
                null,
                null, null, null,
                "selectedaccount desc, defaultaccount desc");

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            account = new TwitterAccount(cursor);
            if (!account.isSelectedAccount()) {
                // is not a selectedAccount yet, we should initialize by making default account the selected account.
                account.setSelectedAccount(true);
                account.save(db);
            }
        }
        cursor.close();
        return account;
    }

    /** The HashMap that maps the projection of the accounts table to the very same */
    private static HashMap<String, String> sTwitterAccountProjectionMap = new HashMap<String, String>() {{
        // Identity mapping that SQLiteQueryBuilder uses to translate requested columns. A
        // requested column missing from this map is rejected, so every new ALL_FIELDS entry needs
        // a matching put.
        put("id", "id");
        put("username", "username");
        put("password", "password");
        put("apiurl", "apiurl");
        put("defaultaccount", "defaultaccount");
        put("enablessl", "enablessl");
        put("user_id", "user_id");
        put("rememberme", "rememberme");
        put("oauth_token", "oauth_token");
        put("oauth_secret", "oauth_secret");
        put("oauth_secret", "oauth_secret");
        put("tweet_id", "tweet_id");
        put("is_protected", "is_protected");
        put("is_verified", "is_verified");
        put("selectedaccount", "selectedaccount");
        put("enable_notifications", "enable_notifications");

    }};

    public void setSecretKeySpec(SecretKeySpec secretKeySpec) {
        this.secretKeySpec = secretKeySpec;
    }

    public SecretKeySpec getSecretKeySpec() {
        return secretKeySpec;
    }

    @Deprecated
    public static void backup2File(SQLiteDatabase db) {
    }

    /**
     * Empty body, like backup2File above; create_accounts calls it after rebuilding the table, and
     * the call has no effect.
     */
    @Deprecated
    public static void checkBackupFile(SQLiteDatabase db) {
    }

}
