package com.galvibex.ui;

import android.view.View;

/**
 * Takes over the click on a MyURLSpan; gets the clicked view and the span's url.
 */
public interface LinkClickListener {

    void onLinkClick(View widget, String url);
}
