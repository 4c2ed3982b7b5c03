package com.galvibex.activity;

import android.app.AlertDialog;

import com.galvibex.R;

/**
 * Ends the test's progress and says that it failed.
 */
class EmailTestFailedRunnable implements Runnable {

    final EmailPreferenceActivity activity;

    EmailTestFailedRunnable(EmailPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.progressDialog.dismiss();
        new AlertDialog.Builder(activity).setIcon(R.drawable.appicon_ut).setTitle(R.string.dialog_title_error)
                .setMessage(R.string.email_test_failed).setPositiveButton(R.string.alert_dialog_ok, null).show();
    }
}
