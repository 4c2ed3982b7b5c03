/*
 * Polls in the background for new mentions, timeline tweets and direct messages, updates unread
 * counters, broadcasts the new ids to the app and posts notifications. onHandleWork runs the
 * backgroundCheck runnable on the job's worker thread, which binds the streaming connector and
 * fills the three shared list fields through the retrying check methods. It then moves flagged
 * mentions out of the timeline list, stores counts and drops lists whose notifications are
 * disabled. After that it broadcasts, posts notifications through the handler, cleans the cache,
 * checks remote switches, sends the outbox and queues a mute sync. The lists and the wake and wifi
 * locks are instance state shared by these steps, so the fetches must come before counting,
 * filtering and notifying.
 */
package com.galvibex.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.SafeJobIntentService;

import com.galvibex.R;
import com.galvibex.GalvibexClient;
import com.galvibex.UberSocialApplication;
import com.galvibex.broadcast.ServiceActionReceiver;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.fragments.resulttype.LoadTimelineResults;
import com.galvibex.helper.NotificationHelper;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.helper.util.FileUtils;
import com.galvibex.model.twitter.CommunicationEntity;
import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.model.twitter.User;
import com.galvibex.net.api.twitter.TwitterApiWrapper;
import com.galvibex.tasks.TwidroydCheckInService;
import com.galvibex.service.StreamingService.StreamingServiceConnector;
import com.galvibex.widget.WidgetUpdateBroadcastReceiver;
import com.solronex.async.LoadMoreResult;
import com.solronex.helper.UCLogger;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

public class BackgroundService extends SafeJobIntentService {

    /**
     * JobIntentService expects every enqueue for this class to use this same job id.
     */
    private static final int JOB_ID = 103;
    NotificationManager notificationManager;
    Handler handler;
    public UberSocialPreferences prefs;
	WifiManager wifiManager;
	/**
	 * Set to true at the start of handleNotifications and to false only when the summary path is
	 * taken, so it records the style used last.
	 */
	boolean fullNotificationMode = true;
	PowerManager.WakeLock wakeLock;
	/**
	 * The check methods replace these fields with the lists the API returns, so the initial
	 * capacity only matters until the first fetch.
	 */
	List<Tweet> mentions = new ArrayList<Tweet>(4);
	List<DirectMessage> directMessages = new ArrayList<DirectMessage>(4);
	List<Tweet> tweets = new ArrayList<Tweet>(4);
	protected boolean includeReplies = false;
	protected boolean includeMentionReplies = false;
	WifiManager.WifiLock wifiLock=null;
	/**
	 * Set once aquireWakeLock obtains the wake lock or the wifi lock; aquireWakeLock returns early
	 * while it is set, and releaseWakeLock does nothing unless it is set.
	 */
	boolean wakeLockHeld=false;
	private SQLiteDatabase db = TwitterApiPlus.getInstance().getDB();
	protected TwitterApiPlus twitterApi = TwitterApiPlus.getInstance();


	Runnable backgroundCheck = new Runnable(){
		@Override
		public void run(){
			StreamingServiceConnector streamingConn = new StreamingServiceConnector();
			// Whether binding succeeded decides if the check methods receive the connector or
			// null.
			boolean streamingBound = streamingConn.doBindService();
			UCLogger.d("UberSocialBGService","UberSocialBackground Service ThreadStart: " + streamingBound);
			 StreamingServiceConnector streamingService = null;

			// DEBUG BEGIN
			Log.e("!!!!!!!!", "run bg");
			// DEBUG END
			prefs = new UberSocialPreferences(BackgroundService.this);
			// The user's load size is applied to the API before any fetch in this run.
			twitterApi.setMaxTweets(prefs.getMaxLoadSize());
			// A failed saved-search refresh is ignored so it cannot stop the timeline checks.
			if (prefs.timeToUpdateSavedSearches()){
				try {
					twitterApi.getAllSavedSearches();

				} catch (Exception e) {

				}

			}

			// Shut down service if no outbox items and background notifications are disabled
			if (twitterApi.outboxCount() == 0 && !prefs.isEnableBackgroundNotifications()) {
				Log.i("UberSocialBGService", "background notifications disabled - removing from alarmservice");
				Intent ServiceIntent = new Intent(getBaseContext(), ServiceActionReceiver.class).setAction("ubersocial.broadcast.service.Background");
				PendingIntent senderService = PendingIntent.getBroadcast(getBaseContext(), 0, ServiceIntent, PendingIntent.FLAG_MUTABLE);

				NotificationManager mNM = ((NotificationManager)getSystemService(NOTIFICATION_SERVICE));
				AlarmManager am = ((AlarmManager)getSystemService(ALARM_SERVICE));
		        
				am.cancel(senderService);
		        mNM.cancel(R.string.info_new_directs);
		        mNM.cancel(R.string.info_new_mentions);
		        mNM.cancel(R.string.info_new_tweets);
		        mNM.cancelAll();
		        if (streamingBound) streamingConn.doUnbindService();
		        return;
			}

			Log.i("UberSocialBGService",new SimpleDateFormat("hh:mm a").format(System.currentTimeMillis())+" Background Check started");

			try {

				// Clearing matters because a check that fails on every retry leaves its field
				// untouched, so it then holds an empty list rather than the previous run's items.
				mentions.clear();
				directMessages.clear();
				tweets.clear();
				// Mentions are fetched first, then the timeline, then direct messages; each gets
				// the connector only when binding succeeded.
				checkForNewMentions(twitterApi, streamingBound?streamingConn:null);
				checkForNewTweets(twitterApi, streamingBound?streamingConn:null);
				checkForNewMessages(twitterApi, streamingBound?streamingConn:null);

				// Move mentions from timline to appropriate list
				for (Tweet mention : tweets) {
					if (mention.isMention) {
						mentions.add(mention);
					}
				}
				for (Tweet mention : mentions) {
					tweets.remove(mention);
				}

				// The server time stamp is stored only when positive, so a run without a server
				// response keeps the previous check time.
				if (TwitterApiWrapper.server_time_stamp > 0) {
					prefs.setLastDirectMessageCheck(db, TwitterApiWrapper.server_time_stamp);
				}
				// Counts are stored before the preference filtering below, so they include items
				// whose notifications are turned off.
				prefs.addTweetsCount(BackgroundService.this, tweets.size());	// Store these tweet counts here
				prefs.addMentionsCount(BackgroundService.this, mentions.size());
				prefs.addDirectCount(BackgroundService.this, directMessages.size());

				// Computed on the unfiltered lists, for the same reason as the counts above.
				int icCount = calculateInnerCircleCount(twitterApi);
				UCLogger.d("UberSocialBGService", "New InnerCircle messages count = " + icCount);
				prefs.addInnerCircleCount(BackgroundService.this, icCount);

				// clear messages depending on notification preference settings
				if (!prefs.isEnableTweetNotification())	tweets.clear();
				if (!prefs.isEnableMentionNotification()) mentions.clear();
				if (!prefs.isEnableDMNotification()) directMessages.clear();

				// Send broadcast msgs for new items when auto refresh is enabled
				boolean isAutoRefresh = prefs.isAutoRefresh();
				// Sounds and id broadcasts happen only with auto refresh on; direct messages and
				// mentions also play a sound, timeline tweets do not.
				if(directMessages.size() > 0 &&  isAutoRefresh){
					((UberSocialApplication)BackgroundService.this.getApplication()).getSoundThemePlayer().playDM();
					notifyGalvibexUpdates(directMessages);
				}
				if(tweets.size() > 0 &&  isAutoRefresh){
					notifyGalvibexUpdates("TAB_TIMELINE", tweets);
				}
				if(mentions.size() > 0 &&  isAutoRefresh){
					((UberSocialApplication)BackgroundService.this.getApplication()).getSoundThemePlayer().playMention();
					notifyGalvibexUpdates("TAB_MENTIONS", mentions);
				}

				// Set most recently notified message
				if (directMessages.size() >0 ){
					final DirectMessage newestMessage = directMessages.get(directMessages.size() - 1);
					BackgroundService.this.prefs.setLastTweet( BackgroundService.this, newestMessage.user_screenname + newestMessage.getText());
				} else {
					if(mentions.size() >0 ){
						final Tweet newestMessage = mentions.get(mentions.size() - 1);
						BackgroundService.this.prefs.setLastTweet( BackgroundService.this, newestMessage.user_screenname + newestMessage.getText());
					} else {
						if(tweets.size() >0 ){
							final Tweet newestMessage = tweets.get(tweets.size() - 1);
							BackgroundService.this.prefs.setLastTweet( BackgroundService.this, newestMessage.user_screenname + newestMessage.getText());
						}
					}
				}

				// The plain broadcast and the widget update are sent on every run, even when
				// nothing is new.
				notifyGalvibexUpdates();

				// Do notifications if we have anything new
				if (mentions.size() > 0 || directMessages.size() > 0 || tweets.size() > 0){
					
					 // The handler was created in onCreate, so notifications run on that thread's
					 // looper; exceptions are caught so a failing notification cannot crash it.
					 handler.post(new Runnable() {
						@Override
						public void run() {	
							try {
								handleNotifications();
							} catch (Exception e) {
								e.printStackTrace();
							}							
						}
					});
				}
				
				GregorianCalendar todayDate = new GregorianCalendar();
				// A stored check time later than now (for instance after a clock or timezone
				// change) is reset to the server time stamp, but only when one is available.
				if (prefs.getLastDirectMessageCheck(db) > todayDate.getTimeInMillis()){
					Log.i("UberSocialBGService", "Last Update Check in the future. Timezone changed? Resetting to present");
					if (TwitterApiWrapper.server_time_stamp > 0) {
						prefs.setLastDirectMessageCheck(db, TwitterApiWrapper.server_time_stamp);
					}
				}
				// Locks are released before cleanup, configuration and outbox work, which
				// therefore run without the locks taken here.
				releaseWakeLock();
				databaseCleanup(twitterApi);

				updateConfiguration(twitterApi);
				handleOutBox(twitterApi);
				// Disconnect from streaming service
				streamingConn.doUnbindService();
				streamingConn = null;
				MuteSyncService.enqueue(BackgroundService.this);
				stopSelf();
				Log.i("UberSocialBGService","background task finished");

			} catch (Exception e) {
				e.printStackTrace();
				Log.i("UberSocialBGService","::run >> Exception in Background Service "+ e.toString());
				streamingService = streamingConn;
				releaseWakeLock();
			}try{
				if(streamingService != null && streamingService.isBound()) streamingService.doUnbindService();
			} catch (Exception e){
				e.printStackTrace();
				Log.i("UberSocialBGService","::run >> Exception in unbind Background Service "+ e.toString());
			}
		}
	};


	/**
	 * Each lock is checked with isHeld and released in its own try, so a failure on one still lets
	 * the other be released; the flag is cleared either way.
	 */
	private void releaseWakeLock(){
		if(this.wakeLockHeld){
			try{
				if(wakeLock.isHeld()) wakeLock.release();
			}catch(Exception e){
				e.printStackTrace();
			}
	
			try{
				if(wifiLock!=null && wifiLock.isHeld())
					wifiLock.release();
			}catch(Exception e){
				Log.i("UberSocialBGService","Wake Lock exception: "+e.toString());
			}
			this.wakeLockHeld = false;
		}
	}

	/**
	 * Called only when a fetch fails, right before the 10 second retry sleep, so locks are held
	 * only while retrying.
	 */
	private void aquireWakeLock(){
		if(this.wakeLockHeld){
			return;
		}
		try{
		 PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		        this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
		                "DoNotGoToSleep");
		        this.wakeLock.acquire();
		        this.wakeLockHeld = true;
		}catch(Exception e){
			e.printStackTrace();
		}
	 
		//WIFI Lock
		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	     if (wifiManager.isWifiEnabled()) {
	            Log.i("UberSocialBGService","No 3G/EDGE Connection - Trying to get WIFI lock");	
	            wifiLock = wifiManager.createWifiLock("UberSocialBGService");
	            try{
		            if(wifiLock!=null) {
		            	wifiLock.acquire();
		            	this.wakeLockHeld = true;
		            }
	            }catch(Exception e){
	            	Log.i("UberSocialBGService","Wake Lock exception: "+e.toString());
	            }
	        }
	}

	/**
	 * Exceptions are swallowed so a broadcast or widget failure cannot abort the run.
	 */
	public void notifyGalvibexUpdates() {
		try{
			sendBroadcast(new Intent("galvibex.broadcast"));
			WidgetUpdateBroadcastReceiver.sendWidgetUpdateBroadcast(twitterApi.getAccount().getAccountId());
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Ids are copied in list order into the "ids" extra; no "type" extra is added, unlike the
	 * tweet variant.
	 */
	public void notifyGalvibexUpdates(List<DirectMessage> dms) {

		long[] ids = new long[dms.size()];
		for (int i = 0; i < dms.size(); i++) {
			DirectMessage dm = dms.get(i);
			ids[i] = dm.getId();
		}

		Intent intent = new Intent("galvibex.broadcast");
		intent.putExtra("ids", ids);

		sendBroadcast(intent);
	}
	/**
	 * The type extra tells receivers which tab the ids belong to, such as "TAB_TIMELINE" or
	 * "TAB_MENTIONS".
	 */
	public void notifyGalvibexUpdates(String type, List<Tweet> tweets) {

		long[] ids = new long[tweets.size()];
		for (int i = 0; i < tweets.size(); i++) {
			Tweet tweet = tweets.get(i);
			ids[i] = tweet.id;
		}

		Intent intent = new Intent("galvibex.broadcast");
		intent.putExtra("ids", ids);
		intent.putExtra("type", type);

		sendBroadcast(intent);
	}

	/**
	 * The handler binds to the looper of the thread running onCreate; prefs set here are what
	 * onHandleWork reads, while backgroundCheck later replaces them with a fresh instance.
	 */
	@Override
	public void onCreate() {

		UCLogger.d("UberSocialBGService","UberSocialBackground Service ::onCreate");
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		handler = new Handler();
		prefs=UberSocialApplication.getApp().getPrefs();
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		UCLogger.d("UberSocialBGService","UberSocialBackground Service ::onDestroy");

	}


	/**
	 * Full mode posts one notification per item, using the item's hashCode as the id and 0 as the
	 * count; otherwise one summary per type is posted.
	 */
	public void handleNotifications() {
		fullNotificationMode = true;

		if(prefs.isEnableFullNotification()){

			// show full notifications (separate per message)
			int tCount = tweets.size();
			for (int i = 0; i < tCount; i++) {
				Tweet tweet = tweets.get(i);
				NotificationHelper.notify(tweet.hashCode(), tweet,
						NotificationHelper.NOTIFICATION_TYPE.TWEET, 0, UberSocialApplication.getApp());
			}

			int mCount = mentions.size();
			for (int i = 0; i < mCount; i++) {
				Tweet mention = mentions.get(i);
				NotificationHelper.notify(mention.hashCode(), mention,
						NotificationHelper.NOTIFICATION_TYPE.MENTION, 0, UberSocialApplication.getApp());
			}

			int dCount = directMessages.size();
			for (int i = 0; i < dCount; i++) {
				DirectMessage directMessage = directMessages.get(i);
				NotificationHelper.notify(directMessage.hashCode(),
						directMessage, NotificationHelper.NOTIFICATION_TYPE.DM, 0, UberSocialApplication.getApp());
			}

		} else {

			handleSimpleNotification();
			fullNotificationMode = false;

		}

	}

	/**
	 * Uses the first item of each list with the counts stored through the add methods, under fixed
	 * string resource ids, the same ids the early exit cancels.
	 */
	public void handleSimpleNotification() {
		// one summary notification per message type, using the stored counts
		if (directMessages.size() > 0) {
			NotificationHelper.notify(R.string.info_new_directs, directMessages.get(0),
					NotificationHelper.NOTIFICATION_TYPE.DM, UberSocialPreferences.getDirectCount(this),
					UberSocialApplication.getApp());
		}
		if (mentions.size() > 0) {
			NotificationHelper.notify(R.string.info_new_mentions, mentions.get(0),
					NotificationHelper.NOTIFICATION_TYPE.MENTION, UberSocialPreferences.getMentionsCount(this),
					UberSocialApplication.getApp());
		}
		if (tweets.size() > 0) {
			NotificationHelper.notify(R.string.info_new_tweets, tweets.get(0),
					NotificationHelper.NOTIFICATION_TYPE.TWEET, UberSocialPreferences.getTweetsCount(this),
					UberSocialApplication.getApp());
		}
	}

	/**
	 * Runs at most about every two hours: at 14:30 checkDiff is 12:30, so a last cleanup at 13:00
	 * skips the work while one at 12:00 runs it. The cleanup time is saved even when cleanupdb
	 * fails, because each step has its own try.
	 */
	private void databaseCleanup(TwitterApiPlus twitter){
		final GregorianCalendar date = new GregorianCalendar();
		long checkDiff = date.getTimeInMillis() - (2 * 60 * 60 * 1000); // 2 Hour diff for db clean check
		long lastCheck = prefs.getLastCleanupCheck(twitter.getDB());
 
		if (checkDiff > lastCheck){
			Log.i("UberSocialBGService", "cleanup start");
				try {
					FileUtils.deleteFilesInDirectory(new File(UberSocialPreferences.getImageCachePath()), date.getTimeInMillis());
				} catch (Exception e) {
					e.printStackTrace();
				}

			try {
					try {
						twitter.cleanupdb(prefs.getCacheSizeForTweets());
					} catch (Exception e) {	Log.i("UberSocialBGService", "::run cleanupdb failed: "+ e.toString()); }
					try {
						prefs.setLastCleanupCheck(db, date.getTimeInMillis());
					} catch (Exception e) {	Log.i("UberSocialBGService", "::run saving prefs failed: "+ e.toString()); }

					UCLogger.i("UberSocialBGService"," DB Cleanup finished");

				} catch (Exception e) {Log.i("UberSocialBGService"," DB Cleanup failed: "+ e.toString());}
		}
	}

	/**
	 * The count is the size of the merged result after LoadTimelineResults applies an
	 * InnerCircleFilter built from the cached circle followers and the current account's user id;
	 * a null list is replaced by an empty one.
	 */
	private int calculateInnerCircleCount(TwitterApiPlus mTwitter){
		List<User> followers = UberSocialApplication.getApp().getCachedApi().dbGetFromCircleFollowersIds();
		ArrayList<Long> iDs = new ArrayList<Long>();
		iDs.add(mTwitter.getAccount().getUser_id());
		LoadTimelineResults results = new LoadTimelineResults( new LoadTimelineResults.InnerCircleFilter(followers, iDs));
		results.setDirectMessages( (directMessages==null) ? new LoadMoreResult<List<DirectMessage>>( new ArrayList<DirectMessage>()) : new LoadMoreResult<List<DirectMessage>>( directMessages), true);
		results.setMentions( (mentions==null) ? new LoadMoreResult<List<Tweet>>( new ArrayList<Tweet>()) : new LoadMoreResult<List<Tweet>>( mentions), true);
		results.setTweets(( tweets==null) ? new LoadMoreResult<List<Tweet>>( new ArrayList<Tweet>()) : new LoadMoreResult<List<Tweet>>( tweets), true);
		return  results.getMergedResult().size();
	}



	/**
	 * Runs only when a check-in is due; the callback stores the server's choice for streaming on
	 * wifi, and exceptions and VerifyError are ignored.
	 */
	private void updateConfiguration(TwitterApiPlus twitter) {
		// CHECK IN WITH SERVER TO SEE IF STREAMING SHOULD BE ENABLED/DISABLED
		if( prefs.isTimeToCheckIn()) {
			// See if we should be switching streaming on/off
			try {
				TwidroydCheckInService.checkRemoteServerSwitches(prefs, twitter, new GalvibexClient.StreamingSwitcher(){

					@Override
					public void switchStreaming(boolean onoff) {
						prefs.setUseStreamingOnWifi( onoff);
					}});
			} catch (Exception e) {
				
			} catch (VerifyError j) {
			}
		}

	}

	/**
	 * retrys drops before each attempt, so at most 5 attempts are made, each failure followed by a
	 * 10 second sleep, including the last. If the rate limit is below 1, retrys becomes 0 and the
	 * loop ends after that sleep.
	 */
	private void checkForNewMessages(TwitterApiPlus twitter, StreamingServiceConnector streamingService) {

		runCheck: {
			int retrys = 5;
			while (true) {
				retrys--;

				try {
					// The watermark is read before the update so that messages at or below the
					// stored lowest id can be dropped afterwards.
					long dbLowestDMid = twitter.getDirectMessageWaterMark( twitter.getAccount());

					
					directMessages = twitter.UpdateAllDirectMessages(prefs.getLastDirectMessageCheck(db), streamingService);
					// Remove dms from current user accounts
					removeOwnDms();

					// Always remove old msgs
					removeOldMessages( dbLowestDMid);

					break runCheck;
				} catch (Exception e) {
					Log.i("UberSocialBGService","Retry::checkForNewMessages "+ retrys);
					if (TwitterApiWrapper.server_rate_limit<1){
						retrys = 0;
						Log.i("UberSocialBGService","rate limit!! " + TwitterApiWrapper.server_rate_reset);
					}
					e.printStackTrace();
					try {
						aquireWakeLock();
						Thread.sleep(10000);	
					} catch (Exception e2) {
						Log.i("UberSocialBGService","::run sleep interrupted");
					}

				}
				if (retrys <= 0) {

					break runCheck;

				}

			}
		}
	}

	/**
	 * Keeps only ids above the watermark; with a watermark of 500, message 500 is dropped and 501
	 * kept.
	 */
	private void removeOldMessages(long dbLowestDMid)	{
		Iterator<DirectMessage> i = directMessages.iterator();

		while(i.hasNext()){
			DirectMessage message = i.next();
			if(message.getId()<= dbLowestDMid){
				i.remove();

			}
		}
	}

	/**
	 * Drops messages whose sender is any configured account, so messages sent from one of the
	 * user's own accounts are not reported as new.
	 */
	private void removeOwnDms() {
		long[] userId = this.getUserIds();

		Iterator<DirectMessage> i = directMessages.iterator();

		while(i.hasNext()){
			CommunicationEntity dm = i.next();
			for (long id : userId) {
				if(dm.sender_id==id){
					i.remove();
				}
			}


		}
	}

	/**
	 * Returns user ids in the order getAccounts lists the accounts.
	 */
	private long[] getUserIds(){
		ArrayList<TwitterAccount> accounts = twitterApi.getAccounts();
		long[] userIds = new long[accounts.size()];
		for (int i=0;i<accounts.size();i++){
			userIds[i] = accounts.get(i).getUser_id();
		}
		return userIds;
	}

	/**
	 * Outbox failures are only printed, so queued items stay for a later run.
	 */
	private void handleOutBox(TwitterApiPlus twitter) {
		try {
			twitter.process_outbox(getBaseContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same five-attempt retry and rate-limit cutoff as checkForNewMessages.
	 */
	private void checkForNewTweets(TwitterApiPlus twitter, StreamingServiceConnector streamingService) {

		runCheck: {
			int retrys = 5;
			while (true) {
				retrys--;

				try {
					UCLogger.i("UberSocialBGService", "::run update Tweet started");
					long minId = prefs.getLastTweetId("timeline.timestamp");
					// A stored id of 0 is passed on as -1.
					if (minId == 0) minId = -1L;
					tweets = twitter.updateAllMessages(true, prefs, this.includeReplies, minId, null, streamingService);
					UCLogger.i("UberSocialBGService", "::run update Tweets: " + tweets.size());
					break runCheck;

				} catch (Exception e) {
					Log.i("UberSocialBGService","Retry::checkForNewTweets "+ retrys);
					if (TwitterApiWrapper.server_rate_limit<1){
						retrys = 0;
						Log.i("UberSocialBGService","rate limit!! " + TwitterApiWrapper.server_rate_reset);
					}
					e.printStackTrace();
					aquireWakeLock();
					try {
						Thread.sleep(10000);	
					} catch (Exception e2) {
						Log.i("UberSocialBGService","::run sleep interrupted");
					}

				}
				if (retrys <= 0) {

					break runCheck;

				}

			}
		}
	}

	/**
	 * Same retry scheme as the other checks, but the stored mentions id is passed through
	 * unchanged, without the 0 to -1 mapping.
	 */
	private void checkForNewMentions(TwitterApiPlus twitter, StreamingServiceConnector streamingService) {
		runCheck: {
			int retrys = 5;
			while (true) {
				retrys--;
				try {
					UCLogger.i("UberSocialBGService", "::run update mentions started: " + mentions.size());
					mentions = twitter.updateAllMentions(false, prefs, this.includeMentionReplies, prefs
							.getLastTweetId("mentions.timestamp"), streamingService);
					UCLogger.i("UberSocialBGService", "::run update mentions: " + mentions.size());
					break runCheck;
				} catch (Exception e) {
					Log.i("UberSocialBGService","Retry::checkForNewMentions "+ retrys);
					if (TwitterApiWrapper.server_rate_limit<1){
						retrys = 0;
						Log.i("UberSocialBGService","rate limit!! " + TwitterApiWrapper.server_rate_reset);
					}
					e.printStackTrace();
					
					 try {
						 aquireWakeLock();
						 Thread.sleep(10000);	
					} catch (Exception e2) {
						Log.i("UberSocialBGService","::run sleep interrupted");
					}

				}
				if (retrys <= 0) {
					break runCheck;
				}

			}
		}
	}

	@Override
	protected void onHandleWork(@NonNull Intent intent) {
		// The update interval is in minutes, so 15 becomes 900,000 ms; the next run time is only
		// logged here.
		long when = prefs.getUpdateInterval() * 1000L * 60L;
		long nextRunTime = System.currentTimeMillis() + when;

		Log.e("UberSocialBGService", "!!!!! run bgservice, next run: " + new Timestamp(nextRunTime).toString());

		// Runs synchronously on the job's worker thread, so the job ends when the check returns.
		backgroundCheck.run();
	}

	/**
	 * Each call enqueues an empty intent under JOB_ID; onHandleWork ignores the intent's contents.
	 */
	public static void enqueue(Context context) {
		JobIntentService.enqueueWork(context, BackgroundService.class, JOB_ID, new Intent());
	}

}
