package com.galvibex.activity;

import android.preference.Preference;
import android.view.View;

/**
 * Shows the test button row while "email_tweet" is on.
 */
class EmailTweetPreferenceListener implements Preference.OnPreferenceChangeListener {

    final EmailPreferenceActivity activity;

    EmailTweetPreferenceListener(EmailPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        activity.buttonsHolder.setVisibility(Boolean.TRUE.equals(newValue) ? View.VISIBLE : View.GONE);
        return true;
    }
}
