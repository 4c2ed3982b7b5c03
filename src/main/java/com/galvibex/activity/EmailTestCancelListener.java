package com.galvibex.activity;

import android.content.DialogInterface;

/**
 * Cancelling the progress dialog abandons the test: its result is not shown.
 */
class EmailTestCancelListener implements DialogInterface.OnCancelListener {

    final EmailPreferenceActivity activity;

    EmailTestCancelListener(EmailPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.testing = true;
    }
}
