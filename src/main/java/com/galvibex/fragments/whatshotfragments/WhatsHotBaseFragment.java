/*
 * Gives subclass lists a shared look once the view is ready: a black cache color hint and a
 * one-pixel two-color divider built from the theme's line pairs.
 */
package com.galvibex.fragments.whatshotfragments;

import android.graphics.Color;

import com.galvibex.fragments.base.BaseUberSocialFragment;
import com.galvibex.ui.drawable.TwoColorDividerLine;

public abstract class WhatsHotBaseFragment extends BaseUberSocialFragment {

    @Override
    protected void onViewReady() {
        super.onViewReady();
        getListView().setCacheColorHint(Color.BLACK);

        TwoColorDividerLine line = new TwoColorDividerLine(uberSocialTheme.linePairs);
        getListView().setDivider(line);
        getListView().setDividerHeight(1);
    }
}
