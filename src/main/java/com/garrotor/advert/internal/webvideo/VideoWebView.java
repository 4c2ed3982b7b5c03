package com.garrotor.advert.internal.webvideo;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web view that can play an ad's HTML5 video inline and knows whether it has been destroyed.
 * Every web view client set on it goes through applyWebViewClient, which subclasses extend.
 */
public class VideoWebView extends WebView {
    private boolean destroyed;

    public VideoWebView(Context context) {
        super(context);
        init();
    }

    public VideoWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setMediaPlaybackRequiresUserGesture(true);
        setWebChromeClient(new WebChromeClient());
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        applyWebViewClient(client);
    }

    protected void applyWebViewClient(WebViewClient client) {
        super.setWebViewClient(client);
    }

    @Override
    public void destroy() {
        destroyed = true;
        super.destroy();
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
