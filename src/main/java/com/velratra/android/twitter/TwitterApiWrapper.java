/*
 * Wraps a Twitter-style REST API for an Android client. Each public method builds an endpoint URL
 * from the account's host, sends it through a shared GET or POST path that adds Basic or OAuth
 * authorization, and turns the JSON reply into model objects or a TwitterException. Every response
 * that reaches those paths has its Date and rate-limit headers copied into static fields, and the
 * clock offset measured there corrects the OAuth timestamp of later calls. setAccount, which the
 * constructor runs, fixes the credentials, the SSL choice and the host, and it replaces a static
 * account that every instance and the nested message type read. Cursor paging for list members and
 * subscribers reads one static cursor, which getFriends writes.
 */
package com.velratra.android.twitter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.EditText;

import com.galvibex.misc.TwitterException;
import com.velratra.android.api.PostUpService;
import com.solronex.model.twitter.TrendingLocation;
import com.velratra.android.models.Tweet;
import com.velratra.android.models.TwitterList;
import com.velratra.android.models.User;
import com.solronex.net.HttpParameter;
import com.velratra.android.transport.HttpTransport;
import com.velratra.android.ui.ImageCache;
import com.solronex.net.oauth.OAuthKeys;
import com.solronex.helper.util.StringUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.james.mime4j.MimeException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers used but not declared here, such as httpClient, asMap, getResponse and getCredentials,
 * come from HttpTransport, so every request made by this class goes through that shared client.
 */
public final class TwitterApiWrapper extends HttpTransport {
    public static final String EMPTYSTRING = "";
    public static final String NULLSTRING = "null";
    public static final boolean ENABLE_DEBUG = false;
    static final String TAG = "Twitter";
    /**
     * 1000 * 60 * 5 = 300,000 ms, a five-minute window expressed in milliseconds.
     */
    public static final long MAX_TWITTER_TIME_OFFSET_ACCURACY = 1000 * 60 * 5;
    /**
     * 1000 * 12 = 12,000 ms.
     */
    public static final int TWITTER_OPERATION_TIMEOUT = 1000 * 12;
    /**
     * Epoch milliseconds taken from the last response's Date header by parseServerTimeStamp; stays
     * -1 until a response carrying that header has been parsed.
     */
    public static long server_time_stamp = -1;
    /**
     * Remaining request count from the last X-RateLimit-Remaining header; -1 until one has been
     * seen.
     */
    public static long server_rate_limit = -1;
    /**
     * Request ceiling from the last X-RateLimit-Limit header; -1 until one has been seen.
     */
    public static long server_rate_max = -1;
    /**
     * Value of the last X-RateLimit-Reset header, stored as received with no unit conversion.
     */
    public static long server_rate_reset = -1;
    /**
     * Server clock minus local clock in milliseconds. For example, a server 3 s ahead gives 3000.
     * Zero means no correction until the first Date header arrives.
     */
    public static long server_timestamp_difference = 0;
    /**
     * 1000 * 60 * 60 * 12 = 43,200,000 ms, which is twelve hours.
     */
    public static final long CHANNELS_CACHE_EXPIRE = 1000 * 60 * 60 * 12;
    /**
     * Static, so it is shared by every instance. getFriends stores the next cursor here,
     * resetCursor puts back the starting value -1, and listSubscribers and getListMembers send
     * whatever value it holds.
     */
    private static long current_cursor = -1;
    /**
     * getTransparentOAUTHCredentials sets this to true and sets it back to false after the token
     * reply has been parsed. While it is true, the long apiPost also applies the Referer and the
     * caller-supplied headers.
     */
    private static boolean enableCookies = false;
    /**
     * Read and connect timeouts of 50 s, used only by the HttpURLConnection requests in
     * postAlternativeXXXXX.
     */
    private static final int timeOutMilliSecs = 50000;
    private static final int connectTimeOutMilliSecs = 50000;
    /**
     * Browser-style User-Agent, sent with the public search request and the anonymous profile
     * timeline request.
     */
    private static final Header HTTP_USER_AGENT_HEADER = new BasicHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 2.0.50727)");
    Bitmap bitmap_to_post;
    /**
     * name and password are copied from the account in setAccount and used for Basic authorization
     * and for the "can authenticate" checks of the timeline methods.
     */
    private String name;
    private String password;
    private boolean enableSSL;
    /**
     * Chooses between OAuth signing and Basic authorization in the request paths.
     */
    private boolean use_oauth;

    /**
     * One direct message, built either from a JSON reply or from all of its fields. The outbox
     * flag decides whether the display getters return the recipient's data (sent messages) or the
     * sender's data (received messages).
     */
    public static final class DirectMessage {
        public static final String AUTHORITY = "ubersocial.provider.DirectMessage";

        /**
         * createdAt is epoch milliseconds. id and text are fixed at construction; the remaining
         * fields are public and mutable.
         */
        private final long createdAt;
        private final long id;
        private final String text;
        public String user_name;
        public String user_screenname;
        public String user_avatar;
        public long sender_id;
        public int account_id;
        public boolean readflag = false;
        /**
         * True for messages the account sent. The JSON constructor derives it from which id keys
         * are present and from a match on the account's screen name.
         */
        public boolean outbox;
        public String recipient_userscreenname;
        public long recipient_id;
        public String recipient_username;
        public String recipient_avatar;

        /**
         * Static factory for twitter messages
         */
        static List<DirectMessage> getMessages(String json, int account_id) throws TwitterException {
            List<DirectMessage> list;
            // A null, blank or literal "null" reply yields Collections.emptyList(), which cannot
            // be modified, instead of failing to parse.
            if (json == null || json.trim().equals(EMPTYSTRING) || json.trim().equals(NULLSTRING)) {
                list = Collections.emptyList();
            } else {
                try {
                    List<DirectMessage> msgs = new ArrayList<DirectMessage>();
                    // A reply that is not a JSON array at all throws TwitterException, so the
                    // caller gets no partial result.
                    JSONArray arr = new JSONArray(json);
                    for (int i = 0; i < arr.length(); i++) {
                        // The per-element try lets one malformed message be logged and skipped
                        // while the rest of the page is still returned.
                        try {
                            JSONObject obj = arr.getJSONObject(i);
                            DirectMessage u = new DirectMessage(obj);
                            // Replaces the account_id the JSON constructor read from the static
                            // account with the id the caller passed in.
                            u.account_id = account_id;
                            msgs.add(u);
                        } catch (JSONException e) {
                            Log.d(TAG, "JsonException in getMessages " + e.toString());
                        }
                    }
                    list = msgs;
                } catch (JSONException e) {
                    throw new TwitterException(e);
                }
            }
            return list;
        }

        /**
         * Takes every field as given, with no parsing and no outbox derivation.
         */
        public DirectMessage(long id, String text, long created_at, String user_name, String user_screenname, String user_avatar, long sender_id, int account_id, boolean readflag, boolean outbox, String recipient_userscreenname, long recipient_id, String recipient_username, String recipient_avatar) {
            super();
            this.id = id;
            this.text = text;
            this.createdAt = created_at;
            this.user_name = user_name;
            this.user_screenname = user_screenname;
            this.user_avatar = user_avatar;
            this.sender_id = sender_id;
            this.account_id = account_id;
            this.readflag = readflag;
            this.outbox = outbox;
            this.recipient_userscreenname = recipient_userscreenname;
            this.recipient_id = recipient_id;
            this.recipient_username = recipient_username;
            this.recipient_avatar = recipient_avatar;
        }

        /**
         * Parses one message object. Later steps can override earlier ones, so the order of the
         * checks below decides the sender, the recipient and the outbox flag.
         */
        DirectMessage(JSONObject obj) throws JSONException, TwitterException {
            id = obj.getLong("id");
            // text is passed through StringUtils.unescapeHTML, so the stored text holds the
            // unescaped characters rather than HTML entities.
            text = StringUtils.unescapeHTML(jsonGet("text", obj).toString(), 0);

            String createdAtText = jsonGet("created_at", obj);
            // The deprecated Date(String) parser turns the created_at text into a Date, and
            // getTime() stores it as epoch milliseconds.
            createdAt = new Date(createdAtText).getTime();
            // Read from the static account, so the account set most recently by setAccount
            // determines this default.
            account_id = account.getAccount_id();
            // A recipient_id marks the message as sent, but a later sender_id sets outbox back to
            // false. An object carrying both ids therefore ends as received unless the screen-name
            // check further down flips it.
            if (obj.has("recipient_id")) {
                recipient_id = obj.getLong("recipient_id");
                outbox = true;
            }
            if (obj.has("sender_id")) {
                sender_id = obj.getLong("sender_id");
                outbox = false;
            }
            // A nested "sender" object is preferred over "user". Either one overwrites sender_id
            // with the id from the user object.
            if (obj.has("sender")) {
                User sender = new User(obj.getJSONObject("sender"));

                user_name = sender.name;
                user_screenname = sender.screenName;
                sender_id = sender.id;
                user_avatar = sender.profileImageUrl;
            } else if (obj.has("user")) {
                User sender = new User(obj.getJSONObject("user"));
                user_name = sender.name;
                user_screenname = sender.screenName;
                user_avatar = sender.profileImageUrl;
                sender_id = sender.id;
            }
            // A sender whose screen name matches the current account's user name, ignoring case,
            // marks the message as sent whatever the id keys said.
            if (user_screenname != null && user_screenname.equalsIgnoreCase(account.getUsername())) outbox = true;

            if (obj.has("recipient")) {
                // The recipient uses the two-argument User constructor, and the avatar is stored
                // as the string form of profileImageUrl.
                User recipient = new User(obj.getJSONObject("recipient"), null);
                recipient_username = recipient.name;
                recipient_userscreenname = recipient.screenName;
                recipient_avatar = recipient.profileImageUrl.toString();
            }
        }

        /**
         * Returns the other party of the conversation: the recipient for sent messages, the sender
         * otherwise. userealnames picks the display name over the screen name.
         */
        public String getDisplayTitle(boolean userealnames) {
            if (outbox) {
                return userealnames ? recipient_username : recipient_userscreenname;
            } else {
                return userealnames ? user_name : user_screenname;
            }
        }

        /**
         * Same other-party rule as getDisplayTitle, always returning the display name.
         */
        public String getDisplayUsername() {
            if (outbox) {
                return recipient_username;
            } else {
                return user_name;
            }
        }

        /**
         * Avatar URL of the other party, using the same outbox rule.
         */
        public String getDisplayAvatar() {
            if (outbox) {
                return recipient_avatar;
            } else {
                return user_avatar;
            }
        }

        /**
         * Id of the other party: recipient_id for sent messages, sender_id otherwise.
         */
        public long getFilterUserId() {
            if (outbox) {
                return recipient_id;
            } else {
                return sender_id;
            }
        }

        public long getCreatedAt() {
            return createdAt;
        }

        public long getId() {
            return id;
        }

        public String getText() {
            return text;
        }

        public String toString() {
            return "from: " + user_screenname + " to: " + recipient_username + " : " + text;
        }

        /**
         * Builds the key from the display user name, an underscore, sender_id, and the avatar URL
         * from its last dot onward. For example, name "Ann", sender 42 and an avatar ending in
         * "p.png" give "Ann_42.png".
         */
        public String getAvatarHash(boolean filterByPerson) {
            return getDisplayUsername() + "_" + sender_id + getDisplayAvatar().substring(getDisplayAvatar().lastIndexOf('.'));
        }

        /**
         * Same key format, but always built from the sender's screen name and avatar.
         */
        public String getAvatarHash() {
            return user_screenname + "_" + sender_id + user_avatar.substring(user_avatar.lastIndexOf('.'));
        }

        /** The content:// style URL for this table */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/directs");

        /** The MIME type of {@link #CONTENT_URI} providing a directory of Directmessages. */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.galvibex.directmessage";

        /** The MIME type of a {@link #CONTENT_URI} sub-directory of a single directmessage. */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.galvibex.directmessage";

        public static final int DIRECTMESSAGE = 1;

        public static final int DIRECTMESSAGE_ID = 2;

    }

    /**
     * A multipart body that streams from an InputStream in 8 KiB chunks instead of holding the
     * whole content in memory.
     */
    private class ByteArrayBody extends AbstractContentBody {
        byte[] buffer = new byte[8 * 1024];
        InputStream is;
        private final String fileName;

        public ByteArrayBody(InputStream is, String mimeType, String fileName) {
            super(mimeType);
            this.is = is;
            this.fileName = fileName;
        }

        public String getFilename() {
            return fileName;
        }

        /**
         * Copies until read returns 0 or -1 and logs the running count. The total comes from
         * available(), which InputStream only defines as an estimate, so the logged total may not
         * match the bytes written.
         */
        public void writeTo(OutputStream out, int mode) throws IOException, MimeException {
            int total = is.available();
            int cur = 0;
            int count;
            while ((count = is.read(buffer)) > 0) {
                out.write(buffer, 0, count);
                cur += count;
                Log.i(TAG, cur + " of " + total + " bytes written");
            }
        }

        @Override
        public String getCharset() {
            // No charset applies to binary image content.
            return null;
        }

        @Override
        public long getContentLength() {
            // Reports available() at the moment it is asked; if available() throws an IOException,
            // the reported length is 0.
            long l = 0;

            try {
                l = is.available();
            } catch (IOException ignored) {
            }
            return l;
        }

        @Override
        public String getTransferEncoding() {
            // The part is declared as binary, so the bytes go out without transfer encoding.
            return "binary";
        }
    }

    /**
     * Matches the HTTP Date header once parseServerTimeStamp has replaced "GMT" with "+0000" for
     * the Z pattern. SimpleDateFormat is not thread-safe, and this instance is shared by every
     * request.
     */
    static final SimpleDateFormat serverTimestampFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
    /**
     * Produces the OAuth Authorization header values for GET, POST, profile image upload, echo
     * headers and the token exchange.
     */
    private OAuthKeys oAuthKeys;
    /**
     * Sent as Referer only from the long apiPost, and only while enableCookies is true.
     */
    public String static_referer = null;
    /**
     * Static, so setAccount on any instance changes the account seen by every instance and by
     * DirectMessage.
     */
    public static TwitterAccount account = new TwitterAccount();
    /**
     * Replaced in setAccount by the scheme plus the account's API URL. Request paths are appended
     * to it with a leading slash.
     */
    private String TWITTER_HOSTNAME = "http://twitter.com";
    /**
     * When this flag is set, searches, follows and unfollows are also reported to the logging
     * service.
     */
    final boolean solronexAPI;
    /**
     * When this flag is set, posted tweets, retweets and favorites are also reported to the
     * logging service.
     */
    final boolean solronexLoggerAPI;

    /**
     * setAccount runs before the keys are stored, so the host and the credentials are in place
     * once the constructor returns.
     */
    public TwitterApiWrapper(TwitterAccount account, OAuthKeys mOAuthKeys, boolean solronexAPI, boolean solronexLoggerAPI) {
        this.solronexAPI = solronexAPI;
        this.solronexLoggerAPI = solronexLoggerAPI;
        setAccount(account);
        this.oAuthKeys = mOAuthKeys;
    }

    /**
     * Handles two reply shapes: a top-level "trends" array, or a "trends" object whose first
     * listed key holds the array. Each trend becomes a placeholder Tweet whose id is its index,
     * whose text is the trend name and whose time is now in seconds.
     */
    public List<Tweet> getTrends() {
        String json = apiGet(getTWITTER_HOSTNAME() + "/trends/current.json", null, account.has_credentials());
        List<Tweet> tweetlist = new ArrayList<Tweet>();
        try {
            JSONObject root = new JSONObject(json);
            JSONArray trends;

            try {
                trends = root.getJSONArray("trends");
            } catch (JSONException e) {
                JSONObject trendsObject = root.getJSONObject("trends");
                // Takes whichever key names() lists first, so only one group of trends is read
                // when the object holds several.
                trends = trendsObject.getJSONArray(trendsObject.names().getString(0));
            }

            for (int i = 0; i < trends.length(); i++) {
                JSONObject jtweet = trends.getJSONObject(i);
                Tweet t = new Tweet(i, -1L, jtweet.getString("name"), new Date().getTime() / 1000, true, "trends", false, EMPTYSTRING, "user_screenname", "user_avatar",
                        "reply_user", -1, false, 0, EMPTYSTRING, 0.0f, 0.0f, 0L, false, false);
                tweetlist.add(t);
            }
        } catch (JSONException e) {
            // A parse error part-way through is only logged, so the trends collected before it are
            // still returned.
            Log.i(TAG, e.toString());
        }
        return tweetlist;
    }

    /**
     * Expects an array whose first element carries "trends". If that element or key is missing, an
     * empty list is returned at once.
     */
    public List<Tweet> getTrends(long woeid) {
        String json = apiGet(getTWITTER_HOSTNAME() + "/trends/" + String.valueOf(woeid) + ".json", null, account.has_credentials());
        List<Tweet> tweetlist = new ArrayList<Tweet>();
        try {
            JSONArray array = new JSONArray(json);
            JSONArray trends;
            try {
                trends = array.getJSONObject(0).getJSONArray("trends");
            } catch (JSONException e) {
                e.printStackTrace();
                return tweetlist;
            }

            for (int i = 0; i < trends.length(); i++) {
                JSONObject jtweet = trends.getJSONObject(i);
                Tweet t = new Tweet(i, -1L, jtweet.getString("name"), new Date().getTime() / 1000, true, "trends", false, EMPTYSTRING, "user_screenname", "user_avatar",
                        "reply_user", -1, false, 0, EMPTYSTRING, 0.0f, 0.0f, 0L, false, false);
                tweetlist.add(t);
            }
        } catch (JSONException e) {
            Log.i(TAG, e.toString());
        }
        return tweetlist;
    }

    /**
     * Returns available trends locations
     * 
     * @return a list of trending locations
     */
    public List<TrendingLocation> getLocationsForTrends() {
        // parentid may be absent, in which case optLong gives 0. The other keys are required, and
        // a missing one ends parsing with the locations read so far.
        String json = apiGet(getTWITTER_HOSTNAME() + "/trends/available.json", null, account.has_credentials());
        List<TrendingLocation> locations = new ArrayList<TrendingLocation>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject jTrendingLocation = array.getJSONObject(i);
                TrendingLocation loc = new TrendingLocation(jTrendingLocation.getString("countryCode"), jTrendingLocation.getLong("woeid"), jTrendingLocation.optLong("parentid"), jTrendingLocation
                        .getString("country"), jTrendingLocation.getString("name"));
                locations.add(loc);
            }
            // Sorted by TrendingLocation's natural order before returning.
            Collections.sort(locations);
        } catch (JSONException e) {
            Log.i(TAG, e.toString());
        }
        return locations;
    }

    /**
     * Authenticates only when both the user name and the password are non-null. An error body
     * saying "Not authorized" becomes TwitterException code 6 instead of being parsed.
     */
    public List getPublicTimeline() {
        Map<String, String> vars = null;

        vars = asMap("cursor", "0", "include_entities", "true");
        boolean authenticate = false;
        if (getName() != null && password != null) {
            authenticate = true;
        }
        String json = apiGet(TwitterApiWrapper.this.getTWITTER_HOSTNAME() + "/statuses/public_timeline.json", vars, authenticate);
        if (json.contains("error\":\"Not authorized")) {
            throw new TwitterException("Not authorized", 6);
        } else {
            return Tweet.getTweets(json, -1);
        }
    }

    /**
     * Returns null for a missing key and otherwise the value's toString. A JSON null comes back as
     * the text "null" because opt returns JSONObject.NULL.
     */
    protected static String jsonGet(String key, JSONObject jsonObj) {
        Object val = jsonObj.opt(key);
        return val == null ? null : val.toString();
    }

    public OAuthKeys getOAuthKeys() {
        return oAuthKeys;
    }

    /**
     * Returns the shared static cursor, not a value kept per instance.
     */
    public long getCursor() {
        return current_cursor;
    }

    /**
     * Puts back -1, the starting cursor that the cursor-paged calls send for their first page.
     */
    public void resetCursor() {
        TwitterApiWrapper.current_cursor = -1;
    }

    /**
     * Linear scan with exact, case-sensitive screen-name matching. It returns the first match or
     * null. The assert only runs when assertions are enabled.
     */
    public static User getUser(String screenName, List<User> users) {
        assert screenName != null && users != null;
        for (User user : users) {
            if (screenName.equals(user.screenName)) {
                return user;
            }
        }
        return null;
    }

    /**
     * Returns null instead of throwing when the text is not a valid URI.
     */
    private static URI URI(String uri) {
        URI uri1 = null;

        try {
            uri1 = new URI(uri);
        } catch (URISyntaxException ignore) {
        }
        return uri1;
    }

    public TwitterAccount getAcount() {
        return account;
    }

    /**
     * Queries an external user-search endpoint without authentication. It sends the query together
     * with the default locale, language, country and the account's user name, and adds lat and
     * long only when a location is given.
     */
    public List<User> searchTweetUp(String search, Location location, int page) {
        Map<String, String> vars = asMap("q", search, "numPosts", "0", "numAuthors", "3", "locale", Locale.getDefault().toString(), "lang", Locale.getDefault().getLanguage(), "ua", "galvibex", "cc",
                Locale.getDefault().getCountry(), "usr", account.getUsername());
        if (location != null) {
            vars.put("lat", String.valueOf(location.getLatitude()));
            vars.put("long", String.valueOf(location.getLongitude()));
        }
        String json = apiGet("http://api.TweetUp.com/TWTDR001/mobile/srch/1.json", vars, false);
        return User.getUsers(json);
    }

    /**
     * Twitter accounts use the public search host with the browser User-Agent and no
     * authorization. Other accounts search their own API host. String.valueOf turns a null query
     * into the text "null" before URL encoding.
     */
    public List<Tweet> searchTwitter(String search, int page) {
        List list;
        if (account.isTwitter()) {
            Header[] headers = new Header[] { HTTP_USER_AGENT_HEADER };
            String json = apiGet("http://search.twitter.com/search.json?rpp=50&page=" + page + "&q=" + URLEncoder.encode(String.valueOf(search)), null, false, false, headers);
            List<Tweet> results = Tweet.getSearchResults(json);
            // On the Twitter path the search is reported after the results arrive; on the other
            // path it is reported before the request.
            if (this.solronexAPI) {
                PostUpService.logSearch(search, account, oAuthKeys);
            }
            list = results;
        } else {
            if (this.solronexAPI) {
                PostUpService.logSearch(search, account, oAuthKeys);
            }
            String json = apiGet("http://" + account.getApiUrl() + "/search.json?rpp=50&page=" + page + "&q=" + URLEncoder.encode(String.valueOf(search)), null, false);
            list = Tweet.getSearchResults(json);
        }
        return list;
    }

    /**
     * Always uses the public search host, whatever the account. The geocode value is latitude,
     * longitude and radius in km joined by encoded commas; for example 52.5, 13.4 and 10 give
     * "52.5%2C13.4%2C10km".
     */
    public List<Tweet> searchTwitterLocation(String search, double latitude, double longitude, int radius, int page) {
        String json = apiGet("http://search.twitter.com/search.json?rpp=50&page=" + page + "&geocode=" + latitude + "%2C" + longitude + "%2C" + radius + "km&q="
                + URLEncoder.encode(String.valueOf(search)), null, false);
        if (this.solronexAPI) {
            PostUpService.logLocationSearch(search, latitude, longitude, account, oAuthKeys);
        }
        return Tweet.getSearchResults(json);
    }

    public void setAccount(TwitterAccount account) {
        this.name = account.getUsername();
        this.password = account.getPassword();
        this.enableSSL = account.isEnableSSL();
        this.use_oauth = account.isOAUTH();
        if (this.use_oauth) {
        }
        TwitterApiWrapper.account = account;
        if (enableSSL) {
            setTWITTER_HOSTNAME("https://" + account.getApiUrl());
        } else {
            setTWITTER_HOSTNAME("http://" + account.getApiUrl());
        }
    }

    /**
     * Tries once, and on a null reply, a nonce error body, an over-capacity page or any exception
     * waits 400 ms and tries again. A failure or a null reply on the second try becomes
     * TwitterException; the second reply's body is not checked for those error texts.
     */
    public String apiGet(String uri, Map<String, String> vars, boolean authenticate) throws TwitterException {
        String page;
        try {
            page = apiGet(uri, vars, authenticate, false, null);
            if (page == null) {
                throw new Exception("Empty repsonse or connection failed");
            } else if (page.contains("error\":\"Invalid / used nonce")) {
                throw new Exception("Invalid / used nonce - retry");
            } else if (page.contains("<title>Twitter / Over capacity</title>")) {
                throw new Exception("Twitter is over capacity.");
            }
        } catch (Exception e) {
            try {
                Thread.sleep(400L);
            } catch (InterruptedException ignored) {
            }
            try {
                page = apiGet(uri, vars, authenticate, false, null);
                if (page == null) {
                    throw new TwitterException("Empty repsonse or connection failed");
                }
            } catch (Exception e1) {
                throw new TwitterException("Empty repsonse or connection failed");
            }
        }
        return page;
    }

    /**
     * Single attempt through the private apiGet, so a null reply or an error body reaches the
     * caller unchanged.
     */
    public String apiGetNoRetry(String uri, Map<String, String> vars, boolean authenticate) throws TwitterException {
        return apiGet(uri, vars, authenticate, false, null);
    }

    /**
     * Retries once after 400 ms, but only when the body reports an invalid or used nonce. A null
     * reply is returned as is, and exceptions are not retried.
     */
    private String apiPost(String uri, boolean authenticate, Map<String, String> vars) {
        String page = apiPost(uri, authenticate, vars, null, oAuthKeys);
        if (page != null && page.contains("error\":\"Invalid / used nonce")) {
            try {
                Thread.sleep(400L);
            } catch (InterruptedException ignored) {
            }
            page = apiPost(uri, authenticate, vars, null, oAuthKeys);
        }
        return page;
    }

    /**
     * Sends vars as a UTF-8 form body. The OAuth signature is computed over the same vars, so the
     * signed parameters match what is posted.
     */
    public String apiPost(String uri, boolean authenticate, Map<String, String> vars, Map<String, String> headers, OAuthKeys oAuthKeys) throws TwitterException {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        if (vars != null) {
            for (String key : vars.keySet()) {
                pairs.add(new BasicNameValuePair(key, vars.get(key)));
            }
        }
        try {
            final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs, "UTF-8");
            final HttpPost method = new HttpPost(new URI(uri));
            method.setEntity(entity);
            method.addHeader("Content-Type", "application/x-www-form-urlencoded");
            // Basic authorization is used when authenticating without OAuth. OAuth signing is
            // skipped for the access_token URL, where getTransparentOAUTHCredentials supplies its
            // own header.
            if (authenticate && !use_oauth) {
                // <editor-fold defaultstate="collapsed" desc="Basic">
                method.addHeader("Authorization", "Basic " + getCredentials(this.name, this.password));
                // </editor-fold>
            } else if (authenticate && !uri.contains("api.twitter.com/oauth/access_token")) {
                // <editor-fold defaultstate="collapsed" desc="Oauth">
                HttpParameter[] params = null;
                if (vars != null && vars.size() != 0) {
                    params = new HttpParameter[vars.size()];
                    int i = 0;
                    for (Map.Entry<String, String> e : vars.entrySet()) {
                        if (e.getValue() != null) {
                            params[i] = new HttpParameter(e.getKey(), String.valueOf(e.getValue()));
                            i++;
                        }
                    }
                }
                // Signs with the server-corrected timestamp, so a skewed device clock does not
                // produce a timestamp the server rejects.
                method.setHeader("Authorization", oAuthKeys.generateAuthorizationHeader("POST", uri, params, getCorrectedCurrentTimestamp(), account));
                // </editor-fold>
            }
            HttpResponse response;
            // The Referer and the caller's headers are applied only while enableCookies is true;
            // otherwise the headers argument is not used. Both branches execute the same way.
            if (enableCookies) {
                if (static_referer != null) {
                    method.addHeader("Referer", static_referer);
                }
                if (headers != null) {
                    for (String key : headers.keySet()) {
                        method.setHeader(new BasicHeader(key, headers.get(key)));
                    }
                }
                response = httpClient.execute(method);
            } else {
                response = httpClient.execute(method);
            }

            String page;
            if (response != null) {
                // Headers are parsed before the body is read, so the clock offset and the
                // rate-limit fields are updated even when the body is an error page.
                parseServerTimeStamp(response.getAllHeaders());
                page = getResponse(response.getEntity());
            } else {
                page = null;
            }
            return page;
        } catch (UnsupportedEncodingException e) {
            throw new TwitterException("Could not connect to " + uri + ":\n" + e.getMessage(), 1);
        } catch (IOException e) {
            Log.e(TAG, "!!! IOException " + e.getMessage());
            throw new TwitterException("Could not connect to " + uri + ":\n" + e.getMessage(), 1);
        } catch (URISyntaxException e) {
            Log.e(TAG, "!!! URISyntaxException " + e.getMessage());
            throw new TwitterException("Could not connect to " + uri + ":\n" + e.getMessage(), 1);
        }
    }

    /**
     * Scans every header. A Date value is converted and the offset is stored; for example, server
     * 10:00:05 and local 10:00:00 give 5000 ms. Because one try wraps the whole loop, a parse
     * failure ends the scan, and the headers after it are not read.
     */
    private void parseServerTimeStamp(Header[] headers) {
        try {
            for (Header h : headers) {
                if (h.getName().equals("Date")) {
                    Date d = serverTimestampFormat.parse(h.getValue().replace("GMT", "+0000"));
                    server_time_stamp = d.getTime();
                    server_timestamp_difference = server_time_stamp - System.currentTimeMillis();
                }
                if (h.getName().equals("X-RateLimit-Limit")) {
                    // The rate-limit counts are parsed as int and widened into the long fields.
                    server_rate_max = Integer.parseInt(h.getValue());
                }
                if (h.getName().equals("X-RateLimit-Remaining")) {
                    server_rate_limit = Integer.parseInt(h.getValue());
                }
                if (h.getName().equals("X-RateLimit-Reset")) {
                    server_rate_reset = Long.parseLong(h.getValue());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rejects a null name up front. The raw reply is logged, and a reply that is not a user object
     * becomes TwitterException.
     */
    public User befriend(String username) throws TwitterException {
        if (username == null) {
            throw new NullPointerException();
        }
        Map<String, String> vars = asMap();
        String page = apiPost(getTWITTER_HOSTNAME() + "/friendships/create/" + username + ".json", true, vars);
        Log.i("TwitterAPi", "beFriend: " + page);
        try {
            User u = new User(new JSONObject(page), null);
            if (this.solronexAPI) {
                PostUpService.logFollow(account, u.id, oAuthKeys);
            }
            return u;
        } catch (JSONException e) {
            throw new TwitterException(e);
        }
    }

    /**
     * Same flow as befriend, without the null check and without logging the reply.
     */
    public User breakFriendship(String username) throws TwitterException {
        Map<String, String> vars = asMap();
        String page = apiPost(getTWITTER_HOSTNAME() + "/friendships/destroy/" + username + ".json", true, vars);
        try {
            User user = new User(new JSONObject(page), null);
            if (this.solronexAPI) {
                PostUpService.logUnFollow(account, user.id, oAuthKeys);
            }
            return user;
        } catch (JSONException e) {
            throw new TwitterException(e);
        }
    }

    /**
     * The screen name goes in the POST body. skip_status asks for the user without their latest
     * status.
     */
    public User blockUser(String username) throws TwitterException {
        User user = null;

        Map<String, String> vars = asMap("screen_name", username, "include_entities", "false", "skip_status", "true");
        String page = apiPost(getTWITTER_HOSTNAME() + "/blocks/create.json", true, vars);
        try {
            user = new User(new JSONObject(page), null);
        } catch (JSONException e) {
            throw new TwitterException(e);
        }
        return user;
    }

    /**
     * Mirror of blockUser against the destroy endpoint; a reply that is not a user object becomes
     * TwitterException.
     */
    public User unblockUser(String username) throws TwitterException {
        User user = null;

        Map<String, String> vars = asMap("screen_name", username, "include_entities", "false", "skip_status", "true");
        String page = apiPost(getTWITTER_HOSTNAME() + "/blocks/destroy.json", true, vars);
        try {
            user = new User(new JSONObject(page), null);
        } catch (JSONException e) {
            throw new TwitterException(e);
        }
        return user;
    }

    /**
     * Errors while reporting the favorite are only printed, so logging problems never fail the
     * favorite itself. Any other exception, including a TwitterException from apiPost, is wrapped
     * in a new TwitterException.
     */
    public void createFavorite(long status_id) {
        Map<String, String> map = asMap();
        try {
            Map<String, String> vars = map;
            String page = apiPost(getTWITTER_HOSTNAME() + "/favorites/create/" + status_id + ".json", true, vars);
            try {
                if (this.solronexLoggerAPI) {
                    PostUpService.logFavorite(new Tweet(new JSONObject(page), null), getAcount(), this.oAuthKeys);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            throw new TwitterException(e);
        }
    }

    /**
     * Null passes through. The request paths then drop the null entry, so the request is sent with
     * no "since" parameter.
     */
    private String date(Date since) {
        return since == null ? null : since.toGMTString();
    }

    /**
     * Returns true whatever the reply says; failures show up only as exceptions thrown by apiPost.
     */
    public boolean destroyDirectMessage(long message_id) {
        Map<String, String> vars = asMap();
        apiPost(getTWITTER_HOSTNAME() + "/direct_messages/destroy/" + message_id + ".json", true, vars);

        return true;
    }

    /**
     * Exceptions from the POST are wrapped in a new TwitterException, and the reply body is not
     * inspected.
     */
    public void destroyFavorite(long status_id) {
        Map<String, String> vars = asMap();
        try {
            apiPost(getTWITTER_HOSTNAME() + "/favorites/destroy/" + status_id + ".json", true, vars);
        } catch (Exception e) {
            throw new TwitterException(e);
        }
    }

    /**
     * Posts to the XML endpoint, so the error check looks for an XML error element rather than
     * JSON.
     */
    public boolean reportTweet(long id) throws TwitterException {
        Map<String, String> vars = asMap("id", "" + id);
        String page = apiPost(getTWITTER_HOSTNAME() + "/report_spam.xml", true, vars);
        if (page.contains("<error>Not found</error>")) {
            throw new TwitterException("User not found.");
        }
        return true;
    }

    /**
     * The only failure detected in the body is the text about deleting another user's status.
     */
    public boolean destroyTweet(long id) throws TwitterException {
        Map<String, String> vars = asMap();
        String page = apiPost(getTWITTER_HOSTNAME() + "/statuses/destroy/" + id + ".json", true, vars);
        if (page.contains("You may not delete another user's status.")) {
            throw new TwitterException("You may not delete another user's status.");
        }
        return true;
    }

    /**
     * String.valueOf runs first, so null becomes the text "null". URLEncoder.encode(String) uses
     * the platform's default charset and encodes spaces as "+".
     */
    private String encode(Object x) {
        return URLEncoder.encode(String.valueOf(x));
    }

    /**
     * Example: local time 1,700,000,000,500 ms with an offset of 2,000 ms gives 1,700,000,002
     * seconds.
     */
    public long getCorrectedCurrentTimestamp() {
        // current time in seconds since the epoch, corrected by the measured offset to the server clock for oAuth signing
        return ((System.currentTimeMillis() + server_timestamp_difference) / 1000);
    }

    /**
     * Appends the query string with a trailing "&" and skips null values; for example {cursor=0}
     * turns "u" into "u?cursor=0&". The OAuth signature uses the URL without the query together
     * with the same parameters.
     */
    private String apiGet(String uri, Map<String, String> vars, boolean authenticate, boolean forcenonessl, Header[] headers) throws TwitterException {
        final String original_url = uri;
        if (vars != null && vars.size() != 0) {
            uri += "?";
            for (Map.Entry<String, String> e : vars.entrySet()) {
                if (e.getValue() != null) {
                    uri += encode(e.getKey()) + "=" + encode(e.getValue()) + "&";
                }
            }
        }
        try {
            final HttpGet method = new HttpGet(uri);
            if (authenticate && !use_oauth) {
                // <editor-fold defaultstate="collapsed" desc="Basic">
                method.addHeader("Authorization", "Basic " + getCredentials(this.name, this.password));
                // </editor-fold>
            }
            method.setHeader("Accept-Encoding", "deflate, gzip");
            if (headers != null) {
                for (Header h : headers) {
                    method.setHeader(new BasicHeader(h.getName(), h.getValue()));
                }
            }
            // OAuth runs last, after the caller headers, so its Authorization value wins over any
            // caller-supplied one.
            if (authenticate && use_oauth) {
                // <editor-fold defaultstate="collapsed" desc="Oauth">
                HttpParameter[] params = null;
                if (vars != null && vars.size() != 0) {
                    params = new HttpParameter[vars.size()];
                    int i = 0;
                    for (Map.Entry<String, String> e : vars.entrySet()) {
                        if (e.getValue() != null) {
                            params[i] = new HttpParameter(e.getKey(), String.valueOf(e.getValue()));
                            i++;
                        }
                    }
                }

                method.setHeader("Authorization", oAuthKeys.generateAuthorizationHeader("GET", original_url, params, getCorrectedCurrentTimestamp(), account));
                // </editor-fold>
            }
            HttpResponse response;
            try {
                if (enableCookies) {
                    response = httpClient.execute(method);
                } else {
                    response = httpClient.execute(method);
                }
            } catch (UnknownHostException e) {
                Log.e(TAG, "!!! java.net.UnknownHostException " + e.getMessage());
                throw new TwitterException("Could not connect to " + uri + ". (SocketTimeout)", 1);
            } catch (SocketTimeoutException e) {
                Log.e(TAG, "!!! java.net.SocketTimeoutException " + e.getMessage());
                throw new TwitterException("Could not connect to " + uri + ". (SocketTimeout)", 1);
            } catch (SocketException e) {
                Log.e(TAG, "!!! java.net.SocketTimeoutException " + e.getMessage());
                throw new TwitterException("Could not connect to " + uri + ". (SocketException)", 1);
            }

            String page;
            if (response != null) {
                // As in apiPost, the headers are parsed before the body is read.
                parseServerTimeStamp(response.getAllHeaders());
                page = getResponse(response.getEntity());
            } else {
                page = null;
            }
            return page;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "!!! " + "IOException " + e.getMessage());
            throw new TwitterException("Could not connect to " + uri + ":\n" + e.toString(), 1);
        } catch (Exception e) {
            Log.e(TAG, "!!! " + "Exception " + e.toString());
            e.printStackTrace();
            throw new TwitterException("Could not connect to " + uri + ":\n" + e.getMessage(), 1);
        }
    }

    /**
     * Calls setAccount first, which changes the static account and the host. It returns headers in
     * the OAuth Echo form: the verify_credentials URL as the service provider, and an
     * Authorization value signed for a GET on that URL, which a third party can present.
     */
    public Header[] getSignatureHeaders(TwitterAccount account, boolean with_xml) {
        setAccount(account);
        final String uri = "https://api.twitter.com/1/account/verify_credentials." + (with_xml ? "xml" : "json");
        final Header[] authorization_headers = { new BasicHeader("X-Auth-Service-Provider", uri),
                new BasicHeader("X-Verify-Credentials-Authorization", oAuthKeys.generateAuthorizationHeader("GET", uri, null, getCorrectedCurrentTimestamp(), account)) };
        return authorization_headers;
    }

    /**
     * Same request as befriend but returns true. A reply that is not a user object throws.
     */
    public boolean followUser(String username) throws TwitterException {
        Map<String, String> vars = asMap();
        String page = apiPost(getTWITTER_HOSTNAME() + "/friendships/create/" + username + ".json", true, vars);
        try {
            User u = new User(new JSONObject(page), null);
            if (this.solronexAPI) {
                PostUpService.logFollow(account, u.id, oAuthKeys);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new TwitterException(e);
        }

        return true;
    }

    public List<DirectMessage> getDirectMessages() throws TwitterException {
        return getRecentDirectMessages();
    }

    /**
     * A null date leaves "since" out of the request, because null values are skipped when the
     * query is built.
     */
    public List<DirectMessage> getDirectMessages(Date since) throws TwitterException {
        Map<String, String> vars = asMap("since", date(since));
        return getDirectMessages(vars);
    }

    public List<DirectMessage> getDirectMessages(long sinceId) throws TwitterException {
        Map<String, String> vars = asMap("since_id", Long.toString(sinceId));
        return getDirectMessages(vars);
    }

    public List<DirectMessage> getDirectMessagesSent(long sinceId) throws TwitterException {
        Map<String, String> vars = asMap("since_id", Long.toString(sinceId));
        return getDirectMessagesSent(vars);
    }

    /**
     * Keeps requesting pages while each one has exactly 20 messages and adds "page" from the
     * second request on. For example, 20, 20 and 7 messages take three requests and give 47. vars
     * is modified, so it must be a mutable map.
     */
    private List<DirectMessage> getDirectMessages(Map<String, String> vars) throws TwitterException {
        int pageno = 1;
        List<DirectMessage> msgs = new ArrayList<DirectMessage>();
        int account_id = account.getAccount_id();
        while (true) {
            String json = apiGet(getTWITTER_HOSTNAME() + "/direct_messages.json", vars, true);
            List<DirectMessage> nextpage = DirectMessage.getMessages(json, account_id);
            msgs.addAll(nextpage);
            if (nextpage.size() != 20) {
                break;
            }
            pageno++;
            vars.put("page", Integer.toString(pageno));
        }
        return msgs;
    }

    /**
     * Same paging rule as getDirectMessages(Map), using the sent-messages endpoint.
     */
    private List<DirectMessage> getDirectMessagesSent(Map<String, String> vars) throws TwitterException {
        int pageno = 1;
        List<DirectMessage> msgs = new ArrayList<DirectMessage>();
        int account_id = account.getAccount_id();
        while (true) {
            String json = apiGet(getTWITTER_HOSTNAME() + "/direct_messages/sent.json", vars, true);
            List<DirectMessage> nextpage = DirectMessage.getMessages(json, account_id);
            msgs.addAll(nextpage);
            if (nextpage.size() != 20) {
                break;
            }
            pageno++;
            vars.put("page", Integer.toString(pageno));
        }
        return msgs;
    }

    /**
     * Uses the account user name stored by setAccount in the path.
     */
    public List<Tweet> getFavorites() throws TwitterException {
        int account_id = account.getAccount_id();

        String page = apiGet(TwitterApiWrapper.this.getTWITTER_HOSTNAME() + "/favorites/" + getName() + ".json", null, true);
        return Tweet.getTweets(page, account_id);
    }

    public List<Tweet> getFavorites(long page_id) throws TwitterException {
        int account_id = account.getAccount_id();
        Map<String, String> vars = asMap("page", "" + page_id);

        String page = apiGet(TwitterApiWrapper.this.getTWITTER_HOSTNAME() + "/favorites/" + getName() + ".json", vars, true);
        return Tweet.getTweets(page, account_id);
    }

    public List<Tweet> getFavorites(String username, long page_id) throws TwitterException {
        int account_id = account.getAccount_id();
        Map<String, String> vars = asMap("page", "" + page_id);

        String page = apiGet(TwitterApiWrapper.this.getTWITTER_HOSTNAME() + "/favorites/" + username + ".json", vars, true);
        return Tweet.getTweets(page, account_id);
    }

    public List<Tweet> getRetweeted_by_me(long page_id) throws TwitterException {
        int account_id = account.getAccount_id();
        Map<String, String> vars = asMap("page", "" + page_id);

        String page = apiGet(TwitterApiWrapper.this.getTWITTER_HOSTNAME() + "/statuses/retweeted_by_me.json", vars, true);
        return Tweet.getTweets(page, account_id);
    }

    public List<Tweet> getRetweeted_by_user(long page_id, String username) throws TwitterException {
        int account_id = account.getAccount_id();
        Map<String, String> vars = asMap("id", username, "page", "" + page_id);

        String page = apiGet(TwitterApiWrapper.this.getTWITTER_HOSTNAME() + "/statuses/retweeted_by_user.json", vars, true);
        return Tweet.getTweets(page, account_id);
    }

    public List<Tweet> getRetweeted_to_me(long page_id) throws TwitterException {
        int account_id = account.getAccount_id();
        Map<String, String> vars = asMap("page", "" + page_id);

        String page = apiGet(TwitterApiWrapper.this.getTWITTER_HOSTNAME() + "/statuses/retweeted_to_me.json", vars, true);
        return Tweet.getTweets(page, account_id);
    }

    public List<Tweet> getRetweets_of_me(long page_id) throws TwitterException {
        int account_id = account.getAccount_id();
        Map<String, String> vars = asMap("page", "" + page_id);

        String page = apiGet(TwitterApiWrapper.this.getTWITTER_HOSTNAME() + "/statuses/retweets_of_me.json", vars, true);
        return Tweet.getTweets(page, account_id);
    }

    /**
     * Authenticates only when the account has credentials. The cursor is passed through as given.
     */
    public List<User> getFollowers(long cursor, String username) throws TwitterException {
        Map<String, String> vars = asMap("id", username, "cursor", "" + cursor);

        return User.getUsers(apiGet(TwitterApiWrapper.this.getTWITTER_HOSTNAME() + "/statuses/followers.json", vars, account.has_credentials()));
    }

    public List<User> getSuggestedUsers(String slug) throws TwitterException {
        return User.getUsers(apiGet(TwitterApiWrapper.this.getTWITTER_HOSTNAME() + "/users/suggestions/" + slug + ".json", null, true));
    }

    /**
     * After parsing, the next cursor reported by User.getCursor() is stored in the shared static
     * cursor.
     */
    public List<User> getFriends(long cursor, String username, boolean useAuthentication) throws TwitterException {
        Map<String, String> vars = asMap("id", username, "cursor", "" + cursor);
        List<User> friends = User.getUsers(apiGet(TwitterApiWrapper.this.getTWITTER_HOSTNAME() + "/statuses/friends.json", vars, useAuthentication));
        current_cursor = User.getCursor();
        return friends;
    }

    /**
     * page is zero-based and sent as page + 1, so 0 requests "page=1". Non-Twitter accounts get
     * the query string built by hand.
     */
    public List<User> getSearchUsers(long page, String username) throws TwitterException {
        List users;
        if (account.isTwitter()) {
            Map<String, String> vars = asMap("per_page", "20", "q", username, "page", "" + (page + 1));
            users = User.getUsers(apiGet(TwitterApiWrapper.this.getTWITTER_HOSTNAME() + "/users/search.json", vars, true));
        } else {
            users = User.getUsers(apiGet(TwitterApiWrapper.this.getTWITTER_HOSTNAME() + "/users/search.json?per_page=20&q=" + URLEncoder.encode(username) + "&page=" + (page + 1), null, true));
        }
        return users;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the remaining number of API requests available to the requesting user
     * before the API limit is reached.
     *
     * @return remaining hits
     */
    public int getRateLimitStatus() {
        int hits;
        if (!TWITTER_HOSTNAME.contains("twitter.com")) {
            hits = 100;
        } else {
            hits = 10;
            try {
                String json = apiGetNoRetry(getTWITTER_HOSTNAME() + "/account/rate_limit_status.json", null, true);
                try {
                    Log.i(TAG, "ratelimit: " + json);
                    hits = new JSONObject(json).getInt("remaining_hits");
                } catch (JSONException e) {
                    throw new TwitterException(e);
                }
            } catch (Exception e) {
            }
        }
        return hits;
    }

    /**
     * Network errors from the first call propagate. A reply that does not parse is fetched again
     * through the retrying apiGet, and a second parse failure throws with the first JSON error.
     */
    public int getRateLimitStatusUncaught() {
        int hits;
        if (!TWITTER_HOSTNAME.contains("twitter.com")) {
            hits = 100;
        } else {
            String json = apiGetNoRetry(getTWITTER_HOSTNAME() + "/account/rate_limit_status.json", null, true);
            try {
                hits = new JSONObject(json).getInt("remaining_hits");
            } catch (JSONException e) {
                try {
                    json = apiGet(getTWITTER_HOSTNAME() + "/account/rate_limit_status.json", null, true);
                    hits = new JSONObject(json).getInt("remaining_hits");
                } catch (JSONException e1) {
                    throw new TwitterException(e);
                }
            }
        }
        return hits;
    }

    /**
     * @return the message list
     * @throws TwitterException
     */
    public List<DirectMessage> getRecentDirectMessages() throws TwitterException {
        int account_id = account.getAccount_id();
        return DirectMessage.getMessages(apiGet(getTWITTER_HOSTNAME() + "/direct_messages.json", null, true), account_id);
    }

    public List<Tweet> getMentions() throws TwitterException {
        int account_id = account.getAccount_id();
        return Tweet.getTweets(apiGet(getTWITTER_HOSTNAME() + "/statuses/mentions.json", null, true), account_id);
    }

    public List<Tweet> getMentions(Date since) throws TwitterException {
        Map<String, String> map = asMap("since", date(since));
        int account_id = account.getAccount_id();
        return Tweet.getTweets(apiGet(getTWITTER_HOSTNAME() + "/statuses/mentions.json", map, true), account_id);
    }

    /**
     * max_id - 1 excludes the reference tweet itself; max_id 500 requests tweets with ids up to
     * 499.
     */
    public List<Tweet> getMentionsBefore(int maxtweets, long max_id) throws TwitterException {
        Map<String, String> map = asMap("max_id", max_id - 1, "count", maxtweets);
        int account_id = account.getAccount_id();
        return Tweet.getTweets(apiGet(getTWITTER_HOSTNAME() + "/statuses/mentions.json", map, true), account_id);
    }

    public List<Tweet> getMentions(long since_id) throws TwitterException {
        int account_id = account.getAccount_id();
        Map<String, String> vars = asMap("since_id", "" + since_id);
        return Tweet.getTweets(apiGet(getTWITTER_HOSTNAME() + "/statuses/mentions.json", vars, true), account_id);
    }

    /**
     * Returns a single status specified by the id parameter.
     *
     * @param id the numerical ID of the status you're trying to retrieve
     * @return a single status
     * @throws TwitterException when Twitter service or network is unavailable
     */
    public Tweet getTweet(long id) throws TwitterException {
        String json = apiGet(getTWITTER_HOSTNAME() + "/statuses/show/" + id + ".json", null, true);
        try {
            final JSONObject obj = new JSONObject(json);
            final Tweet s = new Tweet(obj, new User(obj.getJSONObject("user"), null));
            return s;
        } catch (JSONException e) {
            throw new TwitterException(e);
        }
    }

    /**
     * Returns the most recent status posted by the given user.
     *
     * @param username screen name of the user
     * @return the latest status
     * @throws TwitterException
     */
    public Tweet getTweet(String username) throws TwitterException {
        int account_id = account.getAccount_id();
        assert username != null;
        Map<String, String> vars = asMap("count", 1);

        String json = apiGet(getTWITTER_HOSTNAME() + "/statuses/user_timeline/" + username + ".json", vars, true);
        List<Tweet> tweets = Tweet.getTweets(json, account_id);
        return tweets.isEmpty() ? null : tweets.get(0);
    }

    /**
     * Makes an authenticated users/show request on every call.
     */
    public long getUserId() {
        final User u = show(getName());
        return u.id;
    }

    /**
     * since_id is sent only when positive. An error body about the nonce or OAuth authentication
     * triggers one more request. TwitterException is rethrown unchanged, and any other exception
     * is wrapped.
     */
    public List<Tweet> getUserTimeline(String id, Integer count, long since_id) throws TwitterException {
        int account_id = account.getAccount_id();
        Map<String, String> vars;
        if (since_id > 0) {
            vars = asMap("count", count, "since_id", since_id, "include_entities", "true");
        } else {
            vars = asMap("count", count, "include_entities", "true");
        }

        boolean authenticate = false;
        if (getName() != null && password != null) {
            authenticate = true;
        }
        String json;
        try {
            // Accounts for which isWozai() is false use home_timeline with the id in the path; the
            // others use friends_timeline without it.
            if (!account.isWozai()) {
                json = apiGet(getTWITTER_HOSTNAME() + "/statuses/home_timeline/" + id + ".json", vars, authenticate);
            } else {
                json = apiGet(getTWITTER_HOSTNAME() + "/statuses/friends_timeline.json", vars, authenticate);
            }

            if (json.contains("error\":\"Not authorized")) {
                throw new TwitterException("Not authorized", 6);
            } else if (json.contains("error\":\"Invalid / used nonce") || json.contains("error\":\"Could not authenticate with OAuth")) {
                Log.i(TAG, "first attempt return Invalid / used nonce - trying a second time before giving up");
                json = apiGet(account.isWozai() ? getTWITTER_HOSTNAME() + "/statuses/friends_timeline.json" : getTWITTER_HOSTNAME() + "/statuses/home_timeline/" + id + ".json", vars, authenticate);
                if (json.contains("error\":\"Not authorized")) {
                    throw new TwitterException("Not authorized", 6);
                } else {
                    return Tweet.getTweets(json, account_id);
                }
            } else {
                return Tweet.getTweets(json, account_id);
            }
        } catch (TwitterException e) {
            throw e;
        } catch (Exception e) {
            throw new TwitterException(e);
        }
    }

    /**
     * Always reads friends_timeline, and max_id - 1 keeps the reference tweet out of the page. An
     * OAuth authentication error body is also reported as code 6.
     */
    public List<Tweet> getUserTimelineBefore(String id, Integer count, long max_id) throws TwitterException {
        int account_id = account.getAccount_id();
        Map<String, String> vars = asMap("count", count, "max_id", max_id - 1, "include_entities", "true");

        boolean authenticate = false;
        if (getName() != null && password != null) {
            authenticate = true;
        }
        String json = apiGet(getTWITTER_HOSTNAME() + "/statuses/friends_timeline.json", vars, authenticate);
        if (json.contains("error\":\"Not authorized") || json.contains("error\":\"Could not authenticate with OAuth")) {
            throw new TwitterException("Not authorized", 6);
        } else {
            return Tweet.getTweets(json, account_id);
        }
    }

    /**
     * Profile version of getUserTimelineBefore: it reads the given user's timeline and excludes
     * tweets with ids at or above max_id.
     */
    public List<Tweet> getUserTimelineBeforeProfile(String id, Integer count, long max_id) throws TwitterException {
        int account_id = account.getAccount_id();
        Map<String, String> vars = asMap("count", count, "max_id", max_id - 1, "include_entities", "true");

        boolean authenticate = false;
        if (getName() != null && password != null) {
            authenticate = true;
        }

        String json = apiGet(getTWITTER_HOSTNAME() + "/statuses/user_timeline/" + id + ".json", vars, authenticate);
        if (json.contains("error\":\"Not authorized")) {
            throw new TwitterException("Not authorized", 6);
        } else {
            return Tweet.getTweets(json, account_id);
        }
    }

    /**
     * Like getUserTimeline for a single profile, and it also asks for retweets through
     * include_rts.
     */
    public List<Tweet> getUserTimelineforProfile(String id, Integer count, long since_id) throws TwitterException {
        int account_id = account.getAccount_id();
        Map<String, String> vars;
        if (since_id > 0) {
            vars = asMap("count", count, "since_id", since_id, "include_rts", "true", "include_entities", "true");
        } else {
            vars = asMap("count", count, "include_rts", "true", "include_entities", "true");
        }

        boolean authenticate = false;
        if (getName() != null && password != null) {
            authenticate = true;
        }

        String json = apiGet(getTWITTER_HOSTNAME() + "/statuses/user_timeline/" + id + ".json", vars, authenticate);
        if (json.contains("error\":\"Not authorized")) {
            throw new TwitterException("Not authorized", 6);
        } else {
            return Tweet.getTweets(json, account_id);
        }
    }

    /**
     * Never authenticates and sends the browser User-Agent. It calls the private apiGet directly,
     * so no retry is made.
     */
    public List<Tweet> getAnonymousUserTimelineforProfile(String id, Integer count, long since_id) throws TwitterException {
        int account_id = account.getAccount_id();
        Map<String, String> vars;
        if (since_id > 0) {
            vars = asMap("count", count, "since_id", since_id, "include_rts", "true", "include_entities", "true");
        } else {
            vars = asMap("count", count, "include_rts", "true", "include_entities", "true");
        }

        final Header[] headers = new Header[] { HTTP_USER_AGENT_HEADER };

        String json = apiGet(getTWITTER_HOSTNAME() + "/statuses/user_timeline/" + id + ".json", vars, false, false, headers);
        if (json.contains("error\":\"Not authorized")) {
            throw new TwitterException("Not authorized", 6);
        } else {
            return Tweet.getTweets(json, account_id);
        }
    }

    /**
     * Returns the relationship between two users.
     *
     * @param username_a
     * @param username_b
     * @return 3 if both follow each other, 1 if only a follows b, 2 if only b follows a, otherwise 0
     * @throws TwitterException
     */

    public int isFriendship(String username_a, String username_b) throws TwitterException {
        final Map<String, String> vars = asMap("source_screen_name", username_a, "target_screen_name", username_b);


        String page = apiGet(getTWITTER_HOSTNAME() + "/friendships/show.json", vars, true);
        // Asks once more when the reply is null or mentions a nonce. Both flags are read from
        // relationship.source; following true and followed_by false give 1.
        if (page == null || page.contains("Invalid / used nonce")) {
            page = apiGet(getTWITTER_HOSTNAME() + "/friendships/show.json", vars, true);
        }
        try {
            final JSONObject obj = new JSONObject(page);

            final boolean a_follows_b = obj.getJSONObject("relationship").getJSONObject("source").getBoolean("following");
            final boolean b_follows_a = obj.getJSONObject("relationship").getJSONObject("source").getBoolean("followed_by");
            if (a_follows_b && b_follows_a) {
                return 3;
            } else if (a_follows_b) {
                return 1;
            } else if (b_follows_a) {
                return 2;
            }
            return 0;
        } catch (JSONException e) {
            // A reply that does not parse is logged and reported as 0, the same value as no
            // relationship.
            Log.i(TAG, "json page: " + page);
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns false when the reply contains "Could not authenticate" or "Incorrect signature".
     * Network failures surface as TwitterException from apiGet.
     */
    public boolean isLoginCorrect() throws TwitterException {
        String page = apiGet(getTWITTER_HOSTNAME() + "/account/verify_credentials.json", null, true);
        if (page == null) {
            page = apiGet(getTWITTER_HOSTNAME() + "/account/verify_credentials.json", null, true);
        }
        if (page == null || page.contains("Could not authenticate") || page.contains("Incorrect signature")) {
            Log.i(TwitterApiWrapper.TAG, "Authentication failed");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns true whatever the reply says.
     */
    public boolean leaveUser(String username) throws TwitterException {
        Map<String, String> vars = asMap();
        apiPost(getTWITTER_HOSTNAME() + "/notifications/leave/" + username + ".json", true, vars);
        return true;

    }

    /**
     * A non-null account2 switches the static account for every later call, not only this message.
     * A refusal because the recipient does not follow becomes TwitterException code 14 with the
     * recipient as message.
     */
    public DirectMessage sendMessage(final TwitterAccount account2, String recipient, String text) throws TwitterException {
        if (account2 != null) {
            this.setAccount(account2);
        }

        Map<String, String> vars = asMap("user", recipient, "text", text);
        String result = apiPost(getTWITTER_HOSTNAME() + "/direct_messages/new.json", true, vars);

        if (result != null && result.contains("You cannot send messages to users who are not following you")) {
            Log.i(TAG, result);
            throw new TwitterException(recipient, 14);
        } else {
            try {
                return new DirectMessage(new JSONObject(result));
            } catch (JSONException e) {
                throw new TwitterException(e);
            }
        }
    }

    /**
     * With location enabled, place id 0 sends lat and long, and a non-zero id sends only place_id.
     * A duplicate-status body becomes TwitterException code 11.
     */
    public Tweet sendReply(final TwitterAccount account, String statusText, long in_reply_to_status_id, boolean postLocation, double current_latitude, double current_longitude,
            long current_place_id) throws TwitterException {

        if (account != null) {
            this.setAccount(account);
        }

        Map<String, String> vars = asMap("status", statusText, "in_reply_to_status_id", String.valueOf(in_reply_to_status_id), "source", "galvibex");
        if (postLocation) {
            if (current_place_id == 0) {
                vars.put("lat", String.valueOf(current_latitude));
                vars.put("long", String.valueOf(current_longitude));
            } else {
                vars.put("place_id", String.valueOf(current_place_id));
            }
        }
        String result = apiPost(getTWITTER_HOSTNAME() + "/statuses/update.json", true, vars);

        if (result != null && result.contains("error\":\"Status is a duplicate.")) {
            throw new TwitterException("Status is a duplicate.", 11);
        } else {
            try {
                final Tweet t = new Tweet(new JSONObject(result), null);
                if (this.solronexLoggerAPI) {
                    PostUpService.logTweet(t, getAcount(), result, this.oAuthKeys);
                }
                return t;
            } catch (JSONException e) {
                throw new TwitterException(e);
            }
        }
    }

    /**
     * Checks the error texts in order: 503 gives code 7, not found code 5, over capacity code 9
     * and suspended code 5. A reply that does not parse gives code 1.
     */
    public User showAnonymous(String id) throws TwitterException {
        Map<String, String> vars = asMap("screen_name", id);
        String json = apiGet(getTWITTER_HOSTNAME() + "/users/show.json", vars, false);

        if (json.contains("HTTP Server Error 503 / No available server to handle this request")) {
            throw new TwitterException("No available server to handle this request", 7);
        }

        if (json.contains("\"error\":\"Not found\"")) {
            throw new TwitterException(json, 5);
        }

        if (json.contains("Twitter / Over capacity")) {
            throw new TwitterException(json, 9);
        }

        if (json.contains("\"error\":\"User has been suspended")) {
            throw new TwitterException(json, 5);
        }

        try {
            User u = new User(new JSONObject(json), null);

            return u;
        } catch (JSONException e) {
            throw new TwitterException(e.toString(), 1);
        }
    }

    /**
     * Returns extended information of a given user, specified by ID or screen name as per the required id parameter. This information includes design settings, so third party developers can theme
     * their widgets according to a given user's preferences. You must be properly authenticated to request the page of a protected user. The user's most recent status will be returned inline.
     *
     * @param id username or userid
     * @return user information
     * @throws TwitterException when Twitter service or network is unavailable
     */
    public User show(String id, boolean useAuthentication) throws TwitterException {
        Map<String, String> vars = asMap("screen_name", id);
        String json = apiGet(getTWITTER_HOSTNAME() + "/users/show.json", vars, useAuthentication);

        if (json.contains("HTTP Server Error 503 / No available server to handle this request")) {
            throw new TwitterException("No available server to handle this request", 7);
        }

        if (json.contains("\"error\":\"Not found\"")) {
            throw new TwitterException(json, 5);
        }

        if (json.contains("Twitter / Over capacity")) {
            throw new TwitterException(json, 9);
        }

        if (json.contains("\"error\":\"User has been suspended")) {
            throw new TwitterException(json, 5);
        }

        try {
            final JSONObject uObj = new JSONObject(json);
            final User user = new User(uObj, null);
            try {
                final Tweet t = new Tweet(uObj.getJSONObject("status"), user);
                user.tweet = t;
            } catch (Exception e) {

            }
            return user;
        } catch (JSONException e) {
            throw new TwitterException(e.toString(), 1);
        }
    }

    public User show(String id) throws TwitterException {
        return show(id, true);
    }

    /**
     * Returns extended information of the user whose credentials are in use.
     *
     * @return user information
     */
    public User showAuthenticated() throws TwitterException {
        String json = apiGet(getTWITTER_HOSTNAME() + "/account/verify_credentials.json", null, true, false, null);

        if (json.contains("HTTP Server Error 503 / No available server to handle this request")) {
            throw new TwitterException("No available server to handle this request", 7);
        }

        if (json.contains("Could not authenticate")) {
            throw new TwitterException(json, 13);
        }

        if (json.contains("\"error\":\"Not found\"")) {
            throw new TwitterException(json, 5);
        }

        if (json.contains("Twitter / Over capacity")) {
            throw new TwitterException(json, 9);
        }

        if (json.contains("\"error\":\"User has been suspended")) {
            throw new TwitterException(json, 5);
        }

        try {
            User user = new User(new JSONObject(json), null);
            return user;
        } catch (JSONException e) {
            throw new TwitterException(e.toString(), 5);
        }
    }

    /**
     * The length check runs before any request: 160 characters pass and 161 throw
     * IllegalArgumentException.
     */
    public boolean updateLocation(String statusText) throws TwitterException {
        if (statusText.length() > 160) {
            throw new IllegalArgumentException("Status text must be 160 characters or less");
        }
        Map<String, String> vars = asMap("location", statusText, "source", "galvibex");
        apiPost(getTWITTER_HOSTNAME() + "/account/update_location.json", true, vars);
        return true;
    }

    /**
     * Posts to the same profile endpoint as updateUrl, differing only in the field sent.
     */
    public boolean updateBio(String statusText) throws TwitterException {
        Map<String, String> vars = asMap("description", statusText);
        apiPost(getTWITTER_HOSTNAME() + "/account/update_profile.json", true, vars);
        return true;
    }

    public boolean updateUrl(String statusText) throws TwitterException {
        Map<String, String> vars = asMap("url", statusText);
        apiPost(getTWITTER_HOSTNAME() + "/account/update_profile.json", true, vars);
        return true;
    }

    /**
     * If the first reply is not JSON, the same vars are posted once more. A duplicate found on
     * that second try is thrown inside the inner try, so it reaches the caller wrapped in another
     * TwitterException. Only the first attempt's tweet is reported to the logging service.
     */
    public Tweet sendTweet(final TwitterAccount account, String statusText, boolean postLocation, double current_latitude, double current_longitude, long current_place_id)
            throws TwitterException {
        Map<String, String> vars = asMap("status", statusText, "source", "galvibex");
        if (account != null) {
            this.setAccount(account);
        }
        if (postLocation) {
            if (current_place_id == 0) {
                vars.put("lat", String.valueOf(current_latitude));
                vars.put("long", String.valueOf(current_longitude));
            } else {
                vars.put("place_id", String.valueOf(current_place_id));
            }
        }
        String result = apiPost(getTWITTER_HOSTNAME() + "/statuses/update.json", true, vars);
        if (result != null && result.contains("Status is a duplicate")) {
            throw new TwitterException("Status is a duplicate", 11);
        } else {
            Tweet t;
            try {
                t = new Tweet(new JSONObject(result), null);
                if (this.solronexLoggerAPI) {
                    PostUpService.logTweet(t, getAcount(), result, this.oAuthKeys);
                }
            } catch (JSONException e) {
                try {
                    result = apiPost(getTWITTER_HOSTNAME() + "/statuses/update.json", true, vars);
                    if (result != null && result.contains("Status is a duplicate")) {
                        throw new TwitterException("Status is a duplicate", 11);
                    } else {
                        t = new Tweet(new JSONObject(result), null);
                    }
                } catch (Exception e2) {
                    throw new TwitterException(e2);
                }
            }

            return t;
        }
    }

    /**
     * Error mapping: a null reply gives code 1, "Share validations failed" code 10, a not-found
     * body code 8, and an unparsable reply code 8, each with its own message.
     */
    public Tweet sendReTweet(final TwitterAccount account, long tweet_id) throws TwitterException {
        if (account != null) {
            this.setAccount(account);
        } else {
            Log.i(TAG, "Native retweet with default account");
        }
        Map<String, String> vars = asMap("source", "galvibex");
        String result = apiPost(getTWITTER_HOSTNAME() + "/statuses/retweet/" + tweet_id + ".json", true, vars);
        if (result == null) {
            throw new TwitterException("Connection failed.", 1);
        } else if (result.contains("Share validations failed")) {
            throw new TwitterException("Already retweeted.", 10);
        } else if (result.contains("error\":\"Not found")) {
            throw new TwitterException("Already retweeted.", 8);
        } else {
            try {
                final Tweet t = new Tweet(new JSONObject(result), null);
                if (this.solronexLoggerAPI) {
                    PostUpService.logTweet(t, getAcount(), result, this.oAuthKeys);
                }
                return t;
            } catch (JSONException e) {
                throw new TwitterException("Already retweeted.", 8);
            }
        }
    }

    /**
     * Both known error texts give the same TwitterException. Any other reply is handed to
     * SavedSearch.getSavedSearch.
     */
    public SavedSearch saveSearch(String query) throws TwitterException {
        Map<String, String> vars = asMap("query", query);
        String result = apiPost(getTWITTER_HOSTNAME() + "/saved_searches/create.json", true, vars);
        if (result.contains("error\":\"Not found")) {
            throw new TwitterException("There was an error creating your search.");
        } else if (result.contains("There was an error creating your search.")) {
            throw new TwitterException("There was an error creating your search.");
        } else {
            return SavedSearch.getSavedSearch(result);
        }
    }

    /**
     * Returns the raw JSON text for the caller to parse.
     */
    public String getSavedSearches() {
        String page = apiGet(getTWITTER_HOSTNAME() + "/saved_searches.json", null, true);
        return page;
    }

    /**
     * Deletes the saved search with the given id through a POST to its destroy path.
     */
    public void saveSearchDelete(long searchId) throws TwitterException {
        Map<String, String> vars = asMap();
        String page = apiPost(getTWITTER_HOSTNAME() + "/saved_searches/destroy/" + searchId + ".json", true, vars);
        if (page.contains("error\":\"Not found")) {
        }
    }

    /**
     * First makes a resized JPEG copy of at most 700 by 700 pixels in the cache path, rotated by
     * the orientation the media store reports. If the resize returns false or anything throws, the
     * original file is uploaded instead.
     */
    public void updateProfileImage(Activity ctx, String filename, String imageCachePath) throws IOException, URISyntaxException, TwitterException, JSONException {
        String toFilename = imageCachePath + "temp_" + System.currentTimeMillis() + ".jpg";
        try {
            Uri mediaUri = Uri.parse(filename);
            Cursor c = ctx.managedQuery(mediaUri, null, null, null, null);
            int rotate = 0;
            if (c.getCount() > 0) {
                Log.i(TAG, "Image found in Media Library - using media library data ");
                c.moveToFirst();
                Log.i(TAG, "Rotation:  " + c.getString(c.getColumnIndex(MediaStore.Images.Media.ORIENTATION)));
                rotate = c.getInt(c.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
            }

            if (!ImageCache.resizeImageJPG(ctx.getContentResolver().openFileDescriptor(Uri.parse(filename), "r"), toFilename, 700, 700, rotate)) {
                toFilename = filename;
            }
        } catch (Exception e) {
            e.printStackTrace();
            toFilename = filename;
        }
        // The 20 s socket timeout is set on the shared client and stays in effect for later
        // requests.
        httpClient.getParams().setParameter("http.socket.timeout", new Integer(1000 * 20));
        // Trace: the first failure sees retry 1, passes the check and leaves 0; the second failure
        // sees 0 and stops, so at most two uploads are made.
        int retry = 1;
        HttpResponse response = null;
        while (true) {
            final InputStream inputstream;
            // The stream is reopened on each pass because the previous attempt consumed and closed
            // it. content: URIs go through the content resolver, and anything else is treated as a
            // file path.
            if (toFilename.startsWith("content:")) {
                ParcelFileDescriptor is = ctx.getContentResolver().openFileDescriptor(Uri.parse(toFilename), "r");
                inputstream = new ParcelFileDescriptor.AutoCloseInputStream(is);
            } else {
                inputstream = new FileInputStream(toFilename);
            }
            MultipartEntity reqEntity = new MultipartEntity();
            ByteArrayBody body = new ByteArrayBody(inputstream, "image/jpg", "profile_image_" + System.currentTimeMillis() + ".jpg");
            reqEntity.addPart("image", body);
            final HttpPost post = new HttpPost(new URI(getTWITTER_HOSTNAME() + "/account/update_profile_image.xml"));
            if (account.isOAUTH()) {
                final long timestamp = getCorrectedCurrentTimestamp();
                // Signed with no parameters, because under OAuth 1.0 a multipart body does not
                // take part in the signature.
                post.setHeader("Authorization", oAuthKeys.generateAuthorizationHeader("POST", getTWITTER_HOSTNAME() + "/account/update_profile_image.xml", null, timestamp, account));
            } else {
                post.addHeader("Authorization", "Basic " + getCredentials(this.name, this.password));
            }
            post.setEntity(reqEntity);
            Log.i(TAG, "Try to upload profile image #" + retry);
            try {
                response = httpClient.execute(post);
                // Consuming the entity releases the connection so the shared client can reuse it.
                // Exceptions are only printed, and the status check below decides the outcome.
                if (response.getEntity() != null) {
                    response.getEntity().consumeContent();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                inputstream.close();
            }
            if (response != null && response.getStatusLine().getStatusCode() == 200) {
                break;
            }
            // one retry after the first failed attempt
            if (retry-- <= 0) {
                break;
            }
        }

        // After the loop, a missing response or a non-200 status becomes TwitterException code 1;
        // when a response exists, its reason phrase is logged first.
        if (response == null || response.getStatusLine().getStatusCode() != 200) {
            if (response != null) {
                Log.i(TAG, response.getStatusLine().getReasonPhrase());
            }
            throw new TwitterException("Upload failed", 1);
        }
    }

    /**
     * Delegates to HttpClient's AbstractVerifier in non-strict subdomain mode, the same mode the
     * browser-compatible verifier uses.
     */
    public static class MyHostnameVerfier extends AbstractVerifier {
        @Override
        public void verify(String host, String[] cns, final String[] subjectAlts) throws SSLException {
            verify(host, cns, subjectAlts, false);
        }
    }

    /**
     * Builds the form body by hand. The loop's update clause appends "&" after every pair, so
     * {a=1, b="x y"} becomes "a=1&b=x+y&". Only Basic authorization is ever applied here.
     */
    public String postAlternativeXXXXX(String uri, boolean authenticate, Map<String, String> vars, boolean forcessl) throws TwitterException {
        StringBuilder encodedData = new StringBuilder();
        String key;
        for (Iterator iterator = vars.keySet().iterator(); iterator.hasNext(); encodedData.append('&')) {
            key = (String) iterator.next();
            final String val = encode(vars.get(key));
            encodedData.append(encode(key));
            encodedData.append('=');
            encodedData.append(val);
        }
        String response;
        // Plain HTTP is used unless SSL is enabled on the account or forcessl is passed.
        if (!enableSSL && !forcessl) {
            try {
                HttpURLConnection connection = (HttpURLConnection) (new URL(uri)).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setReadTimeout(timeOutMilliSecs);
                connection.setConnectTimeout(connectTimeOutMilliSecs);
                if (authenticate) {
                    setBasicAuthentication(getName(), password, connection);
                }
                connection.setRequestProperty("Content-Length", "" + encodedData.length());
                OutputStream os = connection.getOutputStream();
                os.write(encodedData.toString().getBytes());
                close(os);
                response = toString(connection.getInputStream());
                connection.disconnect();
            } catch (SocketTimeoutException e) {
                throw new TwitterException("Connection timed out.", 1);
            } catch (FileNotFoundException e) {
                throw new TwitterException("Login failed.", 3);
            } catch (IOException e) {
                throw new TwitterException("Could not connect to " + uri + ":\n" + e.getMessage(), 1);
            }
        } else {
            HttpsURLConnection httpsurlconnection = null;
            OutputStream os = null;
            try {
                httpsurlconnection = (HttpsURLConnection) (new URL(uri)).openConnection();
                httpsurlconnection.setDoOutput(true);

                httpsurlconnection.setRequestMethod("POST");
                httpsurlconnection.setReadTimeout(timeOutMilliSecs);
                httpsurlconnection.setConnectTimeout(connectTimeOutMilliSecs);
                httpsurlconnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                if (authenticate) {
                    setBasicAuthentication(getName(), password, httpsurlconnection);
                }
                httpsurlconnection.setRequestProperty("Content-Length", "" + encodedData.length());

                os = httpsurlconnection.getOutputStream();
                os.write(encodedData.toString().getBytes());
                os.flush();

                InputStream is = httpsurlconnection.getInputStream();
                response = toString(is);

            } catch (MalformedURLException e1) {
                e1.printStackTrace();
                throw new TwitterException("Could not connect to " + uri + ":\n" + e1.getMessage(), 1);
            } catch (IOException e) {
                e.printStackTrace();
                throw new TwitterException("Could not connect to " + uri + ":\n" + e.getMessage(), 1);
            } finally {
                // In the HTTPS branch the stream is closed and the connection disconnected in
                // finally, so this happens on errors too.
                close(os);
                if (httpsurlconnection != null) {
                    httpsurlconnection.disconnect();
                }
            }
        }

        return response;
    }

    /**
     * Returns true unless the reply contains the exact "not blocking" text, so any other reply,
     * including an error body, counts as blocked.
     */
    public boolean isBlocked(String screenName) throws TwitterException {
        return !apiGet(getTWITTER_HOSTNAME() + "/blocks/exists/" + screenName + ".json", null, true).contains("You are not blocking this user");
    }

    /**
     * Identical to listSubscribe except for the override parameter _method=DELETE sent in the POST
     * body.
     */
    public void listUnsubscribe(TwitterList twitterList) {
        Map<String, String> vars = asMap("_method", "DELETE");

        final String url = getTWITTER_HOSTNAME() + "/" + twitterList.getListowner() + "/" + twitterList.getListname() + "/subscribers.json";
        apiPost(url, true, vars);
    }

    public void listSubscribe(TwitterList twitterList) {
        Map<String, String> vars = asMap();

        final String url = getTWITTER_HOSTNAME() + "/" + twitterList.getListowner() + "/" + twitterList.getListname() + "/subscribers.json";
        apiPost(url, true, vars);
    }

    /**
     * List ownership is read from the given user's lists path, and each list is tied to the
     * current account.
     */
    public List<TwitterList> getUserLists(String username) {
        final String json = apiGet(getTWITTER_HOSTNAME() + "/" + username + "/lists.json", null, true);
        return TwitterList.getLists(json, getAcount());
    }

    public List<TwitterList> getUsersSubscriptions(String username) {
        final String json = apiGet(getTWITTER_HOSTNAME() + "/" + username + "/lists/subscriptions.json", null, true);
        return TwitterList.getLists(json, getAcount());
    }

    @Deprecated
    public static TwitterListArray getChannels(String imageCachePath) {
        final TwitterListArray list = new TwitterListArray();
        return list;
    }

    /**
     * Page 0 resets the shared cursor to -1. Later pages send whatever cursor is stored, and this
     * method does not update it afterwards.
     */
    public List<User> listSubscribers(TwitterList list, int page) throws TwitterException {
        if (page == 0) {
            resetCursor();
        }
        Map<String, String> vars = asMap("cursor", current_cursor);
        String json = apiGet(getTWITTER_HOSTNAME() + "/" + list.getListowner() + "/" + list.getListname() + "/subscribers.json", vars, true);
        return User.getUsers(json);
    }

    /**
     * Creates the list under the current account's user name. The mode is "public" or "private".
     */
    public void createList(String listname, boolean is_public) {
        final Map<String, String> vars = asMap("name", listname, "mode", is_public ? "public" : "private");
        apiPost(getTWITTER_HOSTNAME() + "/" + account.getUsername() + "/lists.json", true, vars);
    }

    /**
     * The old name goes in the path and the new name in the body, and the request goes to the XML
     * endpoint.
     */
    public void updateList(String listname, String newlistname, boolean is_public) {
        final Map<String, String> vars = asMap("name", newlistname, "mode", is_public ? "public" : "private");
        final String url = getTWITTER_HOSTNAME() + "/" + account.getUsername() + "/lists/" + listname + ".xml";
        apiPost(url, true, vars);
    }

    public void userLists(String username) {
        apiGet(getTWITTER_HOSTNAME() + "/" + account.getUsername() + "/lists/memberships.json", null, true);
    }

    /**
     * Uses the POST override _method=DELETE on the list's own path.
     */
    public void deleteList(TwitterList list) {
        Map<String, String> vars = asMap("_method", "DELETE");
        apiPost(getTWITTER_HOSTNAME() + "/" + list.listowner + "/lists/" + list.listname + ".json", true, vars);
    }

    /**
     * Pages of 50. A NullPointerException raised while fetching becomes code 1, a not-found body
     * code 3 and a not-authorized body code 6.
     */
    public List<Tweet> getListTimeline(TwitterList list, int page) throws TwitterException {
        int account_id = account.getAccount_id();
        boolean authenticate = false;
        if (getName() != null && password != null) {
            authenticate = true;
        }
        Map<String, String> vars = asMap("page", page, "per_page", 50);

        String json;
        try {
            json = apiGet(getTWITTER_HOSTNAME() + "/" + list.getListowner() + "/lists/" + list.getListname() + "/statuses.json", vars, authenticate);
        } catch (NullPointerException e) {
            throw new TwitterException("Connection failed.", 1);
        }

        if (json.contains("error\":\"Not found")) {
            throw new TwitterException("Not found", 3);
        } else if (json.contains("error\":\"Not authorized")) {
            throw new TwitterException("Not authorized", 6);
        } else {
            return Tweet.getTweets(json, account_id);
        }
    }

    /**
     * Static: it uses neither this instance's credentials nor its host, reading the fixed public
     * host without authorization through the shared client. Tweets get account id -1.
     */
    public static List<Tweet> getReadOnlyListTimeline(TwitterList list, int page) throws TwitterException {
        Log.i(TAG, "Read List: http://api.twitter.com/1/" + list.getListowner() + "/lists/" + list.getListname() + "/statuses.json?page=" + page + "&per_page=50");
        String json;
        try {
            json = HttpTransport.apiGet(HttpTransport.httpClient, "http://api.twitter.com/1/" + list.getListowner() + "/lists/" + list.getListname() + "/statuses.json?page=" + page + "&per_page=50", null);
        } catch (NullPointerException e) {
            throw new TwitterException("Connection failed.", 1);
        }
        if (json.contains("error\":\"Not found")) {
            throw new TwitterException("Not found", 3);
        } else if (json.contains("error\":\"Not authorized")) {
            throw new TwitterException("Not authorized", 6);
        } else {
            return Tweet.getTweets(json, -1);
        }
    }

    /**
     * The owner and the list name are taken from the URI by TwitterList helpers. A reply that does
     * not parse is thrown back with the raw JSON as the message.
     */
    public TwitterList showList(String uri) {
        Map<String, String> vars = asMap();
        String json = apiGet(getTWITTER_HOSTNAME() + "/" + TwitterList.getListOwnerFromUri(uri) + "/lists/" + TwitterList.getListNameFromUri(uri) + ".json", vars, true);

        try {
            return new TwitterList(new JSONObject(json), getAcount());
        } catch (JSONException e) {
            e.printStackTrace();
            throw new TwitterException(json);
        }
    }

    /**
     * Returns true only when the reply text contains the "profile_background_tile" key.
     */
    public boolean addListMember(TwitterList list, long userId) {

        Map<String, String> vars = asMap("id", new Long(userId).toString());
        return apiPost(getTWITTER_HOSTNAME() + "/" + list.getListowner() + "/" + list.getListname() + "/members.json", true, vars).contains("profile_background_tile");

    }

    /**
     * Uses the same cursor rule as listSubscribers: page 0 resets it, and other pages send the
     * stored value.
     */
    public List<User> getListMembers(TwitterList list, int page) {

        if (page == 0) {
            resetCursor();
        }
        Map<String, String> vars = asMap("cursor", current_cursor);
        String json = apiGet(getTWITTER_HOSTNAME() + "/" + list.getListowner() + "/" + list.getListname() + "/members.json", vars, true);
        return User.getUsers(json);
    }

    /**
     * Removes the member through the POST override _method=DELETE, with the user id in the body.
     */
    public void removeListMember(TwitterList list, long userId) {

        Map<String, String> vars = asMap("id", new Long(userId).toString(), "_method", "DELETE");
        apiPost(getTWITTER_HOSTNAME() + "/" + list.getListowner() + "/" + list.getListname() + "/members.json", true, vars);
    }

    /**
     * Gets info on a user if the user is in the specified list
     * 
     * @param list channel
     * @param user_id user id
     * @return true if the user is listed, otherwise false
     */
    public boolean showListMember(TwitterList list, long user_id) {
        // Network failures from apiGet are outside the try and propagate. Only parse errors and a
        // mismatched user id yield false.
        String json = apiGet(getTWITTER_HOSTNAME() + "/" + list.getListowner() + "/" + list.getListname() + "/members/" + user_id + ".json", null, true);

        try {
            final User u = new User(new JSONObject(json), null);
            return u.id == user_id;
        } catch (TwitterException e) {
            e.printStackTrace();
            return false;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Exchanges a user name and password for an access token in the xAuth client_auth mode. The
     * account's existing credentials are cleared before the header is signed from it.
     * enableCookies is switched on so apiPost applies this custom header, and authenticate is
     * false so apiPost adds none of its own.
     */
    public TwitterAccount getTransparentOAUTHCredentials(final TwitterAccount account) {
        final Map<String, String> vars = asMap("x_auth_username", account.getUsername(), "x_auth_password", account.getPassword(), "x_auth_mode", "client_auth");
        enableCookies = true;
        final String access_token_url = "https://api.twitter.com/oauth/access_token";
        HttpParameter[] params = null;
        if (vars != null && vars.size() != 0) {
            params = new HttpParameter[vars.size()];
            int i = 0;
            for (Map.Entry<String, String> e : vars.entrySet()) {
                if (e.getValue() != null) {
                    params[i] = new HttpParameter(e.getKey(), String.valueOf(e.getValue()));
                    i++;
                }
            }
        }
        account.setOAUTHCredentials(null, null);
        // Signed for POST to the token URL over the same x_auth parameters that are sent in the
        // body.
        final Map<String, String> headers = asMap("Authorization", oAuthKeys.generateAuthorizationHeader("POST", access_token_url, params, getCorrectedCurrentTimestamp(), account));

        final String return_token = apiPost(access_token_url, false, vars, headers, oAuthKeys);

        // A null reply gives code 1, and that exact invalid-login text gives code 13.
        if (return_token == null) {
            throw new TwitterException("Connection failed", 1);
        } else if (return_token.equals("Invalid user name or password")) {
            throw new TwitterException("Invalid user name or password", 13);
        } else {

            final List<HttpParameter> signatureBaseParams = new ArrayList<HttpParameter>();
            // The reply is decoded as form-encoded token parameters. The token, the secret, the
            // user id and the screen name are copied into the same account object that is
            // returned.
            OAuthKeys.decodeTokenParameters(return_token, signatureBaseParams);
            for (HttpParameter p : signatureBaseParams) {
                if (p.getName().equals("oauth_token")) {
                    account.setOAUTHToken(p.getValue());
                }
                if (p.getName().equals("oauth_token_secret")) {
                    account.setOAUTHSecret(p.getValue());
                }
                if (p.getName().equals("user_id")) {
                    account.setUser_id(Long.parseLong(p.getValue()));
                }
                if (p.getName().equals("screen_name")) {
                    account.setUsername(p.getValue());
                }
            }
            enableCookies = false;
        }
        return account;
    }

    /**
     * Two requests: the incoming id list, then a users/lookup for those ids. The ids are joined
     * with a trailing comma, so 5 and 9 give "5,9,". No ids gives an empty list, but a parse
     * failure gives null.
     */
    public List<User> getIncomingFriendRequests() {
        Map<String, String> vars = asMap("cursor", "-1");
        String json = apiGet(getTWITTER_HOSTNAME() + "/friendships/incoming.json", vars, true);
        List list;

        try {

            final JSONObject obj = new JSONObject(json);
            final StringBuffer ids = new StringBuffer();
            final JSONArray arr = obj.getJSONArray("ids");
            int l = arr.length();
            if (l == 0) {
                list = new ArrayList<User>();
            } else {
                for (int i = 0; i < l; i++) {
                    ids.append(arr.getLong(i) + ",");
                    Log.i(TAG, "Found ID: " + arr.getLong(i) + " ids length: " + ids);
                }

                final Map<String, String> vars2 = asMap("user_id", ids);
                list = User.getUsers(apiGet(getTWITTER_HOSTNAME() + "/users/lookup.json", vars2, true));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            list = null;
        }

        return list;
    }

    /**
     * Always targets the twitter.com host, not the account's API host. The scheme follows the SSL
     * setting, and the path has no ".json" suffix.
     */
    public User acceptFollower(String username) throws TwitterException {
        if (username == null) {
            throw new NullPointerException();
        }
        Map<String, String> vars = asMap();
        String page = apiPost((enableSSL ? "https" : "http") + "://twitter.com/friend_requests/accept/" + username, true, vars);
        try {
            return new User(new JSONObject(page), null);
        } catch (JSONException e) {
            throw new TwitterException(e);
        }
    }

    /**
     * Mirror of acceptFollower using the deny path; a reply that is not a user object becomes
     * TwitterException.
     */
    public User denyFollower(String username) throws TwitterException {
        if (username == null) {
            throw new NullPointerException();
        }
        Map<String, String> vars = asMap();
        String page = apiPost((enableSSL ? "https" : "http") + "://twitter.com/friend_requests/deny/" + username, true, vars);
        try {
            return new User(new JSONObject(page), null);
        } catch (JSONException e) {
            throw new TwitterException(e);
        }
    }

    /**
     * Paths are appended with a leading "/", so the value should not end with a slash.
     */
    public void setTWITTER_HOSTNAME(String tWITTER_HOSTNAME) {
        TWITTER_HOSTNAME = tWITTER_HOSTNAME;
    }

    public String getTWITTER_HOSTNAME() {
        return TWITTER_HOSTNAME;
    }

    /**
     * Puts vars into the URL query string instead of a body and sends through HttpTransport's
     * static POST helper without this instance's authorization.
     */
    @Deprecated
    public String apiPost(String uri, boolean authenticate, Map<String, String> vars, Object extra) {

        if (vars != null && vars.size() != 0) {
            uri += "?";
            for (Map.Entry<String, String> e : vars.entrySet()) {
                if (e.getValue() != null) {
                    uri += encode(e.getKey()) + "=" + encode(e.getValue()) + "&";
                }
            }
        }
        return HttpTransport.apiPostStaticForStringResponse(uri, null, null);
    }

    /**
     * Returns null for a null or empty reply or for JSON that does not parse, instead of throwing.
     */
    public TwitterList getList(String listuri, boolean authenticate) {
        String json = apiGet(getTWITTER_HOSTNAME() + "/" + TwitterList.getListOwnerFromUri(listuri) + "/lists/" + TwitterList.getListNameFromUri(listuri) + ".json", null, authenticate);
        TwitterList list;
        if (json == null || json.length() == 0) {
            list = null;
        } else {
            try {
                list = new TwitterList(new JSONObject(json), getAcount());
            } catch (JSONException e) {
                e.printStackTrace();
                list = null;
            }
        }
        return list;

    }

    /**
     * Only groups the data one upload needs: headers, source stream, progress dialog, message
     * field, form vars and MIME type. It has no behavior of its own.
     */
    static class UploadTask {
        Header[] headers;
        InputStream in;
        ProgressDialog progressDialog;
        EditText textMessage;
        Map<String, String> vars;
        String mimeType;
    }
}
