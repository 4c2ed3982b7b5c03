package com.galvibex.activity;

import android.widget.Toast;

import com.galvibex.R;

/**
 * Ends the test's progress and says that it succeeded.
 */
class EmailTestSucceededRunnable implements Runnable {

    final EmailPreferenceActivity activity;

    EmailTestSucceededRunnable(EmailPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.progressDialog.dismiss();
        Toast.makeText(activity, R.string.email_test_succeeded, Toast.LENGTH_LONG).show();
    }
}
