/*
 * Returns the settings preferences XML and the menu_settings title string to
 * BasePreferenceFragment through two overrides; onCreate adds nothing to the base behaviour.
 */
package com.galvibex.fragments;

import android.os.Bundle;

import com.galvibex.R;
import com.galvibex.fragments.settings.BasePreferenceFragment;

public class SettingsFragment extends BasePreferenceFragment {

    public SettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getPreferencesXml() {
        return R.xml.preferences;
    }

    @Override
    public int getTitleRes(){
        return R.string.menu_settings;
    }
}
