/*
 * Draws a small widget with counts of new tweets, mentions and direct messages, plus buttons that
 * open the app at a chosen tab or the compose screen. Clicks return to this provider as broadcasts
 * whose action starts with "start_main". onReceive then opens the main activity, clears all three
 * counters and redraws. Updates start the three loads inherited from BaseWidget, whose listeners
 * call back into updateWidgetLayout.
 */
package com.galvibex.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.galvibex.R;
import com.galvibex.GalvibexClient;
import com.galvibex.SendTweet;
import com.galvibex.dao.sqlite.TwitterApiPlus;

public class Widget3X1 extends BaseWidget
{
    /**
     * Prefix of every click action; tab buttons append a timestamp and suffix, so onReceive
     * matches with startsWith rather than equality.
     */
    private static final String ACTION_MAIN = "start_main";

    private static final String WIDGET_ID = "widget_id";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        if (action != null && action.startsWith(ACTION_MAIN))
        {
            Intent intentMain = new Intent(context, GalvibexClient.class);
            intentMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            final String tabName = "TabName";
            if (intent.hasExtra(tabName))
            {
                // getExtras is non-null here because hasExtra found the key.
                intentMain.putExtra(tabName, intent.getExtras().getString(tabName));
            }
            //reset new items counters since user will see their content in the app
            WidgetsItemsContainer.getInstance().newDMCount = 0;
            WidgetsItemsContainer.getInstance().newMentionsCount = 0;
            WidgetsItemsContainer.getInstance().newTweetsCount = 0;
            context.startActivity(intentMain);
            // Redraws after the reset so the badges hide; a missing widget id defaults to 0.
            updateWidgetLayout(context, intent.getIntExtra(WIDGET_ID, 0));
        }
        // Passed to the base provider so standard widget broadcasts such as updates still reach
        // onUpdate.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        appContext = context;
        for (int appWidgetId : appWidgetIds)
        {
            // No forced refresh here, so each loader uses its cache unless it is empty or, for
            // tweets, stale.
            refreshTweets(context, appWidgetId, appWidgetManager, false);
            refreshMessages(context, appWidgetId, appWidgetManager, false);
            refreshMentions(context, appWidgetId, appWidgetManager, false);
        }
    }

    @Override
    public void updateWidgetLayout(Context context, int widgetId, int item)
    {
        // The item argument is ignored; every listener callback redraws the whole widget.
        updateWidgetLayout(context, widgetId);
    }

    @Override
    public void updateWidgetLayout(Context context, int widgetId)
    {
        RemoteViews rv = new RemoteViews(context.getPackageName(), getLayoutId());
        rv.setTextViewText(R.id.tweetcount, Integer.toString(WidgetsItemsContainer.getInstance().newTweetsCount));
        rv.setTextViewText(R.id.mentioncount, Integer.toString(WidgetsItemsContainer.getInstance().newMentionsCount));
        rv.setTextViewText(R.id.dmscount, Integer.toString(WidgetsItemsContainer.getInstance().newDMCount));
        // INVISIBLE rather than GONE keeps each badge's space when its count is zero.
        rv.setViewVisibility(R.id.tweetcount, WidgetsItemsContainer.getInstance().newTweetsCount > 0 ? View.VISIBLE : View.INVISIBLE);
        rv.setViewVisibility(R.id.mentioncount, WidgetsItemsContainer.getInstance().newMentionsCount > 0 ? View.VISIBLE : View.INVISIBLE);
        rv.setViewVisibility(R.id.dmscount, WidgetsItemsContainer.getInstance().newDMCount > 0 ? View.VISIBLE : View.INVISIBLE);

        Intent intentMain = new Intent(context, this.getClass());
        intentMain.setAction(ACTION_MAIN);
        intentMain.putExtra(WIDGET_ID, widgetId);
        // Using the widget id as request code keeps one pending intent per widget, and
        // FLAG_UPDATE_CURRENT refreshes its extras on each redraw.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, widgetId, intentMain, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        rv.setOnClickPendingIntent(R.id.ButtonLogo, pendingIntent);

        Intent intentDM = new Intent(context, this.getClass());
        intentDM.putExtra("TabName", "TAB_DIRECT_MESSAGES");
        intentDM.putExtra("EXTRA_SET_DMS", 0);
        // All tab buttons use request code 0, so their intents would otherwise match and share
        // extras. Appending the time, as in "start_main" + millis + "dm", makes each action
        // distinct and lets each tab keep its own TabName.
        intentDM.setAction(ACTION_MAIN + String.valueOf(System.currentTimeMillis()) + "dm");
        intentDM.putExtra(WIDGET_ID, widgetId);
        PendingIntent pendingIntentDM = PendingIntent.getBroadcast(context, 0, intentDM, PendingIntent.FLAG_MUTABLE);
        rv.setOnClickPendingIntent(R.id.ButtonMessages, pendingIntentDM);

        Intent intentMentions = new Intent(context, this.getClass());
        intentMentions.putExtra("TabName", "TAB_MENTIONS");
        intentMentions.putExtra("EXTRA_SET_MENTIONS", 0);
        intentMentions.setAction(ACTION_MAIN + String.valueOf(System.currentTimeMillis()) + "mentions");
        intentMentions.putExtra(WIDGET_ID, widgetId);
        PendingIntent pendingIntentMentions = PendingIntent.getBroadcast(context, 0, intentMentions, PendingIntent.FLAG_MUTABLE);
        rv.setOnClickPendingIntent(R.id.ButtonMentions, pendingIntentMentions);

        Intent intentTimeline = new Intent(context, this.getClass());
        intentTimeline.putExtra("TabName", "TAB_TIMELINE");
        intentTimeline.putExtra("EXTRA_SET_TWEETS", 0);
        intentTimeline.setAction(ACTION_MAIN + String.valueOf(System.currentTimeMillis()) + "home");
        intentTimeline.putExtra(WIDGET_ID, widgetId);
        PendingIntent pendingIntentTimeline = PendingIntent.getBroadcast(context, 0, intentTimeline, PendingIntent.FLAG_MUTABLE);
        rv.setOnClickPendingIntent(R.id.ButtonTimeline, pendingIntentTimeline);

        Intent newTweet = new Intent(context, SendTweet.class);
        // Compose opens SendTweet directly instead of going through onReceive, so the counters are
        // not reset.
        PendingIntent pendingNewTweet = PendingIntent.getActivity(context, 0, newTweet, PendingIntent.FLAG_MUTABLE);
        rv.setOnClickPendingIntent(R.id.ButtonNewTweet, pendingNewTweet);
        // The label shows "@" followed by the account object's string form, or a login prompt when
        // there is no account.
        if (TwitterApiPlus.getInstance().getAccount() == null)
        {
            rv.setTextViewText(R.id.widget_account_label, "Please login.");
        } else
        {
            rv.setTextViewText(R.id.widget_account_label, "@" + TwitterApiPlus.getInstance().getAccount());
        }


        AppWidgetManager ap = AppWidgetManager.getInstance(context);
        // Replaces the widget's whole view set with these RemoteViews.
        ap.updateAppWidget(widgetId, rv);
    }

    @Override
    public int getLayoutId()
    {
        // Devices below Lollipop (API 21) get the older layout variant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            return R.layout.widget_3x1_old;
        } else
        {
            return R.layout.widget_3x1;
        }
    }


}
