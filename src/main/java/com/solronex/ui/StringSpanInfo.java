package com.solronex.ui;

/**
 * A link whose shown text differs from its address: display is the text in the tweet, getURL()
 * the address it opens, and clickLink the link as it stands in the tweet (for entities the t.co
 * url; the address itself when none is given).
 */
public class StringSpanInfo extends MyURLSpan {

    public final CharSequence display;
    public final String clickLink;

    public StringSpanInfo(String url, CharSequence display) {
        this(url, display, url);
    }

    public StringSpanInfo(String url, CharSequence display, String clickLink) {
        super(url);
        this.display = display;
        this.clickLink = clickLink;
    }
}
