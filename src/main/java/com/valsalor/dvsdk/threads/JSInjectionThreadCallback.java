package com.valsalor.dvsdk.threads;

import android.webkit.WebView;

import java.lang.ref.WeakReference;

/**
 * Results of the tag script injection run by TagThread.
 */
public interface JSInjectionThreadCallback {
    void tagInjectorSucceeded(WeakReference<WebView> webView, String impressionId);

    void tagInjectorFinishedTagInfoInjection(WeakReference<WebView> webView, String tagId);

    void tagInjectorFailed(WeakReference<WebView> webView);

    void tagInjectorFinishedAllInjections(WeakReference<WebView> webView);
}
