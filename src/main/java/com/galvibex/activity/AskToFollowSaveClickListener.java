package com.galvibex.activity;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.galvibex.GalvibexCustomization;
import com.galvibex.R;
import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.misc.TwitterApiWrapper;

/**
 * Follows the app's own Twitter user from the account named in the user name field. An unknown
 * account or a failed request shows the error dialog; success closes the screen.
 */
class AskToFollowSaveClickListener implements View.OnClickListener {

    final AskToFollow activity;

    AskToFollowSaveClickListener(AskToFollow activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        final TwitterAccount account = TwitterApiPlus.getInstance().getAccountByUserName(activity.usernameField.getText().toString().trim());
        if (account == null) {
            showError(activity.getText(R.string.invalid_login).toString());
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    new TwitterApiWrapper(account).befriend(GalvibexCustomization.GALVIBEX_TWITTER_NAME);
                    activity.handler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, activity.getText(R.string.info_now_following) + " " + GalvibexCustomization.GALVIBEX_TWITTER_NAME,
                                    Toast.LENGTH_LONG).show();
                            activity.setResult(Activity.RESULT_OK);
                            activity.finish();
                        }
                    });
                } catch (Exception e) {
                    activity.handler.post(new Runnable() {
                        public void run() {
                            showError(activity.getText(R.string.alert_connection_failed).toString());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The dialog is made again, so it shows this message.
     */
    void showError(String message) {
        activity.errorMessage = message;
        activity.removeDialog(AskToFollow.errorDialogId);
        activity.showDialog(AskToFollow.errorDialogId);
    }
}
