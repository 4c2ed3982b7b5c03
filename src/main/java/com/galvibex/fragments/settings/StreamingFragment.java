/*
 * Builds the streaming settings screen from what StreamWatchDog reports. When streaming has been
 * removed or retired, setupPreferences disables the screen's UberSocialPreference entries and
 * shows an error dialog. Otherwise it attaches an analytics listener to the Wi-Fi streaming
 * checkbox. onStop reads that checkbox only when both flags are false, the same condition under
 * which setupPreferences assigned it, and then broadcasts "com.solronex.STREAMING_ACTION" if the
 * box is unchecked.
 */
package com.galvibex.fragments.settings;

import android.content.Intent;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import com.galvibex.R;
import com.galvibex.dialog.DialogFactory;
import com.galvibex.helper.StreamWatchDog;
import com.galvibex.net.api.AnalyticsHelper;
import com.galvibex.ui.preferences.UberSocialPreference;

public class StreamingFragment extends BasePreferenceFragment {

    private static final String PREF_STREAMING_ON_WIFI = "pref_streaming_on_wifi";
    /**
     * Assigned only when streaming is neither removed nor retired.
     */
    private CheckBoxPreference streaming;

    @Override
    protected void setupPreferences() {
        super.setupPreferences();

        final StreamWatchDog instance = StreamWatchDog.getInstance();
        final boolean streamingWasRemoved = instance.isStreamingWasRemoved();
        final boolean streamingRetired = instance.isStreamingRetired();

        if (streamingWasRemoved || streamingRetired) {
            final PreferenceGroup preferenceScreen = getPreferenceScreen();

            // Only direct children of the screen are visited; preferences inside nested groups are
            // not disabled here.
            for (int i = 0; i < preferenceScreen.getPreferenceCount(); i++) {
                final Preference preference = preferenceScreen.getPreference(i);
                if (preference instanceof UberSocialPreference) {
                    ((UberSocialPreference) preference).disable();
                }
            }

            DialogFactory.createErrorDialog(getContext(), getString(R.string.streaming_retired), getString(R.string.pref_streaming)).show();

        } else {
            streaming = (CheckBoxPreference) findPreference(PREF_STREAMING_ON_WIFI);

            streaming.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A CheckBoxPreference delivers its new state as a Boolean.
                    Boolean value = (Boolean) newValue;

                    if (value) {
                        AnalyticsHelper.trackEvent("streaming", "enabled");
                    } else {
                        AnalyticsHelper.trackEvent("streaming", "disabled");
                    }

                    // Returning true lets the change be saved after the event is tracked.
                    return true;
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        final StreamWatchDog instance = StreamWatchDog.getInstance();
        final boolean streamingRetired = instance.isStreamingRetired();
        final boolean streamingWasRemoved = instance.isStreamingWasRemoved();

        // The flags are read again from StreamWatchDog rather than reused from setupPreferences.
        if (!streamingRetired &&
                !streamingWasRemoved &&
                !streaming.isChecked()) {
            // Sent on every stop while the box is unchecked, not only when it has just been
            // changed.
            getActivity().sendBroadcast(new Intent("com.solronex.STREAMING_ACTION"));
        }
    }

    @Override
    protected int getPreferencesXml() {
        return R.xml.streaming_prefs;
    }


    @Override
    public int getTitleRes() {
        return R.string.pref_streaming;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
