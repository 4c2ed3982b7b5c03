package com.galvibex.activity;

import android.content.Intent;
import android.view.View;

/**
 * "Pick a colour theme": opens the theme selector in place of the notice.
 */
class PickColorThemeClickListener implements View.OnClickListener {

    final PremiumThemeFoundActivity activity;

    PickColorThemeClickListener(PremiumThemeFoundActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.startActivity(new Intent(activity, ThemeSelectorActivity.class));
        activity.finish();
    }
}
