/*
 * Wraps a Twitter-style REST API in plain Java calls. Each call builds a URL from the account's
 * API host and sends a GET, POST or DELETE through the inherited httpClient, using either Basic
 * credentials or an OAuth signature. Some failures are retried once, and known error phrases in a
 * response body become TwitterException codes. JSON bodies are parsed into the nested Tweet, User,
 * DirectMessage and TwitterList types. The account, paging cursor, OAuth consumer, cookie flag and
 * server rate fields are static, so every instance shares them. setAccount must run before any
 * request, and cursor-paged calls rely on the cursor left behind by the previous parse.
 */
package com.torviren.misc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.EditText;

import com.torviren.GalvibexPreferences;
import com.torviren.oauth.OAuthHelper;
import com.torviren.ui.ImageCache;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.james.mime4j.MimeException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Twitter API wrapper
 * 
 */
public final class TwitterApiWrapper extends HttpTransport {
	/**
	 * Parsers compare against this text because jsonGet turns an explicit JSON null into the
	 * string "null", and an empty API answer may arrive as this literal body.
	 */
	public static final String NULLSTRING = "null";

	/**
	 * Creates a wrapper of the API Web Service provided by Twitter.
	 * 
	 * @param account
	 *            account whose credentials and API host are used
	 */
	public TwitterApiWrapper(TwitterAccount account) {
		// Delegates to setAccount, so the host, credentials and OAuth token are in place before
		// the first request is built.
		setAccount(account);
	}

	/**
	 * The cursor is static and shared by every instance; its value is whatever User.getUsers or
	 * TwitterList.getLists last read from "next_cursor".
	 */
	public long getCursor() {
		return current_cursor;
	}

	public void resetCursor() {
		// Minus one asks the server for the first page; the cursor-paged methods call this
		// whenever page 0 is requested.
		current_cursor = -1;
	}

	/**
	 * Scans in list order and returns the first user whose screenName matches exactly, case
	 * included, or null when none does; the assert only fires with assertions enabled.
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
	 * opt gives null for a missing key, so the result is null; an explicit JSON null comes back as
	 * JSONObject.NULL, whose text is "null", and numbers or booleans are returned as their text.
	 */
	protected static String jsonGet(final String key, final JSONObject jsonObj) {
		Object val;
		String retval = null;
		retval = ((val = jsonObj.opt(key)) == null) ? null : val.toString();
		return retval;

	}

	/**
	 * Returns null rather than throwing on a malformed string; User turns a null website into an
	 * empty URI afterwards.
	 */
	private static URI URI(final String uri) {
		URI returl = null;
		try {
			returl = new URI(uri);
		} catch (URISyntaxException e) {
		}
		return returl;
	}

	/**
	 * Returns the static account, which is shared by all instances and read by the nested parsers,
	 * so the most recent setAccount call on any instance decides it.
	 */
	public TwitterAccount getAcount() {
		return account;
	}

	/**
	 * name and password are copied from the account in setAccount; the timeline methods only
	 * authenticate when both are non-null.
	 */
	private String name;
	private String password;
	private boolean enableSSL;
	private boolean use_oauth;

	/**
	 * Costs one request through show, which throws TwitterException with codes 5, 7 or 9 on known
	 * error bodies.
	 */
	public long getUserId() {
		final User u = show(getName());
		return u.id;
	}

	public List<User> searchTweetUp(final String search,
			final Location location, final int page) {
		// Query parameters are the search text, fixed post and author counts, pieces of the
		// default Locale, and the current account's username.
		final Map<String, String> vars = asMap("q", search,
				"numPosts", "0", "numAuthors", "3", "locale", Locale
						.getDefault().toString(), "lang", Locale.getDefault()
						.getLanguage(), "ua", "galvibex", "cc", Locale
						.getDefault().getCountry(), "usr",
				account.getUsername());

		// Coordinates are added only when a location is known; without one the search is not
		// location-based.
		if (location != null) {
			vars.put("lat", String.valueOf(location.getLatitude()));
			vars.put("long", String.valueOf(location.getLongitude()));
		}

		// Sent unauthenticated through the retrying apiGet, which appends vars as the query
		// string.
		final String json = apiGet(
				"http://api.TweetUp.com/TWTDR001/mobile/srch/1.json", vars,
				false);
		return User.getUsers(json);
	}

	public List<Tweet> searchTwitter(final String search, final int page) {
		// Twitter accounts query the fixed public search host; other accounts query the same path
		// under their own API host.
		if (account.isTwitter()) {
			// The browser-like User-Agent is passed as an extra header; the five-argument apiGet
			// used here makes a single attempt with no retry.
			final Header[] headers = { HTTP_USER_AGENT_HEADER };

			// String.valueOf turns a null search into the text "null" before URL encoding; each
			// page holds up to 50 results.
			final String json = apiGet(
					"http://search.twitter.com/search.json?rpp=50&page=" + page
							+ "&q="
							+ URLEncoder.encode(String.valueOf(search)), null,
					false, false, headers);
			final List<Tweet> results = Tweet.getSearchResults(json);

			// The search is logged only after parsing succeeds, so a parse failure skips the log.
			TweetUpService.logSearch(search, httpClient, account);
			return results;
		} else {
			// In this branch the search is logged before the request, so it is logged even if the
			// request then fails.
			TweetUpService.logSearch(search, httpClient, account);
			final String json = apiGet("http://" + account.getApiUrl()
					+ "/search.json?rpp=50&page=" + page + "&q="
					+ URLEncoder.encode(String.valueOf(search)), null, false);
			return Tweet.getSearchResults(json);
		}
	}

	public List<Tweet> searchTwitterLocation(final String search,
			final double latitude, final double longitude, final int radius,
			final int page) {

		// The geocode value is latitude, longitude and radius in km, with commas encoded as %2C;
		// for example 52.5, 13.4 and 10 give geocode=52.5%2C13.4%2C10km. The fixed search host is
		// used for every account type.
		final String json = apiGet(
				"http://search.twitter.com/search.json?rpp=50&page=" + page
						+ "&geocode=" + latitude + "%2C" + longitude + "%2C"
						+ radius + "km" + "&q="
						+ URLEncoder.encode(String.valueOf(search)), null,
				false);
		TweetUpService.logLocationSearch(search, latitude, longitude,
				httpClient, account);
		return Tweet.getSearchResults(json);
	}

	/**
	 * Rebinds this instance to an account by copying its credentials and flags, refreshing the
	 * OAuth token, and rebuilding the host prefix that every endpoint URL is appended to.
	 */
	public void setAccount(TwitterAccount account) {

		name = account.getUsername();
		password = account.getPassword();
		enableSSL = account.isEnableSSL();
		use_oauth = account.isOAUTH();

		if (use_oauth) {
			// The consumer is static and built only once; later calls just swap its token and
			// secret, so every instance signs with the most recently set account.
			if (mConsumer == null) {
				mConsumer = new CommonsHttpOAuthConsumer(
						"YOUR_CONSUMER_KEY", // OAUTH_CONSUMER_KEY
						"YOUR_CONSUMER_SECRET"); // OAUTH_CONSUMER_SECRET
			}

			mConsumer.setTokenWithSecret(account.getOAUTHToken(),
					account.getOAUTHSecret());
		}

		// account is static, so this also changes the account seen by other instances and by the
		// Tweet, DirectMessage and TwitterList parsers.
		this.account = account;

		if (enableSSL) {
			TWITTER_HOSTNAME = "https://" + account.getApiUrl();
		} else {
			TWITTER_HOSTNAME = "http://" + account.getApiUrl();
		}
	}

	/**
	 * Makes at most two requests. A null body, the nonce error, the over-capacity page, or any
	 * exception from the first attempt triggers one retry. TwitterException is unchecked, so it is
	 * caught here as well. The second body is returned as is, even if it still holds an error
	 * page; only a null body raises.
	 */
	public String apiGet(String uri, Map<String, String> vars,
			boolean authenticate) throws TwitterException {
		String page = null;
		try {
			page = apiGet(uri, vars, authenticate, false);
			if (page == null)
				throw new Exception("Empty repsonse or connection failed");
			if (page.contains("error\":\"Invalid / used nonce"))
				throw new Exception("Invalid / used nonce - retry");
			if (page.contains("<title>Twitter / Over capacity</title>"))
				throw new Exception("Twitter is over capacity.");
		} catch (Exception e) {
			// retry once after a short pause
			try {
				// Pauses 400 ms before the single retry; an interruption is swallowed and the
				// retry still runs.
				Thread.sleep(400);
			} catch (InterruptedException e1) {
			}

			// Exceptions from this second attempt are not caught and reach the caller.
			page = apiGet(uri, vars, authenticate, false);
			if (page == null)
				throw new TwitterException("Empty repsonse or connection failed");
		}

		return page;
	}
	
	/**
	 * Single attempt with no retry, used by the rate-limit queries so that a failed check costs
	 * only one request.
	 */
	public String apiGetNoRetry(String uri, Map<String, String> vars,
			boolean authenticate) throws TwitterException {

			return apiGet(uri, vars, authenticate, false);
		
	}

	/**
	 * Retries once, after 400 ms, only when the body contains the nonce error; null bodies and
	 * other error bodies are returned unchanged.
	 */
	private String apiPost(String uri, boolean authenticate,
			Map<String, String> vars) {
		String page = apiPost(uri, authenticate, vars, null);

		if (page != null && page.contains("error\":\"Invalid / used nonce")) {
			try {
				Thread.sleep(400);
			} catch (InterruptedException e) {
			}
			page = apiPost(uri, authenticate, vars, null);
		}

		return page;
	}

	/**
	 * Sends vars as a UTF-8 form body and returns the response body, or null if the client returns
	 * no response. Every failure becomes TwitterException code 1 carrying the URI and the cause's
	 * message.
	 */
	public String apiPost(String uri, boolean authenticate,
			Map<String, String> vars, Map<String, String> headers)
			throws TwitterException {
		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();

		// A null vars map sends an empty form body instead of failing.
		if (vars != null)
			for (String key : vars.keySet())
				nvps.add(new BasicNameValuePair(key, vars.get(key)));

		try {
			final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps,
					"UTF-8");
			HttpPost method = new HttpPost(new URI(uri));
			method.setEntity(entity);
			method.addHeader("Content-Type",
					"application/x-www-form-urlencoded");
			// Without OAuth, authenticated posts carry a Basic header; with OAuth they are signed
			// by the shared consumer. The access-token URL is never signed here, because its
			// caller supplies its own Authorization header.
			if (authenticate && !use_oauth)
				method.addHeader("Authorization", "Basic "
						+ getCredentials(name, password));
			else if (authenticate
					&& !uri.contains("api.twitter.com/oauth/access_token"))
				mConsumer.sign(method);

			HttpResponse response = null;
			// The Referer and the caller's headers are applied only in this branch. With
			// enableCookies false the headers map is ignored, which is why
			// getTransparentOAUTHCredentials switches the flag on first.
			if (enableCookies) {
				HttpContext localContext = new BasicHttpContext();
				localContext.setAttribute(ClientContext.COOKIE_STORE,
						cookieStore);

				if (static_referer != null)
					method.addHeader("Referer", static_referer);

				if (headers != null)
					for (String key : headers.keySet())
						method.setHeader(new BasicHeader(key, headers.get(key)));

				// A fresh context is built per request, but it points at the shared cookieStore,
				// so cookies carry over between calls.
				response = httpClient.execute(method, localContext);
			} else {
				response = httpClient.execute(method);
			}

			if (response != null) {
				// Every response updates the static server clock and rate fields before the body
				// is read.
				parseServerTimeStamp(response.getAllHeaders());
				return HttpTransport.getResponse(response.getEntity());
			} else
				return null;
		} catch (UnsupportedEncodingException e) {
			throw new TwitterException("Could not connect to " + uri + ":\n"
					+ e.getMessage(), 1);
		} catch (IOException e) {
			Log.e(TAG, "!!! IOException " + e.getMessage());
			throw new TwitterException("Could not connect to " + uri + ":\n"
					+ e.getMessage(), 1);
		} catch (URISyntaxException e) {
			Log.e(TAG, "!!! URISyntaxException " + e.getMessage());
			throw new TwitterException("Could not connect to " + uri + ":\n"
					+ e.getMessage(), 1);
		} catch (OAuthMessageSignerException e) {
			Log.e(TAG, "!!! OAuthMessageSignerException " + e.getMessage());
			throw new TwitterException("Could not connect to " + uri + ":\n"
					+ e.getMessage(), 1);
		} catch (OAuthExpectationFailedException e) {
			Log.e(TAG, "!!! OAuthExpectationFailedException " + e.getMessage());
			throw new TwitterException("Could not connect to " + uri + ":\n"
					+ e.getMessage(), 1);
		} catch (OAuthCommunicationException e) {
			Log.e(TAG, "!!! OAuthCommunicationException " + e.getMessage());
			throw new TwitterException("Could not connect to " + uri + ":\n"
					+ e.getMessage(), 1);
		}

	}

	
	/**
	 * Reads the server Date as milliseconds since the epoch, plus the three rate-limit headers as
	 * numbers. A single try surrounds the whole loop, so one malformed value stops the scan:
	 * headers after it are not read and their fields keep their previous values. Errors are
	 * printed and never thrown.
	 */
	private void parseServerTimeStamp(final Header[] headerFields){
		try {
		for (final Header h : headerFields) {
			if (h.getName().equals("Date")) {
				Date d;
				d = DateUtils.parseDate(h.getValue());
				server_time_stamp = d.getTime();
			}

			if (h.getName().equals("X-RateLimit-Limit")) {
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
	 * The DELETE variant. vars must be non-null because keySet is called on it. The request is
	 * signed whenever the account uses OAuth, whatever authenticate says. No cookie context is
	 * used and server headers are not parsed.
	 */
	private String apiDelete(String uri, boolean authenticate,
			Map<String, String> vars) throws TwitterException {

		final List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();

		for (final String key : vars.keySet())
			nvps.add(new BasicNameValuePair(key, vars.get(key)));

		try {
			final HttpDelete method = new HttpDelete(new URI(uri));
			if (authenticate && !use_oauth)
				method.addHeader("Authorization", "Basic "
						+ getCredentials(name, password));

			method.addHeader("Content-Type",
					"application/x-www-form-urlencoded");

			if (use_oauth)
				mConsumer.sign(method);

			HttpResponse response = httpClient.execute(method);

			// The body is returned without checking for error phrases.
			if (response != null) {
				final String res = HttpTransport.getResponse(response
						.getEntity());
				return res;
			} else
				return null;
		} catch (UnsupportedEncodingException e) {
			throw new TwitterException("Could not connect to " + uri + ":\n"
					+ e.getMessage(), 1);
		} catch (IOException e) {
			Log.e(TAG, "!!! IOException " + e.getMessage());
			throw new TwitterException("Could not connect to " + uri + ":\n"
					+ e.getMessage(), 1);
		} catch (URISyntaxException e) {
			Log.e(TAG, "!!! URISyntaxException " + e.getMessage());
			throw new TwitterException("Could not connect to " + uri + ":\n"
					+ e.getMessage(), 1);
		} catch (OAuthMessageSignerException e) {
			Log.e(TAG, "!!! OAuthMessageSignerException " + e.getMessage());
			throw new TwitterException("Could not connect to " + uri + ":\n"
					+ e.getMessage(), 1);
		} catch (OAuthExpectationFailedException e) {
			Log.e(TAG, "!!! OAuthExpectationFailedException " + e.getMessage());
			throw new TwitterException("Could not connect to " + uri + ":\n"
					+ e.getMessage(), 1);
		} catch (OAuthCommunicationException e) {
			Log.e(TAG, "!!! OAuthCommunicationException " + e.getMessage());
			throw new TwitterException("Could not connect to " + uri + ":\n"
					+ e.getMessage(), 1);
		}

	}

	/**
	 * A null username raises NullPointerException before any request. A body that is not a JSON
	 * object raises JSONException, which is rethrown as TwitterException.
	 */
	public User befriend(String username) throws TwitterException {
		if (username == null) {
			throw new NullPointerException();
		}
		final Map<String, String> vars = asMap();
		final String page = apiPost(TWITTER_HOSTNAME + "/friendships/create/"
				+ username + ".json", true, vars);
		try {
			return new User(new JSONObject(page), null);
		} catch (JSONException e) {
			throw new TwitterException(e);
		}
	}

	/**
	 * Same pattern as befriend against the destroy endpoint; the username is not checked for null,
	 * so a null becomes "null" in the path.
	 */
	public User breakFriendship(String username) throws TwitterException {
		final Map<String, String> vars = asMap();
		final String page = apiPost(TWITTER_HOSTNAME + "/friendships/destroy/"
				+ username + ".json", true, vars);
		try {
			return new User(new JSONObject(page), null);
		} catch (JSONException e) {
			throw new TwitterException(e);
		}
	}

	/**
	 * Posts to the blocks create endpoint and parses the returned user; a non-object body becomes
	 * TwitterException.
	 */
	public User blockUser(String username) throws TwitterException {
		final Map<String, String> vars = asMap();
		final String page = apiPost(TWITTER_HOSTNAME + "/blocks/create/"
				+ username + ".json", true, vars);
		try {
			return new User(new JSONObject(page), null);
		} catch (JSONException e) {
			throw new TwitterException(e);
		}
	}

	/**
	 * Posts to the blocks destroy endpoint; same parsing and error handling as blockUser.
	 */
	public User unblockUser(final String username) throws TwitterException {
		final Map<String, String> vars = asMap();
		final String page = apiPost(TWITTER_HOSTNAME + "/blocks/destroy/"
				+ username + ".json", true, vars);
		try {
			return new User(new JSONObject(page), null);
		} catch (JSONException e) {
			throw new TwitterException(e);
		}
	}

	/**
	 * Request failures are wrapped in TwitterException. The favorited tweet is then parsed and
	 * logged, and failures in that step are only printed, so the favorite still counts as made.
	 */
	public void createFavorite(final long status_id) {
		final Map<String, String> vars = asMap();
		try {
			final String page = apiPost(TWITTER_HOSTNAME
					+ "/favorites/create/" + status_id + ".json", true, vars);
			try {
				TweetUpService.logFavorite(new Tweet(new JSONObject(page),
						null), httpClient, getAcount());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			throw new TwitterException(e);
		}

	}

	/**
	 * Formats the date with toGMTString; a null date gives a null value, which apiGet leaves out
	 * of the query.
	 */
	private String date(Date since) {
		return (since == null) ? null : since.toGMTString();
	}

	/**
	 * Always returns true; the response body is not inspected.
	 */
	public boolean destroyDirectMessage(final long message_id) {
		final Map<String, String> vars = asMap();
		apiPost(TWITTER_HOSTNAME
				+ "/direct_messages/destroy/" + message_id + ".json", true,
				vars);

		return true;
	}

	public void destroyFavorite(long status_id) {
		final Map<String, String> vars = asMap();
		try {
			apiPost(TWITTER_HOSTNAME
					+ "/favorites/destroy/" + status_id + ".json", true, vars);
		} catch (Exception e) {
			throw new TwitterException(e);
		}
	}

	/**
	 * Only the XML "Not found" error is detected; any other body counts as success.
	 */
	public boolean reportTweet(long id) throws TwitterException {
		final Map<String, String> vars = asMap("id", id + "");
		final String url = TWITTER_HOSTNAME + "/report_spam.xml";

		final String fpage = apiPost(url, true, vars);

		if (fpage.contains("<error>Not found</error>")) {
			throw new TwitterException("User not found.");
		}

		return true;
	}

	/**
	 * The ownership error phrase is checked before parsing. A failure while parsing or logging the
	 * deleted tweet is only printed, so a deletion the server accepted still returns true.
	 */
	public boolean destroyTweet(long id) throws TwitterException {

		final Map<String, String> vars = asMap();
		final String page = apiPost(TWITTER_HOSTNAME + "/statuses/destroy/"
				+ id + ".json", true, vars);

		if (page.contains("You may not delete another user's status."))
			throw new TwitterException("You may not delete another user's status.");

		try {
			TweetUpService.logDeleteTweet(new Tweet(new JSONObject(page), null),
					httpClient, getAcount());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Uses the single-argument URLEncoder, so spaces become '+' and a null becomes the text
	 * "null".
	 */
	private String encode(Object x) {
		return URLEncoder.encode(String.valueOf(x));
	}

	/**
	 * Delegates with no extra headers.
	 */
	private String apiGet(String uri, Map<String, String> vars,
			boolean authenticate, boolean forcenonessl) throws TwitterException {

		return apiGet(uri, vars, authenticate, forcenonessl, null);
	}

	/**
	 * Single-attempt GET that all other GET paths end in. It builds the query string, adds Basic
	 * or per-request OAuth authorization, sends the request with or without the cookie context,
	 * and returns the body or null.
	 */
	private String apiGet(String uri, Map<String, String> vars,
			boolean authenticate, boolean forcenonessl, Header[] headers)
			throws TwitterException {

		// Kept without the query because the OAuth header is signed over the base URL, with the
		// query pairs passed separately in params.
		final String original_url = uri;

		// Example: ".../favorites.json" with vars {count=1} becomes ".../favorites.json?count=1&".
		// Entries with null values are omitted, and a trailing '&' is always left.
		if (vars != null && vars.size() != 0) {
			uri += "?";
			for (Map.Entry<String, String> e : vars.entrySet())
				if (e.getValue() != null)
					uri += encode(e.getKey()) + "=" + encode(e.getValue()) + "&";
		}

		try {

			HttpGet method = new HttpGet(uri);
			if (authenticate && !use_oauth) {
				method.addHeader("Authorization", "Basic "
						+ getCredentials(name, password));

			}
			// Asks the server for deflate or gzip bodies on every GET.
			method.setHeader("Accept-Encoding", "deflate, gzip");

			// Caller headers are set after the defaults, so a header with the same name replaces
			// them.
			if (headers != null) {
				for (final Header h : headers) {
					method.setHeader(new BasicHeader(h.getName(), h.getValue()));
				}
			}

			// OAuth GETs build their header here rather than through mConsumer. The timestamp is
			// in seconds, and the nonce is that timestamp plus a random int, which may be
			// negative.
			if (authenticate && use_oauth) {
				final long timestamp = System.currentTimeMillis() / 1000;
				final long nonce = timestamp + RAND.nextInt();

				HttpParameter[] params = null;
				if (vars != null && vars.size() != 0) {
					// The array is sized by vars.size(), and null-valued entries are skipped
					// without advancing i, so each skipped entry leaves one null slot at the end.
					params = new HttpParameter[vars.size()];
					int i = 0;
					for (Map.Entry<String, String> e : vars.entrySet()) {
						if (e.getValue() != null) {
							params[i] = new HttpParameter(e.getKey(), String
									.valueOf(e.getValue()));
							i++;
						}
					}

				}

				method.setHeader("Authorization",
						OAuthHelper.generateAuthorizationHeader("GET",
								original_url, params, String.valueOf(nonce),
								String.valueOf(timestamp), account));
			}

			HttpResponse response;

			try {
				// With cookies enabled, the browser User-Agent is forced and the shared cookie
				// store is attached.
				if (enableCookies) {
					HttpContext localContext = new BasicHttpContext();
					localContext.setAttribute(ClientContext.COOKIE_STORE,
							cookieStore);
					method.setHeader(HTTP_USER_AGENT_HEADER);
					response = httpClient.execute(method, localContext);
				} else {
					response = httpClient.execute(method);
				}
			} catch (SocketTimeoutException ste) {
				Log.e(TAG, "!!! java.net.SocketTimeoutException "
						+ ste.getMessage());
				throw new TwitterException("Could not connect to " + uri
						+ ". (SocketTimeout)", 1);
			}

			if (response != null) {
				parseServerTimeStamp(response.getAllHeaders());
				final String res = HttpTransport.getResponse(response.getEntity());
				return res;
			} else
				return null;

		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "!!! IOException " + e.getMessage());
			throw new TwitterException("Could not connect to " + uri + ":\n"
					+ e.toString(), 1);
		} catch (Exception e) {
			Log.e(TAG, "!!! Exception " + e.toString());
			e.printStackTrace();
			throw new TwitterException("Could not connect to " + uri + ":\n"
					+ e.getMessage(), 1);
		}
	}

	/**
	 * Builds OAuth Echo headers: the credential-check URL, in XML or JSON form, and an
	 * Authorization value signed for a GET on it. The headers let another service verify the user.
	 * The setAccount call also switches this instance and the shared account.
	 */
	public Header[] getSignatureHeaders(final TwitterAccount account,
			final boolean with_xml) {
		setAccount(account);
		final String uri = "https://api.twitter.com/1/account/verify_credentials."
				+ (with_xml ? "xml" : "json");
		final Header[] authorization_headers = new Header[2];

		final long timestamp = System.currentTimeMillis() / 1000;
		final long nonce = timestamp + RAND.nextInt();

		// OAuth Echo: the service provider URL plus the signed credentials request
		authorization_headers[0] = new BasicHeader("X-Auth-Service-Provider",
				uri);
		authorization_headers[1] = new BasicHeader(
				"X-Verify-Credentials-Authorization",
				OAuthHelper.generateAuthorizationHeader("GET", uri, null,
						String.valueOf(nonce), String.valueOf(timestamp),
						account));
		return authorization_headers;
	}

	/**
	 * Posts to the same endpoint as befriend but ignores the body and always returns true.
	 */
	public boolean followUser(final String username) throws TwitterException {
		final Map<String, String> vars = asMap();
		apiPost(TWITTER_HOSTNAME + "/friendships/create/" + username + ".json",
				true, vars);

		return true;
	}

	/**
	 * Returns only the first page of received messages, with no since filter.
	 */
	public List<DirectMessage> getDirectMessages() throws TwitterException {
		return getRecentDirectMessages();
	}

	/**
	 * A null date drops the since parameter, so paging then fetches every available page.
	 */
	public List<DirectMessage> getDirectMessages(final Date since)
			throws TwitterException {
		final Map<String, String> vars = asMap("since",
				date(since));
		return getDirectMessages(vars);

	}

	public List<DirectMessage> getDirectMessages(long sinceId)
			throws TwitterException {

		final Map<String, String> vars = asMap("since_id", Long
				.toString(sinceId));
		return getDirectMessages(vars);
	}

	public List<DirectMessage> getDirectMessagesSent(long sinceId)
			throws TwitterException {

		final Map<String, String> vars = asMap("since_id", Long
				.toString(sinceId));
		return getDirectMessagesSent(vars);
	}

	/**
	 * Pages until a page holds fewer or more than 20 messages. Example: 45 messages take three
	 * requests, returning 20, 20 and 5; exactly 40 take a third request that returns none. The
	 * caller's map gains a "page" entry, so each call needs its own map.
	 */
	private List<DirectMessage> getDirectMessages(Map<String, String> var)
			throws TwitterException {

		int pageno = 1;
		final List<DirectMessage> msgs = new ArrayList<DirectMessage>();
		final int account_id = account.getAccount_id();

		while (true) {
			final String json = apiGet(TWITTER_HOSTNAME
					+ "/direct_messages.json", var, true);
			final List<DirectMessage> nextpage = DirectMessage.getMessages(
					json, account_id);
			msgs.addAll(nextpage);
			if (nextpage.size() != 20)
				break;
			var.put("page", Integer.toString(++pageno));
		}
		return msgs;
	}

	/**
	 * Same paging rule as getDirectMessages(Map), against the sent-messages endpoint, and it also
	 * writes "page" into the passed map.
	 */
	private List<DirectMessage> getDirectMessagesSent(Map<String, String> var)
			throws TwitterException {

		int pageno = 1;
		final List<DirectMessage> msgs = new ArrayList<DirectMessage>();
		final int account_id = account.getAccount_id();

		while (true) {
			final String json = apiGet(TWITTER_HOSTNAME
					+ "/direct_messages/sent.json", var, true);
			final List<DirectMessage> nextpage = DirectMessage.getMessages(
					json, account_id);
			msgs.addAll(nextpage);
			if (nextpage.size() != 20)
				break;
			var.put("page", Integer.toString(++pageno));
		}
		return msgs;
	}

	/**
	 * Fetches the first favorites page of the name set by setAccount, tagging each tweet with the
	 * current account id.
	 */
	public List<Tweet> getFavorites() throws TwitterException {
		final int account_id = account.getAccount_id();
		final String page = apiGet(TWITTER_HOSTNAME + "/favorites/" + getName()
				+ ".json", null, true);
		return Tweet.getTweets(page, account_id);
	}

	/**
	 * The page number is put straight into the URL, so no vars map is needed.
	 */
	public List<Tweet> getFavorites(long page_id) throws TwitterException {
		final int account_id = account.getAccount_id();
		final String page = apiGet(TWITTER_HOSTNAME + "/favorites/" + getName()
				+ ".json?page=" + page_id, null, true);
		return Tweet.getTweets(page, account_id);
	}

	/**
	 * Cursor paging. Page 0 resets the cursor to -1; later pages send the cursor that
	 * User.getUsers stored from the previous response. Pages must therefore be requested in order,
	 * and any other cursor-reading call made in between changes which page comes next.
	 */
	public List<User> getFollowers(final long page, final String username)
			throws TwitterException {
		if (page == 0)
			resetCursor();

		final String string = apiGet(TWITTER_HOSTNAME
				+ "/statuses/followers.json?id=" + username + "&cursor="
				+ current_cursor, null, true);
		return User.getUsers(string);
	}

	public List<User> getFriends(final long page, final String username)
			throws TwitterException {
		if (page == 0)
			resetCursor();
		final String string = apiGet(TWITTER_HOSTNAME
				+ "/statuses/friends.json?id=" + username + "&cursor="
				+ current_cursor, null, true);
		return User.getUsers(string);
	}

	/**
	 * page counts from zero here and is sent one-based, so page 0 requests page=1. Both account
	 * branches send the same request of 20 users per page.
	 */
	public List<User> getSearchUsers(final long page, final String username)
			throws TwitterException {
		if (account.isTwitter()) {
			final String string = apiGet(TWITTER_HOSTNAME
					+ "/users/search.json?per_page=20&q="
					+ URLEncoder.encode(username) + "&page=" + (page + 1), null,
					true);
			return User.getUsers(string);
		} else {
			final String string = apiGet(TWITTER_HOSTNAME
					+ "/users/search.json?per_page=20&q="
					+ URLEncoder.encode(username) + "&page=" + (page + 1), null,
					true);
			return User.getUsers(string);
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * Hosts without "twitter.com" get 100 without a request. Any failure, including the parse
	 * error rethrown inside, is swallowed and leaves the default of 10.
	 */
	public int getRateLimitStatus() {
		int hits = 10;
		String json;
		if (!TWITTER_HOSTNAME.contains("twitter.com"))
			return 100;

		try {
			json = apiGetNoRetry(TWITTER_HOSTNAME
					+ "/account/rate_limit_status.json", null, true);

			try {
				Log.i("Twitter", "ratelimit: " + json);
				hits = new JSONObject(json).getInt("remaining_hits");

			} catch (JSONException e) {
				throw new TwitterException(e);
			}
		} catch (Exception e) {
			// any failure falls back to the default value
		}
		return hits;
	}

	/**
	 * Non-Twitter hosts get 100. Only a JSON parse failure is retried, once, through the retrying
	 * apiGet. Network errors from either request propagate, and a second parse failure is reported
	 * with the first exception.
	 */
	public int getRateLimitStatusUncaught() {
		int hits = 10;
		String json;
		try {
			if (!TWITTER_HOSTNAME.contains("twitter.com"))
				return 100;
			json = apiGetNoRetry(TWITTER_HOSTNAME
					+ "/account/rate_limit_status.json", null, true);

			Log.i("Twitter", "ratelimit: " + json);

			hits = new JSONObject(json).getInt("remaining_hits");

		} catch (JSONException e) {
			try {
				json = apiGet(TWITTER_HOSTNAME
						+ "/account/rate_limit_status.json", null, true);
				hits = new JSONObject(json).getInt("remaining_hits");
			} catch (JSONException e1) {
				throw new TwitterException(e);
			}

		}
		return hits;
	}

	/**
	 * Single request for the first page of received messages, with no paging or since filter.
	 */
	public List<DirectMessage> getRecentDirectMessages()
			throws TwitterException {
		final int account_id = account.getAccount_id();
		final String json = apiGet(TWITTER_HOSTNAME + "/direct_messages.json",
				null, true);
		return DirectMessage.getMessages(json, account_id);
	}

	/**
	 * Fetches the first page of mentions and tags each tweet with the current account id.
	 */
	public List<Tweet> getMentions() throws TwitterException {
		final int account_id = account.getAccount_id();
		final String json = apiGet(TWITTER_HOSTNAME + "/statuses/mentions.json",
				null, true);
		return Tweet.getTweets(json, account_id);
	}

	/**
	 * A null date drops the since parameter and returns the newest mentions.
	 */
	public List<Tweet> getMentions(final Date since) throws TwitterException {
		final Map<String, String> map = asMap("since",
				date(since));
		final int account_id = account.getAccount_id();
		final String json = apiGet(TWITTER_HOSTNAME + "/statuses/mentions.json",
				map, true);
		return Tweet.getTweets(json, account_id);
	}

	public List<Tweet> getMentionsBefore(int maxtweets, long max_id)
			throws TwitterException {

		// Subtracting one excludes the tweet already held: with max_id 500 the server returns ids
		// at or below 499. count caps the page size.
		final Map<String, String> map = asMap("max_id", max_id - 1, "count",
				maxtweets);
		final int account_id = account.getAccount_id();
		final String json = apiGet(TWITTER_HOSTNAME + "/statuses/mentions.json",
				map, true);
		return Tweet.getTweets(json, account_id);
	}

	/**
	 * since_id goes straight into the URL, so only mentions newer than that id are returned.
	 */
	public List<Tweet> getMentions(long since_id) throws TwitterException {

		final int account_id = account.getAccount_id();
		final String json = apiGet(TWITTER_HOSTNAME
				+ "/statuses/mentions.json?since_id=" + since_id, null, true);
		return Tweet.getTweets(json, account_id);
	}

	/**
	 * Fetches one status by id; a body that is not a JSON object becomes TwitterException.
	 */
	public Tweet getTweet(long id) throws TwitterException {
		final String json = apiGet(TWITTER_HOSTNAME + "/statuses/show/" + id
				+ ".json", null, true);
		try {
			return new Tweet(new JSONObject(json), null);
		} catch (JSONException e) {
			throw new TwitterException(e);
		}
	}

	/**
	 * Requests only the newest status, unauthenticated, and turns an empty result into "No tweets
	 * found." The assert only runs with assertions enabled.
	 */
	public Tweet getTweet(final String username) throws TwitterException {
		final int account_id = account.getAccount_id();
		assert (username != null);
		final Map<String, String> vars = asMap("count", 1);
		final String json = apiGet(TWITTER_HOSTNAME + "/statuses/user_timeline/"
				+ username + ".json", vars, false);

		final List<Tweet> tweets = Tweet.getTweets(json, account_id);
		if (tweets.isEmpty())
			throw new TwitterException("No tweets found.");
		return tweets.get(0);
	}

	/**
	 * When isWozai is true, friends_timeline is used without the id; otherwise the id goes in the
	 * path. since_id is sent only when positive. Authentication happens only if both name and
	 * password are set. "Not authorized" maps to code 6, and a nonce error triggers one more
	 * request.
	 */
	public List<Tweet> getUserTimeline(final String id, final Integer count,
			final long since_id) throws TwitterException {
		final int account_id = account.getAccount_id();
		final Map<String, String> vars;
		if (since_id > 0)
			vars = asMap("count", count, "since_id", since_id);
		else
			vars = asMap("count", count);

		boolean authenticate;
		authenticate = getName() != null && password != null;
		String json;

		if (!account.isWozai())
			json = apiGet(TWITTER_HOSTNAME + "/statuses/home_timeline/" + id
					+ ".json", vars, authenticate);
		else
			json = apiGet(TWITTER_HOSTNAME + "/statuses/friends_timeline.json",
					vars, authenticate);

		if (json.contains("error\":\"Not authorized"))
			throw new TwitterException("Not authorized", 6);

		if (json.contains("error\":\"Invalid / used nonce")) {
			Log
					.i("Twitter",
							"first attempt return Invalid / used nonce - trying a second time before giving up");
			json = apiGet(account.isWozai() ? TWITTER_HOSTNAME
					+ "/statuses/friends_timeline.json" : TWITTER_HOSTNAME
					+ "/statuses/home_timeline/" + id + ".json", vars, authenticate);

			if (json.contains("error\":\"Not authorized"))
				throw new TwitterException("Not authorized", 6);

		}
		return Tweet.getTweets(json, account_id);
	}

	public List<Tweet> getUserTimelineBefore(final String id,
			final Integer count, final long max_id) throws TwitterException {
		final int account_id = account.getAccount_id();
		// max_id minus one skips the tweet already held, as in getMentionsBefore; this method
		// always reads friends_timeline.
		final Map<String, String> vars = asMap("count", count,
				"max_id", max_id - 1);

		boolean authenticate;
		authenticate = getName() != null && password != null;
		final String json = apiGet(TWITTER_HOSTNAME
				+ "/statuses/friends_timeline.json", vars, authenticate);

		if (json.contains("error\":\"Not authorized"))
			throw new TwitterException("Not authorized", 6);

		return Tweet.getTweets(json, account_id);
	}

	public List<Tweet> getUserTimelineBeforeProfile(final String id,
			final Integer count, final long max_id) throws TwitterException {
		final int account_id = account.getAccount_id();
		// Pages backwards through the given user's own timeline, with the same max_id minus one
		// rule.
		final Map<String, String> vars = asMap("count", count,
				"max_id", max_id - 1);

		boolean authenticate;
		authenticate = getName() != null && password != null;
		final String json = apiGet(TWITTER_HOSTNAME + "/statuses/user_timeline/"
				+ id + ".json", vars, authenticate);

		if (json.contains("error\":\"Not authorized"))
			throw new TwitterException("Not authorized", 6);

		return Tweet.getTweets(json, account_id);
	}

	/**
	 * The profile version of getUserTimeline. It always uses user_timeline for the id, sends
	 * since_id only when it is positive, and does no nonce retry.
	 */
	public List<Tweet> getUserTimelineforProfile(final String id,
			final Integer count, final long since_id) throws TwitterException {
		final int account_id = account.getAccount_id();
		final Map<String, String> vars;
		if (since_id > 0)
			vars = asMap("count", count, "since_id", since_id);
		else
			vars = asMap("count", count);

		boolean authenticate;
		authenticate = getName() != null && password != null;
		final String json = apiGet(TWITTER_HOSTNAME + "/statuses/user_timeline/"
				+ id + ".json", vars, authenticate);

		if (json.contains("error\":\"Not authorized"))
			throw new TwitterException("Not authorized", 6);

		return Tweet.getTweets(json, account_id);
	}

	/**
	 * Reports whether username_a follows username_b by reading relationship.source.following. A
	 * null body or a nonce error gets one more request, and a parse failure logs the body before
	 * raising TwitterException.
	 */
	public boolean isFriendship(final String username_a,
			final String username_b) throws TwitterException {
		boolean isFollowing = false;
		String page = apiGet(TWITTER_HOSTNAME
				+ "/friendships/show.json?source_screen_name=" + username_a
				+ "&target_screen_name=" + username_b, null, true);

		if (page == null || page.contains("Invalid / used nonce")) {
			Log.i("Twitter", "isFriendship::Invalid / used nonce -- retry");
			page = apiGet(TWITTER_HOSTNAME
					+ "/friendships/show.json?source_screen_name=" + username_a
					+ "&target_screen_name=" + username_b, null, true);
		}

		try {

			final JSONObject jobj = new JSONObject(page);
			isFollowing = jobj.getJSONObject("relationship").getJSONObject(
					"source").getBoolean("following");
		} catch (JSONException e) {
			Log.i("Twitter", "json page: " + page);
			throw new TwitterException(e);
		}
		return isFollowing;
	}

	/**
	 * Counts the login as correct when the credential check returns a body without "Could not
	 * authenticate"; a null body gets one more request first.
	 */
	public boolean isLoginCorrect() throws TwitterException {
		String page;
		page = apiGet(TWITTER_HOSTNAME
				+ "/account/verify_credentials.json", null, true);
		if (page == null)
			page = apiGet(TWITTER_HOSTNAME
				+ "/account/verify_credentials.json", null, true);			
		
		if (page != null && !page.contains("Could not authenticate")) {
			return true;
		} else
		{
			Log.i("Twitter", "Authentication failed");
			return false;
		}
	}

	/**
	 * Posts to the notification-leave endpoint for the user and always returns true, whatever the
	 * response.
	 */
	public boolean leaveUser(final String username) throws TwitterException {
		final Map<String, String> vars = asMap();
		apiPost(TWITTER_HOSTNAME + "/notifications/leave/" + username + ".json",
				true, vars);

		return true;
	}

	/**
	 * A non-null account first switches this instance and the shared account. The not-following
	 * error maps to code 14, carrying the recipient as the message.
	 */
	public DirectMessage sendMessage(TwitterAccount account,
			final String recipient, final String text) throws TwitterException {

		if (account != null)
			setAccount(account);

		final Map<String, String> vars = asMap("user", recipient, "text", text);
		final String result = apiPost(TWITTER_HOSTNAME
				+ "/direct_messages/new.json", true, vars);

		if (result != null
				&& result
						.contains("You cannot send messages to users who are not following you")) {
			throw new TwitterException(recipient, 14);
		} else {
			try {
				return new DirectMessage(new JSONObject(result));
			} catch (JSONException e) {
				throw new TwitterException(e);
			}
		}
	}

	public Tweet sendReply(TwitterAccount account, final String statusText,
			final long in_reply_to_status_id, final boolean postLocation,
			final double current_latitude, final double current_longitude,
			final long current_place_id) throws TwitterException {

		if (account != null)
			setAccount(account);

		// The reply id is sent as text along with the fixed source parameter.
		final Map<String, String> vars = asMap("status", statusText,
				"in_reply_to_status_id", new Long(in_reply_to_status_id)
						.toString(), "source", "galvibex");

		// A nonzero place id takes precedence over coordinates. Example: place id 0 with latitude
		// 52.5 sends lat and long; place id 7 sends only place_id=7.
		if (postLocation) {
			if (current_place_id == 0) {
				vars.put("lat", String.valueOf(current_latitude));
				vars.put("long", String.valueOf(current_longitude));
			} else
				vars.put("place_id", String.valueOf(current_place_id));
		}

		final String result = apiPost(TWITTER_HOSTNAME
				+ "/statuses/update.json", true, vars);
		// The duplicate-status error maps to code 11 before parsing is attempted.
		if (result != null
				&& result.contains("error\":\"Status is a duplicate.")) {
			throw new TwitterException("Status is a duplicate.", 11);
		}

		Tweet t;
		try {
			t = new Tweet(new JSONObject(result), null);
			TweetUpService.logTweet(t, httpClient, getAcount());
			return t;
		} catch (JSONException e) {

			throw new TwitterException(e);

		}
	}

	/**
	 * Maps known error phrases to codes: 7 for the 503 page, 5 for not found or suspended, and 9
	 * for over capacity. Unparsable bodies also map to 5.
	 */
	public User show(final String id) throws TwitterException {
		final String json = apiGet(TWITTER_HOSTNAME + "/users/show/" + id
				+ ".json", null, true);

		if (json.contains("HTTP Server Error 503 / No available server to handle this request"))
			throw new TwitterException(
					"No available server to handle this request", 7);

		if (json.contains("\"error\":\"Not found\""))
			throw new TwitterException(json, 5);

		if (json.contains("Twitter / Over capacity"))
			throw new TwitterException(json, 9);

		if (json.contains("\"error\":\"User has been suspended"))
			throw new TwitterException(json, 5);

		try {
			return new User(new JSONObject(json), null);
		} catch (JSONException e) {
			throw new TwitterException(e.toString(), 5);
		}
	}

	/**
	 * Uses the single-attempt private apiGet, so there is no retry. It adds code 13 for an
	 * authentication failure to the same mapping that show uses.
	 */
	public User showAuthenticated() throws TwitterException {

		final String json = apiGet(
				TWITTER_HOSTNAME + "/account/verify_credentials.json", null,
				true, false);

		if (json.contains("HTTP Server Error 503 / No available server to handle this request"))
			throw new TwitterException(
					"No available server to handle this request", 7);

		if (json.contains("Could not authenticate"))
			throw new TwitterException(json, 13);

		if (json.contains("\"error\":\"Not found\""))
			throw new TwitterException(json, 5);

		if (json.contains("Twitter / Over capacity"))
			throw new TwitterException(json, 9);

		if (json.contains("\"error\":\"User has been suspended"))
			throw new TwitterException(json, 5);

		try {
			return new User(new JSONObject(json), null);
		} catch (JSONException e) {
			throw new TwitterException(e.toString(), 5);
		}
	}

	public boolean updateLocation(String statusText) throws TwitterException {

		// Rejects text over 160 characters before any request is made.
		if (statusText.length() > 160) {
			throw new IllegalArgumentException(
					"Status text must be 160 characters or less");
		}

		final Map<String, String> vars = asMap("location", statusText, "source",
				"galvibex");
		apiPost(TWITTER_HOSTNAME + "/account/update_location.json", true, vars);
		return true;
	}

	/**
	 * updateBio and updateUrl post to the same profile endpoint, each sending only its own field,
	 * and always return true.
	 */
	public boolean updateBio(String statusText) throws TwitterException {
		final Map<String, String> vars = asMap("description", statusText);
		apiPost(TWITTER_HOSTNAME + "/account/update_profile.json", true, vars);
		return true;
	}

	public boolean updateUrl(String statusText) throws TwitterException {
		final Map<String, String> vars = asMap("url", statusText);
		apiPost(TWITTER_HOSTNAME + "/account/update_profile.json", true, vars);
		return true;
	}

	public Tweet sendTweet(TwitterAccount account, final String statusText,
			final boolean postLocation, final double current_latitude,
			final double current_longitude, final long current_place_id)
			throws TwitterException {

		// The vars do not depend on the account, so building them before setAccount changes
		// nothing.
		final Map<String, String> vars = asMap("status", statusText, "source", "galvibex");

		if (account != null)
			setAccount(account);

		if (postLocation) {
			if (current_place_id == 0) {
				vars.put("lat", String.valueOf(current_latitude));
				vars.put("long", String.valueOf(current_longitude));
			} else
				vars.put("place_id", String.valueOf(current_place_id));
		}


		final String result = apiPost(TWITTER_HOSTNAME
				+ "/statuses/update.json", true, vars);

		// The duplicate check matches a shorter phrase than sendReply does, without the JSON key
		// prefix.
		if (result != null && result.contains("Status is a duplicate"))
			throw new TwitterException("Status is a duplicate", 11);

		Tweet t;
		try {
			t = new Tweet(new JSONObject(result), null);
			TweetUpService.logTweet(t, httpClient, getAcount());
		} catch (JSONException e) {
			// If the first response cannot be parsed, the status is posted once more. The second
			// tweet is parsed but not logged. The duplicate exception thrown inside is caught by
			// the handler below and wrapped, so callers see a TwitterException whose cause carries
			// code 11.
			try {
				// Post once more when the first response could not be parsed
				final String result2 = apiPost(TWITTER_HOSTNAME
						+ "/statuses/update.json", true, vars);

				if (result2 != null && result2.contains("Status is a duplicate"))
					throw new TwitterException("Status is a duplicate", 11);

				t = new Tweet(new JSONObject(result2), null);
			} catch (Exception e2) {

				throw new TwitterException(e2);
			}
		}
		return t;
	}

	public Tweet sendReTweet(TwitterAccount account, final long tweet_id)
			throws TwitterException {

		// A null account keeps the current shared account; this is only logged.
		if (account != null)
			setAccount(account);
		else
			Log.i("Twitter", "Native retweet with default account");

		final Map<String, String> vars = asMap("source", "galvibex");
		final String result = apiPost(TWITTER_HOSTNAME + "/statuses/retweet/"
				+ tweet_id + ".json", true, vars);

		// Error mapping: a null body gives code 1, "Share validations failed" gives 10, "Not
		// found" gives 8, and an unparsable body also gives 8.
		if (result == null)
			throw new TwitterException("Connection failed.", 1);

		if (result.contains("Share validations failed"))
			throw new TwitterException("Already retweeted.", 10);

		if (result.contains("error\":\"Not found"))
			throw new TwitterException("Already retweeted.", 8);

		Tweet t;
		try {
			t = new Tweet(new JSONObject(result), null);
			TweetUpService.logTweet(t, httpClient, getAcount());
		} catch (JSONException e) {
			throw new TwitterException("Already retweeted.", 8);
		}
		return t;
	}

	/**
	 * Both known error phrases become the same message; any other body is parsed into a
	 * SavedSearch.
	 */
	public TwitterApiPlus.SavedSearch saveSearch(final String query)
			throws TwitterException {
		final Map<String, String> vars = asMap("query", query);
		final String result = apiPost(TWITTER_HOSTNAME
				+ "/saved_searches/create.json", true, vars);

		if (result.contains("error\":\"Not found"))
			throw new TwitterException("There was an error creating your search.");

		if (result.contains("There was an error creating your search."))
			throw new TwitterException("There was an error creating your search.");

		return TwitterApiPlus.SavedSearch.getSavedSearch(result);
	}

	/**
	 * Returns the raw JSON body of saved searches without parsing it.
	 */
	public String getSavedSearches() {
		final String page = apiGet(TWITTER_HOSTNAME
				+ "/saved_searches.json", null, true);

		return page;
	}

	/**
	 * Deletes a saved search by id; only a "Not found" error body raises TwitterException.
	 */
	public void saveSearchDelete(final long searchId) throws TwitterException {
		final Map<String, String> vars = asMap();
		final String result = apiPost(TWITTER_HOSTNAME
				+ "/saved_searches/destroy/" + searchId + ".json", true, vars);
		if (result.contains("error\":\"Not found"))
			throw new TwitterException("Not found");
	}

	/**
	 * Multipart content part that streams an InputStream through one reusable 8 KB buffer; the
	 * stream is closed by the caller, not here.
	 */
	private class ByteArrayBody extends AbstractContentBody {

		private InputStream is;
		byte[] buffer = new byte[8192];

		private final String fileName;

		public ByteArrayBody(InputStream is, String mimeType, String fileName) {
			super(mimeType);
			this.is = is;
			this.fileName = fileName;
		}

		public String getFilename() {
			return fileName;
		}

		@Override
		public String getCharset() {
			return null;
		}

		/**
		 * The length is whatever available() reports at the time of the call, or 0 if it throws.
		 */
		@Override
		public long getContentLength() {
			long length = 0;

			try {
				length = is.available();
			} catch (IOException e) {
			}
			return length;
		}

		@Override
		public String getTransferEncoding() {
			return "binary";
		}

		/**
		 * Copies chunks until read returns zero or less, logging progress against the available()
		 * figure taken before the first read.
		 */
		@Override
		public void writeTo(OutputStream out, int mode) throws IOException,
				MimeException {
			int count;
			int total = is.available();
			int cur = 0;
			while ((count = is.read(buffer)) > 0) {
				out.write(buffer, 0, count);
				cur += count;
				Log.i("Twitter", cur + " of " + total + " bytes written");
			}
		}
	}

	/**
	 * Uploads a new profile image. A resized copy is made first when possible, then the multipart
	 * upload is attempted up to twice. The method throws unless the server answers 200.
	 */
	public void updateProfileImage(final Activity ctx, final String filename)
			throws IOException, URISyntaxException, TwitterException,
			JSONException, OAuthMessageSignerException,
			OAuthExpectationFailedException, OAuthCommunicationException {

		// The temporary JPEG goes in the image cache folder, named with the current millisecond
		// time.
		final String toFilename = GalvibexPreferences.imageCachePath + "temp_"
				+ System.currentTimeMillis() + ".jpg";

		String fromFilename;

		try {
			fromFilename = toFilename;
			final Uri allTweets = Uri.parse(filename);
			// The orientation column of the first media row becomes the rotation; when the URI
			// yields no rows, the rotation stays 0.
			final Cursor c = ctx.managedQuery(allTweets, null, null, null, null);
			int rotate = 0;

			if (c.getCount() > 0) {
				Log
						.i(
								"Twitter",
								"Image found in Media Library - using media library data ");
				c.moveToFirst();
				Log
						.i("Twitter", "Rotation:  "
								+ c.getString(c
										.getColumnIndex(MediaStore.Images.Media.ORIENTATION)));
				rotate = c.getInt(c
						.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
			}
			// Resizes to fit 700 by 700 with the rotation applied, writing to toFilename. If the
			// resize returns false or anything throws, the original file is uploaded instead.
			final boolean isImageResized = ImageCache.resizeImageJPG(ctx
					.getContentResolver().openFileDescriptor(
							Uri.parse(filename), "r"), toFilename, 700, 700,
					rotate);
			if (!isImageResized)
				fromFilename = filename;
		}

		catch (Exception e) {
			e.printStackTrace();
			fromFilename = filename;
		}

		// Sets a 20 s socket timeout on the shared client parameters, and it stays in force for
		// later requests.
		httpClient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT,
				new Integer(20000));
		HttpResponse response = null;

		// The loop runs at most twice. After a failed first try, retry-- > 0 compares 1 with 0 and
		// passes, leaving retry at 0; after a failed second try, 0 > 0 ends the loop.
		int retry = 1;
		InputStream inputstream;

		do {
			// Content URIs are opened through the resolver and other names as file paths. A new
			// stream is opened on each pass because the finally block closes the previous one.
			if (fromFilename.startsWith("content:")) {

				final ParcelFileDescriptor is = ctx.getContentResolver()
						.openFileDescriptor(Uri.parse(fromFilename), "r");
				inputstream = new ParcelFileDescriptor.AutoCloseInputStream(is);

			} else
				inputstream = new FileInputStream(fromFilename);

			final MultipartEntity reqEntity = new MultipartEntity();
			final ByteArrayBody body = new ByteArrayBody(inputstream,
					"image/jpg", "profile_image_"
							+ System.currentTimeMillis() + ".jpg");
			reqEntity.addPart("image", body);

			final HttpPost post = new HttpPost(new URI(TWITTER_HOSTNAME
					+ "/account/update_profile_image.xml"));

			// The OAuth header is signed over the URL with no parameters; the multipart body is
			// not part of the signature.
			if (account.isOAUTH()) {
				final long timestamp = System.currentTimeMillis() / 1000;
				final long nonce = timestamp + RAND.nextInt();

				post
						.setHeader(
								"Authorization",
								OAuthHelper
										.generateAuthorizationHeader(
												"POST",
												TWITTER_HOSTNAME
														+ "/account/update_profile_image.xml",
												null, String.valueOf(nonce),
												String.valueOf(timestamp),
												account));
			} else
				post.addHeader("Authorization", "Basic "
						+ getCredentials(name, password));

			post.setEntity(reqEntity);
			Log.i(TAG, "Try to upload profile image #" + retry);
			try {
				response = httpClient.execute(post);
				Log
						.i(TAG, "Returned Status: "
								+ response.getStatusLine().getStatusCode() + " "
								+ response.getStatusLine().getReasonPhrase());
				// Consuming the entity releases the connection before the next attempt or the
				// caller's next request.
				if (response.getEntity() != null)
					response.getEntity().consumeContent();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				inputstream.close();
			}
		} while (!(response != null
				&& response.getStatusLine().getStatusCode() == 200)
				&& retry-- > 0);

		// Any non-200 outcome, or no response at all, ends as TwitterException code 1.
		if (response == null || response.getStatusLine().getStatusCode() != 200)
			throw new TwitterException("Upload failed", 1);

	}

	/**
	 * 
	 * @param uri
	 *            The URI to POST to.
	 * @param authenticate
	 *            Should this request be authenticated.
	 * @param vars
	 *            Map of key/value pairs.
	 * @param forcessl
	 *            Should this request be performed over an SSL connection.
	 */
	public String postAlternativeXXXXX(String uri, boolean authenticate,
			Map<String, String> vars, final boolean forcessl)
			throws TwitterException {

		// Example: {a="1 b"} becomes "a=1+b&". Pairs follow the map's keySet order, and a trailing
		// '&' is always left.
		StringBuilder encodedData = new StringBuilder();

		for (String key : vars.keySet()) {
			String val = encode(vars.get(key));
			encodedData.append(encode(key));
			encodedData.append('=');
			encodedData.append(val);
			encodedData.append('&');
		}

		String res = null;

		// HTTPS is used when the account enables SSL or forcessl is set, with fixed 50 s timeouts.
		if (enableSSL || forcessl) {
			HttpsURLConnection conn = null;
			OutputStream os = null;
			try {
				
				URL url = new URL(uri);
				conn = (HttpsURLConnection) url
						.openConnection();
				
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setReadTimeout(50000);
				conn.setConnectTimeout(50000);
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				if (authenticate)
					setBasicAuthentication(getName(), password, conn);
				// Content-Length counts characters, which equals the byte count from getBytes()
				// because encode only produces ASCII.
				conn.setRequestProperty("Content-Length", ""
						+ encodedData.length());

				os = conn.getOutputStream();
				os.write(encodedData.toString().getBytes());
				os.flush();

				res = toString(conn.getInputStream());

			} catch (MalformedURLException e1) {
				e1.printStackTrace();
				throw new TwitterException("Could not connect to " + uri
						+ ":\n" + e1.getMessage(), 1);
			} catch (IOException e) {
				e.printStackTrace();
				throw new TwitterException("Could not connect to " + uri
						+ ":\n" + e.getMessage(), 1);
			} finally {
				// The finally block closes the stream and disconnects on every path, success or
				// failure.
				close(os);
				if (conn != null)
					conn.disconnect();
			}

		} else {
			try {
				final URL url = new URL(uri);
				final HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				// The plain HTTP branch takes its timeouts from timeOutMilliSecs.
				conn.setReadTimeout(timeOutMilliSecs);
				conn.setConnectTimeout(timeOutMilliSecs);
				if (authenticate)
					setBasicAuthentication(getName(), password, conn);
				conn.setRequestProperty("Content-Length", ""
						+ encodedData.length());

				final OutputStream os = conn.getOutputStream();

				os.write(encodedData.toString().getBytes());
				close(os);

				res = toString(conn.getInputStream());
				conn.disconnect();
			} catch (SocketTimeoutException timeout) {
				throw new TwitterException("Connection timed out.", 1);
			} catch (FileNotFoundException fnf) {
				throw new TwitterException("Login failed.", 3);
			} catch (IOException ioe) {
				throw new TwitterException("Could not connect to " + uri
						+ ":\n" + ioe.getMessage(), 1);
			}
		}

		return res;
	}

	/**
	 * Any body without the "not blocking" phrase counts as blocked, error bodies included.
	 */
	public boolean isBlocked(final String screenName) throws TwitterException {
		final String page = apiGet(TWITTER_HOSTNAME + "/blocks/exists/"
				+ screenName + ".json", null, true);

		return !page.contains("You are not blocking this user");
	}

	/**
	 * Removes the current account from the list's subscribers with a DELETE; the response is not
	 * checked.
	 */
	public void listUnsubscribe(TwitterList twitterList) {
		final Map<String, String> vars = asMap();
		apiDelete(TWITTER_HOSTNAME + "/"
				+ twitterList.getListowner() + "/" + twitterList.getListname()
				+ "/subscribers.json", true, vars);
	}

	/**
	 * Subscribes with a POST to the same subscribers path that listUnsubscribe deletes from; the
	 * response is not checked.
	 */
	public void listSubscribe(TwitterList twitterList) {
		final Map<String, String> vars = asMap();
		apiPost(TWITTER_HOSTNAME + "/"
				+ twitterList.getListowner() + "/" + twitterList.getListname()
				+ "/subscribers.json", true, vars);
	}

	/**
	 * Parsing through TwitterList.getLists also stores the response's next_cursor in the shared
	 * cursor.
	 */
	public List<TwitterList> getUserLists(final String username) {
		final String json = apiGet(TWITTER_HOSTNAME + "/" + username
				+ "/lists.json", null, true);
		return TwitterList.getLists(json);
	}

	/**
	 * Same as getUserLists for the lists the user subscribes to, and it updates the shared cursor
	 * the same way.
	 */
	public List<TwitterList> getUsersSubscriptions(final String username) {
		final String json = apiGet(TWITTER_HOSTNAME + "/" + username
				+ "/lists/subscriptions.json", null, true);
		return TwitterList.getLists(json);
	}

	/**
	 * Same cursor paging rule as getFollowers, applied to a list's subscribers.
	 */
	public List<User> listSubscribers(TwitterList list, final int page)
			throws TwitterException {
		if (page == 0)
			resetCursor();
		final String json = apiGet(TWITTER_HOSTNAME + "/" + list.getListowner()
				+ "/" + list.getListname() + "/subscribers.json?cursor="
				+ current_cursor, null, true);
		return User.getUsers(json);
	}

	public void createList(final String listname, final boolean is_public) {
		// The list is created under the current account's username, with mode "public" or
		// "private".
		final Map<String, String> vars = asMap("name", listname, "mode",
				is_public ? "public" : "private");
		apiPost(TWITTER_HOSTNAME + "/"
				+ account.getUsername() + "/lists.json", true, vars);
	}

	public void updateList(final String listname, final String newlistname,
			final boolean is_public) {
		final Map<String, String> vars = asMap("name", newlistname, "mode",
				is_public ? "public" : "private");
		// The existing list name goes in the path and the new name in the form body.
		final String url = TWITTER_HOSTNAME + "/" + account.getUsername()
				+ "/lists/" + listname + ".xml";
		apiPost(url, true, vars);
	}

	public void userLists(final String username) {
		apiGet(TWITTER_HOSTNAME + "/"
				+ account.getUsername() + "/lists/memberships.json", null, true);
	}

	/**
	 * Deletes the list with a DELETE on the owner's lists path; the response is not checked.
	 */
	public void deleteList(TwitterList list) {
		final Map<String, String> vars = asMap();
		apiDelete(TWITTER_HOSTNAME + "/" + list.listowner
				+ "/lists/" + list.listname + ".json", true, vars);
	}

	public List<Tweet> getListTimeline(final TwitterList list, final int page)
			throws TwitterException {
		final int account_id = account.getAccount_id();
		boolean authenticate;
		authenticate = getName() != null && password != null;
		// Requests up to 50 statuses per page.
		final Map<String, String> vars = asMap("page", page, "per_page", 50);

		String json;

		try {
			json = apiGet(TWITTER_HOSTNAME + "/" + list.getListowner() + "/"
					+ "lists/" + list.getListname() + "/statuses.json", vars,
					authenticate);
		} catch (NullPointerException e) {
			// A NullPointerException during the request becomes "Connection failed." with code 1.
			throw new TwitterException("Connection failed.", 1);
		}

		// "Not found" maps to code 3 and "Not authorized" to code 6.
		if (json.contains("error\":\"Not found"))
			throw new TwitterException("Not found", 3);

		if (json.contains("error\":\"Not authorized"))
			throw new TwitterException("Not authorized", 6);

		return Tweet.getTweets(json, account_id);
	}

	public TwitterList showList(String uri) {
		final Map<String, String> vars = asMap();
		// Owner and name are taken from a "/owner/name" style uri with the TwitterList helpers.
		final String url = TWITTER_HOSTNAME + "/"
				+ TwitterList.getListOwnerFromUri(uri) + "/" + "lists/"
				+ TwitterList.getListNameFromUri(uri) + ".json";

		final String json = apiGet(url, vars, true);

		try {
			return new TwitterList(new JSONObject(json));
		} catch (JSONException e) {
			e.printStackTrace();
			throw new TwitterException(json);
		}
	}

	public boolean addListMember(TwitterList list, final long userId) {

		final Map<String, String> vars = asMap("id", new Long(userId)
				.toString());
		final String result = apiPost(TWITTER_HOSTNAME + "/"
				+ list.getListowner() + "/" + list.getListname()
				+ "/members.json", true, vars);

		// Success means the body holds "profile_background_tile", a field of a user object, which
		// marks the returned body as a user.
		return result.contains("profile_background_tile");
	}

	/**
	 * Cursor-paged like getFollowers; page 0 restarts from the first page.
	 */
	public List<User> getListMembers(TwitterList list, final int page) {
		if (page == 0)
			resetCursor();
		final String json = apiGet(TWITTER_HOSTNAME + "/" + list.getListowner()
				+ "/" + list.getListname() + "/members.json?cursor="
				+ current_cursor, null, true);
		return User.getUsers(json);
	}

	public void removeListMember(final TwitterList list, final long userId) {

		final Map<String, String> vars = asMap("id", new Long(userId)
				.toString());
		// The user id is also put in the query string of the DELETE URL.
		apiDelete(TWITTER_HOSTNAME + "/"
				+ list.getListowner() + "/" + list.getListname()
				+ "/members.json?id=" + new Long(userId).toString(), true, vars);
	}

	/**
	 * Counts the user as a member only if the returned user's id equals user_id; parse failures
	 * are printed and give false.
	 */
	public boolean showListMember(TwitterList list, final long user_id) {

		final String json = apiGet(TWITTER_HOSTNAME + "/" + list.getListowner()
				+ "/" + list.getListname() + "/members/" + user_id + ".json",
				null, true);

		boolean isMember = false;
		try {
			final User u = new User(new JSONObject(json), null);
			isMember = u.id == user_id;
		} catch (TwitterException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isMember;
	}

	/**
	 * Exchanges a username and password for an OAuth token and secret (xAuth). The results, along
	 * with the user id and screen name, are stored on the given account and the account is
	 * returned.
	 */
	public TwitterAccount getTransparentOAUTHCredentials(
			TwitterAccount account) {
		try {
			final Map<String, String> vars = asMap("x_auth_username", account
					.getUsername(), "x_auth_password",
					account.getPassword(), "x_auth_mode", "client_auth");

			// The flag must be on so that apiPost applies the headers map; every exit path below
			// switches it off again.
			enableCookies = true;
			final long timestamp = System.currentTimeMillis() / 1000;
			final long nonce = timestamp + RAND.nextInt();
			final String access_token_url = "https://api.twitter.com/oauth/access_token";
			HttpParameter[] params = null;
			if (vars != null && vars.size() != 0) {
				params = new HttpParameter[vars.size()];
				int i = 0;
				// Null values are skipped as in apiGet, leaving null slots at the end of params.
				for (Map.Entry<String, String> e : vars.entrySet())
					if (e.getValue() != null) {
						params[i] = new HttpParameter(e.getKey(), String
								.valueOf(e.getValue()));
						i++;
					}
			}
			// Clears the stored token and secret so the account carries none while the
			// access-token header is built.
			account.setOAUTHCredentials(null, null);

			final Map<String, String> headers = asMap("Authorization",
					OAuthHelper.generateAuthorizationHeader("POST",
							access_token_url, params, String.valueOf(nonce),
							String.valueOf(timestamp), account));

			String return_token = null;

			// authenticate is false, so no Basic header or consumer signature is added; the only
			// authorization is the header from the map.
			return_token = apiPost(access_token_url, false, vars, headers);

			if (return_token == null)
				throw new TwitterException("Connection failed", 1);
			// The plain-text failure body is matched exactly and mapped to code 13.
			if (return_token.equals("Invalid user name or password"))
				throw new TwitterException("Invalid user name or password", 13);

			final List<HttpParameter> signatureBaseParams = new ArrayList<HttpParameter>();
			// The form-encoded reply is split into parameters; only token, secret, user id and
			// screen name are copied, and any others are ignored.
			OAuthHelper.decodeTokenParameters(return_token,
					signatureBaseParams);
			for (HttpParameter p : signatureBaseParams) {
				if (p.getName().equals("oauth_token"))
					account.setOAUTHToken(p.getValue());
				if (p.getName().equals("oauth_token_secret"))
					account.setOAUTHSecret(p.getValue());
				if (p.getName().equals("user_id"))
					account.setUser_id(Long.parseLong(p.getValue()));
				// The server's screen name replaces the username the user typed.
				if (p.getName().equals("screen_name"))
					account.setUsername(p.getValue());
			}
			enableCookies = false;
		} catch (TwitterException e) {
			enableCookies = false;
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			enableCookies = false;
			throw new TwitterException(e);
		}
		return account;
	}

	/**
	 * Fetches pending follower ids, then looks all of them up in one request. Example: ids [5, 7]
	 * give user_id=5,7, with a trailing comma. No ids give an empty list; a parse failure gives
	 * null.
	 */
	public List<User> getIncomingFriendRequests() {
		final String json = apiGet(TWITTER_HOSTNAME
				+ "/friendships/incoming.json?cursor=-1", null, true);

		try {
			final JSONObject obj = new JSONObject(json);
			final StringBuffer ids = new StringBuffer();
			final JSONArray arr = obj.getJSONArray("ids");

			final int length = arr.length();
			if (length == 0)
				return new ArrayList<User>();

			for (int i = 0; i < length; i++) {
				ids.append(arr.getLong(i) + ",");
				Log.i("Twitter", "Found ID: " + arr.getLong(i) + " ids length: " + ids);
			}

			final String users = apiGet(TWITTER_HOSTNAME + "/users/lookup.json?user_id=" + ids, null, true);

			return User.getUsers(users);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Accepts a pending follow request from the given user.
	 * 
	 * @param username
	 * @return
	 * @throws TwitterException
	 */
	public User acceptFollower(String username) throws TwitterException {
		if (username == null)
			throw new NullPointerException();

		final Map<String, String> vars = asMap();
		// The host is fixed to twitter.com, with only the scheme taken from the SSL flag, rather
		// than the account's API host.
		final String page = apiPost((enableSSL ? "https" : "http")
				+ "://twitter.com/friend_requests/accept/"
				+ username, true, vars);

		try {
			return new User(new JSONObject(page), null);
		} catch (JSONException e) {
			throw new TwitterException(e);
		}
	}

	/**
	 * Denies a pending follow request from the given user.
	 * 
	 * @param username
	 * @return
	 * @throws TwitterException
	 */
	public User denyFollower(String username) throws TwitterException {
		if (username == null)
			throw new NullPointerException();

		final Map<String, String> vars = asMap();
		// Uses the same fixed host as acceptFollower, with the deny path.
		final String page = apiPost((enableSSL ? "https" : "http")
				+ "://twitter.com/friend_requests/deny/"
				+ username, true, vars);

		try {
			return new User(new JSONObject(page), null);
		} catch (JSONException e) {
			throw new TwitterException(e);
		}
	}

	/**
	 * One direct message, built either from API JSON or from stored field values; the constants
	 * give its content URI and MIME types.
	 */
	public static final class DirectMessage {

		public final static String AUTHORITY = "galvibex.provider.DirectMessage";

		public final static Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/directs");

		public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.galvibex.directmessage";

		public final static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.galvibex.directmessage";

		public final static int DIRECTMESSAGE = 1;

		public final static int DIRECTMESSAGE_ID = 2;

		/**
		 * Blank or "null" bodies give an empty immutable list. Malformed items are logged and
		 * skipped, and a body that is not an array raises TwitterException. The account_id
		 * argument overrides the one set by the constructor.
		 */
		static List<DirectMessage> getMessages(String json, int account_id)
				throws TwitterException {
			if (json != null && !json.trim().equals("")
					&& !json.trim().equals(NULLSTRING)) {
				try {
					final List<DirectMessage> msgs = new ArrayList<DirectMessage>();
					final JSONArray arr = new JSONArray(json);

					for (int i = 0; i < arr.length(); i++) {
						try {
							final JSONObject obj = arr.getJSONObject(i);
							final DirectMessage u = new DirectMessage(obj);
							u.account_id = account_id;
							msgs.add(u);
						} catch (JSONException e) {
							Log.d(TAG, "JsonException in getMessages "
									+ e.toString());
						}
					}

					return msgs;
				} catch (JSONException e) {
					throw new TwitterException(e);
				}
			} else
				return Collections.emptyList();
		}

		private final long createdAt;
		private final long id;
		private final String text;

		public String user_name;
		public String user_screenname;
		public String user_avatar;
		public long sender_id;
		public int account_id;
		public boolean readflag = false;
		public boolean outbox;

		public String recipient_userscreenname;
		public long recipient_id;
		public String recipient_username;
		public String recipient_avatar;

		/**
		 * Builds a message from already-known values without parsing or any static state.
		 */
		public DirectMessage(final long messageId, final String text,
				final long created_at, final String user_name,
				final String user_screenname, final String user_avatar,
				final long sender_id, final int account_id,
				final boolean readflag, final boolean outbox,
				final String recipient_userscreenname, final long recipient_id,
				final String recipient_username, final String recipient_avatar) {
			this.id = messageId;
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
		 * Parses one message from JSON, deciding whether it was sent or received and filling in
		 * sender and recipient details.
		 */
		DirectMessage(final JSONObject obj) throws JSONException,
				TwitterException {
			super();
			id = obj.getLong("id");

			// The text is HTML-unescaped.
			text = StringUtils.unescapeHTML(jsonGet("text", obj).toString(), 0);
			final String createdText = jsonGet("created_at", obj);
			// Date(String) parses created_at and throws IllegalArgumentException on text it cannot
			// read.
			createdAt = new Date(createdText).getTime();
			// Taken from the static account; getMessages replaces it with its own argument.
			account_id = account.getAccount_id();

			// When both ids are present, sender_id wins and outbox stays false. The username check
			// below can still set it: a message from "Alice" read on account "alice" counts as
			// outbox.
			if (obj.has("recipient_id")) {
				recipient_id = obj.getLong("recipient_id");
				outbox = true;
			}

			if (obj.has("sender_id")) {
				sender_id = obj.getLong("sender_id");
				outbox = false;
			}

			// A "sender" object is preferred over "user" when a message has both.
			if (obj.has("sender")) {
				final User sender = new User(obj.getJSONObject("sender"), null);
				user_name = sender.name;
				user_screenname = sender.screenName;
				sender_id = sender.id;
				user_avatar = sender.profileImageUrl.toString();
			} else if (obj.has("user")) {
				final User sender = new User(obj.getJSONObject("user"), null);
				user_name = sender.name;
				user_screenname = sender.screenName;
				user_avatar = sender.profileImageUrl.toString();
				sender_id = sender.id;
			}
			if (user_screenname != null && user_screenname.equalsIgnoreCase(account.getUsername()))
				outbox = true;

			if (obj.has("recipient")) {
				final User recipient = new User(
						obj.getJSONObject("recipient"), null);
				recipient_username = recipient.name;
				recipient_userscreenname = recipient.screenName;
				recipient_avatar = recipient.profileImageUrl.toString();
			}
		}

		/**
		 * Shows the counterpart: the recipient for outbox messages, the sender otherwise. Example:
		 * an outbox message with real names on returns recipient_username.
		 */
		public String getDisplayTitle(final boolean userealnames) {
			return outbox ? userealnames ? recipient_username
					: recipient_userscreenname
					: userealnames ? user_name : user_screenname;
		}

		public String getDisplayUsername() {
			return outbox ? recipient_username : user_name;
		}

		public String getDisplayAvatar() {
			return outbox ? recipient_avatar : user_avatar;
		}

		public long getFilterUserId() {
			return outbox ? recipient_id : sender_id;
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
			return "from: " + user_screenname + " to: " + recipient_username
					+ " : " + text;
		}

		/**
		 * Example: screen name "bob", sender 42 and avatar ".../a.png" give "bob_42.png".
		 */
		public String getAvatarHash() {
			return user_screenname + "_" + sender_id
					+ user_avatar.substring(user_avatar.lastIndexOf('.'));
		}

		/**
		 * The parameter is not read. The result joins the counterpart's display name, sender_id
		 * and the counterpart's avatar extension.
		 */
		public String getAvatarHash(final boolean filter) {
			return getDisplayUsername()
					+ "_"
					+ sender_id
					+ getDisplayAvatar().substring(
							getDisplayAvatar().lastIndexOf('.'));
		}
	}

	/**
	 * A hostname verifier for Apache HTTP client TLS connections that relaxes sub-domain wildcard
	 * matching.
	 */
	public static class MyHostnameVerfier extends AbstractVerifier {

		// Checks the host name against the certificate's names, allowing
		// wildcards to match sub-domains as browsers do.
		@Override
		public void verify(String host, String[] cns, String[] subjectAlts)
				throws SSLException {
			verify(host, cns, subjectAlts, false);
		}
	}

	/**
	 * One status, built from API JSON (timeline or search form) or from stored values, with
	 * retweets flattened onto the original author.
	 */
	public static final class Tweet implements BaseColumns {

		public final static String AUTHORITY = "galvibex.provider.Tweet";

		public final static Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/tweets");

		public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.galvibex.tweet";

		public final static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.galvibex.tweet";

		public final static int TWEET = 1;
		public final static int TWEET_ID = 2;
		final static String WEBSOURCE = "web";

		/**
		 * Reads the "results" array of a search response. A "location" value replaces the source,
		 * which is then HTML-unescaped and stripped of tags.
		 */
		public static List<Tweet> getSearchResults(String json)
				throws TwitterException {
			if (!json.trim().equals("")) {
				try {
					final List<Tweet> users = new ArrayList<Tweet>();
					final JSONArray arr = new JSONObject(json)
							.getJSONArray("results");
					for (int i = 0; i < arr.length(); i++) {
						final JSONObject obj = arr.getJSONObject(i);
						final Tweet u = new Tweet(obj, null);
						if (obj.has("location")) {
							u.source = obj.getString("location");
						}

						u.source = StringUtils
								.unescapeHTML(u.source, 0)
								.replaceAll("\\<.*?>", "");

						users.add(u);
					}
					return users;
				} catch (JSONException e) {
					e.printStackTrace();
					throw new TwitterException(json);
				}
			} else
				return Collections.emptyList();
		}

		/**
		 * Parses a timeline array, skipping and logging malformed items. Blank or "null" bodies
		 * give an empty list.
		 */
		public static List<Tweet> getTweets(String json, int account_id)
				throws TwitterException {
			if (!json.trim().equals("") && !json.trim().equals(NULLSTRING)) {
				try {
					final List<Tweet> users = new ArrayList<Tweet>();
					final JSONArray arr = new JSONArray(json);

					for (int i = 0; i < arr.length(); i++) {
						try {

							final JSONObject obj = arr.getJSONObject(i);

							final Tweet u = new Tweet(obj, null);
							u.account_id = account_id;
							users.add(u);
						} catch (JSONException e) {
							Log.d(TAG, "JsonException in getTweets "
									+ e.toString());
						}
					}

					return users;
				} catch (JSONException e) {
					// Known phrases found in the parse exception's text pick the message; the
					// not-authorized phrase maps to code 6.
					if (e.toString().contains("Twitter is over capacity.")) {
						throw new TwitterException("Twitter is over capacity.");
					} else if (e.toString().contains(
							"503 Service Temporarily Unavailable")) {
						throw new TwitterException(TwitterApiWrapper.account
								.serviceName()
								+ ": 503 Service Temporarily Unavailable");
					} else if (e.toString().contains(
							"Sorry, you are not authorized to see this status")) {
						throw new TwitterException(
								"Twitter is over capacity.", 6);
					} else if (e.toString().contains("Rate limit exceeded.")) {
						throw new TwitterException(
								"Rate limit exceeded. Clients may not make more than 350 requests per hour.");
					} else {
						throw new TwitterException(e);
					}
				} catch (Exception e) {
					throw new TwitterException(e);
				}
			} else
				return Collections.emptyList();
		}

		/**
		 * Keeps the integer part and exactly three decimals, truncating the rest, so at least
		 * three digits must follow the dot. Example: "52.52437" gives 52 + 524/1000 = 52.524. The
		 * sign check on the text handles "-0.5123": parseInt gives 0, and 0 - 0.512 = -0.512.
		 */
		public double parseFloat(final String value) {
			final String beforeComma = value
					.substring(0, value.indexOf("."));
			final String afterComma = value.substring(value.indexOf(".") + 1,
					value.indexOf(".") + 4);
			final int before = Integer.parseInt(beforeComma);

			if (!beforeComma.startsWith("-"))
				return before + Integer.parseInt(afterComma) / 1000.0;
			else
				return before - Integer.parseInt(afterComma) / 1000.0;
		}

		/**
		 * Strips the first nine and last two characters before parsing the rest as an array; parse
		 * errors map to code 4.
		 */
		public static List<Tweet> getTweetScanResults(String json)
				throws TwitterException {
			if (!json.trim().equals("")) {
				try {
					List<Tweet> users = new ArrayList<Tweet>();
					final JSONArray arr = new JSONArray(json.substring(9, json
							.length() - 2));

					for (int i = 0; i < arr.length(); i++) {
						final JSONObject obj = arr.getJSONObject(i);
						final Tweet u = new Tweet(obj, null);
						users.add(u);
					}

					return users;
				} catch (JSONException e) {
					throw new TwitterException("Parser Error: " + e.toString(),
							4);
				}
			} else
				return Collections.emptyList();
		}

		public final long createdAt;

		public final long id;

		public double latitude;
		public double longitude;
		/**
		 * -1 means the status is not a retweet; otherwise it holds the original status id.
		 */
		public long retweeted_status_id = -1;
		public String retweeted_username = NULLSTRING; // The user name of a
		// retweeted tweet
		public long retweeted_count = 0;

		public String text;
		public long sender_id;
		public String user_name;
		public int account_id;
		public long in_reply_to_user_id;

		public String source;
		public String user_screenname;
		public String user_avatar;

		public long in_reply_to_status_id;

		public String reply_user;
		public String target_url;

		public boolean favorite = false;
		public boolean readflag = false;
		public boolean is_public = true;
		/**
		 * -1 is the default until callers set it.
		 */
		public int in_cache = -1;
		public boolean is_mention = false;

		/**
		 * Builds a tweet from stored values; WEBSOURCE is assigned first and then replaced by the
		 * source argument.
		 */
		public Tweet(long tweetId, long sender_id, String text,
				long created_at, boolean isPublic, String source,
				boolean favorite,

				String user_name, String user_screenname, String user_avatar,
				String reply_user, int account_id, boolean readflag,
				long retweeted_status_id, String retweeted_username,
				float latitude, float longitude, long in_reply_to_status_id,
				boolean is_mention) {
			this.id = tweetId;
			this.text = text;
			this.source = WEBSOURCE;
			this.createdAt = created_at;
			this.source = source;
			this.favorite = favorite;

			this.sender_id = sender_id;

			this.is_public = isPublic;
			this.retweeted_status_id = retweeted_status_id;
			this.retweeted_username = retweeted_username;

			this.user_name = user_name;
			this.user_screenname = user_screenname;
			this.user_avatar = user_avatar;
			this.reply_user = reply_user;
			this.in_reply_to_status_id = in_reply_to_status_id;
			this.account_id = account_id;
			this.readflag = readflag;
			this.latitude = latitude;
			this.longitude = longitude;

			this.is_mention = is_mention;
		}

		/**
		 * Parses one status; optional fields that fail to parse keep their defaults instead of
		 * aborting.
		 */
		public Tweet(final JSONObject object, User user)
				throws TwitterException {
			super();

			final JSONObject retweet;
			try {

				id = object.getLong("id");

				// Newlines are removed and double spaces collapsed in a single pass, so four
				// spaces become two.
				text = StringUtils.unescapeHTML(object.getString("text")
						.replaceAll("\n", "").replaceAll("  ", " "), 0);

				final String createdText = jsonGet("created_at", object);

				createdAt = new Date(createdText).getTime();

				try {
					// A JSON null source becomes "web"; otherwise tags are stripped, so an anchor
					// wrapping "App" becomes "App".
					if (object.isNull("source"))
						source = WEBSOURCE;
					else
						source = jsonGet("source", object).replaceAll(
								"\\<.*?>", "");

					if (source.equals("web"))
						source = "web";
				} catch (Exception e) {
					source = WEBSOURCE;
				}

				try {
					if (object.has("geo") && !object.isNull("geo")) {

						// Example: coordinates text "[52.5,13.4]" loses its last character, giving
						// "52.5" and "13.4" around the comma; a failure leaves both at 0.0.
						String geo = object.getJSONObject("geo").getString(
								"coordinates");
						geo = geo.substring(0, geo.length() - 1);

						latitude = parseFloat(geo
								.substring(1, geo.indexOf(',')));
						longitude = parseFloat(geo.substring(geo.indexOf(',') + 1));
					}
				} catch (Exception e) {
					// Catch null pointer exception
				}

				try {
					if (object.has("in_reply_to_user_id"))
						in_reply_to_user_id = object
								.getLong("in_reply_to_user_id");
				} catch (Exception e) {
					// if object doesn't contain a in_reply_to_user_id this
					// should not leed to a crash
				}

				// A from_user_id key marks the flat search form, where name and screen name both
				// come from from_user.
				if (object.has("from_user_id")) { // This is a tweet from
					// search.twitter
					final User user1 = new User(object.getLong("from_user_id"),
							jsonGet("from_user", object), jsonGet("from_user",
									object), "", "", jsonGet("profile_image_url",
									object), "", false);
					this.sender_id = user1.id;
					this.user_name = user1.name;
					this.user_screenname = user1.screenName;
					this.user_avatar = user1.profileImageUrl.toString();
				} else {
					// A User passed in is used as is; otherwise it is built from the nested "user"
					// object.
					if (user == null) {
						final JSONObject user2 = object.getJSONObject("user");
						user = new User(user2, this);
					}

					this.sender_id = user.id;
					this.user_name = user.name;
					this.user_screenname = user.screenName;
					this.user_avatar = user.profileImageUrl.toString();
				}

				// Retweet handling
				try {
					// The retweeter's screen name is kept in retweeted_username, while sender,
					// names, avatar and text switch to the original status.
					if (object.has("retweeted_status")) {
						retweet = object.getJSONObject("retweeted_status");
						retweeted_status_id = retweet.getLong("id");

						retweeted_username = user_screenname;

						final JSONObject rtuser = retweet
								.getJSONObject("user");

						this.sender_id = rtuser.getLong("id");
						user_screenname = rtuser.getString("screen_name");
						user_name = rtuser.getString("name");
						user_avatar = rtuser.getString("profile_image_url");

						text = StringUtils.unescapeHTML(retweet.getString(
								"text").replaceAll("\n", "").replaceAll("  ",
								" "), 0);

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (object.has("in_reply_to_status_id")) {
					try {
						in_reply_to_status_id = object
								.getLong("in_reply_to_status_id");
					} catch (Exception e) {

					}
				}

				if (object.has("in_reply_to_screen_name")) {
					try {
						this.reply_user = object
								.getString("in_reply_to_screen_name");

						// Empty and "null" reply names both normalize to "null".
						if (reply_user.equals(NULLSTRING)
								|| reply_user.equals(""))
							this.reply_user = NULLSTRING;
					} catch (Exception e) {

					}
				}

				try {
					// favorited is compared as text, so a missing key leaves favorite false.
					if (object.getString("favorited").equals("true"))
						this.favorite = true;
					else
						this.favorite = false;
				} catch (Exception e) {

				}

			} catch (JSONException e) {
				// Any required field that fails to parse (id, text, user) ends as code 4.
				throw new TwitterException("Parser Error (Status): "
						+ e.toString(), 4);
			}

			// Set from the static account; getTweets then overrides it with its own argument.
			this.account_id = account.getAccount_id();
		}

		/**
		 * An extension of more than four characters, dot included, falls back to ".jpg". Example:
		 * ".jpeg" gives "bob_42.jpg", while ".png" is kept.
		 */
		public String getAvatarHash() {
			if (user_avatar
					.substring(user_avatar.lastIndexOf('.')).length() > 4)
				return user_screenname + "_" + sender_id
						+ ".jpg";
			else
				return user_screenname + "_" + sender_id
						+ user_avatar.substring(user_avatar.lastIndexOf('.'));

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
			return text;
		}

	}

	/**
	 * A list named by owner and name, with visibility, account id and counts.
	 */
	public final static class TwitterList {

		public String listowner;
		public String listname;
		public boolean is_public;
		int account;

		private int subscriber_count;
		private int member_count;

		/**
		 * Reads the "lists" array and stores next_cursor in the shared cursor, a key that must be
		 * present. A rate-limit body maps to code 2, and blank input gives an empty list.
		 */
		static List<TwitterList> getLists(final String json)
				throws TwitterException {

			final List<TwitterList> lists = new ArrayList<TwitterList>();

			if (!json.trim().equals("")) {
				try {
					lists.clear();
					final JSONObject pobj = new JSONObject(json);
					final JSONArray arr = pobj.getJSONArray("lists");
					current_cursor = pobj.getLong("next_cursor");

					for (int i = 0; i < arr.length(); i++) {
						final JSONObject obj = arr.getJSONObject(i);
						final TwitterList u = new TwitterList(obj);
						lists.add(u);
					}
				} catch (JSONException e) {

					if (json.contains("Rate limit exceeded.")) {
						throw new TwitterException(
								"Rate limit exceeded. Clients may not make more than 350 requests per hour.",
								2);
					}
					throw new TwitterException(e);
				}
			}
			return lists;
		}

		public TwitterList(String listowner, String listname,
				boolean is_public, int account_id) {
			super();
			this.listname = listname;
			this.listowner = listowner;
			this.is_public = is_public;
			this.account = account_id;
		}

		public String getUri() {
			return "/" + listowner + "/" + listname;
		}

		/**
		 * The account id is left at 0 when a list is built from a uri.
		 */
		public TwitterList(String uri, boolean is_public) {
			super();
			this.listname = getListNameFromUri(uri);
			this.listowner = getListOwnerFromUri(uri);
			this.is_public = is_public;
		}

		/**
		 * Public when mode equals "public"; both counts are required keys.
		 */
		public TwitterList(JSONObject obj) throws JSONException {
			final String uri = obj.getString("uri");
			this.listname = getListNameFromUri(uri);
			this.listowner = getListOwnerFromUri(uri);
			this.is_public = obj.get("mode").equals("public");
			this.account = TwitterApiWrapper.account.getAccount_id();
			subscriber_count = obj.getInt("subscriber_count");
			member_count = obj.getInt("member_count");
		}

		public String toString() {
			return "@" + listowner + "/" + listname;
		}

		/**
		 * The search for the second slash starts at index 3, so owners of two or more characters
		 * split correctly. Example: "/alice/friends" gives "friends".
		 */
		public static String getListNameFromUri(String uri) {
			final String res = uri
					.substring(uri.indexOf("/", 3) + 1, uri.length())
					.replace("/", "");

			return res;
		}

		/**
		 * Example: "/alice/friends" gives "alice", found between index 1 and the slash after it.
		 */
		public static String getListOwnerFromUri(String uri) {
			final String res = uri.substring(1, uri.indexOf("/", 2)).replace(
					"/", "");
			return res;
		}

		public String getListname() {
			return listname;
		}

		public void setListname(String listname) {
			this.listname = listname;
		}

		public String getListowner() {
			return listowner;
		}

		public void setListowner(String listowner) {
			this.listowner = listowner;
		}

		public boolean is_public() {
			return is_public;
		}

		public void setIs_public(boolean is_public) {
			this.is_public = is_public;
		}

		public int getAccountId() {
			return account;
		}

		public void setAccountId(int account_id) {
			this.account = account_id;
		}

		public int getSubscriber_count() {
			return subscriber_count;
		}

		public void setSubscriber_count(int subscriber_count) {
			this.subscriber_count = subscriber_count;
		}

		public int getMember_count() {
			return member_count;
		}

		public void setMember_count(int member_count) {
			this.member_count = member_count;
		}

		/**
		 * hashCode and equals both use only listname and listowner, so two lists that differ only
		 * in visibility or counts are equal.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((listname == null) ? 0 : listname.hashCode());
			result = prime * result
					+ ((listowner == null) ? 0 : listowner.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final TwitterList other = (TwitterList) obj;
			if (listname == null) {
				if (other.listname != null)
					return false;
			} else if (!listname.equals(other.listname))
				return false;
			if (listowner == null) {
				if (other.listowner != null)
					return false;
			} else if (!listowner.equals(other.listowner))
				return false;
			return true;
		}

	}

	static class UploadTask {

		String mimeType;
		Map<String, String> vars;
		/**
		 * The input stream we should stream.
		 */
		InputStream in;

		EditText textMessage;

		ProgressDialog progressDialog;

		Header[] headers;

	}

	public static final class User {

		/**
		 * Used for search results. The website goes through the URI helper, and the counts start
		 * at zero.
		 */
		public User(long l, String name, String screenName,
				String location, String description, String profileImageUrl,
				String website, boolean protectedUser) {
			this.id = l;
			this.name = name;
			this.screenName = screenName;
			this.location = location;
			this.description = description;
			this.profileImageUrl = profileImageUrl;
			this.website = URI(website);

			this.protectedUser = protectedUser;
			this.followers_count = 0;
			this.friends_count = 0;
			this.favorites_count = 0;
			this.timezone = "";
		}

		public URI website = null;
		/**
		 * The number of statuses this user have.
		 */
		public long statuses_count = 0;
		/**
		 * The number of favorites this user have.
		 */
		public long favorites_count;
		/**
		 * The number of followers this user have.
		 */
		public long followers_count;
		/**
		 * The number of friends this user have.
		 */
		public long friends_count;

		/**
		 * Returns true if the user has enabled the geolocation option.
		 */
		public boolean geolocation_enabled = false;

		/**
		 * Returns the timezone this user have set.
		 */
		public String timezone;

		/**
		 * If this user is protected.
		 */
		public boolean protectedUser;

		static final String[] POSSIBLE_ROOT_NAMES = new String[] { "user",
				"sender", "recipient" };

		/**
		 * Accepts either an object with a "users" array or a bare array. For an object,
		 * next_cursor, or -1 if it is absent, becomes the shared cursor; a bare array leaves the
		 * cursor unchanged.
		 */
		static List<User> getUsers(String json) throws TwitterException {

			if (json.trim().equals("")) {
				return Collections.emptyList();
			}

			List<User> users;
			try {
				users = new ArrayList<User>();
				JSONArray arr = null;

				try {
					final JSONObject pobj = new JSONObject(json);
					arr = pobj.getJSONArray("users");

					if (pobj.has("next_cursor"))
						current_cursor = pobj.getLong("next_cursor");
					else
						current_cursor = -1;
				} catch (JSONException e) {
					arr = new JSONArray(json);
				}

				for (int i = 0; i < arr.length(); i++) {
					final JSONObject obj = arr.getJSONObject(i);
					final User u = new User(obj, null);
					users.add(u);
				}
			} catch (JSONException e) {
				throw new TwitterException(e);
			}

			return users;
		}

		public long id;
		public final String name;
		public final String screenName;
		public final String location;
		public String description;
		public String profileImageUrl;

		public long in_reply_to_user_id;

		/**
		 * Joins screen name, id, the SimpleMD5.MD5 value of the image URL, and the URL's extension
		 * from its last dot.
		 */
		public String getAvatarHash() {
			return screenName
					+ "_"
					+ id
					+ SimpleMD5.MD5(profileImageUrl)
					+ profileImageUrl.toString().substring(
							profileImageUrl.toString().lastIndexOf('.'));

		}

		public User(JSONObject obj, Tweet status) throws TwitterException {
			try {
				// A missing or non-numeric id leaves id at 0.
				id = obj.getLong("id");
			} catch (Exception e) {
			}

			name = jsonGet("name", obj);
			screenName = jsonGet("screen_name", obj);
			location = jsonGet("location", obj);

			try {
				description = jsonGet("description", obj);
				if (description != null && description.equals(NULLSTRING))
					description = "";
			} catch (Exception e) {
				description = "";
			}

			final String img = jsonGet("profile_image_url", obj);
			profileImageUrl = img == null ? null : img;

			try {
				final String url = jsonGet("url", obj);
				website = url == null ? null : URI(url);
			} catch (Exception e) {
			}

			// A missing, unparsable or "null" website becomes an empty URI.
			if (website == null
					|| (website.toString().compareTo(NULLSTRING) == 0))
				website = URI("");

			try {
				if (obj.has("geo_enabled")) {
					geolocation_enabled = obj.getBoolean("geo_enabled");
				}
			} catch (Exception e) {
			}

			try {
				statuses_count = obj.getInt("statuses_count");
			} catch (Exception e) {
			}

			try {
				protectedUser = obj.getBoolean("protected");
			} catch (Exception e) {
			}

			try {
				followers_count = obj.getLong("followers_count");
			} catch (Exception e) {
			}

			try {
				friends_count = obj.getLong("friends_count");
			} catch (Exception e) {

				friends_count = 0;
			}

			// favorites_count is always 0 for parsed users; the timezone comes from the "timezone"
			// key.
			favorites_count = 0;
			timezone = jsonGet("timezone", obj);
		}

		public String getDescription() {
			return description;
		}

		public long getId() {
			return id;
		}

		public String getLocation() {
			return location;
		}

		public String getName() {
			return name;
		}

		public String getProfileImageUrl() {
			return profileImageUrl;
		}

		public String getScreenName() {
			return screenName;
		}

		public URI getWebsite() {
			return website;
		}

		public boolean isProtectedUser() {
			return protectedUser;
		}

		public String toString() {
			return screenName;
		}
	}

	/**
	 * timeOutMilliSecs is used by the plain HTTP branch of postAlternativeXXXXX.
	 */
	private static final int timeOutMilliSecs = 50000;
	private static final int connectTimeOutMilliSecs = 50000;

	static final String TAG = "Twitter";

	public static final int TWITTER_OPERATION_TIMEOUT = 12000;

	/**
	 * Sent on public search requests and on every GET made while cookies are enabled.
	 */
	private final static Header HTTP_USER_AGENT_HEADER = new BasicHeader(
			"User-Agent",
			"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 2.0.50727)");

	/**
	 * Static, so turning it on affects requests from every instance until it is reset.
	 */
	private static boolean enableCookies = false;

	/**
	 * Shared source of the random part of OAuth nonces.
	 */
	private static Random RAND = new Random();
	/**
	 * Static account read by setAccount callers and by every nested parser.
	 */
	private static TwitterAccount account = new TwitterAccount();

	/**
	 * Placeholder host used until setAccount replaces it with the account's scheme and API URL.
	 */
	private String TWITTER_HOSTNAME = "http://twitter.com";

	/**
	 * Applied only by apiPost, and only while cookies are enabled.
	 */
	public String static_referer = null;

	public static CommonsHttpOAuthConsumer mConsumer = null;

	/**
	 * Stay at -1 until a response carries the matching header; the reset value is stored exactly
	 * as the header gives it.
	 */
	public static long server_time_stamp = -1;
	public static long server_rate_limit = -1;
	public static long server_rate_max = -1;
	public static long server_rate_reset = -1;

	/**
	 * Shared paging cursor; -1 means the first page.
	 */
	private static long current_cursor = -1;
	
	
	Bitmap bitmap_to_post;
}
