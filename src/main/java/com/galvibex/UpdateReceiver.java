/*
 * Listens for the Samsung SNS Twitter update broadcasts and, when no update is running, starts a
 * background task that pings Twitter through the rate-limit query, fetches mentions, timeline
 * tweets and direct messages, updates counters and the last item seen, and rebroadcasts the new
 * ids to the app. If the rate-limit query throws, the task registers a connectivity watcher on the
 * application context and returns. The watcher unregisters itself and restarts the task once a
 * network is available. Static flags shared by every receiver instance stop a second update or
 * cleanup pass from starting while one runs.
 */
package com.galvibex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.misc.TwitterApiWrapper;
import com.galvibex.misc.TwitterApiWrapper.DirectMessage;
import com.galvibex.misc.TwitterApiWrapper.Tweet;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Receives the Twitter update broadcasts and launches an update task that fetches new mentions,
 * tweets and direct messages and announces them to the rest of the app.
 */
public class UpdateReceiver extends BroadcastReceiver {
	final String TAG = "Galvibex::UpdateReceiver";
	
	/**
	 * Names of boolean intent extras; onReceive starts an update only if one of them is true.
	 */
	final String SAMSUNG_SnsUpdateMessageType_TWITTER ="com.sec.android.app.sns.action.UPDATE_MESSAGE_TWITTER"; 
	final String SAMSUNG_SnsUpdateActivityType_TWITTER ="com.sec.android.app.sns.action.UPDATE_ACTIVITY_TWITTER";
	
	public  GalvibexPreferences  prefs;
	/**
	 * Set in onPreExecute on the main thread, so a broadcast arriving right after execute already
	 * sees true. It is cleared in onPostExecute and again once the fetch phase ends.
	 */
	private static boolean is_updating = false;
	/**
	 * Guards the cleanup and outbox phase; only doInBackground sets and clears it.
	 */
	private static boolean is_cleaning = false;
	TwitterAccount account ;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "::onReceive Update via BroadCast");
		if(!is_updating){
			// Any pending connectivity wait is dropped, because this broadcast starts its own
			// attempt or is not for Twitter.
			unregister_CONNECTIVITY_CHANGE(context);
			if (intent.getBooleanExtra(SAMSUNG_SnsUpdateActivityType_TWITTER, false))
				new UpdateTask().execute(context);
			else if (intent.getBooleanExtra(SAMSUNG_SnsUpdateMessageType_TWITTER, false))
				new UpdateTask().execute(context);			
			else Log.i(TAG, "::onReceive Update not for Twitter");

			}
	}
	
	
	/**
	 * Static so that a later receiver instance can unregister the same object that an earlier one
	 * registered.
	 */
	private static ConnectionWatchingReceiver mConnectionWatchingReceiver = null;
	/**
	 * Registers at most one watcher; while the field is non-null, further calls do nothing.
	 */
	private void register_CONNECTIVITY_CHANGE(Context context) {
		if (mConnectionWatchingReceiver ==null) {
			mConnectionWatchingReceiver = new ConnectionWatchingReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			Log.i(TAG,"Now watching android.net.conn.CONNECTIVITY_CHANGE");
			// A BroadcastReceiver's own context may not register receivers, so the application
			// context is used; it also outlives this receiver.
			context.getApplicationContext().registerReceiver(mConnectionWatchingReceiver, filter);
		}
	}

	private void unregister_CONNECTIVITY_CHANGE(Context context) {
		if (mConnectionWatchingReceiver !=null) {
			context.getApplicationContext().unregisterReceiver(mConnectionWatchingReceiver);
			// Clearing the field lets a later failed ping register a new watcher.
			mConnectionWatchingReceiver=null;
			Log.i(TAG,"No longer watching android.net.conn.CONNECTIVITY_CHANGE");
		}
	}

	public class ConnectionWatchingReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent){
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			Log.i(TAG, "android.net.conn.CONNECTIVITY_CHANGE received" );
			// getActiveNetworkInfo returns null when there is no active network, so that case
			// keeps the watcher waiting.
			if ((activeNetInfo != null) && (activeNetInfo.isAvailable()  )){			
				 	unregister_CONNECTIVITY_CHANGE(context);
					if (!is_updating) new UpdateTask().execute(context);
				} 
		}
	}

	
	/**
	 * Checks the rate limit, fetches new mentions, tweets and direct messages, broadcasts them,
	 * then cleans up the database and processes the outbox.
	 */
	private class UpdateTask extends AsyncTask<Context, Void, Context> {
		@Override
	    protected Context doInBackground(Context... ctx) {
			// The lists start empty, so a fetch that throws leaves nothing to count or announce
			// for that kind.
			List<Tweet> newReplies = new ArrayList<Tweet>(4);
			List<DirectMessage> newDirectMessages = new ArrayList<DirectMessage>(4);
			List<Tweet> newTweets = new ArrayList<Tweet>(4);			
			// Database holding the check and cleanup timestamps
			final SQLiteDatabase db = TwitterApiPlus.getDB(ctx[0]);
			prefs = new GalvibexPreferences(ctx[0]);

			TwitterApiPlus api;
			api = new TwitterApiPlus(ctx[0], prefs.getMaxTweets());
			
			final Format formatter = new SimpleDateFormat("hh:mm a");			
			Log.i(TAG, formatter.format(System.currentTimeMillis()) +" Background Check started");
			try {  
				// Querying the rate limit also tells whether the network is reachable
				int ratelimit;
				try {	
					// Any exception here is treated as no connection, not only network errors.
					ratelimit=api.getTwitterApi().getRateLimitStatusUncaught();
				}catch (Exception e){
					// No connection: retry once the connectivity changes
					register_CONNECTIVITY_CHANGE(ctx[0]);
					Log.i(TAG, "::run Exception while pinging network. We'll wait 8seconds and try it again: "+e.toString());
					// Returns before any fetch; onPostExecute still clears is_updating.
					return ctx[0];
				} 
				// More than 10 remaining calls are needed: with 10 the fetch phase is skipped, but
				// cleanup and the outbox still run.
				boolean rate_passed = ratelimit > 10;
				if (!rate_passed) Log.i(TAG, "::run Twitter Rate Limit reached!!!!: "+ ratelimit);
				
				if (rate_passed) {
					newReplies.clear();
					newDirectMessages.clear();
					newTweets.clear();

					Log.i(TAG, "::run check for R" +prefs.isEnableReplyNotification()+" T" +prefs.isEnableTweetNotification()+" D" +prefs.isEnableDMNotification() );
				
							try {
								// Each fetch has its own try so that one failure does not stop the
								// other two.
								newReplies = api.updateAllMentions(true);
								Log.i(TAG, "::run update mentions: " + newReplies.size());

							} catch (Exception j) {
								Log.i(TAG, "::run update mentions failed "+j.toString());
							}

							try {
								newTweets = api.updateAllMessages(true);
								Log.i(TAG, "::run update Tweets: " + newTweets.size());

							} catch (Exception j) {
								Log.i(TAG, "::run update Tweets failed "+j.toString());
							}

							//Make sure our timestamp isn't in the future. This can happen when the user changes time zone.
							//In that case we will get no dms until the timezone has not caught up with our timestamp.
							//if thats the case, we set it to the time of the server response
							GregorianCalendar now = new GregorianCalendar();
							if (prefs.getLastDirectMessageCheck(db) > now.getTimeInMillis()){
							Log.i(TAG,"Last Update Check in the future. Timezone changed? Resetting to present");
							// The stored time stays in the future if the server timestamp is still
							// zero or negative.
							if (TwitterApiWrapper.server_time_stamp>0)
									prefs.setLastDirectMessageCheck(db,TwitterApiWrapper.server_time_stamp);
							}

							try {
								newDirectMessages = api.UpdateAllDirectMessages(prefs.getLastDirectMessageCheck(db));
								// After a successful fetch the next check starts from the server's
								// time, not the device clock.
								if (TwitterApiWrapper.server_time_stamp>0)
										prefs.setLastDirectMessageCheck(db,TwitterApiWrapper.server_time_stamp);
								
								Log.i(TAG, "::dm check finished" );

							} catch (Exception j) {
								Log.i(TAG, "::run Update DM failed "+j.toString());
							}
							// Fetches run whatever the notification settings are; disabled kinds
							// are emptied here, so they are left out of the counters and the
							// broadcasts.
							if (!prefs.isEnableTweetNotification())  newTweets.clear();
							if (!prefs.isEnableReplyNotification())  newReplies.clear();
							if (!prefs.isEnableDMNotification())  newDirectMessages.clear();

							prefs.addTweetsCount(ctx[0], newTweets.size());
							prefs.addMentionsCount(ctx[0], newReplies.size());
							prefs.addDirectCount(ctx[0], newDirectMessages.size());
							// Each non-empty kind gets its own broadcast with an array of ids.
							if (newDirectMessages.size() > 0)
								notifyGalvibexUpdates(ctx[0], newDirectMessages);

							if (newTweets.size() > 0)
								notifyGalvibexUpdates(ctx[0], "tweets", newTweets);

							if (newReplies.size() > 0)
								notifyGalvibexUpdates(ctx[0], "replies", newReplies);
							
							//Update the last item viewed info for this account
							if (newDirectMessages.size()>0){
								// Direct messages take precedence over replies, and replies over
								// tweets, for the last-item info; the last element of the chosen
								// list is used.
								GalvibexActivity.setIpc_user_id(newDirectMessages.get(newDirectMessages.size() - 1).sender_id);
								prefs.setLastTweet(ctx[0], newDirectMessages.get(newDirectMessages.size() - 1).user_screenname+
														   newDirectMessages.get(newDirectMessages.size() - 1).getText());	
							}else{
							if (newReplies.size()>0)
							prefs.setLastTweet(ctx[0], newReplies.get(newReplies.size()-1).user_screenname+newReplies.get(newReplies.size()-1).text);	
							else 	if (newTweets.size()>0)
								prefs.setLastTweet(ctx[0], newTweets.get(newTweets.size()-1).user_screenname+newTweets.get(newTweets.size()-1).text);	
							}
							// Sent whenever the fetch phase runs, even when nothing new arrived.
							notifyGalvibexUpdates(ctx[0]);
						

				}
				// Cleared here so that a new broadcast can start an update while this task is
				// still cleaning.
				is_updating = false;

				// Another task already in the cleanup phase makes this one stop here.
				if (is_cleaning) return ctx[0];
				is_cleaning = true;
				GregorianCalendar now = new GregorianCalendar();
				// Cleanup runs when the stored cleanup time is more than 60 milliseconds behind
				// now. The new time is saved even if cleanupdb threw.
				if (now.getTimeInMillis()-60> prefs.getLastCleanupCheck(db)){
					try {
						try {
							api.cleanupdb();
						}catch (Exception ee) { Log.i(TAG, "::run cleanupdb failed: "+ee.toString()); }
							try {
								prefs.setLastCleanupCheck(db,now.getTimeInMillis());
							}catch (Exception ee) { Log.i(TAG, "::run saving prefs failed: "+ee.toString()); }
				    } catch (Exception e) {
						Log.i(TAG, " DB Cleanup failed: "+e.toString());
				    }
				}
				try {
					// The outbox is processed only when the customization flag is on; failures are
					// printed and do not stop the task.
					if (GalvibexCustomization.ENABLE_OUTBOX) api.process_outbox(ctx[0]);
				}catch (Exception be ) {be.printStackTrace();}
				is_cleaning = false;

			} catch (Exception e) {
				e.printStackTrace();
				Log.i(TAG, "::run >> Update Receiver failed "+e.toString());

			}
			return ctx[0];
		}
		
		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground, so the flag is set before onReceive
			// returns.
			is_updating = true;
		}
		@Override
		protected void onPostExecute(Context ctx) {
			is_updating = false;
		}
		
	}
	
	
	public void  notifyGalvibexUpdates(Context ctx) {
		try{
		// Two actions are sent with no extras, telling listeners that data may have changed.
		Intent intent = new Intent("galvibex.broadcast");
		ctx.sendBroadcast(intent);
		intent = new Intent("galvibex.broadcast.timeline");
		ctx.sendBroadcast(intent);
		}catch (Exception d){
			d.printStackTrace();	
		}
		}
	
	public void  notifyGalvibexUpdates(Context ctx, List<DirectMessage> tweets) {
		// The ids keep the list's order, and the array has the list's length.
		long[] ids = new long[tweets.size()];
		for (int i=0;i<tweets.size();i++)  ids[i] = tweets.get(i).getId();
		Intent intent = new Intent("galvibex.directs");
		intent.putExtra("ids", ids);
		ctx.sendBroadcast(intent);
		}
			
	public void  notifyGalvibexUpdates(Context ctx,String what, List<Tweet> tweets ) {
		long[] ids = new long[tweets.size()];
		// Tweets expose id as a field, whereas direct messages above use getId().
		for (int i=0;i<tweets.size();i++)  ids[i] = tweets.get(i).id;
		Intent intent;
		// For example, "tweets" gives the action "galvibex.tweets".
		intent = new Intent("galvibex."+what);
		intent.putExtra("ids", ids);
		ctx.sendBroadcast(intent);
		}
}
