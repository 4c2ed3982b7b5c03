/*
 * Loads the public timeline on a background AsyncTask each time onRefresh runs and puts the result
 * into the TweetAdapter, replacing what was there. A failed fetch is reported through
 * NetworkManager and keeps the current list.
 */
package com.galvibex.fragments.uberbarfragments;

import com.galvibex.fragments.base.BaseTweetTimelineFragment;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.net.NetworkManager;
import com.galvibex.ui.adapter.TweetAdapter;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;

import java.util.List;

public class PublicTimelineFragment extends BaseTweetTimelineFragment {
    protected final static String TAG = PublicTimelineFragment.class.getName();


    public PublicTimelineFragment() {
    }

    /**
     * The account argument is ignored; requests use the inherited twitterApi.
     */
    public PublicTimelineFragment(TwitterAccount twitterAccount) {
    }

    @Override
    protected void showContent() {
    }

    @Override
    public void updateContent() {
        // showContent is empty here, so updateContent starts no fetch.
        showContent();
    }

    @Override
    public void onRefresh(boolean loadMore) {
        super.onRefresh(loadMore);
        new AsyncTask<Void, Void, List>() {
            @Override
            protected List doInBackground(Void... params) {
                try {
                    return twitterApi.getTwitterApi().getPublicTimeline();
                } catch (TwitterException exc) {
                    exc.printStackTrace();
                    UCLogger.e(TAG, exc.getMessage());
                    // The error is sent from the background thread, and only while an activity is
                    // attached.
                    if (getActivity() != null) {
                        NetworkManager.broadcastError(PublicTimelineFragment.this, exc, getActivity(), isRefreshing());
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(List params) {
                hideProgressBar();
                // Null means the fetch failed; the list keeps its tweets and the refresh is
                // marked completed.
                if (params == null) {
                    setRefreshCompleted();
                    return;
                }
                ((TweetAdapter) getListAdapter()).setTweets(params);
                setRefreshCompleted();
            }

        }.execute();
    }

    @Override
    protected void setupAdapter() {
        setListAdapter(new TweetAdapter(getActivity(), items, true));
        // The spinner shown here is hidden in onPostExecute after the first fetch, whether it
        // succeeded or failed.
        showProgressBar();
    }
}
