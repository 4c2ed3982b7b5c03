/*
 * Starts a background Twitter refresh when a broadcast carries either of two update extras, but
 * only if no refresh is already marked as running. The task first asks the API for the remaining
 * rate limit, which also tests the network. If that call fails, it registers a connectivity
 * watcher that unregisters itself and starts a new task once a network is available. Otherwise it
 * fetches mentions, tweets and direct messages, drops the kinds whose notifications are off, adds
 * the counts to preferences and broadcasts the new ids to the app's own package. It then sometimes
 * purges the database and always tries the outbox. The static flags and the static watcher field
 * are shared by every receiver instance and keep these runs from overlapping.
 */
package com.galvibex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.galvibex.UberSocialActivity;
import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.misc.TwitterApiWrapper;
import com.galvibex.misc.TwitterApiWrapper.DirectMessage;
import com.galvibex.misc.TwitterApiWrapper.Tweet;
import com.galvibex.helper.UberSocialPreferences;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class UpdateReceiver extends BroadcastReceiver {

    final String TAG = "Galvibex::UpdateReceiver";

    /**
     * Set by onPreExecute on the main thread and cleared by onPostExecute, so onReceive and the
     * connectivity watcher start no second task while one is marked running.
     */
    private static boolean is_updating = false;
    /**
     * Guards the cleanup and outbox section so that only one task runs it at a time, even after
     * is_updating has been cleared.
     */
    private static boolean is_cleaning = false;
    TwitterAccount account;
    /**
     * Rewritten by each task in doInBackground, so it holds the preferences of the latest run.
     */
    public UberSocialPreferences prefs;
    /**
     * Static so every receiver instance sees the same watcher. Non-null exactly while a
     * registered watcher is active.
     */
    private static UpdateReceiver.ConnectionWatchingReceiver mConnectionWatchingReceiver;

    /**
     * Read as boolean extras in onReceive; the refresh starts only when either one is true.
     */
    final String SAMSUNG_SnsUpdateMessageType_TWITTER = "com.sec.android.app.sns.action.UPDATE_MESSAGE_TWITTER";
    final String SAMSUNG_SnsUpdateActivityType_TWITTER = "com.sec.android.app.sns.action.UPDATE_ACTIVITY_TWITTER";

    public UpdateReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "::onReceive Update via BroadCast");
        Boolean doupdate;
        if (false == is_updating) {//check if already running
            // A fresh trigger makes any pending connectivity watcher redundant, so it is dropped
            // before deciding whether to update.
            unregister_CONNECTIVITY_CHANGE(context);//no need to listen anymore since we have already a trigger when network is back

            //SAMSUNG Update Twitter request
            doupdate = intent.getBooleanExtra(SAMSUNG_SnsUpdateActivityType_TWITTER, false)
                    || intent.getBooleanExtra(SAMSUNG_SnsUpdateMessageType_TWITTER, false);
            if (doupdate) {
                new UpdateTask().execute(context);
            } else
                Log.i(TAG, "::onReceive Update not for Twitter");

        }
    }


    /**
     * Non-static so it can write the outer prefs field and call the enclosing receiver's register
     * and notify methods.
     */
    private class UpdateTask extends AsyncTask<Context, Void, Context> {

        // compared against millisecond timestamps
        private static final int LOW_PRIORITY_TASKS_DELAY = 60;

        /**
         * With 10 or fewer calls left, all fetching is skipped but cleanup and the outbox still
         * run; with 11 the fetches go ahead.
         */
        private static final int TWITTER_RATE_LIMIT_THRESHOLD = 10;

        protected Context doInBackground(Context... ctx) {
            //vars
            List<Tweet> newtweets;
            List<Tweet> newreplies;
            List<DirectMessage> newdms;

            // Start with empty lists so the size checks below work even when a fetch throws and
            // its variable keeps the empty list.
            newreplies = new ArrayList<Tweet>(4);
            newdms = new ArrayList<DirectMessage>(4);
            newtweets = new ArrayList<Tweet>(4);

            SQLiteDatabase db = TwitterApiPlus.getDB(ctx[0]);
            prefs = new UberSocialPreferences(ctx[0]);
            TwitterApiPlus twitter = new TwitterApiPlus(ctx[0], prefs.getMaxTweets());
            // Used only to timestamp the log line.
            Format formatter = new SimpleDateFormat("hh:mm a");
            Log.i(TAG, formatter.format(System.currentTimeMillis()) + " Background Check started");

            try {  //catch exceptions
                //pings the server. if it fails it will throw an exception
                //others than pinging the server we can retrieve API rate limiting infos
                int ratelimitRemaining;
                try {
                    ratelimitRemaining = twitter.getTwitterApi().getRateLimitStatusUncaught();
                } catch (Exception ex) {
                    // network not reachable: wait for connectivity to come back
                    register_CONNECTIVITY_CHANGE(ctx[0]);
                    Log.i(TAG, "::run Exception while pinging network. We'll wait 8seconds and try it again: " + ex.toString());
                    // Returning here skips cleanup and the outbox; onPostExecute still clears
                    // is_updating.
                    return ctx[0];
                }

                newreplies.clear();
                newdms.clear();
                newtweets.clear();

                //check if Twitter rate limited us
                if (ratelimitRemaining <= TWITTER_RATE_LIMIT_THRESHOLD) {
                    Log.i(TAG, "::run Twitter Rate Limit reached!!!!: " + ratelimitRemaining);
                } else {//no rate limiting activated

                    Log.i(TAG, "::run check for R" + prefs.isEnableReplyNotification() + " T" + prefs.isEnableTweetNotification() + " D" + prefs.isEnableDMNotification());

                    try {
                        // Each fetch has its own try so that a failed mentions fetch does not stop
                        // the tweets or direct message fetches.
                        newreplies = twitter.updateAllMentions(true, prefs.isEnableTwitlongerAutoExpand());
                        Log.i(TAG, "::run update mentions: " + newreplies.size());
                    } catch (Exception ex) {
                        Log.i(TAG, "::run update mentions failed " + ex.toString());
                    }

                    try {
                        newtweets = twitter.updateAllMessages(true, prefs.isEnableTwitlongerAutoExpand());//retrive Tweets only
                        Log.i(TAG, "::run update Tweets: " + newtweets.size());
                    } catch (Exception ex) {
                        Log.i(TAG, "::run update Tweets failed " + ex.toString());
                    }


                    //verify that time is == or > than last timestamp.
                    GregorianCalendar now = new GregorianCalendar();
                    // A stored check time later than the device clock is replaced with the server
                    // time, but only when a server time is known (above 0); otherwise it stays as
                    // it is.
                    if (prefs.getLastDirectMessageCheck(db) > now.getTimeInMillis()) {
                        Log.i(TAG, "Last Update Check in the future. Timezone changed? Resetting to present");
						if (TwitterApiWrapper.server_time_stamp > 0) {
							prefs.setLastDirectMessageCheck(db, TwitterApiWrapper.server_time_stamp);
						}
                    }

                    try {
                        // Messages are fetched since the stored check time, and that time is moved
                        // forward only after a fetch that did not throw.
                        newdms = twitter.UpdateAllDirectMessages(prefs.getLastDirectMessageCheck(db));
						if (TwitterApiWrapper.server_time_stamp > 0) {
							prefs.setLastDirectMessageCheck(db, TwitterApiWrapper.server_time_stamp);
						}
                        Log.i(TAG, "::dm check finished");

                    } catch (Exception ex) {
                        Log.i(TAG, "::run Update DM failed " + ex.toString());
                    }

                    // Filtering happens after fetching, so disabled kinds are still requested but
                    // are not counted or broadcast.
                    if (prefs.isEnableTweetNotification() == false) newtweets.clear();
                    if (prefs.isEnableReplyNotification() == false) newreplies.clear();
                    if (prefs.isEnableDMNotification() == false) newdms.clear();
                    prefs.addTweetsCount(ctx[0], newtweets.size());
                    prefs.addMentionsCount(ctx[0], newreplies.size());
                    prefs.addDirectCount(ctx[0], newdms.size());
                    //broadcast updates to galvibex if any
                    if (newdms.size() > 0) notifyGalvibexUpdates(ctx[0], newdms);
                    if (newtweets.size() > 0) notifyGalvibexUpdates(ctx[0], "tweets", newtweets);
                    if (newreplies.size() > 0) notifyGalvibexUpdates(ctx[0], "replies", newreplies);

                    //update prefs for latest entries
                    if (newdms.size() > 0) {
                        UberSocialActivity.setIpc_user_id(newdms.get(newdms.size() - 1).sender_id);
                        prefs.setLastTweet(ctx[0], newdms.get(newdms.size() - 1).user_screenname + newdms.get(newdms.size() - 1).getText());
                    } else if (newreplies.size() > 0)
                        prefs.setLastTweet(ctx[0], newreplies.get(newreplies.size() - 1).user_screenname + newreplies.get(newreplies.size() - 1).text);
                    else if (newtweets.size() > 0)
                        prefs.setLastTweet(ctx[0], newtweets.get(newtweets.size() - 1).user_screenname + newtweets.get(newtweets.size() - 1).text);

                    // Sent on every pass that is not rate limited, even when nothing new arrived.
                    notifyGalvibexUpdates(ctx[0]);//notify generic updates found

                }//rate limiter check

                // Cleared here so that a new trigger can start a refresh while this task carries
                // on with cleanup.
                is_updating = false;

                // another task is already cleaning up: skip cleanup and outbox
                if (is_cleaning) {
                    return ctx[0];
                }
                is_cleaning = true;

                //run DB purge only when the last cleanup check is older than LOW_PRIORITY_TASKS_DELAY
                GregorianCalendar now = new GregorianCalendar();
                // Purge when the current time minus 60 is later than the last cleanup stamp; for
                // example, with a stamp of 1000 and a current time of 1061, 1001 > 1000 and the
                // purge runs.
                if (now.getTimeInMillis() - LOW_PRIORITY_TASKS_DELAY > prefs.getLastCleanupCheck(db)) {
                    try {
						// The nested try blocks let the cleanup timestamp be saved even when
						// cleanupdb throws.
						try {//db tables cleanup... we need to reach the same number of tweets as set in preferences
							twitter.cleanupdb(prefs.getMaxTweets());
						} catch (Exception ex) {
							Log.i(TAG, "::run cleanupdb failed: " + ex.toString());
						}

						try {
							//mark timestamp in prefs
							prefs.setLastCleanupCheck(db, now.getTimeInMillis());
						} catch (Exception ex) {
							Log.i(TAG, "::run saving prefs failed: " + ex.toString());
						}
                    }
                    catch (Exception ex) {
                        Log.i(TAG, " DB Cleanup failed: " + ex.toString());
                    }
                }

                // The outbox is processed on every pass that reaches here, whether or not the
                // purge ran.
                try {
                    //process Outbox post requests
                    twitter.process_outbox(ctx[0]);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Cleared so the next task can take the cleanup section.
                is_cleaning = false;
            } catch (Exception ex) { //we catch the exceptions to prevent potential crashes on background processes
                ex.printStackTrace();
                Log.i(TAG, "::run >> Update Receiver failed " + ex.toString());
            }
            return ctx[0];
        }

        protected void onPreExecute() {
            is_updating = true;
        }

        protected void onPostExecute(Context ctx) {
            is_updating = false;

        }
    }//Update()


    /**
     * Registers only once, while the field is null. It uses the application context because the
     * context passed to a manifest receiver cannot register receivers.
     */
    private void register_CONNECTIVITY_CHANGE(Context ctx) {
        if (mConnectionWatchingReceiver == null) {
            mConnectionWatchingReceiver = new UpdateReceiver.ConnectionWatchingReceiver();
            IntentFilter intent = new IntentFilter();
            intent.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            Log.i(TAG, "Now watching " + ConnectivityManager.CONNECTIVITY_ACTION);
            ctx.getApplicationContext().registerReceiver(mConnectionWatchingReceiver, intent);
        }
    }

    /**
     * The null check makes repeated calls harmless. Clearing the field lets a later network
     * failure register a new watcher.
     */
    private void unregister_CONNECTIVITY_CHANGE(Context ctx) {
        if (mConnectionWatchingReceiver != null) {
            ctx.getApplicationContext().unregisterReceiver(mConnectionWatchingReceiver);
            mConnectionWatchingReceiver = null;
            Log.i(TAG, "No longer watching " + ConnectivityManager.CONNECTIVITY_ACTION);
        }
    }

    /**
     * Inner class so it can reach the watcher field and the enclosing instance's unregister method.
     */
    public class ConnectionWatchingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            Log.i(TAG, ConnectivityManager.CONNECTIVITY_ACTION + " received");
            // Acts only when an active network is available; it unregisters first, so later
            // connectivity broadcasts start nothing more.
            if (networkInfo != null && networkInfo.isAvailable()) {
                unregister_CONNECTIVITY_CHANGE(context);//no need to listen anymore since we have already a trigger when network is back
                //if net is back we trigger update
                if (UpdateReceiver.is_updating == false) {
                    // The task belongs to this watcher's enclosing UpdateReceiver instance.
                    new UpdateTask().execute(context);
                }
            }
        }
    }

    /**
     * Sends two generic actions, each limited to this app's package; any exception is printed and
     * not rethrown.
     */
    public void notifyGalvibexUpdates(Context ctx) {
        Intent intent = null;
        try {
            intent = new Intent("galvibex.broadcast");
            intent.setPackage(ctx.getPackageName());
            ctx.sendBroadcast(intent);
            intent = new Intent("galvibex.broadcast.timeline");
            intent.setPackage(ctx.getPackageName());
            ctx.sendBroadcast(intent);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void notifyGalvibexUpdates(Context ctx, List<DirectMessage> newdm) {
        long x[] = new long[newdm.size()];
        // The message ids are sent as a long array under the extra "ids"; callers here call this
        // only with a non-empty list.
        for (int i = 0; i < newdm.size(); i++) x[i] = newdm.get(i).getId();
        Intent intent = new Intent("galvibex.directs");
        intent.setPackage(ctx.getPackageName());
        intent.putExtra("ids", x);
        ctx.sendBroadcast(intent);
    }


    public void notifyGalvibexUpdates(Context ctx, String what, List<Tweet> newtweet) {
        long x[] = new long[newtweet.size()];
        // Tweet ids are read from the id field and sent under the same "ids" extra as direct
        // messages.
        for (int i = 0; i < newtweet.size(); i++) x[i] = newtweet.get(i).id;
        // The action is built from what, so "replies" gives "galvibex.replies".
        Intent intent = new Intent("galvibex." + what);
        intent.setPackage(ctx.getPackageName());
        intent.putExtra("ids", x);
        ctx.sendBroadcast(intent);

    }

}
