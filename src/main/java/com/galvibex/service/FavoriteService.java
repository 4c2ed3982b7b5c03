/*
 * Likes a tweet as queued background work. enqueue hands the intent to the job queue under JOB_ID.
 * onHandleWork clears the mention notification named in the intent, then either likes the tweet
 * or, when no account is given and several exist, opens AccountDialogActivity so the user picks
 * one. Results are shown as Toasts posted to the handler that onCreate makes, so onCreate has to
 * run before any work is handled.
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
import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;

public class FavoriteService extends SafeJobIntentService {

    private static final String TAG = "FavoriteService";
    private static final int JOB_ID = 104;
    public static final String EXTRA_TWEET_ID = "tweet_id";
    private static final int FOR_DEFAULT_ACCOUNT = -12345;
    public static final String EXTRA_ACCOUNT_ID = "account_id";
    /**
     * Bound to the thread that runs onCreate; onHandleWork runs on a worker thread and posts its
     * Toasts here.
     */
    private Handler handler;

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        if(intent.hasExtra("notification_id")) {
            NotificationHelper.clearNotification(NotificationHelper.NOTIFICATION_TYPE.MENTION,intent.getIntExtra("notification_id",0),FavoriteService.this);
        }
        // A missing extra gives -1, which the id > 0 check below turns into doing nothing.
        long id = intent.getLongExtra(EXTRA_TWEET_ID, -1);
        // Only whether the account extra exists is checked here; with one account or fewer the
        // like goes ahead directly.
        if (!intent.hasExtra(EXTRA_ACCOUNT_ID) && TwitterApiPlus.getInstance().getAccounts().size() > 1) {
            Intent dialogIntent = new Intent(this, AccountDialogActivity.class);
            dialogIntent.putExtra("action_for_dialog", AccountDialogActivity.MODE.FAVORITE.
                    ordinal());
            dialogIntent.putExtra("EXTRA_TWEET", TwitterApiPlus.getInstance().
                    getTweet(id));
            // Needed to start an activity from outside an activity context.
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplication().startActivity(dialogIntent);
            return;
        }
            if (id > 0) {
                try {
                    TwitterApiPlus.getInstance().createFavorite(id);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FavoriteService.this.getApplication(), getString(R.string
                                    .info_added_to_likes), Toast.LENGTH_LONG).show();
                        }
                    });

                } catch (TwitterException e) {
                    UCLogger.e(TAG, "", e);

                    // reason 17: the tweet no longer exists
                    final int messageId;
                    if (e.getReason() == 17) {
                        messageId = R.string.alert_like_deleted_tweet;
                    } else {
                        // Any other Twitter error is shown as a connection failure.
                        messageId = R.string.alert_connection_failed;
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FavoriteService.this.getApplication(), getString
                                    (messageId), Toast.LENGTH_LONG).show();
                        }
                    });

                } catch (Exception e) {
                    UCLogger.e(TAG, "", e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FavoriteService.this.getApplication(), getString(R.string
                                    .alert_connection_failed_sentence), Toast.LENGTH_LONG).show();
                        }
                    });
                }

            }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
    }

    /**
     * Every call uses the same JOB_ID, so like requests go into this one service's work queue.
     */
    public static void enqueue(Context context, Intent work) {
        JobIntentService.enqueueWork(context, FavoriteService.class, JOB_ID, work);
    }
}
