/*
 * Defines the app's local SQLite schema as SQL strings and builds it through SQLiteOpenHelper.
 * onCreate runs a fixed sequence of create_ helpers on an empty file. onUpgrade replays
 * version-gated blocks for a stored version below DATABASE_VERSION. Most create_ helpers drop
 * their table first and swallow errors, so the same helper both creates a table and wipes and
 * recreates one; the dmusers and signature tables use CREATE IF NOT EXISTS and keep their rows.
 * The static addMissingSchema instead runs every CREATE and ALTER against an existing database,
 * ignores the ones that fail, then stamps the version.
 */
package com.galvibex.dao.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.solronex.helper.UCLogger;

public class UTDatabaseOpenHelper extends SQLiteOpenHelper {
    /**
     * Tag shared by the Log and UCLogger calls in this class.
     */
    private static final String TAG = "UTDatabaseOpenHelper";
    /**
     * createPurchaseTable reads these names by index, not in array order, so the history table's
     * columns come out as _id, state, productId, developerPayload, purchaseTime. Reordering this
     * array changes which name gets which SQL type.
     */
    private static final String[] HISTORY_COLUMNS = {"_id", "productId", "state",
            "purchaseTime", "developerPayload"};
    /**
     * Index 0 becomes the TEXT primary key and index 1 the INTEGER quantity column in
     * createPurchaseTable.
     */
    private static final String[] PURCHASED_COLUMNS = {"_id", "quantity"};

    public static final String DATABASE_NAME = "twitdroid";
    /**
     * SQLiteOpenHelper calls onCreate when the stored version is 0 and onUpgrade, with the stored
     * value as oldVersion, when it is lower than this. Raising it needs a matching oldVersion
     * block in onUpgrade, and addMissingSchema stamps this same value.
     */
    public static final int DATABASE_VERSION = 59;

    public static final String HASHTAGS_TABLE = "hashtags";
    /**
     * hashtag is UNIQUE, so inserting a tag that is already stored raises a constraint error
     * instead of adding a second row.
     */
    public static final String CREATE_TABLE_HASHTAGS =
            "create table " + HASHTAGS_TABLE + " (id integer primary key AUTOINCREMENT, hashtag text UNIQUE DEFAULT '');";

	public static final String TABLE_TWEETCACHE = "tweetcache";
	/**
	 * Rows are keyed by (id, account), so one id can be stored once per account, and the entities
	 * trigger matches on that same pair. Every column but id has a default, so an insert may name
	 * only the columns it has. Spellings such as int(11) get INTEGER affinity in SQLite.
	 */
	private static final String CREATE_TABLE_TWEETCACHE =
            "create table " + TABLE_TWEETCACHE + " (" +
            "id integer, " +
            "sender_id int DEFAULT 0, " +
            "message text DEFAULT '', " +
            "prefix text DEFAULT '', " +
            "created_at integer DEFAULT 0, " +
            "deleted int(11) DEFAULT 0, " +
            "tsource text DEFAULT '', " +
            "purge int(11) DEFAULT 0, " +
            "user_name text DEFAULT '', " +
            "user_screenname text DEFAULT '', " +
            "user_avatar text DEFAULT '', " +
            "preview_url text DEFAULT '', " +
            "account int(11) DEFAULT -1, " +
            "readflag int(11) DEFAULT 0, " +
            "type int DEFAULT 0, " +
            "favorite  integer default 0, " +
            "target_user_id  integer default 0, " +
            "target_screenname text DEFAULT '', " +
            "target_username text DEFAULT '', " +
            "in_reply_to_status_id  integer default 0, " +
            "is_public int(11) DEFAULT 1, " +
            "verified int(11) DEFAULT 0, " +
            "retweet_count int(11) DEFAULT 0, " +
            "latitude REAL DEFAULT 0, " +
            "longitude REAL default 0, " +
            "location_name text DEFAULT '', " +
            "retweeted_status_id integer default 0, " +
            "retweeted_username text DEFAULT '', " +
            "is_outbox int(11) DEFAULT 0, " +
            "target_avatar text DEFAULT '',"+
            "spans text default '', " +
            "prefix_spans text default '', " +
            "retweeted_screenname text DEFAULT '', " +
            "is_inner_circle integer default 0, " +
            "quoted_id  integer default 0, " +
            "quoted_text text DEFAULT '', " +
            "quoted_username text DEFAULT '', " +
            "quoted_screenname text DEFAULT '', " +
            "quoted_picture text DEFAULT '', " +
            "quoted_video  integer default 0, " +
            "quoted_media_count  integer default 0," +
            "PRIMARY KEY (id, account));";

    /**
     * Dropping tweetcache drops these indexes with it, which is why create_tweetcache can recreate
     * them right after its drop without any DROP INDEX.
     */
    private static final String CREATE_INDEX1 = "CREATE INDEX tweetcache1 ON tweetcache (created_at);";
    private static final String CREATE_INDEX2 = "CREATE INDEX tweetcache2 ON tweetcache (is_public);";
    private static final String CREATE_INDEX3 = "CREATE INDEX tweetcache3 ON tweetcache (deleted);";
    private static final String CREATE_INDEX5 = "CREATE INDEX tweetcache5 ON tweetcache (account);";
    private static final String CREATE_INDEX6 = "CREATE INDEX tweetcache6 ON tweetcache (type);";
    private static final String CREATE_INDEX7 = "CREATE INDEX tweetcache7 ON tweetcache (sender_id);";
    /**
     * create_tweetcache does not make this index; it is created by the version 50 and 55 upgrade
     * blocks and by addMissingSchema.
     */
    private static final String CREATE_INDEX8 = "CREATE INDEX tweetcache8 ON tweetcache (id);";

    public static final String TABLE_ENTITIES = "entities";
    /**
     * Each entity row is keyed by (_id, account) and points at its tweetcache row through owner_id
     * and account. owner_id is NOT NULL without a default, so every insert must supply it.
     */
    private static final String CREATE_TABLE_ENTITIES = "CREATE TABLE entities (     _id             INTEGER,    owner_id       INTEGER NOT NULL,    media_id       INTEGER DEFAULT 0,    idx_start       INTEGER,    idx_end         INTEGER,    media_url       TEXT DEFAULT '',    media_url_https TEXT DEFAULT '',    url             TEXT DEFAULT '',    display_url     TEXT DEFAULT '',    expanded_url    TEXT DEFAULT '',    type            INTEGER,    sizes           TEXT DEFAULT '',    aspect_ratio    TEXT DEFAULT '',    variants        TEXT DEFAULT '',    account int(11) DEFAULT -1,     duration        INTEGER DEFAULT 0,    hashtag_text    TEXT DEFAULT '',    name            TEXT DEFAULT '',    screen_name     TEXT DEFAULT '',    user_id         INTEGER DEFAULT 0,    PRIMARY KEY (_id, account));";
    private static final String CREATE_ENTITIES_INDEX = "CREATE INDEX entities_index ON entities (_id);";
    /**
     * Deleting a tweetcache row deletes the entities whose owner_id and account match it, so
     * entities under the same owner_id for another account stay. Because the trigger is defined ON
     * tweetcache, dropping tweetcache drops the trigger too.
     */
    private static final String CREATE_ENTITIES_TRIGGER = "CREATE TRIGGER entities_delete_trigger AFTER DELETE ON tweetcache FOR EACH ROW BEGIN delete from entities where owner_id = OLD.id AND account = OLD.account; END;";
    /**
     * Matches on owner_id alone, so a delete for one account removes that id's entities for every
     * account. It has the same name as CREATE_ENTITIES_TRIGGER, so only one of the two can exist
     * at a time.
     */
    private static final String CREATE_ENTITIES_TRIGGER_OLD = "CREATE TRIGGER entities_delete_trigger AFTER DELETE ON tweetcache FOR EACH ROW BEGIN delete from entities where owner_id = OLD.id; END;";

    /**
     * ALTER TABLE ADD COLUMN throws an SQLiteException when the column already exists, so each
     * caller decides whether to catch that.
     */
    private static final String MIGRATE_3_to_4_1 = "alter table accounts add column is_verified integer default '0';";
    private static final String MIGRATE_3_to_4_2 = "alter table accounts add column selectedaccount integer default '0';";
    private static final String MIGRATE_ADD_AVATAR_URL_TO_ACCOUNTS = "alter table accounts add column avatar_url text DEFAULT '';";
    private static final String MIGRATE_ADD_AVATAR_URL_TO_MUTED = "alter table muted add column avatar_url text DEFAULT '';";
    private static final String MIGRATE_ADD_INNER_CIRCLE_FLAG_TWEETCACHE = "alter table tweetcache add column is_inner_circle integer default 0;";
    private static final String MIGRATE_ADD_ISFOLLOWER_TO_FOLLOWERS = "alter table followers add column isfollower int DEFAULT '0';";
    private static final String MIGRATE_ADD_RETWEETED_SCREENNAME_TWEETCACHE = "alter table tweetcache add column retweeted_screenname text DEFAULT '';";
    private static final String MIGRATE_ADD_SYNC_TO_MUTED = "alter table muted add column sync integer default 0;";
    private static final String MIGRATE_ENTITIES = "alter table entities add column account_id integer NOT NULL;";
    private static final String MIGRATE_ENTITIES1 = "alter table entities add column account_id integer NOT NULL;";
    private static final String MIGRATE_FOR_FOLLOWERS_CIRCLE = "alter table followers add column is_in_circle int DEFAULT 0;";
    private static final String MIGRATE_LISTS1 = "alter table subscribedlists add column subscriber_count integer default '0';";
    private static final String MIGRATE_LISTS2 = "alter table subscribedlists add column member_count integer default '0';";
    private static final String MIGRATE_UBCONFIG_FOR_ICONS = "alter table ubconfig add column icon integer default '0';";
    private static final String MIGRATE_UBCONFIG_FOR_THEME_ITEMS = "alter table ubconfig add column themeitem integer default '0';";
		
	public static final String TABLE_FBCACHE = "fbcache";
    private static final String CREATE_TABLE_FBCACHE =
            "create table " + TABLE_FBCACHE + " (" +
            "id text primary key, "+
            "fromId text DEFAULT '', "+
            "fromName text DEFAULT '', "+
            "message text DEFAULT '', "+
            "pictureUrl text DEFAULT '', "+
            "thumbnailPictureUrl text DEFAULT '', "+
            "normalPictureUrl text DEFAULT '', "+
            "albumPictureUrl text DEFAULT '', "+
            "link text DEFAULT '', "+
            "linkName text DEFAULT '', "+
            "linkDescription text DEFAULT '', "+
            "commentsCount integer DEFAULT 0, "+
            " likesCount integer DEFAULT 0, "+
            " createdTime integer DEFAULT 0, "+
            "type text DEFAULT '', "+
            "linkCaption text DEFAULT '', "+
            "story text DEFAULT '');";

	public static final String TABLE_COLUMNSTATE = "column_state";
	/**
	 * One row per (timeline, account_id); inserting a second row for the same pair conflicts with
	 * the primary key.
	 */
	private static final String CREATE_TABLE_COLUMNSTATE =
			"create table " + TABLE_COLUMNSTATE + " (" +
					"timeline text not null, "+
					"account_id integer not null, "+
					"message_id integer not null, "+
					"timestamp integer not null, "+
					"yPos integer DEFAULT 0, "+
					"PRIMARY KEY (timeline,account_id));";

	public static final String TABLE_COUNTERS = "counters";
	/**
	 * Has no key or unique constraint, so nothing in the schema limits a timeline to a single row.
	 */
	private static final String CREATE_TABLE_COUNTERS =
			"create table " + TABLE_COUNTERS + " (" +
					"timeline text not null, "+
					"total_new integer not null, "+
					"uncached integer not null);";

	public static final String TABLE_GAPS = "gaps";
	/**
	 * One row per (timeline, account_id); the prev and next fields hold -1 when no value was
	 * given.
	 */
	private static final String CREATE_TABLE_GAPS =
			"create table " + TABLE_GAPS + " (" +
					"timeline text not null, "+
					"account_id integer not null, "+
					"prev_id integer default -1, "+
					"next_id integer default -1, "+
					"prev_timestamp integer default -1, "+
					"next_timestamp integer default -1, "+
					"PRIMARY KEY (timeline,account_id));";


    public static final String SETTINGS_TABLE = "settings";
    /**
     * vkey is the key, and a setting's value goes in valtext or valnumber depending on its kind.
     */
    public static final String CREATE_TABLE_SETTINGS =
        "create table " + SETTINGS_TABLE + " (" +
        "vkey text primary key , "+
        "valtext text DEFAULT '', "+
        "valnumber integer default '0');";


    public static final String OUTBOX_TABLE = "outbox";
    /**
     * With AUTOINCREMENT, SQLite does not reuse the id of a deleted row for a later insert.
     */
    public static final String CREATE_TABLE_OUTBOX =
        "create table "+ OUTBOX_TABLE +" (" +
        "id integer primary key AUTOINCREMENT, " +
        "message text DEFAULT '', "+
        "mediaurl text DEFAULT '', "+ 
        "errormessage text DEFAULT '', "+
        " account integer default '0', " +
        "latitude REAL DEFAULT 0, " +
        "longitude REAL default 0, " +
        "messagetype int DEFAULT 0," +
        " place_id int DEFAULT 0);";

    
    public static final String ACCOUNTS_TABLE = "accounts";
    /**
     * id is an INTEGER PRIMARY KEY, so it aliases the rowid. rememberme and enable_notifications
     * default to 1 and the other flags to 0 when an insert omits them.
     */
    public static final String CREATE_TABLE_ACCOUNTS =
        "create table accounts(" +
        "id integer primary key, " +
        "username text DEFAULT '', " +
        "password text DEFAULT '',"+ 
        "apiurl text DEFAULT ''," +
        " enablessl integer default '0', " +
        "user_id integer default '0', " +
        "defaultaccount integer default '0', " +
        "rememberme integer default '1', "+
        "is_protected integer default '0',"+
        " is_activated  integer default '0', " +
        "is_verified integer default '0', "+
        "selectedaccount integer default '0', " +
        "tweet_id integer default '0', " +
        "mention_id integer default '0', " +
        "direct_id integer default '0'," +
        " oauth_token text DEFAULT '', " +
        "oauth_secret text DEFAULT '',"+
        " enable_notifications integer default '1',"+
        "avatar_url text DEFAULT ''"+
        ");";
    
        /**
         * Created only by createPurchaseTable, which has no drop step and no IF NOT EXISTS.
         */
        private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";
        private static final String PURCHASE_HISTORY_TABLE_NAME = "history";
    
        public static final String SIGNATURE_TABLE = "signature";
        public static final String SIGNATURE = "signature";
        public static final String SIGNATURE_USER_ID = "user_id";
        /**
         * IF NOT EXISTS lets createSignatures run again without error or loss of rows, and user_id
         * as key allows one signature per user.
         */
        public static final String CREATE_TABLE_SIGNATURES =
            "create table if not exists "+ SIGNATURE_TABLE +" (" +
            SIGNATURE_USER_ID + " integer primary key, " +
            SIGNATURE + " text DEFAULT '' )";

    public static final String TABLE_DM_USERS = "dmusers";
    public static final String TABLE_DM_USER_FIELD_ID = "id";
    public static final String TABLE_DM_USER_FIELD_USER_ID = "user_id";
    public static final String TABLE_DM_USER_FIELD_USER_NAME = "user_name";
    public static final String TABLE_DM_USER_FIELD_USER_SCREENNAME = "user_screenname";
    public static final String TABLE_DM_USER_FIELD_USER_PROFILE_IMAGE_URL = "user_profile_image_url";
    public static final String TABLE_DM_USER_FIELD_EXPITY_TIME = "expiry_time";
    /**
     * IF NOT EXISTS lets create_dmusers run both in onCreate and in the version 58 block without
     * error or loss of rows.
     */
    public static final String CREATE_TABLE_DM_USERS = "create table if not exists " + TABLE_DM_USERS + " (" +
            TABLE_DM_USER_FIELD_ID + " integer primary key, " +
            TABLE_DM_USER_FIELD_USER_ID + " integer, " +
            TABLE_DM_USER_FIELD_USER_NAME + " text DEFAULT '', " +
            TABLE_DM_USER_FIELD_USER_SCREENNAME + " text DEFAULT '', " +
            TABLE_DM_USER_FIELD_USER_PROFILE_IMAGE_URL + " text DEFAULT '', " +
            TABLE_DM_USER_FIELD_EXPITY_TIME + " long DEFAULT 0" +
            ")";

    /**
     * Positions of the dmusers columns in declaration order, from 0 for id to 5 for expiry_time.
     * They match a cursor only when it returns all six columns in that order, as SELECT * does.
     */
    public static final int TABLE_DM_USER_INDEX_ID = 0;
    public static final int TABLE_DM_USER_INDEX_USER_ID = 1;
    public static final int TABLE_DM_USER_INDEX_USER_NAME = 2;
    public static final int TABLE_DM_USER_INDEX_USER_SCREENNAME = 3;
    public static final int TABLE_DM_USER_INDEX_USER_PROFILE_IMAGE_URL = 4;
    public static final int TABLE_DM_USER_INDEX_EXPITY_TIME = 5;

    
    public static final String FOLLOWERS_TABLE = "followers";
    /**
     * The current definition already has is_in_circle and isfollower, so the ALTERs that add them
     * fail on a table created from this string.
     */
    public static final String CREATE_TABLE_FOLLOWERS =
        "create table " + FOLLOWERS_TABLE + " (" +
        "_id integer primary key, " +
        "name text DEFAULT '', " +
        "screenname text DEFAULT ''," +
        "location text DEFAULT '', " +
        "description text DEFAULT '', " +
        "profileimageurl text DEFAULT '', "+
        " url text DEFAULT ''," +
        "lastupdate integer default '0'," +
        "dirty integer default '0'," +
        "device_updates integer default '0', " +
        "account int(11) DEFAULT -1," +
        "is_in_circle int DEFAULT 0," +
            "isfollower int DEFAULT 0" +
        ");";
    
    public static final String INNERCIRCLE_TWEETS_TABLE = "innercircletweets";
    /**
     * Dropped by UpgradeTweetCacheToHaveInnerCircleFlag in the version 30 block.
     */
    private static final String CREATE_TABLE_INNERCIRCLE_TWEETS =
        "create table " + INNERCIRCLE_TWEETS_TABLE + " (" +
        "id  integer  primary key, " +
        "sender_id int DEFAULT 0, " +
        "message text DEFAULT '', " + 
        "created_at integer DEFAULT 0, " + 
        " is_public int(11) DEFAULT 1, " +  
        "verified int(11) DEFAULT 0, " +
        "deleted int(11) DEFAULT 0," +
        "in_reply_to_user_id  integer default 0, " +
        "in_reply_to_status_id  integer default 0," +
        "tsource text DEFAULT ''," +
        " purge int(11) DEFAULT 0," +
        "favorite  integer default 0, " +
        "user_name text DEFAULT ''," +
        "user_screenname text DEFAULT ''," +
        "user_avatar text DEFAULT ''," +
        "reply_user text DEFAULT '', " +
        "preview_url text DEFAULT '', " +
        "account int(11) DEFAULT -1, " +
        "col text, " +
        "readflag1 int(11) DEFAULT 0, " +
        "retweet_count int(11) DEFAULT 0, " +
        "is_mention int(1) DEFAULT 0, " +
        "latitude REAL DEFAULT 0, " +
        "longitude REAL default 0, " +
        "retweeted_status_id integer default 0," +
        "retweeted_username text DEFAULT '', "+
        "retweeted_screenname text DEFAULT ''"+
        ");";

    public static final String INNERCIRCLE_DM_TABLE = "innercircledm";
    private static final String CREATE_TABLE_INNERCIRCLE_DM =
        "create table " + INNERCIRCLE_DM_TABLE + " (" +
        "id integer primary key, " +
        "sender_id int DEFAULT 0, "+
        "message text DEFAULT '', " +
        "created_at integer DEFAULT 0, " +
        " is_outbox int(11) DEFAULT 0, " +
        "deleted int(11) DEFAULT 0," +
        "tsource text DEFAULT ''," +
        " purge int(11) DEFAULT 0, " +
        "user_name text DEFAULT ''," +
        "user_screenname text DEFAULT ''," +
        "user_avatar text DEFAULT '' ," +
        "recipient_userscreenname text DEFAULT '', " +
        "recipient_id int DEFAULT 0 ," +
        "recipient_username text DEFAULT '', " +
        "recipient_avatar text DEFAULT '', " +
        "preview_url text DEFAULT '', " +
        "account int(11) DEFAULT -1, " +
        "readflag1 int(11) DEFAULT 0" +
        ");";


    public static final String INNERCIRCLE_TEMP_TABLE = "innercircletemp";
    public static final String CREATE_TABLE_INNERCIRCLE_TEMP =
        "create table " + INNERCIRCLE_TEMP_TABLE + " (" +
        "id integer primary key, " +
        "sender_id integer DEFAULT 0, "+
        "in_reply_to_status_id integer default 0" +
        ");";
    
    /**
     * uri is the primary key, so a list is stored once however many accounts refer to it.
     */
    public static final String CREATE_TABLE_LISTS =
        "create table subscribedlists (" +
        "uri text primary key, " +
        "listowner text DEFAULT ''," +  
        " account int(11) DEFAULT -1," +
        "listname text DEFAULT ''," +
        " imageurl text DEFAULT ''," +  
        " is_public integer default '0'," +
        " subscriber_count int(11) DEFAULT 0," +
        "member_count int(11) DEFAULT 0," +
        "enablenotification integer default '0' " +
        ");";

    /**
     * remote_id is UNIQUE with a default of -1, so at most one row can leave it out; a second such
     * insert violates the constraint.
     */
    public static final String CREATE_TABLE_SAVEDSEARCHES =
        "create table savedsearches (" +
        "id integer primary key AUTOINCREMENT, " +
        "searchstring text DEFAULT ''," +  
        "  nearbysearch integer default '0', " +
        " enablealert integer default '0', " +
        "account int(11) DEFAULT -1," +
        " remote_id int(11)  UNIQUE DEFAULT -1 " +  
        ");";

    public static final String MUTE_TABLE = "muted";
    /**
     * UNIQUE(screen_name, account_id) lets one screen name be muted once per account.
     */
    public static final String CREATE_TABLE_MUTED_USERS =
        "create table "+ MUTE_TABLE +" (" +
        "_id integer primary key AUTOINCREMENT, " +
        "screen_name text DEFAULT ''," +
        "muted_until integer default 0," +
        "avatar_url text DEFAULT ''," +
        "sync integer default 0," +
        "account_id integer NOT NULL default 0," +
        "UNIQUE(screen_name, account_id));";



    public static final String UBCONFIG_TABLE = "ubconfig";
    /**
     * position is NOT NULL with a default of 0, matching the column that the version 32 block adds
     * to older tables.
     */
    public static final String CREATE_TABLE_UB_CONFIG =
        "create table " + UBCONFIG_TABLE + " (" +
        "_id integer primary key AUTOINCREMENT, " +
        "tabid integer DEFAULT -1," +
        "fixed integer DEFAULT 0," +
        "hidden integer DEFAULT 0," +
        "param string DEFAULT ''," +  
        "caption string DEFAULT ''," +
        "type integer default 0,"+
            "themeitem integer default 0," +
            "iconUrl text, "+
            "icon integer default 0,"+
            "position integer not null default 0"+
        ");";

        /**
         * Passes no cursor factory, so the default one is used. SQLiteOpenHelper opens the file
         * and runs onCreate or onUpgrade only on the first getWritableDatabase or
         * getReadableDatabase.
         */
        public UTDatabaseOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }    

        /**
         * SQLiteOpenHelper runs this inside a transaction and sets the version only if it returns
         * normally. An exception that escapes rolls every table back, and onCreate runs again on
         * the next open.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // On a new file each helper's drop fails with "no such table", which its own catch
            // swallows before the create runs.
            create_accounts(db);
            create_hashtags(db);
            create_settings(db);
            create_saved_searches(db);
            create_lists(db);
            create_followers(db);
            create_outbox(db);
            create_muted_users(db);
            create_config(db);
            // tweetcache must exist before add_entities_trigger runs, since CREATE TRIGGER needs
            // the table it is defined on.
            create_tweetcache(db);
            create_fbcache_table(db);
            create_columnstate(db);
            create_gaps(db);
            create_counters_table(db);

            // The only step not wrapped in a try: if either CREATE TABLE fails, the exception
            // leaves onCreate and the whole creation is rolled back.
            createPurchaseTable(db);
            add_entities_table(db);
            add_entities_trigger(db);
            create_dmusers(db);
            createSignatures(db);
        }

    /**
     * Runs in the same kind of transaction as onCreate. Every block whose threshold is above
     * oldVersion runs, in text order rather than numeric order. For example, oldVersion 56 runs
     * only the 58 and 59 blocks, while oldVersion 40 runs the 41, 50, 54, 55, 58 and 59 blocks.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 9) {
             create_lists(db);
         }
        if (oldVersion < 10) {
                 // Not inside a try: if either column already exists, the exception leaves
                 // onUpgrade, the open fails and the whole upgrade is rolled back.
                 db.execSQL(MIGRATE_3_to_4_1);
                 db.execSQL(MIGRATE_3_to_4_2);
         }
        if (oldVersion < 13) {
                 create_config(db);
        }
        if (oldVersion < 14) {
             // Both ALTERs share one try, so if the first fails the second is skipped without any
             // log.
             try {
                 db.execSQL(MIGRATE_LISTS1);
                 db.execSQL(MIGRATE_LISTS2);
             } catch (Exception e) {}
        }

        if (oldVersion < 15) {
             try {
                 db.execSQL(MIGRATE_UBCONFIG_FOR_THEME_ITEMS);
                 db.execSQL(MIGRATE_UBCONFIG_FOR_ICONS);
             } catch (Exception e) {}
        }
        if (oldVersion < 17) {
             try {
                 // Fails if followers was recreated earlier with is_in_circle already present; the
                 // catch logs it and the upgrade goes on.
                 db.execSQL(MIGRATE_FOR_FOLLOWERS_CIRCLE);
             } catch(Exception e) {
                 e.printStackTrace();
                 Log.e(TAG, e.getMessage());
             }
        }
        if (oldVersion < 19) {
             // hidden "Inner Circle" tab
             ContentValues vals = new ContentValues();
             // insert reports a clash on _id 16 by returning -1 instead of throwing, and that
             // result is not checked.
             vals.put("_id", 16);
             vals.put("tabid", 18);
             vals.put("fixed", 0);
             vals.put("hidden", 1);
             vals.put("caption", "Inner Circle");
             vals.put("type", 0);
             vals.put("themeitem", 0);
             db.insert(UBCONFIG_TABLE, null, vals);
        }

        if (oldVersion < 21) {
             try {
                 // Drops and recreates ubconfig, which discards its rows, including the row the
                 // version 19 block just added, and leaves it with the current columns, position
                 // among them.
                 create_config(db);
             } catch (Exception e) {
                 e.printStackTrace();
                 Log.e(TAG, e.getMessage());
             }
        }

        // No outer try here, since each helper catches its own errors; every table listed is
        // dropped and recreated empty.
        if (oldVersion < 26) {
            UCLogger.d(TAG, "upgrading to ver 26");
            create_tweetcache(db);
            create_fbcache_table(db);
            create_columnstate(db);
            create_gaps(db);
            create_counters_table(db);
        }
        if (oldVersion < 27) {
             try {
                 // For oldVersion below 26, this drops the tweetcache that the block above just
                 // made and builds it again.
                 create_tweetcache(db);
             } catch (Exception e) {
                 e.printStackTrace();
                 Log.e(TAG, e.getMessage());
             }
        }
        if (oldVersion < 28) {
             try {
                 db.execSQL(MIGRATE_ADD_RETWEETED_SCREENNAME_TWEETCACHE);
             } catch(Exception e) {
                 e.printStackTrace();
                 Log.e(TAG, e.getMessage());
             }
        }

        if (oldVersion < 29) {
             try {
                 // When create_tweetcache has already built these indexes, the first CREATE INDEX
                 // throws, the rest are skipped and the catch logs it.
                 db.execSQL(CREATE_INDEX1);
                 db.execSQL(CREATE_INDEX2);
                 db.execSQL(CREATE_INDEX3);
                 db.execSQL(CREATE_INDEX5);
                 db.execSQL(CREATE_INDEX6);
             } catch(Exception e) {
                 e.printStackTrace();
                 Log.e(TAG, e.getMessage());
             }
        }
        if (oldVersion < 30) {
            // Runs before CREATE_INDEX7 and outside its try, so a failure of the index does not
            // undo the column change.
            UpgradeTweetCacheToHaveInnerCircleFlag(db);

             try {
                 db.execSQL(CREATE_INDEX7);
             } catch(Exception e) {
                 e.printStackTrace();
                 Log.e(TAG, e.getMessage());
             }
        }
        if (oldVersion < 31) {
            // Each call has its own try, so a column that already exists in one table does not
            // stop the other two additions.
            add_avatar_ulr_to_accounts(db);
            add_avatar_ulr_to_muted(db);
            add_isfollower_to_followers(db);
        }

            if (oldVersion < 32) {
                try {
                    // For oldVersion below 21, ubconfig was just recreated with position already
                    // present, so this ALTER throws and the rest of the block, including the new
                    // row, is skipped.
                    db.execSQL("ALTER TABLE " + UBCONFIG_TABLE + " ADD COLUMN position INTEGER NOT NULL DEFAULT 0;");
                    // Seeds each row's order from its _id before the shift below.
                    db.execSQL("UPDATE " + UBCONFIG_TABLE + " SET position=_id;");
                    // make room for the video tab at position 4
                    db.execSQL("UPDATE " + UBCONFIG_TABLE + " SET position=(position+1) WHERE position>3;");
                    ContentValues vals = new ContentValues();
                    vals.put("_id", 17);
                    vals.put("tabid", 19);
                    vals.put("fixed", 0);
                    vals.put("hidden", 0);
                    vals.put("caption", "Video Stream");
                    vals.put("type", 0);
                    vals.put("themeitem", 0);
                    vals.put("position", 4);
                    // A clash on _id 17 makes insert return -1 rather than throw, so the catch
                    // covers only the SQL statements above.
                    db.insert(UBCONFIG_TABLE, null, vals);
                } catch (Exception e) {
                    UCLogger.w(TAG, "Tried to insert duplicated column to ubconfig.");
                }
            }

            // mutes
            if (oldVersion < 33) {
                addSyncToMuted(db);
            }
            // mutes 2
            if (oldVersion < 34) {
                // Drops and recreates muted, so every stored mute is lost. The new table already
                // has avatar_url and sync, which makes the version 31 and 33 additions moot for
                // these databases.
                addAccountIdToMuted(db);
            }
            // entities
            if (oldVersion < 35) {
                // Drops and recreates entities, so any stored entities are lost.
                add_entities_table(db);
            }
            // trigger
            if (oldVersion < 36) {
                // Installs the owner_id-only trigger; the version 50 and 55 blocks later replace
                // it with the account-aware one.
                add_entities_trigger_old(db);
            }

            if (oldVersion < 41) {
                UCLogger.d(TAG, "Cleaning tweetcache, gaps and entities");

                // A null where clause deletes every row, but the tables and their indexes stay.
                db.delete(TABLE_TWEETCACHE, null, null);
                db.delete(TABLE_ENTITIES, null, null);
                db.delete(TABLE_GAPS, null, null);
            }

            if (oldVersion < 50) {
                try {
                    // create_tweetcache must come first: dropping tweetcache also drops whatever
                    // entities_delete_trigger exists, so add_entities_trigger can then create the
                    // account-aware one under the same name.
                    create_tweetcache(db);
                    add_entities_table(db);
                    add_entities_trigger(db);
                    // Both indexes come after their tables are rebuilt, because each drop also
                    // removed the old index.
                    db.execSQL(CREATE_INDEX8);
                    db.execSQL(CREATE_ENTITIES_INDEX);
                } catch(Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                }
            }

            if (oldVersion < 54) {
                try {
                    // For oldVersion 50 to 53 this clears the cached rows. For lower versions the
                    // tables were just recreated and are already empty.
                    db.delete(TABLE_TWEETCACHE, null, null);
                    db.delete(TABLE_ENTITIES, null, null);
                    db.delete(TABLE_GAPS, null, null);
                } catch(Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                }
            }

            if (oldVersion < 39) {
                // Runs after the version 50 block in text order. A tweetcache recreated there
                // already has the quoted columns, so the first ALTER throws and add_quoted_fietds
                // logs its warning.
                add_quoted_fietds(db);
            }

            if (oldVersion < 55) {
                try {
                    // Same rebuild as the version 50 block, repeated so that databases from
                    // versions 50 to 54 also get fresh tweetcache and entities tables with their
                    // trigger and indexes.
                    create_tweetcache(db);
                    add_entities_table(db);
                    add_entities_trigger(db);
                    db.execSQL(CREATE_INDEX8);
                    db.execSQL(CREATE_ENTITIES_INDEX);
                } catch(Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                }
            }

            if (oldVersion < 58) {
                try {
                    // Uses IF NOT EXISTS, so an existing dmusers table and its rows stay.
                    create_dmusers(db);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                }
            }

            if (oldVersion < 59) {
                try {
                    createSignatures(db);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                }
            }

    }

    /**
     * Brings a database that the older data layer (com.galvibex.misc.TwitterApiPlus) made up to
     * this schema without dropping anything: each missing table, index and trigger is created and
     * each missing column added (a statement whose table or column is there already fails and is
     * skipped), then DATABASE_VERSION is stored, so that onCreate and onUpgrade, which drop tables,
     * leave the database alone.
     */
    public static void addMissingSchema(SQLiteDatabase db) {
        // A database already at this version or newer is left as it is.
        if (db.getVersion() >= DATABASE_VERSION) {
            return;
        }
        // Each CREATE TABLE is followed by the ALTERs for its table. If accounts is missing, the
        // create builds it with every column and the ALTERs fail as duplicates; if it exists, the
        // create fails and the ALTERs add only the missing columns.
        String[] statements = { CREATE_TABLE_ACCOUNTS, MIGRATE_3_to_4_1, MIGRATE_3_to_4_2, MIGRATE_ADD_AVATAR_URL_TO_ACCOUNTS,
                "alter table accounts add column is_activated integer default '0';", CREATE_TABLE_FOLLOWERS, MIGRATE_FOR_FOLLOWERS_CIRCLE,
                MIGRATE_ADD_ISFOLLOWER_TO_FOLLOWERS, CREATE_TABLE_LISTS, "alter table subscribedlists add column imageurl text DEFAULT '';", MIGRATE_LISTS1,
                MIGRATE_LISTS2, CREATE_TABLE_HASHTAGS, CREATE_TABLE_SETTINGS, CREATE_TABLE_SAVEDSEARCHES, CREATE_TABLE_OUTBOX, CREATE_TABLE_MUTED_USERS,
                CREATE_TABLE_UB_CONFIG, CREATE_TABLE_TWEETCACHE, CREATE_INDEX1, CREATE_INDEX2, CREATE_INDEX3, CREATE_INDEX5, CREATE_INDEX6, CREATE_INDEX7,
                CREATE_INDEX8, CREATE_TABLE_ENTITIES, CREATE_ENTITIES_INDEX, CREATE_ENTITIES_TRIGGER, CREATE_TABLE_FBCACHE, CREATE_TABLE_COLUMNSTATE,
                CREATE_TABLE_GAPS, CREATE_TABLE_COUNTERS, CREATE_TABLE_DM_USERS, CREATE_TABLE_SIGNATURES };
        for (String statement : statements) {
            // Each statement has its own try, so one failure does not stop the rest. An existing
            // index or trigger with the same name also makes its CREATE fail, and the existing one
            // stays in place.
            try {db.execSQL(statement);} catch (SQLiteException e) {}
        }
        // Needs its own try because createPurchaseTable has no IF NOT EXISTS and throws when the
        // history table is already there.
        try {createPurchaseTable(db);} catch (SQLiteException e) {}
        // Set last, so an exception other than SQLiteException leaves the old version in place and
        // the next call repeats every statement.
        db.setVersion(DATABASE_VERSION);
    }

    private void addSyncToMuted(SQLiteDatabase db) {
        try {db.execSQL(MIGRATE_ADD_SYNC_TO_MUTED);} catch (Exception e) {
            UCLogger.e(TAG, "error adding sync flag to mutes: ", e);
        }
    }

    /**
     * Drops muted with all its rows and recreates it with account_id and the UNIQUE(screen_name,
     * account_id) constraint. A failed drop skips the create, since both share one try.
     */
    private void addAccountIdToMuted(SQLiteDatabase db) {
            try {
                db.execSQL("DROP TABLE " + MUTE_TABLE + ";");
                db.execSQL(CREATE_TABLE_MUTED_USERS);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    private void UpgradeTweetCacheToHaveInnerCircleFlag(SQLiteDatabase db) {
        // dropping tables
        try {
            // Each drop has its own try, so a missing table does not keep the remaining tables
            // from being dropped.
            db.execSQL("drop table " + INNERCIRCLE_TEMP_TABLE +";");
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        try {
            db.execSQL("drop table " + INNERCIRCLE_TWEETS_TABLE +";");
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        try {
            db.execSQL("drop table " + INNERCIRCLE_DM_TABLE +";");
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        try{
            // Adds is_inner_circle to the existing tweetcache so its rows are kept. It throws if
            // the column is already there, which the catch logs.
            db.execSQL(MIGRATE_ADD_INNER_CIRCLE_FLAG_TWEETCACHE);
        } catch (Exception ee) {
            ee.printStackTrace();
            Log.e(TAG, ee.getMessage());
        }

    }

    private void add_avatar_ulr_to_accounts(SQLiteDatabase db) {
        try{
            db.execSQL(MIGRATE_ADD_AVATAR_URL_TO_ACCOUNTS);
        } catch (Exception ee) {UCLogger.e(TAG, "error adding avatar: ", ee);}
    }

    private void add_avatar_ulr_to_muted(SQLiteDatabase db) {
        try{
            db.execSQL(MIGRATE_ADD_AVATAR_URL_TO_MUTED);
        } catch (Exception ee) {UCLogger.e(TAG, "error adding avatar to muted: ", ee);}
    }

    private void add_isfollower_to_followers(SQLiteDatabase db) {
        try{
            db.execSQL(MIGRATE_ADD_ISFOLLOWER_TO_FOLLOWERS);
        } catch (Exception ee) {UCLogger.e(TAG, "error adding isFollower: ", ee);}
    }

    /**
     * Drops entities with its rows and its entities_index, so callers that want the index must
     * recreate it afterwards. The drop error on a missing table is ignored so the create still
     * runs.
     */
    private void add_entities_table(SQLiteDatabase db) {
        try {
            db.execSQL("drop table " + TABLE_ENTITIES + ";");
        } catch (Exception ee) {}

        try {
            db.execSQL(CREATE_TABLE_ENTITIES);
        } catch (Exception ee) {ee.printStackTrace();}
    }

    /**
     * Throws, and only prints a stack trace, when a trigger of that name already exists, as it
     * does when tweetcache was not dropped first.
     */
    private void add_entities_trigger(SQLiteDatabase db) {
        try {
            db.execSQL(CREATE_ENTITIES_TRIGGER);
        } catch (Exception ee) {ee.printStackTrace();}
    }

    private void add_entities_trigger_old(SQLiteDatabase db) {
        try {
            db.execSQL(CREATE_ENTITIES_TRIGGER_OLD);
        } catch (Exception ee) {ee.printStackTrace();}
    }

    /**
     * All seven ALTERs share one try, so the first one that fails skips every column after it.
     */
    private void add_quoted_fietds(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE " + TABLE_TWEETCACHE + " ADD COLUMN quoted_id  integer default 0;");
            db.execSQL("ALTER TABLE " + TABLE_TWEETCACHE + " ADD COLUMN quoted_text text DEFAULT '';");
            db.execSQL("ALTER TABLE " + TABLE_TWEETCACHE + " ADD COLUMN quoted_username text DEFAULT '';");
            db.execSQL("ALTER TABLE " + TABLE_TWEETCACHE + " ADD COLUMN quoted_screenname text DEFAULT '';");
            db.execSQL("ALTER TABLE " + TABLE_TWEETCACHE + " ADD COLUMN quoted_picture text DEFAULT '';");
            db.execSQL("ALTER TABLE " + TABLE_TWEETCACHE + " ADD COLUMN quoted_video  integer default 0;");
            db.execSQL("ALTER TABLE " + TABLE_TWEETCACHE + " ADD COLUMN quoted_media_count  integer default 0;");
        } catch (Exception ee) {
            UCLogger.w(TAG, "Tried to insert duplicated column to tweetcache.");
        }
    }

    private void createSignatures(SQLiteDatabase db) {
        try {db.execSQL(CREATE_TABLE_SIGNATURES);} catch (Exception e) { e.printStackTrace();}
    }

    /**
     * Same pattern as the other create_ helpers: drop, ignoring a missing table, then create
     * empty. Each step has its own try so a failed drop still lets the create run.
     */
    private void create_accounts(SQLiteDatabase db) {
            try {db.execSQL("drop table " + ACCOUNTS_TABLE +";");} catch (SQLiteException ee) {}
            try {db.execSQL(CREATE_TABLE_ACCOUNTS);} catch (SQLiteException ee) {}
    }

    private void create_columnstate(SQLiteDatabase db) {
        try {db.execSQL("drop table " + TABLE_COLUMNSTATE + ";");} catch (Exception ee) {}
        try {db.execSQL(CREATE_TABLE_COLUMNSTATE);} catch (SQLiteException ee) {}
    }

    private void create_hashtags(SQLiteDatabase db) {
        try {db.execSQL("drop table " + HASHTAGS_TABLE +";");} catch (Exception ee) {}
        try {db.execSQL(CREATE_TABLE_HASHTAGS);} catch (SQLiteException ee) {
            ee.printStackTrace();
        }
    }

    private void create_config(SQLiteDatabase db) {
            try {db.execSQL("drop table " +  UBCONFIG_TABLE + " ;");} catch (Exception ee) {}
            try {db.execSQL(CREATE_TABLE_UB_CONFIG);} catch (SQLiteException ee) {}
    }

    /**
     * One try covers the table and all its indexes, so a failed CREATE TABLE or index skips every
     * index after it, with nothing logged.
     */
    private void create_tweetcache(SQLiteDatabase db) {
        try {db.execSQL("drop table " +  TABLE_TWEETCACHE + ";");} catch (Exception ee) {}
        try {
            db.execSQL(CREATE_TABLE_TWEETCACHE);
            db.execSQL(CREATE_INDEX1);
            db.execSQL(CREATE_INDEX2);
            db.execSQL(CREATE_INDEX3);
            db.execSQL(CREATE_INDEX5);
            db.execSQL(CREATE_INDEX6);
            db.execSQL(CREATE_INDEX7);
        } catch (SQLiteException ee) {}
    }

    private void create_fbcache_table(SQLiteDatabase db) {
        try {db.execSQL("drop table " +  TABLE_FBCACHE + ";");} catch (Exception ee) {ee.printStackTrace();}
        try {db.execSQL(CREATE_TABLE_FBCACHE);} catch (Exception ee) {ee.printStackTrace();}
    }

    private void create_settings(SQLiteDatabase db) {
            try {db.execSQL("drop table " + SETTINGS_TABLE + " ;");} catch (Exception ee) {}
            try {db.execSQL(CREATE_TABLE_SETTINGS);} catch (SQLiteException ee) {}
    }
    
    private void create_lists(SQLiteDatabase db) {
            try {db.execSQL("drop table subscribedlists ;");} catch (Exception ee) {}
            try {db.execSQL(CREATE_TABLE_LISTS);} catch (SQLiteException ee) {}
    }
    
    private void create_muted_users(SQLiteDatabase db) {
            try {db.execSQL("drop table " + MUTE_TABLE + " ;");} catch (Exception ee) {}
            try {db.execSQL(CREATE_TABLE_MUTED_USERS);} catch (SQLiteException ee) {}
    }

    private void create_saved_searches(SQLiteDatabase db) {
            try {db.execSQL("drop table savedsearches;");} catch (Exception ee) {}
            try {db.execSQL(CREATE_TABLE_SAVEDSEARCHES);} catch (SQLiteException ee) {}
  
    }

    private void create_outbox(SQLiteDatabase db) {
            try {db.execSQL("drop table " + OUTBOX_TABLE+";");} catch (Exception ee) {}
            try {db.execSQL(CREATE_TABLE_OUTBOX);} catch (SQLiteException ee) {
                ee.printStackTrace();
            }
    }
     
    private void create_followers(SQLiteDatabase db) {
            try {db.execSQL("drop table " + FOLLOWERS_TABLE+";");} catch (SQLiteException ee) {}
            try {db.execSQL(CREATE_TABLE_FOLLOWERS);} catch (SQLiteException ee) {}
     }

    private void create_counters_table(SQLiteDatabase db) {
        try {db.execSQL("drop table " + TABLE_COUNTERS + ";");} catch (Exception ee) {ee.printStackTrace();}
        try {db.execSQL(CREATE_TABLE_COUNTERS);} catch (Exception ee) {ee.printStackTrace();}
    }

    private void create_gaps(SQLiteDatabase db) {
        try {db.execSQL("drop table " + TABLE_GAPS + ";");} catch (Exception ee) {}
        try {db.execSQL(CREATE_TABLE_GAPS);} catch (SQLiteException ee) {}
    }

    /**
     * No drop step, unlike the other create_ helpers, so rows survive a repeated call.
     */
    private void create_dmusers(SQLiteDatabase db) {
        try {db.execSQL(CREATE_TABLE_DM_USERS);} catch (SQLiteException ee) {}
    }

    /**
     * Plain CREATE TABLE with no IF NOT EXISTS, so it throws when the table exists;
     * addMissingSchema catches that, while onCreate lets it escape. If the history table fails,
     * the purchased table is not attempted.
     */
    private static void createPurchaseTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + PURCHASE_HISTORY_TABLE_NAME + "("
                + HISTORY_COLUMNS[0] + " TEXT PRIMARY KEY, "
                + HISTORY_COLUMNS[2] + " INTEGER, "
                + HISTORY_COLUMNS[1] + " TEXT, "
                + HISTORY_COLUMNS[4] + " TEXT, "
                + HISTORY_COLUMNS[3] + " INTEGER" + ")");
        db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + "("
                + PURCHASED_COLUMNS[0] + " TEXT PRIMARY KEY, "
                + PURCHASED_COLUMNS[1] + " INTEGER" + ")");
    }
}
