package com.galvibex.ui;

import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

/**
 * Extension of URLSpan that also stores the text this span refers to and a url.
 * 
 * Also has an option to have a listener attached to it that handles clicks instead of the default URLSpan behaviour.
 */
public class StringSpanInfo extends URLSpan {
    public final CharSequence text;
    public final String       url;
    private SpanClickListener listener;

    public StringSpanInfo(String url, CharSequence text) {
        super(url);
        this.text = text;
        this.url = url;
    }

    /**
     * The URLSpan url (param) and the url field (href) can differ here. Clicks and getURL use
     * param.
     */
    public StringSpanInfo(String param, CharSequence htmlLink, String href) {
        super(param);
        this.text = htmlLink;
        this.url = href;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Link colour only, with no underline.
        ds.setColor(ds.linkColor);
    }

    @Override
    public void onClick(View widget) {
        if (listener != null) {
            // Passes getURL(), which is the first constructor argument, not the url field.
            listener.onSpanClick(widget, getURL());
        } else {
            super.onClick(widget);
        }
    }

    public void setListener(SpanClickListener listener) {
        this.listener = listener;
    }

}
