package com.galvibex.fragments.uberbarfragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.fragments.base.BaseTweetTimelineWithAccountSelection;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.net.NetworkManager;
import com.galvibex.ui.adapter.TweetAdapter;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that shows tweets marked as favorite by user.
 */

public class FavoriteFragment extends BaseTweetTimelineWithAccountSelection {
    public static final String TAG = "FavoriteFragment";

    /**
     * The action is prefixed with this package name; senders must use this constant to reach the
     * receiver.
     */
    public static final String TWEET_STATE_CHANGED = FavoriteFragment.class.getPackage().getName() + ".TWEET_STATE_CHANGED";
    public static final String FAVORITE_STATE_LIKE_STATUS = "FAVORITE_STATE_LIKE_STATUS";
    public static final String FAVORITE_STATE_LIKED = "FAVORITE_STATE_LIKED";
    public static final String FAVORITE_STATE_UNLIKED = "FAVORITE_STATE_UNLIKED";
    public static final String RETWEET_STATE_CHANGED = "RETWEET_STATE_CHANGED";

    /**
     * Upper bound on favorites kept in the cache per account; it also decides when caching stops
     * and when trimming runs.
     */
    private static int CACHEABLE_FAVORITES_COUNT = 100;

    @Override
    protected void handleDialogResult(int result) {
        super.handleDialogResult(result);
    }

    @Override
    public String getCaption() {
        return uiInteractionListener.getTxt(R.string.activity_title_likes).toString();
    }


    @Override
    public void updateContent() {
        onRefresh(false);
    }

    private boolean mFirstInit = false;
    private boolean mNeedOptimization;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mFirstInit = true;
        setEmptyText(R.string.no_tweets);
    }

    private long prevAccount = -1;

    @Override
    protected void handleAccountChanged(TwitterAccount tw) {
        super.handleAccountChanged(tw);
        // An account id of -1 is ignored after the base class has handled the change.
        if(tw.getAccountId() == -1) return;

        Activity target = getActivity();
        if (target == null) {
            return;
        }

        if (getListAdapter() != null) {
            getTweetAdapter().clearWithNotify();

        }
        showContent();

    }

    @Override
    protected void setupAdapter() {
        TweetAdapter adapter = new TweetAdapter(getActivity(), null, true);
        adapter.setUnreadMarksEnabled(false);
        adapter.init();
        setListAdapter(adapter);
    }

    public FavoriteFragment() {
    }

    public FavoriteFragment(TwitterAccount twitterAccount) {
        setTwitterAccount(twitterAccount);
    }

    @Override
    protected void showContent() {
        if (twitterAccount == null) return;
        initApp();
        if (app == null) return;

        //Favorite view content
        if (twitterAccount != null) {
            // A different account id drops the previous account's items and re-arms the first-load
            // path.
            if (prevAccount != twitterAccount.getAccountId()) {
                mFirstInit = true;
                items = new ArrayList<Tweet>();
            }
            prevAccount = twitterAccount.getAccountId();
        }

        // The cache is read only after a load for this account has returned at least one favorite
        // (cleared in onPostExecute); before that the cache is skipped and items stays as it was.
        if (!UberSocialApplication.getApp().getPrefs().isFirstFavoriteInit(twitterAccount.getAccountId())) {
            if (twitterAccount == null) {
                items = app.getCachedApi().DBgetFavorites();
            } else {
                items = app.getCachedApi().DBgetFavorites(twitterAccount.getAccountId());
            }
        }
        // With nothing cached on the first show, one network load starts instead; mFirstInit is
        // cleared first so an empty result does not loop back here.
        if (mFirstInit && (items == null || items.size() == 0) && !getStatusOfRefreshing()) {
            mFirstInit = false;
            updateContent();
            return;
        }

        if (items == null || items.size() == 0) {
            showEmptyViews();
        } else {
            // Only a cache read of more than 100 favorites arms the one-time trim in the
            // background load, which clears the flag and cuts the account's cache back to 100.
            mNeedOptimization = items.size() > CACHEABLE_FAVORITES_COUNT;
        }

        TweetAdapter adapter = getTweetAdapter();
        if (adapter != null && items != null && !items.isEmpty()) {
            getTweetAdapter().setTweets(items);
            setStatusOfRefreshing(false);
        }
        hideProgressBar();
    }

    private BroadcastReceiver favoriteStateChangedReceiver = new BroadcastReceiver() {
        /**
         * This method is called when the BroadcastReceiver is receiving an Intent
         * broadcast.  During this time you can use the other methods on
         * BroadcastReceiver to view/modify the current result values.  This method
         * is always called within the main thread of its process, unless you
         * explicitly asked for it to be scheduled on a different thread using
         * {@link android.content.Context#registerReceiver(android.content.BroadcastReceiver, android.content.IntentFilter, String, android.os.Handler)}.
         * When it runs on the main thread you should
         * never perform long-running operations in it (there is a timeout of
         * 10 seconds that the system allows before considering the receiver to
         * be blocked and a candidate to be killed). You cannot launch a popup dialog
         * in your implementation of onReceive().
         *
         * <p><b>If this BroadcastReceiver was launched through a &lt;receiver&gt; tag,
         * then the object is no longer alive after returning from this
         * function.</b>  This means you should not perform any operations that
         * return a result to you asynchronously -- in particular, for interacting
         * with services, you should use
         * {@link android.content.Context#startService(android.content.Intent)} instead of
         * {@link android.content.Context#bindService(android.content.Intent, android.content.ServiceConnection, int)}.
         * If you wish to interact with a service that is already running, you can use
         * {@link #peekService}.
         *
         * <p>The Intent filters used in {@link android.content.Context#registerReceiver}
         * and in application manifests are <em>not</em> guaranteed to be exclusive. They
         * are hints to the operating system about how to find suitable recipients. It is
         * possible for senders to force delivery to specific recipients, bypassing filter
         * resolution.  For this reason, {@link #onReceive(Context, Intent) onReceive()}
         * implementations should respond only to known actions, ignoring any unexpected
         * Intents that they may receive.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            // Intents without a like status are treated as possible retweet changes.
            String action = intent.getStringExtra(FAVORITE_STATE_LIKE_STATUS);
            if (action != null) {
                if (FAVORITE_STATE_LIKED.equals(action)) {
                    Tweet tweet = intent.getParcelableExtra("tweet");
                    if (tweet != null) {
                        showTimeline();
                        Log.i(TAG, "Tweet liked: " + tweet.getId());
                    }
                } else if (FAVORITE_STATE_UNLIKED.equals(action)) {
                    Tweet tweet = intent.getParcelableExtra("tweet");
                    if (tweet != null) {
                        // An unlike removes the tweet locally, while a like reloads the timeline.
                        removeTweet(tweet);
                        Log.i(TAG, "Tweet unliked: " + tweet.getId());
                    }
                }
            } else {
                if (intent.getBooleanExtra(RETWEET_STATE_CHANGED, false)) {
                    showTimeline();
                }
            }
        }

    };

    private void removeTweet(Tweet tweet) {
        if (tweet == null || getTweetAdapter() == null) return;
        getTweetAdapter().removeTweet(tweet.getId());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered on attach and unregistered on detach, so both calls must stay paired on the
        // same context.
        LocalBroadcastManager.getInstance(UberSocialApplication.getApp().getApplicationContext()).registerReceiver(favoriteStateChangedReceiver, new IntentFilter(TWEET_STATE_CHANGED));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(UberSocialApplication.getApp().getApplicationContext()).unregisterReceiver(favoriteStateChangedReceiver);
    }

    /**
     * Result of one load; older tells onPostExecute which end of the list to extend.
     */
    private static class ResponseParams {
        List<Tweet> tweets;
        boolean older;
    }

    /**
     * cursorId is the oldest or newest id shown, or 0 when the list is empty.
     */
    private static class RequestParams {
        long cursorId; // Cursor
        boolean older; // Is older than
        boolean cacheFull; // means favorite list is full of cache
    }

    @Override
    public void onRefresh(boolean next) {
        UCLogger.i(TAG,"::onRefresh: " + next);
        // A load already in flight makes this call a no-op rather than starting a second task.
        if(getStatusOfRefreshing()) return;
        super.onRefresh(next);
        TweetAdapter adapter = (TweetAdapter) getListAdapter();
        RequestParams rsp = new RequestParams();
        if (next) {
            Long currentOldestId = adapter.getOldestId();
            // An empty adapter gives a cursor of 0.
            rsp.cursorId = currentOldestId != null ? currentOldestId : 0L;
        } else {
            Long currentNewestId = adapter.getNewestId();
            rsp.cursorId = currentNewestId != null ? currentNewestId : 0L;
        }
        try {
            rsp.older = next;
            // Once the adapter holds CACHEABLE_FAVORITES_COUNT (100) or more tweets, later pages
            // are still shown but are no longer written to the cache.
            rsp.cacheFull = adapter.getCount() >= CACHEABLE_FAVORITES_COUNT;
            setStatusOfRefreshing(true);
            new LoadMoreItemsAsyncTask().execute(rsp);
        } catch (Exception e) {
            setStatusOfRefreshing(false);
            String message = e.getMessage();
            if (message != null) {
                UCLogger.e(TAG,e.getMessage());
            }
        }
    }

    private class LoadMoreItemsAsyncTask extends AsyncTask<RequestParams, Void, ResponseParams> {

        @Override
        protected ResponseParams doInBackground(RequestParams... params) {
            // Without a request there is nothing to load; null leaves the list unchanged.
            if (params == null || params.length == 0) return null;
            try {
                boolean next = params[0].older;
                boolean isFull = params[0].cacheFull;
                // For older pages the cursor is lowered by one so the request starts just below
                // the oldest tweet already shown, e.g. an oldest id of 5000 asks for 4999 and
                // earlier; newer pages pass the newest id unchanged.
                long cursorId = params[0].older ? params[0].cursorId - 1 : params[0].cursorId;
                ResponseParams response = new ResponseParams();
                response.older = next;
                // Check connectivity
                if (NetworkManager.getInstance().isNetworkAvailable() &&
                        !app.getCachedApi().getTwitterApi().isRateLimited()) {
                    // The flag is set in onRefresh before the task starts and always cleared in
                    // onPostExecute, even when the result is null.
                    setStatusOfRefreshing(true);
                    try {
                        response.tweets = twitterApi.getTwitterApi().getFavorites(cursorId, next);
                        if (twitterAccount != null) {
                            if (!isFull) {
                                app.getCachedApi().cacheFavorites(response.tweets, app.getPrefs().isEnableTwitlongerAutoExpand());
                            }
                            /*
                            Be careful this action might cause cache swipe if the API 's response maintain size larger than the current cache size
                             */
                            if (mNeedOptimization) {
                                mNeedOptimization = false;
                                app.getCachedApi().trimFavoritesCacheForAccount(twitterAccount.getAccountId(), CACHEABLE_FAVORITES_COUNT);
                            }
                        }
                    } catch (Exception e) {
                        NetworkManager.broadcastError(FavoriteFragment.this, e, getActivity(), isRefreshing());
                    }
                }
                // Offline or rate-limited still returns a response, with
                // tweets left null, so onPostExecute clears items and the empty views are shown.
                return response;
            } catch (Exception e) {
                if (getActivity() != null)
                    NetworkManager.broadcastError(FavoriteFragment.this, e, getActivity(), isRefreshing());
                String message = e.getMessage();
                if (message != null) {
                    UCLogger.e(TAG,e.getMessage());
                }
            }
            return null;
        }


        @Override
        protected void onPostExecute(ResponseParams objects) {
            super.onPostExecute(objects);
            setStatusOfRefreshing(false);
            hideProgressBar();
            setRefreshCompleted();

            // A null result means the load threw; the refresh state above is reset before this
            // return.
            if (objects == null) return;
            items = objects.tweets;
            showEmptyViews();

            TweetAdapter adapter = (TweetAdapter) getListAdapter();
            try {
                // An empty adapter takes the whole result; otherwise older pages go to the bottom
                // and newer ones to the top.
                if (adapter.getCount() == 0) {
                    // Initialize tweets data.
                    adapter.setTweets(items);
                } else if (objects.older) {
                    // Append new tweets to the end of the current list.
                    adapter.addTweetsToBottom(items);
                } else {
                    // Add new tweets to the beginning of the list.
                    adapter.addTweetsToTop(items);
                }
                adapter.notifyDataSetChanged();
                if (items != null && !items.isEmpty()) {
                    // The first-load flag is cleared only by a non-empty result, so an empty
                    // account keeps going to the network on later shows.
                    UberSocialApplication.getApp().getPrefs().setFirstFavoriteInit(twitterAccount.getAccountId(), false);
                }
            } catch (Exception e) {
                String message = e.getMessage();
                if (message != null) {
                    UCLogger.e(TAG,e.getMessage());
                }
            }
        }
    }


}
