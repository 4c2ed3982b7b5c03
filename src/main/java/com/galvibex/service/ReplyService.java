/*
 * Runs queued reply jobs in the background. onHandleWork clears the notification the job came from
 * and takes the reply text from inline notification input or an explicit text extra. It then opens
 * AccountDialogActivity when several accounts exist and none was named; otherwise it dispatches to
 * replyTweet or replyDM by action. Both reply paths swap the shared API's active account for the
 * requested one and restore it in a finally block. Failures become toasts posted through the
 * handler made in onCreate, because onHandleWork runs on a JobIntentService worker thread.
 */
package com.galvibex.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.RemoteInput;
import androidx.core.app.SafeJobIntentService;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.activity.AccountDialogActivity;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.helper.NotificationHelper;
import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.net.NetworkManager;
import com.galvibex.net.api.AnalyticsHelper;
import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;

import java.io.IOException;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * This service sends a text either as a tweet or a direct message
 */
public class ReplyService extends SafeJobIntentService {

    public static final String EXTRA_ACCOUNT_ID = "account_id";
    public static final String EXTRA_TEXT = "extra_text";
    /**
     * The key string differs from the constant's name, so senders must use the constant rather
     * than a literal built from the name.
     */
    public static final String EXTRA_TWEET_ID = "EXTRA_REPLY_STATUS_ID";
    /**
     * Chooses the reply path in onHandleWork; only the two action values below lead to a send.
     */
    public static final String EXTRA_ACTION = "extra_action";
    public static final String EXTRA_ACTION_REPLY_DM = "reply_dm";
    public static final String EXTRA_ACTION_REPLY_TWEET = "reply_tweet";

    private static final String TAG = "ReplyService";
    /**
     * Identifies this service's JobIntentService queue and must stay distinct from other services'
     * ids; RetweetService uses 105.
     */
    private static final int JOB_ID = 102;

    /**
     * Bound to the main thread by onCreate, so Runnables posted from background work can show
     * toasts there.
     */
    private Handler handler;
    /**
     * Substituted when no account id is given; being below zero it fails the accountId > -1
     * checks, so the reply goes out from whichever account the API currently holds.
     */
    private static final int FOR_DEFAULT_ACCOUNT = -12345;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
    }

    private void handleSendDMErrors(Exception e, final String userIdToMessage) {
        if (e instanceof TwitterException) {
            if (NetworkManager.getInstance().isNetworkAvailable()) {
                switch (((TwitterException) e).getReason()) {
                    case 14:
                        try {
                            final String text = getString(R.string.dm_message_cantsend1) + " " + userIdToMessage + " " + getString(R.string.dm_message_cantsend2);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplication(), text, Toast.LENGTH_LONG);
                                }
                            });
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        break;
                }
            }
        }
    }

    /**
     * Sends text as a direct message to the recipient in the intent, stores it locally and records
     * analytics; it does nothing when the recipient extra is missing or empty.
     */
    private void replyDM(Intent i, String text, int accountId) {

        // The id must parse as a long at Long.valueOf, otherwise the send ends in one of the error
        // toasts below.
        String userIdToMessage = i.getStringExtra("EXTRA_ACTION_RECIPIENT_ID");
        if (userIdToMessage != null && userIdToMessage.length() > 0) {
            try {
                TwitterAccount oldAccount = null;
                // Saves the active account before swapping so the finally block can put it back;
                // with FOR_DEFAULT_ACCOUNT no swap happens and oldAccount stays null.
                if (accountId > -1) {// if the job included an accountID to send to, get the old one
                    oldAccount = TwitterApiPlus.getInstance().getTwitterApi().getAccount();
                    TwitterApiPlus.getInstance().getTwitterApi().setAccount(
                            TwitterApiPlus.getInstance().getAccountsByAccountId(accountId));
                }
                try {
                    TwitterApiPlus twitterApi = TwitterApiPlus.getInstance();
                    DirectMessage dm = twitterApi.getTwitterApi().sendNewDirectMessage(TwitterApiPlus.getInstance().getAccount(), Long.valueOf(userIdToMessage), text);
                    // Tags the stored message with the sending user's id so it is filed under that
                    // account.
                    dm.account_user_id = twitterApi.getAccount().getUser_id();
                    twitterApi.insertMessage(dm, 1);
                    AnalyticsHelper.trackEvent("directmessage", "send");
                    AnalyticsHelper.getInstance().trackDMSent("replyService");
                    twitterApi.parseAndInsertHashTags(text);
                } catch (Exception e) {
                    e.printStackTrace();
                    String message = e.getMessage();
                    // Aborted or shut-down connections and unverified SSL peers end silently with
                    // no toast. Every other failure is rewrapped as TwitterException so the catch
                    // below can map its reason to a message.
                    if (message.contains("Request aborted") || message.contains("Connection already shutdown") || e instanceof SSLPeerUnverifiedException) {
                        return;
                    } else {
                        throw new TwitterException(e);
                    }
                } finally {
                    // Runs after success, the silent return and the rethrow alike, so the shared
                    // API does not keep the borrowed account.
                    if (oldAccount != null) {
                        TwitterApiPlus.getInstance().getTwitterApi().setAccount(oldAccount);
                    }
                }
            } catch (TwitterException e) {
                UCLogger.e(TAG, "", e);
                final int reasonId;
                // Reason 14 builds a sentence around the recipient id, 18 uses the deleted-tweet
                // string, and any other reason uses the connection-failed string.
                switch (e.getReason()) {
                    case 14:
                        reasonId = R.string.dm_message_cantsend1;
                        // Example: recipient "42" gives the first string, a space, 42, a space,
                        // then the second string. The text parameter is reused to hold it.
                        text = getString(reasonId) + " " + userIdToMessage + " " + getString(R.string.dm_message_cantsend2);
                        break;
                    case 18:
                        reasonId = R.string.alert_reply_deleted_tweet;
                        text = getString(reasonId);
                        break;
                    default:
                        reasonId = R.string.alert_connection_failed;
                        text = getString(reasonId);
                        break;
                }
                try {
                    // The anonymous Runnable can only capture effectively final locals, and text
                    // was reassigned above.
                    final String textToShow = text;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplication(), textToShow, Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (Exception e) {
                // Catches failures outside the inner try, such as the account lookup and swap, and
                // shows the generic failure sentence.
                UCLogger.e(TAG, "", e);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplication(), getString(R.string.alert_connection_failed_sentence), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    private void replyTweet(Intent i, String text, int accountId) {
        String addToTheBegginingOfMessage = i.getStringExtra(Intent.EXTRA_TEXT);
        if (addToTheBegginingOfMessage == null) {
            addToTheBegginingOfMessage = "";
        }

        long sourceTweetId = i.getLongExtra(EXTRA_TWEET_ID, -1);
        if (sourceTweetId > 0) {
            try {
                TwitterAccount account = null;
                // Same save-and-swap as replyDM: FOR_DEFAULT_ACCOUNT leaves account null and skips
                // both the swap and the restore.
                if (accountId > -1) {
                    account = TwitterApiPlus.getInstance().getTwitterApi().getAccount();
                    TwitterApiPlus.getInstance().getTwitterApi().setAccount(TwitterApiPlus.getInstance().getAccountsByAccountId(accountId));
                }

                try {
                    sendTweetOrReply(sourceTweetId, addToTheBegginingOfMessage + " " + text, TwitterApiPlus.getInstance().getAccount(), null);
                } catch (IOException e) {
                    e.printStackTrace();
                    String message = e.getMessage();

                    if (message.contains("Request aborted") || message.contains("Connection already shutdown") || e instanceof SSLPeerUnverifiedException) {
                        return;
                    } else {
                        throw new TwitterException(e);
                    }
                } finally {
                    if (account != null) {
                        // Set the old account
                        TwitterApiPlus.getInstance().getTwitterApi().setAccount(account);
                    }
                }
            } catch (TwitterException e) {
                UCLogger.e(TAG, "", e);
                int titleId;
                // Reason 20 maps to the shorten-text title, 18 to the deleted-tweet alert, and
                // anything else to the connection-failed alert.
                switch (e.getReason()) {
                    case 20:
                        titleId = R.string.twitlonger_shorten_text_title;
                        break;
                    case 18:
                        titleId = R.string.alert_reply_deleted_tweet;
                        break;
                    default:
                        titleId = R.string.alert_connection_failed;
                        break;
                }
                // Final copy for capture by the Runnable below.
                final int iTitleId = titleId;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplication(), getString(iTitleId), Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                UCLogger.e(TAG, "", e);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplication(), getString(R.string.alert_connection_failed_sentence), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Sends through the application's cached API. A negative reply id sends nothing and returns
     * null, but replyTweet only passes positive ids, so there the reply branch runs.
     */
    private Tweet sendTweetOrReply(long inReplyToStatusId, String tweetText, TwitterAccount activeAccount, String attachmentPath) throws Exception {
        Tweet tweet;
        if (inReplyToStatusId > -1) { // In reply to another tweet

            tweet = UberSocialApplication.getApp().getCachedApi().getTwitterApi().sendReply(activeAccount, tweetText, inReplyToStatusId, false, 0.0d, 0.0d, 0l, attachmentPath, null);
        } else {
            tweet = null;
        }
        return tweet;
    }


    @Override
    protected void onHandleWork(@NonNull Intent i) {
        String action = i.getStringExtra(EXTRA_ACTION);
        // Clears the originating notification first, choosing the mention or DM type by action;
        // other actions leave it in place.
        if (i.hasExtra("notification_id")) {
            switch (action) {
                case EXTRA_ACTION_REPLY_TWEET:
                    NotificationHelper.clearNotification(NotificationHelper.NOTIFICATION_TYPE.MENTION, i.getIntExtra("notification_id", 0), this);
                    break;
                case EXTRA_ACTION_REPLY_DM:
                    NotificationHelper.clearNotification(NotificationHelper.NOTIFICATION_TYPE.DM, i.getIntExtra("notification_id", 0), this);
                    break;
            }
        }

        String text = "";
        // Text typed into the notification arrives in the RemoteInput bundle under
        // TWEET_KEY_REPLY; without it, text stays empty.
        Bundle remoteInput = RemoteInput.getResultsFromIntent(i);
        if (remoteInput != null) {
            CharSequence replyText = remoteInput.getCharSequence("TWEET_KEY_REPLY");
            if (replyText != null) {
                text = replyText.toString();
            }
        }

        long statusId = i.getLongExtra(EXTRA_TWEET_ID, -1);
        int accountId = i.getIntExtra(EXTRA_ACCOUNT_ID, -1);
        // A missing account id becomes FOR_DEFAULT_ACCOUNT, so the reply paths use the current
        // account instead of looking one up.
        if (accountId == -1) {
            accountId = FOR_DEFAULT_ACCOUNT;
        }

        // A non-empty EXTRA_TEXT wins over the RemoteInput text, and an empty one is ignored.
        String textSent = i.getStringExtra(EXTRA_TEXT);
        if (textSent != null && textSent.length() > 0) {
            text = textSent;
        }

        // If there is more than 1 account and we didn't specify that we want to send the tweet to an specific account
        if (i.hasExtra(EXTRA_ACCOUNT_ID) == false && TwitterApiPlus.getInstance().getAccounts().size() > 1) {
            String userIdToMessage = i.getStringExtra("EXTRA_ACTION_RECIPIENT_ID");

            // Open the dialog asking for the account to send the tweet
            Intent dialogIntent = new Intent(this, AccountDialogActivity.class);
            dialogIntent.putExtra(EXTRA_ACTION, action);
            // Sent as the enum ordinal, so the receiver must decode it with the same MODE
            // ordering.
            dialogIntent.putExtra("action_for_dialog", AccountDialogActivity.MODE.REPLY.ordinal());
            dialogIntent.putExtra("EXTRA_TWEET", TwitterApiPlus.getInstance().getTweet(statusId));
            if (userIdToMessage != null) {
                dialogIntent.putExtra("EXTRA_ACTION_RECIPIENT_ID", userIdToMessage);
            }
            // Forwards the already resolved text so the user's typed reply reaches the dialog.
            dialogIntent.putExtra(EXTRA_TEXT, text);
            // Needed because the activity is started from a service context that has no task of
            // its own.
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplication().startActivity(dialogIntent);
        } else {
            // Reached with one account or an explicit account id; other actions do nothing.
            switch (action) {
                case EXTRA_ACTION_REPLY_TWEET:
                    replyTweet(i, text, accountId);
                    break;
                case EXTRA_ACTION_REPLY_DM:
                    replyDM(i, text, accountId);
                    break;
            }
        }
    }

    /**
     * Queues the intent under JOB_ID; onHandleWork later reads the extras defined above from it.
     */
    public static void enqueue(Context context, Intent work) {
        JobIntentService.enqueueWork(context, ReplyService.class, JOB_ID, work);
    }
}
