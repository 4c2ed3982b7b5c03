/*
 * Builds the visit request record, the only request here that also computes its own URL.
 * prepareRequestData reads the WebView's current URL and JavaScript setting on the main thread,
 * blocking the calling thread until that read ends. It then takes the activity's local class name
 * as the main window name. These values go, with the API key, web view count and location, into
 * both the record and the URL builder. The WebView and the Activity are held weakly, so either may
 * be gone when the record is prepared.
 */
package com.valsalor.dvsdk.requests;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;

public class VisitRequest extends BaseRequest {
    private final WeakReference<WebView> weakWebViewWrapper;
    private final WeakReference<Activity> activity;
    /**
     * Stored as given and sent twice: as a record field and as a URL argument.
     */
    private final int webViewsFoundCount;
    private final String apiKey;
    private final String additionalParams;

    /**
     * Visit request constructor
     *
     * @param context          context
     * @param requestId        request id
     * @param bootstrapData    bootstrap data
     * @param weakWebViewWrapper  web view wrapper
     */
    public VisitRequest(Context context,
                        Integer requestId,
                        BootstrapData bootstrapData,
                        String apiKey,
                        WeakReference<WebView> weakWebViewWrapper,
                        WeakReference<Activity> activity,
                        RequestUrlBuilder urlBuilder,
                        int webViewsFoundCount,
                        String additionalParams) {

        super(context);

        this.requestId = requestId;
        this.activity = activity;
        this.bootstrapData = bootstrapData;
        this.apiKey = apiKey;
        this.weakWebViewWrapper = weakWebViewWrapper;
        this.urlBuilder = urlBuilder;
        this.webViewsFoundCount = webViewsFoundCount;
        this.additionalParams = additionalParams;
    }

    /**
     * The function returns the visit request type
     *
     * @return request type
     */
    @Override
    public RequestType getRequestType() {
        return RequestType.VisitRequest;
    }

    /**
     * The function prepares the visit request data
     *
     * @return prepared request data
     */
    @Override
    public RequestData prepareRequestData() {
        // One-element arrays let the anonymous Runnable write results back, since it can only
        // capture effectively final locals. The empty URL and false JavaScript flag remain when
        // there is no WebView, it was collected, or the read did not complete.
        final String[] webViewUrl = {""};
        final boolean[] javaScriptEnabled = new boolean[1];
        RequestData data = new RequestData();

        // in case we have a web view then get it's url and javascript settings
        if (weakWebViewWrapper != null && weakWebViewWrapper.get() != null) {
            final CountDownLatch latch = new CountDownLatch(1);
            Runnable readWebView = new Runnable() {
                @Override
                public void run() {
                    try {
                        WebView webView = weakWebViewWrapper.get();
                        if (webView != null) {
                            webViewUrl[0] = webView.getUrl();
                            javaScriptEnabled[0] = webView.getSettings().getJavaScriptEnabled();
                        }
                    } finally {
                        // Counting down in finally releases the waiting thread even if reading the
                        // WebView throws, so the caller cannot block forever on a failed read.
                        latch.countDown();
                    }
                }
            };
            // The WebView must be touched on the main thread. When already on it, the read runs
            // inline, because posting and then awaiting would leave the main thread waiting on
            // itself.
            if (Looper.myLooper() == context.getMainLooper()) {
                readWebView.run();
            } else {
                new Handler(context.getMainLooper()).post(readWebView);
                try {
                    // A normal return from await also makes the Runnable's writes to the arrays
                    // visible to this thread.
                    latch.await();
                } catch (InterruptedException e) {
                    // On interruption the flag is restored and preparation continues with whatever
                    // the arrays hold, possibly the defaults.
                    Thread.currentThread().interrupt();
                }
            }
        }

        applyLocation(data);

        // get main window name
        String mainWindowName = null;
        // The main window name stays null when no activity was given or it has been collected.
        if (activity != null && activity.get() != null) {
            mainWindowName = activity.get().getLocalClassName();
        }

        data.setApiKey(apiKey);
        data.setWebViewUrl(webViewUrl[0]);
        data.setMainWindowName(mainWindowName);
        data.setViewsFoundCount(webViewsFoundCount);
        data.setJavaScriptEnabled(javaScriptEnabled[0]);
        data.setViewId(viewId);
        data.setRequestId(requestId);
        data.setRequestStatus(RequestData.RequestStatus.NotSent);
        data.setRequestType(RequestType.VisitRequest);
        data.setImpressionId("visit");
        data.setAdditionalParams(additionalParams);
        // Built after applyLocation and setAdditionalParams, because longitude, latitude and
        // additional params are read back from data rather than from fields.
        data.setRequestUrl(urlBuilder.buildVisitUrl(apiKey, webViewUrl[0], mainWindowName, webViewsFoundCount,
                javaScriptEnabled[0], data.getLongitude(), data.getLatitude(), data.getAdditionalParams()));

        return data;
    }
}
