/*
 * Retweets the tweet named by the intent in the background. onHandleWork clears the retweet
 * notification, then either opens AccountDialogActivity when several accounts exist and none was
 * named, or retweets as the named account. After a successful retweet it fetches that account's
 * user to mark the tweet as retweeted locally. Outcomes are reported by toasts posted through the
 * handler made in onCreate. Unlike ReplyService, it passes the account straight to the API call
 * rather than swapping the shared active account.
 */
package com.galvibex.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.SafeJobIntentService;

import com.galvibex.R;
import com.galvibex.activity.AccountDialogActivity;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.helper.NotificationHelper;
import com.galvibex.model.twitter.User;
import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;

/**
 * This service retweets a tweet
 */

public class RetweetService extends SafeJobIntentService {

    public static final String EXTRA_TWEET_ID = "tweet_id";
    public static final String EXTRA_ACCOUNT_ID = "account_id";

    private static final String TAG = "RetweetService";
    /**
     * Must differ from the other services' job ids; ReplyService uses 102.
     */
    private static final int JOB_ID = 105;

    /**
     * Created on the main thread in onCreate so background work can post toasts to it.
     */
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
    }

    @Override
    protected void onHandleWork(@NonNull final Intent i) {
        if (i.hasExtra("notification_id")) {
            NotificationHelper.clearNotification(NotificationHelper.NOTIFICATION_TYPE.RETWEET, i.getIntExtra("notification_id", 0), this);
        }
        // Stays -1 when missing. The retweet branch then does nothing, but the dialog branch still
        // opens.
        long tweetId = i.getLongExtra(EXTRA_TWEET_ID, -1);

        // If there is more than 1 account and we didn't specify that we want to retweet to an specific account
        if (i.hasExtra(EXTRA_ACCOUNT_ID) == false && TwitterApiPlus.getInstance().getAccounts().size() > 1) {
            // Open the dialog asking for the account to retweet
            Intent dialogIntent = new Intent(this, AccountDialogActivity.class);
            dialogIntent.putExtra("action_for_dialog", AccountDialogActivity.MODE.RETWEET.ordinal());
            dialogIntent.putExtra("EXTRA_TWEET", TwitterApiPlus.getInstance().getTweet(tweetId));
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplication().startActivity(dialogIntent);
        } else {
            // Defaults to 1 rather than a sentinel. With a single account and no id extra, the
            // lookup asks for account 1.
            int accountId = i.getIntExtra(EXTRA_ACCOUNT_ID, 1);
            if (tweetId > 0) {
                try {
                    TwitterApiPlus.getInstance().getTwitterApi().sendReTweet(TwitterApiPlus.getInstance().getAccountsByAccountId(accountId), tweetId);
                    // Fetches the account user's profile by username so markAsRetweeted can record
                    // who retweeted.
                    User user = TwitterApiPlus.getInstance().getTwitterApi().show(TwitterApiPlus.getInstance().getAccountsByAccountId(accountId).getUsername());
                    // Local marking happens only after both network calls succeed. If show throws,
                    // the retweet has already been sent but is not marked, and an error toast
                    // appears.
                    TwitterApiPlus.getInstance().markAsRetweeted(tweetId, user);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplication(), getString(R.string.info_retweet_sent), Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (TwitterException e) {
                    UCLogger.e(TAG, "", e);
                    int titleId;
                    // Reason 8 maps to the already-sent alert, 17 to the deleted-tweet alert, 10
                    // to the protected-tweet dialog string, and anything else to connection
                    // failed.
                    switch (e.getReason()) {
                        case 8:
                            titleId = R.string.alert_retweet_already_sent;
                            break;
                        case 17:
                            titleId = R.string.alert_retweet_deleted_tweet;
                            break;
                        case 10:
                            titleId = R.string.dialog_cant_retweet_protected_tweets;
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
                    // Catches non-TwitterException failures and shows the generic
                    // connection-failure sentence.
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
    }

    /**
     * Queues the intent under JOB_ID for onHandleWork.
     */
    public static void enqueue(Context context, Intent work) {
        JobIntentService.enqueueWork(context, RetweetService.class, JOB_ID, work);
    }
}
