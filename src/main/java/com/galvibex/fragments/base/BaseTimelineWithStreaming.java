/*
 * Keeps a Twitter stream running for the fragment's account while the device is on Wi-Fi and
 * streaming on Wi-Fi is enabled in prefs, by binding to StreamingService and asking it to start or
 * stop streams per account. Starts and stops go through one static Handler shared by all
 * instances. A Wi-Fi connection queues START after 5 s, and a detach or app close queues STOP
 * after 30 s. Queuing a start cancels a pending stop and stopAllStreams cancels a pending start,
 * so a fragment that comes back within 30 s keeps its stream. onCreate picks the account and the
 * handler, onStart registers the connectivity receiver and enables or disables streaming, and
 * onDetach queues the delayed stop. A static listener forwards stream callbacks to every listener
 * in a shared set.
 */
package com.galvibex.fragments.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.helper.STLogger;
import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.net.api.twitter.streaming.SimpleTwitterStreamListener;
import com.galvibex.net.api.twitter.streaming.UserStreamEvent;
import com.galvibex.service.ITwitterStreamListener;
import com.galvibex.service.StreamingService;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class BaseTimelineWithStreaming extends BaseTimelineFragment {

    public static final String TAG = "BaseTwetTimelineWithAccountSelection";
    public static final String EXTRA_ACCOUNT = "account";
    public static final String LAST_USER_ID_TAG = "LastUserID";

    /**
     * Sixty seconds in milliseconds; checkIfRefreshNeeded treats a longer gap since lastActiveTime
     * as an interrupted stream.
     */
    public static final int STREAMING_INTERRUPT_UPDATE = 60 * 1000;
    public static boolean saveSelectedAccount = false;

    /**
     * Created lazily by StreamingStarter on a background thread and reused by later
     * enableStreaming calls. Every service call below first checks that it is non-null and bound.
     */
    private StreamingService.StreamingServiceConnector connector;


    /**
     * Shared by all instances, so a STOP queued by one fragment can be found and cancelled by
     * another.
     */
    private static Streamhandler mStreamHandler;

    private NewTweetsReceiver newTweetsReceiver = new NewTweetsReceiver();
    protected TwitterAccount account;
    protected UberSocialApplication app;

    public int last_visibleItem_position;
    protected Handler handler;
    /**
     * Registered in onAttach for the local "ACTION_APP_CLOSED" broadcast and removed in onDetach.
     * On receipt it queues the same delayed stop as a detach.
     */
    private BroadcastReceiver appStoppedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            UCLogger.w(TAG, "Stopping streaming when app was shutdown");
            stopAllStreams();
        }
    };

    /**
     * Stays -1 until something sets it, so checkIfRefreshNeeded returns true before any activity
     * is recorded.
     */
    protected long  lastActiveTime = -1;

    /**
     * Shows the toast only when the fragment is attached, marked visible to the user and actually
     * visible, so pages in the background stay quiet.
     */
    private void showMultiaccountStreamingWarning() {
        Activity act = getActivity();
        if (act != null && this.getUserVisibleHint() && isVisible()) {
            UCLogger.d(TAG, "Show multiaccount TOAST");
            Toast.makeText(act, R.string.multiaccount_streaming_warning, Toast.LENGTH_LONG).show();
        }

    }

    public boolean canShowAll() {
        return false;
    }

    /**
     * Handler.hasMessages and removeMessages match a message's obj by identity, not equals, so
     * START and STOP messages need one stable object per account. The wrapper carries only the id,
     * and handleMessage looks the account up again from it.
     */
    private static class AccountWrapper {
        int accountId = -1;

        public AccountWrapper(TwitterAccount account) {
            this.accountId = account.getAccountId();
        }
    }

    private static class AccountWrapperFactory {

        /**
         * Holds one wrapper per account id for the life of the process; entries are added on first
         * use and never removed.
         */
        private static Map<Integer, AccountWrapper> accountWrappers = new HashMap<Integer, AccountWrapper>();

        /**
         * Returns the cached wrapper, or creates and stores one on first use. Two calls for the
         * same account id therefore return the same object, so a pending message can be matched
         * again.
         */
        public static AccountWrapper getAccountWrapper(TwitterAccount account) {
            AccountWrapper wrapper = accountWrappers.get(account.getAccountId());

            if (wrapper == null) {
                wrapper = new AccountWrapper(account);
                accountWrappers.put(account.getAccountId(), wrapper);
            }

            return wrapper;
        }
    }

    private AccountWrapper getWrapper(TwitterAccount account) {
        return AccountWrapperFactory.getAccountWrapper(account);
    }

    /**
     * Posts a STOP for the current account with no delay, unlike the 30 s delay in stopAllStreams.
     * It does not cancel a pending START, and without an account it does nothing.
     */
    public void disableStreaming() {

        if (account != null) {
            Message msg = mStreamHandler.obtainMessage(MESSAGE_STOP, getWrapper(account));
            // The handler carries out messages through the fragment recorded here, so the sender
            // takes over.
            mStreamHandler.fragment = this;
            mStreamHandler.sendMessage(msg);
        }
    }

    /**
     * Does nothing off Wi-Fi. Otherwise it starts the background bind, whose completion starts the
     * stream, and cancels any pending STOP so a stop queued by a recent detach does not end the
     * stream. It needs a non-null account for getWrapper; onStart only calls it with one.
     */
    public void enableStreaming() {
        if (!isOnWifi()) {
            return;
        }
        // we want to start or update service
        new StreamingStarter().execute();
        mStreamHandler.removeMessages(MESSAGE_STOP, getWrapper(account));

    }


    /**
     * Binding runs off the main thread because the wait for the bind polls. onPostExecute then
     * starts the stream back on the main thread.
     */
    private class StreamingStarter extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            if (connector == null) {
                UCLogger.d(TAG, "Creating binder");
                connector = new StreamingService.StreamingServiceConnector(); // this creates a connector
                // start service
                Intent intent = new Intent(app, StreamingService.class);
                // Starting the service before binding lets it keep running independently of the
                // binding.
                app.startService(intent);
            }
            UCLogger.d(TAG, "Binding...");
            connector.doBindService(); // this binds to service

            // wait until the service is bound
            while (!connector.isServiceCreated()) {
                try {
                    Thread.sleep(200);

                }
                catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

            }

            UCLogger.d(TAG, "Service bound successfuly");
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // The connector is bound by now, so streamingStateChangedInternal goes on to start
                // the stream for the current account.
                streamingStateChangedInternal(true);
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Starts the account's stream when the service is bound and an account is set, then calls the
     * subclass hook in either case.
     */
    private void streamingStateChangedInternal(boolean b) throws RemoteException {
        if (connector != null && connector.isServiceCreated()) {
            if (account != null) {
                startStreaming2(account);
            }
        }
        onStreamingStateChanged(b);
    }

    /**
     * Subclass hook, called with true after each bind that enableStreaming starts; it is empty
     * here.
     */
    protected void onStreamingStateChanged(boolean started) throws RemoteException {

    }

    /**
     * Declared final so subclasses cannot override it; it only defers to the superclass.
     */
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Listeners are handed straight to the bound service. Before the bind completes the call does
     * nothing, so a listener added that early is never registered.
     */
    protected void addStreamListener(ITwitterStreamListener listener) throws RemoteException {
        if (connector != null && connector.isServiceCreated()) {
            connector.getBoundService().addListener(listener);
        }
    }

    protected void removeStreamListener(ITwitterStreamListener listener) throws RemoteException {
        if (connector != null && connector.isServiceCreated()) {
            connector.getBoundService().removeListener(listener);
        }
    }

    /**
     * True only when there is an active network of type TYPE_WIFI; no connection gives false.
     */
    protected boolean isOnWifi() {
        ConnectivityManager connManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
    }

    @Override
    protected boolean supportsAccountSelection() {
        return false;
    }

    /**
     * Cancels any pending START and queues a STOP after STOP_DELAY unless one is already queued,
     * so repeated calls do not push the stop later. enableStreaming or a Wi-Fi reconnect within
     * those 30 s removes the STOP and the stream stays up. The connectivity receiver is
     * unregistered either way.
     */
    private void stopAllStreams() {

        UCLogger.d(TAG, "Stop all streams");
        if (account != null) {

            if (mStreamHandler.hasMessages(MESSAGE_START, getWrapper(account))) {
                UCLogger.d(TAG, "Had old START message for " + account.getUsername() + ", removing");
                mStreamHandler.removeMessages(MESSAGE_START, getWrapper(account));
            }

            if (!mStreamHandler.hasMessages(MESSAGE_STOP, getWrapper(account))) {
                UCLogger.d(TAG, "Had no STOP message for " + account.getUsername() + ", adding");
                mStreamHandler.fragment = this;
                mStreamHandler.sendMessageDelayed(mStreamHandler.obtainMessage(MESSAGE_STOP, getWrapper(account)),
                        STOP_DELAY);
            }

        }

        // unregister
        UCLogger.d(TAG, "Unregestering connection receiver");
        unregisterConnectionReceiver();
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     * Catching it lets onStart and stopAllStreams call this unconditionally.
     */
    private void unregisterConnectionReceiver() {
        try {
            app.unregisterReceiver(connectionReceiver);
        }
        catch (IllegalArgumentException e) {
            UCLogger.d(TAG, "Receiver already unregistered");
        }
    }


    //------------------------------------------------------------
    // Twitter stream methods

    protected void refreshForStreaming(TwitterAccount account) {

    }

    /**
     * Asks the service whether the account already streams. Only when it does not is the stream
     * started and refreshForStreaming called, so the timeline is reloaded once to cover the
     * downtime. Calling this again for an active stream changes nothing. Locking on the connector
     * keeps the check and the start together against other start or stop calls on this instance.
     */
    protected void startStreaming2(TwitterAccount account) throws RemoteException {

        UCLogger.d(TAG, "Starting straming for " + account.getUsername());
        if (connector != null && connector.isServiceCreated()) {
            synchronized (connector) {
                if (!connector.getBoundService().isStreamingActive(account)) {
                    connector.getBoundService().startStreaming(account);
                    UCLogger.d(TAG, "Refreshing timeline since streaming was down");
                    refreshForStreaming(account);
                }
                else {
                    UCLogger.d(TAG, "no need to refresh or start a stream as it is already started");
                }
            }
        }
        else {
            UCLogger.d(TAG, "Service not bound yet!");
        }
    }


    /**
     * Stops the account's stream under the same lock as startStreaming2; if the service is not
     * bound it only logs.
     */
    protected void stopStreaming2(TwitterAccount a) throws RemoteException {
        UCLogger.d(TAG, "Closing stream for " + a.getUsername());
        if (connector != null && connector.isServiceCreated()) {
            synchronized (connector) {
                connector.getBoundService().stopStreaming(a);
            }
        }
        else {
            UCLogger.d(TAG, "Service not bound yet!");
        }

    }

    /**
     * On Wi-Fi, starts are delayed START_DELAY (5 s) and deduplicated like stops. Leaving Wi-Fi
     * stops the stream at once, bypassing the handler. Uses the fragment's account and does nothing
     * without one.
     */
    private class ConnectionChangedReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            UCLogger.d(TAG, "Connection state changed!");

            // Nothing happens unless streaming on Wi-Fi is enabled in prefs.
            if (!prefs.useStreamingOnWifi()) {
                UCLogger.d(TAG, "not using streaming, nothing to do");
                return;
            }
            if (account == null) {
                UCLogger.d(TAG, "no account, nothing to do");
                return;
            }
            // check if connected to wifi

            if (isOnWifi()) {
                if (mStreamHandler.hasMessages(MESSAGE_STOP, getWrapper(account))) {
                    // no reason to stop the stream, a new START message is posted below
                    UCLogger.d(TAG, "Had old STOP message for " + account.getUsername() + ", removing");
                    mStreamHandler.removeMessages(MESSAGE_STOP, getWrapper(account));
                }

                if (!mStreamHandler.hasMessages(MESSAGE_START, getWrapper(account))) {
                    UCLogger.d(TAG, "Had no START message for " + account.getUsername() + ", adding");
                    mStreamHandler.fragment = BaseTimelineWithStreaming.this;
                    mStreamHandler.sendMessageDelayed(mStreamHandler.obtainMessage(MESSAGE_START, getWrapper(account)),
                            START_DELAY);
                }

            }
            else {
                // stop stream immediately
                UCLogger.w(TAG, "Stopping stream fron connection receiver");
                // Leaving Wi-Fi calls the service directly instead of queuing a STOP, and only
                // when the service is bound.
                if (connector != null && connector.isServiceCreated()) {
                    try {
                        connector.getBoundService().stopStreaming(account);
                    }
                    catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

            }

        }

    }

    /**
     * Example: with lastActiveTime 10,000 and a current time of 75,000 the gap is 65,000 ms, above
     * the 60,000 limit, so the result is true. A gap of exactly 60,000 gives false.
     */
    public boolean checkIfRefreshNeeded() {
        UCLogger.d(TAG, "Check if it was interrupted");
        // check when the fragment was last active
        long checkTime = System.currentTimeMillis();
        if (checkTime - lastActiveTime > STREAMING_INTERRUPT_UPDATE) {
            UCLogger.d(TAG, "Needs update");
            return true;
        }
        else {
            UCLogger.d(TAG, "No need for update since downtime was short");
            return false;
        }
    }

    /**
     * Message codes; messages of both kinds carry the account's AccountWrapper as obj.
     */
    private static final int MESSAGE_START = 1;


    private static final int MESSAGE_STOP = 2;
    /**
     * Runs messages on the looper of the thread that created it in onCreate.
     */
    private static class Streamhandler extends Handler {
        // The fragment created or queueing last; its connector carries out the queued messages.
        BaseTimelineWithStreaming fragment;

        public Streamhandler(Context context) {
            context.getString(R.string.topbar_acounts_all);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Queued messages are dropped once streaming is retired in prefs, even if they were
            // scheduled earlier.
            if (UberSocialApplication.getApp().getPrefs().isStreamingRetired()) {
                return;
            }
            AccountWrapper wrapper = (AccountWrapper) msg.obj;
            // The account is looked up by id through the current fragment's twitterApi, so a
            // message queued by a fragment that has since gone runs with the newest one. An id no
            // longer known yields null and the message is dropped.
            TwitterAccount acc = fragment.twitterApi.getAccountsByAccountId(wrapper.accountId);

            if (acc == null) {
                UCLogger.e(TAG, "WARNING!!! Something wrong with logic above, since acc should not be null at this point!");
                return;
            }

            try {
                switch (msg.what) {
                    case MESSAGE_STOP:
                        // Both cases act through the recorded fragment's connector; if it is not
                        // bound, stopStreaming2 and startStreaming2 only log.
                        fragment.stopStreaming2(acc);
                        break;
                    case MESSAGE_START:

                        // a user id of -1 stands for all accounts
                        if (acc.getUser_id() != -1L) {
                            fragment.startStreaming2(acc);
                        }
                        else {
                            UCLogger.d(TAG, "Ignoring START for all accounts");
                        }
                }
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Delays in milliseconds: 5 s before starting after a Wi-Fi connection, and 30 s before
     * stopping after a detach or app close.
     */
    private static final int START_DELAY = 5000;
    private static final int STOP_DELAY = 30000;
    private ConnectionChangedReceiver connectionReceiver = new ConnectionChangedReceiver();
    /**
     * Each callback is forwarded in turn to every listener in mStreamListeners. A RemoteException
     * from one listener leaves the loop and reaches the caller, so later listeners miss that
     * event. For direct messages one log line is written per listener.
     */
    private static ITwitterStreamListener defaultListener = new SimpleTwitterStreamListener() {
        @Override
        public void onNewTweet(TwitterAccount acc, Tweet tweet) throws RemoteException {
            for (ITwitterStreamListener l : getStreamListeners()) {
                l.onNewTweet(acc, tweet);
            }


        }

        @Override
        public void onUserStreamEvent(TwitterAccount acc, UserStreamEvent event) throws RemoteException {
            for (ITwitterStreamListener l : getStreamListeners()) {
                l.onUserStreamEvent(acc, event);
            }
        }

        @Override
        public void onDirectMessage(TwitterAccount acc, DirectMessage message) throws RemoteException {
            for (ITwitterStreamListener l : getStreamListeners()) {
                STLogger.log("BaseTimelineWithStreaming onDirectMessage");
                l.onDirectMessage(acc, message);
            }

        }

        @Override
        public void streamingStopped(TwitterAccount acc) throws RemoteException {
            for (ITwitterStreamListener l : getStreamListeners()) {
                l.streamingStopped(acc);
            }
        }
        @Override
        public void streamingStarted(TwitterAccount acc) throws RemoteException {
            for (ITwitterStreamListener l : getStreamListeners()) {
                l.streamingStarted(acc);
            }
        }
    };

    /**
     * Iteration works on a snapshot, so listeners can be added or removed while callbacks are
     * delivered, and each listener is stored at most once.
     */
    private static CopyOnWriteArraySet<ITwitterStreamListener> mStreamListeners = new CopyOnWriteArraySet<ITwitterStreamListener>();

    private static CopyOnWriteArraySet<ITwitterStreamListener> getStreamListeners() {
        return mStreamListeners;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = UberSocialApplication.getApp();
        // Keeps an account already set on the instance; otherwise it takes the active account of
        // the cached API, which may still be null.
        if (this.account == null) {
            TwitterAccount activeAcc = app.getCachedApi().getAccount();
            account = activeAcc;
        }

        // Bound to the looper of the thread running onCreate; onStart uses it for the delayed hint
        // broadcast.
        handler = new Handler();
        // The stream handler is static and created once, by the first fragment. It binds to the
        // looper of the thread running onCreate, and its pending messages outlive single
        // fragments; each new fragment, and each that queues one, takes over carrying them out.
        if (mStreamHandler == null) {
            UCLogger.d(TAG, "mStreamHandler was null, so creating one");
            mStreamHandler = new Streamhandler(getActivity());
        }
        mStreamHandler.fragment = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unbinds only if StreamingStarter ever created a connector. The service was started with
        // startService and is not stopped here.
        if (connector != null) {
            connector.doUnbindService();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // register receiver for finishing activity
        LocalBroadcastManager.getInstance(activity).registerReceiver(appStoppedReceiver, new IntentFilter("ACTION_APP_CLOSED"));

    }

    @Override
    public void onDetach() {
        // The local receiver is removed first, then stopAllStreams queues the delayed STOP, so the
        // stream outlives the detach by up to 30 s.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(appStoppedReceiver);
        super.onDetach();

        UCLogger.d(TAG, "onDetach");
        stopAllStreams();
    }

    @Override
    public void onPause() {
        UCLogger.d(TAG, "onPause");
        super.onPause();
        // Pairs with the registration in onResume, so the new-tweets receiver is active only while
        // the fragment is resumed.
        getActivity().unregisterReceiver(newTweetsReceiver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(Color.TRANSPARENT);

        if (connector != null && connector.isServiceCreated()) {
            try {
                connector.getBoundService().isStreamingActive(account);
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        UCLogger.d(TAG, "onResume");
        super.onResume();
        getActivity().registerReceiver(newTweetsReceiver, new IntentFilter("galvibex.broadcast"));
    }

    @Override
    public void onStart() {
        UCLogger.d(TAG, "onStart");
        super.onStart();
        // With streaming retired, everything below is skipped: no connectivity receiver is
        // registered and no START or STOP is queued.
        if (prefs.isStreamingRetired()) {
            UCLogger.d(TAG, "Retired, not performing any streaming actions");
            return;
        }
        if (prefs.useStreamingOnWifi()) {
            UCLogger.d(TAG, "Registering connection receiver");
            unregisterConnectionReceiver();   // a start after an earlier start registers it once
            app.registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // Streaming is enabled only with an account and the Wi-Fi pref on, and enableStreaming
        // also returns early off Wi-Fi. Otherwise an immediate STOP is sent. On Wi-Fi, if the hint
        // has not been shown, a broadcast asking to show it goes out 5 s later through handler.
        if (this.account != null && prefs.useStreamingOnWifi()) {
            enableStreaming();
        }
        else {
            disableStreaming();
            if (isOnWifi() && !prefs.isStreamingHintShown()) {
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        app.sendBroadcast(new Intent("broadcast.show.streaming.hint"));
                    }
                }, 5000);
                UCLogger.d(TAG, "Just sent broadcast!");
            }
        }
    }

    @Override
    public void onStop() {
        UCLogger.d(TAG, "onStop");
        super.onStop();
    }

    /**
     * Reloads only for the "galvibex.broadcast" action, and only while the fragment is marked
     * visible to the user and the intent carries an "ids" long array.
     */
    private class NewTweetsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if ("galvibex.broadcast".equals(intent.getAction())) {
                long[] ids = intent.getLongArrayExtra("ids");
                if (getUserVisibleHint() && ids != null) {

                    showContent();
                    reloadTimeline();

                }
            }
        }
    }

    /**
     * The fragment field must be set before the runnable is posted; run then marks that fragment's
     * refresh as completed.
     */
    static class RefreshCompletedRunnable implements Runnable {
        BaseTimelineWithStreaming fragment;

        @Override
        public void run() {
            fragment.setRefreshCompleted();
        }
    }
}
