/*
 * Shows the Twitter API rate limits as a list of preferences. setupPreferences starts
 * LoadRatesTask with the "rate_limits" screen, the task calls getRateLimits off the main thread,
 * and on success it rebuilds the screen from the shared static map TwitterApiWrapper.RATE_LIMITS
 * rather than from the call's return value.
 */
package com.galvibex.fragments.settings;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.galvibex.R;
import com.galvibex.net.api.twitter.TwitterApiWrapper;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class RateLimitsFragment extends BasePreferenceFragment {
    public static String TAG = "PreferencesView";
    private PreferenceScreen rateLimitsScreen;

    @Override
    protected void setupPreferences() {
        super.setupPreferences();

        rateLimitsScreen = (PreferenceScreen) findPreference("rate_limits");
        // The screen is passed as the task parameter so that onPostExecute can fill it later.
        new LoadRatesTask().execute(rateLimitsScreen);
    }

    private class LoadRatesTask extends AsyncTask<PreferenceScreen, Void, Boolean> {

        /**
         * Set in doInBackground and read in onPostExecute.
         */
        private PreferenceScreen screen;

        @Override
        protected Boolean doInBackground(PreferenceScreen... params) {
            try {
                screen = params[0];
                // The returned value is not kept; success only means that no exception was thrown.
                app.getCachedApi().getTwitterApi().getRateLimits();
                return true;
            } catch (Exception e) {
                // failure is reported through the result
            }
            // A false result leaves the screen exactly as the XML defined it.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                try {
                    // Clearing first keeps entries from the XML or an earlier run from being
                    // listed twice.
                    screen.removeAll();
                    final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");

                    screen.setSummary("");

                    final List<TwitterApiWrapper.RateLimit> list = new ArrayList<TwitterApiWrapper.RateLimit>();
                    list.addAll(TwitterApiWrapper.RATE_LIMITS.values());
                    // The order comes from RateLimit's own compareTo.
                    Collections.sort(list);

                    for (TwitterApiWrapper.RateLimit rateLimit : list) {
                        Preference preference = new Preference(getActivity());
                        preference.setTitle(rateLimit.name);

                        // A limit of 15 shows "15"; a limit of 0 or below shows the "reached" text
                        // followed by the reset time, such as "14:05".
                        if (rateLimit.limit > 0) {
                            preference.setSummary(String.valueOf(rateLimit.limit));
                        } else {
                            // resetTime is in local milliseconds. The time is formatted as
                            // HH:mm in the default time zone.
                            preference.setSummary(getString(R.string.rate_limit_reached) + " " + dateFormat.format(new Date(rateLimit.resetTime)));
                        }
                        screen.addPreference(preference);
                    }

                } catch (Exception e) {
                    // Any exception during the rebuild is only logged, so the screen may be left
                    // partly filled.
                    UCLogger.e(TAG, "", e);
                }
            }
        }
    }


    @Override
    protected int getPreferencesXml() {
        return R.xml.preferences_rate_limit;
    }

    @Override
    public int getTitleRes() {
        return R.string.pref_about;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
