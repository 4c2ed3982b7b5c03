/*
 * Shows a retweets timeline for a selected Twitter account, with a radio selector that switches
 * between retweet filters, each keeping its own RetweetAdapter and page counter. Choosing a filter
 * or refreshing calls onRefresh, which builds RetweetsParams from the filter and account and
 * starts LoadMoreRetweetsAsyncTask. That task fetches tweets through the fragment's twitterApi. On
 * completion it writes them into the adapter for the filter current at that moment, makes that
 * adapter the list adapter and advances that filter's page. A refreshing flag, set in onRefresh
 * and cleared when the task finishes or is cancelled, stops a second load from starting meanwhile;
 * a local broadcast receiver, registered in onAttach and removed in onDetach, reloads on like or
 * unlike events.
 */
package com.galvibex.fragments.uberbarfragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.async.AbsAsyncTask;
import com.galvibex.fragments.base.BaseTweetTimelineWithAccountSelection;
import com.galvibex.model.TimelineGap;
import com.galvibex.model.twitter.CommunicationEntity;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.net.NetworkManager;
import com.galvibex.net.api.twitter.TwitterApiWrapper;
import com.galvibex.ui.adapter.RetweetAdapter;
import com.galvibex.ui.adapter.TweetAdapter;
import com.solronex.async.LoadMoreResult;
import com.solronex.helper.UCLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class RetweetsFragment extends BaseTweetTimelineWithAccountSelection {

    /**
     * Simple class name, passed to UpdateMessages as the timeline identifier when fetching
     * retweets to me.
     */
    public static final String TIMELINE = RetweetsFragment.class.getSimpleName();

    private static final String TAG = "RetweetsAdapter";

    /**
     * One adapter per filter, so switching tabs swaps the list content instead of refetching into
     * a shared list; handleResult picks among them by the current filter.
     */
    private RetweetAdapter ofMeAdapter;
    private RetweetAdapter toMeAdapter;

    private RetweetAdapter ofUsersAdapter;

    /**
     * Next page to load per filter, starting at 1; a value of 1 makes the next non-empty result
     * replace the adapter contents, and a load that leaves the adapter non-empty advances it.
     */
    private AtomicInteger ofMePage = new AtomicInteger(1);
    private AtomicInteger toMePage = new AtomicInteger(1);
    private AtomicInteger ofUsersPage = new AtomicInteger(1);

    /**
     * Current filter, read by onRefresh to build the request and again by handleResult to choose
     * the destination adapter, so the filter at completion time decides where results land.
     */
    private RetweetFilter filter = RetweetFilter.RETWEETS_OF_ME;

    private RadioGroup mySelector;
    private AppCompatRadioButton myTweetsRadioButton;
    private AppCompatRadioButton oterTweetsRadioButton;

    public RetweetsFragment() {
    }

    public RetweetsFragment(TwitterAccount account) {
        this.twitterAccount = account;
    }

    /**
     * Loads one batch of retweets in loadInBackground and applies it to the fragment in
     * onPostExecute, reaching the fragment through fragmentRef.
     */
    private static class LoadMoreRetweetsAsyncTask extends AbsAsyncTask<RetweetsFragment, LoadMoreRetweetsAsyncTask.RetweetsParams, Void, LoadMoreResult<List<Tweet>>> {
        /**
         * Only used by shouldShowProgress; results are written to the adapter chosen by the
         * filter, not to this one.
         */
        private final ListAdapter adapter;

        public LoadMoreRetweetsAsyncTask(RetweetsFragment fragment, ListAdapter adapter) {
            super(fragment);
            this.adapter = adapter;
        }

        /**
         * On success, selects the adapter and page counter for the fragment's filter, clears the
         * adapter on page 1 before appending, installs it as the list adapter if another one is
         * showing, and advances the page when the adapter holds items.
         */
        private void handleResult(RetweetsFragment fragment, LoadMoreResult<List<Tweet>> result) {
            if (result.isSuccess()) {

                TweetAdapter adapterToUse;
                AtomicInteger pageToChange;

                switch (fragment.filter) {
                    case RETWEETS_OF_ME:
                        adapterToUse = fragment.ofMeAdapter;
                        pageToChange = fragment.ofMePage;
                        break;
                    case RETWEETS_TO_ME:
                        adapterToUse = fragment.toMeAdapter;
                        // Resetting here means the page check below always sees 1 for this filter,
                        // so every non-empty result replaces the adapter contents instead of
                        // appending.
                        fragment.toMePage.set(1);
                        pageToChange = fragment.toMePage;
                        break;
                    default:
                        adapterToUse = fragment.ofUsersAdapter;
                        pageToChange = fragment.ofUsersPage;
                }

                // append tweets list
                if (!result.result.isEmpty()) {
                    // Page 1 means a fresh load, so old rows go and the new batch replaces them
                    // rather than duplicating them.
                    if (pageToChange.get() == 1)
                        adapterToUse.clear();
                    adapterToUse.addThreadedList(result.result);

                    ListAdapter tmpAdapter = fragment.getListAdapter();
                    // The user may have switched tabs while the task ran, so the list can be
                    // showing another filter's adapter; swap only when it differs.
                    if (tmpAdapter == null || tmpAdapter != adapterToUse) {
                        fragment.setListAdapter(adapterToUse);
                    }
                }

                // Example: page 1 with 20 tweets loaded moves ofMePage to 2; an adapter that is
                // still empty leaves the page alone and shows the no-results text.
                if (!isAdapterEmpty(adapterToUse)) {
                    pageToChange.incrementAndGet();
                } else {
                    fragment.setEmptyText(R.string.no_results_found);
                }

            }
            // Runs on failure as well as success.
            fragment.getTweetAdapter().notifyDataSetChanged();
        }

        @Override
        protected LoadMoreResult<List<Tweet>> loadInBackground(RetweetsParams... params) {
            // Only the first params object is read; onRefresh always passes exactly one.
            RetweetsParams track = params[0];
            RetweetsFragment fragment = fragmentRef.get();
            try {
                List<Tweet> tweets = new ArrayList<>();
                // The account is set on the API wrapper before any call, so each request is made
                // as the account chosen in onRefresh.
                TwitterApiWrapper api = fragment.twitterApi.getTwitterApi();
                api.setAccount(track.account);

                switch (track.filter) {
                    case RETWEETS_OF_ME:
                        tweets.addAll(api.getRetweets_of_me(track.account, track.sinceId, track.maxId));
                        break;
                    case RETWEETS_TO_ME:
                        // This branch does not read track.sinceId; it derives its own from the
                        // first entry of getTweetAdapter(), or 0 when that list is empty.
                        long sinceId = 0;
                        TweetAdapter tweetAdapter1 = fragment.getTweetAdapter();
                        if (tweetAdapter1.getCount() > 0) {
                            CommunicationEntity item = (CommunicationEntity) tweetAdapter1.getTweets().get(0);
                            // a gap entry carries no usable id, fall back to the second entry
                            if (item instanceof TimelineGap && tweetAdapter1.getCount() > 1)
                                item = (CommunicationEntity) tweetAdapter1.getTweets().get(1);
                            sinceId = item.getId();
                        }

                        // Calls UpdateMessages with that sinceId and the account's user id and
                        // name, then collects the tweets getRetweetsToMe returns for the account.
                        fragment.twitterApi.UpdateMessages(false, track.account.getUser_id(), sinceId, track.account.getUsername(), fragment.prefs.isEnableTwitlongerAutoExpand(), false, RetweetsFragment.TIMELINE);

                        tweets.addAll(fragment.twitterApi.getRetweetsToMe(track.account));
                        break;
                    case RETWEETS_OF_USER:
                        // Here track.sinceId carries the value of ofUsersPage, set by onRefresh.
                        if (track.account != null)
                            tweets.addAll(api.getRetweeted_by_user(track.sinceId, track.getUsername()));
                        break;
                }
                return new LoadMoreResult<List<Tweet>>(tweets);
            } catch (Exception e) {
                e.printStackTrace();
                NetworkManager.broadcastError(fragment, e, fragment.getActivity(), fragment.isRefreshing());
                UCLogger.e(TAG, "Retweet loading more failed " + track, e);
                return new LoadMoreResult<List<Tweet>>(e);
            }
        }

        /**
         * Clears the refreshing flag on cancel too; otherwise onRefresh would keep returning
         * early.
         */
        @Override
        protected void onCancelled(RetweetsFragment actualFragment) {
            super.onCancelled(actualFragment);
            actualFragment.setRefreshCompleted();
            actualFragment.setStatusOfRefreshing(false);
        }

        /**
         * Completion order: end the refresh indicator, merge results, show the empty state on
         * failure or an empty batch, then clear the refreshing flag so new loads can start.
         */
        @Override
        protected void onPostExecute(RetweetsFragment actualFragment, LoadMoreResult<List<Tweet>> result) {
            super.onPostExecute(actualFragment, result);
            actualFragment.setRefreshCompleted();
            handleResult(actualFragment, result);
            if (!result.isSuccess() || result.result.isEmpty()) {
                actualFragment.setEmptyText(R.string.no_results_found);
                actualFragment.showEmptyViews();
            }
            actualFragment.setStatusOfRefreshing(false);
        }

        @Override
        protected boolean shouldShowProgress() {
            // Progress appears only while the target adapter has no rows, so paging onto a filled
            // list runs without it.
            return fragmentRef.get() != null && isAdapterEmpty(adapter);
        }

        /**
         * Describes one load; sinceId and maxId default to 0, and the setters return this so
         * onRefresh can chain them straight into execute.
         */
        protected static class RetweetsParams {
            TwitterAccount account;
            RetweetFilter filter;
            long sinceId = 0;
            long maxId = 0;

            public RetweetsParams(RetweetFilter filter, TwitterAccount account) {
                this.account = account;
                this.filter = filter;
            }

            /**
             * Throws NullPointerException if account is null; loadInBackground calls it only after
             * checking account.
             */
            public String getUsername() {
                return account.getUsername();
            }

            public RetweetsParams setMaxId(long maxId) {
                this.maxId = maxId;
                return this;
            }

            public RetweetsParams setSinceId(long sinceId) {
                this.sinceId = sinceId;
                return this;
            }
        }
    }

    /**
     * A like or unlike broadcast carrying a tweet triggers a full reload through updateContent; an
     * intent with no like status but RETWEET_STATE_CHANGED set to true calls showTimeline instead.
     */
    private BroadcastReceiver favoriteStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                String likeStatus = intent.getStringExtra("FAVORITE_STATE_LIKE_STATUS");
                if (likeStatus != null) {
                    if ("FAVORITE_STATE_LIKED".equals(likeStatus)) {
                        Tweet tweet = intent.getParcelableExtra("tweet");
                        if (tweet != null) {
                            updateContent();
                            Log.i(TAG, "Tweet liked: " + tweet.getId());
                        }

                    } else if ("FAVORITE_STATE_UNLIKED".equals(likeStatus)) {
                        Tweet tweet = intent.getParcelableExtra("tweet");
                        if (tweet != null) {
                            updateContent();
                            Log.i(TAG, "Tweet unliked: " + tweet.getId());
                        }
                    }
                } else {
                    boolean retweetStateChanged = intent.getBooleanExtra("RETWEET_STATE_CHANGED", false);
                    if (retweetStateChanged) {
                        showTimeline();
                    }
                }
            }


        }
    };
    /**
     * View id of the checked radio button, or -1 before any choice; saved in onSaveInstanceState
     * and restored in onCreate so the tab survives recreation.
     */
    private int selectedTab = -1;

    /**
     * Reads the divider drawable from the theme's listViewStyle so the separator under the
     * selector matches list dividers.
     */
    private Drawable getDividerDrawable() {
        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.listViewStyle, typedValue, true);
        int[] attrs = new int[]{
                android.R.attr.divider,
        };
        TypedArray ta = getContext().obtainStyledAttributes(typedValue.data, attrs);
        Drawable divider = ta.getDrawable(0);
        ta.recycle();
        return divider;
    }

    /**
     * Returns the listViewStyle divider height in pixels, or -1 when the style does not define it.
     */
    private int getDividerHeight() {
        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.listViewStyle, typedValue, true);
        int[] attrs = new int[]{
                android.R.attr.dividerHeight,
        };
        TypedArray ta = getContext().obtainStyledAttributes(typedValue.data, attrs);
        int dividerHeight = ta.getDimensionPixelSize(0, -1);
        ta.recycle();
        return dividerHeight;
    }

    @Override
    protected void handleAccountChanged(TwitterAccount newAccount) {
        super.handleAccountChanged(newAccount);

        // An account id of -1 stops here, after the base class has handled the change, without
        // clearing or reloading.
        if (newAccount.getAccountId() == -1) {
            return;
        }

        // Clearing first keeps rows from the previous account off screen; onRefresh(false) then
        // resets the current filter's page to 1.
        if (getTweetAdapter() != null)
            getTweetAdapter().clearWithNotify();
        if (twitterApi != null) {
            onRefresh(false);
        }
    }

    /**
     * byId indexes declaration order and ignores id: position 1 gives RETWEETS_TO_ME although its
     * id is 2, and positions past 2 throw ArrayIndexOutOfBoundsException.
     */
    public static enum RetweetFilter {
        RETWEETS_OF_ME(0), RETWEETS_TO_ME(2), RETWEETS_OF_USER(3);

        long id = 0;

        RetweetFilter(long id) {
            this.id = id;
        }

        public static RetweetFilter byId(int position) {
            return RetweetFilter.values()[position];
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Registered on the application context's LocalBroadcastManager; onDetach unregisters the
        // same receiver, so the two calls must stay paired.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(UberSocialApplication.getApp().getApplicationContext());
        lbm.registerReceiver(favoriteStateChangedReceiver, new IntentFilter(FavoriteFragment.TWEET_STATE_CHANGED));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the checked tab id, or -1 if none was saved, which makes setupAdapter
            // choose the default tab.
            selectedTab = savedInstanceState.getInt("selected_tab", -1);
        }
    }

    @Override
    public String getCaption() {
        return uiInteractionListener.getTxt(R.string.menu_retweets).toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The base timeline view is nested inside the inflated layout below the selector rather
        // than returned directly.
        FrameLayout tweetTimelineView = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);

        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_retweet_fragment_layout, container, false);


        mySelector = layout.findViewById(R.id.selector);

        LinearLayout divider = layout.findViewById(R.id.divider1);
        ViewGroup.LayoutParams params = divider.getLayoutParams();
        // Twice the theme's divider height; if the style has none, -1 times 2 gives -2, which
        // LayoutParams reads as WRAP_CONTENT.
        params.height = getDividerHeight() * 2;
        divider.setLayoutParams(params);
        divider.setBackground(getDividerDrawable());

        // Height 0 with weight 1 makes the timeline take all vertical space left below the
        // selector and divider.
        layout.addView(tweetTimelineView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        return layout;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(UberSocialApplication.getApp().getApplicationContext());
        lbm.unregisterReceiver(favoriteStateChangedReceiver);
    }

    @Override
    public void onRefresh(boolean isAutoRefresh) {
        // A load already in progress makes this return; the flag is cleared only by the task's
        // onPostExecute or onCancelled.
        if (getStatusOfRefreshing())
            return;

        // The spinner's current account takes precedence; with no account there is nothing to
        // load.
        if (accountSpinner != null)
            twitterAccount = accountSpinner.getSelectedAccount();

        if (twitterAccount == null)
            return;

        super.onRefresh(isAutoRefresh);

        LoadMoreRetweetsAsyncTask.RetweetsParams params = new LoadMoreRetweetsAsyncTask.RetweetsParams(filter, twitterAccount);

        // Set before starting the task so a second call arriving meanwhile returns early.
        setStatusOfRefreshing(true);
        switch (filter) {
            case RETWEETS_OF_ME:
                clearIfUpdating(isAutoRefresh, ofMePage);

                // Example: if the last shown tweet has id 500, maxId becomes 499, so an auto
                // refresh asks for tweets older than the current list; a manual refresh sends
                // maxId 0.
                long maxId = 0;

                List tweets = ofMeAdapter.getTweets();
                if (tweets != null && tweets.size() > 0)
                    maxId = ((CommunicationEntity) tweets.get(tweets.size() - 1)).getId() - 1;

                if (isAutoRefresh)
                    params.setMaxId(maxId);
                new LoadMoreRetweetsAsyncTask(this, ofMeAdapter).execute(params);
                break;
            case RETWEETS_TO_ME:
                clearIfUpdating(isAutoRefresh, toMePage);
                // Sends the page counter as sinceId; loadInBackground does not read it for this
                // filter and computes its own instead.
                new LoadMoreRetweetsAsyncTask(this, toMeAdapter).execute(params.setSinceId(toMePage.get()));
                break;
            case RETWEETS_OF_USER:
                clearIfUpdating(isAutoRefresh, ofUsersPage);
                // The adapter given here only decides whether progress shows; results go to
                // ofUsersAdapter through the filter switch in handleResult.
                new LoadMoreRetweetsAsyncTask(this, ofMeAdapter).execute(params.setSinceId(ofUsersPage.get()));
                break;
            default:
                // Clears the flag so a filter that starts no task does not block later refreshes.
                setStatusOfRefreshing(false);
                break;
        }
    }

    /**
     * A non-auto refresh starts over: page 1 makes handleResult clear the adapter before adding
     * the new batch.
     */
    private void clearIfUpdating(boolean isAutoFresh, AtomicInteger page) {
        if (!isAutoFresh) {
            page.set(1);
        }
    }

    /**
     * Left empty; list content here is shown by setListAdapter in handleResult and in the selector
     * listener.
     */
    @Override
    protected void showContent() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (selectedTab != -1) {
            outState.putInt("selected_tab", selectedTab);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Initial empty text; handleResult and onPostExecute replace it with no_results_found
        // after a load finds nothing.
        setEmptyText(R.string.no_retweets);
    }

    /**
     * Relies on mySelector, which onCreateView assigns, so it must run after the view is created.
     */
    @Override
    protected void setupAdapter() {
        ofMeAdapter = new RetweetAdapter(getActivity());
        toMeAdapter = new RetweetAdapter(getActivity());
        ofUsersAdapter = new RetweetAdapter(getActivity());

        ofMeAdapter.init();
        toMeAdapter.init();
        ofUsersAdapter.init();

        mySelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The your-tweets button maps to position 0 (RETWEETS_OF_ME) and every other id to
                // position 1 (RETWEETS_TO_ME).
                RetweetFilter filter = RetweetFilter.byId(checkedId == R.id.retweets_your_tweets ? 0 : 1);

                UCLogger.i(TAG, "Item selected: " + filter + " " + (checkedId == R.id.retweets_your_tweets ? 0 : 1));
                // Set before onRefresh below so both the request and handleResult use the new
                // filter.
                RetweetsFragment.this.filter = filter;

                RadioButton btn = group.findViewById(checkedId);
                // Acts only when the reported button is now checked.
                if (btn.isChecked()) {
                    switch (checkedId) {
                        case R.id.retweets_your_tweets:
                            selectedTab = R.id.retweets_your_tweets;
                            setListAdapter(ofMeAdapter);
                            break;
                        case R.id.retweets_other_tweets:
                            selectedTab = R.id.retweets_other_tweets;
                            setListAdapter(toMeAdapter);
                            break;
                        default:
                            setListAdapter(ofUsersAdapter);
                    }
                    // Each tab change reloads the chosen filter from page 1.
                    onRefresh(false);
                }
            }
        });
        // On first show the other-tweets tab is checked after a 200 ms delay; a restored tab is
        // checked through post. Checking fires the listener above, which starts the first load.
        if (selectedTab == -1) {
            selectedTab = R.id.retweets_other_tweets;
            mySelector.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mySelector.check(selectedTab);
                }
            }, 200);
        } else {
            mySelector.post(new Runnable() {
                @Override
                public void run() {
                    mySelector.check(selectedTab);
                }
            });
        }
    }

    @Override
    public void updateContent() {
        // Reloads the current filter from page 1; the broadcast receiver also calls this on like
        // changes.
        UCLogger.i(TAG, "updateContent");
        onRefresh(false);
    }


}
