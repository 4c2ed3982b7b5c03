package com.galvibex.fragments.uberbarfragments;

import android.os.Bundle;
import android.view.View;

import com.galvibex.R;
import com.galvibex.activity.UberSocialBaseActivity;
import com.galvibex.async.AbsAsyncTask;
import com.galvibex.fragments.base.BaseTweetTimelineWithAccountSelection;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.net.NetworkManager;
import com.galvibex.ui.adapter.TweetAdapter;

import java.util.List;

/**
 * Column of the tweets that mention the selected account. It shows the stored mentions; a refresh
 * fetches the new ones into the store, and the last row loads older ones.
 */
public class MentionsFragment extends BaseTweetTimelineWithAccountSelection {

    private static final String TAG = "MentionsFragment";

    public MentionsFragment() {
        setHasOptionsMenu(true);
    }

    public MentionsFragment(TwitterAccount account) {
        twitterAccount = account;
        setHasOptionsMenu(true);
    }

    @Override
    public String getCaption() {
        return uiInteractionListener.getTxt(R.string.activity_title_mentions).toString();
    }

    @Override
    protected String getTimelineTag() {
        return twitterAccount == null ? TAG : TAG + twitterAccount.getAccountId();
    }

    @Override
    protected boolean shouldAutoUpdate() {
        return true;
    }

    @Override
    protected boolean isSavePositionEnabled() {
        return true;
    }

    @Override
    protected void setupAdapter() {
        TweetAdapter adapter = new TweetAdapter(getActivity(), null, true);
        adapter.init();
        setListAdapter(adapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(R.string.no_mentions);
    }

    @Override
    public int getUnreadItemsCount() {
        return getActivity() == null ? 0 : UberSocialPreferences.getMentionsCount(getActivity());
    }

    @Override
    protected void clearUnreadCounters() {
        if (getActivity() != null) {
            prefs.resetMentionCounters(getActivity());
        }
    }

    /**
     * Shows the stored mentions of the account, or of all accounts when All is selected.
     */
    @Override
    protected void showContent() {
        initApp();
        if (app == null || getTweetAdapter() == null) {
            return;
        }
        List<Tweet> mentions = twitterAccount == null || twitterAccount.getUser_id() == -1
                ? app.getCachedApi().DBMentions()
                : app.getCachedApi().DBMentions(twitterAccount.getAccountId());
        items = mentions;
        getTweetAdapter().setTweets(mentions);
        if (mentions.isEmpty()) {
            showEmptyViews();
        }
        jump_to_timeline_position();
    }

    @Override
    public void updateContent() {
        onRefresh(false);
    }

    /**
     * Fetches the new mentions and shows the store again, or, from the last row, appends the
     * mentions older than the last one shown.
     */
    @Override
    public void onRefresh(final boolean fromBottom) {
        super.onRefresh(fromBottom);
        if (updating) {
            return;
        }
        updating = true;
        final long oldestId = fromBottom ? getMaxId() : 0;
        new AbsAsyncTask<MentionsFragment, Void, Void, List<Tweet>>(this) {

            @Override
            protected boolean shouldShowProgress() {
                return isAdapterEmpty(getTweetAdapter());
            }

            @Override
            protected List<Tweet> doInBackground(Void... params) {
                try {
                    if (twitterAccount != null && twitterAccount.getUser_id() != -1) {
                        app.getCachedApi().getTwitterApi().setAccount(twitterAccount);
                    }
                    if (fromBottom) {
                        return app.getCachedApi().getTwitterApi().getMentionsBefore(UberSocialBaseActivity.MAX_LOAD_MORE, oldestId, false);
                    }
                    app.getCachedApi().updateAllMentions(false, prefs, false, -1L);
                } catch (Exception e) {
                    NetworkManager.broadcastError(MentionsFragment.this, e, getActivity(), isRefreshing());
                }
                return null;
            }

            @Override
            protected void onCancelled(MentionsFragment fragment) {
                super.onCancelled(fragment);
                updating = false;
                setRefreshCompleted();
            }

            @Override
            protected void onPostExecuteManaged(MentionsFragment fragment, List<Tweet> older) {
                super.onPostExecuteManaged(fragment, older);
                updating = false;
                setRefreshCompleted();
                if (!fromBottom) {
                    showContent();
                } else if (older != null && !older.isEmpty()) {
                    getTweetAdapter().addTweetsToBottom(older);
                    getTweetAdapter().notifyDataSetChanged();
                } else if (older != null && getRefreshableAdapter() != null) {
                    getRefreshableAdapter().setNoMoreTweets(true);
                }
            }
        }.execute();
    }
}
