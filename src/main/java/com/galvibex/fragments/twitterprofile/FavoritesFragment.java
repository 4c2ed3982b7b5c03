/*
 * Lists the tweets a profile has liked, paged by a shared page counter. An initial load, reached
 * through showContent, updateContent or onResume with an empty adapter, resets page to 1 and runs
 * FillBufferAsyncTask, which replaces the adapter's contents. An explicit refresh runs
 * LoadMoreTweetsAsyncTask for the current page and appends the result. Each successful load
 * increments page: the first fill fetches page 1 and leaves 2, so the next explicit refresh
 * fetches page 2. Both tasks fetch in doInBackground and touch the adapter only in their
 * post-execute step.
 */
package com.galvibex.fragments.twitterprofile;

import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;

import com.galvibex.R;
import com.galvibex.activity.UberSocialBaseActivity;
import com.galvibex.async.AbsAsyncTask;
import com.galvibex.fragments.base.BaseTweetTimelineFragment;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.User;
import com.galvibex.net.NetworkManager;
import com.galvibex.ui.adapter.FavoritesAdapter;
import com.galvibex.ui.adapter.TweetAdapter;
import com.solronex.async.LoadMoreResult;
import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;

import java.util.ArrayList;
import java.util.List;

public class FavoritesFragment extends BaseTweetTimelineFragment {
    public static final String TAG = FavoritesFragment.class.getName();
    private static final int MAX_TWEETS_COUNT = UberSocialBaseActivity.MAX_LOAD_MORE;
    /**
     * Stores the user under "user", the key that onCreate reads.
     */
    public static Fragment newInstance(User user) {
        Fragment f = new FavoritesFragment();
        Bundle b = new Bundle();
        b.putParcelable("user", user);
        f.setArguments(b);

        return f;
    }

    /**
     * Next page to request; it starts at 1 and advances only after a successful load.
     */
    public int page = 1;

    private TweetAdapter adapter;
    private User user;

    /**
     * Passes profile updates on to the adapter once one exists.
     */
    @Override
    protected void onUserUpdated(User user) {
        if (null != adapter){
            adapter.updateUser(user);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = getArguments().getParcelable("user");
    }

    @Override
    public void onRefresh(boolean explicit) {
        super.onRefresh(explicit);
        // An explicit refresh fetches the current page and appends it; otherwise the list is
        // reloaded from page 1.
        if(explicit) {
            if (adapter.getCount() > 0) {
                adapter.getOldestId().longValue();
            }
            new LoadMoreTweetsAsyncTask(this).execute(
                    new LoadMoreTweetsAsyncTask.Params(page, user.screenName));
        } else {
            // initial load
            page = 1;
            new FillBufferAsyncTask(this).execute(user.screenName, page);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to an empty list starts the initial load again through showContent.
        if (null != adapter && adapter.getCount() == 0){
            showContent();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(R.string.no_tweets);
    }

    @Override
    protected void setupAdapter() {
        // Without a user there is nothing to request, so the empty state is shown instead of a
        // list.
        if (user == null){
            // do the same as for impossibility to load tweets
            showEmptyViews();
            return;
        }
        if (adapter == null) {
            // The first setup creates an empty FavoritesAdapter; later setups reuse the cached
            // one, so loaded tweets are kept.
            setListAdapter(new FavoritesAdapter(getActivity(), user.screenName, new ArrayList<>(10), false));
        } else {
            setListAdapter(adapter);
        }
        items.clear();
        setEmptyText(R.string.no_tweets);
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        super.setListAdapter(adapter);
        this.adapter = (TweetAdapter) adapter;
    }

    @Override
    protected boolean isMarkAllReadEnabled() {
        return false;
    }


    @Override
    public String getCaption() {
        return getActivity() == null ? "" : getText(R.string.menu_likes).toString();
    }

    /**
     * Showing content always means reloading from page 1.
     */
    @Override
    protected void showContent() {
        onRefresh(false);
    }

    @Override
    public void updateContent() {
        onRefresh(false);
    }


    private static class LoadMoreTweetsAsyncTask extends AbsAsyncTask<FavoritesFragment, LoadMoreTweetsAsyncTask.Params, Void, LoadMoreResult<List<Tweet>>> {

        /**
         * Page number and screen name for one load-more request.
         */
        protected static class Params {
            final long page;
            final String screenName;

            public Params(long page, String screenName) {
                this.page = page;
                this.screenName = screenName;
            }
        }

        public LoadMoreTweetsAsyncTask(FavoritesFragment fragment) {
            super(fragment);
        }

        /**
         * Progress is shown only while the list is still empty.
         */
        @Override
        protected boolean shouldShowProgress() {
            return fragmentRef.get() != null && isAdapterEmpty(fragmentRef.get().getTweetAdapter());
        }

        /**
         * Returns null if the fragment is gone. An exception whose text equals the
         * connection-failure message also returns null, which the post-execute step ignores. Other
         * errors are broadcast and returned as a failed result, and page stays unchanged in every
         * failing case.
         */
        @Override
        protected LoadMoreResult<List<Tweet>> doInBackground(Params... params) {
            final FavoritesFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return null;
            }
            try {
                List<Tweet> newTweets = fragment.twitterApi.getTwitterApi().getFavorites(params[0].screenName, params[0].page);

                return new LoadMoreResult<>(newTweets);
            } catch (Exception e) {
                e.printStackTrace();
                if(e.toString().equals("Connection failed. Please try again.")){
                    return null;
                }else {
                    NetworkManager.broadcastError(fragment, e, fragment.getActivity());
                    return new LoadMoreResult<>(e);
                }
            }
        }

        @Override
        protected void onPreExecuteManaged(FavoritesFragment fragment) {
            super.onPreExecuteManaged(fragment);
            fragment.setRefreshCompleted();
        }

        @Override
        protected void onPostExecuteManaged(FavoritesFragment fragment, LoadMoreResult<List<Tweet>> result) {
            super.onPostExecuteManaged(fragment, result);
            fragment.setRefreshCompleted();

            // Only a successful result appends tweets and advances page.
            if (result != null && result.isSuccess()) {
                adapterOf(fragment).addThreadedList(result.result);
                adapterOf(fragment).notifyDataSetChanged();
                fragment.page++;
            }
        }
    }


    /**
     * Lets the nested tasks reach the fragment's cached adapter.
     */
    static TweetAdapter adapterOf(FavoritesFragment fragment) {
        return fragment.adapter;
    }
    private static class FillBufferAsyncTask extends AbsAsyncTask<FavoritesFragment, Object, Void, LoadMoreResult<List<Tweet>>> {

        public FillBufferAsyncTask(FavoritesFragment fragment) {
            super(fragment);
        }

        @Override
        protected boolean shouldShowProgress() {
            // Same rule as the load-more task: progress only while the list is empty.
            return fragmentRef.get() != null && isAdapterEmpty(fragmentRef.get().getTweetAdapter());
        }

        /**
         * The params are the screen name and the page as an Integer; a null screen name is
         * broadcast and returned as a failed load.
         */
        @Override
        protected LoadMoreResult<List<Tweet>> doInBackground(Object... params) {
            final FavoritesFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return null;
            }
            if (params[0] == null) {
                final Exception ex = new Exception("Loading user favorites failed.");
                NetworkManager.broadcastError(fragment, ex, fragment.getActivity());
                return new LoadMoreResult<List<Tweet>>(ex);
            }

            final String screenName = params[0].toString();
            final int page = (int) params[1];


            try {
                UCLogger.i(TAG, "Loading favorites page  " + page);
                List<Tweet> newTweets = fragment.twitterApi.getTwitterApi().getFavorites(screenName, page);

                return new LoadMoreResult<>(newTweets);
            } catch (TwitterException e) {
                // Reason 3 returns null, which the post-execute step shows as a protected timeline
                // without a retry button.
                if (e.getReason() == 3) {
                    // protected timeline, reported in onPostExecuteManaged
                    return null;
                } else {
                    NetworkManager.broadcastError(fragment, e, fragment.getActivity());
                    return new LoadMoreResult<>(e);
                }
            } catch (Exception e) {
                e.printStackTrace();

                // This message returns an error result without broadcasting, so onPostExecuteManaged
                // then shows the empty views.
                if(e.toString().equals("Connection failed. Please try again.")){
                    return new LoadMoreResult<>(e);
                } else {
                    NetworkManager.broadcastError(fragment, e, fragment.getActivity());
                    return new LoadMoreResult<>(e);
                }
            }
        }

        @Override
        protected void onPreExecuteManaged(FavoritesFragment fragment) {
            super.onPreExecuteManaged(fragment);
            fragment.setRefreshCompleted();
        }

        @Override
        protected void onPostExecuteManaged(FavoritesFragment fragment, LoadMoreResult<List<Tweet>> result) {

            super.onPostExecuteManaged(fragment, result);
            fragment.setRefreshCompleted();

            // A null result means a protected timeline here, unlike in the load-more task, where
            // null is ignored.
            if (result == null) {
                fragment.showEmptyViews();
                fragment.setEmptyText(R.string.profile_timeline_protected);
                // remove 'retry' button
                fragment.hideRetryButton();
                return ;
            } else if (result.isSuccess()) {
                // Replaces the list rather than appending, then advances page; an empty first page
                // shows the empty views.
                adapterOf(fragment).clear();
                adapterOf(fragment).addThreadedList(result.result);
                fragment.page++;
                adapterOf(fragment).notifyDataSetChanged();
                if(result.result.isEmpty()){
                    fragment.showEmptyViews();
                }
            } else {
                fragment.showEmptyViews();
            }
        }
    }
}
