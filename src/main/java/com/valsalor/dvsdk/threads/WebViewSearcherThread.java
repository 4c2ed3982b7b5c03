/*
 * Searches the layout under a weakly held view for a WebView and reports found WebViews through a
 * callback as weak references. Each run() logs, calls viewSearchFailed once tryCounter has reached
 * the limit, traverses the tree if the view is a ViewGroup, and then increments tryCounter. Once a
 * WebView has been found, later runs skip the traversal.
 */
package com.valsalor.dvsdk.threads;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.managers.ErrorManager;
import com.valsalor.dvsdk.utils.LayoutTraverserUtil;
import com.valsalor.dvsdk.utils.LayoutTraverserUtilImpl;
import com.valsalor.dvsdk.utils.LogsDispatcher;

import java.lang.ref.WeakReference;

public class WebViewSearcherThread extends Thread {
    /**
     * Limit on runs, counted by tryCounter, before failure is reported.
     */
    private static final int MAX_TRY_NUMBER = 200;

    private final WeakReference<View> inspectedView;
    private final LayoutTraverserUtil layoutTraverserUtil;
    private final WebViewSearcherCallback webViewSearcherCallback;
    private final LogsDispatcher logsDispatcher;

    private int tryCounter = 0;
    /**
     * Set from inside the traversal callback. Every WebView met during that same traversal is
     * still reported.
     */
    private boolean webViewFound;

    public WebViewSearcherThread(WeakReference<View> inspectedView,
                                 LayoutTraverserUtil layoutTraverserUtil,
                                 LogsDispatcher logsDispatcher,
                                 ErrorManager errorManager,
                                 WebViewSearcherCallback webViewSearcherCallback) {

        this.inspectedView = inspectedView;
        this.layoutTraverserUtil = layoutTraverserUtil;
        this.webViewSearcherCallback = webViewSearcherCallback;
        this.logsDispatcher = logsDispatcher;
    }

    /**
     * If the referent has been collected, get() returns null, instanceof is false, and nothing is
     * traversed.
     */
    private void asynchronousInspectedViewToFindWebView(final WeakReference<View> view) {

        if (webViewFound) {
            return;
        }

        if (view.get() instanceof ViewGroup) {

            logsDispatcher.dispatchMessage("asynchronousInspectedViewToFindWebView ", LogLevel.DEBUG);

            layoutTraverserUtil.traverse((ViewGroup) view.get(), new LayoutTraverserUtilImpl.LayoutTraverserProcessor() {
                @Override
                public void process(View view) {
                    logsDispatcher.dispatchMessage("found view of type " + view.getClass().toString(), LogLevel.DEBUG);

                    if (view instanceof WebView) {

                        webViewFound = true;

                        WeakReference<WebView> webViewWeakReference = new WeakReference<>((WebView) view);

                        if (webViewSearcherCallback != null) {
                            webViewSearcherCallback.viewSearchSucceeded(webViewWeakReference);
                        }
                    }
                }
            });
        }

    }

    @Override
    public void run() {
        logsDispatcher.dispatchMessage("WebViewSearcherThread running", LogLevel.DEBUG);

        // tryCounter is 0 on the first run, so failure is reported from the 201st run onward, each
        // time run() is called after that.
        if (tryCounter >= MAX_TRY_NUMBER) {
            if (webViewSearcherCallback != null) {
                webViewSearcherCallback.viewSearchFailed();
            }
        }

        asynchronousInspectedViewToFindWebView(inspectedView);
        tryCounter++;
    }
}
