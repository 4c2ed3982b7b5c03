package com.galvibex.activity;

import android.view.View;

/**
 * The test button: tests the server settings.
 */
class EmailTestClickListener implements View.OnClickListener {

    final EmailPreferenceActivity activity;

    EmailTestClickListener(EmailPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.testServerSettings();
    }
}
