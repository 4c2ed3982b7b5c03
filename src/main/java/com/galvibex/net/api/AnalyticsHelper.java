/*
 * Sends app analytics to two backends: static methods log Flurry events and sessions, and instance
 * methods log named Firebase Analytics events with Bundle parameters. Every Flurry method returns
 * early when data collection is disabled or the user is marked as from the EU, while the Firebase
 * trackers check only the EU flag. The preferences object is read once at class load, and the
 * Firebase handle is created only by init on the singleton. Static helpers build JSON objects or
 * maps from alternating key and value arguments for event parameters.
 */
package com.galvibex.net.api;

import android.content.Context;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galvibex.UberSocialApplication;
import com.galvibex.GalvibexCustomization;
import com.galvibex.helper.UberSocialPreferences;
import com.solronex.net.HttpTransport;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsHelper {

  private static AnalyticsHelper instance;

  /**
   * Fetched once at class load from the application and shared by every gate below.
   */
  private static final UberSocialPreferences prefs = UberSocialApplication.getApp().getPrefs();

  /**
   * Stays null until init runs with data collection enabled and the user not from the EU.
   */
  private FirebaseAnalytics mFirebaseAnalytics = null;

  private AnalyticsHelper() {

  }

  /**
   * Synchronized so concurrent first calls create a single instance.
   */
  public static synchronized AnalyticsHelper getInstance() {
    if (instance == null) {
      instance = new AnalyticsHelper();
    }

    return instance;
  }

  /**
   * Create JSON object from parameters to it. Duplicate arguments are overwritten. Provide keys as
   * names and value as values. E.g. for keys "one" and "two" and values one and two: asJSON("one",
   * "1", "two", "2") To prevent making mistakes, it's better to define keys as constants, e.g.:
   * private static final String ONE = "one"; ... asJSON(ONE, "1")...
   *
   * @param paramsToPassToEvent parameters for JSON, in "key" "value" sequence
   * @return JSONObject with parameters from paramsToPassToEvent.
   */
  public static JSONObject asJSON(Object... paramsToPassToEvent) {
    JSONObject params = new JSONObject();
    // Steps two at a time, reading a key at i and its value at i + 1; an odd argument count
    // reaches past the array end and throws.
    for (int i = 0; i < paramsToPassToEvent.length; i += 2) {
      // A pair is dropped whole when either its key or its value is null.
      if (paramsToPassToEvent[i + 1] == null ||
          paramsToPassToEvent[i] == null) {
        continue;
      }
      try {
        // Both sides are stored as strings, so asJSON("count", 3, "tag", null) gives
        // {"count":"3"}.
        params.put(paramsToPassToEvent[i].toString(),
            paramsToPassToEvent[i + 1].toString());
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return params;
  }

  /**
   * Unlike asJSON, values are put as they are, not converted to strings; keys must be strings, as
   * the loop casts each one.
   */
  public static JSONObject hashAsJSON(Map extras) {
    JSONObject params = new JSONObject();
    for (String key : (Set<String>) extras.keySet()) {
      try {
        // A JSONException on one entry is printed and the loop moves on to the rest.
        params.put(key, extras.get(key));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return params;
  }

  /**
   * Create Map from parameters to it. Duplicate arguments are overwritten.
   *
   * @param params parameters to pass to event, in "key" "value" sequence
   * @return Map with parameters.
   */
  public static Map<String, String> asMap(Object... params) {
    // Sized for the number of pairs; a later pair with the same key replaces an earlier one, so
    // asMap("a", "1", "a", "2") gives {a=2}.
    HashMap<String, String> result = new HashMap<String, String>(params.length / 2);
    for (int i = 0; i < params.length; i += 2) {
      if (params[i + 1] == null ||
          params[i] == null) {
        continue;
      }
      result.put(params[i].toString(), params[i + 1].toString());
    }
    return result;
  }

  /**
   * Builds the Flurry agent with its app key, logging off and uncaught exception capture on, then
   * creates the Firebase handle; both steps are skipped when the gate fails.
   */
  public void init(Context context) {

    if (!prefs.getDataCollectionEnabled() || prefs.isUserFromEU()) {
      return;
    }

    new FlurryAgent.Builder().withLogEnabled(false).withCaptureUncaughtExceptions(true)
        .build(context, GalvibexCustomization.FLURRY_APP_KEY);
    mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

  }

  /**
   * x is passed as the app key to the Flurry builder only when the first start attempt fails.
   */
  public static void startSession(Context context, String x) {


    if (!prefs.getDataCollectionEnabled() || prefs.isUserFromEU()) {
      return;
    }


    FlurryAgent.setReportLocation(false);

    // If starting throws IllegalStateException, the agent is built with key x and the start is
    // tried once more; a second failure propagates to the caller.
    try {
      FlurryAgent.onStartSession(context);
    } catch (IllegalStateException e) {
      new FlurryAgent.Builder().build(context, x);
      FlurryAgent.onStartSession(context);
    }
  }

  public static void endSession(Context context) {


    if (!prefs.getDataCollectionEnabled() || prefs.isUserFromEU()) {
      return;
    }

    // Any exception from ending the session is caught and ignored.
    try {
      FlurryAgent.onEndSession(context);
    } catch (Exception e) {

    }
  }

  /**
   * Same steps as trackPageView: clear the user id, then log the name as an event with no
   * parameters.
   */
  public static void onPageView(String name) {


    if (!prefs.getDataCollectionEnabled() || prefs.isUserFromEU()) {
      return;
    }

    clearUserId();
    FlurryAgent.logEvent(name);
  }


  /**
   * Track page view
   *
   * @param page page to be navigated to
   */
  public static void trackPageView(String page) {

    if (!prefs.getDataCollectionEnabled() || prefs.isUserFromEU()) {
      return;
    }

    clearUserId();
    FlurryAgent.logEvent(page);
  }


  /**
   * Track event
   *
   * @param name         event name
   * @param eventDetails additional event details names and their values - entries should be of
   *                     format "detail" "value"
   */
  public static void trackEvent(String name, Map<String, String> eventDetails) {

    if (!prefs.getDataCollectionEnabled() || prefs.isUserFromEU()) {
      return;
    }

    clearUserId();

    // eventDetails goes to Flurry as given; asMap above builds such a map.
    FlurryAgent.logEvent(name, eventDetails);
  }

  public static void trackEvent(String category, String action) {

    if (!prefs.getDataCollectionEnabled() || prefs.isUserFromEU()) {
      return;
    }

    clearUserId();

    // Event name is category and action joined by a slash, e.g. "compose" and "send" give
    // "compose/send".
    FlurryAgent.logEvent(category + "/" + action);
  }


  public static void trackEvent(String category, String action, String value) {

    if (!prefs.getDataCollectionEnabled() || prefs.isUserFromEU()) {
      return;
    }

    clearUserId();
    // Same name as the two-argument form, plus one parameter under the key "value".
    FlurryAgent.logEvent(category + "/" + action, HttpTransport.asMap("value", value));
  }


  public static void trackEvent(String category, String action, String value, String value2) {

    if (!prefs.getDataCollectionEnabled() || prefs.isUserFromEU()) {
      return;
    }

    clearUserId();
    // Two parameters, under "value1" and "value2".
    FlurryAgent.logEvent(category + "/" + action, HttpTransport.asMap("value1", value, "value2", value2));
  }

  /**
   * Sets the Flurry user id to null; each Flurry event method calls it before logging so no user
   * id is attached.
   */
  protected static void clearUserId() {
    FlurryAgent.setUserId(null);
  }


  /**
   * Like every Firebase tracker below, gates only on the EU flag, not on data collection, and
   * calls mFirebaseAnalytics directly, so init has to have created it first.
   */
  public void trackLicenseCheck(String license) {

    if (prefs.isUserFromEU()) {
      return;
    }

    Bundle bundle = new Bundle();
    bundle.putString("license", license);
    // Event names here match the strings in AnalyticsEvents, e.g. "license_check" for
    // LICENSE_CHECK.
    this.mFirebaseAnalytics.logEvent("license_check", bundle);
  }

  public void trackLogIn() {

    if (prefs.isUserFromEU()) {
      return;
    }

    Bundle bundle = new Bundle();
    bundle.putString("method", "oauth");
    this.mFirebaseAnalytics.logEvent("login", bundle);
  }

  public void trackPermission(String permission, String action) {

    if (prefs.isUserFromEU()) {
      return;
    }

    Bundle bundle = new Bundle();
    bundle.putString("permission", permission);
    bundle.putString("action", action);
    this.mFirebaseAnalytics.logEvent("permission", bundle);
  }

  public void trackRateLimit(int resetTime, String area) {

    if (prefs.isUserFromEU()) {
      return;
    }

    Bundle bundle = new Bundle();
    bundle.putString("area", area);
    // reset_time is stored as an int and area as a string.
    bundle.putInt("reset_time", resetTime);
    this.mFirebaseAnalytics.logEvent("ratelimit_reached", bundle);
  }

  /**
   * Events with no details, such as this one, still pass an empty Bundle.
   */
  public void trackSplash() {

    if (prefs.isUserFromEU()) {
      return;
    }

    Bundle bundle = new Bundle();
    this.mFirebaseAnalytics.logEvent("splash_screen_shown", bundle);
  }

  public void trackAccountAdded(int count) {

    if (prefs.isUserFromEU()) {
      return;
    }

    Bundle bundle = new Bundle();
    bundle.putInt("count", count);
    this.mFirebaseAnalytics.logEvent("account_added", bundle);
  }

  public void trackAddPhotoClicked(String source) {

    if (prefs.isUserFromEU()) {
      return;
    }

    Bundle bundle = new Bundle();
    bundle.putString("source", source);
    this.mFirebaseAnalytics.logEvent("add_photo", bundle);
  }

  public void trackBlockUser() {

    if (prefs.isUserFromEU()) {
      return;
    }
    Bundle bundle = new Bundle();
    this.mFirebaseAnalytics.logEvent("block_user", bundle);
  }

  public void trackBufferActive(boolean bufferActive) {

    if (prefs.isUserFromEU()) {
      return;
    }

    Bundle bundle = new Bundle();
    bundle.putBoolean("buffer_active", bufferActive);
    this.mFirebaseAnalytics.logEvent("buffer_active", bundle);
  }

  public void trackBufferLogin(String source) {

    if (prefs.isUserFromEU()) {
      return;
    }

    Bundle bundle = new Bundle();
    bundle.putString("source", source);
    this.mFirebaseAnalytics.logEvent("buffer_login", bundle);
  }

  /**
   * Each flag is a separate boolean parameter, so one event reports picture, link and retweet
   * together.
   */
  public void trackBufferPost(boolean hasPicture, boolean hasLink, boolean isRetweet) {

    if (prefs.isUserFromEU()) {
      return;
    }

    Bundle bundle = new Bundle();
    bundle.putBoolean("has_picture", hasPicture);
    bundle.putBoolean("has_link", hasLink);
    bundle.putBoolean("is_retweet", isRetweet);
    this.mFirebaseAnalytics.logEvent("buffer_post", bundle);
  }

  public void trackBufferTip(boolean details, boolean close) {

    if (prefs.isUserFromEU()) {
      return;
    }

    Bundle bundle = new Bundle();
    bundle.putBoolean("details", details);
    bundle.putBoolean("close", close);
    this.mFirebaseAnalytics.logEvent("buffer_tip", bundle);
  }

  public void trackDMSent(String origin) {

    if (prefs.isUserFromEU()) {
      return;
    }

    Bundle bundle = new Bundle();
    bundle.putString("origin", origin);
    this.mFirebaseAnalytics.logEvent("dm_sent", bundle);
  }

  public void trackFollowUbersocial(boolean isFollowing) {

    if (prefs.isUserFromEU()) {
      return;
    }

    Bundle bundle = new Bundle();
    bundle.putBoolean("is_following", isFollowing);
    this.mFirebaseAnalytics.logEvent("follow_ubersocial", bundle);
  }

  public void trackTakePhotoClicked(String source) {

    if (prefs.isUserFromEU()) {
      return;
    }

    Bundle bundle = new Bundle();
    bundle.putString("source", source);
    this.mFirebaseAnalytics.logEvent("take_photo", bundle);
  }

  public void trackTweetLocation() {

    if (prefs.isUserFromEU()) {
      return;
    }

    Bundle bundle = new Bundle();
    this.mFirebaseAnalytics.logEvent("tweet_location", bundle);
  }

  public void trackTweetSent(String origin) {

    if (prefs.isUserFromEU()) {
      return;
    }

    Bundle bundle = new Bundle();
    bundle.putString("origin", origin);
    this.mFirebaseAnalytics.logEvent("tweet_sent", bundle);
  }

  public void trackUnBlockUser() {

    if (prefs.isUserFromEU()) {
      return;
    }

    Bundle bundle = new Bundle();
    this.mFirebaseAnalytics.logEvent("unblock_user", bundle);
  }


  /**
   * Each constant before MUTE matches the literal event name one tracker above passes to Firebase,
   * so the two must change together.
   */
  public static class AnalyticsEvents {

    public static final String ADD_PHOTO = "add_photo";
    public static final String TAKE_PHOTO = "take_photo";
    public static final String ACCOUNT_ADDED = "account_added";
    public static final String SPLASH = "splash_screen_shown";
    public static final String BLOCK_USER = "block_user";
    public static final String UNBLOCK_USER = "unblock_user";
    public static final String LICENSE_CHECK = "license_check";
    public static final String LOGIN = "login";
    public static final String PERMISSION = "permission";
    public static final String RATELIMIT_REACHED = "ratelimit_reached";
    public static final String BUFFER_ACTIVE = "buffer_active";
    public static final String BUFFER_LOGIN = "buffer_login";
    public static final String BUFFER_POST = "buffer_post";
    public static final String BUFFER_TIP = "buffer_tip";
    public static final String DM_SENT = "dm_sent";
    public static final String FOLLOW_UBERSOCIAL = "follow_ubersocial";
    public static final String TWEET_LOCATION = "tweet_location";
    public static final String TWEET_SENT = "tweet_sent";

    public static final String MUTE = "mute";
    public static final String UNMUTE = "unmute";

  }
}
