/*
 * Drives a scrollable home-screen widget that shows a timeline, mentions or direct messages,
 * switching between them on button taps. Taps on the widget's buttons come back as broadcasts to
 * onReceive, which records the chosen mode per widget in the shared WidgetsItemsContainer
 * singleton, redraws through updateWidgetLayout and refreshes data when the list is empty.
 * updateWidgetLayout builds the whole RemoteViews tree on every call: click intents, mode label,
 * unread counters, themed bars and the collection adapter served by WidgetScrollService.
 * populateEntryView fills one fixed row slot from a tweet or direct message. When no account
 * exists, every path falls back to a single clickable placeholder layout.
 */
package com.galvibex.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.ColorInt;

import com.galvibex.R;
import com.galvibex.GalvibexClient;
import com.galvibex.UberSocialApplication;
import com.galvibex.SendTweet;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.helper.ActivityHelper;
import com.galvibex.helper.ThemeHelper;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.model.twitter.CommunicationEntity;
import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.ui.ImageCache;
import com.galvibex.ui.themes.UberSocialTheme;
import com.solronex.helper.util.TimeFormatUtils;

public class BaseScrollableWidget extends BaseWidget {
    /**
     * Action strings sent back to this receiver by the widget's own broadcast PendingIntents and
     * matched in onReceive.
     */
    public final static String ACTION_MENU = "action_menu";
    public final static String ACTION_REFRESH = "action_refresh";
    public final static String ACTION_SEARCH = "action_search";
    public final static String ACTION_TWEET = "action_tweet";

    public static final String ACTION_UP = "action_up";
    public static final String ACTION_DOWN = "action_down";
    public static final String EXTRA_PAGE = "extra_page";

    /**
     * Actions that select which stream a widget shows; onReceive maps them to the stored modes 0
     * (timeline), 2 (mentions) and 1 (direct messages).
     */
    public static final String MODE_TIMELINE = "mode_timeline";
    public static final String MODE_MENTIONS = "mode_mentions";
    public static final String MODE_DM = "mode_dm";

    public static final String EXTRA_LIST_VIEW_ROW_NUMBER = "extra_row_number";

    /**
     * Static, so one flag is shared by every instance and widget in the process;
     * updateWidgetLayout sets it before deciding whether to attach the scrollable list.
     */
    private static boolean listEnabled = false;

    /**
     * Converts the theme's bar drawable to a bitmap: a BitmapDrawable is returned as is, and any
     * other drawable is rendered onto a new ARGB bitmap of its intrinsic size.
     */
    private Bitmap getActionbarBitmap(Context context, UberSocialTheme theme) {
        Drawable drawable = theme.getUberBarDrawable(context);

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else {
            int width = drawable.getIntrinsicWidth();
            // Drawables such as ColorDrawable report -1 for intrinsic size, and createBitmap
            // rejects sizes of zero or less, so such drawables become a 1x1 bitmap.
            width = width < 0 ? 1 : width;
            int height = drawable.getIntrinsicHeight();
            height = height < 0 ? 1 : height;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Bounds must match the canvas, or draw paints nothing or only part of the bitmap.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }
    }

    /**
     * Replaces the whole widget with the plain 4x3 layout, where a tap anywhere on the tweet
     * holder opens the main client activity.
     */
    protected void showEmptyLayout(Context context, int appWidgetId) {
        //If no accounts defined show only dummy layout
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_4x3_clear);
        Intent clickIntent=new Intent(context, GalvibexClient.class);
        // Request code 0 is shared by every widget; this is harmless because every widget's intent
        // is identical and carries no extras.
        PendingIntent pi = PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        view.setOnClickPendingIntent(R.id.tweetholder, pi);

        //Tell the AppWidgetManager to perform an update on the current app widget
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(appWidgetId, view);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

        if (action != null) {
            // Each mode switch stores the new mode, clears the matching new-item counter in the
            // container, redraws from page 0 and fetches data only when the container has no items
            // cached for this widget in the new mode.
            if (action.equals(MODE_TIMELINE)) {
                WidgetsItemsContainer.getInstance().setWidgetMode(appWidgetId, 0);
                WidgetsItemsContainer.getInstance().newTweetsCount = 0;
                updateWidgetLayout(context, appWidgetId, 0);
                if (WidgetsItemsContainer.getInstance().getItems(appWidgetId).size() == 0) {
                    refreshAll(context, appWidgetId, false);
                }
            } else if (action.equals(MODE_MENTIONS)) {
                WidgetsItemsContainer.getInstance().setWidgetMode(appWidgetId, 2);
                WidgetsItemsContainer.getInstance().newMentionsCount = 0;
                updateWidgetLayout(context, appWidgetId, 0);
                if (WidgetsItemsContainer.getInstance().getItems(appWidgetId).size() == 0) {
                    refreshAll(context, appWidgetId, false);
                }
            } else if (action.equals(MODE_DM)) {
                WidgetsItemsContainer.getInstance().setWidgetMode(appWidgetId, 1);
                WidgetsItemsContainer.getInstance().newDMCount = 0;
                updateWidgetLayout(context, appWidgetId, 0);
                if (WidgetsItemsContainer.getInstance().getItems(appWidgetId).size() == 0) {
                    refreshAll(context, appWidgetId, false);
                }
            } else if (action.equals(ACTION_DOWN)) {
                // Scrolling down only redraws; scrolling up to page 0 also triggers a full
                // refresh, so reaching the top reloads the newest items.
                int page = intent.getIntExtra(EXTRA_PAGE, 0);
                updateWidgetLayout(context, appWidgetId, page);
            } else if (action.equals(ACTION_UP)) {
                int page = intent.getIntExtra(EXTRA_PAGE, 0);
                updateWidgetLayout(context, appWidgetId, page);
                if (page == 0) {
                    refreshAll(context, appWidgetId, true);
                }
            } else if (action.equals(ACTION_REFRESH)) {
                // The refresh button always forces a reload (true), unlike mode switches, which
                // pass false.
                refreshAll(context, appWidgetId, true);
            } else if (action.equals(ACTION_SEARCH)) {
                ActivityHelper.openSearch(context);
            }
        }

        super.onReceive(context, intent);
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (TwitterApiPlus.getInstance().getAccounts().size() == 0) {
            int size = appWidgetIds.length;
            for (int i = 0; i < size; i++) {
                showEmptyLayout(context, appWidgetIds[i]);
            }
        } else {
            for (int widgetId : appWidgetIds) {
                refreshTweets(context, widgetId, appWidgetManager, false);
                refreshMentions(context, widgetId, appWidgetManager, false);
                refreshMessages(context, widgetId, appWidgetManager, false);
                updateWidgetLayout(context, widgetId);
            }
        }
    }

    /**
     * Fills row slot id (0 to 3) of a fixed, non-scrolling layout from entity. entity must be
     * null, a Tweet or a DirectMessage: null hides the slot and any other type fails the
     * DirectMessage cast. extras are copied into the row's click intent.
     */
    public void populateEntryView(RemoteViews view, CommunicationEntity entity, int id, Context context, Bundle extras) {

        UberSocialTheme currentTheme = UberSocialApplication.getApp().getUberSocialTheme();
        int ImageFromTouit = 0;
        int TextTouitFrom = 0;
        int TextTouitSender = 0;
        int TextTouitText = 0;
        int TextTouitTime = 0;
        int LinearLayoutTweet = 0;
        int ImageRetweet = 0;

        // Slot n maps to the views suffixed n, except the row container, which is
        // LinearLayoutTweet n+1; e.g. slot 0 uses ImageFromTouit0 inside LinearLayoutTweet1.
        switch (id) {
            case 3: {
                ImageFromTouit = R.id.ImageFromTouit3;
                TextTouitFrom = R.id.TextTouitFrom3;
                TextTouitSender = R.id.TextTouitSender3;
                TextTouitText = R.id.TextTouitText3;
                TextTouitTime = R.id.TextTouitTime3;
                LinearLayoutTweet = R.id.LinearLayoutTweet4;
                ImageRetweet = R.id.ImageRetweet3;
                break;
            }

            case 2: {
                ImageFromTouit = R.id.ImageFromTouit2;
                TextTouitFrom = R.id.TextTouitFrom2;
                TextTouitSender = R.id.TextTouitSender2;
                TextTouitText = R.id.TextTouitText2;
                TextTouitTime = R.id.TextTouitTime2;
                LinearLayoutTweet = R.id.LinearLayoutTweet3;
                ImageRetweet = R.id.ImageRetweet2;
                break;
            }

            case 1: {
                ImageFromTouit = R.id.ImageFromTouit1;
                TextTouitFrom = R.id.TextTouitFrom1;
                TextTouitSender = R.id.TextTouitSender1;
                TextTouitText = R.id.TextTouitText1;
                TextTouitTime = R.id.TextTouitTime1;
                LinearLayoutTweet = R.id.LinearLayoutTweet2;
                ImageRetweet = R.id.ImageRetweet1;
                break;
            }

            case 0: {
                ImageFromTouit = R.id.ImageFromTouit0;
                TextTouitFrom = R.id.TextTouitFrom0;
                TextTouitSender = R.id.TextTouitSender0;
                TextTouitText = R.id.TextTouitText0;
                TextTouitTime = R.id.TextTouitTime0;
                LinearLayoutTweet = R.id.LinearLayoutTweet1;
                ImageRetweet = R.id.ImageRetweet0;
                break;
            }
        }

        if (entity == null) {
            // INVISIBLE rather than GONE keeps the empty slot's height, so the remaining rows
            // don't shift.
            view.setViewVisibility(LinearLayoutTweet, View.INVISIBLE);

        } else {
            view.setViewVisibility(LinearLayoutTweet, View.VISIBLE);
            CharSequence tweetText = entity.text;
            view.setTextViewText(TextTouitText, tweetText);
            view.setTextColor(TextTouitText, currentTheme.getTweetPlainTextColor());
            view.setInt(TextTouitText, "setLinkTextColor", currentTheme.getLinkColor());

            // Sender line reads as the display name followed by the handle, e.g. "Jane Doe @jane".
            String userName = entity.user_name + " " + "@" + entity.user_screenname;
            view.setTextViewText(TextTouitSender, userName);
            view.setTextColor(TextTouitSender, currentTheme.getTweetPlainTextColor());

            if (entity instanceof Tweet) {
                Tweet tweet = (Tweet) entity;

                //Image
                if (tweet.retweeted_status_id > 0) {
                    view.setViewVisibility(ImageRetweet, View.VISIBLE);
                } else {
                    view.setViewVisibility(ImageRetweet, View.INVISIBLE);
                }

                //Set remote ImageView
                ImageCache.assignRemoteImageToIcon(tweet.getAvatarHash(), tweet.getUser_avatar(), view, ImageFromTouit, 72, false);

                if (tweet.retweeted_status_id > 0) {
                    // For retweets the header shows the localized retweet label plus the name of
                    // the original poster.
                    view.setTextViewText(TextTouitFrom, context.getString(R.string.info_retweettext) + " " + tweet.retweeted_username);
                    view.setViewVisibility(ImageRetweet, View.VISIBLE);
                    view.setViewVisibility(TextTouitFrom, View.VISIBLE);
                } else {
                    view.setViewVisibility(ImageRetweet, View.GONE);
                    view.setViewVisibility(TextTouitFrom, View.GONE);
                }

            } else {
                //Direct message

                view.setViewVisibility(ImageRetweet, View.GONE);
                view.setViewVisibility(TextTouitFrom, View.GONE);
                // Every non-Tweet entity is treated as a direct message here, so any other
                // CommunicationEntity subtype throws ClassCastException.
                DirectMessage message = (DirectMessage) entity;

                //Set remote ImageView
                ImageCache.assignRemoteImageToIcon(message.getAvatarHash(), message.getUser_avatar(), view, ImageFromTouit, 72, false);
            }

            //Time
            String time = TimeFormatUtils.getCreatedAsDistance(entity.createdAt);
            view.setTextViewText(TextTouitTime, time);
            // This overrides the sender color set above; the name color is the one that takes
            // effect.
            view.setTextColor(TextTouitSender, currentTheme.getTweetNameColor());
            view.setTextColor(TextTouitText, currentTheme.getTweetPlainTextColor());
            view.setInt(LinearLayoutTweet, "setBackgroundColor", currentTheme.getBackgroundColor());
            view.setTextColor(TextTouitTime, currentTheme.getTweetPlainTextColor());

            Intent intent = WidgetsContextMenu.getIntent(context);
            // A random action makes each row's intent differ under Intent.filterEquals. All rows
            // share request code 0, and without a distinct action FLAG_UPDATE_CURRENT would map
            // them to one PendingIntent whose extras the last row overwrites.
            intent.setAction("" + Math.random());
            if (entity instanceof Tweet) {
                intent.putExtra("EXTRA_STATUS_ID", entity.id);
                intent.putExtra("EXTRA_TWEET", entity); // Set object as extra
                intent.putExtra("widget_context_menu_mode", WidgetsContextMenu.MODE.TWEET);
            }
            if (entity instanceof DirectMessage) {
                intent.putExtra("EXTRA_MESSAGE", entity); // Set object as extra
                intent.putExtra("widget_context_menu_mode", WidgetsContextMenu.MODE.DM);
            }

            if (extras != null) {
                // Added last, so keys in extras replace those set above, including the context
                // menu mode.
                intent.putExtras(extras); // put rest of extras
            }
            PendingIntent t1pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            view.setOnClickPendingIntent(TextTouitText, t1pi);
            view.setOnClickPendingIntent(TextTouitSender, t1pi);
            view.setOnClickPendingIntent(ImageFromTouit, t1pi);
        }
    }

    @Override
    public void updateWidgetLayout(Context context, int appWidgetId) {
        super.updateWidgetLayout(context, appWidgetId);
        updateWidgetLayout(context, appWidgetId, 0);
    }

    @Override
    public void updateWidgetLayout(Context context, int appWidgetId, int page) {
        RemoteViews views;

        if (TwitterApiPlus.getInstance().getAccounts().size() == 0) {
            showEmptyLayout(context, appWidgetId);
            return;
        }

        UberSocialApplication.getApp().getUberSocialTheme();
        Resources.Theme theme = UberSocialApplication.getApp().getTheme();

        // Colors are resolved from the application's theme attributes, not from the theme object
        // used by populateEntryView.
        @ColorInt int widgetUnreadTextColor = ThemeHelper.getColorFromTheme(theme, R.attr.widgetUnreadTextColor);
        @ColorInt int colorPrimary = ThemeHelper.getColorFromTheme(theme, R.attr.colorPrimary);

        // Devices before Lollipop get the old 4x2 layout, and later versions get the new one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_4x2_old);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_4x2_new);
        }
        listEnabled = true;

        //Tell the AppWidgetManager to perform an update on the current app widget
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        //Set click handlers
        //Timeline
        Intent intent = new Intent(context, this.getClass());
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setAction(BaseScrollableWidget.MODE_TIMELINE);
        // Passing the widget id as request code keeps one widget's PendingIntents apart from
        // another's. Different actions keep the buttons of a single widget apart.
        PendingIntent pi = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        views.setOnClickPendingIntent(R.id.ButtonTimeline, pi);

        //Mentions
        Intent intent2 = new Intent(context, this.getClass());
        intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent2.setAction(BaseScrollableWidget.MODE_MENTIONS);
        PendingIntent pi2 = PendingIntent.getBroadcast(context, appWidgetId, intent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        views.setOnClickPendingIntent(R.id.ButtonMentions, pi2);

        //DMs
        Intent intent3 = new Intent(context, this.getClass());
        intent3.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent3.setAction(BaseScrollableWidget.MODE_DM);
        PendingIntent pi3 = PendingIntent.getBroadcast(context, appWidgetId, intent3, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        views.setOnClickPendingIntent(R.id.ButtonMessages, pi3);

        //Refresh
        Intent intent4 = new Intent(context, this.getClass());
        intent4.setAction(BaseScrollableWidget.ACTION_REFRESH);
        intent4.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Without FLAG_UPDATE_CURRENT, an existing matching PendingIntent is reused as it stands
        // rather than having its extras replaced. This works here because the action and request
        // code already determine the widget id.
        PendingIntent pi4 = PendingIntent.getBroadcast(context, appWidgetId, intent4, PendingIntent.FLAG_MUTABLE);
        views.setOnClickPendingIntent(R.id.ButtonRefresh, pi4);

        //New tweet
        Intent intent5 = new Intent(context, SendTweet.class);
        intent5.setAction(BaseScrollableWidget.ACTION_TWEET);
        // Opens the compose screen directly as an activity rather than through this receiver.
        PendingIntent pi5 = PendingIntent.getActivity(context, appWidgetId, intent5, PendingIntent.FLAG_MUTABLE);
        views.setOnClickPendingIntent(R.id.ButtonNewTweet, pi5);

        //Search
        Intent intent7 = new Intent(context, this.getClass());
        intent7.setAction(BaseScrollableWidget.ACTION_SEARCH);
        intent7.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent pi7 = PendingIntent.getBroadcast(context, appWidgetId, intent7, PendingIntent.FLAG_MUTABLE);
        views.setOnClickPendingIntent(R.id.ButtonSearch, pi7);

        //Brand
        Intent intent6 = new Intent(context, GalvibexClient.class);
        PendingIntent pi6 = PendingIntent.getActivity(context, appWidgetId, intent6, PendingIntent.FLAG_MUTABLE);
        views.setOnClickPendingIntent(R.id.ButtonLogo, pi6);

        String currentMode = "";

        Bundle extras = new Bundle();
        // Mode values follow onReceive: 0 timeline, 2 mentions, 1 direct messages. Any other value
        // leaves the label empty and puts no tab name in extras.
        switch (WidgetsItemsContainer.getInstance().getWidgetMode(appWidgetId)) {
            case 0: //Timeline
                currentMode = context.getString(R.string.activity_title_timeline);
                extras.putString("TabName", "TAB_TIMELINE");
                break;
            case 2: //Mentions
                currentMode = context.getString(R.string.widget_label_mentions);
                extras.putString("TabName", "TAB_MENTIONS");
                break;
            case 1: //DMs
                currentMode = context.getString(R.string.widget_label_directs);
                extras.putString("TabName", "TAB_DIRECT_MESSAGES");
                break;
        }
        views.setTextViewText(R.id.widget_mode_label, currentMode);

        String account = getCurrentAccountName(new UberSocialPreferences(context), context);
        views.setTextViewText(R.id.widget_account_label, "@" + account);

        // Unread badges read their counts from preferences, not from the container counters that
        // onReceive resets.
        int newTweets = UberSocialPreferences.getTweetsCount(context);
        int newMentions = UberSocialPreferences.getMentionsCount(context);
        int newDMS = UberSocialPreferences.getDirectCount(context);

        views.setTextColor(R.id.tweetcount, widgetUnreadTextColor);
        views.setTextColor(R.id.mentioncount, widgetUnreadTextColor);
        views.setTextColor(R.id.dmscount, widgetUnreadTextColor);

        views.setTextViewText(R.id.tweetcount, Integer.toString(newTweets));
        views.setTextViewText(R.id.mentioncount, Integer.toString(newMentions));
        views.setTextViewText(R.id.dmscount, Integer.toString(newDMS));

        // A badge is hidden when its count is zero or less; INVISIBLE keeps the tab buttons
        // aligned.
        views.setViewVisibility(R.id.tweetcount, newTweets > 0 ? View.VISIBLE : View.INVISIBLE);
        views.setViewVisibility(R.id.mentioncount, newMentions > 0 ? View.VISIBLE : View.INVISIBLE);
        views.setViewVisibility(R.id.dmscount, newDMS > 0 ? View.VISIBLE : View.INVISIBLE);

        // Both bars get a 1x1 bitmap of the primary color, which the image views stretch to fill.
        views.setImageViewBitmap(R.id.widget_top_bg, getActionbarBitmap(colorPrimary));
        views.setImageViewBitmap(R.id.widget_bottom_bg, getActionbarBitmap(colorPrimary));

        views.setImageViewResource(R.id.ButtonNewTweet, R.drawable.ic_menu_tweet);

        if (listEnabled) {
            views.setViewVisibility(R.id.LinearLayoutBottomInfo, View.VISIBLE);
            //Enable scrollable list
            Intent adapter = new Intent(context, WidgetScrollService.class);
            adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Extras are ignored when intents are compared, so encoding the whole intent, widget
            // id included, into its data URI makes each widget's adapter intent distinct. The
            // system then binds a separate list factory for each widget.
            adapter.setData(Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME)));

            //Root view visibility
            views.setViewVisibility(R.id.list_scrollable, View.VISIBLE);
            // The list and the fixed-row layout share the same area; showing one hides the other.
            views.setViewVisibility(R.id.widget_list_noscroll, View.GONE);

            //Reload data in remote view factory
            views.setRemoteAdapter(R.id.list_scrollable, adapter);

            Intent intentContext = WidgetsContextMenu.getIntent(context);
            PendingIntent pi1 = PendingIntent.getActivity(context, 0, intentContext, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            // List items cannot carry their own PendingIntents; per-item fill-in intents are
            // merged into this template, which targets the context menu activity.
            views.setPendingIntentTemplate(R.id.list_scrollable, pi1);

            //Force full update
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_scrollable);
        }

        //Tell the AppWidgetManager to perform an update on the current app widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }


    /**
     * Renders a solid color into a bitmap. A ColorDrawable has no intrinsic size, so the -1 width
     * and height become 1 and the result is a single pixel of color.
     */
    private Bitmap getActionbarBitmap(@ColorInt int color) {
        Drawable drawable = new ColorDrawable(color);
        int width = drawable.getIntrinsicWidth();
        width = width < 0 ? 1 : width;
        int height = drawable.getIntrinsicHeight();
        height = height < 0 ? 1 : height;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean refreshMode) {

        BaseWidget.appContext = context;

    }
}
