package com.garrotor.advert.internal;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

/**
 * Web view client of the ad web view: passes each finished page on to its listener.
 */
public class AdWebViewClient extends WebViewClient {

    public interface PageFinishedListener {
        void onPageFinished(WebView view, String url);
    }

    private WeakReference<PageFinishedListener> pageFinishedListener = new WeakReference<>(null);

    public void setPageFinishedListener(WeakReference<PageFinishedListener> listener) {
        this.pageFinishedListener = listener;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        PageFinishedListener listener = pageFinishedListener.get();
        if (listener != null) {
            listener.onPageFinished(view, url);
        }
    }
}
