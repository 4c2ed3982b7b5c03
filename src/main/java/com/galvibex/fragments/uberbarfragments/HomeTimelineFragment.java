/*
 * Shows a home timeline of tweets from the local cache, optionally interleaved with direct
 * messages and with gap placeholders, and refreshes it from the network. showContent reads the
 * cached timeline and the stored gaps, keeps only gaps that still fall inside the loaded range,
 * merges direct messages by timestamp and hands the list to a TweetAdapter. updateContentonTop,
 * loadmoreTweetsOnBottom and loadmoreTweetsGap run background tasks that share the task field and
 * the updating flag; a top refresh that finds changes calls showContent again. A stream listener
 * registered in onCreate pushes live tweets and messages into the adapter on the main thread and
 * drops muted ones. Receivers registered in onAttach and removed in onDetach react to mute, update
 * and like or retweet broadcasts.
 */
package com.galvibex.fragments.uberbarfragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.galvibex.R;
import com.galvibex.GalvibexClient;
import com.galvibex.UberSocialApplication;
import com.galvibex.activity.UberSocialBaseActivity;
import com.galvibex.async.AbsAsyncTask;
import com.galvibex.fragments.base.BaseTweetTimelineWithAccountSelection;
import com.galvibex.helper.STLogger;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.model.TimelineGap;
import com.galvibex.model.twitter.CommunicationEntity;
import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.model.twitter.User;
import com.galvibex.net.NetworkManager;
import com.galvibex.net.api.twitter.TwitterApiWrapper;
import com.galvibex.net.api.twitter.streaming.SimpleTwitterStreamListener;
import com.galvibex.service.ITwitterStreamListener;
import com.galvibex.ui.adapter.TweetAdapter;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;
import com.solronex.model.Gap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HomeTimelineFragment extends BaseTweetTimelineWithAccountSelection {

    /**
     * Key passed to twitterApi.resetCounter when clearUnreadCounters resets the tweet counter.
     */
    public static final String COUNTER_TAG = "MentionsTimeline";
    /**
     * Used for log lines and as the prefix of getTimelineTag, so it also begins every gap tag
     * built by buildTimelineGapTag.
     */
    private static final String TAG = "HomeTimeline";

    public static final int REQUEST_ASK_TO_FOLLOW = 2121;
    /**
     * The action is the package name plus ".MUTE", for example
     * "com.galvibex.fragments.uberbarfragments.MUTE".
     */
    public static final String MUTE_BRODCAST_RECEIVER = HomeTimelineFragment.class.getPackage().getName() + ".MUTE";

    private AccountChangedType accountChanged = AccountChangedType.NONE;
    /**
     * Single slot for the latest background load: top refresh, bottom load and gap load each
     * overwrite it, and cancelPotentialTask cancels whatever it holds at that moment.
     */
    private AbsAsyncTask<HomeTimelineFragment, Void, Void, List<Tweet>> task = null;

    private boolean recreateAdapter = false;
    /**
     * Cached direct messages sorted oldest first by getDMsToShow and read by mergeTimeline;
     * getDMsToShow replaces a null result with an empty list.
     */
    private ArrayList<DirectMessage> directMessages;

    /**
     * Registered with LocalBroadcastManager in onAttach for the update-timeline action and
     * unregistered in onDetach.
     */
    private UpdateTimelineBroadcastReceiver updateReceiver = new UpdateTimelineBroadcastReceiver();

    /**
     * Built in onCreate, added to the stream there and whenever streaming starts, and removed when
     * streaming stops or the fragment is destroyed.
     */
    private ITwitterStreamListener.Stub listener;

    public enum AccountChangedType {TO_ANOTHER, TO_MERGED_VIEW, NONE}

    /*package*/ boolean pendingDmMerge;

    private static class LoadMoreSettings {
        boolean
                clearTimeline,
                mergeDm;

        Long sinceId, maxId;

        AccountChangedType accountChangeType;

        public LoadMoreSettings(AccountChangedType accountChangeType, boolean clearTimeline, Long maxId, Long sinceId, boolean mergeDm) {
            this.accountChangeType = accountChangeType;
            this.clearTimeline = clearTimeline;
            this.maxId = maxId;
            this.sinceId = sinceId;
            this.mergeDm = mergeDm;
        }
    }

    /**
     * Method cancels task to prevent unnecessary update.
     */
    private void cancelPotentialTask() {
        UCLogger.i(TAG, "Cancelling task to prevent unnecessary update");
        if (null != task) {
            task.cancel(true);
            task = null;
        }
        // Clearing updating as well lets the next updateContentonTop start a fresh load instead of
        // returning at its in-progress check.
        updating = false;
    }


    /**
     * Loads every cached direct message and sorts it oldest first by creation time, so
     * mergeTimeline visits them in ascending order; for example times 300, 100, 200 become 100,
     * 200, 300.
     */
    private void getDMsToShow() {
        directMessages = app.getCachedApi().DBgetAllDirectMessages();
        if (directMessages == null) {
            directMessages = new ArrayList<DirectMessage>();
            return;
        }
        Collections.sort(directMessages, new Comparator<DirectMessage>() {
            @Override
            public int compare(DirectMessage lhs, DirectMessage rhs) {
                if (lhs.getCreatedAt() > rhs.getCreatedAt()) {
                    return 1;
                } else if (lhs.getCreatedAt() == rhs.getCreatedAt()) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });
    }

    @Override
    protected boolean shouldAutoUpdate() {
        return true;
    }

    /**
     * Inserts cached direct messages into a list ordered newest first. The newest bound is the
     * first non-gap item, the oldest bound is the last item or the one before it when the last is
     * a gap. Messages inside the bounds are placed by timestamp; messages newer than the bound go
     * to the front, with appendMissing adding a check against the displayed list; messages older
     * than the bound are left out. The list is raw because callers pass both fetched tweet pages
     * and the cached items list.
     */
    private void mergeTimeline(final List messages, boolean appendMissing) {
        if (messages == null) {
            return;
        }

        if (messages.size() == 0) {
            return;
        }

        Tweet newestTweet = null;

        for (Object m : messages)
            if (!(m instanceof TimelineGap)) {
                newestTweet = (Tweet) m;
                break;
            }

        Tweet oldestTweet = null;
        // A trailing gap is skipped: for [t500, t400, gap], the oldest bound is t400.
        CommunicationEntity lastItem = (CommunicationEntity) messages.get(messages.size() - 1);
        if (lastItem instanceof TimelineGap) {
            oldestTweet = (Tweet) messages.get(messages.size() - 2);
        } else oldestTweet = (Tweet) lastItem;

        // Bounds are inclusive: with newest 500 and oldest 300, a message at 350 is inserted, one
        // at 600 is handled as newer, one at 200 is skipped.
        for (DirectMessage dm : directMessages) {
            //where beetween
            if (dm.getCreatedAt() <= newestTweet.getCreatedAt() &&
                    dm.getCreatedAt() >= oldestTweet.getCreatedAt()) {
                // The first item whose timestamp is at or below the DM's receives the DM in front
                // of it. For example, timestamps [500, 400, 300] and a DM at 350 give [500, 400,
                // 350, 300]. The last element is compared as well.
                for (int i = 0; i < messages.size(); i++) {
                    // Items of any other type keep a timestamp of 0, so a message would be
                    // inserted before the first such item reached.
                    long ts = 0L;
                    if (messages.get(i) instanceof Tweet)
                        ts = ((Tweet) messages.get(i)).getCreatedAt();
                    else if (messages.get(i) instanceof DirectMessage)
                        ts = ((DirectMessage) messages.get(i)).getCreatedAt();
                    else if (messages.get(i) instanceof TimelineGap) {
                        ts = ((TimelineGap) messages.get(i)).getCreatedAt();
                    }
                    if (ts <= dm.getCreatedAt()) {
                        messages.add(i, dm);
                        break;
                    }
                }
            } else {
                // Because messages are visited oldest first, repeated inserts at index 0 leave the
                // newer ones in front; messages at 600 and 700 over a newest tweet at 500 give
                // [700, 600, 500, ...].
                if (dm.getCreatedAt() > newestTweet.getCreatedAt()) {
                    if (appendMissing) {
                        long ts = 0;

                        // This reads the last entry of the fragment's displayed items, not of the
                        // fetched page; for example a displayed last entry at 800 and a message at
                        // 600 puts the message at the front of the page and ends the whole merge,
                        // while a displayed last entry at 400 leaves the message out.
                        CommunicationEntity o = (CommunicationEntity) items.get(items.size() - 1);
                        if (o instanceof Tweet) {
                            ts = ((Tweet) o).getCreatedAt();
                        } else if (o instanceof DirectMessage) {
                            ts = ((DirectMessage) o).getCreatedAt();
                        } else if (o instanceof TimelineGap) {
                            ts = ((TimelineGap) o).getCreatedAt();
                        }


                        if (ts > dm.getCreatedAt()) {
                            messages.add(0, dm);
                            return;
                        }
                    } else {
                        messages.add(0, dm);
                    }
                }
            }
        }
    }

    public HomeTimelineFragment() {
        setHasOptionsMenu(true);
        // Retaining the instance keeps fields such as task, items and listener across activity
        // recreation.
        setRetainInstance(true);
    }

    /* build specific tag for timeline according to account that is logged in */
    @Override
    protected String getTimelineTag() {
        // The tag includes the account id, so account 42 gives "HomeTimeline42" while a missing
        // account gives plain "HomeTimeline"; this value is passed to the update calls and
        // prefixes gap tags.
        if (twitterAccount == null) {
            UCLogger.i(TAG, "TPOS:: getSaveTimelinePositionTag account is NULL!!!!!!!!!!");
            return TAG;
        }
        return TAG + String.valueOf(twitterAccount.getAccountId());
    }

    /**
     * Listens on the application-wide local broadcast manager for tweet state changes; a liked or
     * unliked status with a tweet extra, or a retweet flag when no like status is present, redraws
     * the timeline through showTimeline, and other intents are ignored.
     */
    private BroadcastReceiver favoriteStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String likeStatus = intent.getStringExtra("FAVORITE_STATE_LIKE_STATUS");
                if (likeStatus != null) {
                    intent.getIntExtra("account", -1);
                    if ("FAVORITE_STATE_LIKED".equals(likeStatus)) {
                        Tweet tw = intent.getParcelableExtra("tweet");
                        if (tw != null) {
                            showTimeline();
                            Log.i(TAG, "Tweet liked: " + tw.getId());
                        }
                    } else if ("FAVORITE_STATE_UNLIKED".equals(likeStatus)) {
                        Tweet tw = intent.getParcelableExtra("tweet");
                        if (tw != null) {
                            showTimeline();
                            Log.i(TAG, "Tweet unliked: " + tw.getId());
                        }
                    }
                } else if (intent.getBooleanExtra("RETWEET_STATE_CHANGED", false)) {
                    showTimeline();
                }
            }
        }
    };

    /**
     * Registered directly on the host activity in onAttach for the MUTE action; receiving it only
     * raises recreateAdapter.
     */
    private BroadcastReceiver muteBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            recreateAdapter = true;
        }
    };

    @Override
    public String getCaption() {
        return uiInteractionListener.getTxt(R.string.activity_title_timeline).toString();
    }

    /**
     * Presets twitterAccount before the fragment's lifecycle runs, so showContent and
     * getTimelineTag use this account instead of the spinner selection.
     */
    public HomeTimelineFragment(TwitterAccount account) {
        twitterAccount = account;
        setHasOptionsMenu(true);
        setRetainInstance(true);
    }

    @Override
    public int getUnreadItemsCount() {
        // The unread count lives in preferences that need a context, so a detached fragment
        // reports 0.
        if (getActivity() == null) {
            return 0;
        }
        return UberSocialPreferences.getTweetsCount(getActivity());
    }

    @Override
    protected boolean isSavePositionEnabled() {
        return true;
    }

    @Override
    protected void setupAdapter() {
        // Builds a TweetAdapter with unread marks enabled and installs it; showContent calls this
        // only when no adapter exists yet.
        TweetAdapter adapter = new TweetAdapter(getActivity(), null, true);
        adapter.setUnreadMarksEnabled(true);
        adapter.init();
        setListAdapter(adapter);
    }

    /**
     * After this, TimelineGap may be in the array.
     */
    public void loadmoreTweetsGap(final Gap gap, final TimelineGap originalGap) {

        // Fetches up to MAX_LOAD_MORE tweets older than the stored gap's previous id. On success
        // the tapped gap row and its stored record are removed; the gap is then either closed,
        // when the page reaches the tweets below it, or saved again with a new tag and shown again
        // further down. On failure the tapped gap's loading state is cleared after three seconds.
        task = new AbsAsyncTask<HomeTimelineFragment, Void, Void, List<Tweet>>(this) {

            @Override
            protected boolean shouldShowProgress() {
                return false;
            }

            @Override
            protected void onPreExecuteManaged(HomeTimelineFragment aParent) {
                super.onPreExecuteManaged(aParent);
                hideProgressBar();

                setRefreshCompleted();
                updating = false;
            }

            @Override
            protected List<Tweet> doInBackground(Void... aParams) {
                try {
                    if (twitterAccount != null) {
                        app.getCachedApi().getTwitterApi().setAccount(twitterAccount);
                    }
                    List<Tweet> data;
                    data = app.getCachedApi().getUserTimelineBefore(twitterAccount.getUsername(), UberSocialBaseActivity.MAX_LOAD_MORE, gap.getPrevId(), prefs.isEnableTwitlongerAutoExpand());
                    // The fetched page gets direct messages merged with appendMissing set, so
                    // messages newer than the page are checked against the displayed list.
                    if (app.getPrefs().isMergeDmIntoTimeline()) {
                        mergeTimeline(data, true);
                    }
                    return data;
                } catch (Exception e) {
                    // Errors are broadcast and null is returned, which sends post-execute into the
                    // delayed reset branch.
                    NetworkManager.broadcastError(HomeTimelineFragment.this, e, getActivity());
                    return null;
                }
            }

            @Override
            protected void onPostExecuteManaged(HomeTimelineFragment aParent, List<Tweet> aResult) {
                super.onPostExecuteManaged(aParent, aResult);
                if (aResult != null) {
                    if (aResult.size() > 0) {
                        // The first and last ids name the page in gap tags, and the last item's
                        // timestamp decides whether the page reached the tweets below the gap.
                        long first = aResult.get(0).getId();
                        long last = aResult.get(aResult.size() - 1).getId();
                        long lastTs = aResult.get(aResult.size() - 1).getCreatedAt();

                        ArrayList<CommunicationEntity> tweets = (ArrayList<CommunicationEntity>) aParent.getTweetAdapter().getTweets();
                        int index = tweets.indexOf(originalGap);
                        // The stored record under the original tag is deleted whether or not the
                        // row is still in the adapter list, and the row is removed only when it is
                        // still present.
                        twitterApi.deleteGap(originalGap.getTag(), twitterAccount.getAccountId()); //remove old

                        if (index != -1) {
                            if (tweets.size() > index) {
                                tweets.remove(index);
                            }
                        }

                        // The last item is at or before the gap's lower edge, so the page overlaps
                        // tweets already shown and no gap remains; any stored gap under this
                        // page's tag is deleted.
                        if (lastTs <= gap.getNextTimestamp()) {
                            //remove temp gap since we found right segment
                            twitterApi.deleteGap(buildTimelineGapTag(first, last), twitterAccount.getAccountId());
                            // Cuts the page before the first item at or below the gap's next id;
                            // for ids [90, 80, 70, 60] with next id 70, index 2 matches and the
                            // page becomes [90, 80], after which the loop stops because the size
                            // equals the index.
                            for (int i = 0; i < aResult.size(); i++) {
                                if (aResult.get(i).getId() <= gap.getNextId()) {
                                    aResult = aResult.subList(0, i);
                                }
                            }
                        } else {
                            // The page ended above the lower edge, so the gap moves down: it is
                            // saved under a tag from this page, for example
                            // "HomeTimeline42_900_850", with the page's oldest id and timestamp as
                            // its new upper edge, and a new gap row stamped one past the next
                            // timestamp is appended.
                            gap.setTimeline(buildTimelineGapTag(first, last));
                            gap.setPrevTimestamp(lastTs);
                            gap.setPrevId(last);
                            twitterApi.saveGap(gap);
                            TimelineGap nextGap = new TimelineGap(-1, buildTimelineGapTag(first, last), gap.getNextTimestamp() + 1, twitterAccount.getAccountId());
                            tweets.add(nextGap);
                        }
                    }
                    aParent.getTweetAdapter().addThreadedList(aResult, false, true);
                    aParent.getTweetAdapter().notifyDataSetChanged();
                } else if (aResult == null) {
                    // After a failed load the tapped gap stays in the list with its loading flag
                    // set; this waits three seconds off the main thread, then clears the flag if
                    // the gap is still listed, so openItem accepts a new tap on it.
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            ArrayList<CommunicationEntity> tweets = (ArrayList<CommunicationEntity>) aParent.getTweetAdapter().getTweets();
                            int index = tweets.indexOf(originalGap);
                            if (index != -1) {
                                ((TimelineGap) tweets.get(index)).setLoading(false);
                                aParent.getTweetAdapter().notifyDataSetChanged();
                            }
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                Thread.sleep(3000);
                            } catch (Exception e) {

                            }
                            return null;
                        }
                    }.execute();
                }

                // Runs for both success and failure so the refresh indicator always ends.
                setRefreshCompleted();


            }
        };

        task.execute();

    }

    /**
     * Appends older tweets at the bottom: a real account id loads tweets before getMaxId by
     * username, while a missing account or id -1 uses loadMoreTweets with the preferences. Direct
     * messages are merged into the page when that option is on.
     */
    public void loadmoreTweetsOnBottom() {

        task = new AbsAsyncTask<HomeTimelineFragment, Void, Void, List<Tweet>>(this) {

            @Override
            protected boolean shouldShowProgress() {
                return false;
            }

            @Override
            protected void onPreExecuteManaged(HomeTimelineFragment aParent) {
                super.onPreExecuteManaged(aParent);
                hideProgressBar();
                setRefreshCompleted();
                updating = false;
            }

            @Override
            protected List<Tweet> doInBackground(Void... aParams) {

                try {

                    if (twitterAccount != null) {
                        app.getCachedApi().getTwitterApi().setAccount(twitterAccount);
                    }

                    List<Tweet> data;
                    if (twitterAccount != null && twitterAccount.getAccountId() != -1) {
                        data = app.getCachedApi().getUserTimelineBefore(twitterAccount.getUsername(), UberSocialBaseActivity.MAX_LOAD_MORE, getMaxId(), prefs.isEnableTwitlongerAutoExpand());
                    } else {
                        data = app.getCachedApi().loadMoreTweets(prefs);
                    }
                    if (app.getPrefs().isMergeDmIntoTimeline()) {
                        mergeTimeline(data, true);
                    }

                    return data;
                } catch (Exception e) {
                    NetworkManager.broadcastError(HomeTimelineFragment.this, e, getActivity());
                    return null;
                }
            }

            @Override
            protected void onPostExecuteManaged(HomeTimelineFragment aParent, List<Tweet> aResult) {
                super.onPostExecuteManaged(aParent, aResult);
                if (aResult != null) {
                    // The scroll position is saved before the append so it can be restored once
                    // the list grows.
                    saveScrollPosition(true);
                    aParent.getTweetAdapter().addThreadedList(aResult, false, true);
                    aParent.getTweetAdapter().notifyDataSetChanged();
                }
                setRefreshCompleted();
            }
        };

        task.execute();

    }

    @Override
    public void onRefresh(boolean fromBottom) {
        UCLogger.i(TAG, "::onRefresh");
        try {
            if (skipRefreshIfStreaming(fromBottom)) {
                hideProgressBar();
                return;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }       //fork for bottom update
        if (fromBottom) {
            loadmoreTweetsOnBottom();
        } else {
            updateContentonTop();
        }
    }

    @Override
    public void onDestroy() {
        // The listener is set to null even when removal fails, because the exception is caught and
        // only printed.
        super.onDestroy();

        try {
            removeStreamListener(listener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        listener = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        activity.registerReceiver(muteBroadcastReceiver, new IntentFilter(MUTE_BRODCAST_RECEIVER));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, new IntentFilter(GalvibexClient.UBERSOCIAL_UPDATE_TIMELINE));
        LocalBroadcastManager.getInstance(UberSocialApplication.getApp().getApplicationContext())
                .registerReceiver(favoriteStateChangedReceiver,
                        new IntentFilter(FavoriteFragment.TWEET_STATE_CHANGED));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().unregisterReceiver(muteBroadcastReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
        LocalBroadcastManager.getInstance(UberSocialApplication.getApp().getApplicationContext())
                .unregisterReceiver(favoriteStateChangedReceiver);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs.isEnableTwitlongerAutoExpand();
        // The listener filters live events for the shown account and posts accepted ones to the
        // adapter on the main thread, since the callbacks come through the stream service binding.
        listener = new SimpleTwitterStreamListener() {

            @Override
            public void onNewTweet(TwitterAccount account, final Tweet tweet) throws RemoteException {
                super.onNewTweet(account, tweet);

                UCLogger.d(TAG, "New tweet!!!!");

                // A tweet whose owning account is unknown is dropped; a retweet carrying the
                // owner's own screen name as author or retweeted name is dropped as a retweet of
                // the owner's tweet.
                TwitterAccount addressedAccount = twitterApi.getAccountsByAccountId(tweet.account_id);
                if (addressedAccount != null) {
                    if (tweet.user_screenname.equals(addressedAccount.getUsername()) ||
                            tweet.retweeted_screenname.equals(addressedAccount.getUsername())
                            ) {
                        if (tweet.isRetweet()) {
                            //It's retweet of me!
                            UCLogger.d(TAG, "Ignoring tweet since this is retweet of MY tweet!!!");
                            return;
                        }
                    }
                } else {
                    UCLogger.e(TAG, "Cant find account that owns a tweet!!!!");
                    return;
                }

                // A user id of -1 marks the all-accounts selection, for which no live insert
                // happens.
                if (twitterAccount.getUser_id() == -1) {
                    UCLogger.i(TAG, "Not notifying anyone because all accounts was selected");
                    return;

                }

                // Muting uses the owning account's lists and checks the author, both retweeted
                // name fields, and the keyword list through isMutedTweet; a match only logs.
                String mutedUsers = "," + twitterApi.getMutedUsersList(addressedAccount.getAccountId());
                ArrayList<String> mutedKeywords = twitterApi.getMutedKeywordList(addressedAccount.getAccountId());

                // mutedUsers is a comma-terminated list, given a leading comma, so a name matches
                // only whole. For example, ",alice,bob," matches "bob" but not "ob".
                if (mutedUsers.contains("," + tweet.user_screenname + ",") || mutedUsers.contains(("," + tweet.retweeted_username + ",")) ||
                        mutedUsers.contains("," + tweet.retweeted_screenname + ",") || twitterApi.isMutedTweet(tweet, mutedKeywords)) {
                    UCLogger.d(TAG, "This tweet is muted, doing nothing;");
                } else {

                    List<Tweet> newTweets = new ArrayList<Tweet>();
                    newTweets.add(tweet);
                    // Counters are refreshed before the account check, so tweets for other
                    // accounts still update the counts without touching this list.
                    refreshCounters();

                    if (tweet.account_id != twitterAccount.getAccountId()) {
                        UCLogger.d(TAG, "wrong acount, doing nothing(TODO: should write to db and skip UI)");
                        return;
                    }

                    runOnUiThreadSafely(new Runnable() {
                        @Override
                        public void run() {
                            UCLogger.d(TAG, "UpdateUI");

                            // A retained fragment can outlive its view, so the insert is skipped
                            // when no view exists.
                            if (getView() == null) {
                                UCLogger.w(TAG, "Content view not created");
                                return;
                            }

                            ListView list = getListView();
                            // After one row is inserted above, selecting the old first position
                            // plus one keeps the same row on screen, for example 5 becomes 6; only
                            // a list at the top with pinToTop on stays put and shows the new
                            // tweet.
                            int firstVisibleItem = list.getFirstVisiblePosition();

                            //insert right away
                            getTweetAdapter().addThreadedList(newTweets);
                            getTweetAdapter().notifyDataSetChanged();

                            //if we are on top with pin then do not scroll
                            if (firstVisibleItem == 0 && prefs.pinToTop()) {
                                //do nothing
                            } else {
                                //if we are out of top offset it by one
                                getListView().setSelectionFromTop(firstVisibleItem + 1, 0);
                            }

                        }
                    });
                }
            }

            @Override
            public void onDirectMessage(TwitterAccount account, DirectMessage directMessage) throws RemoteException {
                super.onDirectMessage(account, directMessage);

                STLogger.log(HomeTimelineFragment.class.getSimpleName() + " onDirectMessage");

                final DirectMessage message = directMessage;

                if (prefs.isMergeDmIntoTimeline()) {
                    if (twitterAccount.getUser_id() == -1) {
                        UCLogger.i(TAG, "Not notifying anyone because all accounts was selected");
                        return;

                    }

                    final ArrayList<DirectMessage> newMessages = new ArrayList<DirectMessage>();
                    newMessages.add(message);

                    refreshCounters();

                    if (message.account_user_id != twitterAccount.getUser_id()) {
                        UCLogger.d(TAG, "wrong acount, doing nothing(TODO: should write to db and skip UI)");
                        return;
                    }

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            getTweetAdapter().addThreadedList(newMessages);
                            getTweetAdapter().notifyDataSetChanged();
                        }
                    });
                }
            }

            @Override
            public void streamingStopped(TwitterAccount accountStopped) throws RemoteException {
                super.streamingStopped(accountStopped);
                // Records when streaming stopped, so the value is set for checkIfRefreshNeeded
                // when streaming restarts.
                lastActiveTimestamp = System.currentTimeMillis();
            }

            @Override
            public void streamingStarted(TwitterAccount accountStopped) throws RemoteException {
                super.streamingStarted(accountStopped);
                // The check runs before lastActiveTimestamp is reset to -1, and a top refresh is
                // posted only for the shown account.
                if (checkIfRefreshNeeded() && accountStopped.equals(twitterAccount)) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateContentonTop();
                        }
                    });
                }
                lastActiveTimestamp = -1;
            }
        };

        try {
            // A failed registration is printed and the fragment continues without live updates
            // until onStreamingStateChanged adds the listener again.
            addStreamListener(listener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void handleAccountChanged(TwitterAccount account) {
        // The same account id needs no reload: only the base handling runs and the change type is
        // reset to NONE.
        if (twitterAccount != null && twitterAccount.getAccountId() == account.getAccountId()) {
            super.handleAccountChanged(account);
            accountChanged = AccountChangedType.NONE;
            return;
        }
        // Cancels the previous account's pending load and clears updating before switching, so the
        // reload below is not blocked.
        cancelPotentialTask();
        boolean clearData = true;
        // The adapter is cleared only when equals reports a different account; without a
        // twitterApi neither clearing nor reloading happens.
        if (twitterAccount != null && twitterAccount.equals(account)) {
            clearData = false;
            UCLogger.d(TAG, "No need to clear data since it is the same account");
        }
        super.handleAccountChanged(account);
        if (twitterApi != null) {
            if (getListAdapter() instanceof TweetAdapter && clearData) {
                getTweetAdapter().clearWithNotify();
            }
            showContent();
        }
    }

    @Override
    protected void onAccountStreamStarted(TwitterAccount accountStopped) {
        super.onAccountStreamStarted(accountStopped);
        // Goes through onRefresh(false), so the same streaming check applies.
        onRefresh(false);
    }

    @Override
    protected void onStreamingStateChanged(boolean streaming) throws RemoteException {
        super.onStreamingStateChanged(streaming);
        if (streaming) {
            try {
                addStreamListener(listener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            try {
                removeStreamListener(listener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the circle followers from the database on each call and scans them; a matching sender
     * id sets the flag and returns true, while no match returns false and leaves the flag as it
     * was.
     */
    public static boolean isInnercircleDM(DirectMessage dm) {
        final List<User> list = UberSocialApplication.getApp().getCachedApi().dbGetFromCircleFollowersIds();
        for (User user : list) {
            if (dm.sender_id == user.id) {
                dm.isInnerCircleFlag = true;
                return (dm.isInnerCircleFlag);
            }
        }
        return false;
    }

    /**
     * A tweet counts when either its sender or the user it replies to is in the circle; a match
     * also sets the tweet's flag.
     */
    private boolean isInnercircleTweet(Tweet tweet) {

        final List<User> list = UberSocialApplication.getApp().getCachedApi().dbGetFromCircleFollowersIds();
        for (User user : list) {
            if (tweet.sender_id == user.id || tweet.in_reply_to_user_id == user.id) {
                tweet.isInnerCircleFlag = true;
                return (tweet.isInnerCircleFlag);
            }
        }
        return false;

    }

    /**
     * Dispatches by type; gaps and any other entity give false.
     */
    private boolean isInnercircleMessage(CommunicationEntity message) {
        final List<User> list = UberSocialApplication.getApp().getCachedApi().dbGetFromCircleFollowersIds();

        if (message instanceof Tweet) {
            return isInnercircleTweet((Tweet) message);
        } else if (message instanceof DirectMessage) {
            return isInnercircleDM((DirectMessage) message);
        }
        return false;
    }

    /** Loads current timeline and shows it's content */
    @Override
    protected void showContent() {
        // Returns without touching the list while updating is set or app is missing; a finished
        // top refresh with changes calls this again.
        initApp();
        if (updating || app == null) {
            UCLogger.i(TAG, "::showContent - still updating - returning");
            return;
        }
        if (twitterAccount == null && accountSpinner != null) {
            twitterAccount = accountSpinner.getSelectedAccount();
        }

        if (app.getPrefs().isMergeDmIntoTimeline()) {
            getDMsToShow();
        }

        // An account with credentials reads its own timeline; otherwise both ids are -1 and the
        // unfiltered cached timeline is read.
        if (twitterAccount != null && twitterAccount.has_credentials()) {
            items = app.getCachedApi().DBgetTimeline(twitterAccount.getAccountId(), -1);
        } else {
            items = app.getCachedApi().DBgetTimeline(-1, -1);
        }

        List<Gap> gaps = twitterAccount == null ? new ArrayList<Gap>() : twitterApi.getGaps(twitterAccount.getAccountId());
        for (Gap g : gaps) {
            UCLogger.d(TAG, "Checking for gap in timeline");
            // Gaps are checked only when items were loaded; with an empty timeline, stored gaps
            // are kept as they are.
            if (items != null && items.size() > 0) {
                boolean gapIsLegit = false;
                CommunicationEntity firstElem = (CommunicationEntity) items.get(0);
                CommunicationEntity lastElem = (CommunicationEntity) items.get(items.size() - 1);

                // Items are ordered newest first, so with ids 900 down to 500 a previous id of 700
                // is valid, while 500 or 950 is not.
                if (g.getPrevId() > lastElem.id && g.getPrevId() <= firstElem.id) {
                    gapIsLegit = true;
                }

                //a gap stays valid only while its previous id lies within the loaded timeline
                if (!gapIsLegit) {
                    UCLogger.d(TAG, "Gap is no longer valid. Deleting.");
                    twitterApi.deleteGap(g.getTimeline(), twitterAccount.getAccountId());
                } else {
                    UCLogger.d(TAG, "Gap is present and valid, adding it to the list");
                    // The row is stamped one past the gap's next timestamp and the list is
                    // re-sorted with the entities' own ordering after each gap is added.
                    TimelineGap gap = new TimelineGap(-1, g.getTimeline(), g.getNextTimestamp() + 1, twitterAccount.getAccountId());
                    items.add(gap);
                    Collections.sort((List<CommunicationEntity>) items);
                }
            }
        }


        if (getTweetAdapter() == null) {
            setupAdapter();
        }

        try {
            // When both the first and last cached items are mentions, the list is replaced by an
            // empty one and a network refresh is started; an exception here is logged and the
            // normal path continues.
            if (items != null && !items.isEmpty() && items.get(0) instanceof Tweet && items.get(items.size() - 1) instanceof Tweet) {
                if (((Tweet) items.get(0)).isMention && ((Tweet) items.get(items.size() - 1)).isMention) {
                    getTweetAdapter().setTweets(new ArrayList<CommunicationEntity>());
                    showProgressBar();
                    updateContent();
                    return;
                }
            }

        } catch (Exception e) {
            UCLogger.e(TAG, "Empty tweets list or else", e);
        }

        // An empty cache shows progress and triggers updateContent, which ends in a top refresh; a
        // refresh with changes comes back here.
        if (items.size() == 0) {
            getTweetAdapter().setTweets((ArrayList<CommunicationEntity>) items);
            showProgressBar();
            updateContent();
            return;
        }

        if (app.getPrefs().isMergeDmIntoTimeline()) {
            // Cached items are merged without appendMissing, so every direct message newer than
            // the newest tweet is put in front.
            mergeTimeline(items, false);
            getTweetAdapter().notifyDataSetChanged();
        }
        getTweetAdapter().setTweets((ArrayList<CommunicationEntity>) items);
        ArrayList<CommunicationEntity> tweets = (ArrayList<CommunicationEntity>) getTweetAdapter().getTweets();
        // Stored gaps older than the last shown tweet can no longer be reached, so they are
        // deleted; for a last tweet with id 500, gaps before 500 go.
        Object lastElem = tweets.get(tweets.size() - 1);
        if (lastElem instanceof Tweet && twitterAccount != null) {
            twitterApi.deleteGapsBeforeId(((Tweet) lastElem).getId(), twitterAccount.getAccountId());
        }

        if (getView() != null) {
            setRefreshCompleted();
        }
        // Restores the saved timeline position after the list has been replaced.
        jump_to_timeline_position();
    }

    @Override
    protected void onPhoneUnlocked() {
        super.onPhoneUnlocked();
        Log.e(TAG, "SCREEN_UNLOCKED!");
        // Unlocking the phone triggers a top refresh, subject to the streaming check in onRefresh.
        onRefresh(false);
    }

    @Override
    public void updateContent() {
        UCLogger.i(TAG, "::updateContent");

        // Always routes through onRefresh(false), so updates go to the top and may be skipped
        // while streaming.
        onRefresh(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads the list from the cache.
        showContent();
    }

    @SuppressWarnings("unchecked")
    public void updateContentonTop() {
        UCLogger.i(TAG, "updating....");

        initApp();

        if (app == null) {
            return;
        }


        if (TwitterAccount.getAccounts(app.getCachedApi().getDB()).size() == 0) {
            return;
        }

        if (updating && task != null) {
            UCLogger.i(TAG, "Be patient, it's a mobile phone connection and no Gigabit Ethernet!!");
            return;
        }

        updating = true;

        task = new AbsAsyncTask<HomeTimelineFragment, Void, Void, List<Tweet>>(this) {

            @Override
            protected boolean shouldShowProgress() {
                return false;
            }

            // Written in doInBackground and read in onPostExecuteManaged; it carries the outcome
            // because the task result is always null.
            boolean changed;

            @Override
            protected void onPreExecuteManaged(HomeTimelineFragment aParent) {
                super.onPreExecuteManaged(aParent);
                setRefreshCompleted();
                hideProgressBar();
                updating = false;
            }

            @Override
            protected List<Tweet> doInBackground(Void... params) {
                try {
                    boolean dmchanged = false;
                    // A pending merge flag counts as a change and is consumed; otherwise new
                    // direct messages since the last check are fetched only when items already
                    // holds entries.
                    if (app.getPrefs().isMergeDmIntoTimeline()) {
                        if (pendingDmMerge) {
                            pendingDmMerge = false;
                            dmchanged = true;
                        } else {
                            if (items.size() > 0) {
                                List<DirectMessage> dms = app.getCachedApi().UpdateAllDirectMessages(app.getPrefs().getLastDirectMessageCheck(app.getCachedApi().getDB()));
                                if (dms.size() > 0) {
                                    dmchanged = true;
                                }
                            }
                        }
                    }

                    int newTweetCount;

                    List<Tweet> tweets;

                    // A missing account or user id -1 updates all accounts at once; a single
                    // account sets the api account and fetches tweets newer than a since id, or
                    // from 0 when the adapter is empty.
                    if (twitterAccount == null || twitterAccount.getUser_id() == -1) {
                        tweets = app.getCachedApi().updateAllMessages(false, app.getPrefs(), false, -1, getTimelineTag());
                    } else {
                        twitterApi.getTwitterApi().setAccount(twitterAccount);
                        long since = 0;
                        if (getTweetAdapter().getCount() > 0) {
                            // The since id comes from the second adapter item, or from the first
                            // item when the second is a gap or missing.
                            CommunicationEntity lastItem = (CommunicationEntity) getTweetAdapter().getTweets().get(getTweetAdapter().getTweets().size() > 1 ? 1 : 0);
                            // For example [t950, gap, ...] gives 950, while [t960, t950, ...]
                            // gives 950 from the second item.
                            if (lastItem instanceof TimelineGap) {
                                since = getTweetAdapter().getTweets().get(0).getId();
                            } else {
                                since = lastItem.getId();
                            }
                        }

                        tweets = twitterApi.UpdateMessages(false, twitterAccount.getUser_id(), since, twitterAccount.getUsername(), prefs.isEnableTwitlongerAutoExpand(), false, getTimelineTag());
                    }

                    newTweetCount = tweets.size();

                    if (newTweetCount > 0) {
                        changed = true;
                    } else {
                        changed = false;
                    }
                    UCLogger.i(TAG, "Rate Limit Status: max:" + TwitterApiWrapper.server_rate_max + " remaining: " + TwitterApiWrapper.server_rate_limit + " reset: " + TwitterApiWrapper.server_rate_reset * 1000L);

                    updating = false;
                    changed |= dmchanged;

                    // An empty cache counts as changed so that showContent runs again and shows
                    // the new state.
                    if (!changed) {
                        if (items == null || items.size() == 0) {
                            changed = true;
                        }
                    }

                    if (tweets.size() > 0) {
                        // The unread counter grows by the number of fetched tweets.
                        prefs.addTweetsCount(app, tweets.size());
                    }

                } catch (Exception e) {
                    // On error the current value of changed is kept, so a failure before any fetch
                    // leaves it false and no reload happens.
                    NetworkManager.broadcastError(HomeTimelineFragment.this, e, getActivity(), isRefreshing());
                }
                return null;
            }

            @Override
            protected void onPostExecuteManaged(HomeTimelineFragment aParent, List<Tweet> result) {
                super.onPostExecuteManaged(aParent, result);


                UCLogger.i(TAG, "TPOS ::onSafePostExecute+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");

                if (getActivity() == null) {
                    //host activity is no longer there, nothing to change on UI
                    return;
                }

                hideProgressBar();
                // Any change saves the scroll position, marks the list invalidated and reloads
                // from the cache.
                if (changed) {
                    UCLogger.i(TAG, "TPOS Show Tweets from ::invalidate_shown_tweets");
                    saveScrollPosition(true);
                    invalidated = true;
                    showContent();
                } else {
                    UCLogger.i(TAG, "TPOS nothing changed thru update");
                }

                updating = false;

                showEmptyViews();
                refreshCounters();

                // A NullPointerException here is taken as a closed activity and ends the method,
                // skipping the first-run mentions load.
                try {
                    setRefreshCompleted();
                } catch (NullPointerException e) {
                    //possibly activity already closed
                    UCLogger.e(TAG, "possibly activity already closed", e);
                    return;
                }

                // The static flag is cleared before the mentions load starts, so the load runs
                // once, on the first top refresh that gets this far.
                if (GalvibexClient.firstRun) {
                    GalvibexClient.firstRun = false;
                    AbsAsyncTask<HomeTimelineFragment, Void, Void, List<Tweet>> mentionsLoader = new AbsAsyncTask<HomeTimelineFragment, Void, Void, List<Tweet>>(HomeTimelineFragment.this) {
                        @Override
                        protected List<Tweet> doInBackground(Void... params) {
                            try {
                                app.getCachedApi().updateAllMentions(true, app.getPrefs(), false, -1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected boolean shouldShowProgress() {
                            return false;
                        }
                    };

                    mentionsLoader.execute();
                }
            }
        };
        task.execute();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void markAllTweetsRead() {
        UCLogger.i(TAG, "Marking all Tweets as read");
        if (getListAdapter() == null)
            return;

        ArrayList<Long> tweetIds = new ArrayList<Long>();
        ArrayList<Long> dmIds = new ArrayList<Long>();
        int itemsNum = getListAdapter().getCount();
        for (int counter = 0; counter < itemsNum; counter++) {
            if (getListAdapter().getItem(counter) instanceof TimelineGap) {
                continue;
            }
            if (getListAdapter().getItem(counter) instanceof Tweet) {
                Tweet tw = (Tweet) getListAdapter().getItem(counter);
                if (tw != null) {
                    if (!tw.isRead) {
                        tweetIds.add(tw.id);
                    }
                    tw.isRead = true;
                }
            } else {
                DirectMessage tw = (DirectMessage) getListAdapter().getItem(counter);
                if (tw != null) {
                    if (!tw.isRead) {
                        dmIds.add(tw.getId());
                    }
                    tw.isRead = true;
                }
            }
        }
        ((TweetAdapter) getListAdapter()).notifyDataSetChanged();
        twitterApi.setTweetRead(tweetIds);
        twitterApi.setDirectsRead(dmIds);
    }

    @Override
    protected void clearUnreadCounters() {
        if (getActivity() == null) {
            return;
        }
        // Counters are reset only when some are pending: the preference counter, the api counter
        // under COUNTER_TAG, and then the displayed counts.
        if (UberSocialPreferences.getTweetsCount(getActivity()) > 0) {
            prefs.resetTweetCounters(getActivity());
            twitterApi.resetCounter(COUNTER_TAG);
            refreshCounters();
        }
    }

    @Override
    public boolean canShowAll() {
        return true;
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        try {
            // While streaming, a swipe in either direction only shows a hint; the check always
            // passes false as the direction.
            if (skipRefreshIfStreaming(false)) {
                Toast.makeText(getActivity(), R.string.streaming_hint_toast, Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        super.onRefresh(direction);
    }

    /**
     * Joins the timeline tag and both ids with underscores; tag "HomeTimeline42" with ids 900 and
     * 850 gives "HomeTimeline42_900_850".
     */
    public String buildTimelineGapTag(long firstId, long lastId) {
        return getTimelineTag() + "_" + String.valueOf(firstId) + "_" + String.valueOf(lastId);
    }

    @Override
    protected boolean isMarkAllReadEnabled() {
        // The unread option "none" turns off mark-all-read; any other value enables it.
        return !prefs.getUnreadOptions().equals("none"); //any timeline option will do
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(R.string.no_tweets);
    }

    @Override
    protected void openItem(Object obj) {
        if (obj instanceof TimelineGap) {
            TimelineGap gap = (TimelineGap) obj;
            Gap sGap = twitterApi.getGap(gap.getTag(), twitterAccount.getAccountId());
            if (sGap != null && !gap.isLoading()) {
                gap.setLoading(true);
                getTweetAdapter().notifyDataSetChanged();
                UCLogger.d(TAG, "Loading tweets into gap");
                loadmoreTweetsGap(sGap, gap);
            }
            return;
        }
        super.openItem(obj);
    }

    private class UpdateTimelineBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The update broadcast refreshes only while the fragment is visible; hidden fragments
            // ignore it.
            if (GalvibexClient.UBERSOCIAL_UPDATE_TIMELINE.equals(intent.getAction())) {
                if (isVisible()) {
                    UCLogger.d(TAG, "Update tl broadcast received");
                    updateContent();
                }
            }
        }
    }
}
