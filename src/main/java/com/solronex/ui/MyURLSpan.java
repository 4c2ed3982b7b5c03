/*
 * A URL span whose click either goes to a listener set by the caller or, without one, opens the
 * link with an ACTION_VIEW intent. It also draws link text in the paint's link color only.
 */
package com.solronex.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.provider.Browser;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

public class MyURLSpan extends URLSpan {

    public static abstract class OnClickListener{

        public abstract void onLinkClicked(View widget, String url);
    }

    OnClickListener listener;

    public MyURLSpan(Parcel src) {
        super(src);
    }

    public MyURLSpan(String url) {
        super(url);
    }

    public MyURLSpan(String url, OnClickListener listener){
        super(url);
        this.listener = listener;
    }

    public void setOnClickListener(OnClickListener listener){
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        if ( listener!=null ){
            listener.onLinkClicked(widget, getURL());
        } else {
            // Without a listener, a null URL does nothing, and text starting with @ becomes a
            // Twitter profile URL built from the rest of the text.
            if (getURL() == null ) return;
            String url = getURL().trim();
            //if url is starting with "@" then automatically make it to twitter user link
            if (url.startsWith("@")) url = "http://twitter.com/"+url.substring(1);

            Uri uri = Uri.parse(url);
            Context context = widget.getContext();
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Tags the intent with this app's package name so the browser can tie the opened page
            // to this app.
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
            context.startActivity(intent);
        }

    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Not calling the superclass method leaves out the underline that URLSpan draws by
        // default.
        ds.setColor(ds.linkColor);
    }
}
