/*
 * Lists retweets of the signed-in account's tweets on a profile screen, but only when the hosting
 * activity reports the profile as the user's own account; otherwise it shows an empty view with
 * refresh and load-more turned off. A full refresh (onRefresh(false), also reached from
 * showContent, updateContent and onResume) runs FillBufferAsyncTask, which fetches the first batch
 * and replaces the adapter contents. A next-page refresh runs LoadMoreTweetsAsyncTask, which
 * fetches tweets older than the last list item and appends them. Both static tasks reach the
 * fragment through the base task's reference and read its adapter and isMe flag through the
 * package-level helpers at the end. isMe is set in onAttach, so it is known before onViewCreated
 * and setupAdapter read it.
 */
package com.galvibex.fragments.twitterprofile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;

import com.galvibex.R;
import com.galvibex.UberSocialProfile;
import com.galvibex.activity.UberSocialBaseActivity;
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
import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;

import java.util.ArrayList;
import java.util.List;

public class RetweetsFragment extends BaseTweetTimelineFragment  {

    public static final String TAG = RetweetsFragment.class.getName();


    /**
     * Reset to 1 on every full refresh and raised by one after each successful fill; it goes to
     * FillBufferAsyncTask as the second argument, where only the other-account branch uses it.
     */
    public int page = 1;
    private User user;
    private TweetAdapter adapter;
    private FillBufferAsyncTask updateAsyncTask;
    private LoadMoreTweetsAsyncTask loadingMoreAsyncTask;
    /**
     * Stays false unless the activity is an UberSocialProfile reporting its own account, and while
     * false no request is ever started.
     */
    private boolean isMe = false;
    private static final int MAX_TWEETS_COUNT = UberSocialBaseActivity.MAX_LOAD_MORE;

    /**
     * The user goes into the arguments bundle under "user", which onCreate reads back, so the
     * fragment can be rebuilt from arguments alone.
     */
    public static Fragment newInstance(User user) {
        Fragment fragment = new RetweetsFragment();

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

        if (activity instanceof UberSocialProfile)
            isMe = ((UberSocialProfile) activity).isMyAccount();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Relies on creation through newInstance, since getArguments() returns null for a fragment
        // built without arguments.
        user = getArguments().getParcelable("user");
        loadingMoreAsyncTask = new LoadMoreTweetsAsyncTask(this);

    }

    @Override
    public void onRefresh(boolean nextPage) {
        super.onRefresh(nextPage);

        // Without a user, or on someone else's profile, nothing loads and the empty state set in
        // onViewCreated stays on screen.
        if (user == null || !isMe) return;

        if (nextPage) {

            loadingMoreAsyncTask = new LoadMoreTweetsAsyncTask(this);
            // The load-more anchor is the id of the last row, so the adapter must exist and hold
            // at least one tweet; the task then asks for ids below it, e.g. last id 500 gives a
            // max id of 499.
            LoadMoreTweetsAsyncTask.Params params = new LoadMoreTweetsAsyncTask.Params(((Tweet) adapter.getItem(adapter.getCount() - 1)).getId(), user.screenName);

            loadingMoreAsyncTask.execute(params);

        } else {
            //reset page
            page = 1;


            // Cancels an unfinished fill first, so that two fills cannot both clear and refill the
            // adapter.
            if (updateAsyncTask != null && updateAsyncTask.getStatus() != AsyncTask.Status.FINISHED)
                updateAsyncTask.cancel(true);

            updateAsyncTask = new FillBufferAsyncTask(this);
            updateAsyncTask.execute(user.screenName, page);
        }


    }

    @Override
    public void onResume() {
        super.onResume();


        // An empty list on resume starts a full refresh, which is how the first load begins once
        // the adapter is installed.
        if (adapter != null && adapter.getCount() == 0) showContent();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // For another account, the empty view stays up with the unsupported message, and both
        // pull-to-refresh and load-more are disabled so onRefresh is not triggered by the user.
        if (!isMe) {

            setEmptyText(R.string.twitter_unsupported_sunctionality);
            showEmptyViews();
            hideRetryButton();
            setSwipeRefreshEnabled(false);
            setLoadmoreEnabled(false);
        } else {

            setEmptyText(R.string.no_retweets);
        }
    }

    @Override
    protected void setupAdapter() {
        // Leaves adapter null for other accounts, so later refresh paths that read it never run
        // because onRefresh returns early on !isMe.
        if (!isMe) {

            setEmptyText(getActivity().getString(R.string.twitter_unsupported_sunctionality));
            showEmptyViews();
            hideRetryButton();

            return;
        }

        if (adapter == null) {

            // Going through the setListAdapter override also stores the new adapter in the adapter
            // field; the inherited items list is cleared so no stale entries remain.
            setListAdapter(new FavoritesAdapter(getActivity(), user.screenName, new ArrayList<>(10), false));
            items.clear();

            setEmptyText(R.string.no_tweets);
        } else {
            setListAdapter(adapter);
        }
    }

    @Override
    public void setListAdapter(ListAdapter listadapter) {
        super.setListAdapter(listadapter);

        // Whatever adapter is set must be a TweetAdapter, or this cast throws ClassCastException.
        adapter = (TweetAdapter) listadapter;
    }

    @Override
    protected boolean isMarkAllReadEnabled() {
        return false;
    }

    @Override
    public String getCaption() {

        // getText needs an attached activity, so a detached fragment reports an empty caption.
        return getActivity() == null ? "" : getText(R.string.menu_retweets).toString();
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
     * Appends older retweets; takes one Params with the anchor tweet id and screen name and yields
     * a LoadMoreResult holding either the tweets or the exception.
     */
    private static class LoadMoreTweetsAsyncTask extends AbsAsyncTask<RetweetsFragment, LoadMoreTweetsAsyncTask.Params, Void, LoadMoreResult<List<Tweet>>> {

        public LoadMoreTweetsAsyncTask(RetweetsFragment fragment) {
            super(fragment);
        }

        @Override
        protected LoadMoreResult<List<Tweet>> fetchInBackground(Params... args) {
            try {
                // A null result skips the append in onResult, leaving the list untouched.
                if (args == null || args.length == 0) return null;

                TwitterApiWrapper api = fragmentRef.get().app.getTwitterApi();

                List<Tweet> tweets = null;
                // Subtracting 1 keeps the anchor tweet out of the next page; an id of 0 or below
                // is sent as 0.
                if (isMe(fragmentRef.get()))
                    tweets = api.getRetweets_of_me(api.getAccount(),0,args[0].tweetId > 0 ? args[0].tweetId - 1 : 0);
                else
                    tweets = api.getRetweeted_by_user(args[0].tweetId, args[0].screenName);

                return new LoadMoreResult<List<Tweet>>(tweets);
            } catch (Exception e) {
                // Errors are broadcast only while the fragment is still referenced, but an error
                // result is returned either way.
                RetweetsFragment fragment = fragmentRef.get();
                if (fragment != null)
                    NetworkManager.broadcastError(fragment, e, fragment.getActivity());
                return new LoadMoreResult<List<Tweet>>(e);

            }
        }

        @Override
        protected void onPrepare(RetweetsFragment fragment) {
            super.onPrepare(fragment);

            // Skips completing the refresh indicator when the fragment's view or list is gone,
            // logging a warning instead.
            if (fragment == null || fragment.getView() == null || fragment.getListView() == null) {
                UCLogger.w(TAG, "owner or PullToRefreshListView is null!");
                return;
            }

            fragment.setRefreshCompleted();
        }

        @Override
        protected void onResult(RetweetsFragment fragment, LoadMoreResult<List<Tweet>> result) {
            super.onResult(fragment, result);

            fragment.setRefreshCompleted();

            // A failed or null result leaves the list as it was; any error was already broadcast
            // from the background step.
            if (result != null && result.isSuccess()) {

                getAdapter(fragment).addThreadedList(result.result);
                getAdapter(fragment).notifyDataSetChanged();
            }
        }

        protected static class Params {

            final long tweetId;
            final String screenName;

            public Params(long tweetId, String screenName) {
                this.tweetId = tweetId;
                this.screenName = screenName;
            }
        }

        @Override
        protected boolean shouldShowProgress() {
            // Progress is shown only while the list has no tweets yet, so appending to a filled
            // list shows none.
            return fragmentRef.get() != null && isAdapterEmpty(fragmentRef.get().getTweetAdapter());
        }

    }

    /**
     * Fills the list from scratch; execute must receive the screen name and an Integer page, in
     * that order.
     */
    private static class FillBufferAsyncTask extends AbsAsyncTask<RetweetsFragment, Object, Void, LoadMoreResult<List<Tweet>>> {

        public FillBufferAsyncTask(RetweetsFragment fragment) {
            super(fragment);
        }

        @Override
        protected LoadMoreResult<List<Tweet>> fetchInBackground(Object... args) {

            LoadMoreResult<List<Tweet>> result = null;

            if (args == null || args.length == 0) return result;

            final RetweetsFragment fragment = fragmentRef.get();
            if (fragment == null) return result;

            String screenName;
            int page;

            try {
                screenName = args[0].toString();
                // A missing second argument or one that is not an Integer is caught and gives a
                // null result, which onResult shows as the protected-timeline message.
                page = (Integer) args[1];
            } catch (Exception e) {
                e.printStackTrace();
                return result;
            }

            try {

                UCLogger.i(TAG, "Loading favorites page  " + page);
                TwitterApiWrapper api = fragment.app.getTwitterApi();

                List<Tweet> tweets = null;
                // The own-account call passes 0 for both bounds, so it fetches the newest batch
                // with no anchor.
                if (isMe(fragment))
                    tweets = api.getRetweets_of_me(api.getAccount(),0, 0);
                else
                    tweets = api.getRetweeted_by_user(page, screenName);


                result = new LoadMoreResult<List<Tweet>>(tweets);
            } catch (TwitterException e) {
                // Reason 3 returns null without broadcasting, and onResult turns null into the
                // protected-timeline text with the retry button hidden.
                if (e.getReason() == 3) {
                    return null;
                } else {
                    NetworkManager.broadcastError(fragment, e, fragment.getActivity());
                    result = new LoadMoreResult<List<Tweet>>(e);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // This exact message returns an error result without broadcasting, so onResult
                // then shows the empty views.
                if (e.toString().equals("Connection failed. Please try again.")) return new LoadMoreResult<List<Tweet>>(e);

                NetworkManager.broadcastError(fragment, e, fragment.getActivity());
                result = new LoadMoreResult<List<Tweet>>(e);
            }
            return result;

        }

        @Override
        protected void onPrepare(RetweetsFragment fragment) {
            super.onPrepare(fragment);

            fragment.setRefreshCompleted();
        }

        @Override
        protected void onResult(RetweetsFragment fragment, LoadMoreResult<List<Tweet>> result) {
            super.onResult(fragment, result);

            fragment.setRefreshCompleted();

            if (result == null) {
                fragment.showEmptyViews();
                fragment.setEmptyText(R.string.profile_timeline_protected);
                fragment.hideRetryButton();
            } else {
                // Clearing first makes a full refresh replace the list; an error result also
                // leaves it empty before the empty view shows.
                getAdapter(fragment).clear();

                if (result.isSuccess() && result.result != null) {

                    getAdapter(fragment).addThreadedList(result.result);
                    fragment.page++; //increase page index only when the current page load was successful
                    getAdapter(fragment).notifyDataSetChanged();
                    // A successful but empty batch still bumps page, then shows the empty view.
                    if (result.result.isEmpty())
                        fragment.showEmptyViews();
                } else {
                    getAdapter(fragment).notifyDataSetChanged();
                    fragment.showEmptyViews();
                }
            }
        }

        @Override
        protected boolean shouldShowProgress() {
            return fragmentRef.get() != null && isAdapterEmpty(fragmentRef.get().getTweetAdapter());
        }

    }

    /**
     * These accessors let the static nested tasks read the fragment's private adapter and isMe
     * fields.
     */
    static TweetAdapter getAdapter(RetweetsFragment fragment) {
        return fragment.adapter;
    }

    static boolean isMe(RetweetsFragment fragment) {
        return fragment.isMe;
    }

}
