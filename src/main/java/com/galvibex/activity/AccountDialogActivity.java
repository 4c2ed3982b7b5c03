/*
 * Shows an account picker as a dialog and, once an account is chosen, replies to, retweets or
 * favorites the tweet passed in the launching intent using that account. onCreate reads the mode
 * ordinal, tweet, text and recipient extras into fields, and finishes at once when the mode or a
 * needed tweet is missing. The anonymous AccountDialog's selection callback then reads those
 * fields to pick the action, so they must all be set before the dialog is shown. Cancelling the
 * dialog or finishing an action closes the activity.
 */
package com.galvibex.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.galvibex.UberSocialApplication;
import com.galvibex.dialog.AccountDialog;
import com.galvibex.helper.ActivityHelper;
import com.galvibex.helper.CrashAvoidanceHelper;
import com.galvibex.helper.NotificationHelper;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.net.legacytasks.base.UIInteractionListener;
import com.galvibex.service.FavoriteService;
import com.galvibex.service.RetweetService;
import com.solronex.helper.UCLogger;

public class AccountDialogActivity extends Activity {

    private static final String TAG = "AccountDialogActivity";

    /**
     * The extra holds MODE.ordinal(), so the order of the enum constants is part of the contract
     * with senders; reordering them changes what a sent int means.
     */
    public static final String EXTRA_MODE_ORDINAL = "action_for_dialog";

    public enum MODE {
        REPLY, RETWEET, FAVORITE, UNKNOWN
    }
    ;

    /**
     * Stays UNKNOWN when the extra is absent or the intent is null, which the check in onCreate
     * treats as a reason to finish.
     */
    private MODE currentMODE = MODE.UNKNOWN;
    private String extraText;
    private Tweet tweet;
    private String recipientId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must run before any content is added to the window, which the dialog's show() does
        // later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intentAttachedToAction = this.getIntent();

        if (null != intentAttachedToAction) {
            if (intentAttachedToAction.hasExtra(EXTRA_MODE_ORDINAL)) {
                currentMODE = MODE.values()[intentAttachedToAction.getIntExtra(EXTRA_MODE_ORDINAL, MODE.UNKNOWN.ordinal())];
            }

            tweet = (Tweet) intentAttachedToAction.getExtras().get("EXTRA_TWEET");

            if (intentAttachedToAction.hasExtra("notification_id")) {
                // Clears the REPLY notification that launched this screen; the id falls back to 0
                // when the extra is not an int.
                NotificationHelper.clearNotification(NotificationHelper.NOTIFICATION_TYPE.REPLY, intentAttachedToAction.getIntExtra("notification_id", 0), this);
            }

        }

        // This check also covers a null intent, because currentMODE then stays UNKNOWN, so the
        // intent reads below never see null.
        if (currentMODE == MODE.UNKNOWN) {
            UCLogger.e(TAG, "MODE not passed!");
            this.finish();
            return;
        }

        final String extraAction = intentAttachedToAction.getStringExtra("extra_action");

        // A tweet is required when there is no extra_action or it is reply_tweet; reply_dm needs
        // only the text and recipient id, so a missing tweet is allowed there.
        if ((null == extraAction || "reply_tweet".equals(extraAction)) && tweet == null) {
            UCLogger.e(TAG, "TWEET not passed!");
            this.finish();
            return;
        }

        extraText = intentAttachedToAction.getStringExtra("extra_text");

        recipientId = intentAttachedToAction.getStringExtra("EXTRA_ACTION_RECIPIENT_ID");

        final Dialog dialog = new AccountDialog(this) {

            public void onSelectListener(int accountId) {

                final UberSocialApplication app = UberSocialApplication.getApp(AccountDialogActivity.this);
                TwitterAccount account = app.getCachedApi().getAccountsByAccountId(accountId);

                switch (currentMODE) {
                    case REPLY:
                        if (null != extraAction) {
                            switch (extraAction) {
                                case "reply_tweet":
                                    // Sends straight away through a service; for screen name alice
                                    // and text hi, the mention is "@alice" and the quote is
                                    // "@alice: hi".
                                    ActivityHelper.replyByService(app, "@" + tweet.getUser_screenname(), tweet.getId(), accountId, -1,
                                            "@" + tweet.getUser_screenname() + ": " + tweet.getText(), extraText);
                                    break;
                                case "reply_dm":
                                    // Direct message reply: extraText goes to recipientId from the
                                    // chosen account, with no tweet involved.
                                    ActivityHelper.replyDMByService(app, extraText, recipientId, accountId);
                                    break;
                            }
                        } else {
                            // Without an extra_action nothing is sent; the compose box opens
                            // prefilled with the same mention and quote so the user can edit
                            // first.
                            ActivityHelper.showTweetBoxFromOutside(app, "@" + tweet.getUser_screenname(), tweet.getId(), accountId, -1, "@"
                                    + tweet.getUser_screenname() + ": " + tweet.getText());
                        }
                        finish();
                        break;
                    case RETWEET:
                        // The chosen account's id and the tweet id travel as intent extras to the
                        // background retweet service.
                        RetweetService.enqueue(AccountDialogActivity.this, new Intent().putExtra("account_id", account.getAccountId())
                                .putExtra("tweet_id", tweet.id));
                        finish();
                        break;
                    case FAVORITE:
                        FavoriteService.enqueue(AccountDialogActivity.this, new Intent().putExtra("account_id", account.getAccountId())
                                .putExtra("tweet_id", tweet.id));
                        finish();
                        break;
                    default:
                        break;
                }
                // Runs for every mode, including default, so the dialog never stays open after a
                // selection.
                this.dismiss();
            }

            public void onCancelListener() {
                AccountDialogActivity.this.finish();
            }
        };
        // Back press or a touch outside also ends the activity, so no empty dialog-themed window
        // is left behind.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                AccountDialogActivity.this.finish();
            }
        });
        dialog.show();

    }

    /**
     * redrawTimeline and hideLoadingBar both close the activity; getTxt loads strings through
     * CrashAvoidanceHelper, and the other callbacks do nothing.
     */
    private final UIInteractionListener uiInteractionListener = new UIInteractionListener() {

        public void redrawTimeline() {
            finish();
        }

        public void hideLoadingBar() {
            finish();
        }

        public CharSequence getTxt(int resId) {
            return CrashAvoidanceHelper.getString(AccountDialogActivity.this, resId);
        }

        public void hideModalLoadingDialog() {
        }

        public void showMessage(int resId, String msg) {
        }

        public void showErrorDialog(int titleResId, int messageResId, String extraErrorMessage) {
        }

        public void showModalLoadingDialog(int resId, String msg) {
        }

        public void showLoadingBar(int max, String msg) {
        }

        public void updateLoadingBarProgress(int i) {
        }

        public void updateTimeline() {
        }

    };

}
