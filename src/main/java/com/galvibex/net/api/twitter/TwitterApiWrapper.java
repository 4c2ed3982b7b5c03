/*
 * Wraps the Twitter REST API for the client: each public method builds a parameter map, signs the
 * request with OAuth from the consumer keys and the current account's token, sends it over
 * HttpURLConnection and turns the JSON reply into model objects or a TwitterException with a
 * numeric reason. Reads go through twitterGet, which adds include_entities, calls
 * signedHttpGetString and retries once after 400 ms; writes go through apiPost, twitterPost,
 * signedHttpPost and signedDirectMessageHttpPost, with one retry on a nonce error. The static
 * account, RATE_LIMITS, current_cursor and the server clock offset are shared by every instance,
 * so setAccount must have run before any call that builds a URL from getTWITTER_HOSTNAME. Rate
 * limits are learned from response headers and checked before each signed GET. The Date header of
 * each GET response sets the clock offset, which corrects the OAuth timestamps of later requests.
 */
package com.galvibex.net.api.twitter;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.helper.DMPrefsHelper;
import com.galvibex.helper.dmcache.DirectMessageCacheManager;
import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.model.twitter.SavedSearch;
import com.galvibex.model.twitter.Slug;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.model.twitter.TwitterList;
import com.galvibex.model.twitter.User;
import com.galvibex.net.ImageCache2;
import com.galvibex.net.api.AnalyticsHelper;
import com.galvibex.image.PhotoProvider;
import com.galvibex.ui.StringUrlSpan;
import com.solronex.helper.UCLogger;
import com.solronex.helper.util.SimpleMD5;
import com.solronex.model.twitter.FriendshipLookupStatus;
import com.solronex.model.twitter.FriendshipStatus;
import com.solronex.model.twitter.TrendingLocation;
import com.solronex.model.twitter.TwitterMediaConfiguration;
import com.solronex.net.ConnectionBuilder;
import com.solronex.net.HttpParameter;
import com.solronex.net.HttpTransport;
import com.solronex.net.MultipartBuilder;
import com.solronex.net.ProgressListener;
import com.solronex.net.api.twitter.TwitterException;
import com.solronex.net.oauth.OAuthKeys;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.SSLException;

import oauth.signpost.AbstractOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.conn.ssl.AbstractVerifier;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a wrapper around the Twitter API. Requests are signed with OAuth
 * and sent over the generic <code>HttpTransport</code>, so that a consistent
 * API for the client remains.
 */
public final class TwitterApiWrapper extends HttpTransport {

    public static final int TWITTER_OPERATION_TIMEOUT = 12000;
    private static final String HTTP_USER_AGENT_HEADER = "Agent";
    private static final String HTTP_USER_AGENT_VALUE = "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 2.0.50727)";
    private static final String TAG_API = "RATE_LIMITED_API_CALLS";
    private static final int connectTimeOutMilliSecs = 50000;
    public final static boolean ENABLE_DEBUG = false;
    private final static int timeOutMilliSecs = 50000;
    private static boolean enableCookies = false;

    /**
     * 12 × 60 × 60 × 1000 = 43,200,000 ms.
     */
    public final static long CHANNELS_CACHE_EXPIRE = 12 * 60 * 60 * 1000; //12h

    /**
     * Parses the HTTP Date header after parseServerTimeStamp has turned its GMT or UTC suffix into
     * +0000 so that the Z pattern accepts it; Locale.ENGLISH keeps the day and month names
     * parseable whatever the device locale is.
     */
    static final SimpleDateFormat httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

    private String name;
    private String password;
    private boolean enableSSL;
    private boolean use_oauth;
    public final static String DEFAULT_PROFILE_BANNER_URL = "https://pbs.twimg.com/profile_banners/783214/1347405327/600x200";

    /**
     * Keyed by the API call name, which is the URL part between "1.1" and ".json", for example
     * "/statuses/home_timeline". Filled by extractRateLimitFromResponse and getRateLimits, read by
     * checkRateLimit; being static, the entries are shared by all accounts and instances.
     */
    public static Map<String, RateLimit> RATE_LIMITS = new HashMap<String, RateLimit>();
    /**
     * Server time in epoch milliseconds from the last parsed Date header, -1 until one has been
     * parsed.
     */
    public static long server_time_stamp = -1;
    /**
     * Server clock minus device clock in milliseconds; it is added to the device clock for OAuth
     * timestamps and subtracted from server reset times to get device-clock times.
     */
    public static long server_timestamp_difference = 0;
    public static long server_rate_limit = -1;
    public static long server_rate_max = -1;
    public static long server_rate_reset = -1;
    /**
     * 5 × 60 × 1000 = 300,000 ms.
     */
    public static final long MAX_TWITTER_TIME_OFFSET_ACCURACY = 300000;//5 min
    /**
     * Replaced by setAccount with the scheme plus the account's API URL; every endpoint built from
     * getTWITTER_HOSTNAME depends on that call having happened first.
     */
    private String TWITTER_HOSTNAME = "http://twitter.com";
    public final static int CACHE_TIMEOUT_TRENDS = 10 * 60 * 1000; // 10 minutes
    public final static int CACHE_TIMEOUT_LISTS = CACHE_TIMEOUT_TRENDS;
    /**
     * 10 × 10 × 60 × 1000 = 6,000,000 ms, which is the literal maxage getLocationsForTrends passes
     * to apiGetCachable.
     */
    public final static int CACHE_TIMEOUT_TREND_LOCATIONS = 10 * 10 * 60 * 1000; // 100 minutes
    public final static String DEFAULT_CHARSET = "utf-8";
    public final static String EMPTYSTRING = "";
    public final static String NULLSTRING = "null";
    public final static String LOG_DM_TAG = "===>DM";
    private long lastCallTime = 0;
    private long retryDelayMillis = 3000; // 3 seconds
    /**
     * Cursor shared by all instances; -1 asks for the first page. getMultipleUsers stores
     * User.getCursor() here, resetCursor puts -1 back, and the ids lookups report it as their next
     * cursor.
     */
    private static long current_cursor = -1;
    /**
     * The account, the api wrapper last operated with
     */
    public static TwitterAccount account = new TwitterAccount();
    /**
     * OAuth authentication keys
     */
    private OAuthKeys oAuthKeys;

    final boolean verifyCertificates;

    final boolean allowCookies;

    public String static_referer = null;
    /**
     * Create a new API wrapper for the given <code>TwitterAccount</code>
     *
     * @param account
     * @param oAuthKeys
     */
    public TwitterApiWrapper(final TwitterAccount account, final OAuthKeys oAuthKeys, boolean verify, boolean allowCookies) {
        super();
        verifyCertificates = verify;
        this.allowCookies = allowCookies;
        // setAccount runs before oAuthKeys is assigned; it only touches the name, password,
        // hostname and the static account, so it needs no keys. Creating a wrapper replaces the
        // account every other instance sees as well.
        setAccount(account);
        this.oAuthKeys = oAuthKeys;
    }


    private String apiDelete(String call, long id) {
        // The id travels in the query string because a DELETE here carries no body.
        String url = call + "?id=" + id;
        // With delete set, signedHttpGetString sends an HTTP DELETE and returns "ok" for a 204
        // reply and "not" for any other status, never the body.
        return signedHttpGetString(account, url, null, true);
    }

    private String apiPost(String path, boolean auth, Map<String, String> params) {
        // twitterPost does not pass auth or the given keys on; signing always uses this instance's
        // oAuthKeys and the static account.
        String result = twitterPost(path, auth, params, null, oAuthKeys);
        // A nonce rejection usually means a request with the same nonce or timestamp was already
        // seen, so one more post with the same parameters gets a fresh nonce; the second result is
        // returned whatever it contains.
        if (result != null && result.contains("error\":\"Invalid / used nonce")) {
            UCLogger.i("Twitter", "Invalid / used nonce - retry");
            try {
                Thread.sleep(400);
            } catch (InterruptedException e) {
                UCLogger.i("Twitter", "Thread sleep for connection retry interrupted");
            }
            return twitterPost(path, auth, params, null, oAuthKeys);
        } else {
            return result;
        }
    }

    private void checkRateLimit(String url) throws IOException {
        // the api call name is the part between "1.1" and ".json"
        if (url != null && url.contains("1.1")) {
            String apiCall = url.substring(url.indexOf("1.1") + 3, url.indexOf(".json"));
            if (RATE_LIMITS.containsKey(apiCall)) {
                UCLogger.d(TAG_API, "checking api limit for " + apiCall);
                RateLimit rateLimit = RATE_LIMITS.get(apiCall);
                UCLogger.d(TAG_API, "Current limit is " + rateLimit.limit);
                long now = System.currentTimeMillis();
                // When the last recorded call is more than 2 × 60 × 1000 = 120,000 ms ago, the
                // call is let through and the timestamp refreshed, even if the stored limit is
                // zero. Entries from getRateLimits start with lastCall 0, so their first check
                // always passes this way.
                if (now - rateLimit.getLastCall() > 2 * 60 * 1000 /*millis forced retry interval*/) {
                    UCLogger.e("Twitter", "Forced retry intrval exceeded for " + apiCall);
                    rateLimit.lastCall = now;
                    return;
                }
                // Blocks only while no calls remain and the reset time, already in device-clock
                // milliseconds, still lies ahead; once resetTime has passed the stale entry no
                // longer blocks.
                if (rateLimit.limit <= 0 && now < rateLimit.resetTime) {
                    int minutes_left = (int) ((rateLimit.resetTime - System.currentTimeMillis()) / (1000 * 60));
                    // Buckets the wait for analytics: up to 1 minute gives 1, 2 to 5 give 5, 6 to
                    // 10 give 10, above 10 gives 15. Example: resetTime 7.5 minutes away gives
                    // minutes_left 7 and reset_time 10.
                    int reset_time = minutes_left > 1 ? (minutes_left > 5 ? (minutes_left > 10 ? 15 : 10) : 5) : 1;
                    AnalyticsHelper.trackEvent("Ratelimit", AnalyticsHelper.asMap("reset_time", reset_time, "area", apiCall));
                    UCLogger.e("Twitter", "Rate limit detected for " + apiCall);
                    // Reason 2 marks a rate limit; twitterGet, signedHttpGetString and the POST
                    // helpers rethrow reason 2 unchanged, so the caller sees this message without
                    // any network request having been made.
                    throw new TwitterException(getRateLimitMessage(apiCall, rateLimit), 2);
                }
            }
        }
    }

    private void extractRateLimitFromResponse(HttpURLConnection connection, String url) throws IOException {

        String apiCall = null;
        // Header lookup in getHeaderFields is case sensitive here; when the header is absent
        // apiCall stays null and no entry is written.
        if (connection.getHeaderFields().containsKey("X-Rate-Limit-Remaining")) {
            try {

                // Same name extraction as checkRateLimit, so the stored key matches the key the
                // next check looks up.
                apiCall = url.substring(url.indexOf("1.1") + 3, url.indexOf(".json"));
                // The reset header is in epoch seconds on the server clock; × 1000 gives
                // milliseconds and subtracting server_timestamp_difference moves it to the device
                // clock. Example: reset 1,000 s and a server 2,000 ms ahead store 998,000 ms.
                // lastCall is now, which restarts the forced-retry window.
                RATE_LIMITS.put(apiCall, new RateLimit(Integer.parseInt(connection.getHeaderField("X-Rate-Limit-Remaining")), Long.parseLong(connection.getHeaderField("X-Rate-Limit-Reset")) * 1000
                        - server_timestamp_difference, apiCall, System.currentTimeMillis()));
            } catch (Exception e) {
                UCLogger.e("Twitter", "Can't get rate limit for " + url, e);
            }
        }
        // A 429 is turned into a reason 2 exception whether or not the rate headers were present;
        // with apiCall null getRateLimitMessage falls back to the general text.
        if (connection.getResponseCode() == 429) // too many requests
        {
            RateLimit limit = null;
            if (RATE_LIMITS.containsKey(apiCall))
            {
                limit = RATE_LIMITS.get(apiCall);
            }
            throw new TwitterException(getRateLimitMessage(apiCall, limit), 2);
        }
    }

    private String filterReplyText(String sourceText, List<String> previousMentions) {
        String finalText = sourceText;
        if (sourceText != null) {
            if (previousMentions != null && !previousMentions.isEmpty()) {
                // Only leading words count: the loop stops at the first word that is not a
                // mention, so handles later in the text are never checked.
                String[] words = sourceText.trim().split("\\s+");
                if (words != null) {
                    for (String word : words) {
                        if (word.startsWith("@")) {
                            if (previousMentions.contains(word)) {
                                // String.replace removes every occurrence of the handle in the
                                // text. Example: "@a @b hi" with previous mentions [@a] becomes "
                                // @b hi" and is then trimmed to "@b hi". Matching is exact, so
                                // "@A" or "@a," are kept.
                                finalText = finalText.replace(word, "");
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
        }
        // A null source text comes back as null; otherwise the result is trimmed, which also drops
        // the space left by a removed handle.
        return finalText != null ? finalText.trim() : finalText;
    }

    private SearchResult getConversation(String url, long parentTweetId) {
        // Signed GET with the current account without twitterGet's retry; a null body gives a null
        // result instead of an empty one.
        String c = signedHttpGetString(url, null);
        return c != null ? Tweet.getSearchResults(c) : null;
    }

    public static long getCorrectedCurrentTimestamp() {
        UCLogger.i("Twitter", "Server Timestamp: " + server_time_stamp + "Timestamp Before Correction: " + System.currentTimeMillis() + " After Correction: " +
                (System.currentTimeMillis() + server_timestamp_difference) + "Diff int:" + server_timestamp_difference);
        // Result is in seconds, as OAuth timestamps require. Example: device clock 1,000,000 ms
        // and a server 5,000 ms ahead give 1,005.
        return (System.currentTimeMillis() + server_timestamp_difference) / 1000;
    }

    private TwitterException getException(JSONObject j, int tc_code) throws JSONException {
        // The numeric reason is chosen by the caller from the Twitter error code; the message is
        // empty when the error object has no "message".
        String errorMessage = j.has("message") ? j.getString("message") : "";
        return new TwitterException(errorMessage, tc_code);
    }

    /**
     * Returns fresh and up-to-date list of dms, rather than the skipped ones
     *
     * @param maxId Max DM id to start with
     * @return List of fresh dms
     */
    private List<DirectMessage> getFreshDMs(long maxId) {
        // Starts without a cursor and at most 50 messages per page; paging stops once a page
        // reaches a message id below maxId or after the page cap in
        // getRecentDirectMessagesByCursor.
        UCLogger.d(LOG_DM_TAG, "getFreshDMs maxDmId = " + maxId);
        return getRecentDirectMessagesByCursor(maxId, asMap("count", 50));
    }

    private String getRateLimitAlternativeMessage(String apiCall) {
        if ( TextUtils.isEmpty(apiCall) ) return null;

        // Example: "/statuses/home_timeline" becomes "_statuses_home_timeline", so the looked-up
        // string resource is "apicall_statuses_home_timeline".
        String identifier = apiCall.toLowerCase().replaceAll("/", "_");
        Application application = UberSocialApplication.getApp();
        if ( application != null  ) {
            Resources r = application.getResources();
            if ( r != null ) {
                try {
                    // getIdentifier returns 0 for an unknown name, which leads to the null result;
                    // a found string is later used as a format with one %s for the time phrase.
                    int resId = r.getIdentifier("apicall" + identifier, "string", application.getPackageName());

                    // Resource ids are positive, so 0 means no call-specific text exists.
                    if ( resId > 0 ) {
                        return r.getString(resId);
                    }

                } catch (Exception e) {
                    UCLogger.printStackTrace(e);
                }
            }
        }

        return null;
    }

    private String getRateLimitMessage(String apiCall, RateLimit rateLimit) {
        String message = "Rate limit exceeded";
        String less_than_minute = "less than a minute";
        String minutes_left = "%s minutes";
        // The English defaults stay in place when no application or resources are available, so
        // this also works outside a running app.
        Application application = UberSocialApplication.getApp();

        if ( application != null  ) {
            Resources r = application.getResources();
            if ( r != null ) {
                try {
                    message = application.getResources().getString(R.string.rate_error_general);
                    less_than_minute = application.getResources().getString(R.string.time_less_than_minute);
                    minutes_left = application.getResources().getString(R.string.time_minutes_left);
                } catch (Exception e) {
                    UCLogger.printStackTrace(e);
                }
            }
        }

        // The call-specific text is used only when both the resource and a RateLimit entry exist;
        // otherwise the general message is returned.
        if ( !TextUtils.isEmpty(apiCall)) {
            String alt_message = getRateLimitAlternativeMessage(apiCall);
            if ( !TextUtils.isEmpty(alt_message) && rateLimit != null ) {
                // Integer division rounds down. Example: reset 150 s away gives 2 minutes and "2
                // minutes"; 90 s away gives 1 and the "less than a minute" text, as does a reset
                // time already past.
                long minutes = (rateLimit.resetTime - System.currentTimeMillis()) / 1000 / 60;
                message = minutes > 1 ? String.format(alt_message, String.format(minutes_left, minutes)) : String.format(alt_message, less_than_minute);
            }
        }
        return message;
    }

    /**
     * Returns array of messages recieved from twitter
     *
     * @param maxId Max dm id to received
     * @param args  Constant parameters
     * @return List of recieved dms
     */
    private List<DirectMessage> getRecentDirectMessagesByCursor(long maxId, Map<String, String> args) {
        // Shared by getFreshDMs and getSkippedDMs; the caller's args map is changed in place, its
        // "cursor" entry advancing page by page.
        UCLogger.d(LOG_DM_TAG, "getRecentDirectMessagesByCursor maxDmId = " + maxId);
        DirectMessage.DirectMessageResponse response;
        List<DirectMessage> pageItems;
        List<DirectMessage> all_dm = new ArrayList<DirectMessage>();
        int pageno = 1;
        // The account's own user id lets DirectMessage.getMessages tell sent from received
        // messages.
        long user_id = account.getUser_id();
        String nextCursor;

        do {
            UCLogger.d("===>DM", "============ getRecent ===== nextCursor: " + args.get("cursor") );
            // twitterDMGet passes omitEntities, so no include_entities parameter is added to the
            // events request.
            String obj = twitterDMGet(getTWITTER_HOSTNAME() + "/direct_messages/events/list.json", args, true);
            response = DirectMessage.getMessages(obj, user_id);
            nextCursor = response.getNextCursor();
            // The cursor of the next page is saved with maxId before the page is processed, so if
            // a later request throws, the preferences still point at where paging stopped and
            // getAllRecentDirectMessages resumes there next time.
            DMPrefsHelper.get().saveNextCursorInfo(nextCursor, maxId);
            UCLogger.d(LOG_DM_TAG, "Save nextCursor in prefs, nextCursor = " + nextCursor + ", maxDmId = " + maxId);
            pageItems = response.getMessages();
            UCLogger.d(LOG_DM_TAG, "Response messages: " + response);
        if (pageItems != null && !pageItems.isEmpty()) {
            UCLogger.i(LOG_DM_TAG, "pageItems_size = " + pageItems.size());

            for (int i = 0; i < pageItems.size(); i++) {
                UCLogger.i(LOG_DM_TAG, "PageItem#" + i + ": " + pageItems.get(i).getText());
            }

            UCLogger.i(LOG_DM_TAG, "new nextCursor = " + nextCursor);
            List<DirectMessage> newPageItems = new ArrayList<DirectMessage>();
            boolean isReallyNewDmInPage = false;

            // Every message of the page is kept; the flag only records whether the page reached
            // messages older than maxId, which ends the paging.
            for (DirectMessage dm : pageItems) {
                if (dm.getId() < maxId) {
                    isReallyNewDmInPage = true;
                }

                UCLogger.d(LOG_DM_TAG, "Add dm to newPageItems: " + dm);
                newPageItems.add(dm);
            }

            // First operation - set user info to DM.
            UCLogger.d(LOG_DM_TAG, "Fill newPageItems with user info");
            // The list returned with user data filled in is what goes into the result, not
            // newPageItems.
            List<DirectMessage> setupPageItems = DirectMessageCacheManager.getInstance().setupDirectMessageListByUser(newPageItems);

            // Second operation - add the page to all dms.
            UCLogger.d(LOG_DM_TAG, "Add newPageItems to result list");
            all_dm.addAll(setupPageItems);

            // Stop paging once a dm older than maxId was reached
            if (newPageItems.isEmpty() || isReallyNewDmInPage) {
                // Clearing the saved cursor (null, -1) tells getAllRecentDirectMessages that
                // nothing was skipped, so the next run starts fresh.
                DMPrefsHelper.get().saveNextCursorInfo(null, -1);
                UCLogger.d(LOG_DM_TAG, "Exit cycle. Received all new dms");
                break;
            }
        }
            UCLogger.d(LOG_DM_TAG, "Check nextCursor on absence. NextCursor = " + nextCursor);
            UCLogger.i(LOG_DM_TAG, "Check the loading of not more than 15 pages: pageno = " + pageno);
            // pageno starts at 1 and the loop stops when it reaches 15, so at most 14 pages are
            // fetched; if the cap ends the loop, the cursor saved above is still stored and the
            // rest is fetched as skipped messages next time.
            pageno++;
            UCLogger.d(LOG_DM_TAG, "Put cursor to vars to load new page: " + nextCursor);
            // An empty page does not stop the loop; only an empty or null next cursor or the page
            // cap does.
            args.put("cursor", nextCursor);
        } while (!TextUtils.isEmpty(args.get("cursor")) && pageno != 15);

        UCLogger.d(LOG_DM_TAG, "Page loading completed. Received new dms count: " + all_dm.size());
        // Output list of dms to log
        UCLogger.i(LOG_DM_TAG, "pages completed: all_dm_size = " + all_dm.size());
        for (int i = 0; i < all_dm.size(); i++) {
            UCLogger.i(LOG_DM_TAG, "MsgItem#" + i + ": " + all_dm.get(i).getText());
        }
        UCLogger.d(LOG_DM_TAG, "============ getRecent END =====");

        return all_dm;
    }

    private List<DirectMessage> getSkippedDMs(long maxDmId, String nextCursor) {
        // Resumes from the cursor saved by an earlier paging that did not finish; the maxDmId
        // stored with that cursor sets where it stops.
        UCLogger.d(LOG_DM_TAG, "getSkippedDMs maxDmId = " + maxDmId + ", nextCursor = " + nextCursor);
        return getRecentDirectMessagesByCursor(maxDmId, asMap("count", 50, "cursor", nextCursor));
    }

    public static User getUser(String name, List<User> users) {

        for (User user : users) {
            // Exact, case-sensitive match on screen name; name must not be null and the first
            // matching user is returned.
            if (name.equals(user.screenName)) {
                return user;
            }
        }
        return null;
    }

    private void outputDMs(List<DirectMessage> dirMsgs) {
        for(int i = 0; i < dirMsgs.size(); i++) {
            // Logging only; the list must not be null.
            UCLogger.d(LOG_DM_TAG, "#1 text:" + dirMsgs.get(i).getText() + "\n");
        }
    }

    /**
     * Parses an array of numeric ids from a json string response. Generally, this
     * response will come from twitter as an object containing an array of user
     * ids.
     *
     * @param json
     * @return
     */
    private long[] parseIds(String json) {
        try {
            JSONObject jsonObj = new JSONObject(json);
            // A reply without an "ids" array gives an empty array; the reply's next_cursor is not
            // read here.
            JSONArray ids = jsonObj.optJSONArray("ids");
            if (ids == null) {
                return new long[0];
            }
            long[] result = new long[ids.length()];
            for (int i = 0; i < ids.length(); i++) {
                result[i] = ids.getLong(i);
            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            // Reason 4 marks a JSON parse failure.
            throw new TwitterException(e.getMessage(), 4);
        }
    }

    private void parseServerTimeStamp(HttpURLConnection conn) {
        try {
			/*
			 * The Date header is not in standard RFC 822 format, so the time zone is replaced before parsing
			 */
            String date_string = conn.getHeaderField("Date");
            // Replacing the zone name with +0000 lets the Z pattern of httpDateFormat parse the
            // header.
            if (date_string != null) date_string = date_string.replace("GMT", "+0000").replace("UTC", "+0000");
            if (date_string != null) {
                // Difference is server minus device time. Example: a server 10,000 ms ahead gives
                // +10,000, so corrected timestamps run 10 seconds ahead of the device clock.
                server_timestamp_difference = (server_time_stamp = httpDateFormat.parse(date_string).getTime()) - System.currentTimeMillis();
            }
            // The global rate headers are stored as they come; server_rate_reset stays in server
            // epoch seconds. A parse failure is printed and any fields set before it keep their
            // new values.
            String rate_limit = conn.getHeaderField("x-rate-limit-limit");
            String rate_remaining = conn.getHeaderField("x-rate-limit-remaining");
            String rate_reset = conn.getHeaderField("x-rate-limit-reset");
            if (rate_limit != null) server_rate_max = Integer.parseInt(rate_limit);
            if (rate_remaining != null) server_rate_limit = Integer.parseInt(rate_remaining);
            if (rate_reset != null) server_rate_reset = Long.parseLong(rate_reset);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Parses a json string response from twitter in to a {@link List} of
     * {@link Slug}s
     *
     * @param json
     * @return
     * @throws TwitterException
     */
    public static List<Slug> parseSlugs(String json) throws TwitterException {

        // there is no data to process on string
        if (json.trim().equals(EMPTYSTRING)) {
            // json must not be null, since trim is called on it first; a blank string gives an
            // immutable empty list.
            return Collections.emptyList();
        }

        // Each array element becomes one Slug in order; any JSON error is rethrown as a
        // TwitterException.
        try {
            List<Slug> results = new ArrayList<Slug>();
            JSONArray jsonEl = new JSONArray(json);

            JSONObject slug;
            for (int i = 0; i < jsonEl.length(); i++) {
                slug = jsonEl.getJSONObject(i);
                results.add(new Slug(slug));
            }
            return results;

        } catch (JSONException e) {
            throw new TwitterException(e);
        }
    }

    /**
     * Signed GET with the current account
     *
     * @param path
     * @param params
     * @return
     */
    private String signedHttpGetString(String path, Map<String, String> params) throws TwitterException {
        // Plain GET with the static account; checkRateLimit applies but there is no retry.
        return signedHttpGetString(getAccount(), path, params);
    }

    /**
     * Puts users into the order of ids. Ids without a matching user are dropped and a user that
     * appears twice in users is added twice; the cost is ids × users comparisons.
     */
    private List<User> sortUsers(long[] ids, List<User> users) {
        List<User> results = new ArrayList<User>();
        for (int i = 0; i < ids.length; i++) {
            long x = ids[i];

            for (User u : users) {
                if (u.getId() == x) results.add(u);
            }

        }
        return results;
    }

    private void uploadMultipart(OutputStream in, InputStream filename, String strContentType, String boundary)
            throws URISyntaxException, IOException {

        // Writes one form part: boundary line, header, blank line, the stream's bytes in 1024-byte
        // reads, then the closing boundary. The input stream and the output stream are both closed
        // here.
        DataOutputStream dos = new DataOutputStream(in);
        int bytesRead, bytesAvailable, bufferSize;
        byte[] buffer;
        int maxBufferSize = 1024;
        // The boundary given must not appear in the data, and the same value must be in the
        // request's Content-Type header for the server to split the body.
        dos.writeBytes("--" + boundary + "\r\n");
        dos.writeBytes("Content-Disposition: post-data; name=image;filename=" + strContentType + "\r\n");
        dos.writeBytes("\r\n");

        bytesAvailable = maxBufferSize;
        bufferSize = bytesAvailable;
        buffer = new byte[bufferSize];

        // read file and write it into form...
        bytesRead = filename.read(buffer, 0, bufferSize);

        // InputStream.read returns -1 at end of stream, which ends the loop.
        while (bytesRead > 0)
        {
            dos.write(buffer, 0, bytesRead);

            bytesAvailable = maxBufferSize;
            bufferSize = bytesAvailable;
            bytesRead = filename.read(buffer, 0, bufferSize);

        }

        // send multipart form data necesssary after file
        // data...
        dos.writeBytes("\r\n");
        dos.writeBytes("--" + boundary + "--\r\n");

        UCLogger.d("Twitter", "File is written");
        filename.close();
        dos.flush();
        dos.close();

    }

    public User acceptFollower(final String id) throws TwitterException {
        // A null id throws NullPointerException before any request is sent.
        Objects.requireNonNull(id);
        final Map<String, String> params = asMap();
        // Uses a fixed host rather than getTWITTER_HOSTNAME, so setAccount's API URL does not
        // apply to this call.
        final String result = apiPost("https://twitter.com/friend_requests/accept/" + id, true, params);
        try {
            return new User(new JSONObject(result), null);
        } catch (final JSONException e) {
            throw new TwitterException(e);
        }
    }

    public boolean addListMember(TwitterList list, long userId) {
        Map<String, String> params;
        params = asMap("user_id", String.valueOf(userId), "slug", list.getListname(), "owner_screen_name",
                list.getListowner());
        String result = apiPost(getTWITTER_HOSTNAME() + "/lists/members/create.json", true, params);
        // Success is judged only by the field name "profile_background_tile" appearing in the
        // reply; any other reply gives false.
        return result.contains("profile_background_tile");
    }

    /**
     * This is good for data which is somewhat static and delayable. This does
     * only work well with data which is accessed via read methods. It provides a
     * simple File based cache mechanism. Cache entries older than maxage are
     * fetched again.
     */
    public String apiGetCachable(final String path, final Map<String, String> params, final boolean auth,
                                 final long maxage) {
        String url = path;
        // Cache file name is the MD5 of the path alone, so params do not take part in the key and
        // two calls with the same path share one entry.
        final File f = new File(ImageCache2.IMAGE_CACHE_PATH + "/" + SimpleMD5.MD5(url));
        // A hit needs an existing, non-empty file modified less than maxage ms ago. Example:
        // maxage 6,000,000 accepts files up to 100 minutes old.
        final boolean exists = f.exists() && f.length() > 0 && System.currentTimeMillis() - f.lastModified() < maxage;
        if (exists) {

            try {
                final FileInputStream is = new FileInputStream(f);
                // A failure reading the cached file is printed and the method falls through to the
                // network request.
                final String content = HttpTransport.toString(is, null);
                is.close();
                UCLogger.i("Twitter", "Cache hit: " + url);
                return content;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // On a miss or read failure the request goes through twitterGet with its retry.
        String result = twitterGet(path, params, auth);
        /*
         * Store in cache
		 */
        try {
            // Write failures are ignored, so a failed write only means the next call fetches
            // again; getBytes uses the platform default charset.
            FileOutputStream os = new FileOutputStream(f);
            os.write(result.getBytes());
            os.close();
        } catch (IOException e) {
        }

        return result;
    }

    public User befriend(final String id) throws TwitterException {
        // A null id throws before any request; the value is sent as screen_name.
        Objects.requireNonNull(id);
		final Map<String, String> params = asMap();
        params.put("screen_name", id);
        final String result = apiPost(getTWITTER_HOSTNAME() + "/friendships/create.json", true, params);
        UCLogger.i("TwitterAPi", "beFriend: " + result);
        try {
			return new User(new JSONObject(result), null);
        } catch (final JSONException e) {
            throw new TwitterException(e);
        }
    }

    public User blockUser(final String userId) throws TwitterException {
        // The value is sent as screen_name; include_entities false and skip_status true keep the
        // returned user object small.
        final Map<String, String> params = asMap("screen_name", userId, "include_entities", "false", "skip_status",
                "true");
        final String result = apiPost(getTWITTER_HOSTNAME() + "/blocks/create.json", true, params);
        try {
			return new User(new JSONObject(result), null);
        } catch (final JSONException e) {
            throw new TwitterException(e);
        }
    }

    /**
     * The value is sent as screen_name; the reply is the unfollowed user.
     */
    public User breakFriendship(final String id) throws TwitterException {
		final Map<String, String> params = asMap();
        params.put("screen_name", id);
        final String result = apiPost(getTWITTER_HOSTNAME() + "/friendships/destroy.json", true, params);
        try {
			return new User(new JSONObject(result), null);
        } catch (final JSONException e) {
            throw new TwitterException(e);
        }
    }

    /**
     * Clear the cache for the specified url
     *
     * @param url
     */
    public void clearCacheForUrl(String url) {

        // Same MD5 key as apiGetCachable, so the exact path string used there must be passed; the
        // result of delete is not checked.
        final File f = new File(ImageCache2.IMAGE_CACHE_PATH + "/" + SimpleMD5.MD5(url));
        f.delete();
    }

    /**
     * Create favorite
     *
     * @return the favorited {@link Tweet}
     */
    public Tweet createFavorite(final long id) {
        // Every failure, a TwitterException from the post included, is rewrapped into a new
        // TwitterException around it.
        final Map<String, String> params = asMap();
        String result;
        Tweet tweet;
        try {
            params.put("id", String.valueOf(id));
            params.put("tweet_mode", "extended");
            result = apiPost(getTWITTER_HOSTNAME() + "/favorites/create.json", true, params);
            tweet = Tweet.createFromJson(new JSONObject(result));
            UCLogger.i("TwitterAPi", "createFavorite: " + result);
            return tweet;
        } catch (Exception ex) {
            throw new TwitterException(ex);

        }
    }

    public void createList(String listname, boolean publicVisible) {
        // mode is "public" or "private" from the flag.
        final Map<String, String> params = asMap("name", listname, "mode", (publicVisible ? "public" : "private"));
        apiPost(getTWITTER_HOSTNAME() + "/lists/create.json", true, params);
    }

    public void deleteList(TwitterList listname) {
        // _method=DELETE is sent as a form field of a POST; the list id comes from getListname.
        final Map<String, String> params = asMap("_method", "DELETE");
        params.put("list_id", listname.getListname());
        apiPost(getTWITTER_HOSTNAME() + "/lists/destroy.json", true, params);
    }
    
    public User denyFollower(final String id) throws TwitterException {
        Objects.requireNonNull(id);
		final Map<String, String> params = asMap();
        // Uses a fixed host like acceptFollower; a null id throws before any request.
        final String result = apiPost("https://twitter.com/friend_requests/deny/" + id, true, params);
        try {
			return new User(new JSONObject(result), null);
        } catch (final JSONException e) {
            throw new TwitterException(e);
        }
    }

    public boolean destroyDirectMessage(final long id) {
        // apiDelete returns "ok" only for an HTTP 204 reply, so true means the server answered
        // 204.
        final String success = apiDelete(getTWITTER_HOSTNAME() + "/direct_messages/events/destroy.json", id);
        return success.equals("ok");
    }

    /**
     * Destroy a favorite
     */
    public void destroyFavorite(final long id) {
        // The reply body is not examined; only exceptions signal failure.
        final Map<String, String> params = asMap();
        try {
            params.put("id", String.valueOf(id));
            apiPost(getTWITTER_HOSTNAME() + "/favorites/destroy.json", true, params);
        } catch (Exception ex) {
            throw new TwitterException(ex);
        }

    }

    /**
     * Destroy a {@link Tweet}
     *
     * @throws TwitterException
     */
    public boolean destroyTweet(final long id) throws TwitterException {

        final Map<String, String> params = asMap();
        // The status id is part of the path, so the form body stays empty.
        final String resp = apiPost(getTWITTER_HOSTNAME() + "/statuses/destroy/" + id + ".json", true, params);
        // Only this specific sentence in the reply body is turned into an exception; true is
        // returned otherwise.
        if (resp.contains("You may not delete another user's status.")) {
            throw new TwitterException("You may not delete another user's status.");
        }

        return true;
    }

    /**
     * Follow user
     *
     * @param id screen name
     * @return always true
     * @throws TwitterException
     */
    public boolean followUser(String id) throws TwitterException {

        // The value is sent as screen_name.
        final Map<String, String> params = asMap();
        params.put("screen_name", id);
        final String resp = apiPost(getTWITTER_HOSTNAME() + "/friendships/create.json", true, params);
        try {
            // The reply is parsed only to check it is a user object; a parse failure is printed
            // and true is still returned. Exceptions from apiPost propagate.
            new User(new JSONObject(resp), null);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    public List<DirectMessage> getAllDirectMessages() throws TwitterException {
        UCLogger.d(LOG_DM_TAG, "getAllDirectMessages");
        // Up to 50 messages per page and, with the cap below, up to 14 pages.
        Map<String, String> args = asMap("count", 50);
        DirectMessage.DirectMessageResponse response;
        List<DirectMessage> pageItems;
        List<DirectMessage> all_dm = new ArrayList<DirectMessage>();
        String nextCursor;
        int pageno = 1;
        long user_id = account.getUser_id();

        do
        {
            UCLogger.d(LOG_DM_TAG, "Start request nextCursor = " + args.get("cursor"));
            UCLogger.d(LOG_DM_TAG, "============ getAll ===== nextCursor: " + args.get("cursor") );
            // Unlike getRecentDirectMessagesByCursor there is no maxId stop and no cursor is saved
            // to preferences; paging runs until the cursor is empty or the cap is reached.
            String obj = twitterDMGet(getTWITTER_HOSTNAME() + "/direct_messages/events/list.json", args, true);
            response = DirectMessage.getMessages(obj, user_id);
            nextCursor = response.getNextCursor();
            UCLogger.d(LOG_DM_TAG, "Check page items on the existence");
            pageItems = response.getMessages();
            if (pageItems != null && !pageItems.isEmpty()) {
                UCLogger.i(LOG_DM_TAG, "pageItems_size = " + pageItems.size());

                for (int i = 0; i < pageItems.size(); i++)
                {
                    UCLogger.i(LOG_DM_TAG, "PageItem#" + i + ": " + pageItems.get(i).getText());
                }
                UCLogger.i(LOG_DM_TAG, "new nextCursor = " + nextCursor);

                // First operation - set user info to DM.
                UCLogger.d(LOG_DM_TAG, "Fill page items with user info");
                // The list returned with user data filled in is what goes into the result.
                List<DirectMessage> setupPageItems = DirectMessageCacheManager.getInstance().setupDirectMessageListByUser(pageItems);

                // Second operation - add the page to all dms.
                UCLogger.d(LOG_DM_TAG, "Add page items to result list");
                all_dm.addAll(setupPageItems);
                UCLogger.d(LOG_DM_TAG, "Check nextCursor on existance, nextCursor = " + nextCursor);
            }

                UCLogger.i(LOG_DM_TAG, "Check the loading of not more than 15 pages: pageno = " + pageno);
                // pageno starts at 1 and stops the loop at 15, so at most 14 requests are made.
                pageno++;
                UCLogger.d(LOG_DM_TAG, "Put cursor to vars to load new page: " + nextCursor);
                args.put("cursor", nextCursor);
        } while (!TextUtils.isEmpty(args.get("cursor")) && pageno != 15);

        UCLogger.d(LOG_DM_TAG, "Page loading completed. Receiveddms count: " + all_dm.size());
        // Output list of dms to log
        UCLogger.i(LOG_DM_TAG, "pages completed: all_dm_size = " + all_dm.size());
        for (int i = 0; i < all_dm.size(); i++) {
            UCLogger.i(LOG_DM_TAG, "MsgItem#" + i + ": " + all_dm.get(i).getText());
        }
        UCLogger.d(LOG_DM_TAG, "============ getAll END =====");

        return all_dm;
    }

    public List<User> getAllMutedUsers(TwitterAccount nativeAccount) throws TwitterException {

        // The static account is swapped for the duration of the paging because other code reads
        // it; the finally block puts the previous one back even when an exception escapes.
        final TwitterAccount originalAccount = getAccount();
        setAccount(nativeAccount);

        List<User> result = new ArrayList<User>();
        long cursor = -1;
        long next;
        try {
            do {
                // cursor starts at -1 for the first page; skip_status and include_entities false
                // keep user objects small.
                Map<String, String> map = asMap("cursor", cursor, "skip_status", true, "include_entities", false);

                String resultJSON = twitterGet(nativeAccount, getTWITTER_HOSTNAME() + "/mutes/users/list.json", map, true);
                try {

                    JSONObject jsonResult = new JSONObject(resultJSON);
                    // A reply without next_cursor throws JSONException, which becomes a reason 4
                    // exception and ends the paging.
                    next = jsonResult.getLong("next_cursor");
                    result.addAll(User.getUsers(resultJSON));

                } catch (JSONException e) {
                    throw new TwitterException("Can't parse JSON", 4);
                }
                // A next_cursor of 0 marks the last page and ends the loop.
                cursor = next;
            }
            while (next != 0);
        } finally {
            setAccount(originalAccount);
        }

        return result;
    }

    public List<DirectMessage> getAllRecentDirectMessages(long maxDmId) {
        UCLogger.d(LOG_DM_TAG, "getAllRecentDirectMessages maxDmId = " + maxDmId);
        List<DirectMessage> recent_dm = new ArrayList<DirectMessage>();

        // A saved cursor means an earlier paging stopped before reaching known messages, through
        // an error or the page cap.
        String nextCursor = DMPrefsHelper.get().getNextCursor();

        if (nextCursor == null) { // no rate limits for dms
            UCLogger.d(LOG_DM_TAG, "getAllRecentDirectMessages No rate limits");
            recent_dm.addAll(getFreshDMs(maxDmId));
        } else { // Rate limit exists. We should get skipped dms first then - new dms!!!
            UCLogger.d(LOG_DM_TAG, "getAllRecentDirectMessages Rate limits exist. Get skipped dms ");

            // Skipped messages are fetched first, from the saved cursor and with the maxId saved
            // with it, then a fresh paging from the newest end with the caller's maxDmId.
            final List<DirectMessage> newDms = getSkippedDMs(DMPrefsHelper.get().getNextCursorMaxId(), nextCursor);
            recent_dm.addAll(newDms);
            outputDMs(newDms);

            // Both lists go into the result in that order; nothing here removes messages present
            // in both.
            final List<DirectMessage> freshDMs = getFreshDMs(maxDmId);
            recent_dm.addAll(freshDMs);
            UCLogger.d(LOG_DM_TAG, "getAllRecentDirectMessages Rate limits exist. Get fresh dms");
            outputDMs(freshDMs);
        }

        return recent_dm;
    }

    public UserIdsResult getBlocksIds(long cursor, boolean ssl) throws TwitterException {
        // The ssl flag below is passed as twitterGet's auth argument, which twitterGet does not
        // consult; the request is signed either way.
        final Map<String, String> args = asMap("cursor", String.valueOf(cursor));

        String obj = twitterGet(getTWITTER_HOSTNAME() + "/blocks/ids.json", args, ssl);
        long[] ids = parseIds(obj);

        UserIdsResult result = new UserIdsResult(ids);

        result.setPrevCursor(cursor);
        // The next cursor is the shared current_cursor, which this method does not update; it
        // holds whatever getMultipleUsers or resetCursor last left there.
        result.setNextCursor(current_cursor);
        return result;
    }

    public List<Tweet> getFavorites() throws TwitterException {
        String obj;
        // Account id and screen name come from the static account, so the favorites are those of
        // the account set last.
        int account_id = account.getAccountId();
        Map<String, String> map = new HashMap<String, String>();
        map.put("screen_name", account.getUsername());
        map.put("tweet_mode", "extended");
        obj = twitterGet(getTWITTER_HOSTNAME() + "/favorites/list.json", map, true);
        return Tweet.getTweets(obj, account_id);
    }

    public UserIdsResult getFollowersIds(long cursor, String id) throws TwitterException {
        // id is sent as screen_name; the next cursor reported is the shared current_cursor, as in
        // getBlocksIds.
        final Map<String, String> args = asMap("screen_name", id, "cursor", String.valueOf(cursor));
        String obj = twitterGet(getTWITTER_HOSTNAME() + "/followers/ids.json", args, account.has_credentials());
        long[] ids = parseIds(obj);

        UserIdsResult result = new UserIdsResult(ids);

        result.setPrevCursor(cursor);
        result.setNextCursor(current_cursor);
        return result;
    }

    public UserIdsResult getFriendsIds(long cursor, String id, boolean ssl) throws TwitterException {
        final Map<String, String> args = asMap("screen_name", id, "cursor", String.valueOf(cursor));
        String obj = twitterGet(getTWITTER_HOSTNAME() + "/friends/ids.json", args, ssl);
        long[] ids = parseIds(obj);

        UserIdsResult result = new UserIdsResult(ids);

        result.setPrevCursor(cursor);
        result.setNextCursor(current_cursor);
        return result;
    }

    public List<User> getIncomingFriendRequests() {
        // Only the first page of ids is read, since the cursor is fixed at -1.
        final Map<String, String> args = asMap("cursor", "-1");
        String obj = twitterGet(getTWITTER_HOSTNAME() + "/friendships/incoming.json", args, true);
        try {
            JSONObject jso = new JSONObject(obj);
            StringBuffer ids_string = new StringBuffer();
            JSONArray ids_array = jso.getJSONArray("ids");
            int ids_array_length = ids_array.length();
            // No pending requests gives an empty list without a second request.
            if (ids_array_length <= 0) return new ArrayList<User>();
            for (int m = 0; m < ids_array_length; m++) {
                // Each id is followed by a comma. Example: ids 11 and 22 give "11,22,".
                ids_string.append(ids_array.getLong(m) + ",");
                UCLogger.i("Twitter", "Found ID: " + ids_array.getLong(m) + " ids length: " + ids_string);
            }
            Map<String, String> p = asMap("user_id", ids_string);
            // The comma list is resolved to full user objects through users/lookup.
            String p2 = twitterGet(getTWITTER_HOSTNAME() + "/users/lookup.json", p, true);
            return User.getUsers(p2);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only after a JSON error, so callers must handle null as well as an empty list.
        return null;
    }

    public TwitterList getList(String listId, boolean usernativeauth) {
        // listId is a list URI; the slug and owner are taken from it by TwitterList's helpers.
        Map<String, String> args = asMap("slug", TwitterList.getListNameFromUri(listId), "owner_screen_name",
                TwitterList.getListOwnerFromUri(listId));
        String obj = twitterGet(getTWITTER_HOSTNAME() + "/lists/show.json", args, usernativeauth);
        // A null or empty reply, or a reply that does not parse, gives null rather than an
        // exception.
        if (obj == null || obj.length() == 0) {
            return null;
        } else {
            try {
                return new TwitterList(new JSONObject(obj), getAccount());
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

    }

    public List<User> getListMembers(TwitterList list, int page) {
        // Page 0 resets the shared cursor to -1; later pages reuse current_cursor as it stands,
        // which this method does not update.
        if (page == 0) {
            resetCursor();
        }
        Map<String, String> map = asMap("cursor", current_cursor);
        map.put("list_id", list.getListname());
        String obj = twitterGet(getTWITTER_HOSTNAME() + "/lists/members.json", map, true);
        return User.getUsers(obj);
    }

    public List<Tweet> getListTimeline(TwitterList list, long statusId, boolean old) throws TwitterException {
        return getListTimeline(getAccount(), list, statusId, old);

    }

    public List<TrendingLocation> getLocationsForTrends() {
        // Cached on disk for 6,000,000 ms, that is 100 minutes, keyed by the path.
        String resp = apiGetCachable(getTWITTER_HOSTNAME() + "/trends/available.json", null, account.has_credentials(), 6000000);
        List<TrendingLocation> data = new ArrayList<TrendingLocation>();
        try {
            JSONArray json = new JSONArray(resp);
            for(int i = 0; i < json.length(); i++) {
                JSONObject jo = json.getJSONObject(i);
                // parentid is read with optLong, so a location without a parent gets 0; a missing
                // required field throws and ends the loop.
                TrendingLocation tl = new TrendingLocation(jo.getString("countryCode"),
                        jo.getLong("woeid"), jo.optLong("parentid"), jo.getString("country"),
                        jo.getString("name"));
                data.add(tl);
            }
            // Sorted by TrendingLocation's own ordering; after a JSON error the locations read so
            // far are still returned.
            Collections.sort(data);
        } catch(JSONException e) {
           UCLogger.i("Twitter", e.toString());
        }
        return data;
    }

    public List<Tweet> getMentions(boolean update) throws TwitterException {
        List<Tweet> result;
        String obj;
        int account_id = account.getAccountId();
        String more = "true";
        final Map<String, String> map = asMap("include_entities", more);
        map.put("tweet_mode", "extended");
        // No count or id bounds are sent, so the server's default page of newest mentions comes
        // back.
        obj = twitterGet(getTWITTER_HOSTNAME() + "/statuses/mentions_timeline.json", map, true);
        result = Tweet.getTweets(obj, account_id, update);
        return result;
    }

    public List<Tweet> getMentionsBefore(int count, long statusId, boolean update) throws TwitterException {
        List<Tweet> result;
        String more = "true";
        // max_id is inclusive, so statusId - 1 leaves the given tweet out. Example: statusId 500
        // gives max_id 499 and returns only older mentions.
        final Map<String, String> map = asMap("max_id", statusId - 1, "count", count, "include_entities", more);
        int account_id = account.getAccountId();
        try {
            map.put("tweet_mode", "extended");
            String resp = twitterGet(getTWITTER_HOSTNAME() + "/statuses/mentions_timeline.json", map, true);
            result = Tweet.getTweets(resp, account_id);
        } catch (TwitterException e) {
            // Only this lockout text triggers a single retry after 2,000 ms; the retry passes
            // update to Tweet.getTweets, the first attempt does not. Any other failure is
            // rewrapped.
            if (e.toString().contains("This account is locked due to too many failed login attempts")) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException exc) {
                    exc.printStackTrace();
                }
                map.put("tweet_mode", "extended");
                result = Tweet.getTweets(twitterGet(getTWITTER_HOSTNAME() + "/statuses/mentions_timeline.json", map, true), account_id, update);
            } else throw new TwitterException(e);
        }
        return result;
    }

    public List<User> getMultipleUsers(List<Long> ids, long cursor) throws TwitterException {

        // Null or empty ids give an immutable empty list without a request.
        if (ids == null || ids.size() == 0) return Collections.emptyList();

        // Unboxes into an array for the long[] overload; a null element throws
        // NullPointerException.
        long[] ids_l = new long[ids.size()];
        int i = 0;
        for (long l : ids) {
            ids_l[i] = l;
            i++;
        }
        return getMultipleUsers(ids_l, cursor);

    }

    public UserIdsResult getMutedIds(long cursor) throws TwitterException {
        // As in getBlocksIds, the reported next cursor is the shared cursor, not a value read from
        // this reply.
        final Map<String, String> args = asMap("cursor", String.valueOf(cursor));

        String obj = twitterGet(getTWITTER_HOSTNAME() + "/mutes/users/ids.json", args, true);
        long[] ids = parseIds(obj);

        UserIdsResult result = new UserIdsResult(ids);

        result.setPrevCursor(cursor);
        result.setNextCursor(getCursor());
        return result;
    }

    public TwitterMediaConfiguration getNativeMediaConfiguration() {
        try {
            TwitterMediaConfiguration tic = new TwitterMediaConfiguration();
            // One signed GET with no retry and no include_entities parameter.
            String result = apiGetNoRetry(getTWITTER_HOSTNAME() + "/help/configuration.json", null, true);
            JSONObject json = new JSONObject(result);
            tic.setMaxMediaSize(json.getLong("photo_size_limit"));
            tic.setMaxMediaCount(json.getInt("max_media_per_upload"));
            tic.setMediaUrlLength(json.getInt("characters_reserved_per_media"));
            UCLogger.i("Twitter","Updated native image configuration OK");
            return tic;
        } catch(Exception e){
            UCLogger.i("Twitter","Error getting calling help/configuration.json");
            // Any failure returns a configuration of -1 values, which callers can tell apart from
            // real limits.
            return new TwitterMediaConfiguration(-1,-1,-1);
        }
    }

    public void getOldRateLimit() {
        final String resp;
        try {
            // Targets a fixed version 1 endpoint; a TwitterException or JSON error sets
            // server_rate_limit to -1, other runtime exceptions propagate.
            resp = twitterGet("https://api.twitter.com/1/account/rate_limit_status.json", null, true);
            JSONObject dataJo = new JSONObject(resp);
            server_rate_limit = dataJo.getInt("remaining_hits");
        } catch (TwitterException e) {
            server_rate_limit = -1;
        } catch (JSONException e) {
            server_rate_limit = -1;
        }
    }

    public String getProfileBackgroundUrl(String name, int cellWidth) {
        // The screen name is put into the URL without encoding.
        String url = "https://api.twitter.com/1.1/users/profile_banner.json?screen_name=" + name;
        try {
            JSONObject result = new JSONObject(signedHttpGetString(url, null));
            JSONObject sizes = result.getJSONObject("sizes");
            // Cells up to 320 wide get the "mobile" size, wider ones "mobile_retina"; any failure,
            // a missing banner included, returns null.
            if (cellWidth <= 320) {
                return sizes.getJSONObject("mobile").getString("url");
            }
            return sizes.getJSONObject("mobile_retina").getString("url");
        } catch (Exception ex) {
            UCLogger.e("Twitter", "error getting background banner for profile", ex);
        }
        return null;
    }

    public List getPublicTimeline() {
        String obj;
        String more = "true";
        final Map<String, String> map = asMap("cursor", "0", "include_entities", more);
        boolean usernativeauth = false;
        // Name and password are both required for the auth flag, which twitterGet does not
        // consult.
        if (getName() == null || password == null) {
            usernativeauth = false;
        } else usernativeauth = true;
        obj = twitterGet(getTWITTER_HOSTNAME() + "/statuses/public_timeline.json", map, usernativeauth);
        // Only the error text in the body is checked; reason 6 marks an authorization failure.
        if (obj.contains("error\":\"Not authorized")) {
            throw new TwitterException("Not authorized", 6);
        }
        // -1 is passed as the account id because the public timeline belongs to no account.
        return Tweet.getTweets(obj, -1);
    }

    public void getRateLimits() throws TwitterException {
        final String resp = twitterGet(getTWITTER_HOSTNAME() + "/application/rate_limit_status.json", null, true);
        try
        {
            JSONObject dataJo = new JSONObject(resp);
            // The reply nests calls under resource groups, for example "statuses" holding
            // "/statuses/home_timeline"; those call keys have the same form checkRateLimit
            // extracts from URLs.
            dataJo = dataJo.getJSONObject("resources");
            Iterator<String> itr = dataJo.keys();
            // The map is cleared before it is refilled, so a parse error partway leaves it partly
            // filled.
            RATE_LIMITS.clear();
            while (itr.hasNext())
            {
                String key = itr.next();

                JSONObject call = dataJo.getJSONObject(key);
                Iterator<String> apiCalls = call.keys();
                while (apiCalls.hasNext())
                {
                    String apiCall = apiCalls.next();
                    JSONObject details = call.getJSONObject(apiCall);
                    // Reset times are converted to device-clock milliseconds as in
                    // extractRateLimitFromResponse; lastCall starts at 0.
                    RATE_LIMITS.put(apiCall, new RateLimit(details.getInt("remaining"), details.getLong("reset") * 1000
                            - server_timestamp_difference, apiCall));
                }
            }
        }
        catch (JSONException e)
        {
            UCLogger.e("Twitter", "Cant parse rate limits", e);
        }
        catch (Exception e)
        {
            UCLogger.e("Twitter", "Unexpected error", e);
        }
    }

    @Deprecated
    public List<Tweet> getRetweeted_by_me(TwitterAccount nativeAccount, long page) throws TwitterException {
        // Switches the shared account and leaves it switched after the call returns.
        setAccount(nativeAccount);
        String obj;
        int account_id = account.getAccountId();
        Map<String, String> map = asMap("page", "" + page);
        obj = twitterGet(getTWITTER_HOSTNAME() + "/statuses/retweeted_by_me.json", map, true);
        return Tweet.getTweets(obj, account_id);
    }

    @Deprecated
    public List<Tweet> getRetweeted_by_user(long page, String id) throws TwitterException {
        String obj;
        int account_id = account.getAccountId();
        Map<String, String> map = asMap("id", id, "page", "" + page);
        obj = twitterGet(getTWITTER_HOSTNAME() + "/statuses/retweeted_by_user.json", map, true);
        return Tweet.getTweets(obj, account_id);
    }

    @Deprecated
    public List<Tweet> getRetweeted_to_me(TwitterAccount nativeAccount, long page) throws TwitterException {
        setAccount(nativeAccount);
        String obj;
        int account_id = account.getAccountId();
        Map<String, String> map = asMap("page", "" + page);
        obj = twitterGet(getTWITTER_HOSTNAME() + "/statuses/retweeted_to_me.json", map, true);
        return Tweet.getTweets(obj, account_id);
    }

    public List<Tweet> getRetweets_of_me(TwitterAccount nativeAccount, long lastID, long boundaryId) throws TwitterException {
        // Switches the shared account and leaves it switched, so later calls without an account
        // also use nativeAccount.
        setAccount(nativeAccount);
        String obj;
        int account_id = account.getAccountId();
        Map<String, String> map = new HashMap<String, String>();
        // since_id and max_id are sent only when positive, so 0 asks for the newest retweets
        // without bounds.
        if (lastID > 0) map.put("since_id", String.valueOf(lastID));
        if (boundaryId > 0) map.put("max_id", String.valueOf(boundaryId));
        map.put("tweet_mode", "extended");
        obj = twitterGet(getTWITTER_HOSTNAME() + "/statuses/retweets_of_me.json", map, true);
        return Tweet.getTweets(obj, account_id);
    }

    public List<User> getRetwetedBy(long page, long id, boolean ssl) throws TwitterException {
        String obj;
        // The id is part of the path; page is sent as given and count is fixed at 20.
        final Map<String, String> map = asMap("page", page);
        map.put("count", "20");
        map.put("tweet_mode", "extended");
        obj = twitterGet(getTWITTER_HOSTNAME() + "/statuses/retweets/" + id + ".json", map, ssl);

        int account_id = getAccount().getAccountId();
        List<Tweet> ts = Tweet.getTweets(obj, account_id);
        List<User> members = new ArrayList<User>();
        // Each retweet's author is collected in reply order; a user who retweeted twice appears
        // twice.
        if (ts != null) for (Tweet t : ts) {
            members.add(t.user);

        }
        return members;
    }

    public List<User> getSearchUsers(long page, final String term) throws TwitterException {
        final String obj;
        final Map<String, String> map;

        // Pages are 0-based for callers and 1-based for the API. Example: page 0 is sent as "1".
        if (account.isTwitter()) {
            map = asMap("per_page", "20", "q", term, "page", "" + (page + 1));
            obj = twitterGet(getTWITTER_HOSTNAME() + "/users/search.json", map, true);
        } else {
            // Other services get the query in the URL, encoded with the platform default charset
            // by the one-argument URLEncoder.encode.
            obj = twitterGet(
                    getTWITTER_HOSTNAME() + "/users/search.json?per_page=20&q=" + URLEncoder.encode(term) + "&page="
                            + (page + 1), null, true);
        }

        return User.getUsers(obj);
    }

    public Map<String, String> getSignatureHeaders(TwitterAccount nativeAccount, final boolean xml) {
        // Only the format suffix of the verify_credentials URL changes; that URL is what the echo
        // headers are signed for.
        String serviceProviderType = xml
                ? String.format("https://api.twitter.com/1.1/account/verify_credentials.%s", "xml")
                : String.format("https://api.twitter.com/1.1/account/verify_credentials.%s", "json");

        return getSignatureHeaders(nativeAccount, serviceProviderType);
    }

    public String getSignedUrl(final String url) {
        final OAuthKeys conskeys = getOAuthKeys();
        final TwitterAccount nativeAccount = getAccount();

        // Signs with this instance's consumer keys and the static account's token; ReqestSigner
        // stamps the server-corrected time.
        final AbstractOAuthConsumer consumer = new ReqestSigner(conskeys.getConsumerKey(), conskeys.getConsumerSecret());
        consumer.setTokenWithSecret(nativeAccount.getOAUTHToken(), nativeAccount.getOAUTHSecret());
        try {
            // signpost adds the OAuth parameters to the URL's query string and returns it; any
            // signing error yields null.
            return consumer.sign(url);
        } catch (OAuthMessageSignerException e) {
            e.printStackTrace();
        } catch (OAuthExpectationFailedException e) {
            e.printStackTrace();
        } catch (OAuthCommunicationException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<Slug> getSuggestedUsersSlugs() throws TwitterException {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("lang", "en");
        // The reply is handed to parseSlugs, which gives an empty list for a blank body.
        final String result = twitterGet(getTWITTER_HOSTNAME() + "/users/suggestions.json", null, true);
        return parseSlugs(result);
    }

    public TwitterAccount getTransparentOAUTHCredentials(TwitterAccount nativeAccount) {

        String url = "https://api.twitter.com/oauth/access_token";
        // Exchanges username and password for an access token in client_auth mode; the password
        // leaves the device in this POST body.
        final Map<String, String> params = asMap("x_auth_username", nativeAccount.getUsername(), "x_auth_password",
                nativeAccount.getPassword(), "x_auth_mode", "client_auth");
        // Turned on for the token exchange and back off below.
        enableCookies = true;

        HttpParameter[] parameters;
        // The array is sized to the map and null values are skipped, leaving null slots at its
        // end.
        if (params == null || params.size() == 0)
        {
            parameters = null;
        }
        else
        {
            parameters = new HttpParameter[params.size()];
            int pi = 0;
            for (Map.Entry<String, String> pair : params.entrySet())
            {
                if (pair.getValue() == null)
                {
                    continue;
                }
                parameters[pi] = new HttpParameter(pair.getKey(), String.valueOf(pair.getValue()));
                pi++;
            }
        }
        // Clearing the stored token first makes the header be signed with the consumer keys only,
        // since no token exists yet.
        nativeAccount.setOAUTHCredentials(null, null);
		// The form parameters take part in the signature, so the same map must be posted unchanged
		// below.
		final Map<String, String> headers = asMap("Authorization", oAuthKeys
                .generateAuthorizationHeader("POST", url, parameters, getCorrectedCurrentTimestamp(), nativeAccount));

        String result = twitterPost(url, false, params, headers, oAuthKeys);
        // Reason 1 marks a connection failure and 13 an authentication failure; the second needs
        // the body to be exactly that sentence.
        if (result == null) throw new TwitterException("Connection failed", 1);
        if (result.equals("Invalid user name or password"))
            throw new TwitterException("Invalid user name or password", 13);

        List<HttpParameter> resultParams = new ArrayList<HttpParameter>();
        // The reply is form-encoded, for example
        // "oauth_token=…&oauth_token_secret=…&user_id=…&screen_name=…"; each known name is copied
        // into the account.
        OAuthKeys.decodeTokenParameters(result, resultParams);
        for (HttpParameter httpParameter : resultParams) {

            if (httpParameter.getName().equals("oauth_token")) nativeAccount.setOAUTHToken(httpParameter.getValue());
            if (httpParameter.getName().equals("oauth_token_secret"))
                nativeAccount.setOAUTHSecret(httpParameter.getValue());
            if (httpParameter.getName().equals("user_id"))
                nativeAccount.setUser_id(Long.parseLong(httpParameter.getValue()));
            if (httpParameter.getName().equals("screen_name")) nativeAccount.setUsername(httpParameter.getValue());

        }
        // The account passed in is changed in place and also returned.
        enableCookies = false;
        return nativeAccount;
    }

    @Deprecated
    public List<Tweet> getTrends() {
        return getTrends(1);
    }

    public Tweet getTweet(long status) throws TwitterException {
        String obj;
        Tweet tweet = null;

        Map<String, String> map = new HashMap<String, String>();
        map.put("tweet_mode", "extended");
        // The status id is part of the path; tweet_mode extended asks for untruncated text.
        obj = twitterGet(getTWITTER_HOSTNAME() + "/statuses/show/" + status + ".json", map, true);
        try {
            tweet = Tweet.createFromJson(new JSONObject(obj));
        } catch (JSONException e) {
            throw new TwitterException(e);
        }

        return tweet;
    }

    public long getUserId() {
        // Looks up the user by the name stored by setAccount and returns the id; name must be set.
        return this.show(getName()).id;
    }

    public List<TwitterList> getUserLists(String screenname) {
        final Map<String, String> args = asMap("screen_name", screenname);
        // createTwitterUrl gives the host plus "/lists/list.json".
        String obj = twitterGet(createTwitterUrl("/lists/list"), args, true);
        return TwitterList.getLists(obj, getAccount());
    }

    public List<Tweet> getUserTimeline(final String username, final Integer count, final long lastID, boolean includeRetweet) throws TwitterException {
        String obj;
        int account_id = account.getAccountId();
        Map<String, String> map;
        // since_id is sent only for a positive lastID, so 0 loads the newest page.
        if (lastID > 0) {
            map = asMap("count", count, "since_id", lastID, "include_entities", "true");
        } else {
            map = asMap("count", count, "include_entities", "true");
        }
        map.put("tweet_mode", "extended");
        try {
            Log.e("!!!!!>>> ", new Timestamp(System.currentTimeMillis()).toString());
            // Reads the home timeline of the current account; the username argument is not sent.
            obj = twitterGet(getTWITTER_HOSTNAME() + "/statuses/home_timeline.json", map, true);
            if (obj.contains("error\":\"Not authorized")) {
                throw new TwitterException("Not authorized", 6);
            }
            // A nonce or OAuth error in the body gets one more request; that second reply is used
            // whether or not it also holds an error.
            if (obj.contains("error\":\"Invalid / used nonce") || obj.contains("error\":\"Could not authenticate with OAuth")) {
                UCLogger.i("Twitter", "first attempt return Invalid / used nonce - trying a second time before giving up");
                map.put("tweet_mode", "extended");
                String objRetry = twitterGet(getTWITTER_HOSTNAME()
                        + "/statuses/home_timeline.json", map, true);
                if (objRetry.contains("error\":\"Not authorized")) {
                    throw new TwitterException("Not authorized", 6);

                }
                return Tweet.getTweets(objRetry, account_id, includeRetweet);
            }
        } catch (final TwitterException e) {
            // A TwitterException keeps its reason; anything else is wrapped.
            throw e;
        } catch (final Exception ioe) {
            throw new TwitterException(ioe);
        }
        return Tweet.getTweets(obj, account_id, includeRetweet);
    }

    public List<Tweet> getUserTimelineBefore(final String username, final Integer count, final long statusId, boolean includeRetweet) throws TwitterException {
        String obj;
        int account_id = account.getAccountId();
        // max_id is statusId - 1 for a positive statusId and 0 otherwise. Example: 1000 gives 999,
        // so the given tweet is left out.
        Map<String, String> map = asMap("count", count, "max_id", statusId > 0 ? statusId - 1 : 0, "include_entities", "true");
        map.put("tweet_mode", "extended");
        obj = twitterGet(getTWITTER_HOSTNAME()
                + "/statuses/home_timeline.json", map, true);
        // Both texts are reported as reason 6.
        if (obj.contains("error\":\"Not authorized") || obj.contains("error\":\"Could not authenticate with OAuth")) {
            throw new TwitterException("Not authorized", 6);
        }
        return Tweet.getTweets(obj, account_id, includeRetweet);

    }

    public List<Tweet> getUserTimelineBeforeProfile(String user, Integer count, long statusId)
            throws TwitterException {
        return getUserTimelineBeforeProfile(getAccount(), user, count, statusId);
    }

    public List<Tweet> getUserTimelineSince(final String username, final Integer count, final Long statusId, boolean includeRetweet)
            throws TwitterException {
        String obj;
        int account_id = account.getAccountId();
        // since_id is exclusive, so only tweets newer than statusId come back.
        Map<String, String> map = asMap("count", count, "since_id", statusId, "include_entities", "true");
        map.put("tweet_mode", "extended");
        obj = twitterGet(getTWITTER_HOSTNAME()
                + "/statuses/home_timeline.json", map, true);
        if (obj.contains("error\":\"Not authorized") || obj.contains("error\":\"Could not authenticate with OAuth")) {
            throw new TwitterException("Not authorized", 6);
        }
        return Tweet.getTweets(obj, account_id, includeRetweet);

    }

    public List<Tweet> getUserTimelineforProfile(String user, Integer count, long lastID)
            throws TwitterException {
        return getUserTimelineforProfile(getAccount(), user, count, lastID);
    }

    public List<TwitterList> getUsersSubscriptions(String screenname) {
        // count is set to TwitterApiPlus.MAX_TWEETS.
        final Map<String, String> args = asMap("screen_name", screenname, "count", TwitterApiPlus.MAX_TWEETS);
        String obj = twitterGet(getTWITTER_HOSTNAME() + "/lists/subscriptions.json", args, true);
        return TwitterList.getLists(obj, getAccount());
    }

    public boolean isBlocked(String id, final String screenName) throws TwitterException {

		/*
         * No dedicated method to check whether one user blocks another.. there
		 * is only a "blocking ids" method. So we need to check if the id is in
		 * that list.
		 */

        try {
            // there is no 'screen_name' parameter for this call
            final Map<String, String> params = null;
            // twitterGet replaces the null map with one holding include_entities; no cursor is
            // sent, so only the ids in this one reply are checked.
            String resp = twitterGet(getTWITTER_HOSTNAME() + "/blocks/ids.json", params, true);
            // The id is compared with each parsed blocked id. Any failure reads as not
            // blocked.
            for (long blockedId : parseIds(resp)) {
                // The caller's id string must be the decimal user id; a screen name never matches.
                if (String.valueOf(blockedId).equals(id)) return true;
            }
            return false;
        } catch (Exception ex) {
            UCLogger.printStackTrace(ex);
            // Any failure, a rate limit included, is reported as not blocked.
            return false;
        }
    }

    public int isFriendship(final String username_a, String username_b) throws TwitterException {
        String friendship_object;
        int result = 0;
        // Source and target are both given as screen names.
        final Map<String, String> params = asMap("source_screen_name", username_a, "target_screen_name", username_b);
        friendship_object = twitterGet(getTWITTER_HOSTNAME() + "/friendships/show.json", params, true);
        // A null reply or a nonce error in the body gets one more request; the second reply is
        // used as is.
        if (friendship_object == null || friendship_object.contains("Invalid / used nonce"))
            friendship_object = twitterGet(getTWITTER_HOSTNAME() + "/friendships/show.json", params, true);

        try {
            JSONObject friendship_json = new JSONObject(friendship_object);

            // In the relationship's source object, "following" means a follows b and "followed_by"
            // means b follows a.
            boolean a_follows_b = friendship_json.getJSONObject("relationship").getJSONObject("source")
                    .getBoolean("following");
            boolean b_follows_a = friendship_json.getJSONObject("relationship").getJSONObject("source")
                    .getBoolean("followed_by");

            // follow ( a-follows-b AND b-follows-a)
            if (a_follows_b && b_follows_a) return 3;

            // follower (a-follows-b)
            if (a_follows_b) {
                // Return codes are 0 for neither, 1 when only a follows b, 2 when only b follows a
                // and 3 for both; the mutual case returns early above.
                result = 1;
            }

            // followed (b-follows-a)
            if (b_follows_a) {
                result = 2;
            }

        } catch (JSONException e) {

            UCLogger.i("Twitter", "json page: " + friendship_object);
            e.printStackTrace();
        }
        // A JSON error is logged and 0 is returned, as if neither followed the other.
        return result;

    }

    public boolean isLoginCorrect() throws TwitterException {
        // A null reply gets one more request; exceptions from twitterGet propagate.
        String result = twitterGet(getTWITTER_HOSTNAME() + "/account/verify_credentials.json", null, true);
        if (result == null)
            result = twitterGet(getTWITTER_HOSTNAME() + "/account/verify_credentials.json", null, true);
        // Only these body texts or a null reply give false; any other reply counts as a valid
        // login.
        if (result == null || result.contains("Could not authenticate") || result.contains("Incorrect signature")) {
            UCLogger.i("Twitter", "Authentication failed");
            return false;
        }
        return true;
    }

    public void listSubscribe(TwitterList list) {
        Map<String, String> params;
        // The list is named by slug and owner screen name.
        params = asMap("slug", list.getListname(), "owner_screen_name", list.getListowner());
        String resp = apiPost(createTwitterUrl("/lists/subscribers/create"), true, params);
        UCLogger.i("Twitter", "::listSubscribe(" + account.toString() + "): " + resp);

    }

    public List<User> listSubscribers(TwitterList list, int page) throws TwitterException {
        if (page == 0) {
            resetCursor();
        }
        // Paging works as in getListMembers: page 0 resets the shared cursor, later pages reuse
        // it.
        Map<String, String> map = asMap("cursor", current_cursor);
        map.put("list_id", list.getListname());
        map.put("owner_screen_name", list.getListowner());
        String obj = twitterGet(getTWITTER_HOSTNAME() + "/lists/subscribers.json", map, true);
        return User.getUsers(obj);
    }

    public void listUnsubscribe(TwitterList list) {
        Map<String, String> params;
        params = asMap("slug", list.getListname(), "owner_screen_name", list.getListowner());
        String resp = apiPost(createTwitterUrl("/lists/subscribers/destroy"), true, params);
        UCLogger.i("Twitter", "::listUnsubscribe(" + account.toString() + "): " + resp);
    }

    public ArrayList<FriendshipLookupStatus> lookupFriendships(String screen_names) throws TwitterException {
        return lookupFriendships("screen_name", screen_names);
    }

    /** Looks up the friendships of the users that key ("screen_name" or "user_id") names. */
    private ArrayList<FriendshipLookupStatus> lookupFriendships(String key, String values) throws TwitterException {

        // we fill this array with (<screen_name>,<result>) entries
        ArrayList<FriendshipLookupStatus> results = new ArrayList<FriendshipLookupStatus>();
        // key must be "screen_name" or "user_id" and values a comma-separated list of matching
        // names or ids.
        final Map<String, String> params = asMap(key, values);

        String obj = twitterGet(getTWITTER_HOSTNAME() + "/friendships/lookup.json", params, true);

        // A null reply or nonce error gives an empty list instead of an exception.
        if (obj == null || obj.contains("Invalid / used nonce")) {
            return results;
        }

        try {

            // One FriendshipLookupStatus per array element, in reply order.
            JSONArray jso = new JSONArray(obj);
            for (int i = 0; i < jso.length(); i++) {

                FriendshipLookupStatus status = new FriendshipLookupStatus(jso.getJSONObject(i));
                results.add(status);
            }
            return results;

        } catch (JSONException e) {

            UCLogger.i("Twitter", "json page: " + obj);
            UCLogger.printStackTrace(e);
            // Reason 4 marks the JSON parse failure after the body has been logged.
            throw new TwitterException("Json parser failed at friendship method", 4);
        }

    }

    public List<Tweet> lookupTwitter(List<String> ids) {
        String ids_string = "";
        String requestResult = null;
        // Ids are joined with commas and put into the URL without encoding. Example: ["1","2"]
        // gives "1,2".
        if (ids != null && !ids.isEmpty()) {
            for (String id : ids) {
                if (ids_string.length() > 0) ids_string += ",";

                ids_string += id;
            }
        }
        // With no ids no request is made and the result is null.
        if (ids_string.length() > 0)
            requestResult = signedHttpGetString(
                    "https://api.twitter.com/1.1/statuses/lookup.json?id=" + ids_string + "&include_entities=true&tweet_mode=extended",
                    null);
        int account_id = getAccount().getAccountId();

        // A null reply also gives null, not an empty list.
        return requestResult != null ? Tweet.getTweets(requestResult, account_id) : null;
    }

    public User muteUser(String userid, boolean mute) throws TwitterException {
        // The userid value is sent as screen_name.
        return muteUser(asMap("screen_name", userid), mute);
    }

    public void removeListMember(TwitterList list, long userId) {
        // The owner is the static account's username, unlike addListMember which uses the list's
        // own owner.
        Map<String, String> params = asMap("user_id", new Long(userId).toString());
        params.put("slug", list.getListname());
        params.put("owner_screen_name", account.getUsername());
        apiPost(getTWITTER_HOSTNAME() + "/lists/members/destroy.json", true, params);
    }

    public boolean reportTweet(long id) throws TwitterException {
        // The id is sent as user_id.
        final Map<String, String> params = asMap("user_id", "" + id);
        String resp = apiPost(getTWITTER_HOSTNAME() + "/users/report_spam.json", true, params);
        // Only "Not found" in the body raises an exception; true is returned otherwise.
        if (resp.contains("Not found")) {
            throw new TwitterException("User not found.");
        }
        return true;
    }

    public SavedSearch saveSearch(String query) throws TwitterException {
        Map<String, String> params = asMap("query", query);
        String resp = apiPost(getTWITTER_HOSTNAME() + "/saved_searches/create.json", true, params);
        // Either text in the body is reported with the same message.
        if (resp.contains("error\":\"Not found")) {
            throw new TwitterException("There was an error creating your search.");
        } else if (resp.contains("There was an error creating your search.")) {
            throw new TwitterException("There was an error creating your search.");
        }
        return SavedSearch.getSavedSearch(resp);
    }

    public void saveSearchDelete(long id) throws TwitterException {
        final Map<String, String> params = asMap();
        // The id is part of the path; the body check result is not used, so only exceptions from
        // apiPost signal failure.
        String resp = apiPost(getTWITTER_HOSTNAME() + "/saved_searches/destroy/" + id + ".json", true, params);
        resp.contains("error\":\"Not found");
    }

    public List<User> searchTweetUp(String search, Location location, int page) {
        String obj;
        List<User> result = null;
        // Locale, language and country come from the device's default Locale; the account's
        // username is sent as usr.
        Map<String, String> params = asMap("q", search,
                "numPosts", "0",
                "numAuthors", "3",
                "locale", Locale.getDefault().toString(),
                "lang", Locale.getDefault().getLanguage(),
                "ua", "galvibex",
                "cc", Locale.getDefault().getCountry(),
                "usr", account.getUsername()
        );
        // Coordinates are added only when a location is given.
        if (location != null) {
            params.put("lat", String.valueOf(location.getLatitude()));
            params.put("long", String.valueOf(location.getLongitude()));
        }
        // An external search host, reached through the same signed GET as Twitter endpoints; the
        // reply is parsed as a user list.
        obj = twitterGet("https://api.TweetUp.com/TWTDR001/mobile/srch/1.json", params, false);
        result = User.getUsers(obj);
        return result;
    }

    public List<Tweet> searchTwitter(String query, long page, boolean ascending) {
        String obj;
        SearchResult result = null;
        if (account.isTwitter()) {
            String extra = "";
            // For ascending order page is sent as max_id, otherwise as since_id, and only when
            // positive; page therefore carries a tweet id here.
            if (ascending) {
                if (page > 0) extra = "&max_id=" + page;
            } else {
                if (page > 0)
                    extra = "&since_id=" + page;
            }
            // " -filter:retweets" is added before encoding to leave retweets out. Example: "cats"
            // becomes "cats+-filter%3Aretweets".
            String ttt = "https://api.twitter.com/1.1/search/tweets.json?include_entities=true&count=50&tweet_mode=extended&q=" + URLEncoder.encode(query + " -filter:retweets") + extra;
            obj = signedHttpGetString(
                    ttt,
                    null);

            result = Tweet.getSearchResults(obj);

        } else {
            // Other services get a page-numbered search with 50 results per page on the account's
            // API host.
            obj = twitterGet("https://" + account.getApiUrl() + "/search.json?rpp=" + 50 + "&tweet_mode=extended&page=" + page + "&q="
                    + URLEncoder.encode(String.valueOf(query)), null, false);
            result = Tweet.getSearchResults(obj);
        }
        // result.getTweets() is returned as the parser built it.
        return result.getTweets();
    }

    public List<Tweet> searchTwitterConversation(String searchQuery, long parentTweetId) {
        SearchResult searchResult = null;
        // Encoded with the platform default charset by the one-argument URLEncoder.encode.
        String query = URLEncoder.encode(searchQuery);
        searchResult = getConversation("https://api.twitter.com/1.1/search/tweets.json?q=" + query + "&tweet_mode=extended", parentTweetId);
        List<Tweet> conversation = null;
        if (searchResult != null) {
            List<Tweet> tweets = searchResult.getTweets();
            if (tweets != null && !tweets.isEmpty()) {
                for (Tweet t : tweets) {
                    long in_reply_to_status_id = t.in_reply_to_status_id;
                    // Only search results that reply directly to parentTweetId are kept; replies
                    // to those replies are not.
                    if (in_reply_to_status_id > 0
                            && in_reply_to_status_id == parentTweetId) {
                        if (conversation == null) {
                            conversation = new ArrayList<Tweet>();
                        }
                        conversation.add(t);
                    }
                }

            }
        }

        // null when no reply matched or the request gave no body, not an empty list.
        return conversation;
    }

    public List<Tweet> searchTwitterLocation(String query, double latitude, double longitude, int scop, long page,
                                             boolean ascending) {

        String url;
        String obj;
        // A null query is sent as an empty q, so the search is by location alone.
        String q = query != null ? query : EMPTYSTRING;
        // Geocode is "lat,long,radiuskm". Example: 52.5, 13.4 and 10 give "52.5,13.4,10km".
        final Map<String, String> params = asMap("count", "50", "include_entities", "true",
                "geocode", latitude + "," + longitude + "," + scop + "km",
                "q", q);
        // page is a tweet id bound, as in searchTwitter: max_id when ascending, since_id
        // otherwise, and only when positive.
        if (ascending) {
            if (page > 0) params.put("max_id", String.valueOf(page));
        } else {
            if (page > 0) params.put("since_id", String.valueOf(page));
        }
        params.put("tweet_mode", "extended");
        url = "https://api.twitter.com/1.1/search/tweets.json";

        // The false auth flag does not stop twitterGet from signing the request.
        obj = twitterGet(url, params, false);
        SearchResult result = null;

        result = Tweet.getSearchResults(obj);
        return result.getTweets();
    }

    public DirectMessage sendNewDirectMessage(final TwitterAccount nativeAccount, final long userId, final String message) {
        return sendNewDirectMessage(nativeAccount, userId, null, message, null, null);
    }

    public Tweet sendReTweet(final TwitterAccount nativeAccount, final long id) throws TwitterException {
        // Switches the shared account and leaves it switched; with null the account set last is
        // used.
        if (nativeAccount != null) {
            setAccount(nativeAccount);
        } else {
            UCLogger.i("Twitter", "Native retweet with default account");
        }

        // A fixed source value is sent with the retweet; the id is part of the path.
        final Map<String, String> params = asMap("source", "galvibex");
        final String result = apiPost(getTWITTER_HOSTNAME() + "/statuses/retweet/" + id + ".json", true, params);
        if (result == null) throw new TwitterException("Connection failed.", 1);
        // "Share validations failed" maps to reason 10; a not-found error and an unparseable reply
        // both map to reason 8.
        if (result.contains("Share validations failed"))
            throw new TwitterException("Already retweeted.", 10);
        if (result.contains("error\":\"Not found"))
            throw new TwitterException("Already retweeted.", 8);
        try {
            return Tweet.createFromJson(new JSONObject(result));
        } catch (JSONException e) {
            throw new TwitterException("Already retweeted.", 8);
        } catch (Exception ex) {
            throw new TwitterException(ex);
        }
    }

    public Tweet sendReply(TwitterAccount nativeAccount, String tweet, long in_reply_to_status_id, boolean hasLoc,
                           double lat, double lon, final long placeId) throws TwitterException {
        return sendReply(nativeAccount, tweet, in_reply_to_status_id, hasLoc, lat, lon, placeId, null, null);
    }

    public Tweet sendTweet(final TwitterAccount nativeAccount, final String tweet, final boolean hasLoc,
                           final double lat, final double lon, final long placeId) throws TwitterException {
        return sendTweet(nativeAccount, tweet, hasLoc, lat, lon, placeId, null, null);
    }

    /**
     * change the account and setup the correct Twitter API url.
     *
     * @param nativeAccount
     */
    public void setAccount(TwitterAccount nativeAccount) {
        // Name and password are kept for getPublicTimeline and getUserId.
        name = nativeAccount.getUsername();
        password = nativeAccount.getPassword();
        // enableSSL is set to true right here, so the https branch below is the one taken.
        this.enableSSL = true;
        this.use_oauth = nativeAccount.isOAUTH();
        // Replaces the static account, which every instance and every later call without an
        // explicit account uses.
        account = nativeAccount;
        if (enableSSL) {
            setTWITTER_HOSTNAME("https://" + nativeAccount.getApiUrl());
        } else {
            setTWITTER_HOSTNAME("http://" + nativeAccount.getApiUrl());
        }

    }


    /**
     * Shows user's modified data if exists
     *
     * @param id user screen name
     * @return {@link User}
     * @throws TwitterException
     */
    public User show(String id) throws TwitterException {
        // Looks up by screen name with the current account.
        return show(id, null);
    }

    public TwitterList showList(String tlid) {
        String obj_result = null;
        // tlid is a list URI; the name taken from it is sent as list_id.
        obj_result = twitterGet(getTWITTER_HOSTNAME() + "/lists/show.json", asMap("list_id", TwitterList.getListNameFromUri(tlid)), true);

        try {
            JSONObject json_result = new JSONObject(obj_result);
            return new TwitterList(json_result, getAccount());
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON error becomes an exception whose message is the raw reply.
            throw new TwitterException(obj_result);
        }
    }

    public boolean showListMember(TwitterList list, long user_id) {
        return showListMember(getAccount(), list, user_id);
    }

    public String signedDirectMessageHttpPost(boolean isMultipart, String path, Map<String, String> params,
                                              Map<String, String> headers, HttpReturnCode httpRC, final long recipientId, final String text, String attachmentType, String attachmentMediaId) throws TwitterException {
        try {
            // Central POST helper: with isMultipart true it sends the params form-encoded, with
            // false a JSON direct message event. The name isMultipart does not mean a multipart
            // body here.
            final ConnectionBuilder cb = new ConnectionBuilder(path);
            UCLogger.d("ApiLog", "POST " + path);

            HttpParameter[] parameters;
            // The array is sized to the map; skipped null values leave null slots at its end,
            // which generateAuthorizationHeader receives as they are.
            if (params == null || params.size() == 0) parameters = null;
            else {
                parameters = new HttpParameter[params.size()];
                int pi = 0;
                for (Map.Entry<String, String> pair : params.entrySet()) {
                    if (pair.getValue() == null) continue;
                    parameters[pi] = new HttpParameter(pair.getKey(), String.valueOf(pair.getValue()));
                    pi++;
                }
            }

            // Form parameters take part in the OAuth signature; for the JSON event params is null,
            // since a JSON body is not part of the signature base string.
            cb.addHeader("Authorization",
                    oAuthKeys.generateAuthorizationHeader("POST", path, parameters, getCorrectedCurrentTimestamp(), account));
            cb.addHeaders(headers);
            // Form posts need this content type so the server reads the body as the same
            // parameters that were signed.
            if (isMultipart) cb.addHeader("Content-Type", "application/x-www-form-urlencoded");
            cb.setHttpMethod("POST");
            final HttpURLConnection con = cb.create();
            con.setDoOutput(true);
            con.setDoInput(true);

            StringBuilder buf = new StringBuilder();
            // Parameter order does not matter because OAuth sorts parameters for the signature.
            if (params != null && !params.isEmpty()) {
                for (String e : params.keySet()) {
                    // URLEncoder encodes for forms, while OAuth uses RFC 3986; the replacements
                    // make the body match what was signed. Example: "a b*~" becomes "a+b*%7E" from
                    // URLEncoder and then "a%20b%2A~".
                    buf.append(e)
                            .append("=")
                            .append(URLEncoder.encode(params.get(e), "UTF-8")
                                    .replace("+", "%20").replace("*", "%2A")
                                    .replace("%7E", "~")).append('&');
                }
                // Drops the trailing '&' left by the loop.
                buf.delete(buf.length() - 1, buf.length());
            }
            String postBody;
            if (isMultipart) {
                postBody = buf.toString();
            } else {
                // direct message event as json body
                JSONObject target = new JSONObject();
                // The body has the form
                // {"event":{"type":"message_create","message_create":{"target":{"recipient_id":…},"message_data":{"text":…}}}}.
                target.put("recipient_id", recipientId);

                JSONObject message_data = new JSONObject();
                message_data.put("text", text);

                JSONObject attachment = new JSONObject();
                // The attachment object is added only when both a media id and a type are given.
                if (attachmentMediaId != null && attachmentType != null) {
                    JSONObject media = new JSONObject();
                    media.put("id", attachmentMediaId);

                    attachment.put("type", attachmentType);
                    attachment.put("media", media);
                    message_data.put("attachment", attachment);
                }

                JSONObject message_create = new JSONObject();
                message_create.put("target", target);
                message_create.put("message_data", message_data);

                JSONObject _event = new JSONObject();
                _event.put("type", "message_create");
                _event.put("message_create", message_create);

                JSONObject json = new JSONObject();
                json.put("event", _event);

                postBody = json.toString();
                Log.e("!!!params json!!!", postBody);
            }

            // The body is written with the platform default charset.
            final OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
            wr.write(postBody);
            wr.flush();
            wr.close();

            // getOutputStream has already opened the connection; connect on an open connection is
            // ignored.
            con.connect();

            // The status is recorded before the body is read, so the IOException handler below can
            // tell a 403.
            if (httpRC != null) {
                httpRC.setReturncode(con.getResponseCode());
                httpRC.setResponse(con.getResponseMessage());
            }

            // May throw reason 2 on a 429, which the TwitterException handler below passes on
            // unchanged.
            extractRateLimitFromResponse(con, path);

            final InputStream in;
            String errorMessage = null;
            // The error stream is non-null only for error statuses; its JSON decides the exception
            // reason.
            if (con.getErrorStream() != null) errorMessage = HttpTransport.getStringFromStream(con.getErrorStream());
            if (errorMessage != null && errorMessage.length() > 0) {
                try {
                    // map twitter error codes to TwitterException reasons
                    JSONObject j = new JSONObject(errorMessage);
                    if (j.has("errors")) {
                        JSONArray ja = j.getJSONArray("errors");
                        if (ja != null && ja.length() > 0) {
                            JSONObject first = ja.getJSONObject(0);
                            if (first != null && first.has("code")) {
                                // Only the first error of the array is mapped: 139→16, 142→19,
                                // 144→17, 151→21, 160→23, 272→22, 324→0, 327→8, 385→18, 186→20,
                                // 187→11; other codes fall through to reading the body.
                                int code = first.getInt("code");
                                if (code == 139) throw getException(first, 16);
                                else if (code == 142) throw getException(first, 19);
                                else if (code == 144) throw getException(first, 17);
                                else if (code == 151) throw getException(first, 21);
                                else if (code == 160) throw getException(first, 23);
                                else if (code == 272) throw getException(first, 22);
                                else if (code == 324) throw getException(first, 0);
                                else if (code == 327) throw getException(first, 8);
                                else if (code == 385) throw getException(first, 18);
                                else if (code == 186) throw getException(first, 20);
                                else if (code == 187) throw getException(first, 11);
                            }
                        }
                    } else if (j.has("error")) throw new TwitterException(j.getString("error"), 0);
                } catch (Exception e) {
                    // Only mapped TwitterExceptions escape; a JSON error in the error body is
                    // swallowed and the normal read below continues.
                    if (e instanceof TwitterException) {
                        throw (TwitterException) e;
                    }
                }
            }
            in = con.getInputStream();
            final String obj = HttpTransport.getStringFromStream(in);
            if (con != null) con.disconnect();
            return obj;

        } catch (final UnknownHostException e) {
            e.printStackTrace();
            UCLogger.i("Twitter", "!!! java.net.UnknownHostException " + e.getMessage());
            // connection failed.
            throw new TwitterException(
                    "Could not connect to " + path + ":\n" + e.toString(), 1);

        } catch (final IOException e) {
            e.printStackTrace();
            UCLogger.i("Twitter", "!!! IOException " + e.getMessage());
            // After a 403, a FileNotFoundException gives reason 3 and other IO errors reason 11;
            // any other IO failure is reason 1.
            if (httpRC != null && httpRC.getReturncode() == HttpURLConnection.HTTP_FORBIDDEN)
                if (e instanceof FileNotFoundException) throw new TwitterException(EMPTYSTRING, 3);
                else throw new TwitterException(EMPTYSTRING, 11);
            else
                throw new TwitterException("Could not connect to " + path + ":\n" + e.toString(), 1);

        } catch (final TwitterException e) {
            // Reasons 0, 2, 8, 11 and 16 to 23 pass through unchanged; any other reason is
            // rewrapped as a reason 1 connection failure.
            int reason = e.getReason();
            if (reason == 2 || reason == 8 || reason == 11 || (reason >= 16 && reason <= 23))
                throw e;
            if (reason == 0) throw e;
            throw new TwitterException("Could not connect to " + path + ":\n" + e.toString(), 1);
        } catch (Exception e) {
            UCLogger.i("Twitter", "!!! Exception " + e.toString());
            e.printStackTrace();
            throw new TwitterException("Could not connect to " + path + ":\n" + e.getMessage(), 1);
        }
    }

    /**
     * Posts the given bytes as a multipart message.
     *
     * @param location
     * @param params
     * @param headers
     * @param bytes
     * @param fieldname
     * @param httpRC
     * @param listener
     * @return
     * @throws TwitterException
     */
    public String signedHttpPostBytesMultipart(final String location, final Map<String, String> params,
                                               final Map<String, String> headers, final byte[] bytes, final String fieldname,
                                               final HttpReturnCode httpRC, ProgressListener listener) throws TwitterException {
        String result = null;

        try {

            ConnectionBuilder cb = new ConnectionBuilder(location);

            UCLogger.d("ApiLog", "POST " + location);
            HttpParameter[] parameters;
            if (params == null || params.size() == 0)
                parameters = null;
            else {
                parameters = new HttpParameter[params.size()];
                int pi = 0;
                for (Map.Entry<String, String> pair : params.entrySet()) {
                    if (pair.getValue() == null)
                        continue;
                    parameters[pi] = new HttpParameter(pair.getKey(), String.valueOf(pair.getValue()));
                    pi++;
                }
            }

            // The signature covers no body parameters, since multipart form fields are not part of
            // the OAuth base string.
            cb.addHeader("Authorization",
                    oAuthKeys.generateAuthorizationHeader("POST", location, null,
                            getCorrectedCurrentTimestamp(), account));
            cb.addHeaders(headers);
            cb.setHttpMethod("POST");
            // A chunk length switches the connection to chunked streaming, so the body is not
            // buffered whole in memory.
            cb.setChunkLength(2048);
            final HttpURLConnection con = cb.create();
            con.setDoOutput(true);
            con.setDoInput(true);

            // The listener is handed to MultipartBuilder, which reports transferred bytes to it.
            final MultipartBuilder mpb = new MultipartBuilder(con, listener);
            mpb.startMultipartMessage();

            // Text parameters are written as parts before the byte part named fieldname.
            if (params != null && !params.isEmpty()) {
                for (String e : params.keySet()) {
                    mpb.writePart(params.get(e), e);
                }
            }

            mpb.writePart(bytes, fieldname);
            mpb.closeMultipartMessage();

            if (httpRC != null) {
                httpRC.setReturncode(con.getResponseCode());
                httpRC.setResponse(con.getResponseMessage());
            }

            // May throw reason 2 on a 429; that reason is the only one passed on unchanged below.
            extractRateLimitFromResponse(con, location);

            // put the resource into a string
            String obj = HttpTransport.getStringFromStream(con.getInputStream());
            if (con != null)
                con.disconnect();

            result = obj;
        } catch (final UnknownHostException e) {
            e.printStackTrace();
            UCLogger.i("Twitter", "!!! java.net.UnknownHostException " + e.getMessage());
            // connection failed.
            throw new TwitterException(
                    "Could not connect to " + location + ":\n" + e.toString(), 1);

        } catch (final IOException e) {
            e.printStackTrace();
            UCLogger.i("Twitter", "!!! IOException " + e.getMessage());
            // A 403 is reported as reason 11, every other IO failure as reason 1.
            if (httpRC != null && httpRC.getReturncode() == HttpURLConnection.HTTP_FORBIDDEN)
                throw new TwitterException(EMPTYSTRING, 11);
            else
                throw new TwitterException("Could not connect to " + location + ":\n" + e.toString(), 1);

        } catch (final TwitterException e) {
            // Apart from reason 2 every TwitterException becomes a reason 1 connection failure.
            if (e.getReason() == 2)
                throw e;
            throw new TwitterException("Could not connect to " + location + ":\n" + e.toString(), 1);
        } catch (Exception e) {
            UCLogger.i("Twitter", "!!! Exception " + e.toString());
            e.printStackTrace();
            throw new TwitterException("Could not connect to " + location + ":\n" + e.getMessage(), 1);
        }

        return result;
    }

    public String signedHttpPostFileMultipart(final String location, final Map<String, String> params,
                                              final Map<String, String> headers, File f, final String fieldName, String type, final HttpReturnCode httpRC, ProgressListener listener) throws TwitterException {
        String result = null;

        try {

            ConnectionBuilder cb = new ConnectionBuilder(location);

            UCLogger.d("ApiLog", "POST " + location);

            // The signature covers no body parameters, as in signedHttpPostBytesMultipart.
            cb.addHeader("Authorization",
                    oAuthKeys.generateAuthorizationHeader("POST", location, null,
                            getCorrectedCurrentTimestamp(), account));
            cb.addHeaders(headers);
            cb.setHttpMethod("POST");
            cb.setChunkLength(2048);
            final HttpURLConnection con = cb.create();
            con.setDoOutput(true);
            con.setDoInput(true);

            final MultipartBuilder mpb = new MultipartBuilder(con, listener);
            mpb.startMultipartMessage();
            // The file part is written first.
            mpb.writePart(f, fieldName, type);

            // Params are form-encoded with the same RFC 3986 replacements as
            // signedDirectMessageHttpPost and written after the file part, before the closing
            // boundary.
            StringBuilder buf = new StringBuilder();
            if (params != null && !params.isEmpty())
            {
                for (String e : params.keySet())
                {
                    buf.append(e)
                            .append("=")
                            .append(URLEncoder.encode(params.get(e), DEFAULT_CHARSET)
                                    .replace("+", "%20").replace("*", "%2A")
                                    .replace("%7E", "~")).append('&');
                }
                buf.delete(buf.length() - 1, buf.length());
            }

            // Writes to the connection's output stream directly, alongside MultipartBuilder.
            OutputStreamWriter out = new OutputStreamWriter(
                    con.getOutputStream());
            out.write(buf.toString());
            // The closing boundary goes out before the writer is flushed and closed.
            mpb.closeMultipartMessage();

            out.flush();
            out.close();

            if (httpRC != null) {
                httpRC.setReturncode(con.getResponseCode());
                httpRC.setResponse(con.getResponseMessage());
            }

            extractRateLimitFromResponse(con, location);

            // put the resource into a string
            String obj = HttpTransport.getStringFromStream(con.getInputStream());
            if (con != null)
                con.disconnect();

            result = obj;
        } catch (final UnknownHostException e) {
            e.printStackTrace();
            UCLogger.i("Twitter", "!!! java.net.UnknownHostException " + e.getMessage());
            // connection failed.
            throw new TwitterException(
                    "Could not connect to " + location + ":\n" + e.toString(), 1);

        } catch (final IOException e) {
            e.printStackTrace();
            UCLogger.i("Twitter", "!!! IOException " + e.getMessage());
            if (httpRC != null && httpRC.getReturncode() == HttpURLConnection.HTTP_FORBIDDEN)
                throw new TwitterException(EMPTYSTRING, 11);
            else
                throw new TwitterException("Could not connect to " + location + ":\n" + e.toString(), 1);

        } catch (final TwitterException e) {
            if (e.getReason() == 2)
                throw e;
            throw new TwitterException("Could not connect to " + location + ":\n" + e.toString(), 1);
        } catch (Exception e) {
            UCLogger.i("Twitter", "!!! Exception " + e.toString());
            e.printStackTrace();
            throw new TwitterException("Could not connect to " + location + ":\n" + e.getMessage(), 1);
        }

        return result;
    }

    /**
     * Performs a signed get operation with the current account.
     *
     * @param path
     * @param params
     * @param auth
     * @return
     * @throws TwitterException
     */
    public String twitterGet(String path, Map<String, String> params, boolean auth) throws TwitterException {
        String result = null;
        // Uses the static account and lets twitterGet add include_entities.
        result = twitterGet(getAccount(), path, params, auth, false);
        return result;
    }

    /**
     * Performs a signed post operation.
     *
     * @param path      url to post to
     * @param auth      unused
     * @param params    post parameters
     * @param headers   additional headers
     * @param oauthKeys unused
     * @return the response
     * @throws TwitterException
     */
    public String twitterPost(String path, boolean auth, Map<String, String> params, Map<String, String> headers,
                              OAuthKeys oauthKeys) throws TwitterException {
        UCLogger.i("Twitter", "Uri: " + path);
        // A fresh HttpReturnCode is created and not kept, so callers of twitterPost cannot see the
        // status code.
        return signedHttpPost(path, params, headers, new HttpReturnCode());
    }

    /**
     * Performs un-selfretweet -posting
     * <p/>
     * Calling this method forces a refresh of the set the base_url / api_url
     * which might lead to problems since the authenticating user is determined
     * by the settings.
     */
    public Tweet unRetweet(TwitterAccount nativeAccount, final long id) throws TwitterException {
        // Switches the shared account and leaves it switched; with null the account set last is
        // used.
        if (nativeAccount != null) {
            setAccount(nativeAccount);
        } else {
            UCLogger.i("Twitter", "Native unRetweet with default account");
        }

        // A null params map leads to no signed parameters and an empty body.
        final String result = apiPost(getTWITTER_HOSTNAME() + "/statuses/unretweet/" + id + ".json", true, null);
        // Reply texts and parse failures map to reasons 10 and 8 as in sendReTweet.
        if (result == null) throw new TwitterException("Connection failed.", 1);
        if (result.contains("Share validations failed")) {
            throw new TwitterException("Already retweeted.", 10);
        } else if (result.contains("error\":\"Not found")) {
            throw new TwitterException("Already retweeted.", 8);
        }

        try {
            return Tweet.createFromJson(new JSONObject(result));
        } catch (JSONException e) {
            throw new TwitterException("Already retweeted.", 8);
        } catch (Exception ex) {
            throw new TwitterException(ex);
        }
    }

    public User unblockUser(final String userId) throws TwitterException {
        // The value is sent as screen_name; the options keep the returned user object small.
        final Map<String, String> params = asMap("screen_name", userId, "include_entities", "false", "skip_status",
                "true");
        final String result = apiPost(getTWITTER_HOSTNAME() + "/blocks/destroy.json", true, params);
        try {
            return new User(new JSONObject(result), null);
        } catch (final JSONException e) {
            throw new TwitterException(e);
        }
    }

    /**
     * Update the profile banner image
     *
     * @param a   activity used for image preprocessing
     * @param uri path of the image file
     * @return "ok" on success, otherwise the server response
     */
    public String updateBannerImage(Activity a, String uri) throws IOException {
        try {
            String result = null;
            // Built from the account's API URL directly rather than from getTWITTER_HOSTNAME.
            String serviceOperation = "https://" + account.getApiUrl() + "/account/update_profile_banner.json";
            // A GIF is refused before any file handling or request.
            if (uri.endsWith(".gif")) {
                throw new TwitterException("gif is not supported as banner image");
            }

            File tempJpgFile;
            tempJpgFile = new File(uri);
            boolean isTemporaryFile = false;
            long lastFilesize = 0;
            // 5,242,880 bytes is 5 × 1024 × 1024. The image is recompressed from the original path
            // while the temporary JPEG is larger than that and its size still changes.
            while (tempJpgFile.length() > 5242880) { // 5 MB
                try {

                    // Each pass decodes the original uri again; a null bitmap ends the upload with
                    // an exception.
                    Bitmap bitmapToPost = PhotoProvider.getBitmapToPost(a, uri, 0);
                    UCLogger.d("Twitter", "compressing image...");
                    if (bitmapToPost == null) throw new TwitterException("Image preprocessing failed.");
                    // Only temporary files made here are deleted; the caller's original file is
                    // never deleted.
                    if (isTemporaryFile) tempJpgFile.delete();
                    tempJpgFile = PhotoProvider.saveBitmapToTemporaryJPGFile(a, bitmapToPost);
                    isTemporaryFile = true;
                    long newFileSize = tempJpgFile.length();
                    // Another pass runs only while the result is over 5,242,880 bytes and its size
                    // changed from the last pass; an unchanged size ends the loop.
                    if (newFileSize > 5242880 && lastFilesize != newFileSize) {
                        lastFilesize = newFileSize;
                    } else {
                        break;
                    }
                } catch (final OutOfMemoryError o) {
                    UCLogger.e("Twitter", "", o);
                    throw new TwitterException(o.getMessage());
                }
            }
            UCLogger.d("Twitter", "Total Size determined: " + tempJpgFile.length());

            HttpReturnCode httpReturnCode = new HttpReturnCode();
            // The image goes as a multipart field named "banner"; the status code is read back
            // from httpReturnCode.
            result = signedHttpPostFileMultipart(serviceOperation, null, null, tempJpgFile, "banner",
                    "image/jpeg", httpReturnCode, null);
            int returnCode = httpReturnCode.getReturncode();
            // The temporary JPEG is removed once the upload has finished.
            if (isTemporaryFile) tempJpgFile.delete();
            UCLogger.d("Twitter", "Twitter response code" + returnCode);
            // 400 and 422 throw with their own messages.
            if (returnCode == HttpURLConnection.HTTP_BAD_REQUEST)
                throw new TwitterException("image data could not be processed");
            else if (returnCode == 422) throw new TwitterException("The image could not be resized, or is too large");
            else {
                // 200, 201 and 202 give "ok"; any other status returns the reply body as it came.
                switch (returnCode) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED:
                    case HttpURLConnection.HTTP_ACCEPTED:
                        result = "ok";
                        break;
                }
            }
            return result;
        } catch (TwitterException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (IllegalStateException e) {
            throw new TwitterException(e.getMessage(), 1);
        }
    }

    public boolean updateBio(String newbio) throws TwitterException {

        // Only the description is sent; true is returned whenever apiPost returns.
        final Map<String, String> params = asMap("description", newbio);
        apiPost(getTWITTER_HOSTNAME() + "/account/update_profile.json", true, params);
        return true;
    }

    public void updateList(String listname, String name, boolean publicVisible) {
        // Only the name and mode are sent.
        final Map<String, String> params = asMap("name", name, "mode", (publicVisible ? "public" : "private"));
        apiPost(getTWITTER_HOSTNAME() + "/lists/update.json", true, params);
    }

    /**
     * The maximum length of location is 30.
     *
     * @param loc_string
     * @return
     * @throws TwitterException
     * @throws UnsupportedEncodingException
     */
    public boolean updateLocation(final String loc_string) throws TwitterException, UnsupportedEncodingException {

        // Checked before any request. Example: a 31-character location throws
        // IllegalArgumentException; a null one throws NullPointerException.
        if (loc_string.length() > 30)
            throw new IllegalArgumentException("Status text must be 30 characters or less");

        // Only the location field is sent; true is returned whenever apiPost returns.
        final Map<String, String> params = asMap("location", loc_string);
        apiPost(getTWITTER_HOSTNAME() + "/account/update_profile.json", true, params);
        return true;
    }

    /**
     * Update the profile image
     *
     * @param a         activity used for image preprocessing
     * @param image_uri path of the image file
     * @return the updated {@link User} or null
     */
    public User updateProfileImage(Activity a, String image_uri) throws IOException, URISyntaxException,
            TwitterException, JSONException {
        User updatedPic = null;
        try {
            String result = null;
            // Built from the account's API URL directly rather than from getTWITTER_HOSTNAME.
            String serviceOperation = "https://" + account.getApiUrl() + "/account/update_profile_image.json";

            File tempJpgFile;
            String mime = "";
            // A GIF is uploaded unchanged as image/gif; other images are re-encoded as JPEG.
            if (image_uri.endsWith(".gif")) {
                mime = "image/gif";
                tempJpgFile = new File(image_uri);
            } else {
                tempJpgFile = null;
                mime = "image/jpeg";

                boolean needsCompress = true;
                long lastFilesize = 0;
                // Another pass runs while the new file is over 500 bytes and its size changed from
                // the last pass; each pass decodes the original image_uri again.
                while (needsCompress) {
                    try {
                        Bitmap bitmapToPost = PhotoProvider.getBitmapToPost(a, image_uri, 0);
                        UCLogger.d("Twitter", "compressing image...");
                        if (bitmapToPost == null) throw new TwitterException("Image preprocessing failed.");
                        tempJpgFile = PhotoProvider.saveBitmapToTemporaryJPGFile(a, bitmapToPost);
                        long newFileSize = tempJpgFile.length();
                        if (newFileSize > 500 && lastFilesize != newFileSize) {
                            needsCompress = true;
                            lastFilesize = newFileSize;
                        } else {
                            needsCompress = false;
                        }
                    } catch (final OutOfMemoryError o) {
                        UCLogger.e("Twitter", "", o);
                        throw new TwitterException(o.getMessage());
                    }
                }

            }
            UCLogger.d("Twitter", "Total Size determined: " + tempJpgFile.length());

            // The image goes as a multipart field named "image" with a listener that ignores
            // progress.
            result = signedHttpPostFileMultipart(serviceOperation, null, null, tempJpgFile, "image",
                    mime,
                    new HttpReturnCode(), new ProgressListener() {
                        @Override
                        public void transferred(long num) {
                        }
                    });
            // The reply is parsed into a User when possible; a parse failure leaves the result
            // null.
            if (result != null && result.length() > 0) {
                try {
                    JSONObject json = new JSONObject(result);
                    updatedPic = new User(json);
                } catch (Exception e) {
                }
            }
            UCLogger.d("Twitter", "Twitter response " + result);
            // The JPEG made here is deleted; a GIF was the caller's own file and is kept.
            if (!mime.equals("image/gif")) tempJpgFile.delete();
        } catch (TwitterException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (IllegalStateException e) {
            // An IllegalStateException becomes a reason 1 connection failure.
            throw new TwitterException(e.getMessage(), 1);
        }
        return updatedPic;
    }

    public boolean updateUrl(String url) throws TwitterException {

        final Map<String, String> params = asMap("url", url);
        apiPost(getTWITTER_HOSTNAME() + "/account/update_profile.json", true, params);
        return true;
    }

    public void userLists(String screenname) {
        final Map<String, String> args = asMap("screen_name", screenname);
        // The memberships request is sent and its reply is not returned.
        twitterGet(getTWITTER_HOSTNAME() + "/lists/memberships.json", args, true);
    }


    /**
     * Signed GET with the given account
     */
    private String signedHttpGetString(TwitterAccount nativeAccount, String path, Map<String, String> params) {
        // Same as the four-argument form with delete false, so an HTTP GET.
        return signedHttpGetString(nativeAccount, path, params, false);
    }


    /**
     * apiGet for Twitter API.
     */
    public List<Tweet> getListTimeline(TwitterAccount nativeAccount, TwitterList list, long statusId,
                                       boolean update) throws TwitterException {
        String obj = null;
        int account_id = nativeAccount.getAccountId();
        int count = 20;
        Map<String, String> map;
        // update true pages backwards with max_id (inclusive), false forwards with since_id; both
        // only for a positive statusId, with 20 tweets per page.
        if (update) {
            map = asMap("count", count, "slug", list.getListname(), "owner_screen_name", list.getListowner());
            if (statusId > 0) map.put("max_id", String.valueOf(statusId));
        } else {
            map = asMap("count", count, "slug", list.getListname(), "owner_screen_name", list.getListowner());
            if (statusId > 0) map.put("since_id", String.valueOf(statusId));
        }
        map.put("tweet_mode", "extended");
        try {
            // The request is signed with nativeAccount but built on this instance's hostname.
            obj = twitterGet(nativeAccount, getTWITTER_HOSTNAME() + "/lists/statuses.json", map, true);

        } catch (NullPointerException e) {
            e.printStackTrace();
            // A NullPointerException, such as one from a null account, becomes a reason 1
            // connection failure.
            throw new TwitterException("Connection failed.", 1);
        }
        // Not found maps to reason 3 and not authorized to reason 6.
        if (obj.contains("error\":\"Not found")) {
            throw new TwitterException("Not found", 3);
        } else if (obj.contains("error\":\"Not authorized")) {
            throw new TwitterException("Not authorized", 6);

        }
        return Tweet.getTweets(obj, account_id);
    }

    public List<Tweet> getTrends(long woeId) {
        String obj;
        JSONArray json;

        Map<String, String> param = new HashMap<String, String>();
        param.put("id", String.valueOf(woeId));
        // The woeid is sent as id.
        obj = twitterGet(getTWITTER_HOSTNAME() + "/trends/place.json", param, account.has_credentials());
        List<Tweet> tweets = new ArrayList<Tweet>();

        try {

            json = new JSONArray(obj);
            JSONArray tweetsJso;
            try {
                // Only the first location object's "trends" array is read; without one an empty
                // list is returned.
                tweetsJso = json.getJSONObject(0).getJSONArray("trends");
            } catch (JSONException e) {
                e.printStackTrace();
                return tweets;
            }
            for (int i = 0; i < tweetsJso.length(); i++) {
                // Each trend becomes a pseudo tweet whose id is its position in the list and whose
                // time is now in seconds, with placeholder user fields.
                String term = tweetsJso.getJSONObject(i).getString("name");
                StringUrlSpan text = new StringUrlSpan(term, null);
                // each trending topic is represented as a pseudo tweet
                Tweet trending_toppic = new Tweet(i, -1, text, new Date().getTime() / 1000, true, "trends",
                        false, "", "user_screenname", "user_avatar", "reply_user", -1, false, false,
                        0, "", 0.0, 0.0, 0, false, false, 0, null, "");
                // After a JSON error in the loop the pseudo tweets built so far are still
                // returned.
                tweets.add(trending_toppic);
            }
        } catch (JSONException e) {
            UCLogger.i("Twitter", e.toString());

        }
        return tweets;
    }

    public List<Tweet> getUserTimelineBeforeProfile(TwitterAccount nativeAccount, String user, Integer count,
                                                    long statusId) throws TwitterException {
        int account_id = nativeAccount.getAccountId();
        String obj;
        // max_id is statusId - 1 without a positive check. Example: 1000 gives 999, and 0 gives
        // -1.
        Map<String, String> map = asMap("count", count, "max_id", statusId - 1, "include_entities", "true");
        map.put("screen_name", user);
        map.put("tweet_mode", "extended");
        obj = twitterGet(nativeAccount, getTWITTER_HOSTNAME() + "/statuses/user_timeline.json", map, true);

        if (obj.contains("error\":\"Not authorized")) {
            throw new TwitterException("Not authorized", 6);
        }
        return Tweet.getTweets(obj, account_id);
    }

    public List<Tweet> getUserTimelineforProfile(TwitterAccount nativeAccount, String user, Integer count, long lastID)
            throws TwitterException {
        int account_id = nativeAccount.getAccountId();
        String obj;
        Map<String, String> map;
        if (lastID > 0) {
            // since_id only for a positive lastID; include_rts true keeps retweets in the profile
            // timeline.
            map = asMap("count", count, "since_id", lastID, "include_rts", "true", "include_entities", "true");
        } else {
            map = asMap("count", count, "include_rts", "true", "include_entities", "true");
        }
        map.put("screen_name", user);
        UCLogger.i("Twitter", "ACCOUNT: " + nativeAccount.getUsername());
        UCLogger.i("Twitter", "SCREEN_NAME: " + user);
        map.put("tweet_mode", "extended");
        obj = twitterGet(nativeAccount, getTWITTER_HOSTNAME() + "/statuses/user_timeline.json", map, true);
        UCLogger.i("Twitter", "USER_TIMELINE JSON: " + (!TextUtils.isEmpty(obj)?obj:"EMPTY"));
        if (obj.contains("error\":\"Not authorized")) {
            throw new TwitterException("Not authorized", 6);
        }
        return Tweet.getTweets(obj, account_id);
    }

    public User muteUser(String userid, boolean mute, TwitterAccount nativeAccount) throws TwitterException {
        // A null account returns null without a request.
        if (nativeAccount == null) return null;
        TwitterAccount a = getAccount();
        // Swaps the shared account for the mute call and puts the previous one back afterwards.
        setAccount(nativeAccount);
        User u = muteUser(asMap("screen_name", userid), mute);
        setAccount(a);
        return u;
    }

    /**
     * Sends a new direct message to the given user.
     *
     * @param recipientIScreenName user name of the recipient used in error messages, or null
     * @param recipientId          recipient userid
     * @param text                 plain text of the message
     * @param attachmentType       type of the attached media or null
     * @param attachmentMediaId    id of the attached media or null
     * @return the posted message
     * @throws TwitterException
     */
    public DirectMessage sendNewDirectMessage(final TwitterAccount nativeAccount, final long recipientId, String recipientIScreenName, final String text, final String attachmentType, final String attachmentMediaId)
            {

        DirectMessage message;

        // The screen name, or the id as text when no name is given, becomes the message of the
        // exceptions thrown below.
        String error_recipient = recipientIScreenName==null? String.valueOf(recipientId):recipientIScreenName;
        try {
            JSONObject json;
            // Switches the shared account and leaves it switched.
            if (nativeAccount != null) setAccount(nativeAccount);

            HttpReturnCode hrc = new HttpReturnCode();
            // Sends the JSON event with a JSON content type; no form parameters, so none are
            // signed.
            String result = signedDirectMessageHttpPost(false, getTWITTER_HOSTNAME() + "/direct_messages/events/new.json", null, asMap("Content-Type","application/json"), hrc, recipientId, text, attachmentType, attachmentMediaId);
            // A non-follower error in the reply gives reason 14 and a repeated message reason 11.
            if (result != null && result.contains("You cannot send messages to users who are not following you")) {
                UCLogger.i("Twitter",result);
                throw new TwitterException(error_recipient, 14);
            }
            if (result != null && result.contains("There was an error sending your message: Whoops! You already said that.")) {
                UCLogger.i("Twitter",result);
                throw new TwitterException(error_recipient, 11);
            }
            try
            {
                json = new JSONObject(result);
                JSONObject event = json.getJSONObject("event");
                // The reply wraps the created message in "event"; user data is then filled in from
                // the cache manager.
                message = DirectMessage.createEventFromJson(event);
                DirectMessageCacheManager.getInstance().setupDirectMessageByUser(message);

            }
            catch (JSONException jex)
            {
                throw new TwitterException(jex);
            }

        } catch (final Exception e) {
            // Only reasons 1 and 21 pass through; every other failure, rate limits and duplicates
            // included, becomes reason 14 with the recipient as message.
            if (e instanceof TwitterException) {
                TwitterException te = (TwitterException) e;
                if (te.getReason() == 1) {

                    throw te;
                }
                if (te.getReason() == 21) {

                    throw te;
                }
            }
            throw new TwitterException(error_recipient, 14);
        }
        return message;

    }

    public Tweet sendReply(TwitterAccount nativeAccount, String tweet, long in_reply_to_status_id, boolean hasLoc,
                           double lat, double lon, long placeId, String mediaIds, String excludeUsers) throws TwitterException {
        return sendReply(nativeAccount, tweet, in_reply_to_status_id, hasLoc, lat, lon, placeId, mediaIds, excludeUsers, null);
    }

    /**
     * Posts a new tweet.
     *
     * @param nativeAccount  Twitter Account Object
     * @param tweet          Text for Tweet
     * @param hasLoc         Whether this Tweet included location or not
     * @param lat            Latitude for Tweet
     * @param lon            Longitude for Tweet
     * @param placeId        place id, or 0 to use lat/lon
     * @param mediaIds
     * @param sourceTweetUri
     * @return {@link Tweet}
     * @throws TwitterException
     */
    public Tweet sendTweet(final TwitterAccount nativeAccount, final String tweet, final boolean hasLoc,
                           final double lat, final double lon, final long placeId, final String mediaIds, final String sourceTweetUri) throws TwitterException {

        // A fixed source value is sent; media_ids is a comma-separated id list or null.
        final Map<String, String> params = asMap("status", tweet, "source", "galvibex", "media_ids", mediaIds);

        if (nativeAccount != null) setAccount(nativeAccount);

        if (hasLoc) {
            // A placeId of 0 sends lat and long; any other value sends only place_id. Without
            // hasLoc neither is sent.
            if (placeId == 0) {
                params.put("lat", String.valueOf(lat));
                params.put("long", String.valueOf(lon));
            } else params.put("place_id", String.valueOf(placeId));
        }

        // tweet_mode compat asks for the classic reply shape of the created tweet.
        params.put("tweet_mode", "compat");
        // attachment_url is trimmed and sent only when given, for quoting a tweet.
        if (sourceTweetUri != null) params.put("attachment_url", sourceTweetUri.trim());

        String result = apiPost(getTWITTER_HOSTNAME() + "/statuses/update.json", true, params);
        // A duplicate in the reply body gives reason 11.
        if (result != null && result.contains("Status is a duplicate")) {
            throw new TwitterException("Status is a duplicate", 11);
        }
        try {
            // If the reply does not parse, the same parameters are posted once more and that reply
            // is used; every failure of the second try is rewrapped.
            return Tweet.createFromJson(new JSONObject(result));
        } catch (JSONException ex) {
            try {
                result = apiPost(getTWITTER_HOSTNAME() + "/statuses/update.json", true, params);
                if (result != null && result.contains("Status is a duplicate")) {
                    throw new TwitterException("Status is a duplicate", 11);
                }
                return Tweet.createFromJson(new JSONObject(result));
            }
            catch (Exception ex2) {
                throw new TwitterException(ex2);
            }
        } catch (Exception ex) {
            throw new TwitterException(ex);
        }
    }

    public User show(long id) throws TwitterException {
        // -1 as a user id would mean a screen-name lookup, so an id of -1 cannot be looked up by
        // id.
        return show(null, id, null);
    }

    public boolean showListMember(TwitterAccount nativeAccount, TwitterList list, long user_id) {
        boolean ret = false;

        try {
            Map<String, String> args = new HashMap<String, String>();
            args.put("slug", list.getListname());
            args.put("user_id", String.valueOf(user_id));
            // The owner is nativeAccount's own user id, so only lists owned by that account are
            // checked.
            args.put("owner_id", String.valueOf(nativeAccount.getUser_id()));
            // A user who is not a member gives a 404, which signedHttpGetString turns into a
            // reason 3 exception and which ends as false below.
            String resp = twitterGet(nativeAccount, getTWITTER_HOSTNAME() + "/lists/members/show.json", args, true);
            UCLogger.i("Twitter", "::showListMember(" + nativeAccount.toString() + "): " + resp);
            JSONObject jo = new JSONObject(resp);
            User u = new User(jo, null);
            // True only when the returned user has the asked-for id.
            if (u != null && u.id == user_id) ret = true;
        }

        //Return code 404 is ignored, since it just means the user is not a member of the list
        catch (TwitterException t) {
            // Every failure, a rate limit included, returns false.
            UCLogger.printStackTrace(t);
            ret = false;
        } catch (JSONException e) {
            UCLogger.printStackTrace(e);
            ret = false;
        } catch (Exception e) {
            UCLogger.w("Twitter", "404 error while checking list members");
            UCLogger.printStackTrace(e);
            ret = false;
        }

        return ret;
    }

    public String twitterGet(TwitterAccount nativeAccount, String path, Map<String, String> params, boolean auth) throws TwitterException {
        String result = null;
        // Adds include_entities unless the caller already set it.
        result = twitterGet(nativeAccount, path, params, auth, false);
        return result;
    }

    private String signedHttpGetString(TwitterAccount nativeAccount, String path, Map<String, String> params, boolean delete)
            throws TwitterException {

        UCLogger.i("ApiLog", path);
        try {
            final ConnectionBuilder cb;
            String errorMessage = null;
            String ret = null;

            // Throws reason 2 before any network traffic when the stored limit for this call is
            // used up.
            checkRateLimit(path);

            cb = new ConnectionBuilder(path);

            // A new signer per request, with this instance's consumer keys and the given account's
            // token; ReqestSigner stamps the server-corrected time.
            AbstractOAuthConsumer consumer = new ReqestSigner(
                    oAuthKeys.getConsumerKey(), oAuthKeys.getConsumerSecret());
            consumer.setTokenWithSecret(nativeAccount.getOAUTHToken(),
                    nativeAccount.getOAUTHSecret());
            // ConnectionBuilder signs the request with this consumer, so the OAuth parameters
            // cover params.
            cb.setConsumer(consumer);
            cb.addParameters(params);
            // DELETE is used only through apiDelete; it gets a chunk length of 0 and the body is
            // not read.
            cb.setHttpMethod(delete ? "DELETE" : "GET");
            cb.setChunkLength(delete ? 0 : 1024);

            final HttpURLConnection con = cb.create();
            try {
                con.connect();

                int responseCode = con.getResponseCode();
                UCLogger.i("Twitter", "HttpResponseCode: "+ responseCode + " " + con.getResponseMessage());
                // A 410 maps to reason 15, which twitterGet rethrows without a retry.
                if ( responseCode == 410 )
                    throw new TwitterException("Twitter has just turned off API v1.", 15);

                // Rate headers are read before the Date header, so this reply's reset time is
                // converted with the clock offset from the previous reply.
                extractRateLimitFromResponse(con, path);
                // Updates the clock offset and the global rate fields from this reply.
                parseServerTimeStamp(con);
                // For a GET the whole body is read in 1024-character chunks with the platform
                // default charset; an error status makes getInputStream throw.
                if (!delete) {
                    StringBuilder sb = new StringBuilder();
                    InputStreamReader in = new InputStreamReader(con.getInputStream());
                    final int bufferSize = 1024;
                    char[] buffer = new char[bufferSize];
                    int read = 0;
                    while ((read = in.read(buffer, 0, buffer.length)) != -1) {
                        sb.append(buffer, 0, read);
                    }
                    in.close();

                    ret = sb.toString();
                }
                else
                {
                    // A DELETE returns "ok" for 204 and "not" for any other status.
                    ret = responseCode == 204?"ok":"not";
                }
            }
            finally
            {
                try
                {
                    // Runs on success and on failure; the error body is read for logging and for
                    // the checks below.
                    errorMessage = HttpTransport.toString(con.getErrorStream(), null);
                    UCLogger.i("Twitter", "Error: " + errorMessage);
                    // A rejected timestamp re-reads the server time so the next request's OAuth
                    // timestamp uses the corrected clock.
                    if (errorMessage != null && errorMessage.contains("Timestamp out of bounds" ))
                    {
                        parseServerTimeStamp(con);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                con.disconnect();
                // Thrown from finally, this replaces any exception already under way with a reason
                // 2 exception.
                if (errorMessage != null && errorMessage.contains("Rate limit exceeded.")) {
                    throw new TwitterException("Rate limit exceeded.", 2);
                }

            }

            return ret;
        } catch (final UnknownHostException e) {
            e.printStackTrace();
            UCLogger.i("Twitter", "!!! java.net.UnknownHostException " + e.getMessage());
            // connection failed.
            throw new TwitterException("Could not connect to " + path + ":\n" + e.toString(), 1);
        } catch (final FileNotFoundException e) {
            UCLogger.e("Twitter", "404 not found: " + path);
            // HttpURLConnection throws FileNotFoundException when the body of a 404 is read, so
            // reason 3 means not found.
            throw new TwitterException("404 Not found", 3);
        } catch (final IOException e) {
            e.printStackTrace();
            UCLogger.i("Twitter", "!!! IOException " + e.getMessage());
            // IO errors mentioning "No authentication" become reason 13, others reason 1.
            if (e != null && e.getMessage() != null && e.getMessage().contains("No authentication"))
                throw new TwitterException("Could not connect to " + path + ":\n" + e.toString(), 13);
            else
                throw new TwitterException("Could not connect to " + path + ":\n" + e.toString(), 1);
        } catch (final TwitterException e) {
            UCLogger.i("Twitter", "TwitterException on " + path);
            // Reasons 2 and 15 pass unchanged; other TwitterExceptions keep their reason under a
            // "Could not get" message.
            if (e.getReason() != 2 && e.getReason() != 15)
                throw new TwitterException("Could not get " + path, e.getReason());
            else
                throw e;
        } catch (Exception e) {
            e.printStackTrace();
            UCLogger.i("Twitter", "!!! Exception " + e.toString());
            throw new TwitterException("Could not connect to " + path + ":\n" + e.getMessage(), 1);
        }
    }

    public Map<String, String> getSignatureHeaders(TwitterAccount nativeAccount) {
        return getSignatureHeaders(nativeAccount, false);
    }

    /**
     * Posts a reply.
     *
     * @param nativeAccount         Twitter Account Object
     * @param tweet                 Text for Tweet
     * @param in_reply_to_status_id id of the tweet this one replies to
     * @param hasLoc                Whether this Tweet included location or not
     * @param lat                   Latitude for Tweet
     * @param lon                   Longitude for Tweet
     * @param placeId               place id, or 0 to use lat/lon
     * @param mediaIds
     * @param excludeUsers
     * @param handlesToFilter       leading mentions to remove from the text
     * @return {@link Tweet}
     * @throws TwitterException
     */
    public Tweet sendReply(TwitterAccount nativeAccount, String tweet, long in_reply_to_status_id, boolean hasLoc,
                           double lat, double lon, long placeId, String mediaIds, String excludeUsers, List<String> handlesToFilter) throws TwitterException {

        if (nativeAccount != null) setAccount(nativeAccount);
        // Leading handles already listed in handlesToFilter are removed from the text, and
        // auto_populate_reply_metadata lets the server add the reply's mentions itself.
        final Map<String, String> params = asMap("status", filterReplyText(tweet, handlesToFilter), "in_reply_to_status_id",
                String.valueOf(in_reply_to_status_id), "source", "galvibex", "media_ids", mediaIds, "auto_populate_reply_metadata", "true");

        if (hasLoc) {
            if (placeId == 0) {
                params.put("lat", String.valueOf(lat));
                params.put("long", String.valueOf(lon));
            } else params.put("place_id", String.valueOf(placeId));
        }

        // exclude_reply_user_ids is sent only when non-empty.
        if (excludeUsers != null && excludeUsers.length() > 0) params.put("exclude_reply_user_ids", excludeUsers);

        String result = apiPost(getTWITTER_HOSTNAME() + "/statuses/update.json", true, params);

        // Only this exact error text with a trailing period gives reason 11.
        if (result != null && result.contains("error\":\"Status is a duplicate.")) {
            throw new TwitterException("Status is a duplicate.", 11);
        }

        try {
            return Tweet.createFromJson(new JSONObject(result));
        } catch (JSONException ex) {
            throw new TwitterException(ex);
        } catch (Exception ex) {
            throw new TwitterException(ex);
        }
    }

    public User show(String id, TwitterAccount nativeAccount) throws TwitterException {
        // -1 as user id selects the lookup by screen name.
        return show(id, -1, nativeAccount);
    }

    public String twitterGet(TwitterAccount nativeAccount, String path, Map<String, String> params, boolean auth, boolean omitEntities)
            throws TwitterException {
        String result = null;
        String obj = null;
        UCLogger.i("Twitter", "url: " + path);
        if (nativeAccount != null) UCLogger.i("Twitter", "Account: " + nativeAccount.toString());

        // The caller's map is changed in place: include_entities is added to it unless
        // omitEntities is set or the key is already present.
        if (params == null) params = new HashMap<String, String>();
        if (!omitEntities)
            if (!params.containsKey("include_entities"))
                params.put("include_entities", "true");

        // Start time for the duration logged on success and after the retry.
        long now = System.currentTimeMillis();
        try {
            obj = signedHttpGetString(nativeAccount, path, params);
            // A nonce error, a null body or the over-capacity page all count as failures and lead
            // to the retry below.
            if (obj != null && obj.contains("error\":\"Invalid / used nonce")) {
                UCLogger.i("Twitter", "Invalid / used nonce - retry");
                throw new Exception("Invalid / used nonce - retry");
            } else if (obj == null) {
                UCLogger.i("Twitter", "Empty response - wait and try again");
                throw new Exception("Connection failed. Please try again.");
            } else if (obj.contains("<title>Twitter / Over capacity</title>")) {
                UCLogger.i("Twitter", "Twitter / Over capacity");
                throw new Exception("Twitter is over capacity.");
            } else {
                UCLogger.i("Twitter", "twitterGet took " + (System.currentTimeMillis() - now) + " msec");

                result = obj;
                return result;
            }
        } catch (Exception ex) {

            if (ex instanceof TwitterException) {
                TwitterException te = (TwitterException) ex;
                // Reasons 3, 2 and 15 are passed on at once: a retry cannot change a not-found, a
                // rate limit or an ended API.
                if (te.getReason() == 3)
                    throw te;
                if (te.getReason() == 2 || te.getReason() == 15)
                    throw te;
            }

            UCLogger.i("Twitter", "RETRY RETRY - connection FAILED connection: " + path);

            try {
                // Waits 400 ms before the single retry; an interrupt only cuts the wait short.
                Thread.sleep(400);
            } catch (InterruptedException e) {
                UCLogger.i("Twitter", "Thread sleep for connectio retry interrupted");
            }

            try {
                // The retry falls back to the static account when nativeAccount is null.
                obj = signedHttpGetString(nativeAccount != null ? nativeAccount : getAccount(), path, params);
                if (obj == null) {
                    UCLogger.i("Twitter", "Empty response - wait and try again");
                    throw new TwitterException("Connection failed. Please try again.");
                }
                UCLogger.i("Twitter", "twitterGet took " + (System.currentTimeMillis() - now) + " msec WITH RETRY");
                result = obj;
            } catch (TwitterException ex2) {
                // A failure of the retry ends the call: a TwitterException keeps its reason,
                // anything else becomes a generic connection failure.
                throw ex2;
            } catch (Exception ex3) {
                throw new TwitterException("Connection failed. Please try again.");
            }

        } catch (final OutOfMemoryError e) {
            // On OutOfMemoryError memory info is logged around a garbage collection request and
            // reason 0 is thrown; the request is not retried.
            UCLogger.e("Twitter", "OOM Error in twitterGet !!! ");
            UCLogger.e("Twitter", "Trying to free some memory");
            UCLogger.i("Twitter", "mem before GC");
            UCLogger.printMemoryInfo();
            System.gc();
            UCLogger.e("Twitter", "mem after GC");
            UCLogger.printMemoryInfo();
            throw new TwitterException("Out of memory", 0);
        }
        return result;

    }

    private Map<String, String> getSignatureHeaders(TwitterAccount nativeAccount, String serviceProviderType) {
        // Switches the shared account and leaves it switched.
        setAccount(nativeAccount);
        final Map<String, String> headers = new HashMap<String, String>();
        // OAuth Echo: a third party can verify the account by sending the signed header below to
        // the URL named in X-Auth-Service-Provider.
        headers.put("X-Auth-Service-Provider", serviceProviderType);
        // The header signs a GET of the verify_credentials URL, not the request these headers
        // travel with.
        headers.put("X-Verify-Credentials-Authorization", oAuthKeys
                .generateAuthorizationHeader("GET", serviceProviderType, null, getCorrectedCurrentTimestamp(), account));

        return headers;
    }

    /**
     * Shows user's modified data if exists
     *
     * @param id user screen name
     * @param user_id user id, or -1 to look up by screen name
     * @param nativeAccount The account to show the user
     * @return {@link User}
     * @throws TwitterException
     */
    public User show(String id, long user_id, TwitterAccount nativeAccount) throws TwitterException {
        // Switches the shared account when one is given and leaves it switched.
        if (nativeAccount != null) setAccount(nativeAccount);

        String obj_result = null;
        // Any user_id other than -1 looks up by id alone; -1 looks up by screen name with
        // entities.
        Map<String, String> params = user_id != -1 ? asMap("user_id", user_id) : asMap("screen_name", id, "include_entities", "true");
        obj_result = signedHttpGetString(getTWITTER_HOSTNAME() + "/users/show.json", params);

        // Body texts are mapped before parsing: 503 text to reason 7, not found and suspended to
        // 5, over capacity to 9.
        if (obj_result.contains("HTTP Server Error 503 / No available server to handle this request")) {
            throw new TwitterException("No available server to handle this request", 7);
        }
        if (obj_result.contains("\"error\":\"Not found\"")) {
            throw new TwitterException(obj_result, 5);
        }
        if (obj_result.contains("Twitter / Over capacity")) {
            throw new TwitterException(obj_result, 9);
        }
        if (obj_result.contains("\"error\":\"User has been suspended")) {
            throw new TwitterException(obj_result, 5);
        }
        try {
            final JSONObject json = new JSONObject(obj_result);
            User u = new User(json, null);
            /*
             * If the user json contains a "status" element, we need to convert
			 * it into the Tweet class and add it as an field of the user
			 * instance (user.tweet)
			 */
            try {
                // The embedded latest status becomes the user's tweet field; a missing or bad
                // status is printed and leaves that field unset.
                JSONObject status = json.getJSONObject("status");
                u.tweet = Tweet.createFromJson(status);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return u;
        } catch (final JSONException e) {
            // A reply that is not a user object becomes reason 1.
            throw new TwitterException(e.toString(), 1);
        }
    }

    public List<Tweet> getMentions(Date date) throws TwitterException {

        String obj;
        // since is the date's GMT string form; a null date gives a null value.
        Map<String, String> map = asMap("since", date(date), "include_entities", "true");
        int account_id = account.getAccountId();
        map.put("tweet_mode", "extended");
        obj = twitterGet(getTWITTER_HOSTNAME() + "/statuses/mentions_timeline.json", map, true);
        return Tweet.getTweets(obj, account_id);
    }

    public User muteUser(long userid, boolean mute) throws TwitterException {
        return muteUser(asMap("user_id", userid), mute);
    }


    private User muteUser(Map<String, String> args, boolean mute) throws TwitterException {
        String resp;
        // mute selects the create endpoint, otherwise destroy; the reply is the affected user.
        resp = apiPost(getTWITTER_HOSTNAME() + (mute ? "/mutes/users/create.json" : "/mutes/users/destroy.json"), true, args);
        try {
            return new User(new JSONObject(resp), null);
        } catch (JSONException ex) {
            throw new TwitterException(ex);
        }
    }

    public List<Tweet> getFavorites(long statusId, boolean update)
    {
        String obj;

        int account_id = account.getAccountId();
        int count = 20;
        Map<String, String> map;
        // Same paging rule as getListTimeline: update pages backwards with max_id, otherwise
        // forwards with since_id, only for a positive statusId.
        if (update) {
            map = asMap("count", count);
            if (statusId > 0) map.put("max_id", String.valueOf(statusId));
        } else {
            map = asMap("count", count);
            if (statusId > 0) map.put("since_id", String.valueOf(statusId));
        }
        try {
            map.put("tweet_mode", "extended");
            obj = twitterGet(getTWITTER_HOSTNAME() + "/favorites/list.json", map, true);

        } catch (NullPointerException e) {
            e.printStackTrace();
            // A NullPointerException becomes a reason 1 connection failure.
            throw new TwitterException("Connection failed.", 1);
        }

        // Not found maps to reason 3 and not authorized to reason 6.
        if (obj.contains("error\":\"Not found")) {
            throw new TwitterException("Not found", 3);
        } else if (obj.contains("error\":\"Not authorized")) {
            throw new TwitterException("Not authorized", 6);

        }

        return Tweet.getTweets(obj, account_id);
    }

    public List<User> getMultipleUsers(long[] ids, long cursor) throws TwitterException {

        if (ids == null) return Collections.emptyList();
        StringBuilder big_args = new StringBuilder();
        // At most the first 100 ids are sent in one request.
        int max = Math.min(ids.length, 100);
        for (int i = 0; i < max; i++) {
            big_args.append(ids[i]);
            // Ids are joined with commas. Example: [1, 2, 3] gives "1,2,3".
            if (i != ids.length - 1) big_args.append(",");
        }
        final Map<String, String> params = asMap("user_id", big_args.toString(), "cursor", String.valueOf(cursor));
        String obj = twitterGet(getTWITTER_HOSTNAME() + "/users/lookup.json", params, account.has_credentials());
        List<User> i_users = User.getUsers(obj);
        // Stores the cursor User.getUsers left, which the ids lookups later report as their next
        // cursor.
        current_cursor = User.getCursor();
        // Users are put back into the order of the ids asked for.
        return sortUsers(ids, i_users);
    }

    /**
     * Returns the latest tweet of the given user
     */
    public Tweet getTweet(String id) throws TwitterException {

        String obj;
        int account_id = account.getAccountId();
        // count 1 asks for only the newest tweet of that screen name.
        Map<String, String> map = asMap("count", 1);
        map.put("screen_name", id);
        map.put("tweet_mode", "extended");
        obj = twitterGet(getTWITTER_HOSTNAME() + "/statuses/user_timeline.json", map, true);
        List<Tweet> tweets = Tweet.getTweets(obj, account_id);
        // null when the user has no tweets or the reply held none.
        return tweets == null || tweets.isEmpty() ? null : tweets.get(0);
    }

    public List<Tweet> getMentions(long statusId, boolean trimUsers, boolean update) throws TwitterException {
        String obj;
        int account_id = account.getAccountId();
        // trim_user shortens the embedded user objects to their ids.
        Map<String, String> map = asMap("since_id", "" + statusId, "trim_user", (trimUsers) ? "true" : "false",
                "include_entities", "true");
        map.put("tweet_mode", "extended");
        obj = twitterGet(getTWITTER_HOSTNAME() + "/statuses/mentions_timeline.json", map, true);
        return Tweet.getTweets(obj, account_id, update);
    }

    public FriendshipStatus isFriendship(String screenNameB) throws TwitterException {

        String friendship_object;
        FriendshipStatus result = null;

        // The source is the current account, so this tells the account's own relationship with
        // screenNameB.
        final Map<String, String> params = asMap("source_screen_name", getAccount().getUsername(), "target_screen_name", screenNameB);
        friendship_object = twitterGet(getTWITTER_HOSTNAME() + "/friendships/show.json", params, true);

        // A null reply or nonce error gets one more request.
        if (friendship_object == null || friendship_object.contains("Invalid / used nonce"))
            friendship_object = twitterGet(getTWITTER_HOSTNAME() + "/friendships/show.json", params, true);

        try {
            JSONObject friendship_json = new JSONObject(friendship_object);
            JSONObject j = friendship_json.getJSONObject("relationship");
            result = new FriendshipStatus(j);

        } catch (JSONException e) {

            UCLogger.i("Twitter", "json page: " + friendship_object);
            UCLogger.printStackTrace(e);
            // Reason 4 marks the JSON parse failure.
            throw new TwitterException("Json parser failed at friendship method", 4);
        }
        return result;

    }

    public ArrayList<FriendshipLookupStatus> lookupFriendships(long[] ids) throws TwitterException {
        // A null array gives an empty list without a request.
        if (ids == null) {
            return new ArrayList<FriendshipLookupStatus>();
        }
        StringBuilder big_args = new StringBuilder();
        // At most the first 100 ids are sent and looked up by user_id.
        int max = Math.min(ids.length, 100);
        for (int i = 0; i < max; i++) {
            big_args.append(ids[i]);
            if (i != ids.length - 1) big_args.append(",");
        }
        return lookupFriendships("user_id", big_args.toString());
    }

    public List<User> getMultipleUsers(String[] array, long cursor) throws TwitterException {

        // A null array gives an immutable empty list; all names are joined, without a 100-name
        // cap.
        if (array == null) return Collections.emptyList();
        StringBuilder big_args = new StringBuilder();
        int max = array.length;
        for (int i = 0; i < max; i++) {
            big_args.append(array[i]);
            if (i != array.length - 1) big_args.append(",");
        }
        final Map<String, String> params = asMap("screen_name", big_args.toString(), "cursor", String.valueOf(cursor));
        String obj = twitterGet(getTWITTER_HOSTNAME() + "/users/lookup.json", params, account.has_credentials());
        List<User> i_users = User.getUsers(obj);
        // Stores the reply's cursor in the shared current_cursor; users are returned in reply
        // order.
        current_cursor = User.getCursor();
        return i_users;
    }

    public List<Tweet> getUserTimeline(final String username, final Integer count, final long lastID, final long maxID, boolean no_retweets) throws TwitterException {
        String obj;
        int account_id = account.getAccountId();
        Map<String, String> map;
        // since_id and max_id are sent only when positive.
        if (lastID > 0) {
            map = asMap("count", count, "since_id", lastID, "include_entities", "true");
        } else {
            map = asMap("count", count, "include_entities", "true");
        }
        if (maxID > 0) map.put("max_id", String.valueOf(maxID));
        try {
            // The first request has no tweet_mode; only the retry after a nonce or OAuth error
            // asks for extended tweets.
            obj = twitterGet(createTwitterUrl("/statuses/home_timeline"), map, true);
            if (obj.contains("error\":\"Not authorized")) {
                throw new TwitterException("Not authorized", 6);
            } else if (obj.contains("error\":\"Invalid / used nonce") || obj.contains("error\":\"Could not authenticate with OAuth")) {
                UCLogger.i("Twitter", "first attempt return Invalid / used nonce - trying a second time before giving up");
                map.put("tweet_mode", "extended");
                String objRetry = twitterGet(getTWITTER_HOSTNAME()
                        + "/statuses/home_timeline.json", map, true);
                if (objRetry.contains("error\":\"Not authorized")) {
                    throw new TwitterException("Not authorized", 6);

                }
                return Tweet.getTweets(objRetry, account_id, no_retweets);
            }
        } catch (final Exception ioe) {
            // Every exception, TwitterException included, is rewrapped.
            throw new TwitterException(ioe);
        }
        return Tweet.getTweets(obj, account_id, no_retweets);
    }


    /**
     * Looks up the relationship to the given users (at most 100) via
     * friendships/lookup.json.
     *
     * @param users
     * @return a list of relationship entries
     */
    public ArrayList<FriendshipLookupStatus> lookupFriendships(List<User> users) throws TwitterException {

        // Null or empty gives an empty list without a request.
        if (users == null || users.size() == 0) {
            return new ArrayList<FriendshipLookupStatus>();
        }
        StringBuilder big_args = new StringBuilder();
        int max = Math.min(users.size(), 100);
        for (int i = 0; i < max; i++) {
            // Each user's string form is joined, for at most 100 users, and the list is looked up
            // by screen_name.
            big_args.append(users.get(i));
            if (i != users.size() - 1) big_args.append(",");
        }
        return lookupFriendships(big_args.toString());
    }

    public List<Tweet> getFavorites(long page) throws TwitterException {

        String obj;
        int account_id = account.getAccountId();
        // Page-numbered favorites of the static account's username.
        final Map<String, String> map = asMap("page", "" + page);
        map.put("screen_name", account.getUsername());
        map.put("tweet_mode", "extended");
        obj = twitterGet(getTWITTER_HOSTNAME() + "/favorites/list.json", map, true);
        return Tweet.getTweets(obj, account_id);
    }

    public List<Tweet> getFavorites(String id, long page) throws TwitterException {

        String obj;
        int account_id = account.getAccountId();
        final Map<String, String> map = asMap("page", "" + page);
        map.put("screen_name", id);
        map.put("tweet_mode", "extended");
        obj = twitterGet(getTWITTER_HOSTNAME() + "/favorites/list.json", map, true);
        return Tweet.getTweets(obj, account_id);
    }

    /**
     * Example: "/lists/list" gives the host followed by "/lists/list.json".
     */
    private String createTwitterUrl(String call) {
        return getTWITTER_HOSTNAME() + call + ".json";
    }

    private String date(Date date) {
        if (date == null) {
            return null;
        }
        // Uses Date.toGMTString's fixed GMT format; null gives null.
        return date.toGMTString();
    }

    private String encode(Object value) {
        // String.valueOf turns null into the text "null", which is then encoded; the platform
        // default charset is used.
        return URLEncoder.encode(String.valueOf(value));
    }

    public String apiGetNoRetry(String path, Map<String, String> params, boolean auth) throws TwitterException {
        // Same as signedHttpGetString: one signed GET with the current account, no
        // include_entities and no retry; auth is not consulted.
        return signedHttpGetString(path, params);
    }

    public TwitterAccount getAccount() {
        return account;
    }

    public long getCursor() {
        return current_cursor;
    }

    public String getName() {
        return name;
    }

    public String getOAuthHeaders(String url) {
        // A POST header with no parameters, signed with the static account and the corrected
        // timestamp.
        return oAuthKeys.generateAuthorizationHeader("POST", url, null, getCorrectedCurrentTimestamp(), account);
    }

    public OAuthKeys getOAuthKeys() {
        return oAuthKeys;
    }

    @Deprecated
    public int getRateLimitStatus() {
        // Always returns 15; no request is made.
        return 15;
    }

    @Deprecated
    public int getRateLimitStatusUncaught() {
        return 15;
    }

    public String getSavedSearches() {
        return twitterGet(getTWITTER_HOSTNAME() + "/saved_searches/list.json", null, true);
    }

    public List<User> getSuggestedUsers(String slug) throws TwitterException {
        return User.getUsers(twitterGet(getTWITTER_HOSTNAME() + "/users/suggestions/" + slug + ".json", null, true));
    }

    public String getTWITTER_HOSTNAME() {
        return TWITTER_HOSTNAME;
    }

    @Deprecated
    public boolean isRateLimited() {
        return false;
    }

    public void resetCursor() {
        // -1 asks the API for the first page on the next paged request.
        current_cursor = -1;
    }

    public void setTWITTER_HOSTNAME(String hostname) {
        TWITTER_HOSTNAME = hostname;
    }

    public String signedHttpPost(String path, Map<String, String> params, Map<String, String> headers,
                                 HttpReturnCode httpRC) throws TwitterException {
        // true selects the form-encoded path of signedDirectMessageHttpPost; recipient and text
        // are only used by the JSON path.
        return signedDirectMessageHttpPost(true, path, params, headers, httpRC, -1, null, null, null);
    }

    public String twitterDMGet(String path, Map<String, String> params, boolean auth) throws TwitterException {
        // Passes omitEntities, so no include_entities parameter is added to direct message
        // requests.
        return twitterGet(getAccount(), path, params, auth, true);
    }

    /**
     * Inner, not static, so it is created from a wrapper instance; orders entries by remaining
     * calls, fewest first.
     */
    public class RateLimit implements Comparable<RateLimit> {
        /**
         * Device-clock milliseconds of the last call let through; checkRateLimit uses it for its
         * 2-minute forced retry.
         */
        public long lastCall;
        public int limit;
        public long resetTime;
        public String name;

        /**
         * lastCall starts at 0, so the first checkRateLimit on such an entry always lets the call
         * through.
         */
        public RateLimit(int limit, long resetTime, String name) {
            lastCall = 0;
            this.limit = limit;
            this.resetTime = resetTime;
            this.name = name;
        }

        public RateLimit(int limit, long resetTime, String name, long lastCall) {
            this.limit = limit;
            this.resetTime = resetTime;
            this.name = name;
            this.lastCall = lastCall;
        }

        @Override
        public int compareTo(RateLimit other) {
            // Compares only the remaining limit; resetTime and name do not take part.
            if (limit < other.limit) {
                return -1;
            }
            if (limit > other.limit) {
                return 1;
            }
            return 0;
        }

        public long getLastCall() {
            return lastCall;
        }

        public void setLastCall(long lastCall) {
            this.lastCall = lastCall;
        }
    }

    /**
     * Holds one reply's ids and hands them out in pages with a moving position, along with the
     * cursors of the request.
     */
    public static final class UserIdsResult {
        /**
         * Not read by this class; getIds() uses its own literal 20.
         */
        public static final int MAX_ITEMS_PER_REQUEST = 20;
        public static final int MAX_ITEMS_POSSIBLE = 5000;
        /**
         * Index of the next id to hand out; getIds advances it by the requested count, possibly
         * past the end.
         */
        int position = 0;
        long prevCursor = -1;
        long nextCursor = -1;
        long[] ids;

        public UserIdsResult(long[] ids) {
            this.ids = ids;
            // A null array is replaced by an empty one, so the size and paging methods always have
            // an array.
            if (ids == null) {
                this.ids = new long[0];
            }
        }

        public long[] getAllIds() {
            if (ids == null) {
                return new long[0];
            }
            // Position is saved and restored, so reading all ids does not disturb paging in
            // progress.
            int savedPosition = position;
            position = 0;
            long[] all = new long[ids.length];
            int index = 0;
            // Walks pages of 20 from the start until an empty page. Example: 45 ids give pages of
            // 20, 20 and 5, then an empty one.
            for (long[] page = getIds(); page.length > 0; page = getIds()) {
                for (int i = 0; i < page.length; i++) {
                    all[index] = page[i];
                    index++;
                }
            }
            position = savedPosition;
            return all;
        }

        public long[] getIds() {
            return getIds(20);
        }

        /**
         * True while unread ids remain; the page computation reduces to position < ids.length.
         */
        public boolean hasNext() {
            if (position >= ids.length) {
                return false;
            }
            // Example: 45 ids at position 40 give end 60, clamped to 45, so 5 remain and the
            // result is true.
            int end = position + 20;
            return (end > ids.length ? ids.length : end) - position > 0;
        }

        public long[] getIds(int count) {
            if (position >= ids.length) {
                return new long[0];
            }
            int end = position + count;
            // copyOfRange with an end clamped to the length gives a short last page instead of
            // zero padding.
            long[] page = Arrays.copyOfRange(ids, position, end > ids.length ? ids.length : end);
            // Position moves by count, not by the page length, so after the last page it may pass
            // the end, and later calls return empty arrays.
            position += count;
            return page;
        }

        public long getNextCursor() {
            return nextCursor;
        }

        public int getPosition() {
            return position;
        }

        public long getPrevCursor() {
            return prevCursor;
        }

        public int getSize() {
            return ids.length;
        }

        public void resetPosition() {
            position = 0;
        }

        public void setNextCursor(long nextCursor) {
            this.nextCursor = nextCursor;
        }

        public void setPrevCursor(long prevCursor) {
            this.prevCursor = prevCursor;
        }
    }

    /**
     * OAuth consumer that signs with the server corrected timestamp
     */
    public static class ReqestSigner extends DefaultOAuthConsumer {
        /**
         * Required because signpost consumers are Serializable.
         */
        private static final long serialVersionUID = -7874485419605525319L;

        public ReqestSigner(String consumerKey, String consumerSecret) {
            super(consumerKey, consumerSecret);
        }

        @Override
        protected String generateTimestamp() {
            // signpost asks this method for oauth_timestamp; the server-corrected value keeps
            // signatures accepted when the device clock is off by more than the server allows.
            return String.valueOf(TwitterApiWrapper.getCorrectedCurrentTimestamp());
        }
    }

    public static class MyHostnameVerfier extends AbstractVerifier {
        @Override
        public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
            // Uses the library's shared hostname check with strict subdomain matching turned off.
            verify(host, cns, subjectAlts, false);
        }
    }
}
