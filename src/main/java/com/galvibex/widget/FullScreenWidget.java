/*
 * Home-screen widget that shows four rows from one of three content providers (timeline, mentions
 * or direct messages), picked by the static mode and paged by the static page. updateWidget drives
 * everything. It builds a RemoteViews, gets rows through queryPageSafely, which wraps
 * queryCurrentPage, fills the slots, and pushes the result to every widget instance. All state is
 * static and shared across broadcasts: mode, page, page size, cached column indices, the views
 * object and the updating flag. onEnabled and onDisabled switch the receiver component's enabled
 * state, and onReceive drops cached views on configuration changes and sends delete broadcasts to
 * onDeleted.
 */
package com.galvibex.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.galvibex.R;
import com.galvibex.GalvibexClient;
import com.galvibex.SendTweet;
import com.galvibex.provider.DirectMessageProvider;
import com.galvibex.provider.MentionsProvider;
import com.galvibex.provider.TweetProvider;
import com.solronex.util.text.TweetTextFormatter;

/**
 * UberSocial widget provider.
 *
 */
public class FullScreenWidget extends BaseWidget {
    private static final String TAG = "FullScreenWidget";

    /**
     * Rows per page, used as the OFFSET multiplier in queryCurrentPage. updateWidget reloads it
     * from a string resource on every run and falls back to 4 if that value does not parse.
     */
    static int tweetsPerPage = 4;

    /**
     * Cursor column indices
     */
    static int senderIdColumn = 0;
    /**
     * These defaults hold until updateWidget overwrites them with getColumnIndex results. The
     * row-filling code and formatTweetSource both read them.
     */
    static int messageColumn = 1;
    static int createdAtColumn = 2;
    static int screennameColumn = 3;
    static int avatarColumn = 6;
    static int sourceColumn = 9;
    static int targetUserIdColumn = 10;
    static int retweetedStatusIdColumn = 11;


    /**
     * Constants which define which data source is displayed
     */
    static final int MODE_TWEETS = 0;
    static final int MODE_MENTIONS = 1;
    static final int MODE_DIRECTS = 2;

    /**
     * The current data source
     */
    static int mode = MODE_TWEETS;
    /**
     * Zero-based page index; onUpdate resets it to 0. queryCurrentPage skips page*tweetsPerPage
     * rows, e.g. page 2 with 4 per page gives OFFSET 8.
     */
    static int page;

    /**
     * Full layout, used once setup is done; the clear layout below carries only the no-account
     * text and one tap target.
     */
    static final int WIDGET_LAYOUT = R.layout.widget_4x4;
    static final int CLEAR_WIDGET_LAYOUT = R.layout.widget_4x4_clear;

    /**
     * Set true while updateWidget runs and cleared on each exit path, including the empty-cursor
     * and database-error paths of queryPageSafely.
     */
    static boolean updating = false;

    /**
     * Shared RemoteViews. It is nulled by onEnabled, onDisabled, configuration changes and the
     * start of every updateWidget, so each update rebuilds it with fresh click intents.
     */
    static RemoteViews views = null;

    /**
     * Read for the setup.ok flag, which picks between the two layouts.
     */
    static SharedPreferences preferences;
    /**
     * Read after setUserIcon for rows one and two; when non-null it is set as that row's icon
     * image.
     */
    static Uri iconUri;

    /**
     * Updates all instances of the widget
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // Each system update starts again from the first page. The id argument is not used by
        // updateWidget, which targets every instance through the component name.
        page=0;
        updateWidget(context, appWidgetManager, 0);
    }


    /**
     * Called when a widget is deleted
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Log.d("FullScreenWidget", "onDeleted");
        final int N = appWidgetIds.length;

        for(int i=0;i<N; i++) {
        }
    }


    /**
     * Resets the cached state and enables the receiver
     */
    @Override
    public void onEnabled(Context context) {
        Log.d("FullScreenWidget", "::onEnabled");
        // Static fields outlive a single broadcast, so an updating flag or RemoteViews left from
        // earlier instances is dropped here.
        updating = false;
        views = null;
        //Enable the receiver so broadcast messages will be received
        PackageManager pm = context.getPackageManager();
        // The component is addressed by a fixed package name plus this class name. DONT_KILL_APP
        // changes its state without stopping the running process.
        ComponentName componentName =
            new ComponentName("com.galvibex",FullScreenWidget.class.getName());
        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }


    /**
     * Handles the broadcast messages
     */
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        final String action = intent.getAction();
        // This does not return, so a configuration-change intent still reaches super.onReceive
        // below.
        if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
            views=null;
        }
        // Delete broadcasts are handled here and are not passed to super. When the id extra is
        // missing, the default INVALID_APPWIDGET_ID leads to no call.
        if(AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action))
        {
            final int appWidgetId = intent.getExtras().getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
            {
                this.onDeleted(context, new int[]{appWidgetId});
            }
        }
        else
        {
            super.onReceive(context, intent);
        }
    }

    /**
     * Restores the receiver's manifest state after the last widget is removed
     */
    @Override
    public void onDisabled(Context context)
    {
        views = null;
        PackageManager pm = context.getPackageManager();
        ComponentName componentName =
            new ComponentName("com.galvibex",FullScreenWidget.class.getName());
        // Returns the component to its manifest default, undoing what onEnabled set.
        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,PackageManager.DONT_KILL_APP);
    }

    /**
     * Queries current page data from db
     * @param context
     * @return
     */
    static Cursor queryCurrentPage(Context context) {
        // Stays null when the query throws an SQLiteException (SQLiteFullException, a subclass, is
        // caught first) or when mode matches none of the three constants.
        Cursor c = null;
        
        try{
	        ContentResolver cr = context.getContentResolver();
	
	        Uri uri = null;
	        switch (mode) {
	          case MODE_TWEETS:
	           uri = Uri.parse("content://com.galvibex.ubersocial.provider.Tweet/tweets");
	           // Each branch reads up to 10 rows, newest first, from offset page*tweetsPerPage.
	           // With 4 per page, page 1 covers rows 4 to 13, and updateWidget shows only the
	           // first four of them.
	           c = cr.query(TweetProvider.CONTENT_URI, null, "deleted=0 and is_public=1", null, "created_at desc LIMIT 10 OFFSET "+(page*tweetsPerPage));
	           break;
	          case MODE_MENTIONS:
	           uri = Uri.parse("content://com.galvibex.ubersocial.provider.Mentions/tweets");
	           c = cr.query(MentionsProvider.CONTENT_URI, null, "deleted=0 and is_public=1", null, "created_at desc LIMIT 10 OFFSET "+(page*tweetsPerPage));
	           break;
	          case MODE_DIRECTS:
	           uri = Uri.parse("content://com.galvibex.ubersocial.provider.DirectMessage/directs");
	           // Direct messages filter on is_outbox=0 instead of is_public, so only received,
	           // non-deleted messages are listed.
	           c = cr.query(DirectMessageProvider.CONTENT_URI, null, "is_outbox=0 and deleted=0", null, "created_at desc LIMIT 10 OFFSET "+(page*tweetsPerPage));
	           break;
	        }

        } catch(SQLiteFullException e){
        	e.printStackTrace();
        }catch (SQLiteException e) {
			e.printStackTrace();
		}

        return c;
    }

    /**
     * Queries page and checks the database status to prevent errors.
     * @param context
     * @return
     */
    static Cursor queryPageSafely(Context context) {
    	// Returns a cursor with at least one row, or null. Every null path also clears updating.
    	Cursor cursor;
        try {
            cursor = queryCurrentPage(context);

            try {
                // An empty cursor is closed here, so callers never get one. Android SQLite cursors
                // fetch rows lazily, so getCount is where SQLiteFullException can surface.
                if (cursor == null || cursor.getCount() == 0) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    cursor = null;
                    // No cursor, table is empty or there's a database error
                    updating = false;
                    return cursor;
                }
            } catch (SQLiteFullException sFE){
                // A long toast tells the user the disk is full, then the cursor is closed and null
                // is returned. The cursor is non-null here, because getCount only runs on a
                // non-null cursor.
                Toast.makeText(context, "Twidroyd Database error: SQLiteFullException: Disk is full. Please clear the cache or uninstall not needed applications.", Toast.LENGTH_LONG).show();
                updating = false;
                cursor.close();
                cursor = null;
            }
        }
        catch (SQLiteDatabaseCorruptException e) {
        	e.printStackTrace();
        	// A corrupt database yields no cursor, which updateWidget shows as the loading
        	// placeholder.
        	updating = false;

        	cursor=null;
        }
        return cursor;
    }

    /**
     * Hides all three indicators, then shows only the one for mode and points the tweetholder area
     * at the matching tab intent. Request codes 4, 0 and 1 match those of the tab buttons in
     * updateWidget. An unknown mode leaves every indicator hidden and the tweetholder with no new
     * tap target.
     */
    static void setModeIndicator(RemoteViews views, Context context,
        Intent intentTweets, Intent intentMentions, Intent intentDirects) {
        // First hide all indicators
        views.setViewVisibility(R.id.tweets_indicator
            , View.INVISIBLE);
        views.setViewVisibility(R.id.mentions_indicator
            , View.INVISIBLE);
        views.setViewVisibility(R.id.directs_indicator
            , View.INVISIBLE);
        // Then restore just the currently active one
        switch (mode) {
        case MODE_TWEETS:
            views.setViewVisibility(R.id.tweets_indicator
                , View.VISIBLE);
            views.setOnClickPendingIntent(R.id.tweetholder, PendingIntent.getActivity(context, 4,
                    intentTweets, PendingIntent.FLAG_UPDATE_CURRENT));
            break;
        case MODE_MENTIONS:
            views.setViewVisibility(R.id.mentions_indicator
                , View.VISIBLE);
            views.setOnClickPendingIntent(R.id.tweetholder, PendingIntent.getActivity(context, 0,
                    intentMentions, PendingIntent.FLAG_UPDATE_CURRENT));
            break;
        case MODE_DIRECTS:
            views.setViewVisibility(R.id.directs_indicator
                , View.VISIBLE);
            views.setOnClickPendingIntent(R.id.tweetholder, PendingIntent.getActivity(context, 1,
                    intentDirects, PendingIntent.FLAG_UPDATE_CURRENT));
            break;
        }
    }

    /**
     * Displays tweets in the widget
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId) {
        // Both spans are applied only to the screen-name prefix of each row.
        ForegroundColorSpan span = new ForegroundColorSpan(0xff5ec8e3);
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        // Forced to null, so the layout and every click intent below are rebuilt on each update.
        views=null;

        try {
            // A non-numeric resource value falls back to 4 rows per page.
            tweetsPerPage = Integer.parseInt(context.getText(R.string.widget_tweet_number).toString());
        }
        catch (NumberFormatException e) {
            tweetsPerPage = 4;
            e.printStackTrace();
        }

        updating = true;
        Cursor c = null;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Without setup.ok, the clear layout shows the no-account text and a tap target that opens
        // the client. The page is still queried to refresh the column indices, but no rows are
        // drawn.
        if(!preferences.getBoolean("setup.ok", false)) {
            if(views == null)
            {
                views = new RemoteViews(context.getPackageName(), CLEAR_WIDGET_LAYOUT);

                views.setTextViewText(R.id.text_content, context.getText(R.string.send_tweet_info_no_account));

                Intent app = new Intent(context, GalvibexClient.class);
                views.setOnClickPendingIntent(R.id.robot,
                        PendingIntent.getActivity(context, 0, app, 0));
                c = queryPageSafely(context);
                if (c != null) {
                    senderIdColumn = c.getColumnIndex("sender_id");
                    messageColumn = c.getColumnIndex("message");
                    createdAtColumn = c.getColumnIndex("created_at");
                    screennameColumn = c.getColumnIndex("user_screenname");
                    avatarColumn = c.getColumnIndex("user_avatar");
                    sourceColumn = c.getColumnIndex("tsource");
                    targetUserIdColumn = c.getColumnIndex("target_user_id");
                    retweetedStatusIdColumn = c.getColumnIndex("retweeted_status_id");
                }
            }
        }
        else{
        	// Queried before the views are built, so the column lookup below can use the cursor.
        	c = queryPageSafely(context);
            // Initialize views
            if(views == null)
            {
                views = new RemoteViews(context.getPackageName(), WIDGET_LAYOUT);

                // Set up intents for on click events
                Intent intentTweets = new Intent(context, GalvibexClient.class).putExtra("TabName", "TAB_TIMELINE");
                Intent intentDirects = new Intent(context, GalvibexClient.class).putExtra("TabName", "TAB_DIRECT_MESSAGES");
                // PendingIntent matching ignores extras, so this time-based data URI keeps the
                // search intent distinct from the other client intents.
                Intent intentSearch = new Intent(context, GalvibexClient.class).setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()))
                .putExtra("TabName", "TAB_SEARCH");
                Intent intentMentions = new Intent(context, GalvibexClient.class).putExtra("TabName", "TAB_MENTIONS");

                // HTC devices open the tweet box through the client activity
                if (Build.MODEL.contains("HTC")) {
                	views.setOnClickPendingIntent(R.id.statusmessage, PendingIntent.getActivity(context, 0,
                			new Intent(context, GalvibexClient.class).putExtra("galvibex.open_tweet_box", true).setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())), 0));
                }
                else {
                	views.setOnClickPendingIntent(R.id.statusmessage, PendingIntent.getActivity(context, 0,
                			new Intent(context, SendTweet.class), 0));
                }

                setModeIndicator(views, context, intentTweets, intentMentions, intentDirects);

                // Request codes 4, 0, 1 and 3 keep the tab intents apart, since they target the
                // same activity and differ only in their extras.
                views.setOnClickPendingIntent(R.id.robot,
                        PendingIntent.getActivity(context, 4, intentTweets, PendingIntent.FLAG_UPDATE_CURRENT));

                views.setOnClickPendingIntent(R.id.mentions,
                        PendingIntent.getActivity(context, 0, intentMentions, PendingIntent.FLAG_UPDATE_CURRENT));

                views.setOnClickPendingIntent(R.id.directs,
                        PendingIntent.getActivity(context, 1, intentDirects, PendingIntent.FLAG_UPDATE_CURRENT));

                views.setOnClickPendingIntent(R.id.search_button,
                        PendingIntent.getActivity(context, 3, intentSearch, PendingIntent.FLAG_UPDATE_CURRENT));

                // Scroll and mode buttons send custom broadcasts instead of opening activities,
                // and onReceive passes these to super.
                views.setOnClickPendingIntent(R.id.scroll_down, PendingIntent.getBroadcast(context, 0,
                        new Intent("galvibex.widget.SCROLLDOWN"), PendingIntent.FLAG_UPDATE_CURRENT));
                views.setOnClickPendingIntent(R.id.scroll_up, PendingIntent.getBroadcast(context, 0,
                        new Intent("galvibex.widget.SCROLLUP"), PendingIntent.FLAG_UPDATE_CURRENT));

                views.setOnClickPendingIntent(R.id.tweets, PendingIntent.getBroadcast(context, 0,
                        new Intent("galvibex.widget.MODE_TWEETS"), PendingIntent.FLAG_UPDATE_CURRENT));
                // These replace the mentions and directs tap targets set a few lines above,
                // because RemoteViews applies actions in order and the last one set for an id is
                // the one used.
                views.setOnClickPendingIntent(R.id.mentions, PendingIntent.getBroadcast(context, 0,
                        new Intent("galvibex.widget.MODE_MENTIONS"), PendingIntent.FLAG_UPDATE_CURRENT));
                views.setOnClickPendingIntent(R.id.directs, PendingIntent.getBroadcast(context, 0,
                        new Intent("galvibex.widget.MODE_DIRECTS"), PendingIntent.FLAG_UPDATE_CURRENT));

                // Columns are looked up by name, so the same row code works across all three
                // tables whatever position each column holds.
                if (c != null) {
                    senderIdColumn = c.getColumnIndex("sender_id");
                    messageColumn = c.getColumnIndex("message");
                    createdAtColumn = c.getColumnIndex("created_at");
                    screennameColumn = c.getColumnIndex("user_screenname");
                    avatarColumn = c.getColumnIndex("user_avatar");
                    sourceColumn = c.getColumnIndex("tsource");
                    targetUserIdColumn = c.getColumnIndex("target_user_id");
                    retweetedStatusIdColumn = c.getColumnIndex("retweeted_status_id");
                }
            }

            //Set current user and source
            if(c == null) {
                views.setImageViewResource(R.id.tweet1_icon, R.drawable.transparent_background);
                views.setTextViewText(R.id.tweet1_source, "");
                views.setTextViewText(R.id.tweet1_text, "");
                views.setImageViewResource(R.id.tweet2_icon, R.drawable.transparent_background);
                views.setTextViewText(R.id.tweet2_source, "");
                views.setTextViewText(R.id.tweet2_text, context.getText(R.string.info_loading));
                views.setImageViewResource(R.id.tweet3_icon, R.drawable.transparent_background);
                views.setTextViewText(R.id.tweet3_source, "");
                views.setTextViewText(R.id.tweet3_text, "");
                views.setImageViewResource(R.id.tweet4_icon, R.drawable.transparent_background);
                views.setTextViewText(R.id.tweet4_source, "");
                views.setTextViewText(R.id.tweet4_text, "");
            }
            else
            {
                // Slots fill in cursor order. Once moveToNext runs past the end, that slot and
                // every later one is blanked, e.g. a two-row cursor fills slots 1 and 2 and clears
                // 3 and 4.
                if(c.moveToFirst()) {
                    setUserIcon(views, R.id.tweet1_icon, c.getString(screennameColumn), c.getLong(senderIdColumn), c.getString(avatarColumn));
                    if (iconUri != null) {
                        views.setImageViewUri(R.id.tweet1_icon, iconUri);
                    }
                    views.setTextViewText(R.id.tweet1_source,
                        formatTweetSource(context, c));
                    SpannableStringBuilder sb = new SpannableStringBuilder();
                    if (c.getString(screennameColumn) != null) {
                        sb.append(c.getString(screennameColumn));
                    }
                    // length marks the end of the screen name, so the bold and color spans cover
                    // only the name. For example, name "alice" gives length 5, spans [0,5) and
                    // text "alice hello". A null name gives length 0, and the spans cover nothing.
                    int length = sb.length();
                    sb.append(" ").append(c.getString(messageColumn));
                    sb.setSpan(boldSpan, 0, length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(span, 0, length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    views.setTextViewText(R.id.tweet1_text, sb);
                }
                else
                {
                    views.setImageViewResource(R.id.tweet1_icon, R.drawable.transparent_background);
                    views.setTextViewText(R.id.tweet1_source, "");
                    views.setTextViewText(R.id.tweet1_text, "");
                }

                if(c.moveToNext())
                {
                    setUserIcon(views, R.id.tweet2_icon, c.getString(screennameColumn), c.getLong(senderIdColumn), c.getString(avatarColumn));
                    if (iconUri != null) {
                        views.setImageViewUri(R.id.tweet2_icon, iconUri);
                    }
                    views.setTextViewText(R.id.tweet2_source,
                        formatTweetSource(context, c));

                    SpannableStringBuilder sb = new SpannableStringBuilder();
                    if (c.getString(screennameColumn) != null) {
                        sb.append(c.getString(screennameColumn));
                    }
                    int length = sb.length();
                    sb.append(" ").append(c.getString(messageColumn));
                    sb.setSpan(boldSpan, 0, length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(span, 0, length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    views.setTextViewText(R.id.tweet2_text, sb);
                }
                else
                {
                    views.setImageViewResource(R.id.tweet2_icon, R.drawable.transparent_background);
                    views.setTextViewText(R.id.tweet2_source, "");
                    views.setTextViewText(R.id.tweet2_text, "");
                }

                if(c.moveToNext())
                {
                    setUserIcon(views, R.id.tweet3_icon, c.getString(screennameColumn), c.getLong(senderIdColumn), c.getString(avatarColumn));
                    views.setTextViewText(R.id.tweet3_source,
                        formatTweetSource(context, c));
                    SpannableStringBuilder sb = new SpannableStringBuilder();
                    if (c.getString(screennameColumn) != null) {
                        sb.append(c.getString(screennameColumn));
                    }
                    int length = sb.length();
                    sb.append(" ").append(c.getString(messageColumn));
                    sb.setSpan(span, 0, length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(boldSpan, 0, length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    views.setTextViewText(R.id.tweet3_text, sb);
                }
                else
                {
                    views.setImageViewResource(R.id.tweet3_icon, R.drawable.transparent_background);
                    views.setTextViewText(R.id.tweet3_source, "");
                    views.setTextViewText(R.id.tweet3_text, "");
                }
                
                if(c.moveToNext())
                {
                    setUserIcon(views, R.id.tweet4_icon, c.getString(screennameColumn), c.getLong(senderIdColumn), c.getString(avatarColumn));
                    views.setTextViewText(R.id.tweet4_source,
                        formatTweetSource(context, c));
                    SpannableStringBuilder sb = new SpannableStringBuilder();
                    if (c.getString(screennameColumn) != null) {
                        sb.append(c.getString(screennameColumn));
                    }
                    int length = sb.length();
                    sb.append(" ").append(c.getString(messageColumn));
                    sb.setSpan(span, 0, length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(boldSpan, 0, length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    views.setTextViewText(R.id.tweet4_text, sb);
                }
                else
                {
                    views.setImageViewResource(R.id.tweet4_icon, R.drawable.transparent_background);
                    views.setTextViewText(R.id.tweet4_source, "");
                    views.setTextViewText(R.id.tweet4_text, "");
                }


                c.close();
            }
        }

        try {
            final long t=System.currentTimeMillis();
            // Closes the cursor on the no-setup path, which never reaches the row code.
            if(c != null) { c.close(); }
            // Pushes the views to every instance of this provider at once.
            appWidgetManager.updateAppWidget(new ComponentName (context, FullScreenWidget.class),
            		views);
            Log.i("HomeScreen", "android.appwidget.AppWidgetManager.updateAppWidget "+(System.currentTimeMillis()-t)+"ms");
        }
        catch(Exception e)
        {
            updating = false;
            e.printStackTrace();
        }
        // updating is cleared whether or not the push threw.
        updating = false;
    }
    
    /**
     * Builds a row's subtitle from the formatted creation date, the localized label and the source
     * column, joined by spaces. It reads the shared column indices last set by updateWidget.
     */
    public static String formatTweetSource(Context context, Cursor tweet) {
    	return TweetTextFormatter.formatDate(tweet.getLong(createdAtColumn)) + " " + context.getText(R.string.tweet_label_from)
    	+ " " + tweet.getString(sourceColumn);
    }
}
