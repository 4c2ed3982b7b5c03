/*
 * Lists the built-in themes for the default account and applies the one the user taps. A tap logs
 * a theme-change analytics event with the old and new theme names, stores the tapped theme's
 * package name as the selected theme, broadcasts a tab-switch intent carrying the restart action,
 * and finishes the host activity with RESULT_OK. List styling comes from WhatsHotBaseFragment.
 */
package com.galvibex.fragments.whatshotfragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.helper.ThemeHelper;
import com.galvibex.net.api.AnalyticsHelper;
import com.galvibex.ui.adapter.ThemeAdapter;
import com.galvibex.ui.themes.themelisttypes.BuiltinTheme;

public class ThemeSelectorFragment extends WhatsHotBaseFragment {

    /**
     * Set by the constructor, replaced in onAttach, and set again from getActivity in
     * onViewCreated.
     */
    private Activity activity;

    // CLASSES EXTENDING FRAGMENT NEED DEFAULT CTOR !!!
    public ThemeSelectorFragment() {}

    public ThemeSelectorFragment(Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public String getCaption() {
        if (getActivity() == null)
            return "";

        return getText(R.string.fragment_title_themes).toString();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCaption("TEST");
        LayoutInflater.from(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity = getActivity();
        // The adapter is built for the default account's user id, not the currently selected
        // account.
        ThemeAdapter adapter = new ThemeAdapter(activity, UberSocialApplication.getApp().getCachedApi().getDefaultAccount().getUser_id(), UberSocialApplication.getApp());
        setListAdapter(adapter);

        getListView().setClickable(true);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {

                UberSocialApplication app = UberSocialApplication.getApp();

                // The cast requires every adapter item to be a BuiltinTheme.
                BuiltinTheme theme = (BuiltinTheme) getListAdapter().getItem(position);
                // Read before setSelectedTheme so old_theme records the previous theme; a null
                // name is logged as "unknown".
                String currentThemeName = ThemeHelper.getCurrentThemeName(app);
                AnalyticsHelper.trackEvent("theme/changed", AnalyticsHelper.asMap(
                        "old_theme", (currentThemeName == null) ? "unknown" : currentThemeName,
                        "new_theme", theme.getName()));
                app.getPrefs().setSelectedTheme(theme.getThemePackageName());

                // reload activity
                Intent i = new Intent("Twidroyd.Tabswitch");
                i.putExtra("Action", "EXTRA_ACTION_RESTART");
                getActivity().sendBroadcast(i);
                // setResult must come before finish for the caller to receive RESULT_OK.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });

    }

    @Override
    public void updateContent() {
    }


    @Override
    protected void showContent() {
    }


}
