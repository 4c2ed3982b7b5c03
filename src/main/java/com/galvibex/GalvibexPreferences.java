/*
 * Wraps the app's default SharedPreferences with typed getters and setters, and keeps two static
 * paths: the image cache and its theme folder. Each constructor recomputes both paths. Each
 * constructor loads the preferences and runs readprefs. That method picks external or internal
 * storage from a stored flag, makes sure the directory and its .nomedia marker exist, clears the
 * flag when a fallback directory had to be created, and then derives themeCachePath. Integer
 * settings are stored as strings and pass through parseIntegerMigration, which repairs bad values.
 * Timestamps and drafts go to a database through TwitterApiPlus, while unread counters, the last
 * tweet text and a jump target go through the app's Settings content provider.
 */
package com.galvibex;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebSettings.TextSize;

import com.galvibex.misc.TwitterApiPlus;

import java.io.File;
import java.io.IOException;
import java.util.GregorianCalendar;

public class GalvibexPreferences {

    public static final String TAG = "TwidroydPreferences";

    /**
     * Default shared preferences of the context given to a constructor. Every non-static getter
     * and setter reads or writes through it, so it is assigned before readprefs runs.
     */
    SharedPreferences settings;

    public static final String DEFAULT_PHOTO_PROVIDER = "tweetphoto";
    public static final String DEFAULT_VIDEO_PROVIDER = "yfrogvideo";

    public static final String PREFS_FILENAME = "/data/data/com.galvibex/shared_prefs/com.galvibex_preferences.xml";
    public static final String BACKUP_FILENAME = "/data/data/com.galvibex/backup_prefs.xml";
    /**
     * Static and mutable: readprefs and createNoMediaFile reassign it, so all instances and static
     * readers see the last value written. Every assigned path ends in a slash, because
     * checkNoMediaFile and themeCachePath append names directly.
     */
    public static String imageCachePath = Environment.getExternalStorageDirectory() + "/data/galvibex/";

    /**
     * Theme files are kept in this folder of the image cache; readprefs keeps it beside the cache.
     */
    public static String themeCachePath = imageCachePath + "themes/";

    public static final String PREFS_NAME = "GalvibexPrefs";

    /**
     * Ensures the current imageCachePath directory exists and holds a .nomedia marker. The result
     * of mkdirs is ignored; the exists check after it is what detects failure. If the external
     * directory cannot be made, the path is switched to the internal app files directory. False is
     * returned only on the branch that had to create that fallback directory; if the fallback
     * already existed, control falls through to the shared marker step and true is returned.
     */
    public static boolean createNoMediaFile() {
        File imgCacheDir = new File(GalvibexPreferences.imageCachePath);
        if (!imgCacheDir.exists()) {
            imgCacheDir.mkdirs();
            //if the directory could not be created - FALLBACK to internal storage
            if (!imgCacheDir.exists()) {
                // The static path itself is replaced, so later readers, and themeCachePath in
                // readprefs, use the internal location.
                GalvibexPreferences.imageCachePath = "/data" + Environment.getDataDirectory() + "/com.galvibex/files/";
                imgCacheDir = new File(GalvibexPreferences.imageCachePath);
                if (!imgCacheDir.exists()) {
                    imgCacheDir.mkdirs();
                    Log.i(GalvibexPreferences.TAG, "Fallback to internal storage directory: " + GalvibexPreferences.imageCachePath);
                    // The marker is written here because the early return skips the shared marker
                    // step at the end.
                    checkNoMediaFile(GalvibexPreferences.imageCachePath);
                    return false;
                }
            }
        }
        checkNoMediaFile(GalvibexPreferences.imageCachePath);
        return true;
    }

    /**
     * Creates an empty .nomedia file in the given directory so the Android media scanner leaves
     * cached images out of galleries. The argument must end with a separator, since the name is
     * appended directly. Creation errors are swallowed, so a missing marker never stops
     * construction.
     */
    public static void checkNoMediaFile(String imageCachePath) {
        File imageCacheNoMediaFile = new File(imageCachePath + ".nomedia");
        if (!imageCacheNoMediaFile.exists()) {
            try {
                imageCacheNoMediaFile.createNewFile();
            } catch (IOException e) {
                //do nothing
            }
        }
    }

    /**
     * Every constructor does the same two steps: it loads the default preferences for the given
     * context, then runs readprefs. As a result, constructing an instance touches the file system
     * and resets the static cache paths.
     */
    public GalvibexPreferences(final Activity activity) {
        settings = PreferenceManager.getDefaultSharedPreferences(activity);
        readprefs();
    }

    public GalvibexPreferences(final Context activity) {
        settings = PreferenceManager.getDefaultSharedPreferences(activity);
        readprefs();
    }

    /**
     * Overload for the background service, with the same steps as the Context constructor.
     */
    public GalvibexPreferences(final BackgroundService service) {
        settings = PreferenceManager.getDefaultSharedPreferences(service);
        readprefs();
    }

    /**
     * Recomputes the static cache paths from the external-storage flag. Order matters: the flag
     * chooses the path, createNoMediaFile may replace it, and only then is themeCachePath derived.
     * This keeps the theme folder under the path actually in use.
     */
    public void readprefs() {
        //take external storage preference into account
        if (isExternalStorage()) {
            imageCachePath = Environment.getExternalStorageDirectory() + "/data/galvibex/";
        } else {
            imageCachePath = "/data" + Environment.getDataDirectory() + "/com.galvibex/files/";
        }

        // False means the fallback directory was just created, so the stored flag is cleared and
        // later constructions go straight to internal storage.
        if (!createNoMediaFile()) {
            //revert setting in case of error reading from ext storage
            setExternalStorage(false);
        }
        themeCachePath = imageCachePath + "themes/";

    }

    public boolean isInvertBackground() {
        return settings.getBoolean("invert_background", false);
    }

    public boolean isDisableHoverButtons() {
        return settings.getBoolean("disable_hover_buttons", false);
    }

    /**
     * Maps the ui_skin key to a colour string by exact, case-sensitive match. Example: coralred
     * gives #da174a. Any other value, including bistrobrown, which getTheme does recognise, yields
     * #000000.
     */
    public String getThemeBaseColor() {
        String colorCode = settings.getString("ui_skin", "mayablue");


        if (colorCode.equals("mayablue")) {
            return "#179cc7";
        } else if (colorCode.equals("coralred")) {
            return "#da174a";
        } else if (colorCode.equals("springlime")) {
            return "#749815";
        } else if (colorCode.equals("aviatorblack")) {
            return "#7a7a7a";
        } else if (colorCode.equals("papayaorange")) {
            return "#d8800c";
        }
        return "#000000";
    }


    public boolean isEnableBackgroundNotifications() {
        return settings.getBoolean("enable_background_notifications", true);
    }

    /**
     * With background notifications off, the result is 120000 (the 60*1000 start value doubled).
     * Otherwise it is the stored notif_update_interval string as an integer, 5 when unset.
     */
    public int getUpdateInterval() {
        int interval = 60 * 1000;


        if (!isEnableBackgroundNotifications()) {
            interval = interval * 2;
        } else {
            try {
                interval = parseIntegerMigration("notif_update_interval", "5");
            } catch (Exception e) {
                //if data in prefs is wrong
                Editor edit_settings = settings.edit();
                // Writes the default string back so the next read parses, then uses 5 directly.
                edit_settings.putString("notif_update_interval", "5");
                edit_settings.commit();
                interval = 5;
            }
        }

        return interval;
    }

    /**
     * Reads from the database rather than the preferences. A missing entry reads as the current
     * time, whereas getLastUpdateCheck reads the same key with a default of 0.
     */
    public long getLastupdate(SQLiteDatabase db) {
        return TwitterApiPlus.getLong(db, "last_update_check", (new GregorianCalendar()).getTimeInMillis());
    }

    /**
     * With no stored entry, the current time is returned instead of 0.
     */
    public long getLastDirectMessageCheck(SQLiteDatabase db) {
        return TwitterApiPlus.getLong(db, "last_direct_message_check", (new GregorianCalendar()).getTimeInMillis());
    }

    public void setLastDirectMessageCheck(SQLiteDatabase db, long timestamp) {
        TwitterApiPlus.putLong(db, "last_direct_message_check", timestamp);
    }

    public boolean isInvertNotificationTextColor() {
        return settings.getBoolean("invert_notification_background", false);
    }

    /**
     * The follower refresh flag lives in the database with a default of true. setUpdateFollowers
     * returns whatever TwitterApiPlus.putBoolean reports.
     */
    public boolean isUpdateFollowers(SQLiteDatabase db) {
        return TwitterApiPlus.getBoolean(db, "other_isUpdateFollowers", true);
    }

    public boolean setUpdateFollowers(SQLiteDatabase db, boolean value) {
        return TwitterApiPlus.putBoolean(db, "other_isUpdateFollowers", value);
    }

    /**
     * Inverted read: the stored key records the disabled state, so true here means
     * is_avatars_disabled is false or unset.
     */
    public boolean isAvatarsEnabled() {
        return !(settings.getBoolean("is_avatars_disabled", false));
    }


    public boolean isEnableInlineBrowser() {
        return settings.getBoolean("enable_inlinewebview2", false);
    }

    public boolean isEnableLinkExplorer() {
        return settings.getBoolean("pref_enable_link_explorer", true);
    }

    public boolean isEnableSendBugtraces() {
        return settings.getBoolean("send_bugtraces", true);
    }

    public boolean isEnableTweetNotification() {
        return settings.getBoolean("enable_tweetnotification", true);
    }

    public boolean isEnableDMNotification() {
        return settings.getBoolean("enable_dmnotification", true);
    }

    public boolean isEnableReplyNotification() {
        return settings.getBoolean("enable_replynotification", true);
    }

    public boolean isDisableSendOnEnter() {
        return settings.getBoolean("disable_send_on_enter", false);
    }

    public boolean isAskFollowGalvibex(){
        return settings.getBoolean("is_ask_follow_galvibex", true);
    }

    /**
     * One-way switch: it stores false and commits synchronously, so isAskFollowGalvibex returns
     * false from then on.
     */
    public void setAskFollowGalvibexNO(){
        Editor edit_settings = settings.edit();
        edit_settings.putBoolean("is_ask_follow_galvibex", false);
        edit_settings.commit();
    }
    public boolean isSponsoredVersion() {
        return settings.getBoolean("ad_supported_pro_version", false);
    }

    public void setSponsoredVersion(boolean isSponsored) {
        Editor edit_settings = settings.edit();
        edit_settings.putBoolean("ad_supported_pro_version", isSponsored);
        edit_settings.commit();
    }

    public boolean isEnableVibrate() {
        return settings.getBoolean("enable_vibrator", true);
    }

    public boolean isEnableAutocomplete() {
        return settings.getBoolean("enable_autocomplete", true);
    }

    public boolean isEnableAutocompleteHashtags() {
        return settings.getBoolean("enable_autocomplete_hashtags", true);
    }

    /**
     * Draft text is kept in the database; null is returned when nothing was saved.
     */
    public String getEditText(SQLiteDatabase db) {
        return TwitterApiPlus.getString(db, "editText", null);
    }

    public void setEditText(SQLiteDatabase db, String editText) {
        TwitterApiPlus.putString(db, "editText", editText);
    }

    public String getSearchText(SQLiteDatabase db) {
        return TwitterApiPlus.getString(db, "searchText", null);
    }

    public void setSearchText(SQLiteDatabase db, String editText) {
        TwitterApiPlus.putString(db, "searchText", editText);
    }

    public void setLastUpdateCheck(SQLiteDatabase db, long lastUpdateCheck) {
        TwitterApiPlus.putLong(db, "last_update_check", lastUpdateCheck);
    }

    /**
     * Shares the last_update_check key with getLastupdate, but here an absent value reads as 0.
     */
    public long getLastUpdateCheck(SQLiteDatabase db) {
        return TwitterApiPlus.getLong(db, "last_update_check", 0);
    }

    public boolean isShow_notification_icon() {
        return settings.getBoolean("show_notification_icon", false);
    }

    public boolean isEnableRingtone() {
        return settings.getBoolean("enable_ringtone", true);
    }

    public boolean isEnableRememberTimeline() {
        return settings.getBoolean("enable_remembertimeline", true);
    }

    /**
     * The intro, ads-shown, EULA and setup flags work the same way: each setter only ever stores
     * true, and the matching getter defaults to false.
     */
    public void setTweetUpIntroShown() {
        Editor edit_settings = settings.edit();
        edit_settings.putBoolean("tweetupintro.shown", true);
        edit_settings.commit();
    }

    public boolean isTweetUpIntroShown() {
        return settings.getBoolean("tweetupintro.shown", false);
    }

    public void setLinkExplorerIntroShown() {
        Editor edit_settings = settings.edit();
        edit_settings.putBoolean("linkexplorerintro.shown", true);
        edit_settings.commit();
    }

    public boolean isLinkExplorerIntroShown() {
        return settings.getBoolean("linkexplorerintro.shown", false);
    }

    public void setLinkExplorerAdsShown() {
        Editor edit_settings = settings.edit();
        edit_settings.putBoolean("linkexplorerintro_ad.shown", true);
        edit_settings.commit();
    }

    public boolean isLinkExplorerAdsShown() {
        return settings.getBoolean("linkexplorerintro_ad.shown", false);
    }

    public void setEULAAcccept() {
        Editor edit_settings = settings.edit();
        edit_settings.putBoolean("eula2.accepted", true);
        edit_settings.commit();
    }

    public boolean isEulaAccepted() {
        return settings.getBoolean("eula2.accepted", false);
    }

    public void setSetupComplete() {
        Editor edit_settings = settings.edit();
        edit_settings.putBoolean("setup.ok", true);
        edit_settings.commit();
    }

    public boolean isSetupComplete() {
        return settings.getBoolean("setup.ok", false);
    }

    public String getRingtone() {
        return settings.getString("ringtone", null);
    }

    public boolean isEnableIntersection() {
        return settings.getBoolean("enable_intersection", false);
    }

    public boolean isEnableFullNotification() {
        return settings.getBoolean("enable_fullnotification", false);
    }

    public long getLastCleanupCheck(SQLiteDatabase db) {
        return TwitterApiPlus.getLong(db, "lastCleanupCheck", 0);
    }

    public void setLastCleanupCheck(SQLiteDatabase db, long lastCleanupCheck) {
        TwitterApiPlus.putLong(db, "lastCleanupCheck", lastCleanupCheck);
    }

    public boolean isEnableRealNames() {
        return settings.getBoolean("enableRealNames", false);
    }

    public boolean isEnableGWT() {

        return settings.getBoolean("use_google_gwt", true);
    }

    public boolean isLinkPreviewOnScreenEnabled() {
        return settings.getBoolean("pref_enable_hover_arrows", true);
    }

    public boolean isListOnStartup() {
        return settings.getBoolean("enable_list_on_startup", false);
    }

    public String getStartupList() {
        return settings.getString("default_list_for_startup", null);
    }

    public boolean isEnableStartAtBootTime() {
        return settings.getBoolean("enableStartAtBootTime", true);
    }

    public boolean isEnableGPS() {
        return settings.getBoolean("enableGPS", false);
    }

    //int values are stored as strings
    public int parseIntegerMigration(String key, String def_value) {
        // Integer settings are read as strings and parsed. Any failure writes def_value back and
        // returns it parsed. Failures include text such as abc, an empty string, or a value stored
        // under another type, which makes getString throw ClassCastException. Example: ui_fontsize
        // holding abc is rewritten to 12, and 12 is returned. def_value must itself parse, or the
        // exception from the last line escapes.
        try {
            return Integer.parseInt(settings.getString(key, def_value));
        } catch (Exception e) {
            //if data in prefs is wrong
            Editor edit_settings = settings.edit();
            edit_settings.putString(key, def_value);
            edit_settings.commit();
            return Integer.parseInt(def_value);
        }

    }

    /**
     * An unparsable stored value is reset to 3.
     */
    public int getImageQuality() {
        return parseIntegerMigration("ui_imageQuality", "3");
    }

    /**
     * Commits synchronously; readprefs calls this with false after a storage fallback.
     */
    public void setExternalStorage(boolean b) {
        Editor edit_settings = settings.edit();
        edit_settings.putBoolean("other_externalStorage", b);
        edit_settings.commit();
    }

    /**
     * Defaults to true, so a fresh install tries external storage first.
     */
    public boolean isExternalStorage() {
        return settings.getBoolean("other_externalStorage", true);
    }

    /**
     * Takes the current time as the default for an absent entry.
     */
    public long getLastSeenTweetTimeStamp(SQLiteDatabase db) {
        return TwitterApiPlus.getLong(db, "last.tweet.timestamp", System.currentTimeMillis());
    }

    public void setLastSeenTweetTimeStamp(SQLiteDatabase db, long tweet_id) {
        TwitterApiPlus.putLong(db, "last.tweet.timestamp", tweet_id);
    }

    /**
     * Per-list variant: the list URI is appended straight to the shared key, so abc gives
     * last.tweet.timestampabc and a null URI gives a key ending in null. Missing entries read as
     * the current time.
     */
    public long getLastSeenListTimeStamp(SQLiteDatabase db, String listuri) {
        return TwitterApiPlus.getLong(db, "last.tweet.timestamp" + listuri, System.currentTimeMillis());
    }

    public void setLastSeenListTimeStamp(SQLiteDatabase db, String listuri, long tweet_id) {
        Log.i("Prefs", "SET last seen at(" + listuri + "): " + tweet_id);
        TwitterApiPlus.putLong(db, "last.tweet.timestamp" + listuri, tweet_id);
    }

    public boolean isEnableCaptionsForUploads() {
        return settings.getBoolean("enable_media_captions", true);
    }

    public int getFontSize() {
        return parseIntegerMigration("ui_fontsize", "12");
    }

    /**
     * Maps the stored size to a WebView text size: 14 gives LARGER, 18 gives LARGEST, and anything
     * else, such as the default 12 or 16, gives NORMAL.
     */
    public TextSize getLivepreviewFontSize() {
        switch (parseIntegerMigration("livepreview_fontsize", "12")) {
            case 14: {
                return TextSize.LARGER;
            }
            case 18: {
                return TextSize.LARGEST;
            }
            default: {
                return TextSize.NORMAL;
            }
        }
    }

    /**
     * Generic passthrough for keys without a typed accessor; unlike the integer getters, it does
     * no parsing or repair.
     */
    public String getStringPref(String key, String def_value) {
        return settings.getString(key, def_value);
    }


    public String getUrlService() {
        return settings.getString("urlshortener_provider", "tinyurl.com");

    }

    /**
     * Stored as a string and reset to 50 when it fails to parse.
     */
    public int getMaxTweets() {
        return parseIntegerMigration("tweet_length", "50");
    }

    public boolean isEnableLight() {
        return settings.getBoolean("use_flash_light", true);
    }

    public boolean isUpdateAfterTweet() {
        return settings.getBoolean("use_update_after_tweet", true);
    }

    public boolean isTweetHideLinks() {
        return settings.getBoolean("tweet.hide.links", false);
    }

    public boolean isShowMergedView() {
        return settings.getBoolean("always_show_merged_view", true);
    }

    public boolean isTweetHideRT() {
        return settings.getBoolean("tweet.hide.rt", false);
    }

    /**
     * The default is the negation of a customization flag, so builds with that flag set start with
     * this option off.
     */
    public boolean isAlwaysRefresh() {
        return settings.getBoolean("is_always_refresh", !GalvibexCustomization.IS_SAMSUNG_CUSTOM);
    }

    public String getBitLyUsername() {
        return settings.getString("bitly.login", "");
    }


    /**
     * This password getter reads the apikey entry. Both this and the username getter return an
     * empty string when the key is unset.
     */
    public String getBitLyPassword() {
        return settings.getString("bitly.apikey", "");
    }

    /**
     * @param lastNagScreenCheck time of the last nag screen check
     * @param db                 database handle
     */
    public void setLastNagScreenCheck(SQLiteDatabase db, long lastNagScreenCheck) {
        TwitterApiPlus.putLong(db, "lastNagScreenCheck", lastNagScreenCheck);
    }

    /**
     * @param db database handle
     * @return time of the last nag screen check
     */

    public long getLastNagScreenCheck(SQLiteDatabase db) {
        // An absent entry reads as the current time rather than 0.
        return TwitterApiPlus.getLong(db, "lastNagScreenCheck", System.currentTimeMillis());
    }


    /**
     * Queries the provider's tweet count first and writes only when it is positive, so the return
     * value tells the caller whether a reset was sent. The insert marks the counter key with 1 and
     * carries value 0; unlike addTweetsCount, it sends no addvalue flag.
     */
    public boolean resetMessageCounters(Context ctx) {

        if (getTweetsCount(ctx) > 0) {
            ContentValues values = new ContentValues();
            values.put("new.tweets", 1);
            values.put("value", new Integer(0));
            ctx.getContentResolver().insert(android.net.Uri.parse("content://galvibex.provider.Settings"), values);
            return true;
        }

        return false;
    }

    /**
     * Same check-then-write pattern, applied to the direct-message counter.
     */
    public boolean resetDirectMessageCount(Context ctx) {

        if (getDirectCount(ctx) > 0) {
            ContentValues values = new ContentValues();
            values.put("new.direct", 1);
            values.put("value", new Integer(0));
            ctx.getContentResolver().insert(android.net.Uri.parse("content://galvibex.provider.Settings"), values);
            return true;
        }

        return false;
    }

    /**
     * Same check-then-write pattern, applied to the mentions counter.
     */
    public boolean resetMentionCounters(Context ctx) {

        if (getMentionsCount(ctx) > 0) {
            ContentValues values = new ContentValues();
            values.put("new.mentions", 1);
            values.put("value", new Integer(0));
            ctx.getContentResolver().insert(android.net.Uri.parse("content://galvibex.provider.Settings"), values);
            return true;
        }

        return false;
    }

    /**
     * Sends i with addvalue set to 1. How the provider combines it with the stored count is
     * decided there, not in this method.
     */
    public void addDirectCount(Context ctx, int i) {
        ContentValues values = new ContentValues();
        values.put("new.direct", 1);
        values.put("value", new Integer(i));
        values.put("addvalue", 1);
        ctx.getContentResolver().insert(android.net.Uri.parse("content://galvibex.provider.Settings"), values);
    }

    /**
     * Static, so callers need no instance and skip readprefs with its file-system work. The id is
     * sent as a Long value under the jump_to_tweet marker.
     */
    public static void setJumpToTweetId(Context ctx, long jump_to_tweet) {
        ContentValues values = new ContentValues();
        values.put("jump_to_tweet", 1);
        values.put("value", new Long(jump_to_tweet));
        ctx.getContentResolver().insert(android.net.Uri.parse("content://galvibex.provider.Settings"), values);
    }

    public void addMentionsCount(Context ctx, int i) {
        ContentValues values = new ContentValues();
        values.put("new.mentions", 1);
        values.put("value", new Integer(i));
        values.put("addvalue", 1);
        ctx.getContentResolver().insert(android.net.Uri.parse("content://galvibex.provider.Settings"), values);
    }

    public void addTweetsCount(Context ctx, int i) {
        ContentValues values = new ContentValues();
        values.put("new.tweets", 1);
        values.put("value", new Integer(i));
        values.put("addvalue", 1);
        ctx.getContentResolver().insert(android.net.Uri.parse("content://galvibex.provider.Settings"), values);
    }

    /**
     * The selection argument carries the counter key. The result is column 0 of the first row, so
     * the provider must return at least one row. The cursor is closed before returning.
     */
    public static int getDirectCount(Context cont) {
        ContentResolver resolver = cont.getContentResolver();
        Cursor managedCursor = resolver.query(android.net.Uri.parse("content://galvibex.provider.Settings"),
                null, "new.direct", null, null);
        managedCursor.moveToFirst();
        int result = managedCursor.getInt(0);
        managedCursor.close();
        return result;
    }

    /**
     * Same query pattern as the counters, but column 0 is read as a long.
     */
    public static long getJumpToTweetId(Context cont) {
        ContentResolver resolver = cont.getContentResolver();
        Cursor managedCursor = resolver.query(android.net.Uri.parse("content://galvibex.provider.Settings"),
                null, "jump_to_tweet", null, null);
        managedCursor.moveToFirst();
        long result = managedCursor.getLong(0);
        managedCursor.close();
        return result;
    }

    public static int getMentionsCount(Context cont) {
        ContentResolver resolver = cont.getContentResolver();
        Cursor managedCursor = resolver.query(android.net.Uri.parse("content://galvibex.provider.Settings"),
                null, "new.mentions", null, null);
        managedCursor.moveToFirst();
        int result = managedCursor.getInt(0);
        managedCursor.close();
        return result;
    }

    public static int getTweetsCount(Context cont) {
        ContentResolver resolver = cont.getContentResolver();
        Cursor managedCursor = resolver.query(android.net.Uri.parse("content://galvibex.provider.Settings"),
                null, "new.tweets", null, null);
        managedCursor.moveToFirst();
        int result = managedCursor.getInt(0);
        managedCursor.close();
        return result;
    }

    /**
     * Returns the raw skin key, mayablue when unset; getTheme and getThemeBaseColor map this same
     * key.
     */
    public String getThemeString() {
        return settings.getString("ui_skin", "mayablue");
    }

    /**
     * Matches exactly against six skin names. Unknown values fall back to the mayablue style,
     * whereas getThemeBaseColor falls back to #000000.
     */
    public int getTheme() {
        String colorCode = settings.getString("ui_skin", "mayablue");
        if (colorCode.equals("mayablue")) {
            return R.style.Theme_MayaBlue;
        } else if (colorCode.equals("coralred")) {
            return R.style.Theme_CoralRed;
        } else if (colorCode.equals("springlime")) {
            return R.style.Theme_SpringLime;
        } else if (colorCode.equals("aviatorblack")) {
            return R.style.Theme_AviatorBlack;
        } else if (colorCode.equals("papayaorange")) {
            return R.style.Theme_PapayaOrange;
        } else if (colorCode.equals("bistrobrown")) {
            return R.style.Theme_BistroBrown;
        }
        return R.style.Theme_MayaBlue;
    }

    /**
     * Only the new.text entry is sent, with no value or counter flags.
     */
    public void setLastTweet(Context ctx, String text) {
        ContentValues values = new ContentValues();
        values.put("new.text", text);
        ctx.getContentResolver().insert(android.net.Uri.parse("content://galvibex.provider.Settings"), values);

    }

    public boolean enableRefreshOnShake() {
        return settings.getBoolean("refresh_on_shake", true);
    }

    public boolean limitNotificationLength() {
        return settings.getBoolean("limit_to_100_chars", false);
    }

    /**
     * The default is the negation of the premium customization flag.
     */
    public boolean disableSwipeGesture() {
        return settings.getBoolean("disable_swipe_gesture", !GalvibexCustomization.PREMIUM_ENABLE);
    }

    /**
     * Premium and license values are plain preferences whose setters commit synchronously;
     * getLicenseKey returns null until a key is set.
     */
    public boolean isEnablePremium() {
        return settings.getBoolean("is_premium", false);
    }

    public void setEnablePremium(boolean isPremium) {
        Editor edit_settings = settings.edit();
        edit_settings.putBoolean("is_premium", isPremium);
        edit_settings.commit();
    }

    public void setLicenseKey(String license_key) {
        Editor edit_settings = settings.edit();
        edit_settings.putString("license_key", license_key);
        edit_settings.commit();
    }

    public String getLicenseKey() {
        return settings.getString("license_key", null);
    }
}
