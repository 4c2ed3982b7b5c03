/*
 * Keeps one live user stream per account and passes each stream event on to the remote listeners
 * that clients register. It also posts notifications according to the user's preferences. Clients
 * bind through StreamingServiceConnector, receive the IStreamingService stub and call
 * startStreaming, stopStreaming and addListener on it. Broadcast receivers registered in onCreate
 * react to three events: connectivity changes connect streams on wifi and disconnect them
 * otherwise, account refreshes drop streams whose account is gone, and shutdown broadcasts
 * disconnect everything. The stream map and listener set are static and shared across threads, and
 * every access to the map locks on the map itself.
 */
package com.galvibex.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.galvibex.R;
import com.galvibex.GalvibexClient;
import com.galvibex.UberSocialApplication;
import com.galvibex.activity.UberSocialAccount;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.helper.NotificationHelper;
import com.galvibex.helper.NotificationHelper.NOTIFICATION_TYPE;
import com.galvibex.helper.STLogger;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.model.twitter.CommunicationEntity;
import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.model.twitter.User;
import com.galvibex.net.api.CrashlyticsLogging;
import com.galvibex.net.api.twitter.streaming.SimpleTwitterStreamListener;
import com.galvibex.net.api.twitter.streaming.TwitterStream;
import com.galvibex.net.api.twitter.streaming.UserStream;
import com.galvibex.net.api.twitter.streaming.UserStreamEvent;
import com.galvibex.net.oauth.Keys;
import com.galvibex.ui.StringUrlSpan;
import com.solronex.helper.UCLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The stream map and the listener set are static, so streams live on across service instances
 * until onDestroy disconnects them and clears the map.
 */
public class StreamingService extends Service {
    /**
     * Receiving this action disconnects every stream but leaves each one in the map, so a later
     * wifi change or startStreaming can reconnect it.
     */
    public static final String STREAMING_ACTION = "com.solronex.STREAMING_ACTION";
    /**
     * Receiving this action only takes the service out of the foreground and drops its
     * notification; the streams keep running.
     */
    public static final String STOP_BG_STREAMING_ACTION = "com.solronex.STOP_BG_STREAMING_ACTION";

    private static final String TAG = "StreamingService";

    /**
     * Keyed by account id. HashMap is not thread-safe, and binder threads, receivers and stream
     * callbacks all touch it, so every read and write synchronizes on this object.
     */
    protected static Map<Integer, UserStream> streamsByAccount = new HashMap<Integer, UserStream>();
    /**
     * Singleton that supplies the account list for checkActiveStreams and the current account id
     * put into the foreground notification's intent.
     */
    protected TwitterApiPlus twitterApi = TwitterApiPlus.getInstance();
    /**
     * A copy-on-write set lets the callbacks below iterate without locking while addListener and
     * removeListener run on binder threads; registering an equal listener twice keeps only one
     * entry.
     */
    private static CopyOnWriteArraySet<ITwitterStreamListener> mStreamListeners = new CopyOnWriteArraySet<ITwitterStreamListener>();
    /**
     * Stays null until onCreate, and every receiver and stream callback reads the preferences
     * through it.
     */
    private UberSocialPreferences prefs;
    /**
     * Created in onCreate and cancelled and purged in onDestroy.
     */
    private Timer mBgTimer;

    private static final int TW_ID = 8240;
    private static final int DM_ID = TW_ID + 1;

    /**
     * Runs on the account-refresh broadcast and reconciles the stream map against the current
     * account list.
     */
    private BroadcastReceiver updateAccountsBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            runCheckActiveStreams(StreamingService.this);

        }
    };

    /**
     * Passing true to stopForeground also removes the ongoing notification shown by
     * StartForground.
     */
    private BroadcastReceiver stopBgServiceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            StreamingService.this.stopForeground(true);
        }
    };

    /**
     * Registered for connectivity broadcasts so that streams follow the wifi state instead of
     * being started and stopped by clients alone.
     */
    private class ConnectionChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            UCLogger.d(TAG, "Connection state changed!");

            // Once streaming is retired, connectivity changes are ignored completely, so no stream
            // is connected or disconnected here.
            if (getPrefs(StreamingService.this).isStreamingRetired()) {
                UCLogger.d(TAG, "streaming retired, connectivity for streaming service doesn't matter");
                return;
            }

            // With wifi streaming turned off, the streams are left exactly as they are.
            if (!getPrefs(StreamingService.this).useStreamingOnWifi()) {
                UCLogger.d(TAG, "not using streaming, nothing to do");
                return;
            }

            // A mobile network and no active network at all both count as not wifi, so losing the
            // connection entirely also takes this disconnect branch.
            if (!checkWifiConnection(StreamingService.this)) {
                UCLogger.i(TAG, "Service detected connection change to mobile or other");

                //We need to stop all streams
                synchronized (streamsByAccount) {
                    // The streams are disconnected but kept in the map, so the wifi branch can
                    // reconnect the same objects later.
                    for (UserStream us : streamsByAccount.values()) {
                        us.disconnect();
                    }
                }

            } else {
                UCLogger.i(TAG, "Service detected connection change to WIFI");

                synchronized (streamsByAccount) {
                    // Reconnects every stream in the map, including those that stopStreaming only
                    // disconnected, because that method keeps them in the map.
                    for (UserStream us : streamsByAccount.values()) {
                        us.connect();
                    }
                }
            }

        }
    }

    /**
     * Held in a field so that the same object is registered in onCreate and unregistered in
     * onDestroy.
     */
    private ConnectionChangedReceiver connectionReceiver = new ConnectionChangedReceiver();

    /**
     * Puts the service in the foreground so it keeps streaming in the background. onStartCommand
     * calls it only when background streaming is enabled and streaming is not retired.
     */
    private void StartForground() {
        NotificationCompat.Builder builder;

        // On Android O and later a notification builder needs a channel id; older platforms use
        // the builder without one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this, ANDROID_CHANNEL_ID);
        } else {
            builder = new NotificationCompat.Builder(this);
        }

        // Tapping the notification opens the main client on the timeline tab for the current
        // account. PendingIntent matching compares intent data but ignores extras, so the
        // elapsedRealtime data URI makes each intent distinct and keeps a stale PendingIntent with
        // old extras from being reused under request code 0.
        builder.setOngoing(false)
            .setContentTitle(getApplicationContext().getString(R.string.galvibex_service_label))
            .setContentText(getApplicationContext().getString(R.string.pref_streaming_bg_streaming))
            .setSmallIcon(android.R.color.transparent)
            .setLargeIcon(BitmapFactory.decodeResource(getApplication().getResources(), R.drawable.appicon_ut))
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentIntent(
                PendingIntent.getActivity(
                    getApplicationContext(),
                    0,
                    new Intent(getApplicationContext(), GalvibexClient.class)
                        .putExtra("TabName", "TAB_TIMELINE")
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("galvibex.timestamp", System.currentTimeMillis())
                        .putExtra("galvibex.account_user_id", twitterApi.getAccount())
                        .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())),
                    PendingIntent.FLAG_MUTABLE
                )
            ).build();

        // The fixed id 101 ties this notification to the service, so stopForeground(true) later
        // removes the same notification.
        startForeground(101, builder.build());
    }

    /**
     * These static accessors let the inner receivers and the listener reach instance state through
     * an explicit service reference.
     */
    static UberSocialPreferences getPrefs(StreamingService ss) {
        return ss.prefs;
    }

    static CopyOnWriteArraySet getStreamListeners() {
        return mStreamListeners;
    }

    static boolean checkWifiConnection(StreamingService streamingService) {
        return streamingService.isConnectionWifi();
    }

    static void runCheckActiveStreams(StreamingService streamingService) {
        streamingService.checkActiveStreams();
    }

    /**
     * Every bind intent gets the same AIDL stub, whatever its action or extras.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;

    }

    /**
     * Only removes streams and never starts any. For example, if the map holds streams for
     * accounts 1 and 2 and getAccounts returns 2 and 3, stream 1 is disconnected and removed,
     * stream 2 stays, and account 3 gets no stream until startStreaming is called for it.
     */
    private void checkActiveStreams() {

        //get List of streaming accounts
        Collection<UserStream> currentStreams;
        synchronized (streamsByAccount) {
            currentStreams = StreamingService.streamsByAccount.values();
        }


        //Stream list of streams to be removed
        List<TwitterAccount> streamsToRemove = new ArrayList<TwitterAccount>();
        //kill stream that don't match the the accounts

        ArrayList<TwitterAccount> accounts = twitterApi.getAccounts();
        // When getAccounts returns null or an empty list, this id list stays empty, so every
        // existing stream is removed below.
        List<Integer> herIDs = new ArrayList<Integer>();
        if (accounts != null && !accounts.isEmpty()) {
            for (TwitterAccount acc : accounts) {
                herIDs.add(acc.getAccountId());
            }
        }

        synchronized (streamsByAccount) {
            if (currentStreams != null && !currentStreams.isEmpty()) {
                for (UserStream us : currentStreams) {
                    if (!herIDs.contains(us.getAccount().getAccountId()))
                        streamsToRemove.add(us.getAccount());
                }
            }
        }
        // Removal runs after the loop above has finished collecting, because
        // stopStreamingWithoutChecks deletes entries from the map and doing so while iterating its
        // values view would throw ConcurrentModificationException.
        if (!streamsToRemove.isEmpty()) {
            for (TwitterAccount acc : streamsToRemove) {
                stopStreamingWithoutChecks(acc);

            }
        }
    }

    /**
     * Looks only at the type of the active network. When there is no active network,
     * getActiveNetworkInfo returns null and the result is false.
     */
    private boolean isConnectionWifi() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nInfo = cm.getActiveNetworkInfo();

        return nInfo != null && nInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Hands out the service instance itself rather than the AIDL interface that onBind returns.
     */
    public class StreamingServiceBinder extends Binder {
        public StreamingService getService() {
            return StreamingService.this;
        }
    }


    /**
     * Connects at once on wifi. On any other network the stream stays in the map unconnected until
     * ConnectionChangedReceiver sees wifi and calls connect.
     */
    private void scheduleStreamStartup(final UserStream stream) {

        if (stream.isStreamConnected()) {
            UCLogger.d(TAG, "stream already connected, no need to start again");
            return;
        }

        if (isConnectionWifi()) {
            UCLogger.d(TAG, "Starting stream");
            stream.connect();
        } else {
            UCLogger.w(TAG, "Stream will be started as soon as wifi connection will be available.");
        }
    }

    /**
     * Each AIDL method delegates to the public method of the same name; these calls arrive on
     * binder threads, which is why the map access behind them locks.
     */
    private final IStreamingService.Stub mBinder = new IStreamingService.Stub() {
        @Override
        public void addListener(ITwitterStreamListener listener) throws RemoteException {
            StreamingService.this.addListener(listener);
        }

        @Override
        public boolean isStreamingActive(TwitterAccount account) throws RemoteException {
            return StreamingService.this.isStreamingActive(account);
        }

        @Override
        public void removeListener(ITwitterStreamListener listener) throws RemoteException {
            StreamingService.this.removeListener(listener);
        }

        @Override
        public void startStreaming(TwitterAccount twitterAccount) throws RemoteException {
            StreamingService.this.startStreaming(twitterAccount);
        }

        @Override
        public void stopStreaming(TwitterAccount twitterAccount) throws RemoteException {
            StreamingService.this.stopStreaming(twitterAccount);
        }


    };

    /**
     * The listener gets every stream callback that defaultListener relays, for all accounts, until
     * it is removed.
     */
    public void addListener(ITwitterStreamListener listener) {
        mStreamListeners.add(listener);
        UCLogger.d(TAG, "Added listener");
    }

    /**
     * Returns true only when a stream exists and both connection flags are set. An account that
     * was never started, or whose stream was disconnected, gives false.
     */
    public boolean isStreamingActive(TwitterAccount twitterAccount) {
        synchronized (streamsByAccount) {
            UserStream stream = streamsByAccount.get(twitterAccount.getAccountId());
            if (stream != null) {
                if (stream.isStreamConnected() && stream.isActualConnectionEstablished()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        UCLogger.d(TAG, "Service created");

        // The preferences must exist before the receivers below are registered, because any of
        // them may fire as soon as registration is done and read prefs.
        prefs = new UberSocialPreferences(StreamingService.this);

        mBgTimer = new Timer();

        registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        registerReceiver(streamingActionReceiver, new IntentFilter(STREAMING_ACTION));
        registerReceiver(stopBgServiceReceiver, new IntentFilter(STOP_BG_STREAMING_ACTION));

        // Account refreshes trigger checkActiveStreams, so streams for removed accounts are shut
        // down.
        registerReceiver(updateAccountsBroadcastReceiver, new IntentFilter(UberSocialAccount.NEED_REFRESH_ACCOUNTS_BROADCAST));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters exactly the four receivers registered in onCreate.
        unregisterReceiver(connectionReceiver);

        unregisterReceiver(streamingActionReceiver);
        unregisterReceiver(updateAccountsBroadcastReceiver);
        unregisterReceiver(stopBgServiceReceiver);

        synchronized (streamsByAccount) {
            for (UserStream stream : streamsByAccount.values()) {
                stream.disconnect();
            }
            // After clearing, a later service instance starts with no streams, and clients must
            // call startStreaming again to get any.
            streamsByAccount.clear();
        }

        UCLogger.d(TAG, "Service destroyed");

        // The timer is cancelled and purged before the restart action is broadcast at the end of
        // teardown.
        mBgTimer.cancel();
        mBgTimer.purge();
        mBgTimer = null;

        Intent intent = new Intent("com.twidroyd.restartApps");
        sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When streaming is retired, the foreground state is left untouched. Otherwise the
        // background-streaming preference decides between the foreground notification and none.
        if (!prefs.isStreamingRetired()) {
            if (prefs.isBgStreamingEnabled()) {
                StartForground();
            } else {
                stopForeground(true);
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // runs again with an empty stream map.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // With background streaming enabled, removing the task broadcasts the restart action
        // instead of running the default handling.
        if (prefs.isBgStreamingEnabled()) {
            Intent intent = new Intent("com.twidroyd.restartApps");
            sendBroadcast(intent);
        } else {
            super.onTaskRemoved(rootIntent);
        }

    }

    @Override
    public boolean onUnbind(Intent intent) {
        UCLogger.d(TAG, "All clients was unbind. Good time to stop all streams?");
        // Service.onUnbind returns false by default, so onRebind is not called on later binds. The
        // streams keep running after the last client leaves.
        return super.onUnbind(intent);
    }

    public void removeListener(ITwitterStreamListener listener) {
        mStreamListeners.remove(listener);
        UCLogger.d(TAG, "Removed listener");
    }

    /**
     * Reuses the existing stream for the account id if there is one. A new stream is set to save
     * to the database, gets OAuth keys and sends its callbacks to defaultListener. Calling this
     * twice for a connected account changes nothing.
     */
    public void startStreaming(TwitterAccount twitterAccount) {
        UCLogger.d(TAG, "Starting straming for " + twitterAccount.getUsername());
        synchronized (streamsByAccount) {
            UserStream stream = streamsByAccount.get(twitterAccount.getAccountId());
            if (stream == null) {
                UCLogger.d(TAG, "No stream found, creating new one");

                stream = new UserStream(twitterAccount);

                stream.setSaveToDb(true);

                stream.setOauthKeys(new Keys(this));

                stream.setListener(defaultListener);

                streamsByAccount.put(twitterAccount.getAccountId(), stream);
            }

            // Also runs for an existing stream, so a stream that was only disconnected gets
            // reconnected here when wifi is up.
            scheduleStreamStartup(stream);
        }
    }

    /**
     * Does nothing while background streaming is enabled. Otherwise it disconnects the stream but
     * keeps it in the map, so a later wifi change or startStreaming reuses it.
     */
    public void stopStreaming(TwitterAccount twitterAccount) {
        if (prefs.isBgStreamingEnabled()) {
            UCLogger.d(TAG, "Bg streaming enabled, so no need to stop stream");
            return;
        }

        UCLogger.d(TAG, "Closing stream for " + twitterAccount.getUsername());

        synchronized (streamsByAccount) {
            UserStream stream = streamsByAccount.get(twitterAccount.getAccountId());
            if (stream != null) {
                stream.disconnect();
            } else {
                UCLogger.d(TAG, "No stream was found, so nothing to stop");
            }
        }
    }

    /**
     * Ignores the background-streaming preference and removes the stream from the map after
     * disconnecting it, so a later start builds a new stream.
     */
    public void stopStreamingWithoutChecks(TwitterAccount twitterAccount) {

        UCLogger.d(TAG, "Closing stream for " + twitterAccount.getUsername());

        synchronized (streamsByAccount) {
            UserStream stream = streamsByAccount.get(twitterAccount.getAccountId());
            if (stream != null) {
                stream.disconnect();
                streamsByAccount.remove(twitterAccount.getAccountId());
            } else {
                UCLogger.d(TAG, "No stream was found, so nothing to stop");
            }
        }
    }

    /**
     * Each callback first passes the event to every registered listener and then decides on a
     * notification. A RemoteException from any listener propagates out, which skips the remaining
     * listeners and the notification.
     */
    private ITwitterStreamListener defaultListener = new SimpleTwitterStreamListener() {

        @Override
        public void onDirectMessage(TwitterAccount account, DirectMessage directMessage) throws RemoteException {
            Log.d("===>STREMING", "onDirectMessage message: " + directMessage);
            STLogger.log(StreamingService.class.getSimpleName() + " onDirectMessage");

            //Notify all UI listeners
            for (ITwitterStreamListener listener : mStreamListeners) {
                listener.onDirectMessage(account, directMessage);
            }

            // This master switch for background notifications is checked before the switch for
            // each notification type.
            if (!getPrefs(StreamingService.this).isEnableBackgroundNotifications()) {
                return;
            }

            //show DM notification
            if (!getPrefs(StreamingService.this).isEnableDMNotification()) {
                //ignore if disabled
                return;
            }

            // Direct messages that this account sent itself raise no notification.
            if (directMessage.getSender_id() == account.getUser_id()) {
                return;
            }

            // In summary mode the fixed string resource id serves as the notification id, with the
            // running DM count, so new messages update one notification. In full mode the message
            // hashCode gives each message its own notification.
            if (!getPrefs(StreamingService.this).isEnableFullNotification()) {
                NotificationHelper.notify(R.string.info_new_directs, directMessage, NOTIFICATION_TYPE.DM, UberSocialPreferences.getDirectCount(getApplicationContext()), UberSocialApplication.getApp());
            } else {
                NotificationHelper.notify(directMessage.hashCode(), directMessage, NOTIFICATION_TYPE.DM, 0, UberSocialApplication.getApp());
            }
        }

        @Override
        public void onNewTweet(TwitterAccount account, Tweet tweet) throws RemoteException {
            //Notify all UI listeners
            for (ITwitterStreamListener listener : mStreamListeners) {
                listener.onNewTweet(account, tweet);
            }

            if (!getPrefs(StreamingService.this).isEnableBackgroundNotifications()) {
                return;
            }

            //Ignore own tweets
            if (tweet.sender_id == account.getUser_id() && (tweet.retweeted_username == null || tweet.user.equals(account.getUsername()))) {
                return;
            }

            // Second check for the account's own tweets, by author id. A tweet with a null user
            // passes this check.
            if (tweet.user != null && tweet.user.id == account.getUser_id()) {
                return;
            }

            // Mentions take priority. A mention with mention notifications enabled is notified
            // only as a mention and returns, so neither the tweet nor the retweet notification
            // below fires for it.
            if (getPrefs(StreamingService.this).isEnableMentionNotification() && tweet.isMention) {
                if (!getPrefs(StreamingService.this).isEnableFullNotification()) {
                    NotificationHelper.notify(R.string.info_new_mentions, tweet, NOTIFICATION_TYPE.MENTION, UberSocialPreferences.getMentionsCount(getApplicationContext()), UberSocialApplication.getApp());
                } else {
                    NotificationHelper.notify(tweet.hashCode(), tweet, NOTIFICATION_TYPE.MENTION, 0, UberSocialApplication.getApp());
                }
                return;
            } else if (getPrefs(StreamingService.this).isEnableTweetNotification()) {
                if (!getPrefs(StreamingService.this).isEnableFullNotification()) {
                    NotificationHelper.notify(R.string.info_new_tweets, tweet, NOTIFICATION_TYPE.TWEET, UberSocialPreferences.getTweetsCount(getApplicationContext()), UberSocialApplication.getApp());
                } else {
                    NotificationHelper.notify(tweet.hashCode(), tweet, NOTIFICATION_TYPE.TWEET, 0, UberSocialApplication.getApp());
                }
            }

            // This check does not depend on the tweet branch above, so a single tweet can raise
            // both a tweet and a retweet notification.
            if (getPrefs(StreamingService.this).isEnableRetweetNotification() && tweet.user_screenname.equals(account.getUsername())) {
                if (tweet.isRetweet()) {
                    NotificationHelper.notify(tweet.hashCode(), tweet, NOTIFICATION_TYPE.RETWEET, 0, UberSocialApplication.getApp());
                }
            }
        }

        // Listeners receive every event type, but only FAVORITE and FOLLOW events lead to a
        // notification.
        @Override
        public void onUserStreamEvent(TwitterAccount account, UserStreamEvent streamEvent) throws RemoteException {
            //Notify all UI listeners
            for (ITwitterStreamListener listener : mStreamListeners) {
                listener.onUserStreamEvent(account, streamEvent);
            }

            switch (streamEvent.getEventType()) {
                case FAVORITE:
                    // The favoriting user's screen name and name are written into the tweet's
                    // retweet fields after the listeners have already received the event, and the
                    // notification is built from those fields.
                    Tweet favoredTweet = (Tweet) streamEvent.getTargetObject();
                    //set retweet info
                    favoredTweet.retweeted_screenname = streamEvent.getSource().getScreenName();
                    favoredTweet.retweeted_username = streamEvent.getSource().getName();
                    // Favorites made by the account itself raise no notification.
                    if (streamEvent.getSource().id != account.getUser_id() && getPrefs(StreamingService.this).isEnableFavoriteNotification()) {
                        NotificationHelper.notify(favoredTweet.hashCode(), favoredTweet, NOTIFICATION_TYPE.FAVORITE, 0, UberSocialApplication.getApp());
                    }
                    break;
                case FOLLOW:
                    User followingUser = streamEvent.getSource();
                    if (account.getUser_id() != followingUser.getId() && getPrefs(StreamingService.this).isEnableFollowNotification()) {
                        // Wraps the follower in a CommunicationEntity with id -1, the current time
                        // and an empty span so NotificationHelper can take it like other entities;
                        // the follower's hashCode serves as the notification id.
                        CommunicationEntity commWrapper = new CommunicationEntity(-1l, System.currentTimeMillis(), new StringUrlSpan("", "")) {
                            @Override
                            protected String getUserAvatarForResolution(String url, String resolution) {
                                return super.getUserAvatarForResolution(url, resolution);
                            }
                        };
                        commWrapper.setUser_screenname(followingUser.getScreenName());
                        commWrapper.setUser_name(followingUser.getName());
                        commWrapper.setUser_avatar(followingUser.getProfileImageUrl());
                        NotificationHelper.notify(followingUser.hashCode(), commWrapper, NOTIFICATION_TYPE.FOLLOW, 0, UberSocialApplication.getApp());
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void streamingStarted(TwitterAccount account) throws RemoteException {
            // Null entries in the set are skipped; CopyOnWriteArraySet accepts null.
            for (ITwitterStreamListener listener : mStreamListeners) {
                if (listener != null) {
                    listener.streamingStarted(account);
                }
            }
        }

        @Override
        public void streamingStopped(TwitterAccount account) throws RemoteException {
            for (ITwitterStreamListener listener : mStreamListeners) {
                if (listener != null) {
                    listener.streamingStopped(account);
                }
            }
        }
    };

    /**
     * Registered for STREAMING_ACTION. It only disconnects, so the streams stay in the map for
     * later reconnection.
     */
    private BroadcastReceiver streamingActionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            UCLogger.w(TAG, "Stopping all streams, because received shutdown event");
            synchronized (streamsByAccount) {
                for (TwitterStream stream : streamsByAccount.values()) {
                    stream.disconnect();
                }
            }
        }
    };

    /**
     * Channel id passed to the notification builder on Android O and later.
     */
    private static final String ANDROID_CHANNEL_ID = "Ubersocial";

    /**
     * Client-side helper for binding. It uses the application context, so the binding is not tied
     * to any activity's lifetime. Without a listener, connection changes are only recorded in
     * mBoundService.
     */
    public static class StreamingServiceConnector {
        public StreamingServiceConnector() {

        }

        public StreamingServiceConnector(OnConnectionChangedListener listeners) {
            mOnConnectionChangedListener = listeners;
        }


        private boolean mIsBound;

        private Context ctx = UberSocialApplication.getApp().getApplicationContext();

        private IStreamingService mBoundService;

        private OnConnectionChangedListener mOnConnectionChangedListener;

        /**
         * mIsBound is set whatever bindService returns. mBoundService stays null until
         * onServiceConnected runs asynchronously, so callers should check isServiceCreated before
         * using getBoundService.
         */
        public boolean doBindService() {
            UCLogger.d(TAG, "doBindService");
            boolean res = ctx.bindService(new Intent(ctx, StreamingService.class), mConnection, Context.BIND_AUTO_CREATE);
            mIsBound = true;
            return res;
        }

        /**
         * Unbinds only while the flag is set, so calls after the first do nothing.
         */
        public void doUnbindService() {
            UCLogger.d(TAG, "doUnbindService");
            if (mIsBound) {
                // Detach our existing connection.
                ctx.unbindService(mConnection);
                mIsBound = false;
            }
        }

        public interface OnConnectionChangedListener {
            public void onServiceConnected(ComponentName name, IBinder service);

            public void onServiceDisconnected(ComponentName name);
        }

        private ServiceConnection mConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                // This is called when the connection with the service has been
                // established. We are communicating with our
                // service through an IDL interface, so get a client-side
                // representation of that from the raw service object.
                UCLogger.d(TAG, "Service connected");
                try {
                    CrashlyticsLogging.log(Log.WARN, TAG, "ServiceClass " + service.getClass());
                    CrashlyticsLogging.log(Log.WARN, TAG, "Trying to cast to: " + StreamingServiceBinder.class.getCanonicalName());
                } catch (Exception e) {
                    CrashlyticsLogging.logException(e);
                }
                // asInterface returns the local stub itself when the service runs in the same
                // process and a proxy otherwise.
                mBoundService = IStreamingService.Stub.asInterface(service);

                if (mOnConnectionChangedListener != null) {
                    mOnConnectionChangedListener.onServiceConnected(className, service);
                }
            }

            // mIsBound stays true here because the binding remains registered and the system calls
            // onServiceConnected again if the service comes back.
            public void onServiceDisconnected(ComponentName className) {
                // This is called when the connection with the service has been
                // unexpectedly disconnected.
                mBoundService = null;

                if (mOnConnectionChangedListener != null) {
                    mOnConnectionChangedListener.onServiceDisconnected(className);
                }
            }
        };

        /**
         * Returns null before the first connection and after a disconnect.
         */
        public IStreamingService getBoundService() {
            return mBoundService;
        }

        public boolean isBound() {
            return mIsBound;
        }

        /**
         * True only between onServiceConnected and onServiceDisconnected, whatever mIsBound says.
         */
        public boolean isServiceCreated() {
            return mBoundService != null;
        }
    }

}
