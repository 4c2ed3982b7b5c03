package com.valsalor.dvsdk.threads;

import android.webkit.WebView;

import java.lang.ref.WeakReference;

/**
 * Result of WebViewSearcherThread's search for the ad's web view.
 */
public interface WebViewSearcherCallback {
    void viewSearchSucceeded(WeakReference<WebView> webView);

    void viewSearchFailed();
}
