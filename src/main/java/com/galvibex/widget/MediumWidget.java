/*
 * Shows a home-screen widget with one page of cached tweets, the mention and direct-message
 * counts, and buttons that open tabs of the main app or broadcast scroll actions. All state is
 * held in static fields that every instance shares, so the lifecycle callbacks reset page,
 * refreshing or views before updateWidget draws. updateWidget either shows a sign-in prompt or
 * reads a page of tweets from the static list. If that list is empty, or the page starts past its
 * end, it starts an UpdateRunner and returns without pushing any views. Within a draw, buildViews
 * must run before updateCounts and the per-tweet setters, because they all write into the shared
 * views object.
 */
package com.galvibex.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.galvibex.R;
import com.galvibex.GalvibexClient;
import com.galvibex.SendTweet;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.model.twitter.Tweet;
import com.solronex.util.DebugLog;
import com.solronex.util.text.TweetTextFormatter;

import java.util.ArrayList;

public class MediumWidget extends BaseWidget
{

	private static final String TAG = "MediumWidget";

	static final int layout4x3 = R.layout.widget_4x3;
	static final int layout4x3Clear = R.layout.widget_4x3_clear;

	/**
	 * Zero-based page index, and the start index is page * tweetsPerPage. A value of -1 stops the
	 * fetch when the list is empty; any other negative value is clamped to 0.
	 */
	static int page;
	/**
	 * Two by default. updateWidget lowers it to 1 on HTC models, and nothing in this class raises
	 * it again.
	 */
	static int tweetsPerPage = 2;

	static int constZero = 0;
	static int constOne = 1;
	static int constTwo = 2;
	static int constThree = 3;
	static int constSix = 6;
	static int constNine = 9;
	static int constTen = 10;
	static int constEleven = 11;

	static SharedPreferences preferences;
	static boolean updating = false;
	static boolean refreshing = false;
	static Uri dataUri;
	/**
	 * Raw list that is read as Tweet objects through casts. When it is empty, updateWidget starts
	 * a fetch instead of drawing.
	 */
	static ArrayList tweets = new ArrayList();
	/**
	 * Evaluated once at class load from the initial tweetsPerPage: 2 * 1000 / 100 = 20. Later
	 * changes to tweetsPerPage do not change it.
	 */
	static final int tweetLimit = tweetsPerPage * 1000 / 100;
	/**
	 * Shared RemoteViews. It is set to null at lifecycle points so that the next draw builds a
	 * fresh layout.
	 */
	static RemoteViews views = null;
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		// The ids are ignored and 0 is passed, because updateWidget pushes to every instance
		// through the class's ComponentName.
		page = 0;
		refreshing = false;

		updateWidget(context, appWidgetManager, 0);
	}

	@Override
    public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		DebugLog.debug(TAG, "onDeleted");
	}
	

	@Override
	public void onEnabled(Context context)
	{
		DebugLog.debug(TAG, "::onEnabled");
		updating = false;
		views = null;
		// The component is enabled here explicitly, and onDisabled returns it to its default
		// state.
		context.getPackageManager().setComponentEnabledSetting(new ComponentName("com.galvibex", "com.galvibex.widget.MediumWidget"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	

	@Override
    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
			views = null;
		}

		// A deletion broadcast is handled here by reading its single widget id. All other actions
		// go to the superclass.
		if(AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] { appWidgetId });
			}
		} else {
			super.onReceive(context, intent);
		}
    }
	
	@Override
	public void onDisabled(Context context)
	{
		views = null;
		context.getPackageManager().setComponentEnabledSetting(new ComponentName("com.galvibex", "com.galvibex.widget.MediumWidget"), PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
	}

	static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId)
	{
		DebugLog.info(TAG, "Updating widget. page " + page);

		ForegroundColorSpan blueText = new ForegroundColorSpan(0xFF5EC8E3);
		StyleSpan boldText = new StyleSpan(Typeface.BOLD);

		// views is cleared on every call, so the views == null checks below always pass and the
		// layout is rebuilt each time.
		views = null;

		//HTC layouts show only one tweet per page
		if (Build.MODEL.contains("HTC")) {
			tweetsPerPage = 1;
		}

		// The flag is reset after the push or on failure. The early returns after a fetch is
		// started leave it true.
		updating = true;

		preferences = PreferenceManager.getDefaultSharedPreferences(context);

		// When the "setup.ok" preference is absent or false, the prompt layout is shown and no
		// tweets are read.
		boolean signedIn = preferences.getBoolean("setup.ok", false);
		if (!signedIn) {
			if (views == null) {
				views = new RemoteViews(context.getPackageName(), layout4x3Clear);
				views.setTextViewText(R.id.text_content, context.getText(R.string.send_tweet_info_no_account));
				Context contextTmp = context;

				Intent tabIntent = new Intent(contextTmp, GalvibexClient.class);
				views.setOnClickPendingIntent(R.id.robot, PendingIntent.getActivity(context, 0 /* no requestCode */, tabIntent, 0 /* no flags */));
			}
		} else {
			if (tweets.size() == 0)
			{
				// With an empty list a fetch starts unless page is -1. In both cases nothing is
				// pushed.
				if (page != -1)
				{
					//run the update task
					UpdateRunner runner = new UpdateRunner();
					runner.execute(new UpdateTask[]{new UpdateTask(context, appWidgetManager, appWidgetId)});
				}
				return;
			}

			if (page < 0) page = 0;

			// For example, page 1 with 2 per page gives index 2. With 3 tweets, status1 is index
			// 2, and status2 stays null because the size equals 2 + 1.
			int tweetStartIndexInArray = page * tweetsPerPage;
			// When the page runs past the cached tweets, a fetch starts and the current widget
			// content is left unchanged.
			if (tweetStartIndexInArray >= tweets.size()) //if our calculated start index is past the end of the list..
			{
				//run the update task
				UpdateRunner runner = new UpdateRunner();
				runner.execute(new UpdateTask[]{new UpdateTask(context, appWidgetManager, appWidgetId)});
				return;
			}

			//get first status in pair
			Tweet status1 = (Tweet) tweets.get(tweetStartIndexInArray);

			//get second status in pair
			Tweet status2 = null;
			if (tweets.size() != tweetStartIndexInArray + 1) { //if there are more statuses left
				status2 = (Tweet) tweets.get(tweetStartIndexInArray + 1); //get second status for the pair..
			}

			// buildViews has to come first because updateCounts and the setters below write into
			// views.
			if (views == null) buildViews(context);
			updateCounts(context);

			if (status1 != null) {
				setUserIcon(views, R.id.tweet1_icon, status1.user_screenname, status1.sender_id, status1.getUser_avatar());
				views.setTextViewText(R.id.tweet1_source, buildSourceLabel(context, status1)); //time and source label

				SpannableStringBuilder ssb = new SpannableStringBuilder();

				if (status1.user_screenname != null) ssb.append(status1.user_screenname); //first span
				// The bold and blue spans cover only the screen name. If the name is null, the
				// length is 0 and both spans are empty.
				int sourceUserLength = ssb.length();
				ssb.append(" ");
				ssb.append(status1.getText());

				ssb.setSpan(boldText, 0, sourceUserLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.setSpan(blueText, 0, sourceUserLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				views.setTextViewText(R.id.tweet1_text, ssb);
			}

			if (status2 != null) {
				setUserIcon(views, R.id.tweet2_icon, status2.user_screenname, status2.sender_id, status2.getUser_avatar());
				views.setTextViewText(R.id.tweet2_source, buildSourceLabel(context, status2));

				SpannableStringBuilder ssb2 = new SpannableStringBuilder();

				if (status2.user_screenname != null) ssb2.append(status2.user_screenname); //first span
				int sourceUserLength2 = ssb2.length();
				ssb2.append(" ");
				ssb2.append(status2.getText());

				ssb2.setSpan(boldText, 0, sourceUserLength2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb2.setSpan(blueText, 0, sourceUserLength2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				views.setTextViewText(R.id.tweet2_text, ssb2);
			}
		}

		try {
			long startTime = System.currentTimeMillis();
			// The update goes to every widget of this class, not just appWidgetId.
			appWidgetManager.updateAppWidget(new ComponentName(context, MediumWidget.class), views);
			DebugLog.info(TAG, "MediumWidget update took " + (System.currentTimeMillis() - startTime) + "ms");
		} catch (Exception ex) {
			updating = false;
			ex.printStackTrace();
		}
		
		updating = false;
	}

	private static void updateCounts(Context context)
	{
		// Each count is joined to its localized label with a space, for example 3 followed by the
		// mentions label.
		views.setTextViewText(R.id.mentions, String.valueOf(UberSocialPreferences.getMentionsCount(context) + " " + context.getText(R.string.widget_label_mentions)));
		views.setTextViewText(R.id.directs, String.valueOf(UberSocialPreferences.getDirectCount(context) + " " + context.getText(R.string.widget_label_directs)));
	}

	private static void buildViews(Context context)
	{
		//clear view..
		views = new RemoteViews(context.getPackageName(), layout4x3);

        if( Build.MODEL.contains("HTC")) {
             // The second tweet row is hidden on HTC models, which matches the one tweet per page
             // set in updateWidget.
             views.setViewVisibility(R.id.tweet2_id, View.GONE);
        }

		Context contextTmp = context;

		//unique data URIs keep the pending intents apart
		Intent timelineIntent = new Intent(contextTmp, GalvibexClient.class).putExtra("TabName", "TAB_TIMELINE");
		// timelineIntent carries no data URI and uses request code 4. The other three use request
		// codes 1 to 3.
		Intent messagesIntent = new Intent(contextTmp, GalvibexClient.class).setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())).putExtra("TabName", "TAB_DIRECT_MESSAGES");
		Intent searchIntent = new Intent(contextTmp, GalvibexClient.class).setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())).putExtra("TabName", "TAB_SEARCH");
		Intent mentionsIntent = new Intent(contextTmp, GalvibexClient.class).setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())).putExtra("TabName", "TAB_MENTIONS");

		if( Build.MODEL.contains("HTC")) {
			// On HTC models the status button opens the main client with the tweet-box extra
			// instead of SendTweet.
			Intent messageBoxIntent = new Intent(contextTmp, GalvibexClient.class).putExtra("galvibex.open_tweet_box", true).setData(Uri.parse("foobar://"+SystemClock.elapsedRealtime()));
			views.setOnClickPendingIntent(R.id.statusmessage, PendingIntent.getActivity(context, 0, messageBoxIntent, 0));
		} else {
			views.setOnClickPendingIntent(R.id.statusmessage, PendingIntent.getActivity(context, 0, new Intent(contextTmp, SendTweet.class), 0));
		}

		// Each tweet row and the robot share request code 4 and the same intent, so they resolve
		// to one PendingIntent.
		views.setOnClickPendingIntent(R.id.robot, PendingIntent.getActivity(context, 4, timelineIntent, 0));
		views.setOnClickPendingIntent(R.id.tweet1_id, PendingIntent.getActivity(context, 4, timelineIntent, 0));
		views.setOnClickPendingIntent(R.id.tweet2_id, PendingIntent.getActivity(context, 4, timelineIntent, 0));
		views.setOnClickPendingIntent(R.id.tweet3_id, PendingIntent.getActivity(context, 4, timelineIntent, 0));

		views.setOnClickPendingIntent(R.id.tweet1_text, PendingIntent.getActivity(context, 4, timelineIntent, 0));
		views.setOnClickPendingIntent(R.id.tweet2_text, PendingIntent.getActivity(context, 4, timelineIntent, 0));
		views.setOnClickPendingIntent(R.id.tweet3_text, PendingIntent.getActivity(context, 4, timelineIntent, 0));

		views.setOnClickPendingIntent(R.id.mentions, PendingIntent.getActivity(context, 1, mentionsIntent, 0));
		views.setOnClickPendingIntent(R.id.directs, PendingIntent.getActivity(context, 2, messagesIntent, 0));
		views.setOnClickPendingIntent(R.id.search_button, PendingIntent.getActivity(context, 3, searchIntent, 0));

		Intent doIntent = new Intent("galvibex.widget.SCROLLDOWN");
		// Both scroll broadcasts use request code 0, but their actions differ, so they stay
		// separate PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
		PendingIntent pendingIntentDown = android.app.PendingIntent.getBroadcast(context, 0 /*no requestcode */, doIntent, android.app.PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.scroll_down, pendingIntentDown);

		Intent dhIntent = new Intent("galvibex.widget.SCROLLUP");
		PendingIntent pendingIntentUp = android.app.PendingIntent.getBroadcast(context, 0 /*no requestcode */, dhIntent, android.app.PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.scroll_up, pendingIntentUp);
	}

	public static String buildSourceLabel(Context context, Tweet status)
	{
		// The result has the form formatted time, space, localized "from" text, space, source.
		return TweetTextFormatter.format(status.getCreatedAt()) + " " + context.getText(R.string.tweet_label_from) + " " + status.source;
	}
}
