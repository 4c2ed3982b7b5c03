/*
 * Keeps one long-lived, signed HTTPS streaming connection per account and turns its CRLF-delimited
 * JSON messages into database writes, counters and listener callbacks. connect() starts a
 * StreamWorker thread, which signs the request with OAuth, handles 404, 401 and 420 responses, and
 * then feeds readStream. Each complete message goes to processMessage and then parseBasicObjects,
 * which routes tweets, direct messages, deletions and disconnect notices, and hands anything else
 * to the subclass's parseJsonData2. streamConnected records whether streaming is wanted; under
 * mWorkerLock it decides whether reconnect() starts a replacement worker after a doubling delay,
 * and disconnect() clears it. A static clock offset, learned from a server Date header, corrects
 * the OAuth timestamps of every stream.
 */
package com.galvibex.net.api.twitter.streaming;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.galvibex.UberSocialApplication;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.fragments.uberbarfragments.HomeTimelineFragment;
import com.galvibex.helper.STLogger;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.net.api.twitter.TwitterApiWrapper;
import com.galvibex.service.ITwitterStreamListener;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;
import com.solronex.net.HttpTransport;
import com.solronex.net.oauth.OAuthKeys;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import oauth.signpost.AbstractOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TwitterStream {
	/**
	 * Read timeout of 90 s. If no bytes, including keep-alive CRLFs, arrive in that time,
	 * readStream gets a SocketTimeoutException and the worker reconnects at once.
	 */
	private static final int TWITTER_READ_TIMEOUT= 90 * 1000;
	/**
	 * Milliseconds to add to the local clock to match the server's, learned after a 401. It is
	 * static, so one correction applies to the OAuth timestamps of every stream in the process.
	 */
	private static long timeDifference = 0;
	public static final String DEFAULT_API_VER = "1.1";
	/**
	 * Parses HTTP Date headers. SimpleDateFormat is not thread-safe, so its use below is
	 * synchronized on this instance.
	 */
	private static final SimpleDateFormat serverTimestampFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
	/**
	 * When false, direct messages and deletions skip the database, but listeners are still told
	 * about them.
	 */
	protected boolean saveToDb;
	protected boolean enabled  = false;
	protected UberSocialApplication application;
	protected UberSocialPreferences preferences;
	protected ITwitterStreamListener listener;
	protected TwitterApiPlus twitterApi;
	private static final String TAG = "TwitterStream";
	/**
	 * The single live worker thread, guarded by mWorkerLock, and null when none is running.
	 * reconnect() compares it with the current thread so that a worker that was replaced or
	 * disconnected does not restart itself.
	 */
	private StreamWorker mStreamWorker;
	/**
	 * Whether streaming is wanted. This differs from StreamWorker.isConnected, which says a
	 * response body is being read. connect() sets it and disconnect() clears it.
	 */
	private boolean streamConnected = false;
	/**
	 * Delay in ms before the next reconnect attempt. Zero means reconnect immediately, and a
	 * successful open resets it to 1000.
	 */
	private int mReconnectInterval = 1000;
	/**
	 * Kept per instance, so the clock is corrected at most once per stream object; later 401s go
	 * straight to the default branch.
	 */
	private boolean timestampCorrected = false;

	private final Object mWorkerLock = new Object();
	private OAuthKeys mOauthkeys;
	protected TwitterAccount account;
	protected String streamUrl;
	private String mutedUserList = "";
	private ArrayList<String> mutedKeywordList = new ArrayList<String>();
	private ArrayList<String> mutedClientsList = new ArrayList<String>();


	public enum StreamState {
		STREAMING, DISCONNECTED, CONNECTING
	};

	public abstract String getApiEndpoint();

	public abstract String getStreamAddress();

	public String getApiVersion(){
		return DEFAULT_API_VER;
	};

	/**
	 * Copies the field into a local so that a concurrent disconnect() setting it to null cannot
	 * cause a NullPointerException between the check and the read.
	 */
	public boolean isActualConnectionEstablished(){
		StreamWorker worker = mStreamWorker;
		return worker != null && worker.isConnected;
	}

	public boolean isStreamConnected(){
		return streamConnected;
	}

	public TwitterStream(TwitterAccount account){
		if (account == null){
			throw new IllegalArgumentException("Account should not be null.");
		}
		this.account = account;
		// init() calls the abstract getters from the constructor, before subclass field
		// initializers have run, so subclasses must return values that do not rely on their own
		// instance fields.
		init();
	}

	private void init(){
		streamUrl = "https://"+getStreamAddress()+"/"+getApiVersion()+"/"+getApiEndpoint()+"?with=followings&replies=all&tweet_mode=extended";
		UCLogger.d(TAG, "Inited!! " + streamUrl);
		twitterApi = TwitterApiPlus.getInstance();
		application = UberSocialApplication.getApp();
		preferences = new UberSocialPreferences(application);
	}

	private boolean isConnectionWifi() {
			boolean wifi = false;
			ConnectivityManager connManager = (ConnectivityManager) UberSocialApplication.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connManager.getActiveNetworkInfo();
			if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
					wifi = true;
			}

			return wifi;
	}


	/**
	 * Reports the RETIRED error by its ordinal and stops streaming, so the worker that got the 404
	 * is not restarted.
	 */
	private void handle404Error() throws RemoteException{
		ITwitterStreamListener currentListener = listener;
		if (currentListener != null) {
			currentListener.streamError(account, StreamError.RETIRED.ordinal());
		}
		disconnect();
	}

	/**
	 * Tries the insert up to three times, sleeping 15 ms after each SQLiteException. After the
	 * third failure the tweet is dropped with only a stack trace. Other exceptions propagate.
	 */
	private void locksafeInsertTweet(TwitterApiPlus twapi, Tweet t, int highlightColor, boolean expandTwitLongerUrls) {
		int numTries = 3;
		while(numTries>0) {
			try {
				twapi.insertTweet(t, highlightColor, expandTwitLongerUrls);
				break;
			} catch (SQLiteException e) {
				e.printStackTrace();
				--numTries;
				try {
					Thread.sleep(15);
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
		}
	}
	/**
	 * Only messages from someone other than the account owner raise the unread direct and
	 * inner-circle counters. When saving, the message is stored as outgoing (1) or incoming (0)
	 * and keyed to the account user's side. The listener is called even if the insert fails.
	 */
	private void onNewDirectMessage(DirectMessage msg) throws RemoteException {
		STLogger.log("onNewDirectMessage message: " + msg);
		if (msg.getSender_id() != account.getUser_id()) {
			STLogger.log("onNewDirectMessage prefs addDirectCount");
			preferences.addDirectCount(application, 1);
			if (HomeTimelineFragment.isInnercircleDM(msg)) {
				STLogger.log("onNewDirectMessage prefs addInnerCircleCount");
				preferences.addInnerCircleCount(application, 1);
			}
		}

		if (saveToDb) {
			int isOutgoing = 0;
			if (msg.getSender_id() == account.getUser_id()) {
				//outgoing message
				isOutgoing = 1;
				msg.account_user_id = msg.sender_id;
			}else{
				//incoming DM
				msg.account_user_id = msg.recipient_id;
			}
			//wait for database unlocked
			while (twitterApi.getDatabase().isDbLockedByOtherThreads()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// The wait above polls every 10 ms with no limit, so this thread stays blocked for as
			// long as another thread holds the database lock.
			try {
				STLogger.log("onNewDirectMessage insertMessage DM in database");
				twitterApi.insertMessage(msg, isOutgoing);

			} catch (SQLiteException e) {
				UCLogger.e(TAG, "insertMessage exception", e);
				STLogger.log("onNewDirectMessage insertMessage exception: " + e.getMessage());
			}
		}
		if (listener != null) {
			STLogger.log("Call listener onDirectMessage: mAccount = " + account + ", message = " + msg);
			STLogger.log(TwitterStream.class.getSimpleName() + " onDirectMessage");
			listener.onDirectMessage(account, msg);
		}
	}

	/**
	 * Unix time in seconds on the server's clock. For example, with the server 5,000 ms ahead,
	 * timeDifference is 5000 and the result is (now + 5000) / 1000.
	 */
	public static long getCorrectedCurrentTimestamp(){
			return (System.currentTimeMillis() + timeDifference)/1000;
	}

	private void onNewTweet(Tweet t) throws RemoteException {
			// The leading comma lets whole names match between commas. For a stored list
			// "alice,bob," the string ",alice,bob," contains ",bob," but not ",bo,". A muted tweet
			// returns before any write, counter or callback.
			String mutedUsers = "," + twitterApi.getMutedUsersList(account.getAccountId());
			ArrayList<String> mutedKeywords = twitterApi.getMutedKeywordList(account.getAccountId());

			// if the tweet/rt comes from user/rt user in the muted users list or contains a muted keyword
			if(mutedUsers.contains(","+t.user_screenname+",")||
				mutedUsers.contains(","+t.retweeted_username+",") ||
				twitterApi.isMutedTweet(t, mutedKeywords) ||
				mutedUsers.contains(","+t.retweeted_screenname+",")){
					UCLogger.d(TAG, "This tweet is muted, doing nothing;");
					return;
			}


			boolean expandTwitLongerUrls = preferences.isEnableTwitlongerAutoExpand();
			if (expandTwitLongerUrls) {
				t.expand();
			}
			//wait for database unlocked
			while (twitterApi.getDatabase().isDbLockedByOtherThreads()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			try {
				// A retweet whose original is already stored only marks that original as
				// retweeted. Otherwise, an insert that returns 0 or less stops here, skipping the
				// counters and the listener.
				if (t.isRetweet() && twitterApi.status_exists(t.retweeted_status_id, account.getAccountId())) {
					twitterApi.markAsRetweeted(t.retweeted_status_id, null);
				} else {
					if (twitterApi.insertTweet(t, -1, expandTwitLongerUrls) <= 0){//if not inserted
						return;
					}
				}
			} catch (SQLiteException e) {
				UCLogger.e(TAG, "Database was locked. going with retries", e);
				// On a lock error the insert is handed to TweetInserter for up to three retries.
				// The method then goes on to count and announce the tweet without waiting for that
				// insert.
				TweetInserter inserter = new TweetInserter();
				TweetInserterParams paramas = new TweetInserterParams(twitterApi, t, -1, expandTwitLongerUrls);
				inserter.execute(paramas);
			}

			preferences.addTweetsCount(application, 1);
			if (t.isMention) {
				preferences.addMentionsCount(application, 1);
			}

			ITwitterStreamListener currentListener = listener;
			if (currentListener != null) {
				currentListener.onNewTweet(account, t);
			}

	}

	/**
	 * The database delete happens only when saveToDb is set; the listener gets both ids either
	 * way.
	 */
	private void onTweetDeleted(long tweetId, long userId) throws RemoteException {
		if (saveToDb) {
			twitterApi.deleteTweet(tweetId);
		}
		ITwitterStreamListener currentListener = listener;
		if (currentListener != null) {
			currentListener.tweetDeleted(account, tweetId, userId);
		}

	}

	/**
	 * A "direct_message" key wins over "text". A tweet that parses returns at once, while one that
	 * fails to parse, and any direct message, continue to the second chain. There, deletions and
	 * disconnect notices are handled, four notice types are dropped, and an object matching none
	 * of these keys goes to parseJsonData2.
	 */
	private void parseBasicObjects(JSONObject jsonObject) throws JSONException, RemoteException {
		if (jsonObject.has("direct_message")) {
			STLogger.log("parseBasicObjects  - direct_message");
			JSONObject directObject = jsonObject.getJSONObject("direct_message");
			DirectMessage dm = DirectMessage.createFromJson(directObject);
			dm.setAccount_user_id(account.getAccountId());
			STLogger.log("parseBasicObjects create DM from json: " + dm);
			onNewDirectMessage(dm);
		} else if (jsonObject.has("text")) {
			try{
				Tweet t = Tweet.createFromJson(jsonObject);
				t.account_id = account.getAccountId();
				onNewTweet(t);
				return;
			}catch(JSONException e){
				UCLogger.e(TAG, "Tried to parse tweet, but failed. Maybe unknown message?");
			}
		}

		if (jsonObject.has("delete")) {
			// Expects {"delete":{"status":{"id":…,"user_id":…}}}. A missing key throws
			// JSONException up to processMessage, which drops the message.
			JSONObject delete_status = jsonObject.getJSONObject("delete").getJSONObject("status");
			long tweetId = delete_status.getLong("id");
			long userId = delete_status.getLong("user_id");
			onTweetDeleted(tweetId, userId);
		} else if (jsonObject.has("scrub_geo")) {
			// ignored
		} else if (jsonObject.has("limit")) {
			// ignored
		} else if (jsonObject.has("status_withheld")) {
			// ignored
		} else if (jsonObject.has("user_withheld")) {
			// ignored
		} else if (jsonObject.has("disconnect")) {
			// Passes the server's code, stream name and reason to the listener; this method does
			// not close the connection itself.
			JSONObject disconnect = jsonObject.getJSONObject("disconnect");
			int code = disconnect.getInt("code");
			String connStreamName = disconnect.getString("stream_name");
			String reason = disconnect.getString("reason");
			UCLogger.d(TAG, "Disconnect received. Reason: " + reason);
			ITwitterStreamListener currentListener = listener;
			if (currentListener != null) {
				currentListener.disconnect(account, code, connStreamName, reason);
			}
		} else {
				UCLogger.d(TAG, "Can't recognize basic message, so calling parseJsonData()");
				parseJsonData2(jsonObject);
		}
	}

	/**
	 * A bare CRLF is the keep-alive ping. Anything else must be one JSON object; one that fails to
	 * parse, or throws JSONException while being routed, is printed and dropped so reading
	 * continues. A listener's RemoteException propagates to run().
	 */
	private void processMessage(String msg) throws RemoteException {
		STLogger.log("processMessage message = " + msg);
		if ("\r\n".equals(msg)) {
			UCLogger.d(TAG, "Ping message was received, ignoring.");
		} else {
			try {
				JSONObject jsonObj = new JSONObject(msg);
				parseBasicObjects(jsonObj);
				UCLogger.d(TAG, msg);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	protected abstract void parseJsonData2(JSONObject jsonObject) throws JSONException, RemoteException;

	/**
	 * OAuth signer whose oauth_timestamp comes from getCorrectedCurrentTimestamp, so signatures
	 * made after the 401 correction use server time rather than the device clock.
	 */
	protected class ReqestSigner extends DefaultOAuthConsumer{
		@Override
		protected String generateTimestamp() {
			return String.valueOf(getCorrectedCurrentTimestamp());

		}

		public ReqestSigner(String consumerKey, String consumerSecret){
			super(consumerKey, consumerSecret);
		}

		private static final long serialVersionUID = -7874485419605525319L;
	}

	/**
	 * Runs on the worker thread. It sleeps, then doubles the delay while the delay is under ten
	 * minutes: waits go 1, 2, 4 … 512 s, then 1,024 s, which is kept from then on. An interval of
	 * 0 skips the sleep and resets the delay to 1,000 ms.
	 */
	private void  reconnect(){
		UCLogger.d(TAG, "Reconnecting with interval "+mReconnectInterval);

		if(mReconnectInterval>0){
			try {
				Thread.sleep(mReconnectInterval);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(mReconnectInterval<10*60*1000){
				mReconnectInterval*=2;
			}
		}else{
			mReconnectInterval=1000;
		}

		synchronized (mWorkerLock) {
			// If disconnect() replaced or cleared the worker while this thread slept, this thread
			// just exits.
			if (mStreamWorker != Thread.currentThread()) {
				return;
			}
			if (mStreamWorker != null && mStreamWorker.isConnected) {
				mStreamWorker.isConnected = false;
				HttpsURLConnection conn = mStreamWorker.connection;
				if(conn!=null){
						try{
							conn.disconnect();
						}catch (ArrayIndexOutOfBoundsException e){
							UCLogger.e(TAG, "Error while disconnecting stream", e);
						}
				}
			}
			mStreamWorker = null;
			if(streamConnected){
				mStreamWorker = new StreamWorker();
				mStreamWorker.start();
			}
		}
	}

	/**
	 * Does nothing while any worker exists, including one waiting in reconnect(), so each call
	 * starts at most one worker.
	 */
	public void connect() {
		synchronized (mWorkerLock) {
			if (mStreamWorker != null) {
				UCLogger.d(TAG, "Already connected.");
				return;
			}else{
				mStreamWorker = new StreamWorker();
				streamConnected = true;
				mStreamWorker.start();
			}

		}
	}

	/**
	 * Clears streamConnected and the worker under the lock, so both the old thread's reconnect()
	 * and its end-of-run check see this and stop. Closing its HTTPS connection runs on a new
	 * thread, so this call returns without waiting for it.
	 */
	public void disconnect(){
		synchronized (mWorkerLock) {
			streamConnected = false;
			if (mStreamWorker != null) {
				// Clearing this flag ends readStream's loop once its current read returns.
				mStreamWorker.isConnected = false;
				final StreamWorker oldWorker = mStreamWorker;
				mStreamWorker = null;

				// the connection is closed from a separate thread
				new Thread(new Runnable() {
					@Override
					public void run() {
						UCLogger.w(TAG, "Disposing old StreamWorker from separate thread");
						HttpsURLConnection oldConnection = oldWorker.connection;
						if(oldConnection != null){
							try{
								oldConnection.disconnect();
							}catch (ArrayIndexOutOfBoundsException e){
								UCLogger.e(TAG, "Error while trying to close connection", e);
							} catch (NullPointerException e){
								UCLogger.e(TAG, "Error while trying to close connection", e);
							}
						}
					}
				}).start();


			}
		}
	}

	public boolean isSaveToDb() {
		return saveToDb;
	}

	public void setSaveToDb(boolean saveToDb) {
		this.saveToDb = saveToDb;
	}

	public void setListener(ITwitterStreamListener listener) {
		this.listener = listener;
	}

	public void setOauthKeys(OAuthKeys oAuthKeys){
		this.mOauthkeys = oAuthKeys;
	}

	public TwitterAccount getAccount() {
		return account;
	}

	/**
	 * Thread for one connection attempt and its read loop. It ends by calling reconnect(), which
	 * may start its successor.
	 */
	private class StreamWorker extends Thread {
		private static final String TAG = "StreamWorker";
		private static final String USER_AGENT = "Echofon/Android";
		protected HttpsURLConnection connection;
		private boolean isConnected = false;

		public StreamWorker(){
			setName("UserStreamWorker @"+account.getUsername());
		}

		/**
		 * Opens a GET connection with a 10 s connect timeout and the read timeout above, and signs
		 * it when keys were set. Returns null if opening fails. A signing error is reported to
		 * Crashlytics and the unsigned connection is returned.
		 */
		private HttpsURLConnection createAndSign(URL url) {
			HttpsURLConnection conn = null;
			try {
				conn = (HttpsURLConnection) url.openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(TWITTER_READ_TIMEOUT);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.addRequestProperty("User-Agent", USER_AGENT);

				if(mOauthkeys!=null){
					AbstractOAuthConsumer consumer = new ReqestSigner(mOauthkeys.getConsumerKey(), mOauthkeys.getConsumerSecret());
					consumer.setTokenWithSecret(account.getOAUTHToken(), account.getOAUTHSecret());
					consumer.sign(conn);
				}
			} catch (IOException e) {
				FirebaseCrashlytics.getInstance().recordException(e);
				UCLogger.printStackTrace(e);
			} catch (OAuthMessageSignerException e) {
				FirebaseCrashlytics.getInstance().recordException(e);
				UCLogger.printStackTrace(e);
			} catch (OAuthExpectationFailedException e) {
				FirebaseCrashlytics.getInstance().recordException(e);
				UCLogger.printStackTrace(e);
			} catch (OAuthCommunicationException e) {
				FirebaseCrashlytics.getInstance().recordException(e);
				UCLogger.printStackTrace(e);
			}
			return conn;
		}

			/**
			 * A null stream returns at once. A read timeout sets the reconnect interval to 0 so
			 * the next attempt is immediate. The other listed exceptions just end the read and
			 * leave the current backoff.
			 */
			protected void readStream(InputStream in) throws RemoteException {
					STLogger.log(TwitterStream.class.getSimpleName() + " readStream");

					UCLogger.d(TAG, "Trying to read stream");
					if (in == null) {
							UCLogger.e(TAG, "something is terribly wrong, bacause input stream is null!!!");
							STLogger.log(TwitterStream.class.getSimpleName() + " Something is terribly wrong, bacause input stream is null!!!");
							return;
					}

					char[] buff = new char[2048];
					int read = 0;
					StringBuilder currentDataStreamMessage = new StringBuilder();

					try {
							InputStreamReader reader = new InputStreamReader(in, "UTF-8");
							// isConnected is checked only after read returns, so a cleared flag
							// takes effect on the next chunk or keep-alive.
							while ((read = reader.read(buff)) != -1 && isConnected) {
									String streamPiece = new String(buff, 0, read);
									currentDataStreamMessage.append(streamPiece);
									UCLogger.e(TAG, "read = " + read);
									STLogger.log(TwitterStream.class.getSimpleName() + " read = " + read);

									// Each CRLF-terminated message in the accumulated text goes to
									// processMessage on its own. An incomplete tail waits for the
									// next read.
									int end;
									// For example, with "{a}\r\n{b" buffered, "{a}\r\n" is
									// processed with its CRLF and "{b" stays in the buffer.
									while ((end = currentDataStreamMessage.indexOf("\r\n")) != -1) {
											String message = currentDataStreamMessage.substring(0, end + 2);
											currentDataStreamMessage.delete(0, end + 2);
											if (message.contains("direct_message")) {
													STLogger.log(TwitterStream.class.getSimpleName() + " call processMessage with msg = " + message);
											}
											processMessage(message);
									}
							}
							UCLogger.e(TAG, "read = "+read+", isConnected = "+isConnected);
							STLogger.log(TwitterStream.class.getSimpleName() + "read = " + read + ", isConnected = " + isConnected);

					} catch (SocketTimeoutException e){
						UCLogger.e(TAG, "timeout");
						STLogger.log(TwitterStream.class.getSimpleName() + " timeout error "+e.getMessage());

						// Zero makes reconnect() skip its sleep and reset the delay to 1,000 ms.
						mReconnectInterval = 0;
					}catch (IOException e){
						e.printStackTrace();
						UCLogger.e(TAG, "Error, disconnected!");
						STLogger.log(TwitterStream.class.getSimpleName() + "Error, disconnected! " + e.getMessage());
					} catch (NullPointerException e) {
						UCLogger.e(TAG, "Got NullPointerException, stream read finished abnormally.");
						UCLogger.printStackTrace(e);
						STLogger.log(TwitterStream.class.getSimpleName() + "Got NullPointerException, stream read finished abnormally. " + e.getMessage());
					} catch (IllegalStateException e) {
							UCLogger.e(TAG, "Attempt to use inflater after calling end");
							STLogger.log(TwitterStream.class.getSimpleName() + "Attempt to use inflater after calling end");
					} catch (ArrayIndexOutOfBoundsException e){
						UCLogger.e(TAG, "Error while reading stream (probably closed from another thread)", e);
						STLogger.log(TwitterStream.class.getSimpleName() + "Error while reading stream (probably closed from another thread)" + e);
					}

					STLogger.log(TwitterStream.class.getSimpleName() + "Read stream finished");
					UCLogger.e(TAG, "Read stream finished");
			}

		@Override
		public void run() {
			// The worker exits without reconnecting, yet mStreamWorker still refers to it, so
			// connect() keeps returning early until disconnect() is called.
			if(preferences.isStreamingRetired()) return; // don't even try

			URL url = null;
			URL rl = null;
			try {
				url = new URL(streamUrl);
				// This endpoint is used only for its Date response header in the 401 case.
				rl = new URL("https://api.twitter.com/1.1/application/rate_limit_status.json");

				connection = createAndSign(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			// Reached when opening failed or the URL was malformed. A retry is scheduled through
			// reconnect() only while streaming is wanted.
			if (connection == null) {
				if(streamConnected)
					reconnect();
				isConnected=false;
				return;
			}
			try {
				connection.connect();
				int respCode = -1;
				try{
					// If reading the status throws, respCode stays -1 unless the error body
					// contains "401 Unauthorized". A value of -1 goes to the default branch.
					respCode = connection.getResponseCode();
				}catch(IOException e){
					/* This is really stupid. Need to find another way to check 401 Error message */
					UCLogger.e(TAG, "Using fallback method to detect 401 Unauthorized error");
					InputStream errorStream = connection.getErrorStream();
					if(errorStream!=null){
						String errorMsg = HttpTransport.getStringFromStream(errorStream);
						if(errorMsg != null && errorMsg.contains("401 Unauthorized")){
							respCode = 401;
						}
					}else{
						UCLogger.e(TAG, "Can't get error message, something is wrong. Maybe there is no network connection.");
					}
				}

				UCLogger.d(TAG, String.valueOf(respCode)+" "+connection.getResponseMessage());
				InputStream in = null;

				switch (respCode){
					// A 404 on the first response reports RETIRED and stops; the finally block
					// still closes the connection.
					case HttpsURLConnection.HTTP_NOT_FOUND:
						//currently Twitter Streaming is retired
						handle404Error();
						return;
					// On the first 401 only, this signs a request to the rate limit endpoint, sets
					// timeDifference from its Date header, and replaces the connection with one
					// signed using the corrected time. It then falls into default, which checks
					// the new response. Without a usable Date header, the old connection is kept.
					case HttpsURLConnection.HTTP_UNAUTHORIZED:
						//most probable cause for 401 is invalid time/date for the request
						if(!timestampCorrected){
							HttpsURLConnection serveDataConn = createAndSign(rl);
							try {
								serveDataConn.connect();
								serveDataConn.getHeaderFields();
								String timestamp = serveDataConn.getHeaderField("Date");
								if(!TextUtils.isEmpty(timestamp)) {
									try {
										synchronized (serverTimestampFormat) {
											// With both zone names turned into "+0000", the result
											// is server time minus local time in ms, positive when
											// the server is ahead.
											timeDifference = serverTimestampFormat.parse(timestamp.replace("GMT", "+0000").replace("UTC", "+0000")).getTime() - System.currentTimeMillis();
										}
										timestampCorrected=true;
										connection.disconnect();
										UCLogger.d(TAG, "Got 401, corrected timestamp and reconnected");
										connection = createAndSign(url);
										connection.connect();
									}catch(ParseException e){
										e.printStackTrace();
									}
								}
							} finally {
								serveDataConn.disconnect();
							}
						}
						// fall through
					default:
						// Asks for the status again, which after a 401 retry belongs to the new
						// connection. A 404 now also ends streaming as retired. An error status
						// makes getInputStream throw IOException, which the outer catch turns into
						// a reconnect.
						if(connection.getResponseCode()==HttpsURLConnection.HTTP_NOT_FOUND){
							//received code is 404 now. Seems that Twitter API is fully retired
							handle404Error();
							return;
						}
						in = connection.getInputStream();
						// A successful open resets the backoff to 1 s. readStream then blocks this
						// thread until the stream ends.
						mReconnectInterval = 1000;
						isConnected = true;
						if(listener!=null) listener.streamingStarted(account);
						readStream(in);
						isConnected = false;
						if(listener!=null) listener.streamingStopped(account);
						break;
					// Reports RATELIMIT and sets a 60 s delay, so reconnect waits 60 s and leaves
					// 120 s for the attempt after that.
					case 420://rate limit exceeded
						if(listener!=null) listener.streamError(account, StreamError.RATELIMIT.ordinal());
						mReconnectInterval = 60*1000;
						reconnect();
						return;
				}

			} catch (IOException e) {
				e.printStackTrace();
			}catch(RemoteException e){
				e.printStackTrace();
			}catch(NullPointerException e){
				e.printStackTrace();
			}finally {
				// Closes this worker's connection on every path, including the early returns.
				if (connection != null) {
					connection.disconnect();
				}
			}
			// After a normal end or any caught exception, a stream that is still wanted is
			// reopened with the current backoff.
			if(streamConnected){
				reconnect();
			}
			isConnected=false;
		}


	}

	/**
	 * position is passed to insertTweet as its highlight colour argument; onNewTweet always passes
	 * -1.
	 */
	private class TweetInserterParams {
		Tweet tweet;
		int position;
		boolean enableTwitlongerAutoExpand;
		TwitterApiPlus twitterApi;

		public TweetInserterParams(TwitterApiPlus twApiPlus, Tweet tweet, int position, boolean expand) {
			this.tweet = tweet;
			this.position = position;
			this.enableTwitlongerAutoExpand = expand;
			this.twitterApi = twApiPlus;
		}
	}

	/**
	 * doInBackground inserts only the first params entry and returns at once when none is given.
	 */
	private class TweetInserter extends AsyncTask<TweetInserterParams, Void, Void> {
		@Override
		protected Void doInBackground(TweetInserterParams... params) {
			UCLogger.d(TAG, "Starting background tweet inserter");
			if (params.length == 0) return null;
			locksafeInsertTweet(params[0].twitterApi, params[0].tweet, params[0].position, params[0].enableTwitlongerAutoExpand);
			UCLogger.d(TAG, "Bg tweet inserter finished!");
			return null;
		}
	}

}
