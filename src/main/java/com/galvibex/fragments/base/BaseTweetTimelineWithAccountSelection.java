/*
 * An abstract timeline fragment that lets the user pick an account from a spinner supplied by the
 * host activity, and manages per-account live streaming through a bound streaming service. An
 * account change, from the spinner or from a local broadcast, saves the scroll position and the
 * last chosen account. It then queues delayed START and STOP messages on one static handler, keyed
 * by cached per-account wrapper objects, so a quick switch back cancels a pending message before
 * it reaches the service. The lifecycle sets this up in order: onAttach checks the host and
 * registers local receivers, onCreate creates the shared handler, onActivityCreated installs the
 * spinner, and onStart registers a connectivity receiver and binds the service on a background
 * task. onStop and onDetach undo this, and onDetach also queues a delayed stop. It also scrolls
 * the list back to the last seen tweet, or to a saved per-account timeline state.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galvibex.R;
import com.galvibex.helper.MessageHelper;
import com.galvibex.helper.STLogger;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.model.twitter.CommunicationEntity;
import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.net.api.twitter.streaming.SimpleTwitterStreamListener;
import com.galvibex.net.api.twitter.streaming.UserStream;
import com.galvibex.net.api.twitter.streaming.UserStreamEvent;
import com.galvibex.service.ITwitterStreamListener;
import com.galvibex.service.StreamingService;
import com.galvibex.ui.widgets.AccountSpinner;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Fragment that supports spinner for choosing twitter accounts
 *
 */
public abstract class BaseTweetTimelineWithAccountSelection extends BaseTweetTimelineFragment implements AdapterView.OnItemSelectedListener {

    /**
     * Also returned by getTimelineTag, so unless a subclass overrides that method it keys the
     * saved account selection and the last-seen timestamp as well as logging.
     */
    public static final String TAG = "BaseTwetTimelineWithAccountSelection";
    /**
     * Preference key for the last chosen account id; saveLastAccount writes it, and
     * restoreLastAccountSelection and handleAccountChanged read it, where -1 stands for the All
     * entry and 0 is the default when nothing is stored.
     */
    public static final String LAST_USER_ID_TAG = "LastUserID";
    /**
     * The value under this extra is a spinner position, not an account id; AccountChangedReceiver
     * looks the account up by index.
     */
    public static final String EXTRA_ACCOUNT = "account";
    /**
     * Static, so shared by every instance: saveLastAccount persists only while it is true.
     * restoreLastAccountSelection clears it when All was saved but this fragment cannot show All,
     * so the forced fallback to account 1 does not overwrite the saved -1.
     */
    public static boolean saveSelectedAccount = false;
    /**
     * Set by jump_to_timeline_position to the index it scrolled to, or would have scrolled to if
     * the view was not created yet.
     */
    public int last_visibleItem_position = 0;
    /**
     * Compared in checkIfRefreshNeeded with the time since lastActiveTimestamp; the comparison is
     * strict, so a gap of exactly 60000 ms does not trigger a refresh.
     */
    public static final int STREAMING_INTERRUPT_UPDATE = 60 * 1000;// if streaming, upon resume, if more than minute passed, refresh timeline
    protected static Map<Integer, UserStream> userStreams = new HashMap<Integer, UserStream>();
    /**
     * The what codes of the stream handler's messages; START is normally queued 5 s ahead and STOP
     * 30 s ahead, so each can still be withdrawn before it runs.
     */
    private static final int MESSAGE_START = 1;
    private static final int MESSAGE_STOP = 2;
    /**
     * Static, so every instance queues into and cancels from one message queue; onCreate creates
     * it, and any method below that touches it assumes onCreate has run.
     */
    private static Streamhandler mStreamHandler;
    /**
     * Targets that defaultListener forwards each stream event to; a copy-on-write set lets a loop
     * in defaultListener run over a snapshot while listeners are added or removed.
     */
    private static CopyOnWriteArraySet<ITwitterStreamListener> mStreamListeners = new CopyOnWriteArraySet<ITwitterStreamListener>();
    /**
     * Created in onCreate on the creating thread; used to post setRefreshCompleted and the delayed
     * streaming-hint broadcast.
     */
    protected Handler mainHandler;
    /**
     * The host activity cast in onAttach; cleared in onDetach, so it is only usable between those
     * two calls.
     */
    protected AccountSwitcher accountSwitcher;
    protected AccountSpinner accountSpinner;
    private AccountChangedReceiver mAccountChangedReceiver = new AccountChangedReceiver();
    private NewTweetsReceiver newTweetsReceiver = new NewTweetsReceiver();
    /**
     * accountId of currently selected account. Can be used to determine of accountSpinner is used and which user was last selected.
     */
    protected int selectedAccountId = -1;
    /**
     * Listens for the broadcast sent when the app was closed and stops all streaming
     */
    private BroadcastReceiver appStoppedReceiver = new BroadcastReceiver() {
        // Registered with the local broadcast manager for "ACTION_APP_CLOSED" in onAttach and
        // unregistered in onDetach; stopAllStreams only queues a delayed STOP, it does not close
        // the stream at once.
        @Override
        public void onReceive(Context context, Intent intent) {
            UCLogger.w(TAG, "Stopping streaming when app was shutdown");
            stopAllStreams();

        }
    };
    /**
     * Recorded timestamp of when the activity stopped to compare to when the streaming will be resumed
     */
    protected long lastActiveTimestamp = -1;
    /**
     * Connects to streaming service
     */
    private StreamingService.StreamingServiceConnector connector;
    /**
     * Registered in onStart only when streaming on Wi-Fi is on; onStop and stopAllStreams
     * unregister it through unregisterConnectionReceiver, which tolerates a receiver that is not
     * registered.
     */
    private ConnectionChangedReceiver connectionReceiver = new ConnectionChangedReceiver();
    /**
     * Static listener to distribute events
     */
    private static ITwitterStreamListener defaultListener = new SimpleTwitterStreamListener() {
        // Each callback runs through the listeners in set order; a RemoteException from one
        // listener leaves the loop, so the listeners after it miss that event.
        @Override
        public void onDirectMessage(TwitterAccount account, DirectMessage dm) throws RemoteException {
            for (ITwitterStreamListener listener : mStreamListeners) {
                // Logged once per listener, not once per message.
                STLogger.log(BaseTweetTimelineWithAccountSelection.class.getSimpleName() + " onDirectMessage");
                listener.onDirectMessage(account, dm);
            }
        }

        @Override
        public void onNewTweet(TwitterAccount account, Tweet tweet) throws RemoteException {
            for (ITwitterStreamListener listener : mStreamListeners) {
                listener.onNewTweet(account, tweet);
            }
        }

        @Override
        public void onUserStreamEvent(TwitterAccount account, UserStreamEvent event) throws RemoteException {
            for (ITwitterStreamListener listener : mStreamListeners) {
                listener.onUserStreamEvent(account, event);
            }
        }

        @Override
        public void streamingStarted(TwitterAccount account) throws RemoteException {
            for (ITwitterStreamListener listener : mStreamListeners) {
                listener.streamingStarted(account);
            }
        }

        @Override
        public void streamingStopped(TwitterAccount account) throws RemoteException {
            for (ITwitterStreamListener listener : mStreamListeners) {
                listener.streamingStopped(account);
            }
        }
    };

    /**
     * Shows the multi-account streaming warning as a toast if the fragment is visible.
     */
    private void showMultiaccountStreamingWarning() {
        final FragmentActivity context = getActivity();
        // Both checks are needed: the visibility hint alone can be true for a fragment whose view
        // is not shown, and isVisible alone can be true for an off-screen page.
        if ((context != null) && (getUserVisibleHint() && isVisible())) {
            UCLogger.d(TAG, "Show multiaccount TOAST");
            Toast.makeText(context, R.string.multiaccount_streaming_warning, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Contract the host activity must fulfil: onAttach casts the activity to it, and
     * onActivityCreated takes the spinner from it.
     */
    public static interface AccountSwitcher {
        public void setAccount(int accountId);

        public AccountSpinner getAccountSpinner();
    }

    /**
     * Withdraws any pending START for the current account and queues a STOP 30 s later unless one
     * is already queued, so a fragment that becomes active again within that time can cancel it
     * through enableStreaming or handleAccountChanged. With no current account nothing is queued,
     * but the connectivity receiver is still unregistered.
     */
    private void stopAllStreams() {
        UCLogger.d(TAG, "Stop all streams");
        if (twitterAccount != null) {

            // hasMessages and removeMessages match msg.obj by identity, which works only because
            // getWrapper returns the same cached wrapper for a given account id each time.
            if (mStreamHandler.hasMessages(MESSAGE_START, getWrapper(twitterAccount))) {
                UCLogger.d(TAG, "Had old START message for " + twitterAccount.getUsername() + ", removing");
                mStreamHandler.removeMessages(MESSAGE_START, getWrapper(twitterAccount));
            }

            if (!mStreamHandler.hasMessages(MESSAGE_STOP, getWrapper(twitterAccount))) {
                UCLogger.d(TAG, "Had no STOP message for " + twitterAccount.getUsername() + ", adding");
                // The shared handler runs messages through whichever fragment it points at, so
                // this instance takes over before queueing.
                mStreamHandler.fragment = this;
                mStreamHandler.sendMessageDelayed(mStreamHandler.obtainMessage(MESSAGE_STOP, getWrapper(twitterAccount)), 30000L);
            }

        }
        // Only when streaming on Wi-Fi is on, matching the condition under which onStart
        // registered the receiver.
        if (prefs.useStreamingOnWifi()) {
            UCLogger.d(TAG, "Unregestering connection receiver");
            //unregister on connection state
            unregisterConnectionReceiver();
        }
    }

    /**
     * Both onStop and stopAllStreams may call this, and unregistering a receiver that is not
     * registered throws IllegalArgumentException, which is caught and logged.
     */
    private void unregisterConnectionReceiver() {
        try {
            app.unregisterReceiver(connectionReceiver);
        } catch (IllegalArgumentException iae) {
            UCLogger.d(TAG, "Receiver already unregistered");
        }
    }

    /**
     * Silently does nothing while the service is not bound; the same holds for
     * removeStreamListener.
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
     * Order matters: the spinner is stored first so restoreLastAccountSelection can apply the
     * saved choice to it, then the current account is read back through getSelectedAccount,
     * overriding the account that restore set.
     */
    protected void setAccountSpinner(AccountSpinner accountSpinner) {
        this.accountSpinner = accountSpinner;
        restoreLastAccountSelection(prefs);
        twitterAccount = this.accountSpinner.getSelectedAccount();

        updateSelectedAccountId();
    }

    /**
     * selectedAccountId is -1 for the All entry and the spinner's current id otherwise; it is left
     * unchanged when there is no spinner.
     */
    protected void updateSelectedAccountId() {
        if (accountSpinner == null) {
            return;
        }
        if (accountSpinner.isAllAccountsSelected()) {
            selectedAccountId = -1;
        } else {
            selectedAccountId = accountSpinner.getCurrentAccountId();
        }
    }

    /**
     * Subclasses return true to offer the All entry; restore, save, onResume and onPageVisible all
     * branch on it.
     */
    public boolean canShowAll() {
        return false;
    }

    /**
     * Reapplies the saved account each time the page is shown, since another page may have changed
     * it, then shows or hides the All option.
     */
    @Override
    protected void onPageVisible() {
        super.onPageVisible();
        restoreLastAccountSelection(prefs);
        if (accountSpinner != null) {
            accountSpinner.setShowAllOption(canShowAll());
        }
    }

    /**
     * Final, so subclasses cannot skip installing the spinner; relies on onAttach having set
     * accountSwitcher.
     */
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setAccountSpinner(accountSwitcher.getAccountSpinner());
    }

    /**
     * Fails fast with a ClassCastException naming the activity when the host does not implement
     * AccountSwitcher; the receivers registered here are unregistered in onDetach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            accountSwitcher = (AccountSwitcher) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AccountSwitcher");
        }

        // Local broadcasts only, so they reach receivers inside this app process.
        LocalBroadcastManager.getInstance(activity).registerReceiver(appStoppedReceiver, new IntentFilter("ACTION_APP_CLOSED"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mAccountChangedReceiver, new IntentFilter("ubersocial.broadcast.account.changed"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound to the thread that creates the fragment; later posts to it run on that thread.
        mainHandler = new Handler();
        // The handler is static and created only once, by the first instance, so START and STOP
        // messages queued by one fragment stay visible to the others. new Handler() binds to the
        // calling thread's looper, here the main thread, so handleMessage runs there. Each new
        // fragment, and each that queues a message, takes over carrying them out.
        if (mStreamHandler == null) {
            UCLogger.d(TAG, "mStreamHandler was null, so creating one");
            mStreamHandler = new Streamhandler(getActivity());
        }
        mStreamHandler.fragment = this;
    }

    /**
     * Unbinds the streaming service; the connector object itself is kept.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (connector != null) {
            connector.doUnbindService();
        }

        // Drops the spinner reference so the destroyed fragment does not keep the activity's
        // widget.
        accountSpinner = null;
    }

    /**
     * The unregistrations mirror the two registrations made in onAttach; stopAllStreams then
     * queues the delayed STOP, before the switcher reference is cleared.
     */
    @Override
    public void onDetach() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(appStoppedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mAccountChangedReceiver);

        super.onDetach();
        UCLogger.d(TAG, "onDetach");
        stopAllStreams();
        accountSwitcher = null;

    }

    /**
     * Start streaming for specified account
     */
    protected void startAccountStreaming(TwitterAccount acc) throws RemoteException {
        UCLogger.d(TAG, "Starting straming for " + acc.getUsername());
        // Synchronizing on the connector makes the check and the start one step, so two callers
        // cannot both start the same account; onAccountStreamStarted runs only when a stream was
        // actually started, and the request is dropped with a log when the service is not bound.
        if (connector != null && connector.isServiceCreated()) {
            synchronized (connector) {
                if (!connector.getBoundService().isStreamingActive(acc)) {
                    connector.getBoundService().startStreaming(acc);
                    UCLogger.d(TAG, "Refreshing timeline since streaming was down");
                    onAccountStreamStarted(acc);
                } else {
                    UCLogger.d(TAG, "no need to refresh or start a stream as it is already started");
                }
            }
        } else {
            UCLogger.d(TAG, "Service not bound yet!");
        }
    }

    /**
     * Like startAccountStreaming, a call made before the service is bound is logged and dropped
     * rather than retried.
     */
    protected void stopAccountStreaming(TwitterAccount account) throws RemoteException {
        UCLogger.d(TAG, "Closing stream for " + account.getUsername());
        if (connector != null && connector.isServiceCreated()) {
            synchronized (connector) {
                connector.getBoundService().stopStreaming(account);
            }
        } else {
            UCLogger.d(TAG, "Service not bound yet!");
        }
    }

    /**
     * Empty hook for subclasses, called on the calling thread right after the service started a
     * new stream.
     */
    protected void onAccountStreamStarted(TwitterAccount acc) {
    }

    /**
     * User came to the page, checking if the page could be updated and need refresh
     */
    public boolean checkIfRefreshNeeded() {
        UCLogger.d(TAG, "Check if it was interrupted");
        // With lastActiveTimestamp still -1 the difference is about the current epoch time, so
        // this returns true. Stopped at time t and checked at t + 45000 gives false; at t + 61000
        // it gives true.
        if ((System.currentTimeMillis() - lastActiveTimestamp) > STREAMING_INTERRUPT_UPDATE) {
            UCLogger.d(TAG, "Needs update");
            return true;
        } else {
            UCLogger.d(TAG, "No need for update since downtime was short");
            return false;
        }
    }

    /**
     * Disconnect streaming for current selected account
     */
    public void disableStreaming() {
        // Unlike the other STOP paths this one is sent without delay and without first withdrawing
        // a pending START, so it runs on the handler's next turn.
        if (twitterAccount != null) {
            Message msg = mStreamHandler.obtainMessage(MESSAGE_STOP, getWrapper(twitterAccount));
            mStreamHandler.fragment = this;
            mStreamHandler.sendMessage(msg);
        }
    }

    /**
     * Connect streaming for current selected account
     */
    public void enableStreaming() {
        // Streaming is only started on Wi-Fi; off Wi-Fi this returns before binding anything.
        if (!isWifiConnected()) {
            return;
        }
        // Binding polls in a loop, so it runs in a background task rather than on the main thread.
        new StreamingStarter().execute();
        // Runs right after the task is launched, before binding completes, so a STOP queued
        // earlier for this account cannot fire meanwhile; twitterAccount must be non-null here,
        // which onStart checks before calling.
        mStreamHandler.removeMessages(MESSAGE_STOP, getWrapper(twitterAccount));
    }

    /**
     * On first use the background step creates the connector and starts the service, then binds
     * and polls every 200 ms; the loop ends only once isServiceCreated reports true, and an
     * interrupt is logged while polling continues. onPostExecute then starts the current account's
     * stream on the main thread.
     */
    private class StreamingStarter extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // The connector is created once per fragment and reused on later calls, which only
            // bind again.
            if (connector == null) {
                UCLogger.d(TAG, "Creating binder");
                connector = new StreamingService.StreamingServiceConnector();
                app.startService(new Intent(app, StreamingService.class));
            }
            UCLogger.d(TAG, "Binding...");
            connector.doBindService();

            while (!connector.isServiceCreated()) {//wait till binder is created
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            UCLogger.d(TAG, "Service bound successfuly");
            return null;
        }

        /**
         * Runs on the main thread after binding, so startAccountStreaming and the hook run there.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                streamingStateChangedInternal(true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles delayed START and STOP streaming messages per account, so that quick account switches
     * neither restart nor close a stream needlessly.
     */
    private static class Streamhandler extends Handler {
        // The fragment created or queueing last; its connector carries out the queued messages.
        BaseTweetTimelineWithAccountSelection fragment;

        private TwitterAccount allAccounts;

        /**
         * The context is used only to read the All label.
         */
        public Streamhandler(Context context) {
            String allAccountsLabel = context.getString(R.string.topbar_acounts_all);
            allAccounts = new FakeAllUsers(allAccountsLabel);


        }

        /**
         * Resolves the account from the wrapper's id at delivery time through the fragment the
         * handler currently points at, so it uses that fragment's API and connector. Id -1 maps to
         * the All placeholder; any other unknown id drops the message.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AccountWrapper wrapper = (AccountWrapper) msg.obj;
            int accountId = wrapper.accountId;

            TwitterAccount acc = fragment.twitterApi.getAccountsByAccountId(accountId);
            if (acc == null) {
                // Example: a STOP queued for the All entry carries id -1, finds no real account
                // and falls back to the placeholder.
                boolean wasAll = accountId == -1;
                UCLogger.d(TAG, "Account is null in stream handler. Maybe it was All accounts? " + wasAll);
                if (wasAll) {
                    acc = allAccounts;
                } else {
                    UCLogger.e(TAG, "Account was null in StreamHandler, finishing");
                    return;
                }
            }

            if (acc == null) {
                UCLogger.e(TAG, "WARNING!!! Something wrong with logic above, since acc should not be null at this point!");
                return;
            }

            // A message with any other what code is ignored.
            switch (msg.what) {
                case MESSAGE_START:
                    // START is skipped when the resolved account's user id is -1, so no stream is
                    // opened for that account.
                    if (acc.getUser_id() == -1) {
                        UCLogger.d(TAG, "Ignoring START for all accounts");
                    } else {
                        try {
                            fragment.startAccountStreaming(acc);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // STOP is passed on for every resolved account, including the placeholder.
                case MESSAGE_STOP:
                    try {
                        fragment.stopAccountStreaming(acc);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Returns the item id of the last adapter row, or 0 when the adapter is empty; for 3 rows it
     * is the id at index 2.
     */
    public long getMaxId() {
        if (getTweetAdapter().getCount() == 0) {
            return 0;
        }
        return getTweetAdapter().getItemId(getTweetAdapter().getCount() - 1);
    }

    @Override
    protected boolean supportsAccountSelection() {
        return true;
    }

    @Override
    protected String getTimelineTag() {
        return TAG;
    }

    /**
     * Final, so every spinner selection goes through handleAccountChanged; a null adapter view is
     * ignored.
     */
    @Override
    public final void onItemSelected(AdapterView<?> av, View v, int position, long id) {
        if (av != null) {
            TwitterAccount acc = (TwitterAccount) av.getItemAtPosition(position);
            handleAccountChanged(acc);
        }
    }

    /**
     * Compares the newly chosen account with the previous twitterAccount to decide what to save
     * and which stream messages to queue or cancel, and only then switches twitterAccount and the
     * API client to the new account.
     */
    protected void handleAccountChanged(TwitterAccount acc) {
        // A null current account is the first selection, so there is no old position or account to
        // save.
        if (twitterAccount == null) {
            UCLogger.i(getTimelineTag(), "TPOS onAccountChanged: to NULL!!!???");
        } else {
            // Re-enables saving when All (-1) was stored and the new account id is above 1.
            // Example: All saved, this fragment cannot show All so it fell back to account 1;
            // choosing account 2 sets the flag and saveLastAccount then stores 2.
            int lastSavedLastSeenAccount = prefs.getLastSeenAccountSelection(db, LAST_USER_ID_TAG, 0);
            if (lastSavedLastSeenAccount == -1 && acc.getAccountId() > 1) {
                saveSelectedAccount = true;
            }
            UCLogger.i(getTimelineTag(), "TPOS onAccountChanged: to " + acc.toString());
            // Position and account are saved while twitterAccount still refers to the previous
            // account; choosing the same account saves nothing.
            if (!twitterAccount.equals(acc)) {
                saveScrollPosition(false);
                saveLastAccount();
            }
        }
        // Marks the coming scroll as not caused by the user, which jump_to_timeline_position
        // requires before it moves the list.
        noUserScrollInteraction = true;


        // No START or STOP messages are queued when streaming is retired or streaming on Wi-Fi is
        // off; the account switch below still happens.
        if (!prefs.isStreamingRetired()) {
            if (prefs.useStreamingOnWifi()) {

                // Reselecting the same account returns early, before the assignment at the end.
                // For the All entry it withdraws every pending START, for any account, and shows
                // the warning.
                if (twitterAccount != null && twitterAccount.equals(acc)) {
                    UCLogger.d(TAG, "Account was not changed");
                    if (twitterAccount.getUser_id() == -1) {
                        mStreamHandler.removeMessages(MESSAGE_START);
                        showMultiaccountStreamingWarning();
                    }
                    return;
                }

                //old account
                if (twitterAccount != null && mStreamHandler.hasMessages(MESSAGE_START, getWrapper(twitterAccount))) {
                    // Old account: a pending START means its stream has not been opened yet, so
                    // withdrawing it is enough. Otherwise a STOP is queued 30 s ahead, unless one
                    // is already pending or the old account has user id -1.
                    UCLogger.d(TAG, "Had old START message for " + twitterAccount.getUsername() + ", removing");
                    //prevent old START messages
                    mStreamHandler.removeMessages(MESSAGE_START, getWrapper(twitterAccount));
                } else if (twitterAccount != null && !mStreamHandler.hasMessages(MESSAGE_STOP, getWrapper(twitterAccount)) && twitterAccount.getUser_id() != -1) {
                    UCLogger.d(TAG, "Had no STOP message for " + twitterAccount.getUsername() + ", adding one");
                    mStreamHandler.fragment = this;
                    mStreamHandler.sendMessageDelayed(mStreamHandler.obtainMessage(MESSAGE_STOP, getWrapper(twitterAccount)), 30000L);
                }

                //new account
                if (acc.getUser_id() == -1) {
                    // A user id of -1 gets no START, only the multi-account warning.
                    showMultiaccountStreamingWarning();
                } else {
                    // Withdrawing a pending STOP keeps an open stream alive across quick switches.
                    // Example: A to B to A within 5 s; the first switch queues STOP(A) and
                    // START(B), and the second switch removes START(B) and STOP(A), so neither
                    // stream changes.
                    if (mStreamHandler.hasMessages(MESSAGE_STOP, getWrapper(acc))) {
                        UCLogger.d(TAG, "Had old STOP message for " + acc.getUsername() + ", removing");
                        //prevent old STOP messages
                        mStreamHandler.removeMessages(MESSAGE_STOP, getWrapper(acc));
                    }

                    // START waits 5 s so a further switch within that time can withdraw it before
                    // the service is asked.
                    if (!mStreamHandler.hasMessages(MESSAGE_START, getWrapper(acc))) {
                        UCLogger.d(TAG, "Had no START message for " + acc.getUsername() + ", adding");
                        mStreamHandler.fragment = this;
                        mStreamHandler.sendMessageDelayed(mStreamHandler.obtainMessage(MESSAGE_START, getWrapper(acc)), 5000L);
                    }
                }

            } else {
                UCLogger.d(TAG, "Streaming disabled");
            }
        }

        // Assigned last because every check above compares against the previous account.
        this.twitterAccount = acc;
        if (twitterApi != null) {
            twitterApi.getTwitterApi().setAccount(twitterAccount);
        }
    }

    /**
     * Returns false when there is no active network at all, as well as on mobile data.
     */
    protected boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Carries only the account id, so the handler looks the account up when the message runs
     * rather than when it is queued.
     */
    private static class AccountWrapper {
        int accountId = -1;

        public AccountWrapper(TwitterAccount account) {
            accountId = account.getAccountId();
        }
    }

    /**
     * Caches one wrapper per account id so identity-based hasMessages and removeMessages calls
     * match across separate calls; the static map keeps one entry for each id ever seen.
     */
    private static class AccountWrapperFactory {
        private static Map<Integer, AccountWrapper> accountWrappers = new HashMap<Integer, AccountWrapper>();
        public static AccountWrapper getAccountWrapper(TwitterAccount account){
            AccountWrapper wrapper = accountWrappers.get(account.getAccountId());
            if(wrapper == null){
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
     * toString returns the label, so the placeholder prints as the All label wherever it is
     * converted to text.
     */
    private static class FakeAllUsers extends TwitterAccount {

        private String label;

        public FakeAllUsers(String allAccountsLabel) {
            super();
            label = allAccountsLabel;
            setUsername(allAccountsLabel);
            setAccount_id(-1);
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Nothing to do when the spinner has no selection.
     */
    @Override
    public final void onNothingSelected(AdapterView<?> arg0) {
    }

    /** saves the last visible timeline position and the selected account */
    @Override
    protected void saveScrollPosition(boolean setupUIWillBeCalledLater) {
        // super runs first, so its save happens even when this fragment does not support saving
        // positions.
        UCLogger.i(getTimelineTag(), "TPOS::saveTimelineposition (isCalledFromUpdateFunction: " + setupUIWillBeCalledLater + ") for: " + getTimelineTag());
        super.saveScrollPosition(setupUIWillBeCalledLater);
        // The account id is saved under the timeline tag here, a separate key from
        // LAST_USER_ID_TAG used by saveLastAccount.
        if (!isSavePositionEnabled()) {
            UCLogger.i(getTimelineTag(), "TPOS::save timeline position not supported by this fragment.");
            return;
        }
        //save selected account position
        prefs.setLastSeenAccountSelection(db, getTimelineTag(), selectedAccountId);

    }

    /**
     * Scrolls the list to the last seen tweet, or to the saved timeline state if there is one
     */
    public void jump_to_timeline_position() {
        // Returns only when prefs exist and remembering is off; a null prefs does not stop the
        // jump.
        if (prefs != null && !prefs.isEnableRememberTimeline()) {
            return;
        }
        // An empty list has nothing to scroll to.
        if (items.size() == 0) {
            UCLogger.i(TAG, "TPOS tweetlist is empty");
            return;
        }
        // Skipped once the user has scrolled, so a jump never overrides their position.
        if (!noUserScrollInteraction) {
            UCLogger.i(TAG, "TPOS no_user_scroll_interaction is false - not jumping to timeline position");
            return;
        }
        long lastSeenTweetTimeStamp = app.getPrefs().getLastSeenTweetTimeStamp(app.getCachedApi().getDB(), getTimelineTag());
        UCLogger.i(TAG, "TPOS Using TAG:  " + getTimelineTag() + " for last timestamp of: " + new Date(lastSeenTweetTimeStamp));

        // Finds the first item created at or before the last seen timestamp; with none, position
        // stays at total. It is then capped at total - 8 and floored at 0. Example: total 20 and a
        // match at 15 gives 12, a match at 3 stays 3, and total 5 gives -3, raised to 0.
        int total = items.size();
        int position = total;
        for (int index = 0; index < total; index++) {
            Object item = items.get(index);
            if (MessageHelper.getCreatedAtTimeStamp(item) <= lastSeenTweetTimeStamp) {
                if (items.get(index) instanceof Tweet) {
                    UCLogger.i(TAG, "TPOS Found Last Timelineposition position of total (" + total + "): " + index
                            + " at Timestamp " + new Date(MessageHelper.getCreatedAtTimeStamp(item)) + " :"
                            + ((CommunicationEntity) items.get(index)).getText());
                }
                position = index;
                break;
            }
        }
        // keep a few items above the last seen one
        if (position > total - 8) {
            position = total - 8;
        }
        if (position < 0) {
            position = 0;
        }
        last_visibleItem_position = position;
        UCLogger.i(TAG, "TPOS found position: " + position);

        // A timeline state saved for this tag and account takes priority over the timestamp search
        // above.
        TimelineState state;
        if (twitterAccount == null) {
            state = null;
        } else {
            state = twitterApi.getTimelineState(getTimelineTag(), twitterAccount.getAccountId());
        }

        // A second search against the state's timestamp; with no match, the position from the
        // first search is kept.
        if (state != null) {
            int count = items.size();
            for (int index = 0; index < count; index++) {
                Object item = items.get(index);
                if (MessageHelper.getCreatedAtTimeStamp(item) <= state.getTimestamp()) {
                    if (items.get(index) instanceof Tweet) {
                        UCLogger.i(TAG, "TPOS Found Last Timelineposition position of total (" + count + "): " + index
                                + " at Timestamp " + new Date(MessageHelper.getCreatedAtTimeStamp(item)) + " :"
                                + ((CommunicationEntity) items.get(index)).getText());
                    }
                    position = index;
                    break;
                }
            }
            // This clamp is against count, not count - 8, so the state's item itself can be the
            // target.
            if (position > count) {
                position = count;
            }
            if (position < 0) {
                position = 0;
            }
            last_visibleItem_position = position;
            // Returning here also skips deleting the state, so it can still be applied on a later
            // call once the view exists.
            if (getView() == null) {
                UCLogger.d(TAG, "Content view not yet created");
                return;
            }
            // Scrolls to the item with the state's saved pixel offset from the top.
            getListView().setSelectionFromTop(position, state.getyPos());
            ListView listView = getListView();
            if (listView != null) {
                listView.setSelectionFromTop(position, state.getyPos());
            }
            // Deleted after use, so a saved state is applied only once.
            twitterApi.deleteTimelineState(getTimelineTag(), twitterAccount.getAccountId());
            return;
        }

        // Without a view the index is still recorded in last_visibleItem_position, but the list is
        // not moved.
        if (getView() == null) {
            UCLogger.d(TAG, "Content view not yet created");
            return;
        }
        ListView listView = getListView();
        if (listView != null) {
            listView.setSelection(position);
        }
    }

    /**
     * Pairs with onResume: the receiver registered there is unregistered here, after the current
     * account is saved.
     */
    @Override
    public void onPause() {
        UCLogger.d(TAG, "onPause");

        super.onPause();
        saveLastAccount();
        getActivity().unregisterReceiver(newTweetsReceiver);
    }

    /**
     * Tries to start the current account's stream only when the service is bound and an account is
     * set; the hook is told of the new state in every case.
     */
    private void streamingStateChangedInternal(boolean streamingStatus) throws RemoteException {
        if (connector != null && connector.isServiceCreated()) {//try to start streaming
            if (twitterAccount != null) {
                startAccountStreaming(twitterAccount);
            }
        }

        onStreamingStateChanged(streamingStatus);
    }

    /**
     * Hook when the streaming state changed
     *
     * @param isStreamingOn Status of streaming
     */
    protected void onStreamingStateChanged(boolean isStreamingOn) throws RemoteException {
        UCLogger.d("===>STREMING", "streamingStateChanged isStreamingOn: " + isStreamingOn);
    }

    /**
     * Completes the refresh right away if streaming is active for the current account and the refresh is not forced
     */
    protected boolean skipRefreshIfStreaming(boolean forceRefresh) throws RemoteException {
        // The && chain queries the service only when it is bound and created. When the account is
        // already streaming and the refresh is not forced, completion is posted to the main
        // handler and true tells the caller to skip its own refresh.
        if (connector != null && connector.isServiceCreated() && connector.getBoundService().isStreamingActive(twitterAccount) && !forceRefresh) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    setRefreshCompleted();
                }
            });

            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        UCLogger.d(TAG, "onResume");
        // Kept to detect whether resuming changed the account.
        TwitterAccount oldAccount = twitterAccount;

        if (accountSpinner != null) {
            if (canShowAll()) {
                twitterAccount = accountSpinner.getSelectedAccountWithAllAccount();
            } else {
                twitterAccount = accountSpinner.getSelectedAccount();
            }
        }
        if (getUserVisibleHint()) {
            onPageVisible();
        }
        // Relies on twitterAccount being non-null here; content is reshown when the account
        // changed or the list has nothing to show.
        if (!twitterAccount.equals(oldAccount) || (getListAdapter() == null || getListAdapter().getCount() == 0)) {
            showContent();
        }

        // Applied again after onPageVisible, so the saved selection is what the spinner shows when
        // resuming ends.
        restoreLastAccountSelection(prefs);

        super.onResume();

        // Registered on the activity, not on the local broadcast manager; onPause unregisters it.
        getActivity().registerReceiver(newTweetsReceiver, new IntentFilter("galvibex.broadcast"));
    }

    /**
     * Refreshes the timeline before connecting so tweets sent while the stream was down are
     * fetched; an already connected stream is left alone.
     */
    private void scheduleStreamStartup(UserStream userStream) {
        if (userStream.isStreamConnected()) {
            UCLogger.d(TAG, "stream already connected, no need to start again");
            return;
        } else {
            UCLogger.d(TAG, "Refreshing timeline since streaming was down");
            onRefresh(false);

            UCLogger.d(TAG, "Starting stream");
            userStream.connect();
        }
    }

    /**
     * Disconnects right away, with no delay.
     */
    private void scheduleStreamShutdown(UserStream userStream) {
        userStream.disconnect();
    }

    @Override
    public void onStart() {
        UCLogger.d(TAG, "onStart");
        super.onStart();
        // While streaming is retired, no receiver is registered and no stream is started or
        // stopped.
        if (prefs.isStreamingRetired()) {
            UCLogger.d(TAG, "Retired, not performing any streaming actions");
        } else {
            if (prefs.useStreamingOnWifi()) {
                // Registered on the application context; onStop and stopAllStreams unregister it
                // there.
                UCLogger.d(TAG, "Registering connection receiver");
                //register an connection state receiver
                app.registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }

            // The else branch covers having no account or streaming on Wi-Fi being off: it sends
            // an immediate STOP when there is an account, and on Wi-Fi, if the hint has not been
            // shown yet, broadcasts a request to show it after 5 s.
            if (twitterAccount != null && prefs.useStreamingOnWifi()) {
                enableStreaming();
            } else {
                disableStreaming();

                if (isWifiConnected()) {
                    if (!prefs.isStreamingHintShown()) {
                        if (!prefs.isStreamingRetired()) {
                            mainHandler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    app.sendBroadcast(new Intent("broadcast.show.streaming.hint"));
                                }
                            }, 5000);
                            UCLogger.d(TAG, "Just sent broadcast!");
                        }
                    }

                }
            }
        }

    }

    @Override
    public void onStop() {
        UCLogger.d(TAG, "onStop");

        super.onStop();
        // Only the connectivity receiver is released here; streams are stopped on detach, on app
        // close or by connectivity changes.
        unregisterConnectionReceiver();
    }

    /**
     * Reacts at once to losing Wi-Fi by stopping the current account's stream directly through the
     * service. On regaining Wi-Fi it withdraws any pending STOP and queues a START 5 s ahead
     * unless one is already pending.
     */
    private class ConnectionChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context appCtx, final Intent intent) {
            UCLogger.d(TAG, "Connection state changed!");
            if (!prefs.useStreamingOnWifi()) {
                UCLogger.d(TAG, "not using streaming, nothing to do");
                return;
            }
            if (twitterAccount == null) {
                UCLogger.d(TAG, "no account, nothing to do");
                return;
            }
            // This stop bypasses the handler, so it is not delayed and cannot be withdrawn.
            if (!isWifiConnected()) {
                //Shutdown stream here
                UCLogger.w(TAG, "Stopping stream fron connection receiver");
                // If the service is not bound there is nothing to stop and the change is ignored.
                if (connector != null && connector.isServiceCreated()) {
                    try {
                        connector.getBoundService().stopStreaming(twitterAccount);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (mStreamHandler.hasMessages(MESSAGE_STOP, getWrapper(twitterAccount))) {
                    UCLogger.d(TAG, "Had old STOP message for " + twitterAccount.getUsername() + ", removing");
                    //prevent old STOP messages
                    mStreamHandler.removeMessages(MESSAGE_STOP, getWrapper(twitterAccount));
                }
                if (!mStreamHandler.hasMessages(MESSAGE_START, getWrapper(twitterAccount))) {
                    // Points the shared handler at the enclosing fragment, as every other sender
                    // does before queueing.
                    UCLogger.d(TAG, "Had no START message for " + twitterAccount.getUsername() + ", adding");
                    mStreamHandler.fragment = BaseTweetTimelineWithAccountSelection.this;
                    mStreamHandler.sendMessageDelayed(mStreamHandler.obtainMessage(MESSAGE_START, getWrapper(twitterAccount)), 5000L);
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Transparent so whatever lies behind the fragment's view shows through.
        view.setBackgroundColor(Color.TRANSPARENT);

        // Queried only when the service is already bound, so a view created before binding makes
        // no service call.
        if (connector != null && connector.isServiceCreated()) {
            try {
                connector.getBoundService().isStreamingActive(twitterAccount);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Restores last selected "All" account or single account using accountSpinner
     */
    public void restoreLastAccountSelection(UberSocialPreferences pref) {
        // Without prefs or a spinner there is nothing to restore, and twitterAccount stays as it
        // was.
        if (pref == null || accountSpinner == null) {
            return;
        }
        // Defaults to 0 when nothing was saved, and 0 is then passed to the spinner.
        int lastSavedLastSeenAccount = pref.getLastSeenAccountSelection(db, LAST_USER_ID_TAG, 0);
        final boolean canShowAll = canShowAll();
        // All saved in a fragment that cannot show it: account id 1 is shown and saving is turned
        // off, so the stored -1 survives for fragments that can show All.
        if (!canShowAll && lastSavedLastSeenAccount == -1) {
            saveSelectedAccount = false;
            accountSpinner.setAccountByAccountId(1);
        } else {
            saveSelectedAccount = true;
            accountSpinner.setAccountByAccountId(lastSavedLastSeenAccount);
            selectedAccountId = lastSavedLastSeenAccount;
        }
        // The account is read back from the spinner, so it reflects whatever setAccountByAccountId
        // actually selected.
        if (canShowAll) {
            twitterAccount = accountSpinner.getSelectedAccountWithAllAccount();
        } else {
            twitterAccount = accountSpinner.getSelectedAccount();
        }
    }

    /**
     * Needs accountSpinner to be non-null whenever saveSelectedAccount is true; it writes the
     * spinner's current id under LAST_USER_ID_TAG and mirrors it in selectedAccountId.
     */
    public void saveLastAccount() {
        // Example: with canShowAll true and All selected, -1 is stored, so
        // restoreLastAccountSelection later selects All again.
        if (saveSelectedAccount) {
            TwitterAccount selectedAccount = canShowAll() ? accountSpinner.getSelectedAccountWithAllAccount() : accountSpinner.getSelectedAccount();
            int accountId = selectedAccount.getAccountId();
            prefs.setLastSeenAccountSelection(db, LAST_USER_ID_TAG, accountId);
            selectedAccountId = accountId;
        }
    }

    /**
     * Receiver for an account change
     *
     */
    private class AccountChangedReceiver extends BroadcastReceiver {

        /**
         * Handles the same account switch as the spinner, for changes announced by broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without the extra are ignored, as is any intent received before the spinner
            // is installed.
            if (("ubersocial.broadcast.account.changed".equals(intent.getAction()) && intent.hasExtra(EXTRA_ACCOUNT))) {
                if (accountSpinner == null) {
                    return;
                }
                // The extra is read as a spinner position, defaulting to 0, the first row.
                int index = intent.getIntExtra(EXTRA_ACCOUNT, 0);

                TwitterAccount acc = (TwitterAccount) accountSpinner.getItemAtPosition(index);
                handleAccountChanged(acc);
            }
        }
    }

    /**
     * Listens for the new tweets broadcast and performs the refresh
     */
    private class NewTweetsReceiver extends BroadcastReceiver {

        /**
         * Reloads only when the page is visible and the broadcast carries an ids array; the ids
         * themselves are used only for that null check.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            if ("galvibex.broadcast".equals(intent.getAction())) {

                long[] newtweets = intent.getLongArrayExtra("ids");
                // A hidden page ignores the broadcast and reloads when it is next shown.
                if (getUserVisibleHint() && newtweets != null) {
                    showContent();
                    reloadTimeline();
                }
            }
        }
    }
}
