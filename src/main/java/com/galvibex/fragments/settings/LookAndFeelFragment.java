/*
 * Look-and-feel screen. It sets the tweet layout list to the stored theme layout and makes the
 * theme selector entry open ThemeSelectorActivity for a result. Because tweet_layout is one of the
 * base class's restart keys, changing it also prompts a restart.
 */
package com.galvibex.fragments.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.galvibex.R;
import com.galvibex.activity.ThemeSelectorActivity;
import com.galvibex.helper.RTLModeHelper;

public class LookAndFeelFragment extends BasePreferenceFragment {

    ListPreference tweetLayoutPreference;

    @Override
    protected void setupPreferences() {
        super.setupPreferences();
        // The cast and the dereference require a ListPreference keyed tweet_layout in
        // preferences_look_and_feel.
        tweetLayoutPreference = (ListPreference) findPreference("tweet_layout");
        tweetLayoutPreference.setValue(app.getPrefs().getThemeTweetLayout());

        // Dereferenced unchecked, so themeselectorscreen must exist in the XML.
        Preference pref = findPreference("themeselectorscreen");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // ThemeSelectorActivity.REQUEST_CODE identifies the theme selector result. Returning true marks
                // the click as handled.
                startActivityForResult(new Intent(getActivity(), ThemeSelectorActivity.class), ThemeSelectorActivity.REQUEST_CODE);
                return true;
            }
        });
    }

    @Override
    protected int getPreferencesXml() {
        return R.xml.preferences_look_and_feel;
    }

    @Override
    public int getTitleRes() {
        return R.string.prefs_header_look_and_fell;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies the right-to-left layout setting to the inflated view.
        RTLModeHelper.setRTLModeToView(getView());
    }
}
