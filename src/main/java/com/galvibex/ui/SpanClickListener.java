package com.galvibex.ui;

import android.view.View;

/**
 * Takes over the click on a StringSpanInfo; gets the clicked view and the span's url.
 */
public interface SpanClickListener {

    void onSpanClick(View widget, String url);
}
