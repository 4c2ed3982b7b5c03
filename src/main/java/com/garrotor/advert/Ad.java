package com.garrotor.advert;

/**
 * One ad of an ad response: its markup.
 */
public class Ad {
    private final String html;

    public Ad(String html) {
        this.html = html;
    }

    public String getHtml() {
        return html;
    }
}
