package com.galvibex.activity;

import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * The "official app" link in the notice: opens the app's store page.
 */
class OfficialAppLinkSpan extends ClickableSpan {

    final PremiumThemeFoundActivity activity;

    OfficialAppLinkSpan(PremiumThemeFoundActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View widget) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
    }
}
