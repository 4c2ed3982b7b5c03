/*
 * Builds, posts and clears system notifications for tweets, mentions, direct messages, retweets,
 * likes and follows, using NotificationCompat on the pre-Nougat path. notify takes a
 * CommunicationEntity, builds the title and text from it and the user's preferences, gets the tap
 * target from getIntentforType, adds reply, retweet and like actions, sound, vibration and lights,
 * then posts under the caller's id. The clearing methods cancel notifications by id and zero
 * per-type counters kept in the default SharedPreferences. sanitizeMessageIdForNotification turns
 * a long id into the int notification id, and clearAllCollapsedNotifications relies on it to find
 * the id used for each type.
 */
package com.galvibex.helper.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.galvibex.R;
import com.galvibex.SingleDirectMessageActivity;
import com.galvibex.SingleTweetActivity;
import com.galvibex.GalvibexClient;
import com.galvibex.UberSocialApplication;
import com.galvibex.SendTweet;
import com.galvibex.helper.CrashAvoidanceHelper;
import com.galvibex.helper.NotificationHelper.NOTIFICATION_TYPE;
import com.galvibex.model.twitter.CommunicationEntity;
import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.ui.StringUrlSpan;

/**
 * Stateless apart from the platform NotificationManager and SharedPreferences it reads and writes,
 * so any instance can be used from any caller that holds a Context.
 */
public class NotificationHelperPreNougat implements INotificationHelper
{
    /**
     * Cancels one notification per type and zeroes that type's counter. The id comes from the type
     * ordinal run through sanitizeMessageIdForNotification twice; an ordinal is a small
     * non-negative int, so both of its branches return it unchanged (ordinal 2 gives id 2).
     */
    @Override
    public void clearAllCollapsedNotifications(Context context)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (NOTIFICATION_TYPE type : NOTIFICATION_TYPE.values())
        {
            int timestamp = sanitizeMessageIdForNotification(type, type.ordinal(), prefs);
            timestamp = sanitizeMessageIdForNotification(type, timestamp, prefs);
            notificationManager.cancel(timestamp);
            // Resets the counter even when no notification with that id was showing.
            resetNotificationCountForType(type, prefs);
        } // for
    }

    @Override
    public void clearAllNotifications(Context context)
    {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted, including ones not tied to a
        // NOTIFICATION_TYPE, but leaves the per-type counters in preferences as they are.
        notificationManager.cancelAll();
    }

    @Override
    public void clearNotification(Context context, int[] ids)
    {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // An empty array cancels nothing, and a null array throws before any notification is
        // cancelled.
        for (int id : ids)
        {
            notificationManager.cancel(id);
        } // for
    }

    /**
     * Picks the activity a notification tap opens from the type. cmd starts as null, so each
     * branch takes msgedata. RETWEET, TWEET, MENTION and any type without its own case cast the
     * entity to Tweet, and DM casts it to DirectMessage, so a mismatched entity throws
     * ClassCastException. Returns null only for a type that matches no label.
     */
    @Override
    /**
     * Returns an intent for the specified notification type
     */
    public PendingIntent getIntentforType(Context context, NOTIFICATION_TYPE type, CommunicationEntity msgedata, boolean isPreference)
    {
        Intent notificationIntent = null;
        PendingIntent pendingIntent = null;
        int accountId;
        CommunicationEntity cmd = null;
        Tweet tweet;

        switch (type)
        {
            case FAVORITE:
                // if it's a like we can just open the tweet item
                cmd = (cmd == null) ? msgedata : cmd;
                // The data URI carries the current elapsedRealtime, so each intent differs under
                // Intent.filterEquals. Without it, PendingIntents built with request code 0 for
                // the same activity would match an existing one and reuse its extras.
                notificationIntent = new Intent(context, SingleTweetActivity.class).putExtra("EXTRA_STATUS_ID", cmd.id)
                        .putExtra("EXTRA_TWEET", cmd).putExtra("TabName", "TAB_FAVORITES").setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()));
                pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
                break;
            case RETWEET:
                // if it's a Retweet we'll want to see the original
                cmd = (cmd == null) ? msgedata : cmd;
                // The recipient extra is the tweet's in_reply_to_user_id, and the tab hint is
                // mentions, not favorites.
                notificationIntent = new Intent(context, SingleTweetActivity.class).putExtra("EXTRA_STATUS_ID", cmd.id)
                        .putExtra("EXTRA_TWEET", cmd).putExtra("EXTRA_RECIPIENT_USER_ID", ((Tweet) cmd).in_reply_to_user_id)
                        .putExtra("TabName", "TAB_MENTIONS").setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()));
                pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
                break;
            // TWEET shares its body with default, so any type not listed falls through here and is
            // treated as a Tweet. MENTION, DM and FOLLOW still reach their own labels below.
            case TWEET:
            default:
                cmd = (cmd == null) ? msgedata : cmd;
                tweet = (Tweet) cmd;
                accountId = tweet.account_id;
                // isPreference decides the target: true opens the single tweet with its account
                // and id, false opens the client's timeline tab, reusing an existing top instance
                // through CLEAR_TOP and SINGLE_TOP.
                if (isPreference)
                {
                    notificationIntent = new Intent(context, SingleTweetActivity.class)
                            .putExtra("EXTRA_TWEET", tweet).putExtra("galvibex.timestamp", System.currentTimeMillis())
                            .putExtra("galvibex.account_user_id", accountId).putExtra("tweet_id", tweet.id)
                            .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()));
                    pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);
                }
                else
                {
                    notificationIntent = new Intent(context, GalvibexClient.class)
                            .putExtra("TabName", "TAB_TIMELINE").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .putExtra("galvibex.timestamp", System.currentTimeMillis()).putExtra("galvibex.account_user_id", accountId)
                            .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()));
                    pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);
                }

                break;
            case MENTION:
                cmd = (cmd == null) ? msgedata : cmd;
                tweet = (Tweet) cmd;
                accountId = tweet.account_id;
                if (isPreference)
                {
                    notificationIntent = new Intent(context, SingleTweetActivity.class).putExtra("EXTRA_TWEET", tweet)
                            .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()));
                    // FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take this
                    // intent's extras instead of keeping its old ones.
                    pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                }
                else
                {
                    notificationIntent = new Intent(context, GalvibexClient.class)
                            .putExtra("TabName", "TAB_MENTIONS").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()));
                    pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);
                }

                break;
            case DM:
                // if it's a DM just open the message
                cmd = (cmd == null) ? msgedata : cmd;
                // The sender id is passed both as the sender and as the reply recipient, and
                // notification_id is fixed at 0x01 here rather than taken from the caller.
                notificationIntent = new Intent(context, SingleDirectMessageActivity.class).putExtra("EXTRA_MESSAGE_ID", ((DirectMessage) cmd).getId())
                        .putExtra("echofon.sender_id", ((DirectMessage) cmd).sender_id)
                        .putExtra("EXTRA_ACTION_SCREENNAME", ((DirectMessage) cmd).getDisplayUserScreenName())
                        .putExtra("EXTRA_ACTION_RECIPIENT_ID", ((DirectMessage) cmd).sender_id).putExtra("notification_id", 0x01)
                        .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()));
                pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
                break;
            case FOLLOW:
                // if it's a Follow open the user profile
                cmd = (cmd == null) ? msgedata : cmd;
                // Opens the client with the profile action. The user_id extra holds the screen
                // name, not a numeric id.
                notificationIntent = new Intent(context, GalvibexClient.class).setAction("profile").putExtra("open_from_notification", "profile")
                        .putExtra("user_id", cmd.getUser_screenname()).setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()));
                pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);
                break;
        } //
        // Null only when the type matched no case.
        return pendingIntent;
    }

    /**
     * Builds and shows the notification for the given entity and type.
     */
    @Override
    public void notify(int notificationId, CommunicationEntity msgedata, NOTIFICATION_TYPE type, int numNotifications, UberSocialApplication context)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // needDarkIcon is true below API 20 (KITKAT_WATCH), where the dark action icons are
        // chosen. Otherwise the light ones are used.
        int iReply = needDarkIcon() ? R.drawable.ic_reply_dark : R.drawable.ic_reply_light;
        int iRetweet = needDarkIcon() ? R.drawable.ic_retweet_dark : R.drawable.ic_retweet_light;
        int iLike = needDarkIcon() ? R.drawable.ic_likes_dark : R.drawable.ic_likes_light;

        // The reply pre-fill is "@" plus the author's screen name, a space, then whatever reply
        // usernames Tweet.getReplyUsernames finds in the text. For author ann that gives "@ann "
        // followed by those names.
        final String replyToScreenname = "@" + msgedata.getUser_screenname();
        String replyToIds = Tweet.getReplyUsernames(msgedata.getText());
        String replyTextPreFill = replyToScreenname + " " + replyToIds;
        PendingIntent clickIntent = null;
        PendingIntent retweetIntent = null;
        PendingIntent favoriteIntent = null;
        Context appContext = context.getApplicationContext();

        int actionTextResId = 0;

        switch (type)
        {
            case MENTION:
            case TWEET:
                // For tweets and mentions, three PendingIntents are built. The reply one opens
                // SendTweet pre-filled, in a fresh task. Retweet and like are broadcasts to
                // ServiceActionReceiver carrying the tweet id and this notification id. Each has a
                // unique data URI and uses FLAG_UPDATE_CURRENT.
                actionTextResId = (type == NOTIFICATION_TYPE.TWEET) ? R.string.notification_unread_tweets : R.string.notification_unread_mentions;
                // Click Intent
                clickIntent = PendingIntent.getActivity(appContext,
                        0,
                        new Intent(appContext, SendTweet.class).putExtra("EXTRA_REPLY_STATUS_ID", msgedata.getId())
                                .putExtra(Intent.EXTRA_TEXT, replyTextPreFill != null ? replyTextPreFill : "").putExtra("notification_id", notificationId)
                                .putExtra("TabName", "TAB_MENTIONS").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())), PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                // Retweet Intent
                retweetIntent = PendingIntent.getBroadcast(appContext,
                        0,
                        new Intent(appContext, com.galvibex.broadcast.ServiceActionReceiver.class)
                                .setAction("ubersocial.broadcast.service.Retweet").putExtra("tweet_id", msgedata.getId())
                                .putExtra("notification_id", notificationId).putExtra("TabName", "TAB_MENTIONS")
                                .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())), PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                // Like (Favorite) Intent
                favoriteIntent = PendingIntent.getBroadcast(appContext,
                        0,
                        new Intent(appContext, com.galvibex.broadcast.ServiceActionReceiver.class)
                                .setAction("ubersocial.broadcast.service.Favourites").putExtra("tweet_id", msgedata.getId())
                                .putExtra("notification_id", notificationId)
                                .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())), PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            case DM:
                actionTextResId = R.string.notification_unread_dms;
                // DMs get only a reply intent, which opens the conversation with the sender's
                // screen name and sender id.
                clickIntent = PendingIntent.getActivity(appContext,
                        0,
                        new Intent(appContext, SingleDirectMessageActivity.class).putExtra("EXTRA_ACTION_SCREENNAME", msgedata.getUser_screenname())
                                .putExtra("EXTRA_ACTION_RECIPIENT_ID", msgedata.getSender_id())
                                .putExtra("notification_id", notificationId).putExtra("TabName", "TAB_DIRECT_MESSAGES")
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())),
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            case RETWEET:
                // Retweet, like and follow only choose the action string here. They get no action
                // PendingIntents, so no buttons are added for them later.
                actionTextResId = R.string.notification_retweet;
                break;
            case FAVORITE:
                actionTextResId = R.string.notification_like;
                break;
            case FOLLOW:
                actionTextResId = R.string.notification_follow;
                break;
            default:
        } //

        // create the notification
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(appContext);

        // begin creating the content text
        String contentTitle = CrashAvoidanceHelper.getString(appContext, R.string.app_name);
        // The displayed name is the real name when that preference is on, otherwise "@" plus the
        // screen name. It is used in the text and, for follows, in the rewritten message.
        String username = context.getPrefs().isEnableRealNames() ? msgedata.getUser_name() : ("@" + msgedata.getUser_screenname());

        // Likes and retweets change the content title, follows change the text
        switch (type)
        {
            case FAVORITE:
            case RETWEET:
                // Likes and retweets replace the app-name title with the retweeted user's name or
                // "@screenname" plus the action string. This casts the entity to Tweet.
                contentTitle = (context.getPrefs().isEnableRealNames() ? ((Tweet) msgedata).retweeted_username : "@" + ((Tweet) msgedata).retweeted_screenname)
                        + " " + CrashAvoidanceHelper.getString(appContext, actionTextResId);
                break;
            case FOLLOW:
                // Follows overwrite the text of the passed-in entity with "name + action", so the
                // caller's object is changed. The ticker and the content text below then show this
                // new text.
                msgedata.setText(new StringUrlSpan(username + " " + CrashAvoidanceHelper.getString(appContext, actionTextResId), ""));
                break;
            default:
                // Other types keep the app name and append the count. For example,
                // numNotifications 3 gives "<app name> 3 <unread string><suffix string>". A count
                // of zero or below omits the number.
                if (numNotifications > 0)
                {
                    contentTitle += " " + numNotifications + " " + CrashAvoidanceHelper.getString(appContext, actionTextResId)
                            + CrashAvoidanceHelper.getString(appContext, R.string.notification_unread_s);
                }
                else
                {
                    contentTitle += " " + CrashAvoidanceHelper.getString(appContext, actionTextResId);
                }
                break;
        }

        // The body is "name: text", except for follows, whose text already starts with the name.
        String name = username + ": " + msgedata.getText();
        if (type == NOTIFICATION_TYPE.FOLLOW)
        {
            name = msgedata.getText();
        }

        // build the notifications
        mBuilder.setContentIntent(getIntentforType(context, type, msgedata, context.getPrefs().isEnableFullNotification()));
        // The content intent set just above comes from getIntentforType with the full-notification
        // preference as isPreference. With it on, a tap on a tweet or mention opens the single
        // tweet; with it off, it opens the timeline or mentions tab.
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.appicon_ut));
        mBuilder.setSmallIcon(R.drawable.ic_stat_notify);
        mBuilder.setContentTitle(contentTitle);
        mBuilder.setTicker(msgedata.getText());
        mBuilder.setContentText(name);
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // The badge count is the raw numNotifications, including zero.
        mBuilder.setNumber(numNotifications);
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(name);
        bigStyle.setBigContentTitle(contentTitle);
        mBuilder.setStyle(bigStyle);
        mBuilder.setAutoCancel(true);

        if (context.getPrefs().isEnableVibrate())
        {
            // The pattern starts at once, vibrates 1000 ms, pauses 500 ms, then vibrates another
            // 1000 ms.
            mBuilder.setVibrate(new long[]{0, 1000, 500, 1000});
        }

        // add reply, retweet and like actions for tweets and mentions
        if (type == NOTIFICATION_TYPE.TWEET || type == NOTIFICATION_TYPE.MENTION)
        {
            // Each action uses its prebuilt PendingIntent and falls back to the tap intent from
            // getIntentforType with isPreference true if that one is null.
            mBuilder.addAction(iReply,
                    CrashAvoidanceHelper.getString(appContext, R.string.menu_reply),
                    clickIntent != null ? clickIntent : getIntentforType(context, type, msgedata, true));
            mBuilder.addAction(iRetweet,
                    CrashAvoidanceHelper.getString(appContext, R.string.menu_retweet),
                    retweetIntent == null ? getIntentforType(context, type, msgedata, true) : retweetIntent);
            mBuilder.addAction(iLike,
                    CrashAvoidanceHelper.getString(appContext, R.string.menu_like),
                    favoriteIntent == null ? getIntentforType(context, type, msgedata, true) : favoriteIntent);
        }
        // add the reply action for DMs
        if (type == NOTIFICATION_TYPE.DM)
        {
            // DMs get a single reply action.
            mBuilder.addAction(iReply,
                    CrashAvoidanceHelper.getString(appContext, R.string.menu_reply),
                    clickIntent == null ? getIntentforType(context, type, msgedata, true) : clickIntent);
        }

        if (context.getPrefs().isEnableRingtone())
        {
            Uri soundU;
            // A stored ringtone string is parsed as a URI. If none is stored, the first entry in
            // the device's notification ringtone list is used.
            if (context.getPrefs().getRingtone() != null)
            {
                soundU = Uri.parse(context.getPrefs().getRingtone());
            }
            else
            {
                RingtoneManager ringtoneManager = new RingtoneManager(context);
                ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
                soundU = ringtoneManager.getRingtoneUri(0);
            }
            mBuilder.setSound(soundU);
        }

        final Notification notification = mBuilder.build();
        // Plain assignment replaces every flag the builder set, leaving auto-cancel alone. Lights
        // are then OR-ed in below.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        if (context.getPrefs().isEnableLight())
        {
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.ledARGB = 0xFF00FFFF;
            // With these timings the LED repeats every 2800 ms: on for 50 ms, then off for 2750
            // ms.
            notification.ledOnMS = 50; // blink on 50ms
            notification.ledOffMS = 2750; // off 2750ms
        }

        if (context.getPrefs().isEnableVibrate())
        {
            // Clears the default-vibration bit so the system default does not replace the custom
            // pattern set on the builder.
            notification.defaults &= ~Notification.DEFAULT_VIBRATE;
        }

        // Posting with an id already in use replaces that notification instead of adding a new
        // one.
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Returns the type's ordinal when full notifications are enabled, otherwise the lower 32 bits of the given id.
     */
    @Override
    public int sanitizeMessageIdForNotification(NOTIFICATION_TYPE type, long timestamp, SharedPreferences notificationPrefs)
    {
        // With full notifications on, every entity of one type maps to the same id, the type's
        // ordinal, so a new one replaces the last of that type.
        if (UberSocialApplication.getApp().getPrefs().isEnableFullNotification())
        {
            timestamp = type.ordinal();
        }
        else
        {
            // Subtracting the value with its low 32 bits cleared keeps only those bits, giving a
            // value from 0 to 2^32-1, even for negative input. For example, 0x100000005 becomes 5,
            // and 0x80000000 becomes 2147483648, which the int cast below wraps to -2147483648.
            timestamp = timestamp - ((timestamp >> 32) << 32);
        }

        return (int) timestamp;
    }

    /*
      * Clears the notification with the given id and resets the counter for its type
      */
    @Override
    public void clearNotification(NOTIFICATION_TYPE type, int messageId, Context context)
    {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Only this one id is cancelled, but the whole type's counter is reset.
        notificationManager.cancel(messageId);
        resetNotificationCountForType(type, prefs);
    }

    /**
     * Resets the notification counter for the given type to zero
     */
    private static void resetNotificationCountForType(NOTIFICATION_TYPE type, SharedPreferences prefs)
    {
        final SharedPreferences.Editor editor = prefs.edit();
        // The key is the prefix plus the ordinal, for example
        // "current_notification_count_for_type2" for ordinal 2, so reordering the enum would point
        // the counters at different keys.
        editor.putInt("current_notification_count_for_type" + type.ordinal(), 0);
        // commit writes synchronously on the calling thread and returns only after the write has
        // finished.
        editor.commit();
    }

    @Override
    public boolean needDarkIcon() {
        // True on API levels below 20. notify uses this to choose between the dark and light
        // action icons.
        return android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH;
    }
}
