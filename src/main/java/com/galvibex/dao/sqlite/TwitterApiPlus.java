package com.galvibex.dao.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.RemoteException;
import android.text.TextUtils;

import com.galvibex.UberSocialApplication;
import com.galvibex.fragments.base.TimelineState;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.helper.dmcache.DMUser;
import com.galvibex.model.MutedUser;
import com.galvibex.model.OutboxItem;
import com.galvibex.model.facebook.FacebookNewsModel;
import com.galvibex.model.twitter.CommunicationEntity;
import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.model.twitter.SavedSearch;
import com.galvibex.model.twitter.SavedSearchCompat;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.model.twitter.TwitterList;
import com.galvibex.model.twitter.TwitterListArray;
import com.galvibex.model.twitter.User;
import com.galvibex.net.api.twitter.TwitterApiWrapper;
import com.galvibex.net.oauth.Keys;
import com.galvibex.service.StreamingService.StreamingServiceConnector;
import com.galvibex.ui.StringUrlSpan;
import com.solronex.helper.UCLogger;
import com.solronex.model.Gap;
import com.solronex.net.api.twitter.TwitterException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * The data layer of the fragments, services and widgets: the cached tweets, mentions and direct
 * messages (table tweetcache, one row per message and account, its kind in "type"), followers and
 * the inner circle, gaps, column states and the Facebook cache, plus the Twitter calls that fill
 * them. It works on the database that the older layer (com.galvibex.misc.TwitterApiPlus) opens, so
 * both see the same accounts and settings; tables they share with no type of their own (mutes,
 * signatures, hashtags, DM users, outbox) are handled by that layer.
 */
public class TwitterApiPlus {

    private static final String TAG = "TwitterApiPlus";
    private static final int MAX_FIRST_FETCH_TWEETS = 25;
    public static int MAX_TWEETS = 25;
    public static final Pattern USER_MATCHER = com.galvibex.misc.TwitterApiPlus.USER_MATCHER;

    private static final String TWEETCACHE = UTDatabaseOpenHelper.TABLE_TWEETCACHE;
    private static final String FOLLOWERS = UTDatabaseOpenHelper.FOLLOWERS_TABLE;
    private static final int DIRECT = CommunicationEntity.MESSAGE_TYPE_DIRECT;   // the argument of NOT_DM and DM
    private static final String NOT_DM = " and type<>?";
    private static final String DM = " and type=?";
    private static final String IN_CIRCLE = "(select _id from " + FOLLOWERS + " where is_in_circle=1)";
    private static final String[] FOLLOWER_FIELDS = new String[] { "_id", "name", "screenname", "location", "description", "profileimageurl", "url", "is_in_circle" };
    private static final String[] FB_FIELDS = new String[] { "id", "fromId", "fromName", "message", "pictureUrl", "thumbnailPictureUrl", "normalPictureUrl",
            "albumPictureUrl", "link", "linkName", "linkDescription", "commentsCount", "likesCount", "createdTime", "type", "linkCaption", "story" };

    private final Context context;
    private SQLiteDatabase db;
    private TwitterApiWrapper api;
    private TwitterAccount defaultAccount;
    private ArrayList<TwitterAccount> accounts;
    private com.galvibex.misc.TwitterApiPlus sharedTables;

    public TwitterApiPlus(Context ctx, int maxTweets) {
        context = ctx.getApplicationContext();
        db = getDB(context);
        MAX_TWEETS = maxTweets;
        defaultAccount = TwitterAccount.getDefaultAccount(db);
    }

    /**
     * The one database of the app, opened (and brought to the current schema) by the older layer.
     */
    public static SQLiteDatabase getDB(Context ctx) {
        return com.galvibex.misc.TwitterApiPlus.init(ctx);
    }

    public static SQLiteDatabase getDB() {
        return getDB(UberSocialApplication.getApp());
    }

    public static TwitterApiPlus getInstance() {
        return UberSocialApplication.getApp().getCachedApi();
    }

    public static TwitterApiPlus getInstance(Context ctx) {
        return UberSocialApplication.getApp(ctx).getCachedApi();
    }

    public SQLiteDatabase getDatabase() {
        if (!db.isOpen()) {
            db = getDB(context);
        }
        return db;
    }

    public void setMaxTweets(int max) {
        MAX_TWEETS = max;
    }

    private com.galvibex.misc.TwitterApiPlus shared() {
        getDatabase();
        if (sharedTables == null) {
            sharedTables = new com.galvibex.misc.TwitterApiPlus();
        }
        return sharedTables;
    }

    /* settings table */

    public static void putString(SQLiteDatabase db, String key, String value) {
        com.galvibex.misc.TwitterApiPlus.putString(db, key, value);
    }

    public static String getString(SQLiteDatabase db, String key, String defvalue) {
        return com.galvibex.misc.TwitterApiPlus.getString(db, key, defvalue);
    }

    public static void putInt(SQLiteDatabase db, String key, int value) {
        com.galvibex.misc.TwitterApiPlus.putInt(db, key, value);
    }

    public static int getInt(SQLiteDatabase db, String key, int defvalue) {
        return com.galvibex.misc.TwitterApiPlus.getInt(db, key, defvalue);
    }

    public static void putLong(SQLiteDatabase db, String key, long value) {
        com.galvibex.misc.TwitterApiPlus.putLong(db, key, value);
    }

    public static long getLong(SQLiteDatabase db, String key, long defvalue) {
        return com.galvibex.misc.TwitterApiPlus.getLong(db, key, defvalue);
    }

    public static boolean putBoolean(SQLiteDatabase db, String key, boolean value) {
        return com.galvibex.misc.TwitterApiPlus.putBoolean(db, key, value);
    }

    public static boolean getBoolean(SQLiteDatabase db, String key, boolean defvalue) {
        return com.galvibex.misc.TwitterApiPlus.getBoolean(db, key, defvalue);
    }

    public static CharSequence[] arrayList2charsequence(ArrayList<? extends CharSequence> arr) {
        return arr.toArray(new CharSequence[arr.size()]);
    }

    /* accounts and the API */

    /**
     * The API of the account last chosen; at first the default account's.
     */
    public TwitterApiWrapper getTwitterApi() {
        if (api == null) {
            UberSocialPreferences prefs = UberSocialApplication.getApp(context).getPrefs();
            api = new TwitterApiWrapper(getDefaultAccount(), new Keys(context), prefs.isSolroNexAPIActive(), prefs.isSolroNexLoggerAPIActive());
        }
        return api;
    }

    public TwitterAccount getAccount() {
        TwitterAccount account = getTwitterApi().getAccount();
        return account != null ? account : getDefaultAccount();
    }

    public TwitterAccount getDefaultAccount() {
        return defaultAccount != null ? defaultAccount : reloadDefaultAccount();
    }

    public TwitterAccount reloadDefaultAccount() {
        defaultAccount = TwitterAccount.getDefaultAccount(getDatabase());
        return defaultAccount;
    }

    public ArrayList<TwitterAccount> getAccounts() {
        if (accounts == null || accounts.isEmpty()) {
            accounts = TwitterAccount.getAccounts(getDatabase());
        }
        return accounts;
    }

    /**
     * Reads the accounts again (after one was added, changed or removed); an API left on an
     * account that is gone moves to the default one.
     */
    public void reloadAccounts() {
        accounts = TwitterAccount.getAccounts(getDatabase());
        reloadDefaultAccount();
        if (api != null && (api.getAccount() == null || getAccountByUserId(api.getAccount().getUser_id()) == null)) {
            api.setAccount(getDefaultAccount());
        }
    }

    public TwitterAccount getAccountsByAccountId(int accountId) {
        for (TwitterAccount acc : getAccounts()) {
            if (acc.getAccountId() == accountId) {
                return acc;
            }
        }
        return null;
    }

    public TwitterAccount getAccountByUserId(long userId) {
        for (TwitterAccount acc : getAccounts()) {
            if (acc.getUser_id() == userId) {
                return acc;
            }
        }
        return null;
    }

    public TwitterAccount getAccountByUserName(String userName) {
        for (TwitterAccount acc : getAccounts()) {
            if (acc.getUsername().equalsIgnoreCase(userName)) {
                return acc;
            }
        }
        return null;
    }

    public boolean isMyUserId(long userId) {
        return getAccountByUserId(userId) != null;
    }

    /**
     * The position of the account in getAccounts(), 0 when there is none with that id.
     */
    public int getAccountOrderIdFromAccountId(int accountId) {
        for (int i = 0; i < getAccounts().size(); i++) {
            if (getAccounts().get(i).getAccountId() == accountId) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Makes the account at that position in getAccounts() the current one (the first if there is
     * no such position).
     */
    public boolean setAccountById(int position) {
        if (getAccounts().isEmpty()) {
            return false;
        }
        getTwitterApi().setAccount(getAccounts().get(position < getAccounts().size() && position >= 0 ? position : 0));
        return true;
    }

    public boolean setAccountByUserId(long userId) {
        TwitterAccount acc = getAccountByUserId(userId);
        if (acc != null) {
            getTwitterApi().setAccount(acc);
        }
        return acc != null;
    }

    public boolean setAccountByUserName(String userName) {
        for (TwitterAccount acc : getAccounts()) {
            if (acc.getUsername().equals(userName)) {
                getTwitterApi().setAccount(acc);
                return true;
            }
        }
        return false;
    }

    public TwitterAccount setAccountsByAccountId(int accountId) {
        TwitterAccount acc = getAccountsByAccountId(accountId);
        if (acc != null) {
            getTwitterApi().setAccount(acc);
        }
        return acc;
    }

    /**
     * False while the streaming service delivers this account's tweets and messages itself.
     */
    private static boolean isStreamed(StreamingServiceConnector streaming, TwitterAccount acc) {
        try {
            return streaming != null && streaming.getBoundService() != null && streaming.getBoundService().isStreamingActive(acc);
        } catch (RemoteException e) {
            return false;
        }
    }

    private static String[] args(Object... values) {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = String.valueOf(values[i]);
        }
        return result;
    }

    private long queryLong(String sql, Object... values) {
        Cursor c = getDatabase().rawQuery(sql, args(values));
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    /* tweets, mentions and direct messages in tweetcache */

    private boolean isInCircle(long userId) {
        return queryLong("select count(*) from " + FOLLOWERS + " where _id=? and is_in_circle=1", userId) > 0;
    }

    private static String spans(StringUrlSpan span) {
        return span == null ? "" : span.getSpanData();
    }

    private ContentValues tweetValues(Tweet t, int type) {
        ContentValues v = new ContentValues();
        v.put("id", t.getId());
        v.put("sender_id", t.sender_id);
        v.put("message", t.getText());
        v.put("spans", spans(t.text));
        v.put("prefix", t.prefix == null ? "" : t.prefix.toString());
        v.put("prefix_spans", spans(t.prefix));
        v.put("created_at", t.getCreatedAt() / 1000);
        v.put("user_name", t.user_name);
        v.put("user_screenname", t.user_screenname);
        v.put("user_avatar", t.user_avatar);
        v.put("account", t.account_id);
        v.put("type", type);
        v.put("deleted", 0);
        v.put("tsource", t.source);
        v.put("readflag", t.isRead ? 1 : 0);
        v.put("is_inner_circle", isInCircle(t.sender_id) ? 1 : 0);
        v.put("favorite", t.favorite ? 1 : 0);
        v.put("target_user_id", t.in_reply_to_user_id);
        v.put("target_screenname", t.reply_user);
        v.put("in_reply_to_status_id", t.in_reply_to_status_id);
        v.put("is_public", t.is_public ? 1 : 0);
        v.put("verified", t.verified ? 1 : 0);
        v.put("retweet_count", t.retweet_count);
        v.put("latitude", t.latitude);
        v.put("longitude", t.longitude);
        v.put("location_name", t.location_name);
        v.put("retweeted_status_id", t.retweeted_status_id);
        v.put("retweeted_username", t.retweeted_username);
        v.put("retweeted_screenname", t.retweeted_screenname);
        v.put("quoted_id", t.getQuotedId());
        v.put("quoted_text", t.getQuotedText());
        v.put("quoted_screenname", t.getQuotedScreenName());
        v.put("quoted_username", t.getQuotedUserName());
        v.put("quoted_picture", t.getQuotedPicture());
        v.put("quoted_video", t.isQuotedVideo() ? 1 : 0);
        v.put("quoted_media_count", t.getQuotedMediaCount());
        return v;
    }

    /**
     * Reads a row queried with Tweet.TWEET_PROJECTION.
     */
    private static Tweet tweetFromCursor(Cursor c) {
        Tweet t = new Tweet(c.getLong(0), c.getLong(1), new StringUrlSpan(c.getString(2), c.getString(28)), c.getLong(3) * 1000, c.getInt(20) != 0,
                c.getString(10), c.getInt(15) != 0, c.getString(4), c.getString(5), c.getString(6), c.getString(17), c.getInt(7), c.getInt(13) != 0,
                c.getInt(14) != 0, c.getLong(25), c.getString(26), c.getDouble(23), c.getDouble(24), c.getLong(19),
                c.getInt(8) == CommunicationEntity.MESSAGE_TYPE_MENTION, c.getInt(21) != 0, c.getInt(22), c.getString(27), c.getString(29));
        t.in_reply_to_user_id = c.getLong(16);
        t.setQuotedId(c.getLong(30));
        t.setQuotedText(c.getString(31));
        t.setQuotedScreenName(c.getString(32));
        t.setQuotedUserName(c.getString(33));
        t.setQuotedPicture(c.getString(34));
        t.setIsQuotedVideo(c.getInt(35) != 0);
        t.setQuotedMediaCount(c.getInt(36));
        if (!TextUtils.isEmpty(c.getString(37))) {
            t.prefix = new StringUrlSpan(c.getString(37), c.getString(38));
        }
        return t;
    }

    private ArrayList<Tweet> queryTweets(String where, String limit, Object... values) {
        ArrayList<Tweet> tweets = new ArrayList<Tweet>();
        try {
            Cursor c = getDatabase().query(TWEETCACHE, Tweet.TWEET_PROJECTION, where, args(values), null, null, "created_at desc", limit);
            while (c.moveToNext()) {
                tweets.add(tweetFromCursor(c));
            }
            c.close();
        } catch (SQLException e) {
            UCLogger.e(TAG, "tweets query failed", e);
        }
        return tweets;
    }

    private static int tweetType(Tweet t, int isMention) {
        return isMention == 1 || (isMention < 0 && t.isMention) ? CommunicationEntity.MESSAGE_TYPE_MENTION : CommunicationEntity.MESSAGE_TYPE_TWEET;
    }

    /**
     * Stores a tweet as a mention (isMention 1), a timeline tweet (0), or as what it is (negative).
     * A mention that is stored already as a timeline tweet becomes a mention.
     *
     * @return the tweet id when it was stored or became a mention, else 0
     */
    public long insertTweet(Tweet t, int isMention, boolean expandTwitLonger) {
        int type = tweetType(t, isMention);
        if (expandTwitLonger) {
            t.expand();
        }
        SQLiteDatabase db = getDatabase();
        if (type == CommunicationEntity.MESSAGE_TYPE_MENTION) {
            ContentValues v = new ContentValues();
            v.put("type", type);
            if (db.update(TWEETCACHE, v, "id=? and account=? and type<>?", args(t.getId(), t.account_id, type)) > 0) {
                return t.getId();
            }
        }
        return db.insertWithOnConflict(TWEETCACHE, null, tweetValues(t, type), SQLiteDatabase.CONFLICT_IGNORE) > 0 ? t.getId() : 0;
    }

    /**
     * Stores the tweet for that account, in place of the copy stored before.
     */
    public long insertTweet(Tweet t, int isMention, boolean expandTwitLonger, int accountId) {
        t.account_id = accountId;
        if (expandTwitLonger) {
            t.expand();
        }
        return getDatabase().insertWithOnConflict(TWEETCACHE, null, tweetValues(t, tweetType(t, isMention)), SQLiteDatabase.CONFLICT_REPLACE) > 0 ? t.getId() : 0;
    }

    public boolean status_exists(long id, int accountId) {
        return queryLong("select count(*) from " + TWEETCACHE + " where id=? and account=?" + NOT_DM, id, accountId, DIRECT) > 0;
    }

    /**
     * The stored tweets and mentions, newest first, of one account (all with an id of 0 or less).
     * filter: 1 only tweets with links, 2 only tweets without, 3 no mentions, other values all.
     */
    public ArrayList<Tweet> DBgetTimeline(int accountId, int filter) {
        return DBgetTimeline(accountId, filter, "deleted=0");
    }

    private ArrayList<Tweet> DBgetTimeline(int accountId, int filter, String where) {
        ArrayList<Object> values = new ArrayList<Object>(Collections.singletonList(DIRECT));
        where += NOT_DM;
        if (filter >= 1 && filter <= 3) {
            where += " and type<>?";
            values.add(CommunicationEntity.MESSAGE_TYPE_MENTION);
        }
        if (filter == 1) {
            where += " and message LIKE '%http%'";
        } else if (filter == 2) {
            where += " and message NOT LIKE '%http%'";
        }
        if (accountId > 0) {
            where += " and account=?";
            values.add(accountId);
        }
        return queryTweets(where, String.valueOf(MAX_TWEETS), values.toArray());
    }

    public ArrayList<Tweet> DBMentions() {
        return queryTweets("deleted=0 and type=?", String.valueOf(MAX_TWEETS), CommunicationEntity.MESSAGE_TYPE_MENTION);
    }

    /** The stored mentions of one account (all with an id of 0 or less). */
    public ArrayList<Tweet> DBMentions(int accountId) {
        return accountId <= 0 ? DBMentions() : queryTweets("deleted=0 and type=? and account=?", String.valueOf(MAX_TWEETS), CommunicationEntity.MESSAGE_TYPE_MENTION, accountId);
    }

    public ArrayList<Tweet> DBgetFavorites() {
        return queryTweets("deleted=0 and favorite=1" + NOT_DM, null, DIRECT);
    }

    public ArrayList<Tweet> DBgetFavorites(int accountId) {
        return queryTweets("deleted=0 and favorite=1 and account=?" + NOT_DM, null, accountId, DIRECT);
    }

    /**
     * Tweets from users of the inner circle (all accounts with an id of 0 or less), filtered as in
     * DBgetTimeline.
     */
    public ArrayList<Tweet> DBgetTimelineInnerCircle(int accountId, int filter) {
        return DBgetTimeline(accountId, filter, "deleted=0 and is_inner_circle=1");
    }

    /**
     * Marks the stored tweets and messages of inner circle users again, after the circle changed.
     */
    public void UpdateInnerCircleTweets() {
        getDatabase().execSQL("update " + TWEETCACHE + " set is_inner_circle=(sender_id in " + IN_CIRCLE + ")");
    }

    public Tweet getTweet(long id) {
        ArrayList<Tweet> tweets = queryTweets("deleted=0 and id=?" + NOT_DM, "1", id, DIRECT);
        return tweets.isEmpty() ? null : tweets.get(0);
    }

    public boolean deleteTweet(long id) {
        ContentValues v = new ContentValues();
        v.put("deleted", 1);
        return getDatabase().update(TWEETCACHE, v, "id=?" + NOT_DM, args(id, DIRECT)) > 0;
    }

    public void removeAllTweetsByUsername(String screenName) {
        getDatabase().delete(TWEETCACHE, "user_screenname = ? COLLATE NOCASE" + NOT_DM, args(screenName, DIRECT));
    }

    /**
     * Marks the stored tweet as retweeted by that user (by the current account without one).
     */
    public void markAsRetweeted(long tweetId, User user) {
        ContentValues v = new ContentValues();
        v.put("retweeted_status_id", tweetId);
        v.put("retweeted_screenname", user != null ? user.getScreenName() : getAccount().getUsername());
        v.put("retweeted_username", user != null ? user.getName() : getAccount().getUsername());
        getDatabase().update(TWEETCACHE, v, "id=?" + NOT_DM, args(tweetId, DIRECT));
    }

    public void unMarkRetweeted(long tweetId) {
        ContentValues v = new ContentValues();
        v.put("retweeted_status_id", -1);
        v.put("retweeted_screenname", "");
        getDatabase().update(TWEETCACHE, v, "id=?" + NOT_DM, args(tweetId, DIRECT));
    }

    private void setFavorite(long id, boolean favorite) {
        ContentValues v = new ContentValues();
        v.put("favorite", favorite ? 1 : 0);
        getDatabase().update(TWEETCACHE, v, "id=?" + NOT_DM, args(id, DIRECT));
    }

    public void createFavorite(long id) {
        getTwitterApi().createFavorite(id);
        setFavorite(id, true);
    }

    public void createFavorite(Tweet tweet) {
        createFavorite(tweet.getId());
    }

    public void destroyFavorite(long id) {
        getTwitterApi().destroyFavorite(id);
        setFavorite(id, false);
    }

    /**
     * Stores the liked tweets of an account, or marks them liked where they are stored already.
     */
    public void cacheFavorites(List<Tweet> tweets, boolean expandTwitLonger) {
        for (Tweet t : tweets) {
            t.favorite = true;
            ContentValues v = new ContentValues();
            v.put("favorite", 1);
            if (getDatabase().update(TWEETCACHE, v, "id=? and account=?" + NOT_DM, args(t.getId(), t.account_id, DIRECT)) == 0) {
                insertTweet(t, 0, expandTwitLonger);
            }
        }
    }

    /**
     * Keeps the newest count liked tweets of the account and deletes the older ones.
     */
    public void trimFavoritesCacheForAccount(int accountId, int count) {
        getDatabase().delete(TWEETCACHE, "account=? and favorite=1" + NOT_DM + " and id not in (select id from " + TWEETCACHE
                + " where account=? and favorite=1" + NOT_DM + " order by created_at desc limit ?)", args(accountId, DIRECT, accountId, DIRECT, count));
    }

    private void setRead(ArrayList<Long> ids, String kind) {
        ContentValues v = new ContentValues();
        v.put("readflag", 1);
        for (Long id : ids) {
            getDatabase().update(TWEETCACHE, v, "id=?" + kind, args(id, DIRECT));
        }
    }

    public void setTweetRead(ArrayList<Long> ids) {
        setRead(ids, NOT_DM);
    }

    public void setDirectsRead(ArrayList<Long> ids) {
        setRead(ids, DM);
    }

    /**
     * The retweets in the account's stored timeline, newest first.
     */
    public List<Tweet> getRetweetsToMe(TwitterAccount account) {
        return queryTweets("deleted=0 and account=? and retweeted_status_id>0 and retweeted_screenname<>?" + NOT_DM, String.valueOf(MAX_TWEETS),
                account.getAccountId(), account.getUsername(), DIRECT);
    }

    private ContentValues messageValues(DirectMessage m, int outbox) {
        ContentValues v = new ContentValues();
        v.put("id", m.getId());
        v.put("sender_id", m.sender_id);
        v.put("message", m.getText());
        v.put("spans", spans(m.text));
        v.put("created_at", m.getCreatedAt() / 1000);
        v.put("user_name", m.user_name);
        v.put("user_screenname", m.user_screenname);
        v.put("user_avatar", m.user_avatar);
        v.put("account", m.account_user_id);
        v.put("type", CommunicationEntity.MESSAGE_TYPE_DIRECT);
        v.put("deleted", 0);
        v.put("readflag", m.isRead ? 1 : 0);
        v.put("is_inner_circle", isInCircle(outbox == 1 ? m.recipient_id : m.sender_id) ? 1 : 0);
        v.put("target_user_id", m.recipient_id);
        v.put("target_screenname", m.recipient_userscreenname);
        v.put("target_username", m.recipient_username);
        v.put("target_avatar", m.recipient_avatar);
        v.put("is_outbox", outbox);
        v.put("is_public", 0);   // a direct message is private: the tweet provider and widgets leave it out
        return v;
    }

    /**
     * Stores a direct message (outbox 1 for one the account sent). Its account is the user id in
     * account_user_id.
     */
    public boolean insertMessage(DirectMessage m, int outbox) {
        return getDatabase().insertWithOnConflict(TWEETCACHE, null, messageValues(m, outbox), SQLiteDatabase.CONFLICT_IGNORE) > 0;
    }

    private ArrayList<DirectMessage> queryMessages(String where, Object... values) {
        ArrayList<DirectMessage> messages = new ArrayList<DirectMessage>();
        try {
            Cursor c = getDatabase().query(TWEETCACHE, DirectMessage.DIRECTMESSAGE_PROJECTION, where + DM,
                    DatabaseUtils.appendSelectionArgs(args(values), args(DIRECT)), null, null, "id desc");
            while (c.moveToNext()) {
                DirectMessage m = new DirectMessage(c.getLong(0), new StringUrlSpan(c.getString(2), c.getString(16)), c.getLong(3) * 1000, c.getString(4),
                        c.getString(5), c.getString(6), c.getLong(1), 0, c.getInt(9) != 0, c.getInt(10) != 0, c.getInt(15) != 0, c.getString(12),
                        c.getLong(11), c.getString(13), c.getString(14));
                m.account_user_id = c.getLong(7);
                messages.add(m);
            }
            c.close();
        } catch (SQLException e) {
            UCLogger.e(TAG, "direct messages query failed", e);
        }
        return messages;
    }

    public ArrayList<DirectMessage> DBgetAllDirectMessages() {
        return queryMessages("deleted=0");
    }

    /**
     * The messages of the account with that user id (all with a user id of 0 or less).
     */
    public ArrayList<DirectMessage> DBgetDirectMessages(long accountUserId) {
        return accountUserId <= 0 ? DBgetAllDirectMessages() : queryMessages("deleted=0 and account=?", accountUserId);
    }

    /**
     * Messages newer than that id exchanged with users of the inner circle.
     */
    public ArrayList<DirectMessage> DBgetDirectMessagesInnerCircleSinceId(long sinceId) {
        return queryMessages("deleted=0 and id>? and (sender_id in " + IN_CIRCLE + " or (is_outbox=1 and target_user_id in " + IN_CIRCLE + "))", sinceId);
    }

    /**
     * The conversation of the account (by its user id) with that user, oldest first.
     */
    public ArrayList<DirectMessage> DBgetDirectMessagesThread(long userId, long accountUserId) {
        ArrayList<DirectMessage> messages = queryMessages("deleted=0 and account=? and (sender_id=? or target_user_id=?)", accountUserId, userId, userId);
        Collections.reverse(messages);
        return messages;
    }

    public DirectMessage getDirectMessage(String id) {
        ArrayList<DirectMessage> messages = queryMessages("id=?", id);
        return messages.isEmpty() ? null : messages.get(0);
    }

    public boolean deleteMessage(long id) {
        ContentValues v = new ContentValues();
        v.put("deleted", 1);
        return getDatabase().update(TWEETCACHE, v, "id=?" + DM, args(id, DIRECT)) > 0;
    }

    public long getDirectMessageWaterMark(TwitterAccount account) {
        return queryLong("select max(id) from " + TWEETCACHE + " where account=?" + DM, account.getUser_id(), DIRECT);
    }

    private long getWaterMark(TwitterAccount account, int type) {
        return queryLong("select max(id) from " + TWEETCACHE + " where deleted=0 and account=? and type=?", account.getAccountId(), type);
    }

    /**
     * The newest stored timeline tweet of the account.
     */
    public long getWaterMark(TwitterAccount account) {
        return getWaterMark(account, CommunicationEntity.MESSAGE_TYPE_TWEET);
    }

    public long getMentionsWaterMark(TwitterAccount account) {
        return getWaterMark(account, CommunicationEntity.MESSAGE_TYPE_MENTION);
    }

    /**
     * Fetches the current account's messages newer than the watermark and stores them.
     *
     * @return the received ones that are new and not older than an hour before notifyWatermark
     */
    public List<DirectMessage> UpdateDirectMessages(Long watermark, Long notifyWatermark) {
        List<DirectMessage> newMessages = new ArrayList<DirectMessage>();
        TwitterAccount acc = getAccount();
        for (DirectMessage m : getTwitterApi().getAllRecentDirectMessages(watermark)) {
            boolean outgoing = m.sender_id == acc.getUser_id();
            m.account_user_id = acc.getUser_id();
            if (insertMessage(m, outgoing ? 1 : 0) && !outgoing && m.getCreatedAt() > notifyWatermark - 3600000) {
                newMessages.add(m);
            }
        }
        return newMessages;
    }

    public List<DirectMessage> UpdateAllDirectMessages(long notifyWatermark) {
        return UpdateAllDirectMessages(notifyWatermark, null);
    }

    /**
     * UpdateDirectMessages for every account that is not being streamed.
     */
    public List<DirectMessage> UpdateAllDirectMessages(long notifyWatermark, StreamingServiceConnector streaming) {
        List<DirectMessage> newMessages = new ArrayList<DirectMessage>();
        for (TwitterAccount acc : getAccounts()) {
            if (isStreamed(streaming, acc)) {
                continue;
            }
            getTwitterApi().setAccount(acc);
            newMessages.addAll(UpdateDirectMessages(getDirectMessageWaterMark(acc), notifyWatermark));
        }
        return newMessages;
    }

    /**
     * Stores the fetched tweets; the stored ones that are new, newer than minId and (with
     * dismissOwnTweets) not by one of allnames are returned.
     */
    private List<Tweet> store(List<Tweet> fetched, int isMention, boolean dismissOwnTweets, String allnames, long minId) {
        List<Tweet> newTweets = new ArrayList<Tweet>();
        for (Tweet t : fetched) {
            if (insertTweet(t, isMention, false) > 0 && t.getId() > minId
                    && !(dismissOwnTweets && allnames != null && containsName(allnames, t.user_screenname))) {
                newTweets.add(t);
            }
        }
        return newTweets;
    }

    private static boolean containsName(String allnames, String name) {
        for (String n : allnames.split("[^A-Za-z0-9_]+")) {
            if (n.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private String allNames() {
        StringBuilder names = new StringBuilder();
        for (TwitterAccount acc : getAccounts()) {
            names.append(',').append(acc.getUsername());
        }
        return names.toString();
    }

    /**
     * Fetches the current account's home timeline newer than since and stores it. When a full page
     * came and older unseen tweets are left between it and since, a gap is stored under
     * timelineTag_firstId_lastId.
     */
    public List<Tweet> UpdateMessages(boolean dismissOwnTweets, long userId, long since, String allnames, boolean expandTwitLonger, boolean includeReplies,
            String timelineTag) {
        TwitterAccount acc = getAccount();
        int count = since > 0 ? MAX_TWEETS : MAX_FIRST_FETCH_TWEETS;
        List<Tweet> fetched = getTwitterApi().getUserTimeline(acc.getUsername(), count, since, expandTwitLonger);
        if (timelineTag != null && since > 0 && fetched.size() >= count) {
            Tweet first = fetched.get(0);
            Tweet last = fetched.get(fetched.size() - 1);
            Tweet known = getTweet(since);
            if (last.getId() > since) {
                saveGap(new Gap(acc.getAccountId(), timelineTag + "_" + first.getId() + "_" + last.getId(), last.getId(), last.getCreatedAt(), since,
                        known != null ? known.getCreatedAt() : last.getCreatedAt() - 1));
            }
        }
        return store(fetched, 0, dismissOwnTweets, allnames, -1);
    }

    public List<Tweet> updateAllMessages(boolean dismissOwnTweets, UberSocialPreferences prefs, boolean includeReplies, long minId, String timelineTag) {
        return updateAllMessages(dismissOwnTweets, prefs, includeReplies, minId, timelineTag, null);
    }

    /**
     * UpdateMessages for every account that is not being streamed; the newest id returned is kept
     * as the last tweet id of "timeline.timestamp".
     */
    public List<Tweet> updateAllMessages(boolean dismissOwnTweets, UberSocialPreferences prefs, boolean includeReplies, long minId, String timelineTag,
            StreamingServiceConnector streaming) {
        List<Tweet> tweets = new ArrayList<Tweet>();
        String allnames = allNames();
        for (TwitterAccount acc : getAccounts()) {
            if (isStreamed(streaming, acc)) {
                continue;
            }
            getTwitterApi().setAccount(acc);
            for (Tweet t : UpdateMessages(dismissOwnTweets, acc.getUser_id(), getWaterMark(acc, CommunicationEntity.MESSAGE_TYPE_TWEET), allnames,
                    prefs.isEnableTwitlongerAutoExpand(), includeReplies, timelineTag)) {
                if (t.getId() > minId) {
                    tweets.add(t);
                }
            }
        }
        return newest(tweets, prefs, "timeline.timestamp");
    }

    private static List<Tweet> newest(List<Tweet> tweets, UberSocialPreferences prefs, String column) {
        Collections.sort(tweets);
        if (!tweets.isEmpty() && tweets.get(0).getId() > prefs.getLastTweetId(column)) {
            prefs.setLastTweetId(column, tweets.get(0).getId());
        }
        return tweets;
    }

    public List<Tweet> updateAllMentions(boolean dismissOwnTweets, UberSocialPreferences prefs, boolean includeReplies, long minId) {
        return updateAllMentions(dismissOwnTweets, prefs, includeReplies, minId, null);
    }

    /**
     * Fetches and stores the mentions of every account that is not being streamed, leaving out the
     * account's own tweets; the newest id returned is kept as the last tweet id of
     * "mentions.timestamp".
     */
    public List<Tweet> updateAllMentions(boolean dismissOwnTweets, UberSocialPreferences prefs, boolean includeReplies, long minId,
            StreamingServiceConnector streaming) {
        List<Tweet> mentions = new ArrayList<Tweet>();
        String allnames = allNames();
        boolean expand = prefs.isEnableTwitlongerAutoExpand();
        for (TwitterAccount acc : getAccounts()) {
            if (isStreamed(streaming, acc)) {
                continue;
            }
            getTwitterApi().setAccount(acc);
            long watermark = getWaterMark(acc, CommunicationEntity.MESSAGE_TYPE_MENTION);
            List<Tweet> fetched = watermark > 0 ? getTwitterApi().getMentions(watermark, false, expand) : getTwitterApi().getMentions(expand);
            List<Tweet> others = new ArrayList<Tweet>();
            for (Tweet t : fetched) {
                if (t.sender_id != acc.getUser_id()) {
                    others.add(t);
                }
            }
            mentions.addAll(store(others, 1, dismissOwnTweets, allnames, minId));
        }
        return newest(mentions, prefs, "mentions.timestamp");
    }

    /**
     * Fetches and stores count tweets of the current account's home timeline older than maxId.
     */
    public List<Tweet> getUserTimelineBefore(String username, int count, long maxId, boolean expandTwitLonger) {
        List<Tweet> tweets = getTwitterApi().getUserTimelineBefore(username, count, maxId, expandTwitLonger);
        for (Tweet t : tweets) {
            insertTweet(t, -1, false);
        }
        return tweets;
    }

    public List<Tweet> loadMoreTweets(UberSocialPreferences prefs) {
        return loadMoreTweets(prefs, MAX_TWEETS);
    }

    /**
     * getUserTimelineBefore for every account, below the oldest tweet stored for it.
     */
    public List<Tweet> loadMoreTweets(UberSocialPreferences prefs, int count) {
        List<Tweet> tweets = new ArrayList<Tweet>();
        for (TwitterAccount acc : getAccounts()) {
            getTwitterApi().setAccount(acc);
            long oldest = queryLong("select min(id) from " + TWEETCACHE + " where deleted=0 and account=?" + NOT_DM, acc.getAccountId(), DIRECT);
            tweets.addAll(getUserTimelineBefore(acc.getUsername(), count, oldest, prefs.isEnableTwitlongerAutoExpand()));
        }
        Collections.sort(tweets);
        return tweets;
    }

    /**
     * Keeps the newest cacheSize tweets, mentions and messages of each account, and every liked
     * tweet.
     */
    public void cleanupdb(int cacheSize) {
        SQLiteDatabase db = getDatabase();
        for (TwitterAccount acc : getAccounts()) {
            long[][] kinds = { { acc.getAccountId(), CommunicationEntity.MESSAGE_TYPE_TWEET }, { acc.getAccountId(), CommunicationEntity.MESSAGE_TYPE_RETWEET },
                    { acc.getAccountId(), CommunicationEntity.MESSAGE_TYPE_MENTION }, { acc.getUser_id(), CommunicationEntity.MESSAGE_TYPE_DIRECT } };
            for (long[] kind : kinds) {
                Cursor c = db.rawQuery("select created_at from " + TWEETCACHE + " where account=? and type=? order by created_at desc limit 1 offset ?",
                        args(kind[0], kind[1], cacheSize));
                if (c.moveToFirst()) {
                    db.delete(TWEETCACHE, "account=? and type=? and favorite=0 and created_at<?", args(kind[0], kind[1], c.getLong(0)));
                }
                c.close();
            }
        }
    }

    /**
     * Removes what is stored for the account (its messages are kept under its user id).
     */
    public void cleanupDbByAccountId(int accountId, long userId) {
        SQLiteDatabase db = getDatabase();
        db.delete(TWEETCACHE, "account=?" + NOT_DM, args(accountId, DIRECT));
        db.delete(TWEETCACHE, "account=?" + DM, args(userId, DIRECT));
        db.delete(FOLLOWERS, "account=?", args(accountId));
        db.delete(UTDatabaseOpenHelper.TABLE_GAPS, "account_id=?", args(accountId));
        db.delete(UTDatabaseOpenHelper.TABLE_COLUMNSTATE, "account_id=?", args(accountId));
    }

    public void clearall() {
        SQLiteDatabase db = getDatabase();
        for (String table : new String[] { FOLLOWERS, TWEETCACHE, UTDatabaseOpenHelper.TABLE_ENTITIES, UTDatabaseOpenHelper.OUTBOX_TABLE,
                UTDatabaseOpenHelper.HASHTAGS_TABLE, SavedSearch.SAVEDSEARCHES_TABLE, UTDatabaseOpenHelper.TABLE_GAPS, UTDatabaseOpenHelper.TABLE_COLUMNSTATE,
                UTDatabaseOpenHelper.TABLE_COUNTERS, UTDatabaseOpenHelper.TABLE_FBCACHE, "messages", "dmmessages" }) {
            db.delete(table, null, null);
        }
    }

    /* followers and the inner circle */

    private ArrayList<User> queryFollowers(String where) {
        ArrayList<User> users = new ArrayList<User>();
        Cursor c = getDatabase().query(FOLLOWERS, FOLLOWER_FIELDS, where, null, null, null, "screenname");
        while (c.moveToNext()) {
            User u = new User(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6), false, false,
                    null, null);
            u.setInCircle(c.getInt(7) != 0);
            users.add(u);
        }
        c.close();
        return users;
    }

    public List<User> DBgetFollowers() {
        return queryFollowers(null);
    }

    public List<User> DBgetFollowersFromCircle() {
        return queryFollowers("is_in_circle=1");
    }

    public List<User> dbGetFromCircleFollowersIds() {
        return DBgetFollowersFromCircle();
    }

    public boolean insertFollower(User u, int accountId) {
        return insertFollower(u, accountId, u.following == 1, u.isInCircle());
    }

    /**
     * Stores or refreshes the user for the account, as not outdated (dirty 0).
     */
    public boolean insertFollower(User u, int accountId, boolean isFollower, boolean inCircle) {
        ContentValues v = new ContentValues();
        v.put("_id", u.getId());
        v.put("name", u.getName());
        v.put("screenname", u.getScreenName());
        v.put("location", u.getLocation());
        v.put("description", u.getDescription());
        v.put("profileimageurl", u.getProfileImageUrl());
        v.put("url", u.getWebsite());
        v.put("lastupdate", System.currentTimeMillis() / 1000);
        v.put("dirty", 0);
        v.put("account", accountId);
        v.put("isfollower", isFollower ? 1 : 0);
        v.put("is_in_circle", inCircle ? 1 : 0);
        return getDatabase().insertWithOnConflict(FOLLOWERS, null, v, SQLiteDatabase.CONFLICT_REPLACE) > 0;
    }

    /**
     * Adds the user to the inner circle, or takes them out of it; a user not stored yet is stored
     * for that account (the current one for -1).
     */
    public void toggleUserInCircle(User user, int accountId) {
        if (queryLong("select count(*) from " + FOLLOWERS + " where _id=?", user.getId()) == 0) {
            insertFollower(user, accountId == -1 ? getAccount().getAccountId() : accountId, user.following == 1, true);
        } else {
            getDatabase().execSQL("update " + FOLLOWERS + " set is_in_circle=1-is_in_circle where _id=?", new Object[] { user.getId() });
        }
        UpdateInnerCircleTweets();
    }

    public boolean isFollowing(long id) {
        return shared().isFollowing(id);
    }

    /**
     * The user's new picture in the stored followers and tweets.
     */
    public void updateUsetAvatar(long userId, String avatarUrl) {
        ContentValues v = new ContentValues();
        v.put("profileimageurl", avatarUrl);
        getDatabase().update(FOLLOWERS, v, "_id=?", args(userId));
        v = new ContentValues();
        v.put("user_avatar", avatarUrl);
        getDatabase().update(TWEETCACHE, v, "sender_id=?", args(userId));
    }

    /* lists and saved searches */

    /**
     * The lists of every Twitter account.
     */
    public TwitterListArray getAllMyLists() {
        TwitterListArray lists = new TwitterListArray();
        for (TwitterAccount acc : getAccounts()) {
            if (acc.isTwitter()) {
                getTwitterApi().setAccount(acc);
                lists.addAll(getTwitterApi().getUserLists(acc.getUsername()));
            }
        }
        return lists;
    }

    /**
     * The stored lists that the accounts own or follow, by name.
     */
    public ArrayList<TwitterList> DBgetSubscribedTwitterLists() {
        ArrayList<TwitterList> lists = new ArrayList<TwitterList>();
        Cursor c = getDatabase().query(TwitterList.LISTS_TABLE, new String[] { "listowner", "listname", "is_public", "account", "imageurl", "subscriber_count",
                "member_count" }, null, null, null, null, "listname");
        while (c.moveToNext()) {
            lists.add(new TwitterList(c.getString(0), c.getString(1), c.getInt(2) != 0, c.getInt(3), c.getString(4), c.getInt(5), c.getInt(6)));
        }
        c.close();
        return lists;
    }

    /**
     * Stores again the lists that every Twitter account owns or follows.
     */
    public void syncSubscribedLists() {
        getDatabase().delete(TwitterList.LISTS_TABLE, null, null);
        for (TwitterAccount acc : getAccounts()) {
            if (acc.isTwitter()) {
                getTwitterApi().setAccount(acc);
                List<TwitterList> lists = new ArrayList<TwitterList>(getTwitterApi().getUsersSubscriptions(acc.getUsername()));
                lists.addAll(getTwitterApi().getUserLists(acc.getUsername()));
                for (TwitterList list : lists) {
                    TwitterList.saveList2DB(list, acc, getDatabase());
                }
            }
        }
    }

    /**
     * Stores again the saved searches of every Twitter account.
     */
    public void getAllSavedSearches() {
        getDatabase().delete(SavedSearch.SAVEDSEARCHES_TABLE, null, null);
        for (TwitterAccount acc : getAccounts()) {
            if (acc.isTwitter()) {
                getTwitterApi().setAccount(acc);
                SavedSearch.syncSavedSearches(getDatabase(), getTwitterApi(), getTwitterApi().getSavedSearches());
            }
        }
    }

    public ArrayList<CharSequence> listSavedSearch() {
        ArrayList<CharSequence> searches = new ArrayList<CharSequence>();
        Cursor c = getDatabase().query(SavedSearch.SAVEDSEARCHES_TABLE, new String[] { "searchstring" }, null, null, null, null, "searchstring");
        while (c.moveToNext()) {
            searches.add(c.getString(0));
        }
        c.close();
        return searches;
    }

    /**
     * The saved searches as rows to show, their text being the search.
     */
    public List<SavedSearchCompat> getSavedSearches() {
        List<SavedSearchCompat> rows = new ArrayList<SavedSearchCompat>();
        int i = 0;
        for (CharSequence search : listSavedSearch()) {
            if (search.length() > 0) {
                rows.add(new SavedSearchCompat(i++, System.currentTimeMillis(), new StringUrlSpan(search, null), -1, false, "", false, "", "", "", "", -1,
                        false, false, 0, "", 0, 0, 0, false, false, 0, "savedsearches"));
            }
        }
        return rows;
    }

    /* gaps, column states and counters */

    public void saveGap(Gap gap) {
        ContentValues v = new ContentValues();
        v.put("timeline", gap.getTimeline());
        v.put("account_id", gap.getAccountId());
        v.put("prev_id", gap.getPrevId());
        v.put("next_id", gap.getNextId());
        v.put("prev_timestamp", gap.getPrevTimestamp());
        v.put("next_timestamp", gap.getNextTimestamp());
        getDatabase().insertWithOnConflict(UTDatabaseOpenHelper.TABLE_GAPS, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private List<Gap> queryGaps(String where, Object... values) {
        List<Gap> gaps = new ArrayList<Gap>();
        Cursor c = getDatabase().query(UTDatabaseOpenHelper.TABLE_GAPS, new String[] { "account_id", "timeline", "prev_id", "prev_timestamp", "next_id",
                "next_timestamp" }, where, args(values), null, null, "prev_timestamp desc");
        while (c.moveToNext()) {
            gaps.add(new Gap(c.getLong(0), c.getString(1), c.getLong(2), c.getLong(3), c.getLong(4), c.getLong(5)));
        }
        c.close();
        return gaps;
    }

    public List<Gap> getGaps(long accountId) {
        return queryGaps("account_id=?", accountId);
    }

    public Gap getGap(String timeline, long accountId) {
        List<Gap> gaps = queryGaps("timeline=? and account_id=?", timeline, accountId);
        return gaps.isEmpty() ? null : gaps.get(0);
    }

    public void deleteGap(String timeline, long accountId) {
        getDatabase().delete(UTDatabaseOpenHelper.TABLE_GAPS, "timeline=? and account_id=?", args(timeline, accountId));
    }

    /**
     * Deletes the gaps lying wholly below that tweet.
     */
    public void deleteGapsBeforeId(long id, long accountId) {
        getDatabase().delete(UTDatabaseOpenHelper.TABLE_GAPS, "prev_id<? and account_id=?", args(id, accountId));
    }

    public void saveTimelineState(String timeline, long timestamp, long messageId, long accountId, int yPos) {
        ContentValues v = new ContentValues();
        v.put("timeline", timeline);
        v.put("account_id", accountId);
        v.put("message_id", messageId);
        v.put("timestamp", timestamp);
        v.put("yPos", yPos);
        getDatabase().insertWithOnConflict(UTDatabaseOpenHelper.TABLE_COLUMNSTATE, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public TimelineState getTimelineState(String timeline, long accountId) {
        Cursor c = getDatabase().query(UTDatabaseOpenHelper.TABLE_COLUMNSTATE, new String[] { "timestamp", "yPos" }, "timeline=? and account_id=?",
                args(timeline, accountId), null, null, null);
        TimelineState state = c.moveToFirst() ? new TimelineState(c.getLong(0), c.getInt(1)) : null;
        c.close();
        return state;
    }

    public void deleteTimelineState(String timeline, long accountId) {
        getDatabase().delete(UTDatabaseOpenHelper.TABLE_COLUMNSTATE, "timeline=? and account_id=?", args(timeline, accountId));
    }

    public void resetCounter(String timeline) {
        getDatabase().delete(UTDatabaseOpenHelper.TABLE_COUNTERS, "timeline=?", args(timeline));
    }

    /* Facebook news cache */

    private static ContentValues newsValues(FacebookNewsModel n) {
        ContentValues v = new ContentValues();
        Object[] values = { n.getId(), n.getFromId(), n.getFromName(), n.getMessage(), n.getPictureUrl(), n.getThumbnailPictureUrl(), n.getNormalPictureUrl(),
                n.getAlbumPictureUrl(), n.getLink(), n.getLinkName(), n.getLinkDescription(), n.getCommentsCount(), n.getLikesCount(), n.getCreatedTime(),
                n.getType(), n.getLinkCaption(), n.getStory() };
        for (int i = 0; i < FB_FIELDS.length; i++) {
            v.put(FB_FIELDS[i], values[i] == null ? "" : String.valueOf(values[i]));
        }
        return v;
    }

    public void saveFacebookNews(List<FacebookNewsModel> news) {
        for (FacebookNewsModel n : news) {
            getDatabase().insertWithOnConflict(UTDatabaseOpenHelper.TABLE_FBCACHE, null, newsValues(n), SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public void updateFacebookItem(FacebookNewsModel news) {
        getDatabase().update(UTDatabaseOpenHelper.TABLE_FBCACHE, newsValues(news), "id=?", args(news.getId()));
    }

    public void clearFacebookCache() {
        getDatabase().delete(UTDatabaseOpenHelper.TABLE_FBCACHE, null, null);
    }

    /**
     * The cached posts, newest first.
     */
    public List<FacebookNewsModel> getAllFacebookNews() {
        List<FacebookNewsModel> news = new ArrayList<FacebookNewsModel>();
        Cursor c = getDatabase().query(UTDatabaseOpenHelper.TABLE_FBCACHE, FB_FIELDS, null, null, null, null, "createdTime desc");
        while (c.moveToNext()) {
            FacebookNewsModel n = new FacebookNewsModel();
            n.setId(c.getString(0));
            n.setFromId(c.getString(1));
            n.setFromName(c.getString(2));
            n.setMessage(c.getString(3));
            n.setPictureUrl(c.getString(4));
            n.setThumbnailPictureUrl(c.getString(5));
            n.setNormalPictureUrl(c.getString(6));
            n.setAlbumPictureUrl(c.getString(7));
            n.setLink(c.getString(8));
            n.setLinkName(c.getString(9));
            n.setLinkDescription(c.getString(10));
            n.setCommentsCount(c.getInt(11));
            n.setLikesCount(c.getInt(12));
            n.setCreatedTime(c.getLong(13));
            n.setType(c.getString(14));
            n.setLinkCaption(c.getString(15));
            n.setStory(c.getString(16));
            news.add(n);
        }
        c.close();
        return news;
    }

    /* outbox */

    public int outboxCount() {
        return shared().outboxCount();
    }

    public ArrayList<OutboxItem> DBgetOutboxListing() {
        ArrayList<OutboxItem> items = new ArrayList<OutboxItem>();
        Cursor c = getDatabase().query(UTDatabaseOpenHelper.OUTBOX_TABLE, new String[] { "id", "messagetype", "account", "message", "latitude", "longitude",
                "errormessage", "place_id" }, null, null, null, null, "id asc");
        while (c.moveToNext()) {
            items.add(new OutboxItem(c.getLong(0), c.getInt(1), c.getInt(2), c.getString(3), c.getFloat(4), c.getFloat(5), c.getString(6), c.getLong(7)));
        }
        c.close();
        return items;
    }

    public boolean deleteOutboxMessage(long id) {
        return shared().deleteOutboxMessage(id);
    }

    /**
     * Sends what waits in the outbox.
     */
    public boolean process_outbox(Context ctx) {
        return shared().process_outbox(ctx);
    }

    /* hashtags, mutes, signatures and direct message users */

    public void clearHashTags() {
        shared().clearHashTags();
    }

    public void insertHashTag(String hashtag) {
        shared().insertHashTag(hashtag);
    }

    public void parseAndInsertHashTags(String text) {
        shared().parseAndInsertHashTags(text);
    }

    public void muteUser(String name, long mutedUntil, String avatarUrl, boolean sync, int accountId) {
        shared().muteUser(name, mutedUntil, avatarUrl, sync, accountId);
    }

    public void unMuteUser(String name, int accountId) {
        shared().unMuteUser(name, accountId);
    }

    public void setMuteSyncFlag(String name, boolean sync, int accountId) {
        shared().setMuteSyncFlag(name, sync, accountId);
    }

    public ArrayList<MutedUser> getMutedUsers(int accountId) {
        return shared().getMutedUsers(accountId);
    }

    /**
     * When the account's mute of the user (with or without "@") ends, in ms; 0 if not muted.
     */
    public long mutedUserTimeout(String username, int accountId) {
        return queryLong("select max(muted_until) from " + UTDatabaseOpenHelper.MUTE_TABLE + " where screen_name=? and account_id=?",
                username.startsWith("@") ? username : "@" + username, accountId);
    }

    public boolean isMutedU(String username, int accountId) {
        return mutedUserTimeout(username, accountId) > System.currentTimeMillis();
    }

    public int getMutedUserAccountId(String name) {
        return shared().getMutedUserAccountId(name);
    }

    public int getMutesCount(boolean keywords) {
        return shared().getMutesCount(keywords);
    }

    public String getMutedUsersList(int accountId) {
        return shared().getMutedUsersList(accountId);
    }

    public ArrayList<String> getMutedKeywordList(int accountId) {
        return shared().getMutedKeywordList(accountId);
    }

    public boolean isMutedTweet(Tweet tweet, ArrayList<String> keywords) {
        return shared().isMutedTweet(tweet, keywords);
    }

    public void saveSignature(TwitterAccount account, String signature) {
        shared().saveSignature(account, signature);
    }

    public String getSignatureForUser(int accountId) {
        return shared().getSignatureForUser(accountId);
    }

    public DMUser getDMUserByUserId(long userId) {
        return shared().getDMUserByUserId(userId);
    }

    public boolean insertDmUser(DMUser user) {
        return shared().insertDmUser(user);
    }

    public boolean updateDmUser(DMUser user) {
        return shared().updateDmUser(user);
    }

    public boolean clearDmUsersTable() {
        return shared().clearDmUsersTable();
    }

    /* other look-ups */

    public String getNearestPlaceName(Double latitude, Double longitude) throws JSONException {
        return shared().getNearestPlaceName(latitude, longitude);
    }

    public String getNearestIntersection(Double latitude, Double longitude) throws JSONException {
        return shared().getNearestIntersection(latitude, longitude);
    }

    /**
     * The user with that id as Twitter shows them, or null when that fails.
     */
    public User getUserByAccountId(long userId) {
        try {
            return getTwitterApi().show(userId);
        } catch (TwitterException e) {
            UCLogger.e(TAG, "user look-up failed", e);
            return null;
        }
    }

    public String getTwitterSphere() {
        return shared().getTwitterSphere();
    }
}
