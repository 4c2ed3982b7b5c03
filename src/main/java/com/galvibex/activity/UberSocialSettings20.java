/*
 * Builds the app's settings screen from an XML preference resource and attaches behavior to single
 * entries. Display options trigger analytics events and a restart prompt. The startup list choices
 * come from the local database. Posting to Facebook goes through a sign-in step, and API rate
 * limits load in the background. The notification checkboxes are enabled or disabled from the
 * streaming-on-wifi and background-notification settings. This is recomputed on resume and,
 * through a listener registered in onResume and removed in onPause, whenever the
 * background-notification key changes. Activity results either close the screen after theme
 * selection or go to the Facebook callback manager.
 */
package com.galvibex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.galvibex.R;
import com.galvibex.GalvibexClient;
import com.galvibex.UberSocialApplication;
import com.galvibex.GalvibexCustomization;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.helper.FbUtil;
import com.galvibex.helper.ThemeHelper;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.model.twitter.TwitterList;
import com.galvibex.net.api.AnalyticsHelper;
import com.galvibex.net.api.twitter.TwitterApiWrapper;
import com.galvibex.net.api.twitter.TwitterApiWrapper.RateLimit;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class UberSocialSettings20 extends PreferenceActivity {
public static final String PREFS_NAME = "UberSocialPrefs";
ListPreference urlShortenerProvider;
ListPreference defaultListForStartup;
ListPreference tweetLayout;
CheckBoxPreference defaultPostToFacebook;
PreferenceScreen rateLimitsScreen;
/**
 * Created in onCreate. It is handed to FbUtil for login and receives every activity result except
 * the theme selector's.
 */
private CallbackManager callbackManager;
/**
 * Registered in onResume and unregistered in onPause, so it reacts to changes only while the
 * screen is in the foreground.
 */
private OnSharedPreferenceChangeListener listener;


 UberSocialApplication application;

    /**
     * Created in onCreate and stopped in onDestroy. Token changes are forwarded to
     * onSessionStateChange.
     */
    AccessTokenTracker accessTokenTracker;


    public static String TAG = "PreferencesView";

    private void fillInAdSettings() {

                    // Both entries are removed from the about screen whenever that screen exists.
                    // If it is absent, nothing is changed.
                    Preference adId = findPreference("ad_id");
            Preference optOut = findPreference("opt_out");
                PreferenceScreen about = (PreferenceScreen) findPreference("about_galvibex");
                if (about != null) {
                    about.removePreference(adId);
                    about.removePreference(optOut);
                }

    }


    /**
     * Decides on a worker thread whether rate limits can be fetched, then rebuilds the given
     * screen from the static TwitterApiWrapper.RATE_LIMITS map. The return value of getRateLimits
     * is not used. The call only decides, by throwing or not, whether the rows are replaced.
     */
    private class LoadRatesTask extends AsyncTask<PreferenceScreen, Void, Boolean>{
        private PreferenceScreen screen;


        @Override
        protected Boolean doInBackground(PreferenceScreen... params) {
            try {
                // Kept in a field because onPostExecute runs later on the UI thread and needs the
                // same screen.
                screen = params[0];
                application.getCachedApi().getTwitterApi().getRateLimits();
                return true;
            } catch (Exception e) {
                // Any exception, including an empty params array, gives false, and the screen
                // keeps its XML content.
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean hasRates) {
            super.onPostExecute(hasRates);

            if(hasRates){
                try {
                    // Existing children are cleared so that the screen holds exactly one row per
                    // limit afterwards.
                    screen.removeAll();
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    screen.setSummary("");

                    List<RateLimit> limits = new ArrayList<RateLimit>();

                    // The map values are copied into a list so they can be sorted by RateLimit's
                    // natural ordering.
                    limits.addAll(TwitterApiWrapper.RATE_LIMITS.values());
                    Collections.sort(limits);

                    for(RateLimit rate : limits){
                        Preference pref = new Preference(UberSocialSettings20.this);
                        pref.setTitle(rate.name);
                        // A positive limit shows the remaining count, such as "15". Zero or a
                        // negative value shows the reached message followed by the reset time,
                        // such as "... 14:05".
                        if(rate.limit > 0){
                            pref.setSummary(String.valueOf(rate.limit));
                        }else{
                            // resetTime is in local milliseconds, formatted as HH:mm.
                            pref.setSummary(getString(R.string.rate_limit_reached) + " " + sdf.format(new Date(rate.resetTime)));
                        }

                        screen.addPreference(pref);
                    }

                } catch (Exception e) {
                    // A failure is logged. Rows added before the failure stay on the screen.
                    UCLogger.e(UberSocialSettings20.TAG, "", e);
                }
            }
        }

    }

    /**
     * Applies the notification rules to six checkboxes. None of the findPreference results is
     * null-checked, so all six keys must exist in the loaded XML. Traced cases: with wifi
     * streaming on, all six are enabled. With only background notifications on, tweet, reply and
     * DM are enabled, while retweet, favorite and follow are disabled. With both off, all six are
     * disabled.
     */
    private void initNotificationSettings() {
        CheckBoxPreference enableTweetNotification1 = (CheckBoxPreference) findPreference("enable_tweetnotification");
        CheckBoxPreference enableReplyNotification1 = (CheckBoxPreference) findPreference("enable_replynotification");
        CheckBoxPreference enableDMNotification1 = (CheckBoxPreference) findPreference("enable_dmnotification");
        CheckBoxPreference enableReTweetNotification1 = (CheckBoxPreference) findPreference("enable_retweet_notification");
        CheckBoxPreference enableFavoriteNotification1 = (CheckBoxPreference) findPreference("enable_favorite_notification");
        CheckBoxPreference enableFollowNotification1 = (CheckBoxPreference) findPreference("enable_follow_notification");

        // Retweet, new followers and new favorites notifications are active only if 'Enable on wifi' is checked.
        // If neither streaming on wifi nor background notifications are enabled, all notification checkboxes are turned off.
        UberSocialPreferences prefs = application.getPrefs();
        boolean enableStreamingWifi = prefs.useStreamingOnWifi();
        boolean enableBackgroundNotifications = prefs.isEnableBackgroundNotifications();
        prefs.isBgStreamingEnabled();

        // When both sources are off, everything is disabled and the method returns early, before
        // the per-source steps.
        if (!enableStreamingWifi && !enableBackgroundNotifications) {
            enableTweetNotification1.setEnabled(false);
            enableReplyNotification1.setEnabled(false);
            enableDMNotification1.setEnabled(false);
            enableReTweetNotification1.setEnabled(false);
            enableFavoriteNotification1.setEnabled(false);
            enableFollowNotification1.setEnabled(false);
            return;
        }

        if (enableStreamingWifi) {
            enableReTweetNotification1.setEnabled(true);
            enableFavoriteNotification1.setEnabled(true);
            enableFollowNotification1.setEnabled(true);
            enableTweetNotification1.setEnabled(true);
            enableReplyNotification1.setEnabled(true);
            enableDMNotification1.setEnabled(true);

        } else {
            // Retweet, favorite and follow depend on wifi streaming only, so background
            // notifications never re-enable them.
            enableReTweetNotification1.setEnabled(false);
            enableFavoriteNotification1.setEnabled(false);
            enableFollowNotification1.setEnabled(false);

        }

        // Background notifications re-enable only the three checkboxes that the wifi branch may
        // have left unchanged.
        if (enableBackgroundNotifications) {
            enableTweetNotification1.setEnabled(true);
            enableReplyNotification1.setEnabled(true);
            enableDMNotification1.setEnabled(true);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        UCLogger.i(TAG, "UberSocialSettings20.onActivityResult: " + requestCode+" / "+resultCode);
        // 23213 is the request code the theme selector click uses in onCreate. An OK result closes
        // this screen, and any other result for that code is ignored. All other codes go to the
        // superclass and then to the Facebook callback manager.
        if(requestCode == 23213){
            if(resultCode == RESULT_OK){
                finish();
            }
        }else{
            super.onActivityResult(requestCode, resultCode, data);
            callbackManager.onActivityResult(requestCode, resultCode, data);
            UCLogger.i(TAG, "onActivity Result called");
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onContentChanged()
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        UCLogger.i(TAG, "onContentChanged");
    }

    /**
     * @param savedInstanceState
     * @see PreferenceActivity#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must exist before the Facebook preference listener passes it to FbUtil and before any
        // activity result arrives.
        callbackManager = CallbackManager.Factory.create();

        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(
                    AccessToken oldAccessToken,
                    AccessToken currentAccessToken) {
                // React to the current access token when it's loaded or changed.
                onSessionStateChange(currentAccessToken, null);
            }
        };

        // Must run before any findPreference call, or those lookups find nothing.
        addPreferencesFromResource(R.xml.preferences_pro);
        // LoadRatesTask, initNotificationSettings and the list setup below all read this field.
        application = UberSocialApplication.getApp(this);

        //standard actionbar styling for pref activity only
        ThemeHelper.ActionBarStyling(application, this, R.string.app_name, null, true);

        PreferenceScreen aboutGalvibex = (PreferenceScreen) findPreference("about_galvibex");

        Preference version = findPreference("version_name");
        if (version != null) {
            version.setSummary(UberSocialPreferences.getVersionName(getApplicationContext()));
        }


        Preference deviceId = findPreference("device_id");
        // Unlike fillInAdSettings, this line assumes the about screen exists.
        aboutGalvibex.removePreference(deviceId);
        fillInAdSettings();

        tweetLayout = (ListPreference) findPreference("tweet_layout");

        // Syncs the list's shown value with the theme layout stored in the app preferences.
        tweetLayout.setValue(application.getPrefs().getThemeTweetLayout());


        // disable link explorer settings on old platform versions
        if (GalvibexCustomization.SDK_COMPAT_VERSION <= 4) {
            PreferenceCategory category = (PreferenceCategory) findPreference("pref_link_explorer_settings");
            // When the compatibility level is 4 or lower, the whole link explorer category is
            // greyed out and its summary explains why.
            category.setEnabled(false);
            category.setSummary(R.string.feature_not_available_on_this_device);
        }

        findPreference("other_externalStorage").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Turning external storage on is rejected when the app's external files path is a
                // regular file. Returning false keeps the old value. Turning it off is always
                // accepted.
                if ((Boolean) newValue && getExternalFilesDir(null).isFile()) {
                    Toast.makeText(UberSocialSettings20.this, R.string.alert_sdcard_data_file_exists, Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }
        });

        List<TwitterList> lists;
        defaultListForStartup = (ListPreference) findPreference("default_list_for_startup");
        if (defaultListForStartup != null) {
            // Each subscribed list shows as "owner@name" and stores its URI. For example, owner
            // "ann" and list "news" show as "ann@news".
            lists = application.getCachedApi().DBgetSubscribedTwitterLists();
            ArrayList<CharSequence> entries = new ArrayList<CharSequence>();
            ArrayList<CharSequence> entryValues = new ArrayList<CharSequence>();

            for (TwitterList list : lists) {
                entries.add(list.getListowner() + "@" + list.getListname());
                entryValues.add(list.getUri());
            }

            // With no subscribed lists, both the list picker and the enable-on-startup switch are
            // disabled, and each shows the no-lists message.
            if (entries.size() == 0) {
                defaultListForStartup.setSummary(R.string.dialogtitle_selectlist_no_lists);
                defaultListForStartup.setEnabled(false);
                findPreference("enable_list_on_startup").setEnabled(false);
                findPreference("enable_list_on_startup").setSummary(R.string.dialogtitle_selectlist_no_lists);
            }

            defaultListForStartup.setEntries(TwitterApiPlus.arrayList2charsequence(entries));
            defaultListForStartup.setEntryValues(TwitterApiPlus.arrayList2charsequence(entryValues));
            // The summary shows the stored URI only when lists exist. Otherwise the no-lists
            // message set above is kept.
            if (entries.size() > 0) defaultListForStartup.setSummary(defaultListForStartup.getValue());
            defaultListForStartup.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    // The summary follows the newly chosen URI. Returning true stores it.
                    preference.setSummary((CharSequence) value);
                    return true;
                }
            });
        }

        urlShortenerProvider = (ListPreference) findPreference("urlshortener_provider");

        // Each key in this array gets a listener that may log an analytics event and then always
        // offers a restart. Keys not found on the screen are skipped.
        String[] preferenceSwitches = new String[]{"isShowOwnTweetsInverted", "enableRealNames",
                "high_res_avatars", "show_timestamp", "ui_fontsize", "use_italic_style",
                "use_bold_style", "ui_singleview_fontsize", "singleview_use_italic_style", "singleview_use_bold_style",
                "pref_light_menu_mode", "is_avatars_disabled", "pref_dealbox_enable", "disable_swipe_gesture", "buttonset", "tweet_layout",
                "pref_pulltorefresh", "merge_direct_messages_into_hometimeline", "invert_context_click",
                "unread_options", "unread_clearing_options", "color_tweets_in_timeline"};

        for (String preferenceSwitch : preferenceSwitches) {
            Preference pref = findPreference(preferenceSwitch);
            if (pref != null) {
                pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Checkbox keys are cast to Boolean and logged as "Yes" or "No". The two
                        // font size keys are cast to String. Other keys only reach the restart
                        // prompt.
                        if (preference.hasKey()) {
                            switch (preference.getKey()) {
                                case "invert_context_click":
                                    AnalyticsHelper.trackEvent("configuration", AnalyticsHelper.asMap("menu_on_touch", (((Boolean) newValue).booleanValue()) ? "Yes" : "No"));
                                    break;
                                case "singleview_use_bold_style":
                                    AnalyticsHelper.trackEvent("configuration", AnalyticsHelper.asMap("bold_Detailview", (((Boolean) newValue).booleanValue()) ? "Yes" : "No"));
                                    break;
                                case "singleview_use_italic_style":
                                    AnalyticsHelper.trackEvent("configuration", AnalyticsHelper.asMap("italic_Detailview", (((Boolean) newValue).booleanValue()) ? "Yes" : "No"));
                                    break;
                                case "use_bold_style":
                                    AnalyticsHelper.trackEvent("configuration", AnalyticsHelper.asMap("bold", (((Boolean) newValue).booleanValue()) ? "Yes" : "No"));
                                    break;
                                case "use_italic_style":
                                    AnalyticsHelper.trackEvent("configuration", AnalyticsHelper.asMap("italic", (((Boolean) newValue).booleanValue()) ? "Yes" : "No"));
                                    break;
                                case "ui_fontsize":
                                    AnalyticsHelper.trackEvent("configuration", AnalyticsHelper.asMap("font_size", (String) newValue));
                                    break;
                                case "ui_singleview_fontsize":
                                    AnalyticsHelper.trackEvent("configuration", AnalyticsHelper.asMap("font_size_Detailview", (String) newValue));
                                    break;
                            }
                        }
                        // Returning true stores the new value even if the user cancels the restart
                        // dialog.
                        showRestartDialog();
                        return true;
                    }
                });
            }
        }

        defaultPostToFacebook = (CheckBoxPreference) findPreference("default_post_to_facebook");
        // Returning true stores the checkbox state at once. If the FbUtil flow is cancelled or
        // fails, the box is unchecked afterwards. A login result is passed on to
        // onSessionStateChange.
        defaultPostToFacebook.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                FbUtil.handleFacebookEnable(UberSocialSettings20.this, callbackManager, new FbUtil.FbLoginListener() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onCancel() {
                        defaultPostToFacebook.setChecked(false);
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        defaultPostToFacebook.setChecked(false);
                    }

                    @Override
                    public void onLogin(LoginResult loginResult) {
                        onSessionStateChange(AccessToken.getCurrentAccessToken(), null);
                    }
                });
                return true;
            }
        });

        rateLimitsScreen = (PreferenceScreen) findPreference("rate_limits");

        LoadRatesTask rateLimitsLoader = (new LoadRatesTask());
        // Rate limit rows appear asynchronously, after the background fetch completes.
        rateLimitsLoader.execute(rateLimitsScreen);

        application.getPrefs();
        // Set up a listener whenever a key changes
        listener = new OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if ("enable_background_notifications".equals(key)) {
                    initNotificationSettings();
                }
            }
        };

        PreferenceScreen themeSelector = (PreferenceScreen) findPreference("themeselectorscreen");

        themeSelector.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Intent themeSelectIntent = new Intent(UberSocialSettings20.this, ThemeSelectorActivity.class);
                // Started for a result so that onActivityResult can close this screen after a
                // theme is applied.
                startActivityForResult(themeSelectIntent, 23213);

                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops token tracking so the tracker no longer calls back into a destroyed activity.
        accessTokenTracker.stopTracking();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregister the preference change listener
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister call in onPause.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
        //reset video provider to the default value if it's twitvidcom, posterous or twitvidio
        ListPreference videoProviderPref = (ListPreference) findPreference("video_provider");
        if (videoProviderPref != null) {
            // A stored value of twitvidcom, posterous or twitvidio, compared ignoring case, is
            // replaced by the first entry of video_provider_values. For example, "Posterous"
            // becomes that first value.
            if (videoProviderPref.getValue().equalsIgnoreCase("twitvidcom") || videoProviderPref.getValue().equalsIgnoreCase("posterous") || videoProviderPref.getValue().equalsIgnoreCase("twitvidio")) {

                videoProviderPref.setValue(getResources().getStringArray(R.array.video_provider_values)[0]);



            }
        }

        // Recomputed on every resume, because the controlling settings may have changed on other
        // screens.
        initNotificationSettings();
        // Checks the current Facebook token each time the screen returns.
        onSessionStateChange(AccessToken.getCurrentAccessToken(), null);
    }

    /**
     * The positive button broadcasts the theme-loaded action, finishes this activity, broadcasts
     * an exit to the tabs, and then ends the process with System.exit(0). The negative button does
     * nothing, so the changed value stays stored until the next start.
     */
    public void showRestartDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).setIcon(R.drawable.appicon_ut).setTitle(R.string.info_change_restart_needed_title)
                .setMessage(R.string.info_change_restart_needed).setPositiveButton(R.string.info_change_restart_restart_now, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent broadcast = new Intent(GalvibexClient.UBERSOCIAL_BROADCAST_NEWTHEMELOADED);
                        sendBroadcast(broadcast);

                        finish();
                        //hack the tabs to close as well
                        Intent tabIntent = new Intent("Twidroyd.Tabswitch");
                        tabIntent.putExtra("Action", "exit");
                        sendBroadcast(tabIntent);

                        // Ending the process makes the next launch start from the saved
                        // preferences.
                        System.exit(0);
                    }
                }).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //nothing
                    }
                }).create();
        alertDialog.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Computes whether a token exists and has not expired. The result is only logged. The
     * exception argument is not read.
     */
    private void onSessionStateChange(AccessToken accessToken, Exception exception) {
        // In the simple case, we just check the current state of the session.
        boolean enableButtons = (accessToken != null) && !accessToken.isExpired();
        UCLogger.i(TAG, "closed: " + !enableButtons);
    }

    //facebook related stuff
    static CallbackManager getCallbackManager(UberSocialSettings20 settings20) {
        // Gives package code access to the private callback manager, for example to forward login
        // results.
        return settings20.callbackManager;
    }

    static void refreshNotificationSettings(UberSocialSettings20 settings20) {
        // Lets package code recompute the notification checkboxes without calling the private
        // method.
        settings20.initNotificationSettings();
    }

    static void notifySessionStateChange(UberSocialSettings20 settings20, AccessToken currentAccessToken, Exception e) {
        // Forwards to the private session handler, which only logs whether the token is usable.
        settings20.onSessionStateChange(currentAccessToken, e);
    }




}
