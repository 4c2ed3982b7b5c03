/*
 * Shows a tweet timeline limited to an inner circle of followers, with direct messages merged in.
 * setupAdapter installs a fresh TweetAdapter and loads the circle members from the cached database
 * in the background. A non-empty member list triggers onRefresh(false). onRefresh takes paging ids
 * from the adapter, refuses to start while a load is running, and hands a LoadMoreParameters
 * snapshot to TimelineAsyncTask. That task reads tweets and messages from the database, or updates
 * them from the network first, then replaces the adapter contents and records the last ids.
 * Opening the management screen sets needUpdate, so onResume rebuilds the adapter and prefers
 * stored data on the next load.
 */
package com.galvibex.fragments.uberbarfragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.activity.InnerCircleManagementActivity;
import com.galvibex.async.AbsAsyncTask;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.fragments.base.BaseTweetTimelineFragment;
import com.galvibex.fragments.resulttype.LoadTimelineResults;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.model.twitter.User;
import com.galvibex.net.NetworkManager;
import com.galvibex.ui.adapter.TweetAdapter;
import com.solronex.async.LoadMoreResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fragment that displays Inner Circle timeline of user
 *
 */
public class InnerCircleTimelineFragment extends BaseTweetTimelineFragment {
    /**
     * Circle members read from the database; null until initFollowers completes, and
     * shouldShowProgress checks for that.
     */
    private List<User> followersIds;
    /**
     * Set from the results after each successful message load; onRefresh sends it as the message
     * paging id when the list is scrolled to the bottom.
     */
    private long lastDMId;
    /**
     * Set from the results after each successful tweet load; onRefresh sends it as the tweet
     * paging id when loading more.
     */
    private long lastTweetId;
    /**
     * True while a TimelineAsyncTask is running; onRefresh returns early while it is set, and the
     * task's result callback clears it.
     */
    private boolean isUpdating;
    /**
     * Captured from the refresh layout before each load; getTweets runs the full network update
     * only when it is set, and clears it first.
     */
    private boolean isPullDown;
    private View mListLayoutView;
    private Button mInfoButton;
    /**
     * Overlay that prompts the user to manage the circle; setFollowersIds shows it only when the
     * member list is empty.
     */
    private View mInfoView;
    /**
     * Set when the management screen is opened and consumed by onResume, so the timeline is
     * rebuilt only after a visit there.
     */
    private boolean needUpdate = false;
    /**
     * When true, the next load reads stored tweets and messages before going to the network; the
     * task's result callback clears it after every load.
     */
    private boolean tryFromDb = false;
    private static final int MENU_MANAGE_ID = 102;

    /**
     * Retaining the instance keeps the fields above, such as followersIds and the paging ids,
     * across configuration changes.
     */
    public InnerCircleTimelineFragment()
    {
        setRetainInstance(true);
    }



    /**
     * Reads the members on a background thread. The result callback gets the fragment and stores
     * the list, which toggles the info overlay. It refreshes only when at least one member exists,
     * so an empty circle shows the prompt instead of starting a load.
     */
    private void initFollowers()
    {
        new AbsAsyncTask<InnerCircleTimelineFragment, Void, Void, List<User>>(this)
        {

            @Override
            protected List<User> loadInBackground(Void... voids)
            {
                return UberSocialApplication.getApp().getCachedApi().dbGetFromCircleFollowersIds();
            }

            @Override
            protected void onPostExecuteManaged(InnerCircleTimelineFragment fragment, List<User> followers)
            {
                super.onPostExecuteManaged(fragment, followers);
                fragment.setFollowersIds(followers);
                if (followers.size()>0)
                {
                    fragment.onRefresh(false);
                }
            }

        }.execute();
    }


    /**
     * Always returns true, so onRefresh always computes a message paging id and the task always
     * has includeDirectMessages set.
     */
    private boolean mergeDMIntoInnerCircle()
    {
        return true;
    }

    @Override
    protected void showContent()
    {
        //do nothing
    }

    @Override
    protected boolean isMarkAllReadEnabled()
    {
        return false;
    }

    @Override
    public String getCaption()
    {
        return uiInteractionListener.getTxt(R.string.inner_circle_header).toString();
    }

    /**
     * These static accessors let the anonymous listener and the inner task classes read and write
     * the fragment's private state through an explicit fragment reference.
     */
    static boolean  getPullDown(InnerCircleTimelineFragment fragment)
    {
        return fragment.isPullDown;
    }

    static View  getInfoView(InnerCircleTimelineFragment fragment)
    {
        return fragment.mInfoView;
    }

    static boolean  getTryFromDb(InnerCircleTimelineFragment fragment)
    {
        return fragment.tryFromDb;
    }

    static void setPullDown(InnerCircleTimelineFragment fragment, boolean value)
    {
        fragment.isPullDown = value;
    }

    static void setUpdating(InnerCircleTimelineFragment fragment, boolean value)
    {
        fragment.isUpdating = value;
    }
    static void setLastDMId(InnerCircleTimelineFragment fragment, long value)
    {
        fragment.lastDMId = value;
    }
    static void setLastTweetId(InnerCircleTimelineFragment fragment, long value)
    {
        fragment.lastTweetId = value;
    }

    static void setTryFromDb(InnerCircleTimelineFragment fragment, boolean value)
    {
        fragment.tryFromDb = value;
    }

    static void launchManagement(InnerCircleTimelineFragment fragment)
    {
        fragment.openManagementActivity();
    }



    /**
     * Resets the counter and reloads only when the stored count is positive; a count of zero
     * leaves the timeline untouched.
     */
    @Override protected void clearUnreadCounters()
    {
        if (getActivity()==null)    return; //activity could be detached when this update happens, so protect against crash
        if (UberSocialPreferences.getInnerCircleCount(getActivity())>0)
        {
            prefs.resetInnerCircleCount(getActivity());
            reloadTimeline();
        }
    }

    @Override public int getUnreadItemsCount()
    {
        if (getActivity()==null)    return 0;
        return UberSocialPreferences.getInnerCircleCount(this.getActivity());
    }

    /**
     * Each call replaces the adapter with an empty one, then reloads the members, which leads back
     * to onRefresh when the circle is not empty.
     */
    @Override
    protected void setupAdapter()
    {
        TweetAdapter newAdapter=new TweetAdapter(this.getActivity(), null, true);
        newAdapter.init();
        setListAdapter(newAdapter);
        initFollowers();
    }


    private void openManagementActivity()
    {
        // Set before the activity starts, so the onResume that runs on return finds it and
        // rebuilds the timeline.
        needUpdate = true;

        Intent intent = new Intent(getActivity(), InnerCircleManagementActivity.class);
        getActivity().startActivity(intent);
    }





    /**
     * Needs onCreateView to have created mInfoView. An empty list shows the prompt and clears the
     * empty text so only the prompt is visible. A non-empty list hides the prompt and uses the
     * no-results text.
     */
    public void setFollowersIds(List<User> followers)
    {
        followersIds = followers;
        if (followers.isEmpty())
        {
            mInfoView.setVisibility(View.VISIBLE);
            setEmptyText(null);
        }
        else
        {
            mInfoView.setVisibility(View.GONE);
            setEmptyText(R.string.no_results_in_inner_circle);
        }
    }

    public List<User> getFollowers()
    {
        return followersIds;
    }

    private void initListeners()
    {
        // The click opens management and hides the prompt at once, without waiting for the member
        // list to be reloaded.
        mInfoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                launchManagement(InnerCircleTimelineFragment.this);
                getInfoView(InnerCircleTimelineFragment.this).setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The item id is the one onOptionsItemSelected matches to open the management screen.
        MenuItem menuItem = menu.add(0, MENU_MANAGE_ID, 0, getString(R.string.manage_inner_circle_title));
        menuItem.setIcon(android.R.drawable.ic_menu_add);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle)
    {
        // The base list view and the info overlay are stacked in one FrameLayout at full size, so
        // the overlay covers the list whenever it is visible.
        FrameLayout optionsLayout = new FrameLayout(getActivity());
        mListLayoutView = super.onCreateView(inflater, viewGroup, bundle);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        optionsLayout.addView(mListLayoutView, params);

        mInfoView = inflater.inflate(R.layout.inner_circle_info, null);
        // Starts hidden; setFollowersIds decides visibility once the members are known.
        mInfoView.setVisibility(View.GONE);
        mInfoButton = (Button) mInfoView.findViewById(R.id.inner_circle_info_btn);
        // Taken from the base layout so onViewCreated can resize it and setEmptyText can change
        // it.
        emptyTextView = (TextView) mListLayoutView.findViewById(R.id.empty);

        optionsLayout.addView(mInfoView, params);

        setHasOptionsMenu(true);
        initListeners();
        twitterAccount = app.getCachedApi().getAccount();
        return optionsLayout;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        int menuItemPressed = menuitem.getItemId();
        if (menuItemPressed == MENU_MANAGE_ID)
        {
            openManagementActivity();
            return true;
        }

        return super.onOptionsItemSelected(menuitem);
    }


    /**
     * Computes paging ids, then starts the load. For loadMore, the tweet and message ids come from
     * the fields and pageTweetId is the adapter's oldest Tweet id. Otherwise all three are the
     * adapter's newest ids. With no adapter, every id stays null. super.onRefresh runs even when
     * the isUpdating guard then skips the load.
     */
    @Override public void onRefresh(boolean loadMore)
    {
        super.onRefresh(loadMore);
        Long lastTweetId = null;
        Long lastDmId = null;
        Long pageTweetId = null;
        TweetAdapter tweetAdapter = getTweetAdapter();
        if (isUpdating) {
            return;
        }
        // Set on the UI thread before the task starts, so a second refresh arriving before the
        // task finishes is dropped.
        isUpdating = true;
        if (tweetAdapter != null)
        {
            if (loadMore) // scrolled to bottom
            {
                lastTweetId = this.lastTweetId;
                pageTweetId = tweetAdapter.getOldestId(Tweet.class, true);
                if (mergeDMIntoInnerCircle())   lastDmId = this.lastDMId;
            }
            else // load newer items
            {
                lastTweetId = tweetAdapter.getNewestId();
                pageTweetId = tweetAdapter.getNewestId(Tweet.class, true);
                if (mergeDMIntoInnerCircle())   lastDmId = tweetAdapter.getNewestId(DirectMessage.class);
            }
        }

        // A user pull-to-refresh makes getTweets run a full network update; a programmatic refresh
        // only re-reads stored tweets unless loading more.
        isPullDown = refreshLayout.isRefreshing();
        LoadMoreParameters params = new LoadMoreParameters(loadMore, lastTweetId, lastDmId, pageTweetId, followersIds, mergeDMIntoInnerCircle());
        new TimelineAsyncTask(this).execute(params);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Returning from management triggers an inner-circle update, a rebuilt adapter and a
        // database-first load.
        if (needUpdate)
        {
            twitterApi.UpdateInnerCircleTweets();
            setupAdapter();
            needUpdate = false;
            // Setting this after setupAdapter still reaches the load, because the member query
            // completes and calls onRefresh only later, on the UI thread.
            tryFromDb = true;
        }

        showContent();
    }

    @Override
    public void updateContent() {

        onRefresh(false);

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Empty and info texts use the preferred font size minus one, and the header uses that
        // plus two. For example, a preference of 14 gives 13 and 15.
        int fontSize = this.prefs.getFontSize() - 1;

        int unameHeight = this.getResources().getDimensionPixelSize(R.dimen.username_text);
        int tweetHeight = this.getResources().getDimensionPixelSize(R.dimen.tweet_text_normal);

        int emptyFontSize = fontSize;

        emptyTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, emptyFontSize);

        ((TextView) mInfoView.findViewById(R.id.inner_circle_info_text)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, emptyFontSize);

        ((TextView) mInfoView.findViewById(R.id.inner_circle_info_header)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, emptyFontSize + 2);
    }

    //asynchronous loading task
    private class TimelineAsyncTask extends AbsAsyncTask<InnerCircleTimelineFragment, LoadMoreParameters, Void, LoadTimelineResults>
    {

        /**
         * Kept so getTweets, getDmTweets and onPostExecuteManaged can read the request after
         * loadInBackground receives it.
         */
        LoadMoreParameters parameters;

        public TimelineAsyncTask(InnerCircleTimelineFragment fragment)
        {
            super(fragment);
        }

        /**
         * A spinner appears only for a first load: the fragment still exists, the adapter is
         * empty, and the member list is known and non-empty.
         */
        @Override
        protected boolean shouldShowProgress()
        {
            return fragmentRef.get() != null
                    && AbsAsyncTask.isAdapterEmpty(fragmentRef.get().getTweetAdapter())
                    && fragmentRef.get().getFollowers() != null
                    && !fragmentRef.get().getFollowers().isEmpty();
        }

        @Override
        protected LoadTimelineResults loadInBackground(LoadMoreParameters... loadParameters)
        {
            parameters = loadParameters[0];
            TwitterApiPlus twitterApi = fragmentRef.get().twitterApi;

            // Ids of every account the user has signed in, passed to the results filter together
            // with the circle members.
            ArrayList<Long> myIds = new ArrayList<Long>();
            for (TwitterAccount account : twitterApi.getAccounts())
            {
                myIds.add(account.getUser_id());
            }

            LoadTimelineResults results = new LoadTimelineResults(new LoadTimelineResults.InnerCircleFilter(parameters.followers, myIds));

            // With tryFromDb set, stored tweets are used when present, and the network path runs
            // only if the table is empty.
            if (getTryFromDb(InnerCircleTimelineFragment.this))
            {

                ArrayList<Tweet> storedTweets = new ArrayList<Tweet>();
                storedTweets = twitterApi.DBgetTimelineInnerCircle(-1, -1);

                if (storedTweets.isEmpty())
                {
                    getTweets(twitterApi, results, 1);
                }
                else
                {
                    results.setTweets(new LoadMoreResult<List<Tweet>>(storedTweets), false);
                }

            }
            else
            {
                getTweets(twitterApi, results, 1);
            }

            // Messages follow the same rule, using stored ones first and calling getDmTweets only
            // when none are stored since the results' last message id.
            if (getTryFromDb(InnerCircleTimelineFragment.this))
            {
                List<DirectMessage> dmResults = new ArrayList<DirectMessage>();
                dmResults = app.getCachedApi().DBgetDirectMessagesInnerCircleSinceId(results.getLastDMId());
                if (dmResults.isEmpty())
                {
                    getDmTweets(twitterApi, results, 1);
                }
                else
                {
                    results.setDirectMessages(new LoadMoreResult<List<DirectMessage>>(dmResults), false);
                }
            }
            else
            {
                getDmTweets(twitterApi, results, 1);
            }


            return results;
        }

        /**
         * Loading more fetches up to 200 older tweets, and a pull-down runs a full update. Either
         * way all stored inner-circle tweets are then read back. On an exception the error is
         * broadcast and the stored tweets are read again; if that read also fails, the exception
         * becomes the result. retryCount starts at 1 and the method returns once it reaches 3, so
         * it runs at most twice, retrying only when no tweets came back. The retry no longer sees
         * the pull-down flag.
         */
        private void getTweets(TwitterApiPlus twitterApi, LoadTimelineResults results, int retryCount)
        {
            try
            {
                if (parameters.loadMore)
                {
                    //get older tweets
                    twitterApi.loadMoreTweets(prefs, 200);
                }
                else if (getPullDown(InnerCircleTimelineFragment.this))
                {
                    setPullDown(InnerCircleTimelineFragment.this, false);
                    twitterApi.updateAllMessages(false, prefs, false, -1, getTimelineTag());
                }

                //and return everything I have
                ArrayList<Tweet> storedTweets = new ArrayList<Tweet>();
                storedTweets = twitterApi.DBgetTimelineInnerCircle(-1, -1);
                results.setTweets(new LoadMoreResult<List<Tweet>>(storedTweets), false);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                InnerCircleTimelineFragment fragment=fragmentRef.get();
                if (fragment!=null) NetworkManager.broadcastError(fragment, e, fragment.getActivity(), fragment.isRefreshing());
                try
                {
                    ArrayList<Tweet> storedTweets = new ArrayList<Tweet>();
                    storedTweets = twitterApi.DBgetTimelineInnerCircle(-1, -1);
                    results.setTweets(new LoadMoreResult<List<Tweet>>(storedTweets), false);
                }
                catch (Exception ee)
                {
                    results.setTweets(new LoadMoreResult<List<Tweet>>(ee));
                }

            }

            retryCount ++;
            if (retryCount == 3)    return;
            if (!results.isTweetsNotEmpty())
            {
                getTweets(twitterApi, results, retryCount);
            }
        }

        /**
         * With a paging id set, loading more fetches messages around that id, and otherwise all
         * messages since the last check are fetched. Without an id, all messages are fetched when
         * messages are included. A null database read becomes an empty list. Failures and retries
         * follow getTweets: at most two runs, and a retry happens only when no messages came back.
         */
        private void getDmTweets(TwitterApiPlus twitterApi, LoadTimelineResults results, int retryCount)
        {
            try
            {

                if(parameters.dmId != null)
                {
                  if (parameters.loadMore)
                  {
                     twitterApi.UpdateDirectMessages(parameters.dmId, parameters.dmId);
                  }
                  else
                  {
                     twitterApi.UpdateAllDirectMessages(prefs.getLastDirectMessageCheck(db));
                  }
                }
                else if (parameters.includeDirectMessages)
                {
                    twitterApi.UpdateAllDirectMessages(prefs.getLastDirectMessageCheck(db));
                }

                List<DirectMessage> dmResults = app.getCachedApi().DBgetDirectMessagesInnerCircleSinceId(results.getLastDMId());
                if (dmResults == null)
                {
                    dmResults = Collections.emptyList();
                }

                results.setDirectMessages(new LoadMoreResult<List<DirectMessage>>(dmResults), false);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                InnerCircleTimelineFragment fragment=fragmentRef.get();
                if (fragment!=null) NetworkManager.broadcastError(fragment, e, fragment.getActivity(), fragment.isRefreshing());
                try
                {
                    List<DirectMessage> dmResults = app.getCachedApi().DBgetDirectMessagesInnerCircleSinceId(results.getLastDMId());
                    if (dmResults == null)
                    {
                        dmResults = Collections.emptyList();
                    }
                    results.setDirectMessages(new LoadMoreResult<List<DirectMessage>>(dmResults), false);
                }
                catch (Exception ee)
                {
                    results.setDirectMessages(new LoadMoreResult<List<DirectMessage>>(ee));
                }
            }
            retryCount ++;
            if (retryCount == 3)    return;

            if (!results.isDirectMessagesNotEmpty())
            {
                getDmTweets(twitterApi, results, retryCount);
            }
        }


        /**
         * Clears the refresh indicator, the running flag and tryFromDb. Then it empties the
         * adapter on every load, including loadMore, so the list shows only what this load
         * returned. Tweets are added before messages, and each type updates its paging id only
         * when its own result succeeded. With no result at all, empty views are shown only when
         * the circle has members.
         */
        @Override
        protected void onPostExecuteManaged(InnerCircleTimelineFragment fragment, LoadTimelineResults results)
        {
            super.onPostExecuteManaged(fragment, results);

            fragment.setRefreshCompleted();
            setUpdating(InnerCircleTimelineFragment.this, false);
            setTryFromDb(InnerCircleTimelineFragment.this, false);

            fragment.getTweetAdapter().clear();

            if (results.existResult())
            {
                if(results.getTweets() !=null && results.getTweets().isSuccess())
                {
                    if (!parameters.loadMore)   fragment.getTweetAdapter().clear();     //in 'clear on reload' mode kill the old one
                    List<Tweet> tweets = results.getTweets().result;
                    Log.e(this.getClass().getName(), "RESULT COUNT: " + tweets.size());
                    fragment.getTweetAdapter().addThreadedList(tweets, false, true);
                    setLastTweetId(fragment, results.getLastTweetId());
                }
                if ((results.getDirectMessages() !=null) && results.getDirectMessages().isSuccess())
                {
                    List<DirectMessage> directMessages = results.getDirectMessages().result;
                    fragment.getTweetAdapter().addThreadedList(directMessages, false, true);
                    setLastDMId(fragment, results.getLastDMId());
                }
            }
            else
            {
                if (!fragment.getFollowers().isEmpty())
                {
                    fragment.showEmptyViews();
                }
            }


            // Notify list view that we're done here.
            fragment.getTweetAdapter().notifyDataSetChanged();
        }


    }

    /**
     * Snapshot of one load request. tweetId and dmId are the paging ids computed in onRefresh, and
     * followers is the member list at that moment.
     */
    private class LoadMoreParameters
    {
        boolean loadMore;
        Long tweetId;
        Long dmId;
        Long boundaryTweetId;
        List<User> followers;
        boolean includeDirectMessages;

        public LoadMoreParameters(boolean loadMore, Long tweetId, Long dmId, Long boundaryTweetId, List<User> followers, boolean includeDirectMessages)
        {
            this.loadMore = loadMore;
            this.tweetId = tweetId;
            this.dmId = dmId;
            this.boundaryTweetId = boundaryTweetId;
            this.followers = followers;
            this.includeDirectMessages = includeDirectMessages;
        }
    }

}
