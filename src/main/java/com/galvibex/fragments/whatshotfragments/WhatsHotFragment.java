package com.galvibex.fragments.whatshotfragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.activity.SuggestedUsersActivity;
import com.galvibex.activity.ThemeSelectorActivity;

/**
 * The discovery page: the suggested users and the themes, each opening its own screen.
 */
public class WhatsHotFragment extends WhatsHotBaseFragment {

    private static final Class<?>[] SCREENS = { SuggestedUsersActivity.class, ThemeSelectorActivity.class };

    private UberSocialApplication app;

    // CLASSES EXTENDING FRAGMENT NEED DEFAULT CTOR !!!
    public WhatsHotFragment() {}

    public WhatsHotFragment(UberSocialApplication app) {
        super();
        this.app = app;
    }

    @Override
    public String getCaption() {
        if (getActivity() == null)
            return "";

        return getText(R.string.title_discovery).toString();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (app == null) {
            app = UberSocialApplication.getApp(getActivity());
        }
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new String[] {
                app.getString(R.string.title_suggestedUsers), app.getString(R.string.title_themeselector) }));

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                startActivity(new Intent(getActivity(), SCREENS[position]));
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
