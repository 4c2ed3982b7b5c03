/*
 * Loads the home timeline, direct messages and mentions for an app widget in background tasks and
 * hands the results to the shared WidgetsItemsContainer singleton. Channel 0 is tweets, 1 is
 * messages and 2 is mentions. Each refresh method registers a redraw listener for its channel and
 * starts a loader only while that channel is not already updating. Loaders read the local database
 * first and call the network only when the cache is empty, forced or stale. They add what arrived
 * to the container's new-item counters and return a fresh database read. Subclasses draw the
 * widget through getLayoutId and the two updateWidgetLayout methods.
 */
package com.galvibex.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.model.twitter.CommunicationEntity;
import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.ui.ImageCache;
import com.solronex.helper.UCLogger;
import com.solronex.helper.util.SimpleMD5;

import java.util.ArrayList;
import java.util.List;

public class BaseWidget extends AppWidgetProvider
{

    /**
     * Action of the broadcast that sendCountersBroadcast sends after new items reach the
     * container.
     */
    public static final String BROADCAST_ACTION_COUNTERS = "echofon.broadcast.update.counters";
    /**
     * Static, so one context is shared by every instance and loader; each entry point overwrites
     * it, and listeners and counter broadcasts use the most recently stored one.
     */
    protected static Context appContext;
    protected boolean autoRefreshEnabled = false;
    protected boolean refreshPending = false;


    /**
     * The listener is registered before the busy check, so this widget is redrawn even when
     * another caller's load is already running. A new ScrollableDMLoader starts only when channel
     * 1 is idle, and the updating flag is set right after execute so a second call before
     * completion starts no second load.
     */
    protected void refreshMessages(final Context context, final int appWidgetId,
                                   AppWidgetManager appWidgetManager, boolean forceRefresh)
    {
        appContext = context;
        WidgetsItemsContainer.getInstance().addUpdateListener(new WidgetOnUpdateListener()
        {
            public void onUpdateFinished()
            {
                // Uses the static appContext rather than the captured context, and always passes
                // item 0 whatever the channel.
                updateWidgetLayout(appContext, appWidgetId, 0);
            }
        }, 1);
        final boolean updating = WidgetsItemsContainer.getInstance().isUpdating(1);

        if (!updating)
        {
            new ScrollableDMLoader().execute(new TweetLoaderParams(context, appWidgetManager, appWidgetId, forceRefresh));
            WidgetsItemsContainer.getInstance().setUpdatingStatus(true, 1);
        }

    }

    /**
     * Same pattern as refreshMessages, for the mentions channel (2) through
     * ScrollableMentionsLoader.
     */
    protected void refreshMentions(final Context context, final int appWidgetId,
                                   AppWidgetManager appWidgetManager, boolean forceRefresh)
    {
        appContext = context;
        WidgetsItemsContainer.getInstance().addUpdateListener(new WidgetOnUpdateListener()
        {
            public void onUpdateFinished()
            {
                updateWidgetLayout(appContext, appWidgetId, 0);
            }
        }, 2);
        final boolean updating = WidgetsItemsContainer.getInstance().isUpdating(2);
        if (!updating)
        {
            new ScrollableMentionsLoader().execute(new TweetLoaderParams(context, appWidgetManager, appWidgetId, forceRefresh));
            WidgetsItemsContainer.getInstance().setUpdatingStatus(true, 2);
        }

    }

    /**
     * Same pattern for the tweets channel (0) through ScrollableTweetsLoader; forceRefresh travels
     * in TweetLoaderParams to the loader's staleness check.
     */
    protected void refreshTweets(final Context context, final int appWidgetId,
                                 AppWidgetManager appWidgetManager, boolean forceRefresh)
    {
        appContext = context;
        WidgetsItemsContainer.getInstance().addUpdateListener(new WidgetOnUpdateListener()
        {
            public void onUpdateFinished()
            {
                updateWidgetLayout(appContext, appWidgetId, 0);
            }
        }, 0);
        final boolean updating = WidgetsItemsContainer.getInstance().isUpdating(0);
        if (!updating)
        {
            new ScrollableTweetsLoader().execute(new TweetLoaderParams(context, appWidgetManager, appWidgetId, forceRefresh));
            WidgetsItemsContainer.getInstance().setUpdatingStatus(true, 0);
        }

    }

    /**
     * Picks the account the widget shows. Without preferences it returns the API's current
     * account. A saved selection that matches a stored account returns that account, while a saved
     * id with no match, say 42 after that account is gone, falls back to the current account.
     */
    protected TwitterAccount resolveAccount(UberSocialPreferences prefs, android.content.Context context)
    {

        final TwitterApiPlus api = TwitterApiPlus.getInstance();
        if (prefs == null)
        {
            return api.getAccount();
        }

        // A missing saved selection reads as -1 and leads to the all-accounts placeholder below.
        int selected = prefs.getLastSeenAccountSelection(api.getDB(), "LastUserID", -1);
        if (selected != -1)
        {
            TwitterAccount account = api.getAccountsByAccountId(selected);
            if (account != null)
            {
                UCLogger.d("BaseWidget", "restored account from saved selection: " + account.getUsername());
                return account;
            }
            else
            {
                return api.getAccount();
            }
        }
        UCLogger.d("BaseWidget", "restored account from saved selection: -1");

        // The placeholder is built fresh on each call with id -1, which DBTweetsLoader maps to
        // updating every account; its name is the localized all-accounts label.
        final TwitterAccount account = new TwitterAccount();
        account.setAccount_id(-1L);
        account.setUsername(context.getString(R.string.topbar_acounts_all));
        return account;
    }

    /**
     * For the all-accounts placeholder this is the label text, not a real username.
     */
    protected String getCurrentAccountName(UberSocialPreferences prefs, android.content.Context context)
    {
        return resolveAccount(prefs, context).getUsername();
    }

    /**
     * Shows the user's avatar from the image cache on a widget row, and starts its download into
     * the cache when it is not there yet, so a later update shows it.
     */
    static void setUserIcon(RemoteViews views, int viewId, String screenName, long userId, String avatarUrl)
    {
        // The cache key is the MD5 of the URL text; String.valueOf turns a null URL into "null",
        // so every null URL shares one key.
        ImageCache.assignRemoteImageToIcon(SimpleMD5.MD5(String.valueOf(avatarUrl)), avatarUrl, views, viewId, 72, false);
    }

    /**
     * Starts the three channel refreshes in the order tweets, mentions, messages; each one skips
     * its load if its channel is already updating.
     */
    protected void refreshAll(final Context context, int appWidgetId, boolean forceRefresh)
    {
        Toast.makeText(context, context.getString(R.string.widget_updating), Toast.LENGTH_LONG).show();
        AppWidgetManager appWidgetManager =
                AppWidgetManager.getInstance(context);
        appContext = context;
        refreshTweets(context, appWidgetId, appWidgetManager, forceRefresh);
        refreshMentions(context, appWidgetId, appWidgetManager, forceRefresh);
        refreshMessages(context, appWidgetId, appWidgetManager, forceRefresh);

    }


    /**
     * Overrides onPostExecute without calling super, so DBTweetsLoader's setTweets and direct
     * redraw do not run here; results go through addTweets and the channel-0 listeners instead.
     */
    class ScrollableTweetsLoader extends DBTweetsLoader
    {

        protected void onPostExecute(List<Tweet> result)
        {
            // An empty or null result still notifies with false, so listeners hear of both
            // outcomes.
            if (result != null && result.size() > 0)
            {
                List<CommunicationEntity> l = new ArrayList<>();
                l.addAll(result);
                WidgetsItemsContainer.getInstance().addTweets(l);
                sendCountersBroadcast(appContext);
                WidgetsItemsContainer.getInstance().notifyUpdateListeners(true, 0);
            }
            else
            {
                WidgetsItemsContainer.getInstance().notifyUpdateListeners(false, 0);
            }

        }

    }


    /**
     * Built from the account id: id 42 gives "widget_timeline42" and the all-accounts id -1 gives
     * "widget_timeline-1".
     */
    protected String getWidgetTimelineKey(TwitterAccount account)
    {
        return "widget_timeline" + String.valueOf(account.getAccountId());
    }

    /**
     * params is kept in a field so onPostExecute can reach the context and widget id.
     */
    public class DBTweetsLoader extends AsyncTask<TweetLoaderParams, Void, List<Tweet>>
    {

        protected TweetLoaderParams params;

        @Override
        protected List<Tweet> doInBackground(TweetLoaderParams... params)
        {


            try
            {
                this.params = params[0];
                UberSocialPreferences prefs = UberSocialApplication.getApp().getPrefs();
                TwitterAccount account = resolveAccount(prefs, this.params.context);
                List<Tweet> tweets = TwitterApiPlus.getInstance().DBgetTimeline(account.getAccountId(), -1);
                // Goes to the network when the cache is empty, when the first cached tweet is 30
                // minutes old or more, or when forced; the size check runs first, so get(0) is
                // never reached on an empty list.
                if (tweets == null || tweets.size() == 0 || isStale(BaseWidget.this, tweets.get(0).getCreatedAt(), this.params.forceRefresh))
                {
                    long lastSeenSinceId = 0;
                    // The watermark is used as the since id only in the single-account branch.
                    lastSeenSinceId = TwitterApiPlus.getInstance().getWaterMark(account);
                    List<Tweet> unreadTweets = null;
                    // Id -1 is the all-accounts placeholder, so every account is updated instead
                    // of one.
                    if (account.getAccountId() == -1)
                    {

                        unreadTweets = TwitterApiPlus.getInstance().updateAllMessages(false, prefs, false, -1L, getWidgetTimelineKey(account));
                    }
                    else
                    {
                        unreadTweets = TwitterApiPlus.getInstance().UpdateMessages(false, account.getUser_id(), lastSeenSinceId, account.getUsername(), false, false, getWidgetTimelineKey(account));
                    }
                    if (unreadTweets != null && unreadTweets.size() > 0)
                    {

                        // Only network results raise newTweetsCount, which accumulates across
                        // loads until Widget3X1 clears it when the app is opened.
                        WidgetsItemsContainer.getInstance().newTweetsCount += unreadTweets.size();
                        UCLogger.e("BaseWidget", "Unread tweets count " + unreadTweets.size());
                    }

                    // Rereads the database so the widget shows all stored tweets, not only the new
                    // ones.
                    tweets = TwitterApiPlus.getInstance().DBgetTimeline(account.getAccountId(), -1);
                }
                return tweets;
            }
            catch (Exception e)
            {
                // Any failure returns null, which onPostExecute treats as nothing to store.
                e.printStackTrace();
                UCLogger.e("BaseWidget", "WIDGETDEBUG error updating tweets", e);
                return null;
            }

        }

        @Override
        protected void onPostExecute(List<Tweet> result)
        {
            try
            {
                // A null result keeps the stored tweets, but the layout is still redrawn below.
                if (result != null)
                {
                    List<CommunicationEntity> l = new ArrayList<>();
                    l.addAll(result);
                    WidgetsItemsContainer.getInstance().setTweets(l);
                    sendCountersBroadcast(appContext);
                }
                updateWidgetLayout(params.context, params.appWidgetId);
            }
            catch (Exception e)
            {
                UCLogger.e("BaseWidget", "WIDGETDEBUG error updating timeline", e);
            }


        }

    }

    /**
     * Like ScrollableTweetsLoader, it uses addMessages and the channel-1 listeners instead of
     * DMLoader's setDMs and direct redraw.
     */
    class ScrollableDMLoader extends DMLoader
    {

        @Override
        protected void onPostExecute(List<DirectMessage> result)
        {
            if (result != null && result.size() > 0)
            {
                List<CommunicationEntity> l = new ArrayList<>();
                l.addAll(result);
                WidgetsItemsContainer.getInstance().addMessages(l);
                WidgetsItemsContainer.getInstance().getWidgetMode(this.params.appWidgetId);

                sendCountersBroadcast(appContext);
                WidgetsItemsContainer.getInstance().notifyUpdateListeners(true, 1);
            }
            else
            {
                WidgetsItemsContainer.getInstance().notifyUpdateListeners(false, 1);
            }
        }

    }


    /**
     * With a null context nothing is sent.
     */
    protected void sendCountersBroadcast(Context c)
    {
        if (c != null)
        {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_ACTION_COUNTERS);
            broadcast.putExtra("EXTRA_COUNTERS", true);
            c.sendBroadcast(broadcast);
        }
    }

    /**
     * Messages are looked up by the account's user id, not its account id.
     */
    public class DMLoader extends AsyncTask<TweetLoaderParams, Void, List<DirectMessage>>
    {

        protected TweetLoaderParams params;

        @Override
        protected List<DirectMessage> doInBackground(TweetLoaderParams... params)
        {
            try
            {
                this.params = params[0];
                // Builds preferences from the passed context instead of the application's shared
                // instance that the other loaders use.
                UberSocialPreferences prefs = new UberSocialPreferences(this.params.context);
                TwitterAccount account = resolveAccount(prefs, this.params.context);
                List<DirectMessage> messages = TwitterApiPlus.getInstance().DBgetDirectMessages(account.getUser_id());
                // Messages have no age check: only an empty cache or a forced refresh fetches from
                // the network.
                if (messages == null || messages.size() == 0 || this.params.forceRefresh)
                {
                    long lastSeenSinceId = prefs.getLastDirectMessageCheck(TwitterApiPlus.getInstance().getDB());
                    List<DirectMessage> newMessages = TwitterApiPlus.getInstance().UpdateAllDirectMessages(lastSeenSinceId);
                    if (newMessages != null && newMessages.size() > 0)
                    {
                        WidgetsItemsContainer.getInstance().newDMCount += newMessages.size();
                        UCLogger.i("BaseWidget", "Unread dms count " + newMessages.size());
                    }

                    messages = TwitterApiPlus.getInstance().DBgetDirectMessages(account.getUser_id());
                }
                return messages;
            }
            catch (Exception e)
            {
                UCLogger.e("BaseWidget", "WIDGETDEBUG ", e);
                return null;
            }


        }


        @Override
        protected void onPostExecute(List<DirectMessage> result)
        {
            // An empty or null result leaves stored messages and the widget untouched, with no
            // redraw or broadcast.
            if (result != null && result.size() > 0)
            {
                WidgetsItemsContainer.getInstance().setDMs(new ArrayList<>(result));
                updateWidgetLayout(params.context, params.appWidgetId);
                sendCountersBroadcast(appContext);
            }
        }

    }

    /**
     * Arguments for one load: context, widget manager, target widget id and whether to bypass the
     * cache. The loaders read the package-private fields directly.
     */
    public static class TweetLoaderParams
    {
        Context context;
        AppWidgetManager manager;
        int appWidgetId;
        boolean forceRefresh;

        public TweetLoaderParams(Context context, AppWidgetManager manager, int appWidgetId, boolean forceRefresh)
        {
            super();
            this.context = context;
            this.manager = manager;
            this.appWidgetId = appWidgetId;
            this.forceRefresh = forceRefresh;
        }


    }


    public class MentionsLoader extends AsyncTask<TweetLoaderParams, Void, List<Tweet>>
    {

        protected TweetLoaderParams params;

        @Override
        protected List<Tweet> doInBackground(TweetLoaderParams... params)
        {
            try
            {
                UberSocialPreferences prefs = UberSocialApplication.getApp().getPrefs();
                this.params = params[0];
                TwitterAccount account = resolveAccount(prefs, this.params.context);
                List<Tweet> mentions = TwitterApiPlus.getInstance().DBMentions(account.getAccountId());
                // As with messages, only an empty cache or forceRefresh triggers network work.
                if (mentions == null || mentions.size() == 0 || this.params.forceRefresh)
                {
                    // The watermark is read before any update. The first updateAllMentions call
                    // passes -1 and its result is not kept. Only the second call, bounded by that
                    // earlier watermark, supplies the count added to newMentionsCount.
                    long lastSeenSinceId = TwitterApiPlus.getInstance().getMentionsWaterMark(account);
                    TwitterApiPlus.getInstance().updateAllMentions(false, prefs, false, -1L);
                    List<Tweet> unreadMentions = TwitterApiPlus.getInstance().updateAllMentions(false, prefs, false, lastSeenSinceId);
                    if (unreadMentions != null && unreadMentions.size() > 0)
                    {
                        WidgetsItemsContainer.getInstance().newMentionsCount += unreadMentions.size();
                        UCLogger.e("BaseWidget", "Unread tweets count " + unreadMentions.size());
                    }
                    mentions = TwitterApiPlus.getInstance().DBMentions(account.getAccountId());
                }
                return mentions;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                UCLogger.e("BaseWidget", "WIDGETDEBUG error updating mentions", e);
                return null;
            }

        }

        /**
         * Non-empty results replace the stored mentions, redraw and broadcast; empty results
         * change nothing.
         */
        @Override
        protected void onPostExecute(List<Tweet> result)
        {
            if (result != null && result.size() > 0)
            {
                WidgetsItemsContainer.getInstance().setMentions(new ArrayList<>(result));
                updateWidgetLayout(params.context, params.appWidgetId);
                sendCountersBroadcast(appContext);
            }
        }

    }

    /**
     * Uses addMentions and the channel-2 listeners instead of setMentions and a direct redraw.
     */
    class ScrollableMentionsLoader extends MentionsLoader
    {

        @Override
        protected void onPostExecute(List<Tweet> result)
        {
            if (result != null && result.size() > 0)
            {
                List<CommunicationEntity> l = new ArrayList<>();
                l.addAll(result);
                WidgetsItemsContainer.getInstance().addMentions(l);
                WidgetsItemsContainer.getInstance().getWidgetMode(this.params.appWidgetId);
                sendCountersBroadcast(appContext);
                WidgetsItemsContainer.getInstance().notifyUpdateListeners(true, 2);
            }
            else
            {
                WidgetsItemsContainer.getInstance().notifyUpdateListeners(false, 2);
            }
        }

    }


    /**
     * Stores the context so listeners and broadcasts have one once the first widget is placed.
     */
    @Override
    public void onEnabled(Context context)
    {
        appContext = context;
        super.onEnabled(context);
    }


    /**
     * Delegates to refreshAll, which shows the toast and starts all three loads.
     */
    public void updateAppWidget(final Context context, AppWidgetManager appWidgetManager,
                                final int appWidgetId, boolean forceRefresh)
    {
        appContext = context;
        refreshAll(context, appWidgetId, forceRefresh);
    }

    /**
     * Redraws each listed widget from the container's current counters without loading anything.
     */
    public void updateCounters(final Context context, int[] appWidgetIds)
    {
        for (int appWidgetId : appWidgetIds)
        {
            updateWidgetLayout(context, appWidgetId);
        }
    }

    /**
     * Static bridge to the private oldTweet check on the given instance.
     */
    static boolean isStale(BaseWidget baseWidget, long createdAt, boolean forceRefresh)
    {
        return baseWidget.oldTweet(createdAt, forceRefresh);
    }

    /**
     * Forced, or at least 30 * 60 * 1000 = 1,800,000 ms old: a tweet created 29 minutes ago is
     * fresh and one 30 minutes old is stale. A creation time in the future gives a negative age
     * and counts as fresh.
     */
    private boolean oldTweet(long tweetCreated, boolean forceRefresh)
    {
        return forceRefresh || ((System.currentTimeMillis() - tweetCreated) >= (30 * 60 * 1000));
    }


    /**
     * Default of 0; Widget3X1 overrides it with a real layout resource.
     */
    public int getLayoutId()
    {
        return 0;
    }

    /**
     * Both redraw methods do nothing here, so loads change no views unless a subclass overrides
     * them, as Widget3X1 does.
     */
    public void updateWidgetLayout(Context context, int widgetId, int item)
    {

    }

    public void updateWidgetLayout(Context context, int widgetId)
    {
    }


}
