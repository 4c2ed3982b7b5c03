/*
 * Clickable link span that either hands its url to an attached listener or opens it with an
 * ACTION_VIEW intent. Before opening, it rewrites @name urls to a twitter.com profile address.
 */
package com.galvibex.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

public class MyURLSpan extends URLSpan {

    LinkClickListener listener;

    public MyURLSpan(String url) {
        super(url);
    }

    public MyURLSpan(Parcel src) {
        super(src);
    }

    public MyURLSpan(String url, LinkClickListener linkListener) {
        super(url);
        listener = linkListener;
    }

    @Override
    public void onClick(View widget) {
        // first listener, then everything else
        if (listener != null) {
            listener.onLinkClick(widget, getURL());
        } else if (getURL() != null) {
            String url = getURL().trim();

            if (url.startsWith("@"))
                url = "http://twitter.com/" + url.substring(1);

            Uri uri = Uri.parse(url);
            Context context = widget.getContext();
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // This key is the Browser application-id extra. Passing the package name lets a
            // browser reuse one window for links from this app.
            intent.putExtra("com.android.browser.application_id", context.getPackageName());
            context.startActivity(intent);
        }
        // else do nothing
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Sets only the link color, so unlike the base URLSpan the text is not underlined.
        ds.setColor(ds.linkColor);
    }

    public void setListener(LinkClickListener listener) {
        this.listener = listener;
    }

}
