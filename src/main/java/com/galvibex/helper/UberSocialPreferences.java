/*
 * Wraps the app's SharedPreferences behind typed getters and setters, each tied to a fixed key and
 * default, and decides where the image and theme caches live on disk. Construction picks the
 * preferences file; readprefs then copies the stored external-storage flag into static state,
 * creates the cache folders with their .nomedia marker, and refreshes the static path fields, so
 * the flag must be readable before any path is computed. Most setters write synchronously with
 * commit, and a few use apply. Unread counters, the jump-to tweet id and the last tweet text go
 * through the settings content provider URI instead, and methods taking an SQLiteDatabase delegate
 * to TwitterApiPlus. Several checks read a timestamp or counter and stamp it in the same call when
 * they answer true.
 */
package com.galvibex.helper;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.GalvibexCustomization;
import com.galvibex.activity.GalvibexClearCache;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.themes.TwidroydTheme;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.service.BackgroundService;
import com.galvibex.ui.themes.ApkTheme;
import com.galvibex.ui.themes.UberSocialTheme;
import com.galvibex.ui.themes.UberSocialThemeFactory;
import com.solronex.helper.UCLogger;
import com.solronex.helper.util.SimpleMD5;
import com.velratra.android.PostUpConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

public class UberSocialPreferences {
    public static final String PREF_SKYHOOK_USERNAME = "skyhookusername";
    public static final String PREF_TWEETHSHORTENER = "tweet_shortener3";
    public static final String PREF_WILL_CREATE_SHORTCUT = "willcreateshortcut";
    public static final String PREF_ACTIVE = "ubermediaapiactive";
    public static final String PREF_LOGGER_ACTIVE = "ubermediaapiactive_logger";
    public static final String PREF_CHANGELOGPOPUP = "showchangelogpopup";
    public static final String PREF_LICENSED_VERSION = "licensecheck_licensed";
    /**
     * Ad Configuration values
     */
    public static final String PREF_START_SCREEN_AD_TIME = "start_screen_ad_time";
    public static final String PREF_AD_ENABLED = "start_screen_ad_enabled";
    public static final String PREF_AD_CHECK_INTERVAL = "start_screen_ad_sleep";
    public static final String PREF_LAST_AD_CHECK = "last_ad_check";
    public static final String PHOTO_PROVIDER_KEY = "image_provider4";
    public static final String TAG = "TwidroydPreferences";
    public static final String PREF_TWEETHSHORTENER_DEFAULT = "Twitlonger";
    public static final String LAST_UPDATE_TIMELINE_TWEETID = "timeline.timestamp";
    public static final String LAST_UPDATE_MENTIONS_TWEETID = "mentions.timestamp";
    /**
     * Eight hours in milliseconds: 1000 × 60 × 60 × 8 = 28,800,000.
     */
    public static final long IMAGE_CACHE_TIME = 1000 * 60 * 60 * 8;
    public static final String THEME_APK_THEME = "apk.theme";
    public static final String THEME_TWEET_LAYOUT = "tweet_layout";
    public static final String THEME_BUTTONSET = "buttonset";
    public static final String THEME_GLOBAL_COLOR = "global_color";
    public static final String THEME_BACKGROUND_IMAGE = "main_background";
    public static final String THEME_DISPLAY_ICON = "display_icon";
    public static final String THEME_BACKGROUND_LOGO = "remote_icon";
    public static final String THEME_TWEET_LAYOUT_DEFAULT = "normal";
    public static final String THEME_BUTTONSET_BRIGHT = "bright";
    public static final String THEME_BUTTONSET_DEFAULT = "bright";
    public static final String THEME_GLOBAL_COLOR_DEFAULT = "#979797";
    /**
     * Returned by getSelectedTheme when apk.theme is absent, and written back by
     * resetThemeApkTheme through setSelectedTheme.
     */
    public static final String DEFAULT_BUILTIN_THEME = "5";

    public static final String DEFAULT_PHOTO_PROVIDER = "native";
    public static final String DEFAULT_VIDEO_PROVIDER = "twitvidcom";
    private static final String STREAMING_RETIREMENT_DATE = "streaming_retirement_date";
    /**
     * Key under which isAfter30DaysRetirement caches its computed date, so the date is worked out
     * only once.
     */
    public static final String DAYS_AFTER_STREAM_RETIREMENT = "30_days_after_stream_retirement";
    /**
     * Two minutes in milliseconds: 1000 × 60 × 2 = 120,000.
     */
    public static final long FRAGMENT_AUTO_UPDATE_INTERVAL = 1000 * 60 * 2;
    private static final String LOCATION_PROVIDER_DEFAULT = "network";
    private static final String LOCATION_PROVIDER_KEY = "location_provider";
    private static final long SAVED_SEARCES_UPDATE_INTERVAL = 1000 * 60 * 60 * 4; // 4 hours
    final long refreshInterval = 1000 * 60 * 100;
    /**
     * 144 days in milliseconds: 24 × 6 = 144 days of 86,400,000 ms each, 12,441,600,000 in all.
     * The 1000L literal keeps the product in long arithmetic; in int it would overflow, since the
     * result is far above 2,147,483,647.
     */
    final long rateDialogDelay = 1000L * 60 * 60 * 24 * 24 * 6;
    /**
     * Five minutes, 300,000 ms. isOkayToCheckStatus also uses it as the default stamp, so a
     * missing stamp counts as due.
     */
    final long statusCheckInterval = 1000 * 60 * 5;
    /**
     * Last path computed by getImageCachePath. It is static, so every instance and every static
     * caller shares and overwrites it.
     */
    private static String mImageCachePath;
    /**
     * Static and shared by all instances; readprefs overwrites it from the stored
     * other_externalStorage flag before paths are computed. It is declared above imageCachePath,
     * and static fields initialise in order, so it already holds true when that field is first
     * computed at class load.
     */
    private static boolean mUseExternalStorage = true;
    /**
     * Backing store for every preference read and write here. Both constructors set it before
     * readprefs runs, because readprefs reads other_externalStorage through it.
     */
    SharedPreferences preferences;
    /**
     * The package version name plus the fixed suffix from getVersionName. isFirstStartUp compares
     * it with the version stored on the previous run.
     */
    private final CharSequence product_version;
    /**
     * The one URI used by every counter, jump-to-tweet and last-tweet call. What each insert or
     * query does is decided by the provider behind it.
     */
    public static final String SETTINGS_PROVIDER_URI = "content://com.galvibex.ubersocial.provider.Settings";

    /**
     * Assigns preferences before readprefs, which reads other_externalStorage through it. Swapping
     * the two lines would throw a NullPointerException. Unlike the service constructor, this one
     * does not check context for null.
     */
    public UberSocialPreferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        product_version = getVersionName(context);
        readprefs(context);
    }

    /**
     * Opens the same file name that default preferences use, the package name plus _preferences,
     * but with MODE_MULTI_PROCESS, so the file is checked for changes made by other processes when
     * it is opened. A null service is rejected with IllegalArgumentException before anything is
     * read.
     */
    public UberSocialPreferences(BackgroundService service) {
        if (service == null) {
            throw new IllegalArgumentException("Context must not be null");

        } else {
            String name = service.getPackageName() + "_preferences";
            UCLogger.w(TAG, "Using fixed version of shared settings");
            // Must come before readprefs below, which reads the external-storage flag from this
            // object.
            preferences = service.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
            readprefs(service.getApplicationContext());
            product_version = getVersionName(service);
        }
    }

    /**
     * getImageCachePath calls this each time it builds a path, so if the card stops being writable
     * later, the next path falls back to the internal cache directory.
     */
    public static boolean isExternalStorageAvailable() {
        boolean status = false;

        String externalStorageState = Environment.getExternalStorageState();
        // only a memory card mounted for writing counts as available
        if (android.os.Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            status = true;
        }
        return status;
    }

    /** Checks whether this device is a tablet
     * @param activity activity whose configuration and display are inspected
     * @return true if the activity is running on a tablet
     */
    public static boolean isTabletDevice(Activity activity) {
        // Both checks mask screenLayout with SCREENLAYOUT_SIZE_MASK, so only the size bits count.
        // Normal and small screens return false without reading the display metrics.
        try {
            boolean device_xlarge = ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);

            boolean device_large = ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);

            if (device_xlarge || device_large) {
                DisplayMetrics metrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // A large or xlarge screen passes only at medium, TV, high or extra-high density.
                // A large screen at DENSITY_LOW, or any density not listed, reaches default and
                // gives false. Any exception, for example from a window manager that is not ready,
                // is caught and also gives false.
                switch (metrics.densityDpi) {
                    /**
                     * Large screen: guess the device type by DPI
                     */
                    case DisplayMetrics.DENSITY_HIGH:
                    case DisplayMetrics.DENSITY_MEDIUM:
                    case DisplayMetrics.DENSITY_TV:
                    case DisplayMetrics.DENSITY_XHIGH:
                        return true;
                    default:
                        return false;
                }
            }
            else {
                return false;
            }
        }
        catch (Exception ex) {
            // something went wrong. Just return that we have not a table
            return false;
        }
    }

    /**
     * Appends .nomedia directly to cachePath, so the path must already end with a separator, which
     * getImageCachePath supplies. A .nomedia file tells the Android media scanner to skip the
     * folder. An existing file is left alone, and a failed create is silently ignored.
     */
    public static void checkNoMediaFile(String cachePath) {
        File nomedia = new File(cachePath + ".nomedia");
        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    public static void checkThemeCacheDir(Context context) {
        // mkdirs creates any missing parent folders as well; its boolean result is not checked.
        File theme_cache_path = new File(getThemeCachePath(context));
        if (!theme_cache_path.exists()) {
            theme_cache_path.mkdirs();
        }

        // This also sets a static storage path in GalvibexClearCache as a side effect, under the
        // current image cache path.
        GalvibexClearCache.POSTUP_CONFIGURATION_STORAGE_LOCATION = getImageCachePath() + "/solronex/configuration/";
        // Built from the no-argument getImageCachePath, which uses the running application's
        // context rather than the context passed in. The two differ only if they resolve to
        // different cache folders.
        File httpCache = new File(GalvibexClearCache.POSTUP_CONFIGURATION_STORAGE_LOCATION);
        if (!httpCache.exists()) {
            httpCache.mkdirs();
        }
    }

    /**
     * Uses the running application's context. While UberSocialApplication.getApp() still returns
     * null, nothing is created and the answer is false.
     */
    public static boolean createNoMediaFile() {
        Application application = UberSocialApplication.getApp();
        if (application != null) {
            return createNoMediaFile(application.getApplicationContext());
        }
        return false;
    }

    /**
     * Creates the image cache folder, plus the themes and configuration folders only when the
     * image folder was missing, then makes sure the .nomedia marker exists. Once it finishes, it
     * returns true.
     */
    public static boolean createNoMediaFile(Context context) {
        String cachePath = getImageCachePath(context);
        File imagesdir = new File(cachePath);
        if (!imagesdir.exists()) {
            imagesdir.mkdirs();
            // Runs only when the image folder is first created, so a themes folder deleted later
            // is not rebuilt by this method.
            checkThemeCacheDir(context);
        }
        checkNoMediaFile(cachePath);
        return true;
    }

    /**
     * Returns the image cache path of the running application.
     * See {@link UberSocialPreferences#getImageCachePath(android.content.Context)}
     *
     * @return image cache path, or android_sdcard_dir/Android/data/com.galvibex/ when no application is available
     */
    public static String getImageCachePath() {
        final Application uberSocialApplication = UberSocialApplication.getApp();
        if (uberSocialApplication != null) {
            return getImageCachePath(uberSocialApplication.getApplicationContext());
        } else {
            // Hard-coded package folder on external storage, used before the application object
            // exists.
            return Environment.getExternalStorageDirectory() + "/Android/data/com.galvibex/";
        }
    }

    /**
     * Return the path to image cache depending on user settings
     * Note that cache can be in two places:
     * 1) internal cache (managed by system)
     * 2) external cache dir
     * SD card can be mounted in read-only mode.
     */
    public static String getImageCachePath(Context context) {
        // Recomputes the path on every call from the static external-storage flag and the current
        // card state, and keeps it in mImageCachePath. Any exception, such as a null from
        // getExternalCacheDir while the card is unusable, falls back to Android/data/<package>/ on
        // external storage.
        if (context != null) {
            try {
                if (shouldUseExternalStorage() && isExternalStorageAvailable()) {
                    mImageCachePath = context.getApplicationContext().getExternalCacheDir().getAbsolutePath();
                } else {
                    mImageCachePath = context.getApplicationContext().getCacheDir().getAbsolutePath();
                }
                // lastIndexOf returns at most length() - 1, so the comparison never matches and
                // every non-null path gets a slash appended. The themes/ and .nomedia
                // concatenations elsewhere depend on that trailing slash.
                if (mImageCachePath != null && mImageCachePath.lastIndexOf("/") != mImageCachePath.length()) {
                    mImageCachePath += "/";
                }
                return mImageCachePath;
            } catch (Exception e) {
                // Built from the context's own package name, unlike the no-context branches, which
                // use a fixed package folder.
                final String cachePathString = "/Android/data/" + context.getPackageName() + "/";
                return Environment.getExternalStorageDirectory() + cachePathString;
            }
        } else {
            // A null context skips both cache directories and uses the fixed folder on external
            // storage.
            return Environment.getExternalStorageDirectory() + "/Android/data/com.galvibex/";
        }
    }

    /**
     * Mirrors getImageCachePath(): with an application its context is used, and otherwise the
     * fallback image path with themes/ appended.
     */
    public static String getThemeCachePath() {
        Application application = UberSocialApplication.getApp();
        if (application != null) {
            return getThemeCachePath(application.getApplicationContext());
        } else {
            return getImageCachePath() + "themes/";
        }
    }

    public static String getThemeCachePath(Context context) {
        // Example: an image cache of /sdcard/Android/data/pkg/cache/ gives
        // /sdcard/Android/data/pkg/cache/themes/, relying on the trailing slash.
        return getImageCachePath(context) + "themes/";
    }

    /**
     * Called only from readprefs. Because the field is static, the instance that last read
     * preferences decides the storage choice for all callers.
     */
    private static void setUseExternalStorage(boolean use) {
        mUseExternalStorage = use;
    }

    /**
     * @return true if we are allowed to use external storage (like sd card)
     */
    private static boolean shouldUseExternalStorage() {
        return mUseExternalStorage;
    }

    /**
     * Appends a space and a fixed number in parentheses to the manifest versionName. Any failure,
     * such as a missing package, prints the stack trace and yields an empty string.
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo pInfo;
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return pInfo.versionName + " (40926)";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reads the storage settings again, as the constructor does.
     */
    public void reload() {
        // Passes the application object as the context, so the static flag, folders and paths are
        // redone the same way the constructor does it.
        readprefs(UberSocialApplication.getApp());
    }

    /**
     * A string setting by its key, or null when it is not set.
     */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    /**
     * Order matters. The stored flag goes into static state first, because createNoMediaFile and
     * both path getters read it. Folders are created next, and only then are the public static
     * paths refreshed, so they point at folders that already exist.
     */
    public void readprefs(Context context) {
        setUseExternalStorage(isExternalStorage());
        if (!createNoMediaFile(context)) {
            setExternalStorage(false);
        }
        imageCachePath = getImageCachePath(context);
        themeCachePath = getThemeCachePath(context);
    }

    /**
     * The cache folders as the last construction found them.
     */
    public static String imageCachePath = getImageCachePath();
    /**
     * Initialised at class load right after imageCachePath, through the application context when
     * there is one. readprefs replaces both fields whenever an instance is built or reloaded.
     */
    public static String themeCachePath = getThemeCachePath();

    public SharedPreferences getSettings() {
        return preferences;
    }

    /**
     * Returns the same object as getSettings; both expose the raw preferences for keys that have
     * no typed accessor.
     */
    public SharedPreferences getPreferences() {
        return preferences;
    }

    // Single-valued preference methods

    public String getSomething(String key) {
        return preferences.getString(key, null);
    }

    public void setSomething(String key, String value) {
        // commit writes synchronously, so the value is on disk when the call returns. A null value
        // removes the key, because putString with null acts like remove.
        preferences.edit().putString(key, value).commit();
    }

    public boolean isDoSomething(String key) {
        // A missing key reads as false.
        return preferences.getBoolean(key, false);
    }

    public void setDoSomethingFlag(String key, boolean t) {
        preferences.edit().putBoolean(key, t).commit();
    }

    public boolean isSkyHookRegistered() {
        // Registered means any string is stored under skyhookusername, including an empty one.
        // Only a missing key counts as unregistered.
        return (preferences.getString(PREF_SKYHOOK_USERNAME, null) != null);
    }

    public String getSkyHookUsername() {
        return preferences.getString(PREF_SKYHOOK_USERNAME, null);
    }

    public void setSkyHookUsername(String id) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_SKYHOOK_USERNAME, id);
        editor.commit();
    }

    public boolean isSlideInMenuIntroShown() {
        return preferences.getBoolean("slidein_intro.shown", false);
    }

    public void setSlideInMenuIntroShown() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("slidein_intro.shown", true);
        editor.commit();
    }

    public void setSetupComplete() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("setup.ok", true);
        editor.commit();
    }

    public void setWhatsNewDialogShown() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("whatsnewactivity.shown", true);
        editor.commit();
    }

    public boolean isCCPALightboxShown() {
        return preferences.getBoolean("ccpalightbox.shown", false);
    }

    /**
     * Uses apply, so the disk write happens in the background. The in-memory value changes at
     * once, so isCCPALightboxShown sees true straight away.
     */
    public void setCCPALightboxShown() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("ccpalightbox.shown", true);
        editor.apply();
    }

    public boolean isConsentSent() {
        return preferences.getBoolean("is_consent_data_sent", false);
    }

    public void setConsentSent(boolean v) {
        preferences.edit().putBoolean("is_consent_data_sent", v).commit();
    }

    public boolean isStreamingHintShown() {
        return preferences.getBoolean("streamingintro.shown", false);
    }

    public void setStreamingHintShown() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("streamingintro.shown", true);
        editor.commit();
    }

    public boolean isMuteIntroShown() {
        return preferences.getBoolean("muteuser_intro.shown", false);
    }

    public void setMuteIntroShown() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("muteuser_intro.shown", true);
        editor.commit();
    }

    public void setPostalCode(String pc) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("postal_code", pc);
        editor.commit();
    }

    public String getPostalCode() {
        // Returns the literal word unknown when no code has been stored, never null.
        return preferences.getString("postal_code", "unknown");
    }

    public boolean getPlaySoundEffects() {
        return preferences.getBoolean("play_sound", true);
    }

    public String getUnreadOptions() {
        return preferences.getString("unread_options", "none");
    }

    public boolean isUnreadAutomanaged() {
        // Only the exact string auto counts. A missing key defaults to auto, so it reads as true
        // until another option is stored.
        return preferences.getString("unread_clearing_options", "auto").equals("auto");
    }

    public long getLastTweetId(String column) {
        // The column name is the key itself, such as LAST_UPDATE_TIMELINE_TWEETID; 0 means nothing
        // has been stored for that column.
        return preferences.getLong(column, 0);
    }

    public void setLastTweetId(String column, long id) {
        // Logs every write at info level before committing it.
        Log.i(TAG, "Last Update for " + column + ": " + id);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(column, id);
        editor.commit();
    }

    public boolean isAutoRefresh() {
        // Shares the is_always_refresh key with isAlwaysRefresh. The two give different answers
        // only while the key is absent.
        return preferences.getBoolean("is_always_refresh", false);
    }

    public boolean isInvertedContextClick() {
        return preferences.getBoolean("invert_context_click", false);
    }

    public boolean isWebViewEnabled() {
        // Enabled by the mere presence of a string under web_view_enabled_flag; its content is
        // never checked.
        return preferences.getString("web_view_enabled_flag", null) != null;
    }

    public String getWebViewUrl() {
        return preferences.getString("web_view_url", "");
    }

    public boolean isEnableGWT() {
        return preferences.getBoolean("use_google_gwt", false);
    }

    public boolean isEnableTwitlongerAutoExpand() {
        return preferences.getBoolean("pref_twitlonger_auto_expand1", false);
    }

    public boolean isEnableTweetNotification() {
        return preferences.getBoolean("enable_tweetnotification", true);
    }

    public boolean isEnableBackgroundNotifications() {
        return preferences.getBoolean("enable_background_notifications", true);
    }

    public boolean isEnableMentionNotification() {
        return preferences.getBoolean("enable_replynotification", true);
    }

    public boolean isEnableDMNotification() {
        return preferences.getBoolean("enable_dmnotification", true);
    }

    public boolean isEnableFavoriteNotification() {
        return preferences.getBoolean("enable_favorite_notification", true);
    }

    public boolean isEnableFollowNotification() {
        return preferences.getBoolean("enable_follow_notification", true);
    }

    public boolean isEnableRetweetNotification() {
        return preferences.getBoolean("enable_retweet_notification", true);
    }

    public boolean isShow_notification_icon() {
        return preferences.getBoolean("show_notification_icon", false);
    }

    public boolean isEnableRealNames() {
        return preferences.getBoolean("enableRealNames", true);
    }

    public boolean isEnableStartAtBootTime() {
        // Always true; no preference is read.
        return true;
    }

    /**
     * Returns number of milliseconds
     */
    public long getAdCheckInterval() {
        //only check for ads maximum once a minute
        return preferences.getLong(PREF_AD_CHECK_INTERVAL, 60 * 1000);
    }

    /**
     * Sets the ad check interval in milliseconds
     */
    public void setAdCheckInterval(long interval) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(PREF_AD_CHECK_INTERVAL, interval);
        editor.commit();
    }

    public boolean isSplashAdEnabled() {
        return preferences.getBoolean(PREF_AD_ENABLED, true);
    }

    public void setSplashAdEnabled(boolean mode) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_AD_ENABLED, mode);
        editor.commit();
    }

    /**
     * Returns number of milliseconds
     */
    public long getAdShowTime() {
        return preferences.getLong(PREF_START_SCREEN_AD_TIME, 5000);
    }

    /**
     * Sets time when to show the ad
     */
    public void setAdShowTime(long time) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(PREF_START_SCREEN_AD_TIME, time);
        editor.commit();
    }

    /*
     * Returns the Ad Mediation Type, 0 if none was set
     * */
    public int getAdMediationType() {
        return preferences.getInt("ad_mediation_type", 0);
    }

    /*
     * Sets what is the Ad Mediation Type
     * */
    public void setAdMediationType(int type) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("ad_mediation_type", type);
        editor.commit();
    }

    public long getLastAdCheck() {
        // if none has ever been recorded return 0
        return preferences.getLong(PREF_LAST_AD_CHECK, 0);
    }

    public void setLastAdCheck(long time) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(PREF_LAST_AD_CHECK, time);
        editor.commit();
    }

    /**
     * Returns interval of refresh for ad in milliseconds
     * 30 seconds by default.
     */
    public long getAdLingerTimeInMilliseconds() {
        // The stored value is a string of whole seconds, and 400 ms is added to the result.
        // Example: the default 30 gives 30 × 1000 + 400 = 30,400 ms. A stored string that is not a
        // whole number makes parseLong throw to the caller.
        return Long.parseLong(preferences.getString("AD_REFRESH", "30")) * 1000 + 400;
    }

    public void setAdLingerTimeInMilliseconds(long val) {
        // Stores val / 1000 with integer division, which drops the remainder. 30,400 is stored as
        // 30 and reads back as 30,400, while 999 is stored as 0 and reads back as 400.
        preferences.edit().putString("AD_REFRESH", String.valueOf(val / 1000)).commit();
    }

    /**
     * The first call ever only records firsttime_startup and returns false. After that it returns
     * false once rate_twidroyd3.shown is set, and otherwise true once more than rateDialogDelay,
     * 144 days, has passed since that first recorded time.
     */
    public boolean canShowRateTwidroydDialog() {
        long originalSetDate = preferences.getLong("firsttime_startup", 0);
        if (originalSetDate == 0) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("firsttime_startup", System.currentTimeMillis());
            editor.commit();
            return false;
        }

        // not to show dialog if it were already shown
        if (preferences.getBoolean("rate_twidroyd3.shown", false)) {
            return false;
        }

        // show dialog once enough time has passed since first startup
        long currentTimestamp = System.currentTimeMillis();
        // The key is known to be set by this point, so the currentTimeMillis default is not
        // normally used.
        long installTime = preferences.getLong("firsttime_startup", System.currentTimeMillis());
        // Example: first recorded at T and asked at T + 145 days gives 145 > 144, so true; at T +
        // 100 days the answer is false.
        boolean showDialog = (currentTimestamp - installTime) > rateDialogDelay;

        return showDialog;
    }

    public boolean isEnableFullNotification() {
        return preferences.getBoolean("enable_fullnotification", false);
    }

    public boolean isEnableVibrate() {
        return preferences.getBoolean("enable_vibrator", true);
    }

    public boolean isEnableLight() {
        return preferences.getBoolean("use_flash_light", true);
    }

    public boolean isEnableRingtone() {
        return preferences.getBoolean("enable_ringtone", true);
    }

    public String getRingtone() {
        // Defaults to the system notification sound URI when no ringtone has been chosen.
        return preferences.getString("ringtone", "content://settings/system/notification_sound");
    }

    public void setRingtone(String r) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("ringtone", r);
        editor.commit();
    }

    public int getSmallFontSize() {
        // All four sizes come from ui_fontsize, default 15: small is 15 − 2 = 13, normal 15, live
        // preview 15 + 2 = 17, and small live preview 15. parseIntegerMigration first repairs a
        // stored value that will not parse.
        return parseIntegerMigration("ui_fontsize", "15") - 2;
    }

    public int getFontSize() {
        return parseIntegerMigration("ui_fontsize", "15");
    }

    public int getLivePreviewFontSize() {
        return parseIntegerMigration("ui_fontsize", "15") + 2;
    }

    public int getLivePreviewSmallFontSize() {
        return parseIntegerMigration("ui_fontsize", "15");
    }

    public boolean isBoldStyleSelectedForTweets() {
        return preferences.getBoolean("use_bold_style", false);
    }

    public boolean isBoldStyleSelectedForLivePreview() {
        // Reads the same use_bold_style key as isBoldStyleSelectedForTweets; the two always agree.
        return preferences.getBoolean("use_bold_style", false);
    }

    public boolean isItalicStyleSelectedForTweets() {
        return preferences.getBoolean("use_italic_style", false);
    }

    public boolean isItalicStyleSelectedForLivePreview() {
        // Reads the same use_italic_style key as isItalicStyleSelectedForTweets.
        return preferences.getBoolean("use_italic_style", false);
    }

    public void setExternalStorage(boolean b) {
        // This is the stored flag behind readprefs. A change reaches the static cache paths only
        // on the next readprefs, reload or construction.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("other_externalStorage", b);
        editor.commit();
    }

    public boolean isExternalStorage() {
        return preferences.getBoolean("other_externalStorage", true);
    }


    public boolean useHighResAvatars() {
        return preferences.getBoolean("high_res_avatars", false);
    }

    public boolean isAvatarsEnabled() {
        // Inverted: the key records that avatars are disabled, so a missing key means avatars are
        // shown.
        return !preferences.getBoolean("is_avatars_disabled", false);
    }

    public int getUpdateInterval() {    //in minutes
        if(!isEnableBackgroundNotifications())   return (int)FRAGMENT_AUTO_UPDATE_INTERVAL;

        // Kept as a string because parseIntegerMigration reads stored values as strings and parses
        // them.
        final String DEFAULT_NOTIFICATION_REFRESH_LENGTH = "5";    // in minutes

        try                 { return parseIntegerMigration("notif_update_interval", DEFAULT_NOTIFICATION_REFRESH_LENGTH); }
        catch (Exception e) {
            Editor editor = preferences.edit();
            editor.putString("notif_update_interval", DEFAULT_NOTIFICATION_REFRESH_LENGTH);  //update preference to valid number (default = 5 minutes)
            editor.commit();
            return Integer.parseInt(DEFAULT_NOTIFICATION_REFRESH_LENGTH);
        }
    }

    public int getMaxLoadSize() {
        // Default of 50, with a stored value that will not parse replaced by that default.
        return parseIntegerMigration("max_load_size", "50");
    }

    public String getUrlService() {
        // Migrates a stored is.gd to bit.ly. apply updates the in-memory map before returning, so
        // the re-read already gives bit.ly.
        String urllSevice = preferences.getString("urlshortener_provider", "bit.ly");
        // is.gd is replaced by bit.ly
        if (urllSevice.equals("is.gd")) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("urlshortener_provider", "bit.ly");
            editor.apply();
            urllSevice = preferences.getString("urlshortener_provider", "bit.ly");
        }
        return urllSevice;
    }

    public boolean isEnablePremium() {
        // The FORCE_DISABLE_ADS build flag decides outright. Otherwise premium holds if is_premium
        // is true, defaulting to PREMIUM_ENABLE when absent, or if show_ads holds exactly the
        // string false.
        if (GalvibexCustomization.FORCE_DISABLE_ADS) {
            return true;
        } else {
            // Note: if SharedPreference does not contain 'is_premium' value, the customization default is used
            return this.preferences.getBoolean("is_premium", GalvibexCustomization.PREMIUM_ENABLE)
                    || preferences.getString("show_ads", "true").equals("false");
        }
    }

    public void setEnablePremium(boolean isPremium) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("is_premium", isPremium);
        editor.commit();
    }

    public void setLicenseKey(String license_key) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("license_key", license_key);
        editor.commit();
    }

    public String getLicenseKey() {
        // null when no license key has been stored.
        return preferences.getString("license_key", null);
    }

    public String getTweetShortener() {
        return preferences.getString(PREF_TWEETHSHORTENER, PREF_TWEETHSHORTENER_DEFAULT);
    }

    public int getCacheSizeForTweets() {
        // Reads tweet_length2, default 250, which is a separate key from tweet_length in
        // getMaxTweets.
        return parseIntegerMigration("tweet_length2", "250");
    }

    public boolean isFiltersEnabled() {
        return preferences.getBoolean("automaticFiltersBringUp", true);
    }

    public boolean isAutoCollapseTweetView() {
        return preferences.getBoolean("auto_collapse_tweet_view", false);
    }

    /**
     * Migration from ListPreference to EditTextPreference widget produces wrong behaviour
     * because older settings values stored as ints and newer as string of ints. So
     * preference can throw exception while parsing value while reading int.
     *
     * @param key          - key of parameter
     * @param defaultValue - value that will be returned if we are unable to read preference correctly
     */
    public int parseIntegerMigration(String key, String defaultValue) {
        // Example: a build that stored max_load_size as an int makes getString throw
        // ClassCastException. The catch rewrites the key as the string default 50 and returns 50,
        // so the next read parses cleanly. The default itself must be numeric, or parseInt in the
        // catch throws to the caller.
        try {
            String value = preferences.getString(key, defaultValue);
            return Integer.parseInt(value);
        } catch (Exception e) {
            Editor editor = preferences.edit();
            editor.putString(key, defaultValue);
            editor.commit();
            return Integer.parseInt(defaultValue);
        }
    }

    public boolean isPullToRefreshDisabled() {
        return preferences.getBoolean("pref_pulltorefresh", false);
    }

    public boolean autoShortenTweet() {
        return preferences.getBoolean("pref_shorten_tweet_automatically", false);
    }

    public int getImageQuality(Context context) {
        // The default comes from the default_photoquality string resource, which must hold a whole
        // number for the repair path to work.
        return parseIntegerMigration("ui_imageQuality", context.getText(R.string.default_photoquality).toString());
    }

    public boolean isEnableIntersection() {
        return preferences.getBoolean("enable_intersection", false);
    }

    public boolean isDisableHoverButtons() {
        return preferences.getBoolean("disable_hover_buttons", false);
    }

    public boolean isDisableTweetSentConfirmationDialog() {
        // Returns exactly what setConfirmationCheckDisabled stored, so true means the confirmation
        // dialog is disabled.
        return preferences.getBoolean("show_tweet_send_confirmation_dialog", false);
    }

    public void setConfirmationCheckDisabled(boolean disable) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("show_tweet_send_confirmation_dialog", disable);
        editor.commit();
    }

    public boolean isDisableSendOnEnter() {
        return preferences.getBoolean("disable_send_on_enter", false);
    }

    public boolean isEnableAutocomplete() {
        return preferences.getBoolean("enable_autocomplete", true);
    }

    public boolean isEnableAutocompleteHashtags() {
        return preferences.getBoolean("enable_autocomplete_hashtags", true);
    }

    public void setCharLimit(int limit) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("char_limit", limit);
        editor.commit();
    }

    public int getCharLimit() {
        // 280 characters when the service has not supplied a limit through setCharLimit.
        return preferences.getInt("char_limit", 280);
    }

    public void setMaximumNativeImageUploadSize(long size) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("max_native_image_upload_size", size);
        editor.commit();
    }

    public long getMaximumNativeImageUploadSize() {
        // 3 × 1024 × 1024 = 3,145,728 bytes when nothing has been stored.
        return preferences.getLong("max_native_image_upload_size", 3 * 1024 * 1024);
    }

    public int getNativeImageMediaCount() {
        // fixed count, the stored value is not used
        return 4;
    }

    public void setNativeImageMediaCount(int count) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("max_media_per_upload", count);
        editor.commit();
    }

    public int getNativeImageUrlLength() {
        // 21 characters reserved for each media item when no value has been stored.
        return preferences.getInt("characters_reserved_per_media", 21);
    }

    public void setNativeImageUrlLength(int length) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("characters_reserved_per_media", length);
        editor.commit();
    }

    public boolean isDisableProtectAccountPrivacyWarning() {
        return preferences.getBoolean("setDisableProtectAccountPrivacyWarning", false);
    }

    public void setDisableProtectAccountPrivacyWarning(boolean t) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("setDisableProtectAccountPrivacyWarning", t);
        editor.commit();
    }

    public boolean isDisableProtectAccountPrivacyWarningFacebook() {
        return preferences.getBoolean("setDisableProtectAccountPrivacyWarningFacebook", false);
    }

    public void setDisableProtectAccountPrivacyWarningFacebook(boolean t) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("setDisableProtectAccountPrivacyWarningFacebook", t);
        editor.commit();
    }

    public boolean isDefaultPostToFacebook() {
        return preferences.getBoolean("default_post_to_facebook", false);
    }

    public void setFbUserId(String fbUser) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("fb_user_id", fbUser);
        editor.commit();
    }

    public String getFbUserId() {
        // Empty string, not null, when no id is stored.
        return preferences.getString("fb_user_id", "");
    }

    public void setFbUserName(String name) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("fb_user_name", name);
        editor.commit();
    }

    public String getFbUserName() {
        return preferences.getString("fb_user_name", "");
    }

    public boolean isShowOwnTweetsInverted() {
        return preferences.getBoolean("isShowOwnTweetsInverted", false);
    }

    public boolean isShowSourceAttribution() {
        return preferences.getBoolean("show_source", false);
    }

    public boolean isDoFollow() {
        return preferences.getBoolean("dofollow", false);
    }

    public void setDoFollow(boolean doFollow) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("dofollow", doFollow);
        editor.commit();
    }

    public void setInstallID(String mIID) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("install_id", mIID);
        editor.commit();
    }

    public String getInstallID() {
        // Empty string when no install id has been stored.
        return preferences.getString("install_id", "");
    }

    public boolean isMessageShown() {
        return preferences.getBoolean("message_shown", false);
    }

    public void setMessageShown(boolean b) {
        preferences.edit().putBoolean("message_shown", b).commit();
    }

    public long getLastTweetSentTimestamp() {
        return preferences.getLong("last_tweet_sent", 0);
    }

    public void setLastTweetSentTimestamp(long time) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("last_tweet_sent", time);
        editor.commit();
    }

    public String getLastTweetMessage() {
        return preferences.getString("last_tweet_mesage", "");
    }

    public void setLastTweetMessage(String message) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("last_tweet_mesage", message);
        editor.commit();
    }

    public void setLastTweet(Context context, String text) {
        ContentValues values = new ContentValues();
        values.put("new.text", text);
        // Goes through the settings content provider rather than preferences. getLastTweetMessage
        // reads a separate key that is stored in preferences.
        context.getContentResolver().insert(Uri.parse(SETTINGS_PROVIDER_URI), values);
    }

    public long getLastDMSentTimestamp() {
        return preferences.getLong("last_dm_sent", 0);
    }

    public void setLastDMSentTimestamp(long time) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("last_dm_sent", time);
        editor.commit();
    }

    public String getLastDMMessage() {
        return preferences.getString("last_dm_mesage", "");
    }

    public void setLastDMMessage(String message) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("last_dm_mesage", message);
        editor.commit();
    }

    public boolean containsUserFromEU() {
        // Tells whether the EU answer was ever stored. This is needed because isUserFromEU reads a
        // missing key as true.
        return preferences.contains("is_user_from_eu");
    }

    public boolean isUserFromEU() {
        return preferences.getBoolean("is_user_from_eu", true);
    }

    public void setIsUserFromEU(boolean value) {
        preferences.edit().putBoolean("is_user_from_eu", value).commit();
    }

    public void removeUserFromEU() {
        // Removing the key makes containsUserFromEU false again, and isUserFromEU falls back to
        // true.
        preferences.edit().remove("is_user_from_eu").commit();
    }

    public boolean isGDPRDialogShown() {
        return preferences.getBoolean("gdpr_dialog_shown", false);
    }

    public void setGDPRDialogShown() {
        // Uses apply, so the flag is visible at once in memory while the disk write finishes in
        // the background.
        preferences.edit().putBoolean("gdpr_dialog_shown", true).apply();
    }

    public void resetGDPRDialogShown() {
        // Removes the key instead of storing false; isGDPRDialogShown reads the missing key as
        // false.
        preferences.edit().remove("gdpr_dialog_shown").apply();
    }

    public int getThemeBaseColor() {
        int color = -1;
        try {
            // Color.parseColor takes forms such as #RRGGBB. A stored value it rejects is logged
            // and replaced by the parsed default, so the caller always gets a usable int.
            color = Color.parseColor(preferences.getString(THEME_GLOBAL_COLOR, THEME_GLOBAL_COLOR_DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();//if everything goes south and there is no valid theme just return something
            Log.i(TAG, "Global Color Value: " + preferences.getString(THEME_GLOBAL_COLOR, "DEFAULT"));
            color = Color.parseColor(THEME_GLOBAL_COLOR_DEFAULT);
        }
        return color;
    }

    public String getThemeTweetLayout() {
        return preferences.getString(THEME_TWEET_LAYOUT, THEME_TWEET_LAYOUT_DEFAULT);
    }

    public String getThemeButtonset() {
        // Always bright, whatever is stored under the buttonset key.
        return THEME_BUTTONSET_BRIGHT;
    }

    public boolean getDataCollectionEnabled() {
        return preferences.getBoolean("data_collection_enabled", false);
    }

    public void setDataCollectionEnabled(boolean enabled) {
        preferences.edit().putBoolean("data_collection_enabled", enabled).commit();
    }

    public void resetThemeApkTheme() {
        setSelectedTheme(DEFAULT_BUILTIN_THEME);
    }

    public String getSelectedTheme() {
        return preferences.getString(THEME_APK_THEME, DEFAULT_BUILTIN_THEME);
    }

    /**
     * The number of the selected built-in theme, or 0 for an installed theme package.
     */
    public int getThemeId() {
        // Reads the stored key twice, once for the check and once for the id.
        return UberSocialTheme.isBuiltinTheme(getSelectedTheme()) ? UberSocialTheme.getBuiltinThemeID(getSelectedTheme()) : 0;
    }

    public void setSelectedTheme(String key) {
        // Everything is written in one commit. buttonset is forced to bright and tweet_layout
        // starts as normal. For a built-in key, the remote background is cleared, because
        // putString with null removes the key and hasRemoteBackground turns false. The layout then
        // becomes bubble or normal to match the theme from UberSocialThemeFactory. Any other key
        // keeps the stored background and the normal layout.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("buttonset", THEME_BUTTONSET_BRIGHT);
        editor.putString("tweet_layout", THEME_TWEET_LAYOUT_DEFAULT);

        if (UberSocialTheme.isBuiltinTheme(key)) {
            editor.putString("main_background", null);
            if (UberSocialThemeFactory.getTheme(UberSocialTheme.getBuiltinThemeID(key)).isBubbleLayout()) {
                editor.putString("tweet_layout", "bubble");
            } else {
                editor.putString("tweet_layout", "normal");
            }
        }

        editor.putString("apk.theme", key);
        editor.commit();
    }

    public String getLocationCountry() {
        return preferences.getString("location.country", "");
    }

    public void setLocationCountry(Address address) {
        SharedPreferences.Editor editor = preferences.edit();
        // Only the country name is stored. setLastLocation writes the same key together with the
        // coordinates, and address must be non-null.
        editor.putString("location.country", address.getCountryName());
        editor.commit();
    }

    public String getFlickrKey() {
        return preferences.getString("flckrkey", "");
    }

    public void storeFlickrKey(String p1) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("flckrkey", p1);
        editor.commit();
    }

    public int getLastStreamingServerScore() {
        // -1 means no score has been recorded yet.
        return preferences.getInt("streaming_server_score", -1);
    }

    public void setLastStreamingServerScore(int score) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("streaming_server_score", score);
        editor.commit();
    }

    public boolean isSendOnEnter() {
        return preferences.getBoolean("send_on_enter", true);
    }

    public boolean isEnableGPS() {
        return preferences.getBoolean("enableGPS", false);
    }

    public boolean isMergeDmIntoTimeline() {
        return preferences.getBoolean("merge_direct_messages_into_hometimeline", false);
    }

    public boolean isUpdateAfterTweet() {
        return preferences.getBoolean("use_update_after_tweet", true);
    }

    public boolean timeToUpdateSavedSearches() {
        long currentTimestamp = System.currentTimeMillis();

        // True at most once per four-hour window, and it stamps the adconfiguration_update_check
        // key when it answers true. A missing stamp reads as 0, so the first call is always true.
        if (currentTimestamp > preferences.getLong("adconfiguration_update_check", 0) + SAVED_SEARCES_UPDATE_INTERVAL) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("adconfiguration_update_check", System.currentTimeMillis());
            editor.commit();
            return true;
        }
        return false;
    }

    public long getFirstStartupTimestamp() {
        // Records the first call's time lazily. This is the same key canShowRateTwidroydDialog
        // initialises, so whichever runs first fixes the start time.
        long val = preferences.getLong("firsttime_startup", 0);
        if (val == 0) {
            val = System.currentTimeMillis();

            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("firsttime_startup", val);
            editor.commit();
        }
        return val;
    }

    public void setRateTwidroydWindowShow() {
        SharedPreferences.Editor editor = preferences.edit();
        // Once set, canShowRateTwidroydDialog returns false for good.
        editor.putBoolean("rate_twidroyd3.shown", true);
        editor.commit();
    }

    public void setRecommendTwidroydWindowShow() {
        SharedPreferences.Editor editor = preferences.edit();
        // Makes canShowRecommenTwidroydDialog return false from now on.
        editor.putBoolean("recommend_twidroyd.shown", true);
        editor.commit();
    }

    public void setEnableLinkExplorer(boolean enable) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("pref_enable_link_explorer", enable);
        editor.commit();
    }

    public boolean isEnableLinkExplorer() {
        return preferences.getBoolean("pref_enable_link_explorer", false);
    }

    public void setTrendingTopicLocation(long p1) {
        SharedPreferences.Editor editor = preferences.edit();
        // getTrendingTopicLocation reads the same key and returns 1 until a value is stored.
        editor.putLong("trend_topic_location", p1);
        editor.commit();
    }

    public boolean showColorsInTimeline() {
        return preferences.getBoolean("color_tweets_in_timeline", true);
    }

    public boolean showExactTimestamp() {
        return preferences.getBoolean("show_timestamp", false);
    }

    public boolean isShowMergedView() {
        return preferences.getBoolean("always_show_merged_view", true);
    }

    public boolean isTablet2ColumnModeWasSwitched() {
        return preferences.getBoolean("tablet_2_column_mode_was_switched", false);
    }

    public void setTablet2ColumnModeWasSwitched(boolean isSwitched) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("tablet_2_column_mode_was_switched", isSwitched);
        editor.commit();
    }

    public boolean useStreamingOnWifi() {
        return preferences.getBoolean("pref_streaming_on_wifi", false);
    }

    public void setUseStreamingOnWifi(boolean enabled) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("pref_streaming_on_wifi", enabled);
        editor.commit();
    }

    public boolean isBgStreamingEnabled() {
        // True only when both the background-streaming flag and the Wi-Fi streaming flag are on.
        // Clearing either one turns it off.
        return preferences.getBoolean("pref_streaming_bg_streaming", false) && useStreamingOnWifi();
    }

    public void setEnableBgStreaming(boolean enabled) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("pref_streaming_bg_streaming", enabled);
        editor.commit();
    }

    public String getStringPref(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void setStringPref(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public String getVideoUploadProvider(Context ctx) {
        String videoUploadProvider = getStringPref("video_provider", DEFAULT_VIDEO_PROVIDER);
        // Checks the stored provider against the video_provider_values resource array. A value not
        // in the array is replaced by DEFAULT_VIDEO_PROVIDER, and the repaired value is committed.
        if (!Arrays.asList(ctx.getResources().getStringArray(R.array.video_provider_values)).contains(videoUploadProvider)) {
            videoUploadProvider = DEFAULT_VIDEO_PROVIDER;
            Log.v(TAG, "Video provider reset to default value");
            Editor editor = preferences.edit();
            editor.putString("video_provider", DEFAULT_VIDEO_PROVIDER);
            editor.commit();
        }
        return videoUploadProvider;
    }

    public void setVideoProvider(String provider) {
        Editor editor = preferences.edit();
        editor.putString("video_provider", provider);
        editor.commit();
    }

    public boolean alreadySetTwitvidAsDefault() {
        return preferences.getBoolean("already_set_twitvid_as_default", false);
    }

    public void didSetTwitvidAsDefault() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("already_set_twitvid_as_default", true);
        editor.commit();
    }

    public boolean isStreamingRetired() {
        return preferences.getBoolean("streaming_retired", false);
    }

    public void setStreamingRetired(boolean retired) {
        // Setting true also turns off Wi-Fi streaming, pin to top and background streaming, in
        // three further commits. Setting false leaves those flags as they are.
        preferences.edit().putBoolean("streaming_retired", retired).commit();
        if (retired) {
            setUseStreamingOnWifi(false);
            setPinToTop(false);
            setEnableBgStreaming(false);
        }
    }

    public long getStreamRetirementDate() {
        // -1 marks an absent value. The fixed day is stored at the current time of day, because
        // Calendar.set(year, month, day) leaves the clock fields from getInstance unchanged. This
        // class never rewrites it once stored.
        long retirementDate = preferences.getLong(STREAMING_RETIREMENT_DATE, -1);
        if (retirementDate == -1) {
            Calendar c = Calendar.getInstance();
            c.set(2018, Calendar.AUGUST, 16);
            retirementDate = c.getTimeInMillis();
            preferences.edit().putLong(STREAMING_RETIREMENT_DATE, retirementDate).commit();
        }
        return retirementDate;
    }

    public boolean isAfter30DaysRetirement() {
        // Computes retirement plus 30 calendar days once, caches it, and afterwards only compares
        // it with the current time. Calendar.add rolls across month ends, so a day near the end of
        // a month lands in the next month.
        long afterRetirementDate = preferences.getLong(DAYS_AFTER_STREAM_RETIREMENT, -1);
        if (afterRetirementDate == -1) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(getStreamRetirementDate());
            c.add(Calendar.DATE, 30);
            afterRetirementDate = c.getTimeInMillis();
            preferences.edit().putLong(DAYS_AFTER_STREAM_RETIREMENT, afterRetirementDate).commit();
        }
        return System.currentTimeMillis() > afterRetirementDate;
    }

    public void dozeModeIsCanceled() {
        // Each cancel pushes the next request further out. Counters 0 to 3 schedule it 3, 5, 8 and
        // 13 days from now and advance the counter, and a cancel at counter 4 stores -1, which
        // ends the requests. Example: the first cancel, at counter 0, stores now + 3 days and
        // counter 1.
        int[] canceledIntervals = new int[]{3, 5, 8, 13};
        int canceledCounter = preferences.getInt("doze_mode_request_permission_counter", 0);

        if (canceledCounter == -1) {
            return; // no more requests
        }

        if (canceledCounter < canceledIntervals.length) {
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            c.add(Calendar.DATE, canceledIntervals[canceledCounter]);
            canceledCounter++;

            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("doze_mode_request_permission_counter", canceledCounter);
            editor.putLong("doze_mode_request_permission_when", c.getTimeInMillis());
            editor.commit();

        } else if (canceledCounter == canceledIntervals.length) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("doze_mode_request_permission_counter", -1);
            editor.commit();
        }
    }

    public boolean showDozeModePermissionRequest() {
        int canceledCounter = preferences.getInt("doze_mode_request_permission_counter", 0);

        // The > 4 test also rejects counters outside the 0 to 4 range that dozeModeIsCanceled
        // writes. Counter 4, after four cancels, still asks again 13 days after the fourth cancel.
        if (canceledCounter == -1 || canceledCounter > 4) {
            return false; // no more requests
        }

        // With no stored date, the -1 default is earlier than any current time, so the first
        // request is shown at once.
        long nextAskDate = preferences.getLong("doze_mode_request_permission_when", -1);
        long currentDate = getCurrentTime();

        if (currentDate > nextAskDate) {
            return true;
        } else {
            return false;
        }
    }

    private long getCurrentTime() {
        // getTimeInMillis returns epoch milliseconds whatever the zone, so this equals
        // System.currentTimeMillis. dozeModeIsCanceled builds its dates in the same zone.
        return Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis();
    }

    public boolean isNeedTwitterMediaConfigurationUpdate() {
        // The first call stamps the time and returns true. After that, each true answer restamps,
        // so the next one comes at least five days later.
        long lastUpdateTime = preferences.getLong("last_twitter_conf_update_time", -1);

        if (-1 == lastUpdateTime) {
            // This is the first ever update
            // write update time and return true
            setTwitterConfigurationUpdateTime();
            return true;
        }

        // The limit below, 432,000,000 ms, is 5 × 86,400,000. A stored time ahead of the clock,
        // for example after the clock was set back, also counts as due.
        final long curTime = System.currentTimeMillis();
        // update every five days, or when the stored time lies in the future
        if (lastUpdateTime > curTime || (curTime - lastUpdateTime) >= 432000000L) {
            setTwitterConfigurationUpdateTime();

            return true;
        }
        return false;
    }

    private void setTwitterConfigurationUpdateTime() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("last_twitter_conf_update_time", System.currentTimeMillis());
        editor.commit();
    }

    /*
     * MD5 of the current time makes the skyhook username unique
     */
    public String generateSkyhookUsername() {
        // Two calls within the same millisecond hash the same string and return the same name.
        return SimpleMD5.MD5(String.valueOf(System.currentTimeMillis()));
    }

    public String getLocationProvider() {
        // network when no provider has been stored, and resetLocationProvider writes that default
        // back.
        return preferences.getString(LOCATION_PROVIDER_KEY, LOCATION_PROVIDER_DEFAULT);
    }

    public void resetLocationProvider() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(LOCATION_PROVIDER_KEY, LOCATION_PROVIDER_DEFAULT);
        editor.commit();
    }

    public long getLastTimeLocationPermissionAsked() {
        return preferences.getLong("loc_perm_check", 0);
    }

    public void setLastTimeLocationPermissionAsked(long time) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("loc_perm_check", time);
        editor.commit();
    }

    public int getNextLocationPermissionReqDays() {
        // 0 when no interval in days has been stored.
        return preferences.getInt("loc_perm_check_days", 0);
    }

    public void setNextLocationPermissionReqDays(int p) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("loc_perm_check_days", p);
        editor.commit();
    }

    public void setLicenseAlreadyChecked(boolean licenseAlreadyChecked) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("is_license_already_checked", licenseAlreadyChecked);
        editor.commit();
    }

    public boolean isLicenseAlreadyChecked() {
        return preferences.getBoolean("is_license_already_checked", false);
    }

    public void setLicensedVersion(boolean isLicenseExists) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_LICENSED_VERSION, isLicenseExists);
        editor.commit();
    }

    public Boolean isLicensedVersion() {
        // Defaults to true when no check result is stored. getBoolean never returns null, so
        // unboxing the result is safe for callers.
        return preferences.getBoolean(PREF_LICENSED_VERSION, true);
    }

    public boolean isFirstStartUp() {
        // Logged at error level on every call.
        Log.e(TAG, "product_version: " + product_version.toString());
        String lastTweedroydVersion = this.preferences.getString("prev_version", "");

        // A mismatch, including the empty default on a first install, stores the new version and
        // returns true, so each version answers true once. If getVersionName failed, both sides
        // are empty and the answer is false.
        if (!lastTweedroydVersion.equals(product_version)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("prev_version", product_version.toString());
            editor.commit();

            return true;
        } else {
            return false;
        }
    }

    public long getLastSyncFriendsSyncTimestamp(TwitterAccount account) {
        // The key is last_friends_sync followed by the account's user id, so each account keeps
        // its own stamp. account must be non-null here, while the setter only logs a null account.
        return preferences.getLong("last_friends_sync" + account.getUser_id(), 0);
    }

    public void setLastFriendsSyncTimestamp(TwitterAccount account, long value) {
        if (account == null) {
            UCLogger.e(TAG, "Account is null in setLastFriendsSyncTimestamp");
        } else {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("last_friends_sync" + account.getUser_id(), value);
            editor.commit();
        }
    }

    public String getLastMessage() {
        return preferences.getString("last_message", "");
    }

    public void setLastMessage(String lastMessage) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("last_message", lastMessage);
        editor.commit();
    }

    public boolean isSolroNexAPIActive() {
        // Reads the same key as the PREF_ACTIVE constant, defaulting to false.
        return this.preferences.getBoolean("ubermediaapiactive", false);
    }

    public boolean isSolroNexLoggerAPIActive() {
        // Reads the same key as PREF_LOGGER_ACTIVE, defaulting to false.
        return this.preferences.getBoolean("ubermediaapiactive_logger", false);
    }

    public boolean isEnableRememberTimeline() {
        return this.preferences.getBoolean("enable_remembertimeline", true);
    }

    public boolean pinToTop() {
        return this.preferences.getBoolean("pref_streaming_pin_to_top", false);
    }

    public void setPinToTop(boolean pin) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("pref_streaming_pin_to_top", pin);
        editor.commit();
    }

    public String getLastVisiblePostId(String accountId) {
        // The account id itself is the key, with no prefix, so it shares the key space with every
        // other preference in this file.
        return this.preferences.getString(accountId, "");
    }

    public void setLastVisiblePostId(String accountId, String postId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(accountId, postId);
        editor.commit();
    }

    public boolean setUpdateFollowers(SQLiteDatabase db, boolean enabled) {
        // Stored in the given SQLite database through TwitterApiPlus instead of SharedPreferences.
        // This and the db methods below need the caller's open database.
        return TwitterApiPlus.putBoolean(db, "other_isUpdateFollowers", enabled);
    }

    public boolean isUpdateFollowers(SQLiteDatabase db) {
        return TwitterApiPlus.getBoolean(db, "other_isUpdateFollowers", true);
    }

    public long getLastDirectMessageCheck(SQLiteDatabase db) {
        // With nothing stored, the current time is returned, so a missing record reads like a
        // check made just now.
        return TwitterApiPlus.getLong(db, "last_direct_message_check", System.currentTimeMillis());
    }

    public void setLastDirectMessageCheck(SQLiteDatabase db, long value) {
        TwitterApiPlus.putLong(db, "last_direct_message_check", value);
    }

    public int getLastSeenAccountSelection(SQLiteDatabase db, String account, int defValue) {
        // The key is account followed by the given account string. The setter writes the same key
        // as a long.
        return TwitterApiPlus.getInt(db, "account" + account, defValue);
    }

    public void setLastSeenAccountSelection(SQLiteDatabase db, String account, long value) {
        TwitterApiPlus.putLong(db, "account" + account, value);
    }

    public long getLastSeenTweetTimeStamp(SQLiteDatabase db, String tag) {
        // The tag is used directly as the key. A missing value reads as the current time.
        return TwitterApiPlus.getLong(db, tag, System.currentTimeMillis());
    }

    public void setLastSeenTweetTimeStamp(SQLiteDatabase db, String tag, long value) {
        TwitterApiPlus.putLong(db, tag, value);
    }

    public void setCheckStatusTimestamp() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("CheckStatusTimestamp", System.currentTimeMillis());
        editor.commit();
    }

    public boolean isOkayToCheckStatus() {
        // A missing stamp reads as statusCheckInterval, so now − 300,000 ≥ 300,000 holds for any
        // real clock and the first check is allowed. After setCheckStatusTimestamp, the next check
        // waits five minutes.
        Long lastCheck = preferences.getLong("CheckStatusTimestamp", statusCheckInterval);
        return System.currentTimeMillis() - lastCheck >= statusCheckInterval ? true : false;
    }

    public boolean isTimeToCheckIn() {
        long timestamp = System.currentTimeMillis();
        long lastCheckIn = preferences.getLong("last_checkin_time", 0);
        // CALL_HOME_INTERVAL holds minutes as a string, default 120, which is 7,200,000 ms. A
        // string that is not a number makes parseLong throw to the caller.
        if (timestamp > lastCheckIn + (Long.parseLong(preferences.getString("CALL_HOME_INTERVAL", "120")) * 60 * 1000)) {
            SharedPreferences.Editor editor = preferences.edit();
            // The saved stamp is now − interval + 120 minutes, so the next true answer comes 120
            // minutes later whatever the interval. With interval 60 it stores now + 60 min, and
            // the next true is after now + 120 min. With the default interval it is simply now.
            // saveCheckin later stores plain now, after which the configured interval applies.
            editor.putLong("last_checkin_time", System.currentTimeMillis() - (Long.parseLong(preferences.getString("CALL_HOME_INTERVAL", "120")) * 60 * 1000) + (120 * 60 * 1000));
            editor.commit();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Whether the last check-in with the registration server got its answer.
     */
    public void setCheckedIn(boolean checkedIn) {
        preferences.edit().putBoolean("checked_in", checkedIn).commit();
    }

    /**
     * Stores now as the time of the last check-in, so isTimeToCheckIn waits a full interval.
     */
    public void saveCheckin() {
        preferences.edit().putLong("last_checkin_time", System.currentTimeMillis()).commit();
    }

    /**
     * The page that the mobile web view opens.
     */
    public String getMobileUrl() {
        return preferences.getString("mobile_url", "https://mobile.twitter.com/");
    }

    public void addInnerCircleCount(Context context, int value) {
        // Sends the provider a column naming the counter, the value, and addvalue set to 1. The
        // reset methods send the same shape without addvalue and with value 0.
        ContentValues values = new ContentValues();
        values.put("new.innercircle", 1);
        values.put("value", new Integer(value));
        values.put("addvalue", 1);
        context.getContentResolver().insert(Uri.parse(SETTINGS_PROVIDER_URI), values);
    }

    public boolean resetInnerCircleCount(Context context) {
        // Queries the provider first and inserts a zero only when the current count is positive,
        // returning whether it did. The count query needs a non-null context.
        if (UberSocialPreferences.getInnerCircleCount(context) > 0) {
            ContentValues values = new ContentValues();
            values.put("new.innercircle", 1);
            values.put("value", new Integer(0));
            context.getContentResolver().insert(Uri.parse(SETTINGS_PROVIDER_URI), values);
            return true;
        } else {
            return false;
        }
    }

    public void addDirectCount(Context context, int value) {
        // Same shape as addInnerCircleCount, for the new.direct column.
        ContentValues values = new ContentValues();
        values.put("new.direct", 1);
        values.put("value", new Integer(value));
        values.put("addvalue", 1);
        context.getContentResolver().insert(Uri.parse(SETTINGS_PROVIDER_URI), values);
    }

    public boolean resetDirectMessageCount(Context context) {
        // Same pattern as resetInnerCircleCount, for direct messages. getDirectCount returns 0 for
        // a null context, so nothing is reset then.
        if (UberSocialPreferences.getDirectCount(context) > 0) {
            ContentValues values = new ContentValues();
            values.put("new.direct", 1);
            values.put("value", new Integer(0));
            context.getContentResolver().insert(Uri.parse(SETTINGS_PROVIDER_URI), values);
            return true;
        } else {
            return false;
        }
    }

    public void addTweetsCount(Context context, int value) {
        // Same shape as addInnerCircleCount, for the new.tweets column.
        ContentValues values = new ContentValues();
        values.put("new.tweets", 1);
        values.put("value", new Integer(value));
        values.put("addvalue", 1);
        context.getContentResolver().insert(Uri.parse(SETTINGS_PROVIDER_URI), values);
    }

    public boolean resetTweetCounters(Context context) {
        if (UberSocialPreferences.getTweetsCount(context) > 0) {
            ContentValues values = new ContentValues();
            values.put("new.tweets", 1);
            values.put("value", new Integer(0));
            context.getContentResolver().insert(Uri.parse(SETTINGS_PROVIDER_URI), values);
            return true;
        } else {
            return false;
        }
    }

    public void addMentionsCount(Context context, int value) {
        // Same shape as addInnerCircleCount, for the new.mentions column.
        ContentValues values = new ContentValues();
        values.put("new.mentions", 1);
        values.put("value", new Integer(value));
        values.put("addvalue", 1);
        context.getContentResolver().insert(Uri.parse(SETTINGS_PROVIDER_URI), values);
    }

    public boolean resetMentionCounters(Context context) {
        if (UberSocialPreferences.getMentionsCount(context) > 0) {
            ContentValues values = new ContentValues();
            values.put("new.mentions", 1);
            values.put("value", new Integer(0));
            context.getContentResolver().insert(Uri.parse(SETTINGS_PROVIDER_URI), values);
            return true;
        } else {
            return false;
        }
    }

    public static int getTweetsCount(Context context) {
        // A null context or a null cursor gives 0.
        if (context == null) {
            return 0;
        }
        ContentResolver cr = context.getContentResolver();
        // The counter name goes in the selection argument, and the answer is read from column 0 of
        // the first row. The cursor is closed after the read.
        Cursor cursor = cr.query(Uri.parse(SETTINGS_PROVIDER_URI), null, "new.tweets", null, null);
        if (cursor == null) {
            return 0;
        }
        cursor.moveToFirst();
        int tweetCount = cursor.getInt(0);
        cursor.close();
        return tweetCount;
    }

    public static int getMentionsCount(Context context) {
        // Unlike getTweetsCount, there is no null check on context here.
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(Uri.parse(SETTINGS_PROVIDER_URI), null, "new.mentions", null, null);
        if (cursor == null) {
            return 0;
        }
        cursor.moveToFirst();
        int mentionCount = cursor.getInt(0);
        cursor.close();
        return mentionCount;
    }

    public static int getDirectCount(Context context) {
        if (context == null) {
            return 0;
        }
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(Uri.parse(SETTINGS_PROVIDER_URI), null, "new.direct", null, null);
        if (cursor == null) {
            return 0;
        }
        cursor.moveToFirst();
        int directCount = cursor.getInt(0);
        cursor.close();
        return directCount;
    }

    public static int getInnerCircleCount(Context context) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(Uri.parse(SETTINGS_PROVIDER_URI), null, "new.innercircle", null, null);
        if (cursor == null) {
            return 0;
        }
        cursor.moveToFirst();
        int innerCircleCount = cursor.getInt(0);
        cursor.close();
        return innerCircleCount;
    }

    public static long getJumpToTweetId(Context context) {
        ContentResolver cr = context.getContentResolver();
        // Reads a long from column 0 of the first row, the same way the counters read ints.
        Cursor cursor = cr.query(Uri.parse(SETTINGS_PROVIDER_URI), null, "jump_to_tweet", null, null);
        if (cursor == null) {
            return 0;
        }
        cursor.moveToFirst();
        long tweetId = cursor.getLong(0);
        cursor.close();
        return tweetId;
    }

    public static void setJumpToTweetId(Context context, long tweetId) {
        ContentValues values = new ContentValues();
        // Sends the jump_to_tweet column with the id as the value.
        values.put("jump_to_tweet", 1);
        values.put("value", new Long(tweetId));
        context.getContentResolver().insert(Uri.parse(SETTINGS_PROVIDER_URI), values);
    }

    public long getLastCleanupCheck(SQLiteDatabase db) {
        // 0 when no cleanup check has been recorded.
        return TwitterApiPlus.getLong(db, "lastCleanupCheck", 0);
    }

    public void setLastCleanupCheck(SQLiteDatabase db, long value) {
        TwitterApiPlus.putLong(db, "lastCleanupCheck", value);
    }

    /**
     * Gets the last stored location of the user
     *
     * @return the last stored location or if there is no location stored with valid latitude and longitude return null
     */
    public Location getLastLocation() {
        // The provider name network is only a label on the returned Location. Coordinates are
        // stored as floats, so only about seven significant digits survive, and a point at exactly
        // 0,0 cannot be told apart from no data, so it reads as null.
        Location returnLocation = new Location(LOCATION_PROVIDER_DEFAULT);
        returnLocation.setLatitude(preferences.getFloat("location.latitude", 0));
        returnLocation.setLongitude(preferences.getFloat("location.longitude", 0));
        if (returnLocation.getLatitude() == 0.0 && returnLocation.getLongitude() == 0.0) {
            return null;
        } else {
            return returnLocation;
        }
    }

    /**
     * Stores latitude, longitude and country name of the address into preferences
     *
     * @param address address to store
     */
    public void setLastLocation(Address address) {
        SharedPreferences.Editor editor = preferences.edit();
        // Narrows the double coordinates to float and writes them together with the country name
        // in one commit.
        editor.putFloat("location.latitude", new Float(address.getLatitude()));
        editor.putFloat("location.longitude", new Float(address.getLongitude()));
        editor.putString("location.country", address.getCountryName());
        editor.commit();
    }

    public long getTrendingTopicLocation() {
        // 1 when no trending location has been stored.
        return preferences.getLong("trend_topic_location", 1);
    }

    /**
     * Ad positions in the timeline
     *
     * @param pos the position for placing the ad
     */
    //default value 1
    public void setVervePos(int pos) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("vervepos", pos);
        editor.commit();
    }

    public int getAdVervePos() {
        return preferences.getInt("vervepos", 1);
    }

    //default value 0
    public void setMopubPos(int pos) {
        SharedPreferences.Editor editor = preferences.edit();
        // Stored under admarvelpos, the same key getMopubPos reads back, default 0.
        editor.putInt("admarvelpos", pos);
        editor.commit();
    }

    public int getMopubPos() {
        return preferences.getInt("admarvelpos", 0);
    }

    //default value 2
    public void setAdmobPos(int pos) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("admobpos", pos);
        editor.commit();
    }

    public int getAdMobPos() {
        return preferences.getInt("admobpos", 2);
    }


    // Since there are 3 ad networks, get the
    // Highest position of the highest value
    // that is used to determine if any of the
    // networks have been used as the ad rotates
    public int getMaxPosition() {
        //Make this special -1 where if not set, this value must be -1
        //and there's no ad rotation anyway
        int max_vervepos = -1;

        // Example with the defaults: verve 1 beats -1, mopub 0 does not beat 1, and admob 2 does,
        // so the result is 2. If none of the three stored positions is above -1, the result stays
        // -1.
        if(this.getAdVervePos() > -1)
        {
            max_vervepos = this.getAdVervePos();
        }

        if(this.getMopubPos() > max_vervepos)
        {
            max_vervepos = this.getMopubPos();
        }

        if(this.getAdMobPos() > max_vervepos)
        {
            max_vervepos = this.getAdMobPos();
        }

        return max_vervepos;
    }

    public void setFragmentAutoUpdateTag(String tag, long time) {
        SharedPreferences.Editor editor = preferences.edit();
        // The key is the tag followed by auto_update_tag; for example, tag home gives
        // homeauto_update_tag. A missing value reads as 0.
        editor.putLong(tag + "auto_update_tag", time);
        editor.commit();
    }

    public long getFragmentAutoUpdateTag(String tag) {
        return preferences.getLong(tag + "auto_update_tag", 0);
    }

    public void setFirstFavoriteInit(long accountId, boolean isFirst) {
        SharedPreferences.Editor editor = preferences.edit();
        // One flag per account id. The getter defaults to true, so an account that has never been
        // set counts as a first init.
        editor.putBoolean("pref_is_first_favorite_init_" + accountId, isFirst);
        editor.commit();
    }

    public boolean isFirstFavoriteInit(long accountId) {
        return preferences.getBoolean("pref_is_first_favorite_init_" + accountId, true);
    }

    // Members of the timeline screens and the Twidroyd theme

    public int getMaxTweets() {
        // Reads tweet_length, default 50, a separate key from tweet_length2 in
        // getCacheSizeForTweets.
        return parseIntegerMigration("tweet_length", "50");
    }

    public boolean isAlwaysRefresh() {
        // Defaults to true unless the IS_SAMSUNG_CUSTOM build flag is set. isAutoRefresh reads the
        // same key with default false, so the two differ only while the key is absent.
        return preferences.getBoolean("is_always_refresh", !GalvibexCustomization.IS_SAMSUNG_CUSTOM);
    }

    public boolean enableRefreshOnShake() {
        return preferences.getBoolean("refresh_on_shake", true);
    }

    public boolean disableSwipeGesture() {
        // Defaults to true exactly when PREMIUM_ENABLE is false.
        return preferences.getBoolean("disable_swipe_gesture", !GalvibexCustomization.PREMIUM_ENABLE);
    }

    public boolean isInvertBackground() {
        return preferences.getBoolean("invert_background", false);
    }

    public boolean isEnableReplyNotification() {
        // Same enable_replynotification key as isEnableMentionNotification; the two always agree.
        return preferences.getBoolean("enable_replynotification", true);
    }

    public String getBitLyUsername() {
        return preferences.getString("bitly.login", "");
    }

    public String getBitLyPassword() {
        return preferences.getString("bitly.apikey", "");
    }

    public boolean isEulaAccepted() {
        return preferences.getBoolean("eula2.accepted", false);
    }

    public void setEULAAcccept() {
        preferences.edit().putBoolean("eula2.accepted", true).commit();
    }

    public boolean isSetupComplete() {
        return preferences.getBoolean("setup.ok", false);
    }

    public boolean isLinkExplorerAdsShown() {
        return preferences.getBoolean("linkexplorerintro_ad.shown", false);
    }

    public void setLinkExplorerAdsShown() {
        preferences.edit().putBoolean("linkexplorerintro_ad.shown", true).commit();
    }

    public boolean isAskToFollowShown() {
        return preferences.getBoolean("ask_to_follow.shown", false);
    }

    public void setAskToFollowShown() {
        preferences.edit().putBoolean("ask_to_follow.shown", true).commit();
    }

    public boolean canShowRecommenTwidroydDialog() {
        // True until setRecommendTwidroydWindowShow stores the flag.
        return !preferences.getBoolean("recommend_twidroyd.shown", false);
    }

    public boolean canShowChangelogPopup() {
        // Defaults to true. setShowChangelogPopupShown turns it off, and isUpgrade turns it back
        // on.
        return preferences.getBoolean(PREF_CHANGELOGPOPUP, true);
    }

    public void setShowChangelogPopupShown() {
        preferences.edit().putBoolean(PREF_CHANGELOGPOPUP, false).commit();
    }

    /**
     * True once for each new version: the version is stored, and its changelog may show again.
     */
    public boolean isUpgrade(String version) {
        // With no stored version, the default is the argument itself, so a fresh install answers
        // false and records the version. Example: stored A and called with B stores B, re-enables
        // the changelog popup and returns true, and a second call with B returns false.
        if (version.equals(preferences.getString("last_version", version))) {
            preferences.edit().putString("last_version", version).commit();
            return false;
        }
        preferences.edit().putString("last_version", version).putBoolean(PREF_CHANGELOGPOPUP, true).commit();
        return true;
    }

    public boolean isUpgradeFromTwidroyd() {
        return preferences.getBoolean("upgrade_from_twidroyd", false);
    }

    public void setISNotUpgradeFromTwidroyd() {
        preferences.edit().putBoolean("upgrade_from_twidroyd", false).commit();
    }

    /**
     * The status text that the service reports (UberCoreAPI.checkApplicationStatus), shown once
     * for each new text.
     */
    public String getImportantMessage() {
        return preferences.getString("importantmessage", "");
    }

    public boolean canShowImportantMessageDialog() {
        // Shown when the current message differs from the last one marked shown. An empty message
        // matches the empty default, so nothing shows before any message arrives.
        return !getImportantMessage().equals(preferences.getString("importantmessage.shown", ""));
    }

    public void setShowImportantMessageShown() {
        // Records the current message as shown, so the dialog stays hidden until the message text
        // changes.
        preferences.edit().putString("importantmessage.shown", getImportantMessage()).commit();
    }

    public boolean getImportantShowEmail() {
        return preferences.getBoolean("importantmessage.show_email", false);
    }

    /**
     * Whether this version may still run; if not, the system message is shown with the upgrade
     * address.
     */
    public boolean isAllowedToRun() {
        return preferences.getBoolean("allowed_to_run", true);
    }

    public String getSystemMessage() {
        return preferences.getString("system_message", "");
    }

    public String getUpgradeUrl() {
        // Falls back to the license-buy address from GalvibexCustomization when the service has
        // stored none.
        return preferences.getString("upgrade_url", GalvibexCustomization.GALVIBEX_LICENSE_BUY_URL);
    }

    public boolean isReauthNeeded() {
        return preferences.getBoolean("reauth_needed", false);
    }

    public void setReauthNeeded(boolean needed) {
        preferences.edit().putBoolean("reauth_needed", needed).commit();
    }

    /**
     * Keeps a consumer key stored by an older version as the old one; the app's own key is used
     * from now on.
     */
    public void setOldConsumerKey() {
        // Moves both values in one commit. When no consumer key is stored, the old keys receive
        // empty strings.
        preferences.edit().putString("oldConsumerKey", preferences.getString("consumerKey", ""))
                .putString("oldConsumerSecret", preferences.getString("consumerSecret", ""))
                .remove("consumerKey").remove("consumerSecret").commit();
    }

    public String getCustomFlurryKey() {
        // null when no custom key is stored.
        return preferences.getString("custom_flurry_key", null);
    }

    public String getChannelUrl() {
        return preferences.getString("channel_url", PostUpConfiguration.UBERCHANNELS_API_ENDPOINT);
    }

    public boolean isChannelsActive() {
        return preferences.getBoolean("channels_active", true);
    }

    public boolean isDisableBackgroundImages() {
        return preferences.getBoolean("disable_background_images", false);
    }

    /**
     * True at most once a day; a true answer stamps the time.
     */
    public boolean timeToUpdateAdsConfiguration() {
        long now = System.currentTimeMillis();
        // DateUtils.DAY_IN_MILLIS is 86,400,000. A missing stamp reads as 0, so the first call is
        // true.
        if (now > preferences.getLong("ads_configuration_update_check", 0) + DateUtils.DAY_IN_MILLIS) {
            preferences.edit().putLong("ads_configuration_update_check", now).commit();
            return true;
        }
        return false;
    }

    public boolean resetMessageCounters(Context context) {
        // Resets only the tweets counter, through resetTweetCounters.
        return resetTweetCounters(context);
    }

    public long getLastUpdateCheck(SQLiteDatabase db) {
        // 0 when nothing is stored in the database.
        return TwitterApiPlus.getLong(db, "last_update_check", 0);
    }

    public String getSearchText(SQLiteDatabase db) {
        // null when no search text is stored.
        return TwitterApiPlus.getString(db, "searchText", null);
    }

    public void setSearchText(SQLiteDatabase db, String searchText) {
        TwitterApiPlus.putString(db, "searchText", searchText);
    }

    public void setEditText(SQLiteDatabase db, String editText) {
        TwitterApiPlus.putString(db, "editText", editText);
    }

    public long getLastSeenListTimeStamp(SQLiteDatabase db, String listuri) {
        // The key is last.tweet.timestamp followed by the list URI, so each list keeps its own
        // value. A missing value reads as the current time.
        return TwitterApiPlus.getLong(db, "last.tweet.timestamp" + listuri, System.currentTimeMillis());
    }

    public void setLastSeenListTimeStamp(SQLiteDatabase db, String listuri, long timestamp) {
        TwitterApiPlus.putLong(db, "last.tweet.timestamp" + listuri, timestamp);
    }

    public void setThemeApkTheme(String key) {
        // Alias of setSelectedTheme, with the same one-commit theme reset.
        setSelectedTheme(key);
    }

    /**
     * A downloaded theme configuration (ThemeAPI) is in use: its consumer keys are dropped.
     */
    public void resetThemeOauthKeys() {
        preferences.edit().remove(ApkTheme.THEME_CONSUMER_KEY).remove(ApkTheme.THEME_CONSUMER_SECRET).commit();
    }

    public void setWeAreNowUsingTwidroydThemeFactoryTheme() {
        preferences.edit().putBoolean("twidroyd_theme_factory", true).commit();
    }

    // Colours of a downloaded theme configuration, stored under its own keys

    private int getThemeColor(String key, int defaultColor) {
        try {
            // A missing key gives null, which parseColor rejects with an exception, so missing and
            // malformed values both fall back to defaultColor.
            return Color.parseColor(preferences.getString(key, null));
        } catch (Exception e) {
            return defaultColor;
        }
    }

    public int getThemeBackgroundColor() {
        return getThemeColor("background_color", Color.WHITE);
    }

    public int getThemeTextColor() {
        return getThemeColor("text_color", Color.BLACK);
    }

    public int getSmallTextColor() {
        return getThemeColor("tweet_small_text_color", Color.DKGRAY);
    }

    public int getThemeLinkColor() {
        // The fallback is computed from the base and background colours before the stored value is
        // read, so each call parses both even when tweet_link_color is set.
        return getThemeColor("tweet_link_color", TwidroydTheme.calculateLinkColor(getThemeBaseColor(), getThemeBackgroundColor()));
    }

    public int getUsernameTextColor() {
        // Uses the same computed fallback as getThemeLinkColor, under its own tweet_username_color
        // key.
        return getThemeColor("tweet_username_color", TwidroydTheme.calculateLinkColor(getThemeBaseColor(), getThemeBackgroundColor()));
    }

    public boolean hasRemoteBackground() {
        // Presence alone counts. setSelectedTheme removes the key for built-in themes.
        return preferences.getString(THEME_BACKGROUND_IMAGE, null) != null;
    }

    public String getRemoteIcon() {
        return preferences.getString(THEME_BACKGROUND_LOGO, null);
    }

    public boolean isCustomMenuBarTextColor() {
        // True whenever the key exists, even if its value would not parse as a colour.
        return preferences.contains("menubar_text_color");
    }

    public String getCustomMenuBarTextColor() {
        return preferences.getString("menubar_text_color", null);
    }

    public boolean isCustomMenuBarShadowColor() {
        // Presence check only; getCustomMenuBarShadowColor returns the raw string, not a parsed
        // colour.
        return preferences.contains("menubar_shadow_color");
    }

    public String getCustomMenuBarShadowColor() {
        return preferences.getString("menubar_shadow_color", null);
    }
}
