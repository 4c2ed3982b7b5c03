package com.galvibex.activity;

import android.view.View;

/**
 * "No thanks": closes the notice.
 */
class NoThanksClickListener implements View.OnClickListener {

    final PremiumThemeFoundActivity activity;

    NoThanksClickListener(PremiumThemeFoundActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
