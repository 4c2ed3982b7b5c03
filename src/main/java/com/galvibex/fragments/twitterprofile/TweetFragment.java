/*
 * Shows one user's own tweets in a profile list. A full refresh runs FillBufferAsyncTask with the
 * screen name and the newest id in the adapter (0 when empty) and adds the returned tweets;
 * load-more runs LoadMoreTweetsAsyncTask with the oldest id to fetch earlier tweets. On success,
 * both tasks first pass the batch to the hosting activity when it implements
 * OnTweetsFetchedListener, then add it to the adapter. The user is kept both in the arguments and
 * in saved state, and onStop cancels any unfinished task.
 */
package com.galvibex.fragments.twitterprofile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;

import com.galvibex.R;
import com.galvibex.async.AbsAsyncTask;
import com.galvibex.fragments.base.BaseTweetTimelineFragment;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.User;
import com.galvibex.net.NetworkManager;
import com.galvibex.net.api.twitter.TwitterApiWrapper;
import com.galvibex.ui.adapter.FavoritesAdapter;
import com.galvibex.ui.adapter.TweetAdapter;
import com.solronex.async.AsyncTask;
import com.solronex.async.LoadMoreResult;
import com.solronex.net.api.twitter.TwitterException;

import java.util.List;

public class TweetFragment extends BaseTweetTimelineFragment {

    public static final String TAG = TweetFragment.class.getName();

    /**
     * Starts at 1 and is read and changed only from outside this class, since neither task here
     * touches it.
     */
    public int page = 1;
    private User user;
    private OnTweetsFetchedListener onTweetsFetchedListener;
    private TweetAdapter adapter;
    private FillBufferAsyncTask updateAsyncTask;
    private LoadMoreTweetsAsyncTask loadingMoreAsyncTask;

    /**
     * Upper bound on tweets per request, passed to both the fill and load-more API calls.
     */
    private static final int MAX_TWEETS_COUNT = 100;

    public static Fragment newInstance(User user) {
        Fragment fragment = new TweetFragment();

        Bundle args = new Bundle();
        args.putParcelable("user", user);
        fragment.setArguments(args);

        return fragment;
    }






    @Override
    protected void onUserUpdated(User user) {
        if (adapter != null) adapter.updateUser(user);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The listener is set only for activities implementing OnTweetsFetchedListener; otherwise
        // it stays null and the tasks skip the callback.
        if (activity instanceof OnTweetsFetchedListener)
            onTweetsFetchedListener = (OnTweetsFetchedListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
            user = savedInstanceState.getParcelable("user");

        user = getArguments().getParcelable("user");
        loadingMoreAsyncTask = new LoadMoreTweetsAsyncTask(this);
    }

    @Override
    public void onRefresh(boolean nextPage) {
        super.onRefresh(nextPage);

        // With no adapter or user, the progress bar is hidden and the empty view shown instead of
        // starting a request.
        if (adapter == null || user == null) {
            hideProgressBar();
            showEmptyViews();
            return;
        }

        if (nextPage) {
            //Cancel if there is another load more operation in progress
            if (loadingMoreAsyncTask != null && loadingMoreAsyncTask.getStatus() != AsyncTask.Status.FINISHED)
                loadingMoreAsyncTask.cancel(true);

            loadingMoreAsyncTask = new LoadMoreTweetsAsyncTask(this);

            // Stays 0 for an empty list; otherwise the oldest id in the adapter becomes the
            // load-more anchor.
            long id = 0;
            if (adapter.getCount() > 0)
                id = adapter.getOldestId();

            LoadMoreTweetsAsyncTask.Params params = new LoadMoreTweetsAsyncTask.Params(id, user.screenName);

            loadingMoreAsyncTask.execute(params);

        } else {
            long id = 0;
            // The newest id in the list is the lower anchor for the fill; an empty list sends 0.
            if (adapter.getCount() > 0) id = adapter.getNewestId();

            if (updateAsyncTask != null && updateAsyncTask.getStatus() != AsyncTask.Status.FINISHED)
                updateAsyncTask.cancel(true);


            updateAsyncTask = new FillBufferAsyncTask(this);
            // The long id is autoboxed to Long, which is the type FillBufferAsyncTask casts
            // args[1] to.
            updateAsyncTask.execute(user.screenName, id);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // An empty list on resume starts a full refresh, which is how the first load begins.
        if (adapter != null && adapter.getCount() == 0) showContent();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The saved user is read back in onCreate and onViewCreated.
        outState.putParcelable("user", user);
    }

    /**
     * Stopping the fragment cancels both task kinds, so no fetch started here keeps running past
     * onStop.
     */
    @Override
    public void onStop() {
        super.onStop();

        //Cancel if there is another load more operation in progress
        if (loadingMoreAsyncTask != null && loadingMoreAsyncTask.getStatus() != AsyncTask.Status.FINISHED)
            loadingMoreAsyncTask.cancel(true);

        //Cancel if there is an update operation in progress
        if (updateAsyncTask != null && updateAsyncTask.getStatus() != AsyncTask.Status.FINISHED)
            updateAsyncTask.cancel(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Restores the user before super.onViewCreated runs, so any base setup done there already
        // sees it.
        if (savedInstanceState != null)
            user = savedInstanceState.getParcelable("user");

        super.onViewCreated(view, savedInstanceState);

        setEmptyText(R.string.no_tweets);
    }

    @Override
    protected void setupAdapter() {
        // Without a user no adapter is installed, and onRefresh later falls into its empty-view
        // branch.
        if (user == null) return;

        if (adapter == null) {
            setListAdapter(new FavoritesAdapter(getActivity(), user.screenName, null, false));
        } else {
            setListAdapter(adapter);
        }
        setEmptyText(R.string.no_tweets);
    }

    @Override
    public void setListAdapter(ListAdapter listadapter) {
        super.setListAdapter(listadapter);

        adapter = (TweetAdapter) listadapter;
    }

    @Override
    protected boolean isMarkAllReadEnabled() {
        return false;
    }

    @Override
    public String getCaption() {
        // A fixed caption string rather than a string resource, so it does not need an attached
        // activity.
        return "Tweets";
    }

    @Override
    protected void showContent() {
        onRefresh(false);
    }

    @Override
    public void updateContent() {
        onRefresh(false);
    }



    /**
     * Callback for the hosting activity; in this class only onTweetsFetched is called, once per
     * successful fill or load-more batch.
     */
    public interface OnTweetsFetchedListener {
        void fetchTweets();

        void onTweetsFetched(List<Tweet> tweets);

        List<Tweet> getFetchedTweets();
    }


    /**
     * Appends older tweets; takes one Params with the oldest id and screen name, and always
     * returns a LoadMoreResult, holding either the tweets or the exception.
     */
    private static class LoadMoreTweetsAsyncTask extends AbsAsyncTask<TweetFragment, LoadMoreTweetsAsyncTask.Params, Void, LoadMoreResult<List<Tweet>>> {

        public LoadMoreTweetsAsyncTask(TweetFragment fragment) {
            super(fragment);
        }

        @Override
        protected LoadMoreResult<List<Tweet>> fetchInBackground(Params... args) {
            try {
                TweetFragment fragment = fragmentRef.get();
                // If the fragment is already gone, this throws NullPointerException; it is caught
                // below, an error result is returned, and nothing is broadcast since the fragment
                // is null.
                TwitterApiWrapper api = fragment.app.getTwitterApi();

                // The oldest id is passed unchanged, with MAX_TWEETS_COUNT as the count.
                List<Tweet> tweets = api.getUserTimelineBeforeProfile(args[0].screenName,
                        MAX_TWEETS_COUNT, args[0].tweetId);

                return new LoadMoreResult<List<Tweet>>(tweets);
            } catch (Exception e) {
                TweetFragment fragment = fragmentRef.get();
                if (fragment != null)
                    NetworkManager.broadcastError(fragment, e, fragment.getActivity());
                return new LoadMoreResult<List<Tweet>>(e);

            }
        }

        @Override
        protected void onPrepare(TweetFragment fragment) {
            super.onPrepare(fragment);

            if (fragment == null || fragment.getView() == null || fragment.getListView() == null) {
                return;
            }

            fragment.setRefreshCompleted();
        }

        @Override
        protected void onResult(TweetFragment fragment, LoadMoreResult<List<Tweet>> result) {
            super.onResult(fragment, result);

            fragment.setRefreshCompleted();

            // On success the listener hears about the batch before the adapter receives it; a
            // failed result changes nothing.
            if (result.isSuccess()) {

                if (getListener(fragment) != null) getListener(fragment).onTweetsFetched(result.result);

                getAdapter(fragment).addThreadedList(result.result);
                getAdapter(fragment).notifyDataSetChanged();
            }
        }

        private static class Params {

            final long tweetId;
            final String screenName;

            public Params(long tweetId, String screenName) {
                this.tweetId = tweetId;
                this.screenName = screenName;
            }
        }

        @Override
        protected boolean shouldShowProgress() {
            return fragmentRef.get() != null && isAdapterEmpty(fragmentRef.get().getTweetAdapter());
        }

    }

    /**
     * Fetches tweets newer than the given id; execute must receive the screen name and a Long id,
     * in that order.
     */
    private static class FillBufferAsyncTask extends AbsAsyncTask<TweetFragment, Object, Void, LoadMoreResult<List<Tweet>>> {

        public FillBufferAsyncTask(TweetFragment fragment) {
            super(fragment);
        }

        @Override
        protected LoadMoreResult<List<Tweet>> fetchInBackground(Object... args) {
            final TweetFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return null;
            }

            // A null screen name is reported as a generic loading error, broadcast and returned as
            // an error result.
            if (args[0] == null) {
                Exception ex = new Exception("Error loading user tweets");

                NetworkManager.broadcastError(fragment, ex, fragment.getActivity());

                return new LoadMoreResult<List<Tweet>>(ex);
            }

            String screenName = args[0].toString();
            Long fromId = (Long) args[1];

            try {
                TwitterApiWrapper api = fragment.app.getTwitterApi();
                List<Tweet> tweets = api.getUserTimelineforProfile(screenName,
                        MAX_TWEETS_COUNT, fromId.longValue());

                return new LoadMoreResult<List<Tweet>>(tweets);
            } catch (TwitterException e) {
                // Reason 3 returns null without broadcasting, and onResult turns null into the
                // protected-timeline text with the retry button hidden.
                if (e.getReason() == 3) {
                    return null;
                } else {
                    NetworkManager.broadcastError(fragment, e, fragment.getActivity());
                    return new LoadMoreResult<List<Tweet>>(e);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // This exact message returns an error result without broadcasting, so onResult
                // then shows the empty views.
                if (e.toString().equals("Connection failed. Please try again.")) return new LoadMoreResult<List<Tweet>>(e);

                NetworkManager.broadcastError(fragment, e, fragment.getActivity());
                return new LoadMoreResult<List<Tweet>>(e);
            }
        }

        @Override
        protected void onPrepare(TweetFragment fragment) {
            super.onPrepare(fragment);

            fragment.setRefreshCompleted();
        }

        @Override
        protected void onResult(TweetFragment fragment, LoadMoreResult<List<Tweet>> result) {
            super.onResult(fragment, result);

            fragment.setRefreshCompleted();

            if (result == null) {
                fragment.showEmptyViews();
                fragment.setEmptyText(R.string.profile_timeline_protected);
                fragment.hideRetryButton();
            } else if (result.isSuccess()) {

                List<Tweet> tweets = result.result;

                if (getListener(fragment) != null)
                    getListener(fragment).onTweetsFetched(tweets);

                // Taken before the add: true when the list already had tweets, meaning this fill
                // brings newer ones to a filled list.
                boolean isLoadingMore = getAdapter(fragment) != null && getAdapter(fragment).getCount() > 0;

                getAdapter(fragment).addThreadedList(result.result);
                getAdapter(fragment).notifyDataSetChanged();

                if (tweets != null && !tweets.isEmpty() && isLoadingMore) {
                    // Selects row tweets.size(), e.g. 5 new tweets select row 5, which keeps the
                    // earlier first row at the top if the new tweets were placed above it.
                    fragment.getListView().setSelectionFromTop(tweets.size() + 0, 0);
                } else if (tweets == null || tweets.isEmpty()) {

                    // An empty or null batch switches the empty text to no_tweets_found and shows
                    // the empty view.
                    fragment.setEmptyText(fragment.getString(R.string.no_tweets_found));
                    fragment.showEmptyViews();
                }

            } else {
                // An error result leaves the list as it was and only shows the empty view, since
                // the error was already broadcast.
                fragment.showEmptyViews();
            }
        }

        @Override
        protected boolean shouldShowProgress() {
            return fragmentRef.get() != null && isAdapterEmpty(fragmentRef.get().getTweetAdapter());
        }

    }

    /**
     * These accessors let the static nested tasks read the fragment's private adapter and listener
     * fields.
     */
    static TweetAdapter getAdapter(TweetFragment fragment) {
        return fragment.adapter;
    }

    static OnTweetsFetchedListener getListener(TweetFragment fragment) {
        return fragment.onTweetsFetchedListener;
    }

}
