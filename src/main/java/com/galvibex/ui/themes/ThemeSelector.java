/*
 * Shows a list screen for choosing a skin, with its title from a string resource and rows from an
 * adapter over the themes available in the application config.
 */
package com.galvibex.ui.themes;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.ui.adapters.ThemeAdapter;

public class ThemeSelector extends ListActivity {

    private UberSocialApplication application;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = UberSocialApplication.fromContext(this);
        setTitle(R.string.pref_chooseskin);
        LayoutInflater mInflater = LayoutInflater.from(this);
        View footer = mInflater.inflate(R.layout.partial_more_themes, null);
        getListView().addFooterView(footer);
        getListView().setFooterDividersEnabled(true);
        // The footer is a separate row inflated without a parent, so it needs its own listener for
        // its taps to open more themes.
        footer.setOnClickListener(new MoreThemesClickListener(this));
        setListAdapter(new ThemeAdapter(this, application.getConfig().getThemeSettings().getAvailableThemes(), application));

    }

}
