/*
 * Static helpers that route the user to app screens, either by starting activities with intents
 * whose extras the target screens read, by sending broadcasts, or by swapping fragments in place.
 * Tweet and direct-message openers first check the caller's layout or fragment manager for a
 * detail pane. If a detail pane exists they reuse or replace its fragment (two-pane mode);
 * otherwise they start a dedicated activity. The tweet-box overloads all funnel into one private
 * intent builder, while the reply-by-service methods build a broadcast-style intent and hand it to
 * ReplyService instead of opening any UI. The screen-size helpers feed getStatusBarHeight, which
 * caches its result in the one piece of shared static state.
 */
package com.galvibex.helper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galvibex.R;
import com.galvibex.SingleDirectMessageActivity;
import com.galvibex.SingleTweetActivity;
import com.galvibex.GalvibexClient;
import com.galvibex.UberSocialProfile;
import com.galvibex.activity.ConversationViewActivity;
import com.galvibex.SendTweet;
import com.galvibex.broadcast.ServiceActionReceiver;
import com.galvibex.fragments.SingleDirectMessageFragment;
import com.galvibex.fragments.SingleTweetFragment;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.User;
import com.galvibex.net.legacytasks.base.UIInteractionListener;
import com.galvibex.service.ReplyService;
import com.solronex.model.twitter.MentionEntity;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Here all fucking activity specific code.
 */
public class ActivityHelper {
    /**
     * logtag
     */
    private static final String TAG = ActivityHelper.class.getSimpleName();
    /**
     * Cached status bar height in pixels; 0 means not yet measured, so getStatusBarHeight
     * recomputes until a non-zero difference is found.
     */
    private static int statusBarHeight;

    /**
     * Opens the main client screen in search mode by passing the "Action" extra.
     */
    public static void openSearch(Context caller) {
        Intent i = new Intent(caller, GalvibexClient.class);
        i.putExtra("Action", "search");
        // NEW_TASK lets this work when caller is a non-Activity context such as a service or the
        // application context.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        caller.startActivity(i);
    }

    /**
     * Sends a broadcast rather than starting an activity, so only an already-running receiver
     * registered for this action string switches to search and runs the query.
     */
    public static void performSearch(Context caller, String query) {
        Intent i = new Intent("Twidroyd.Tabswitch");
        i.putExtra("Action", "search");
        i.putExtra("search", query);
        caller.sendBroadcast(i);
    }

    /**
     * Convenience overload that passes -1 as the status id, so the tweet object is the only source
     * of the id.
     */
    public static void openTweet(Tweet tweet, Activity caller, FragmentManager fm, boolean hideDetails) {
        openTweet(tweet, -1, caller, fm, hideDetails);
    }

    /**
     * @param tweet         the tweet to show
     * @param caller        the calling activity (from which to make the fragmenttransaction
     * @param fm            the fragmentmanager
     * @param hideDetails   if true, view details can´t be shown
     */
    public static void openTweet(Tweet tweet, long id, Activity caller, FragmentManager fm, boolean hideDetails) {
        // A null caller is silently ignored because both branches need it for a layout lookup or
        // startActivity.
        if (caller == null) return;

        // A missing detail container in the caller's layout means single-pane mode, so the tweet
        // opens in its own activity.
        if (caller.findViewById(R.id.single_tweet_fragment) == null) {
            Intent intent = new Intent(caller, SingleTweetActivity.class);
            // When the tweet object is present its own id wins; the separate id argument is used
            // only when tweet is null, so the activity can load the status by id alone.
            if (tweet != null) {
                intent.putExtra("EXTRA_TWEET", tweet);
                intent.putExtra("EXTRA_STATUS_ID", tweet.id);
            } else {
                intent.putExtra("EXTRA_STATUS_ID", id);
            }
            intent.putExtra("EXTRA_HIDE_DETAILS", hideDetails);
            caller.startActivity(intent);
        } else {
            // Two-pane mode: the supplied fragment manager, not the caller, performs the
            // replacement, and only the tweet object is handed to the new fragment.
            FragmentTransaction detailFragments = fm.beginTransaction();
            SingleTweetFragment singleTweet = new SingleTweetFragment();
            detailFragments.replace(R.id.single_tweet_fragment, singleTweet).commit();
            // hideDetails is only ever set to true here, leaving the fragment's own default
            // otherwise.
            if (hideDetails) {
                singleTweet.hideDetails = true;
            }
            singleTweet.updateTweet(tweet);
        }
    }

    /**
     * show conversation between current user and
     * recipient contained in given tweet
     * @param context
     * @param t
     */
    public static void showConversation(Context context, Tweet t) {
        // The whole tweet is passed as a parcelable extra; the conversation screen derives the
        // counterpart user from it.
        Intent intent = new Intent(context, ConversationViewActivity.class);
        intent.putExtra("EXTRA_TWEET", t);
        context.startActivity(intent);
    }

    /**
     * The profile screen receives the user as a web-style profile URI built by appending the
     * screen name, plus the account id to act as.
     */
    public static void showProfile(Context context, String username, long accountId) {
        String url = "http://twitter.com/" + username;
        Intent i = new Intent(context, UberSocialProfile.class);
        i.putExtra("EXTRA_ACCOUNT_ID", accountId);
        i.setData(Uri.parse(url));
        context.startActivity(i);
    }

    /**
     * The int account id widens to long for the main overload; user must be non-null because
     * screenName is read directly.
     */
    public static void showProfile(Context context, User user, int accountId) {
        ActivityHelper.showProfile(context, user.screenName, accountId);
    }

    /**
     * Passes account id 0 when no account is specified.
     */
    public static void showProfile(Context context, String userName) {
        ActivityHelper.showProfile(context, userName, 0);
    }

    // opens new DM window.
    public static void sendDirectMessage(Context context, String name, long recipientId, UIInteractionListener listener) {
        // Only a FragmentActivity can host the detail pane, so any other context falls through to
        // the activity branch.
        Fragment detailFragment = null;
        if (context instanceof FragmentActivity) {
            detailFragment = ((FragmentActivity) context).getSupportFragmentManager().findFragmentById(R.id.single_tweet_fragment);
        }
        // A detail fragment that exists but is hidden counts as single-pane too, so the activity
        // is started instead.
        if (detailFragment != null && detailFragment.isVisible()) {
            if (!(detailFragment instanceof SingleDirectMessageFragment)) {
                //replace details fragments with new SingleDirectMessageFragment
                FragmentTransaction detailFragments = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
                // A fresh DM fragment replaces whatever detail is showing, and addToBackStack lets
                // Back restore the previous detail fragment.
                SingleDirectMessageFragment sdmf = new SingleDirectMessageFragment(name);
                sdmf.setCloseAfterSendFlag(true);
                detailFragments.replace(R.id.single_tweet_fragment, sdmf);
                detailFragments.addToBackStack(null);
                detailFragments.commit();
            } else {
                //update fragments, current fragment is DM-Fragment
                SingleDirectMessageFragment sdmf = (SingleDirectMessageFragment) detailFragment;
                sdmf.setCloseAfterSendFlag(true);
                sdmf.setCurrentUserId(recipientId);
                sdmf.updateContent(name);
            }
        } else {
            //detailfragment not present, no two-pane mode (e.g. phones)
            //open activity
            Intent sdmIntent = new Intent(context, SingleDirectMessageActivity.class);
            sdmIntent.putExtra("EXTRA_ACTION_SCREENNAME", name);
            // The recipient id is only sent when positive, so the activity can fall back to the
            // screen name when no id is known.
            if (recipientId > 0) {
                sdmIntent.putExtra("EXTRA_ACTION_RECIPIENT_ID", recipientId);
            }
            // Asks the DM screen to close itself once the message is sent, matching the fragment
            // branches.
            sdmIntent.putExtra("EXTRA_CLOSE_AFTER_SEND_FLAG", true);
            context.startActivity(sdmIntent);
        }
    }


    public static void openList(Context context, String listname){

    }


    /**
     * Overload with no mention entities; it delegates with entities set to null.
     */
    private static Intent prepareIntentForSendTweet(Context context, CharSequence text, long repyStatusId, int accountOverride, int placeId, String originalText, String excludeReplyUserIds) {
        return  prepareIntentForSendTweet(context, text, repyStatusId,accountOverride, placeId , originalText,excludeReplyUserIds, null);
    }

    /**
     * Overload that defaults leave_mentions to false.
     */
    private static Intent prepareIntentForSendTweet(Context context, CharSequence text, long repyStatusId, int accountOverride, int placeId, String originalText, String excludeReplyUserIds, MentionEntity[] entities){
        return prepareIntentForSendTweet(context, text, repyStatusId, accountOverride, placeId, originalText, excludeReplyUserIds, entities, false);
    }

    /**
     * Builds the intent that every tweet-box entry point uses to start SendTweet; all scalar
     * extras are always written, so the receiver sees defaults rather than missing keys.
     */
    private static Intent prepareIntentForSendTweet(Context context, CharSequence text, long repyStatusId, int accountOverride, int placeId, String originalText, String excludeReplyUserIds, MentionEntity[] entities, boolean leave_mentions) {

        // Launch SendTweet activity to handle sending
        Intent i = new Intent(context, SendTweet.class);
        i.putExtra(Intent.EXTRA_TEXT, text);
        i.putExtra("EXTRA_PLACE_ID", placeId);
        i.putExtra("EXTRA_ACCOUNT_ID", accountOverride);

        i.putExtra("EXTRA_REPLY_STATUS_ID", repyStatusId);
        i.putExtra("EXTRA_ORIGINAL_TEXT", originalText);
        i.putExtra("EXTRA_EXCLUDE_REPLY_USER_IDS", excludeReplyUserIds);
        i.putExtra("EXTRA_LEAVE_MENTIONS", leave_mentions);

        // Mentions are added only for a non-empty array, so SendTweet sees the key absent rather
        // than an empty list; the array is wrapped in an ArrayList because the parcelable-list
        // extra requires that type.
        if(entities != null && entities.length > 0) {
            ArrayList<MentionEntity> mentions = new ArrayList<MentionEntity>(Arrays.asList(entities));
            i.putParcelableArrayListExtra("EXTRA_MENTIONS", mentions);
        }

        return i;
    }

    /**
     * Starts SendTweet activity.
     *
     * @param context             calling context
     * @param text                edittext (content of the tweetbox)
     * @param repyStatusId
     * @param accountOverride
     * @param placeId             location metadata
     * @param originalText        if sending a quoted, this is the text as it was originally
     * @param excludeReplyUserIds
     */
    public static void showTweetBox(Context context, CharSequence text, long repyStatusId, int accountOverride, int placeId, String originalText, String excludeReplyUserIds, String extra_text) {
        // Builds the intent through the seven-argument builder, without mentions and with
        // leave_mentions false, and starts SendTweet from the given context.
        context.startActivity(prepareIntentForSendTweet(context, text, repyStatusId, accountOverride, placeId, excludeReplyUserIds, extra_text));
    }

    /**
     * Same as the basic tweet box, but forwards leaveMentions to the builder with no mention
     * entities.
     */
    public static void showTweetBox(Context context, CharSequence text, long repyStatusId, int accountOverride, int placeId, String originalText, String excludeReplyUserIds, String extra_text, boolean leaveMentions) {
        context.startActivity(prepareIntentForSendTweet(context, text, repyStatusId, accountOverride, placeId, excludeReplyUserIds, extra_text, null, leaveMentions));
    }

    /**
     * Same as the basic tweet box, but forwards mention entities; a null or empty array adds no
     * EXTRA_MENTIONS.
     */
    public static void showTweetBox(Context context, CharSequence text, long repyStatusId, int accountOverride, int placeId, String originalText, String excludeReplyUserIds, String extra_text, MentionEntity[] entities) {
        context.startActivity(prepareIntentForSendTweet(context, text, repyStatusId, accountOverride, placeId, excludeReplyUserIds, extra_text, entities));
    }

    // Starts SendTweet activity to quote a tweet
    public static void showTweetBoxQuoted(Context context, CharSequence text, long repyStatusId, int accountOverride, int placeId, String originalText, String excludeReplyUserIds, String quoteText, long quoteId, String quoteUserName, String quoteScreenName, TweetMetadata.PreviewMetaData previewMetaData) {
        // Builds its own intent instead of using prepareIntentForSendTweet, because quoting needs
        // the quote id, author names and text rather than reply extras.
        Intent i = new Intent(context, SendTweet.class);
        i.putExtra("EXTRA_PLACE_ID", placeId);
        i.putExtra("EXTRA_ACCOUNT_ID", accountOverride);
        i.putExtra("EXTRA_QUOTE_ID", quoteId);
        i.putExtra("EXTRA_QUOTE_SCREENNAME", quoteScreenName);
        i.putExtra("EXTRA_QUOTE_TEXT", quoteText);
        // The preview metadata extra is omitted entirely when null.
        if (previewMetaData != null) {
            i.putExtra("EXTRA_PREVIEW_METADATA", previewMetaData);
        }
        i.putExtra("EXTRA_QUOTE_USERNAME", quoteUserName);
        context.startActivity(i);
    }

    /**
     * Calls tweetBox from outside the app, e.g. homescreen-shortcut
     *
     * @param context             calling context
     * @param text                edittext (content of the tweetbox)
     * @param repyStatusId
     * @param accountOverride
     * @param placeId             location metadata
     * @param originalText        if sending a quoted, this is the text as it was originally
     */
    public static void showTweetBoxFromOutside(Context context, CharSequence text, long repyStatusId, int accountOverride, int placeId, String originalText) {
        // Passes null for the excluded reply user ids, so that extra is present but null.
        Intent intent = prepareIntentForSendTweet(context, text, repyStatusId, accountOverride, placeId, originalText, null);
        // NEW_TASK is required because callers outside the app, such as a home-screen shortcut,
        // have no activity task to start into.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

   }
    /**
     * Sends a tweet reply in the background: the intent is queued on ReplyService, and no compose
     * screen is shown.
     */
    public static void replyByService(Context context, CharSequence text, long replyStatusId, int accountId, int placeId, String originalText, String extra_text) {
        Intent intent = prepareIntentForSendTweetByReplyService(context, text, replyStatusId,accountId, placeId , originalText ,extra_text);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ReplyService.enqueue(context, intent);
    }

    /**
     * Targets ServiceActionReceiver with a shared reply action; the "extra_action" value tells
     * tweet replies apart from DM replies, and the account key here is "account_id", not the
     * "EXTRA_ACCOUNT_ID" that SendTweet reads.
     */
    private static  Intent prepareIntentForSendTweetByReplyService(Context context, CharSequence text, long replyStatusId, int accountId, int placeId, String originalText, String extra_text) {
        Intent intent = new Intent(context, ServiceActionReceiver.class);
        intent.setAction("ubersocial.broadcast.service.Reply");
        intent.putExtra("extra_action", "reply_tweet");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra("EXTRA_PLACE_ID", placeId);
        intent.putExtra("account_id", accountId);

        intent.putExtra("EXTRA_REPLY_STATUS_ID", replyStatusId);
        intent.putExtra("EXTRA_ORIGINAL_TEXT", originalText);
        intent.putExtra("extra_text", extra_text);

        return intent;
    }

    /**
     * DM counterpart of replyByService: builds the DM reply intent and queues it on ReplyService.
     */
    public static void replyDMByService(Context context, CharSequence text, String screenName, int accountId) {
        Intent intent = prepareIntentForSendDMByReplyService(context, text, screenName, accountId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ReplyService.enqueue(context, intent);
    }

    /**
     * Uses the same action and receiver as the tweet reply, with "reply_dm" as the discriminator,
     * and puts the message under "extra_text" instead of the standard text extra.
     */
    private static Intent prepareIntentForSendDMByReplyService(Context context, CharSequence text, String screenName, int accountId) {
        Intent intent = new Intent(context, ServiceActionReceiver.class);
        intent.setAction("ubersocial.broadcast.service.Reply");
        intent.putExtra("extra_action", "reply_dm");
        intent.putExtra("extra_text", text);
        intent.putExtra("account_id", accountId);

        intent.putExtra("EXTRA_ACTION_RECIPIENT_ID", screenName);
        return intent;
    }

    /**
     * Asks the home screen launcher, via the legacy install-shortcut broadcast, to add an icon
     * that opens the main client screen.
     */
    public static void createApplicationShortcut(Activity activity) {
    /* Create an Intent that will start the main activity. */
        Intent mainIntent = new Intent();
        mainIntent.setComponent(new ComponentName(activity, GalvibexClient.class));
        // NEW_TASK plus CLEAR_TOP makes the shortcut bring the main screen to the front of the
        // app's task instead of stacking another copy.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Intent launchIntent = new Intent();
        launchIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, mainIntent);
        launchIntent.putExtra("duplicate", false);   // Do not allow duplicates

        // Set the name of the shortcut
        String appName = CrashAvoidanceHelper.getString(activity, R.string.app_name);
        // The name extra is skipped when the string lookup yields an empty or null value, leaving
        // the launcher to choose a label.
        if (!TextUtils.isEmpty(appName)) {
            launchIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
        }

        // Set the icon of the shortcut
        Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(activity, R.drawable.appicon_ut);
        launchIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

        // Tell the home screen to create the icon
        launchIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        activity.sendBroadcast(launchIntent);
    }

    /**
     * Returns the available screen size for the activitity. This is the screen size excluding the
     * status bar (if always visible), and the action bar (if always visible).
     * <p/>
     * The returned array is guaranteed to give the width in the first item and the height in the second.
     */
    public static int[] getAvailableScreenSize(Activity activity) {
        // Measures the part of the window not covered by system decorations; for a visible frame
        // with left 0 and right 1080, the width is 1080.
        int[] screenDimension = new int[2];
        Rect rect = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        screenDimension[0] = rect.right - rect.left;
        screenDimension[1] = rect.bottom - rect.top;
        return screenDimension;
    }

    /**
     * Returns the total size of the screen based on device hardware.
     * <p/>
     * The returned array is guaranteed to give the width in the first item and the height in the second.
     */
    public static int[] getScreenSize(Activity activity) {
        // Reports the default display's full pixel size from its metrics, unlike the visible-frame
        // size above.
        int[] screenDimension = new int[2];
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        screenDimension[0] = outMetrics.widthPixels;
        screenDimension[1] = outMetrics.heightPixels;
        return screenDimension;
    }

    /**
     * Same measurement as the Activity overload, but it reaches the window manager through a
     * system service, so any context works.
     */
    public static int[] getScreenSize(Context context) {
        int[] screenDimension = new int[2];
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        screenDimension[0] = outMetrics.widthPixels;
        screenDimension[1] = outMetrics.heightPixels;
        return screenDimension;
    }

    public static int getStatusBarHeight(Activity activity) {
        // Status bar height is derived as full display height minus visible frame height, for
        // example 1920 - 1860 = 60 pixels. The result is cached statically, so later calls return
        // the first non-zero measurement even if the window layout changes.
        if (statusBarHeight == 0) {
            int[] wholeSize = getAvailableScreenSize(activity);
            int[] screenSize = getScreenSize(activity);
            statusBarHeight = screenSize[1] - wholeSize[1];
        }

        return statusBarHeight;
    }


    /**
     * Treats a null activity, one that is finishing and one already destroyed all as unusable, so
     * callers can skip UI work with one check.
     */
    public static boolean isActivityDestroyed(Activity activity){
        if(activity == null || activity.isFinishing()|| activity.isDestroyed())
            return true;
        else
            return false;
    }

}
