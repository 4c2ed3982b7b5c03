/*
 * Checks Twitter in the background when a Samsung SNS update broadcast for Twitter arrives. The
 * check runs on an AsyncTask: it pings the rate limit, fetches mentions, timeline tweets and
 * direct messages, and drops the types whose notifications are turned off. It then adds the counts
 * to the preferences, stores a last-tweet summary and broadcasts the new ids to the rest of the
 * app. If the ping throws, it registers a connectivity watcher that restarts the task once a
 * network is available. The static flags is_updating and is_cleaning are shared by all instances,
 * so overlapping runs and overlapping cleanup are skipped.
 */
package com.torviren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.torviren.misc.TwitterAccount;
import com.torviren.misc.TwitterApiPlus;
import com.torviren.misc.TwitterApiWrapper;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class UpdateReceiver extends BroadcastReceiver {
	
	final String TAG = "Galvibex::UpdateReceiver";
	/**
	 * Shared by every receiver instance. It is set in onPreExecute, cleared partway through
	 * doInBackground, and cleared again in onPostExecute.
	 */
	private static boolean is_updating=false;
	/**
	 * Keeps two tasks from running the database cleanup and outbox step at the same time.
	 */
	private static boolean is_cleaning=false;
	TwitterAccount account;
	public GalvibexPreferences prefs;
	
	/**
	 * Both keys are read as boolean extras that default to false, so an intent that lacks them is
	 * ignored.
	 */
	final String SAMSUNG_SnsUpdateMessageType_TWITTER = "com.sec.android.app.sns.action.UPDATE_MESSAGE_TWITTER";
	final String SAMSUNG_SnsUpdateActivityType_TWITTER = "com.sec.android.app.sns.action.UPDATE_ACTIVITY_TWITTER";

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.i(TAG,"::onReceive Update via BroadCast");
		// A broadcast that arrives while a task is running is dropped, not queued.
		if (is_updating) {return;}
		
        // An update is starting now, so any connectivity watcher held by this instance is no
        // longer needed.
        unregister_CONNECTIVITY_CHANGE(context);
        
        if (intent.getBooleanExtra(SAMSUNG_SnsUpdateActivityType_TWITTER, false)) {
			new UpdateTask().execute(context); 
		} else if (intent.getBooleanExtra(SAMSUNG_SnsUpdateMessageType_TWITTER, false)) {
			new UpdateTask().execute(context); 
		} else { Log.i(TAG,"::onReceive Update not for Twitter");	}
	}//onReceive
	
	/**
	 * Null means this instance is not watching. The register and unregister methods test it, so
	 * the watcher is never registered twice.
	 */
	private ConnectionWatchingReceiver mConnectionWatchingReceiver=null;
	private void register_CONNECTIVITY_CHANGE(Context context) {
		if (mConnectionWatchingReceiver == null) {
			mConnectionWatchingReceiver = new ConnectionWatchingReceiver();
	        IntentFilter i = new IntentFilter();
			i.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			Log.i(TAG,"Now watching android.net.conn.CONNECTIVITY_CHANGE");
			// Registered on the application context so the watcher outlives the context of this
			// single broadcast.
			context.getApplicationContext().registerReceiver(mConnectionWatchingReceiver, i);
		}
	}
	private void unregister_CONNECTIVITY_CHANGE(Context context) {
        if (mConnectionWatchingReceiver != null) {
        	context.getApplicationContext().unregisterReceiver(mConnectionWatchingReceiver);
	        mConnectionWatchingReceiver=null;
    		Log.i(TAG,"No longer watching android.net.conn.CONNECTIVITY_CHANGE");
        }
	}
	/**
	 * An inner class, so it can clear the outer instance's watcher field and unregister itself.
	 */
	public class ConnectionWatchingReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			Log.i(TAG,"android.net.conn.CONNECTIVITY_CHANGE received");
			// getActiveNetworkInfo is null when there is no active network. Only an available
			// network restarts the check.
			if (activeNetInfo != null) {
				if (activeNetInfo.isAvailable()) {
					// Unregisters before starting the task, so later connectivity changes do not
					// start more tasks.
					unregister_CONNECTIVITY_CHANGE(context);
					if (!is_updating) {
						new UpdateTask().execute(context);
					}
				}
			}
		}
	}

	/**
	 * Takes the Context in and returns it. onPostExecute only uses the result as the point to
	 * clear is_updating.
	 */
	private class UpdateTask extends AsyncTask<Context,Void, Context> {
		@Override
        protected void onPreExecute() {
			// Runs on the main thread before doInBackground, so a second onReceive already sees
			// the flag.
			is_updating = true;
		}
        @Override
        protected void onPostExecute(Context ctx) {
        	is_updating = false;
        }
    	@Override
		protected Context doInBackground(Context... params) {
	    	List<TwitterApiWrapper.Tweet> newReplies = new ArrayList<TwitterApiWrapper.Tweet>(4);
	    	List<TwitterApiWrapper.DirectMessage> newDirectMessages = new ArrayList<TwitterApiWrapper.DirectMessage>(4);
	    	List<TwitterApiWrapper.Tweet> newTweets = new ArrayList<TwitterApiWrapper.Tweet>(4);
	    	SQLiteDatabase db = TwitterApiPlus.getDB(params[0]);
	    	
	    	int ratelimit;
    		prefs = new GalvibexPreferences(params[0]);
    		TwitterApiPlus api = new TwitterApiPlus(params[0],prefs.getMaxTweets());
    		Format formatter = new SimpleDateFormat("hh:mm a");
			Log.i(TAG,formatter.format(System.currentTimeMillis()) + " Background Check started");
	    	// The rate-limit call also serves as the network check. If it fails, no fetch happens
	    	// and the task waits for the connectivity watcher to restart it.
	    	try {
	    		ratelimit = api.getTwitterApi().getRateLimitStatusUncaught();
			} catch (Exception e) {
	    		try {
		    		register_CONNECTIVITY_CHANGE(params[0]);
		 			Log.i(TAG,"::run Exception while pinging network. We'll wait 8seconds and try it again: " + e.toString());
		 			return params[0];	    		
				} catch (Exception e1) {
					e1.printStackTrace();
					Log.i(TAG,"::run >> Update Receiver failed " + e1.toString());
					return params[0];
				}
			}
    		
	    	// Here the main part of this Task begins
			try {
				newReplies.clear();
				newDirectMessages.clear();
				newTweets.clear();
				
				// With 10 or fewer calls left, all fetching is skipped, but the cleanup below
				// still runs.
				if (ratelimit <= 10) {
					Log.i(TAG,"::run Twitter Rate Limit reached!!!!: " + ratelimit);
				} else {
					Log.i(TAG,"::run check for R" + prefs.isEnableReplyNotification()
									 + " T" + prefs.isEnableTweetNotification()
									 + " D" + prefs.isEnableDMNotification());
					
					// Each fetch has its own try, so a failure leaves only that list empty and the
					// other fetches still run.
					try {
						newReplies = api.updateAllMentions(true); 
						Log.i(TAG,"::run update mentions: " + newReplies.size());
					} catch (Exception e) {
						Log.i(TAG,"::run update mentions failed "+e.toString());
					}
					
					try {
						newTweets = api.updateAllMessages(true); 
						Log.i(TAG,"::run update Tweets: " + newTweets.size());
					} catch (Exception e) {
						Log.i(TAG,"::run update Tweets failed "+e.toString());
					}
					
					GregorianCalendar curTime = new GregorianCalendar();
					// If the stored check time is later than the device clock, it is replaced by
					// the server timestamp, but only when one has been recorded (above zero).
					if (prefs.getLastDirectMessageCheck(db) > curTime.getTimeInMillis()) {
						// Saved Last Update time is in future. Resetting to now
						Log.i(TAG,"Last Update Check in the future. Timezone changed? Resetting to present");
						if (TwitterApiWrapper.server_time_stamp>0) {
							prefs.setLastDirectMessageCheck(db,TwitterApiWrapper.server_time_stamp);
						}
					}
					
					try {
						// The server timestamp is saved only after a successful fetch, so a
						// failure leaves the since-point unchanged for the next run.
						newDirectMessages = api.UpdateAllDirectMessages(prefs.getLastDirectMessageCheck(db));
						if (TwitterApiWrapper.server_time_stamp>0) {
							prefs.setLastDirectMessageCheck(db,TwitterApiWrapper.server_time_stamp);
						}
						Log.i(TAG,"::dm check finished");
					} catch (Exception e) {
						Log.i(TAG,"::run Update DM failed "+e.toString());
					}

					// Lists for disabled types are emptied here, so they add nothing to the
					// counts, the broadcasts or the last-tweet summary.
					if (!prefs.isEnableTweetNotification())   {newTweets.clear();}
					if (!prefs.isEnableReplyNotification())   {newReplies.clear();}
					if (!prefs.isEnableDMNotification())      {newDirectMessages.clear();}

					prefs.addTweetsCount(params[0],newTweets.size());
					prefs.addMentionsCount(params[0],newReplies.size());
					prefs.addDirectCount(params[0],newDirectMessages.size());
					if (newDirectMessages.size()>0) {notifyGalvibexUpdates(params[0],newDirectMessages);}
					if (newTweets.size()>0)         {notifyGalvibexUpdates(params[0],"tweets",newTweets);}
					if (newReplies.size()>0)        {notifyGalvibexUpdates(params[0],"replies",newReplies);}

					// The summary takes a direct message first, then a reply, then a tweet, each
					// from the last element of its list. For example, with 3 direct messages,
					// index 2 is used and its screen name is joined to the text with no separator.
					if (newDirectMessages.size()>0) {
						GalvibexActivity.setIpc_user_id( newDirectMessages.get(newDirectMessages.size()-1).sender_id);
						prefs.setLastTweet(params[0],
								     newDirectMessages.get(newDirectMessages.size()-1).user_screenname
										+ newDirectMessages.get(newDirectMessages.size()-1).getText() );
					} else {
						if (newReplies.size()>0)   {
							prefs.setLastTweet(params[0],
								     	newReplies.get(newReplies.size()-1).user_screenname
									    + newReplies.get(newReplies.size()-1).text);
						} else {
							if (newTweets.size()>0) {prefs.setLastTweet(params[0],
								     	newTweets.get(newTweets.size()-1).user_screenname
									    + newTweets.get(newTweets.size()-1).text);} 
						}
					}
					// The general refresh broadcast is sent after every check that passed the rate
					// limit, even when nothing new arrived.
					notifyGalvibexUpdates(params[0]);
				}
				
		    	// Cleared before cleanup so a new broadcast can start another update while the
		    	// cleanup and outbox still run.
		    	is_updating = false;

		    	if (!is_cleaning) {
		    		is_cleaning = true;
		    		GregorianCalendar curTime = new GregorianCalendar();
		    		// This condition covers only the try block that follows. The outbox step below
		    		// runs whatever the result.
		    		if (curTime.getTimeInMillis() - 60 > prefs.getLastCleanupCheck(db) )
					try {
						try {
			    			api.cleanupdb();
						} catch (Exception e) {
							Log.i(TAG,"::run cleanupdb failed: " + e.toString());
						}
						try {
							// The cleanup time is saved even if cleanupdb threw, because that call
							// has its own try.
							prefs.setLastCleanupCheck(db,curTime.getTimeInMillis());
						} catch (Exception e) {
							Log.i(TAG,"::run saving prefs failed: " + e.toString());
						}
					} catch (Exception e) {
						Log.i(TAG," DB Cleanup failed: " + e.toString());
					}
		    		
					// The outbox is processed only when the customization flag is enabled.
					if (GalvibexCustomization.ENABLE_OUTBOX) try {
				    	api.process_outbox(params[0]);
					} catch (Exception e) {
						e.printStackTrace();
					}
		    		is_cleaning = false;
		    	}
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(TAG,"::run >> Update Receiver failed " + e.toString());
			}
			return params[0]; 
    	}
    }

	/**
	 * Sends two broadcasts with no extras: a general one and one for the timeline.
	 */
	public void notifyGalvibexUpdates(Context ctx) {
		try {
			Intent intent = new Intent("galvibex.broadcast");
			//add extra parameters if you like.
			ctx.sendBroadcast(intent);
			
			Intent intent2 = new Intent("galvibex.broadcast.timeline");
			//add extra parameters if you like.
			ctx.sendBroadcast(intent2);
		} catch (Exception e) {e.printStackTrace();	}
	}
	
	public void notifyGalvibexUpdates(Context ctx, List<TwitterApiWrapper.DirectMessage> tweets) {
		// Copies the message ids in list order into the long array sent as the "ids" extra.
		long[] ids = new long[tweets.size()];
		for(int i = 0; i < tweets.size(); i++) {
			ids[i] = tweets.get(i).getId();
		}

		Intent intent = new Intent("galvibex.directs");
		intent.putExtra("ids", ids);
		ctx.sendBroadcast(intent);
	}
	
	public void notifyGalvibexUpdates(Context ctx, String what, List<TwitterApiWrapper.Tweet> tweets) {
		long[] ids = new long[tweets.size()];
		for(int i = 0; i < tweets.size(); i++) {
			ids[i] = tweets.get(i).id;
		}

		// The action is the prefix plus the given word, so "tweets" becomes "galvibex.tweets".
		Intent intent = new Intent("galvibex."+what);
		intent.putExtra("ids", ids);
		ctx.sendBroadcast(intent);
	}

}
