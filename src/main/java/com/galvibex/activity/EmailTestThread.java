package com.galvibex.activity;

import android.content.Context;

import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.oauth.Keys;
import com.velratra.android.api.UberCoreAPI;
import com.galvibex.misc.TwitterAccount;

/**
 * Sends the device's e-mail address for the default account to the user API server and reports
 * whether the server took it, unless the test was cancelled meanwhile.
 */
class EmailTestThread extends Thread {

    final EmailPreferenceActivity activity;

    EmailTestThread(EmailPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        boolean accepted;
        try {
            Context context = activity.getApplicationContext();
            UberCoreAPI api = new UberCoreAPI(TwitterAccount.getDefaultAccount(TwitterApiPlus.getDB(context)),
                    activity.application.getPrefs().getPreferences(), new Keys(context));
            accepted = api.updateEmailAddress(UberCoreAPI.getDefaultEmailAddress(context));
        } catch (Exception e) {
            accepted = false;
        }
        if (activity.testing) {
            return;
        }
        if (accepted) {
            activity.showTestSucceeded();
        } else {
            activity.showTestFailed();
        }
    }
}
