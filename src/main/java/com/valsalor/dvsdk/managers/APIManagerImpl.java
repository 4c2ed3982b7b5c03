/*
 * Turns each SDK event into a request object stamped with shared session state and queues it on
 * the RequestManager, numbering every request from one counter. The state it shares across calls
 * is the bootstrap data, the current visit, the JS impression id, the extra parameters and the
 * time measured at the visit request. Every request except the bootstrap one is silently dropped
 * while bootstrap data is null. executeVisitRequest fixes measuredMilliseconds, so requests built
 * before it carry 0. A sync request goes out once both a visit with an impression id and a JS
 * impression id are known, whichever arrives second.
 */
package com.valsalor.dvsdk.managers;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.requests.BootstrapRequest;
import com.valsalor.dvsdk.requests.DisplayBucketsRequest;
import com.valsalor.dvsdk.requests.ErrorRequest;
import com.valsalor.dvsdk.requests.MeasuredRequest;
import com.valsalor.dvsdk.requests.MuteRequest;
import com.valsalor.dvsdk.requests.PauseRequest;
import com.valsalor.dvsdk.requests.SyncRequest;
import com.valsalor.dvsdk.requests.VideoBucketsRequest;
import com.valsalor.dvsdk.requests.VideoRequest;
import com.valsalor.dvsdk.requests.ViewedQuartileRequest;
import com.valsalor.dvsdk.requests.ViewedRequest;
import com.valsalor.dvsdk.requests.VisitRequest;
import com.valsalor.dvsdk.threads.ViewabilityThread;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

import java.lang.ref.WeakReference;
import java.util.Dictionary;

public class APIManagerImpl implements APIManager {

    private final Context context;
    /**
     * Shared counter for request ids: each built request takes its value and advances it, so ids
     * run 1, 2, 3 across all request kinds in call order.
     */
    private Integer requestId;

    private BootstrapData bootstrapData;
    /**
     * Last non-empty extra parameter string, kept between calls and sent with visit requests.
     */
    private String additionalParams;
    /**
     * Current visit; null until setVisit receives one, and passed to every request except the
     * bootstrap and visit requests.
     */
    private Visit visit;
    private String jsImpressionId;
    /**
     * Milliseconds between initTimeMilliseconds and the latest visit request; 0 until the first
     * one.
     */
    private long measuredMilliseconds;
    private final long initTimeMilliseconds;

    private final LogsDispatcher logsDispatcher;
    private RequestManager requestManager;
    private RequestUrlBuilder requestUrlBuilder;

    /**
     * Package-private, so instances are created inside the managers package; the counter starts at
     * 1.
     */
    APIManagerImpl(Context context, BootstrapData bootstrapData, long initTimeMilliseconds, RequestUrlBuilder requestUrlBuilder, LogsDispatcher logsDispatcher, RequestManager requestManager) {
        this.context = context;
        this.bootstrapData = bootstrapData;
        this.requestUrlBuilder = requestUrlBuilder;

        this.initTimeMilliseconds = initTimeMilliseconds;
        this.logsDispatcher = logsDispatcher;
        this.requestManager = requestManager;
        requestId = 1;
    }

    /**
     * Executes sync operation
     */
    private void executeSyncOperation(Integer viewId) {
        // Sync needs bootstrap data like every other request, so a visit or impression id set
        // while it is null sends nothing, and setBootstrapData does not replay it.
        if (bootstrapData == null)
            return;

        // Carries the JS impression id and the request manager, which no other request here
        // receives.
        SyncRequest syncRequest = new SyncRequest(
                context,
                requestId++,
                bootstrapData,
                visit,
                jsImpressionId,
                requestUrlBuilder,
                logsDispatcher,
                requestManager
        );

        syncRequest.setViewId(viewId);
        requestManager.addRequest(syncRequest);
    }

    /**
     * Executes Bootstrap request
     */
    @Override
    public void executeBootstrapRequest(String tagInstanceHash, BootstrapRequestCallback bootstrapRequestCallback) {
        // Runs without the bootstrap-data check and goes through sendBootstrapRequest instead of
        // addRequest.
        logsDispatcher.dispatchMessage("STARTED BOOTSTRAP REQUEST", LogLevel.INFO);
        BootstrapRequest bootstrapRequest = new BootstrapRequest(context, requestId++, tagInstanceHash, logsDispatcher, bootstrapRequestCallback, requestUrlBuilder);
        requestManager.sendBootstrapRequest(bootstrapRequest);
    }

    /**
     * Send display buckets request.
     * @param buckets               The buckets
     * @param totalLandscape         The total landscape accumulation
     * @param totalPortrait          The total portrait accumulation
     * @param viewableLandscape      The viewable landscape accumulation
     * @param viewablePortrait       The viewable portrait accumulation
     */
    @Override
    public void executeDisplayBucketsRequest(Integer viewId, long[] buckets, long totalLandscape, long totalPortrait, long viewableLandscape, long viewablePortrait) {
        // Returns before touching the counter, so a dropped request uses up no id.
        if (bootstrapData == null)
            return;

        logsDispatcher.dispatchMessage("STARTED DISPLAY BUCKETS REQUEST ", LogLevel.INFO);

        DisplayBucketsRequest displayBucketsRequest = new DisplayBucketsRequest(
                context,
                requestId++,
                bootstrapData,
                visit,
                measuredMilliseconds,
                buckets,
                totalLandscape,
                totalPortrait,
                viewableLandscape,
                viewablePortrait,
                requestUrlBuilder,
                logsDispatcher);

        // The view id is applied after construction because the constructors take none.
        displayBucketsRequest.setViewId(viewId);
        requestManager.addRequest(displayBucketsRequest);
    }

    /**
     * Send error request.
     */
    @Override
    public void executeErrorRequest(String exception) {
        if (bootstrapData == null)
            return;

        logsDispatcher.dispatchMessage("STARTED ERROR REQUEST", LogLevel.INFO);

        // Error requests carry no view id, unlike most others here.
        ErrorRequest errorRequest = new ErrorRequest(
                context,
                requestId++,
                bootstrapData,
                visit,
                measuredMilliseconds,
                exception,
                requestUrlBuilder,
                logsDispatcher);

        requestManager.addRequest(errorRequest);
    }

    @Override
    public void executeMeasuredRequest(Integer viewId, float percentageInView, float inView, String additionalParameters, long totalLandscape, long totalPortrait, long viewableLandscape, long viewablePortrait) {
        if (bootstrapData == null)
            return;

        logsDispatcher.dispatchMessage("STARTED MEASURED REQUEST ", LogLevel.INFO);

        // additionalParameters comes from the caller here, not from the stored additionalParams
        // field.
        MeasuredRequest measuredRequest = new MeasuredRequest(
                context,
                requestId++,
                bootstrapData,
                visit,
                measuredMilliseconds,
                percentageInView,
                inView,
                additionalParameters,
                requestUrlBuilder,
                logsDispatcher,
                totalLandscape,
                totalPortrait,
                viewableLandscape,
                viewablePortrait);

        measuredRequest.setViewId(viewId);
        requestManager.addRequest(measuredRequest);
    }

    /**
     * Send mute request.
     */
    @Override
    public void executeMuteRequest(Integer viewId, String eventType, long totalLandscape, long totalPortrait, long viewableLandscape, long viewablePortrait) {
        if (bootstrapData == null)
            return;

        logsDispatcher.dispatchMessage("MUTE REQUEST ", LogLevel.INFO);

        // Mute and pause requests carry the event type but no measured time.
        MuteRequest _muteRequest = new MuteRequest(
                context,
                requestId++,
                bootstrapData,
                visit,
                eventType,
                totalLandscape,
                totalPortrait,
                viewableLandscape,
                viewablePortrait,
                requestUrlBuilder,
                logsDispatcher);

        _muteRequest.setViewId(viewId);
        requestManager.addRequest(_muteRequest);
    }

    /**
     * Send pause request.
     */
    @Override
    public void executePauseRequest(Integer viewId, String eventType, long totalLandscape, long totalPortrait, long viewableLandscape, long viewablePortrait) {
        if (bootstrapData == null)
            return;

        logsDispatcher.dispatchMessage("PAUSE REQUEST ", LogLevel.INFO);

        PauseRequest _pauseRequest = new PauseRequest(
                context,
                requestId++,
                bootstrapData,
                visit,
                eventType,
                totalLandscape,
                totalPortrait,
                viewableLandscape,
                viewablePortrait,
                requestUrlBuilder,
                logsDispatcher);

        _pauseRequest.setViewId(viewId);
        requestManager.addRequest(_pauseRequest);
    }

    /**
     * Send video buckets request, only for the quartile and complete bucket types.
     */
    @Override
    public void executeVideoBucketsRequest(Integer viewId, long[] videoBuckets, long videoTime, String videoId, BucketsManager.BucketsType bucketsType, long totalLandscape, long totalPortrait, long viewableLandscape, long viewablePortrait) {
        if (bootstrapData == null)
            return;

        // The log line is written for every bucket type, but only the four below build a request.
        // For DisplayBuckets, VolumeChangedBuckets or DurationChangedBuckets nothing is queued and
        // no id is used.
        logsDispatcher.dispatchMessage("STARTED VIDEO BUCKETS REQUEST " + bucketsType, LogLevel.INFO);

        if (bucketsType == BucketsManager.BucketsType.FirstQuartileVideoBuckets ||
                bucketsType == BucketsManager.BucketsType.MidQuartileVideoBuckets ||
                bucketsType == BucketsManager.BucketsType.ThirdQuartileVideoBuckets ||
                bucketsType == BucketsManager.BucketsType.CompleteVideoBuckets) {

            VideoBucketsRequest videoBucketsRequest = new VideoBucketsRequest(
                    context,
                    requestId++,
                    bootstrapData,
                    visit,
                    measuredMilliseconds,
                    videoBuckets,
                    videoTime,
                    videoId,
                    bucketsType,
                    totalLandscape,
                    totalPortrait,
                    viewableLandscape,
                    viewablePortrait,
                    requestUrlBuilder,
                    logsDispatcher
            );

            videoBucketsRequest.setViewId(viewId);
            requestManager.addRequest(videoBucketsRequest);
        }
    }

    /**
     * Send video request.
     */
    @Override
    public void executeVideoRequest(Integer viewId, Dictionary additionalParameters) {
        if (bootstrapData == null)
            return;

        logsDispatcher.dispatchMessage("STARTED VIDEO REQUEST ", LogLevel.INFO);

        // Video requests receive the caller's dictionary of extra parameters and no measured time.
        VideoRequest videoRequest = new VideoRequest(
                context,
                requestId++,
                bootstrapData,
                visit,
                additionalParameters,
                requestUrlBuilder,
                logsDispatcher
        );

        videoRequest.setViewId(viewId);
        requestManager.addRequest(videoRequest);
    }

    /**
     * Send viewed quartile request.
     */
    @Override
    public void executeViewedQuartileRequest(Integer viewId, long totalLandscape, long totalPortrait, long viewableLandscape, long viewablePortrait, boolean maxAchieved, ViewabilityThread.QuartileEnum quartile) {
        if (bootstrapData == null)
            return;

        logsDispatcher.dispatchMessage("STARTED VIEWED QUARTILE REQUEST ", LogLevel.INFO);

        // Viewed and viewed-quartile requests also get initTimeMilliseconds, so both the start
        // time and the elapsed time reach them.
        ViewedQuartileRequest viewedQuartileRequest = new ViewedQuartileRequest(
                context,
                requestId++,
                bootstrapData,
                visit,
                initTimeMilliseconds,
                measuredMilliseconds,
                requestUrlBuilder,
                logsDispatcher,
                totalLandscape,
                totalPortrait,
                viewableLandscape,
                viewablePortrait,
                maxAchieved,
                quartile);

        viewedQuartileRequest.setViewId(viewId);
        requestManager.addRequest(viewedQuartileRequest);
    }

    /**
     * Send viewed request.
     */
    @Override
    public void executeViewedRequest(Integer viewId, long totalLandscape, long totalPortrait, long viewableLandscape, long viewablePortrait, boolean maxAchieved) {
        if (bootstrapData == null)
            return;

        logsDispatcher.dispatchMessage("STARTED VIEWED REQUEST ", LogLevel.INFO);

        ViewedRequest viewedRequest = new ViewedRequest(
                context,
                requestId++,
                bootstrapData,
                visit,
                initTimeMilliseconds,
                measuredMilliseconds,
                requestUrlBuilder,
                logsDispatcher,
                totalLandscape,
                totalPortrait,
                viewableLandscape,
                viewablePortrait,
                maxAchieved);

        viewedRequest.setViewId(viewId);
        requestManager.addRequest(viewedRequest);
    }

    /**
     * Send visit request.
     */
    @Override
    public void executeVisitRequest(String visitRequestUrl, WeakReference<WebView> webViewWeakReference, Integer viewId, WeakReference<Activity> activityReference, VisitRequestCallback visitRequestCallback, int flags, String additionalParams) {
        if (bootstrapData == null)
            return;

        logsDispatcher.dispatchMessage("STARTED VISIT REQUEST ", LogLevel.INFO);
        // Recomputed on each visit request, so requests built afterwards carry the new value; for
        // example, init at 1000 and now 3500 gives 2500. Math.abs keeps it non-negative if the
        // clock reads earlier than the init time.
        measuredMilliseconds = Math.abs(System.currentTimeMillis() - initTimeMilliseconds);

        // A null argument keeps the stored value; for example, after setAdditionalParams("a=1"), a
        // visit request with null still sends "a=1". An empty string, unlike in
        // setAdditionalParams, does replace it.
        if (additionalParams != null)
            this.additionalParams = additionalParams;

        VisitRequest visitRequest = new VisitRequest(
                context,
                requestId++,
                bootstrapData,
                visitRequestUrl,
                webViewWeakReference,
                activityReference,
                requestUrlBuilder,
                flags,
                this.additionalParams);

        visitRequest.setViewId(viewId);
        // The callback is handed to the request manager before the request is added.
        requestManager.setVisitRequestCallback(visitRequestCallback);
        requestManager.addRequest(visitRequest);
    }

    @Override
    public void setAdditionalParams(Integer viewId, String param) {
        // Null or empty strings are ignored, so once set the stored value can only be replaced,
        // never cleared.
        if (param == null || param.isEmpty())
            return;

         this.additionalParams = param;
    }

    @Override
    public void setBootstrapData(BootstrapData bootstrapData) {
        // The URL builder gets the same object, so the URLs it builds match the data the requests
        // carry. A null value makes every request method except the bootstrap one return early.
        this.bootstrapData = bootstrapData;
        requestUrlBuilder.setBootstrapData(bootstrapData);
    }

    @Override
    public void setJsImpressionId(Integer viewId, String jsImpressionId) {
        // The comparison ignores case, so "ABC" after "abc" counts as the same id and triggers no
        // new sync.
        if (jsImpressionId == null || jsImpressionId.equalsIgnoreCase(this.jsImpressionId))
            return;

        this.jsImpressionId = jsImpressionId;

        // Sync only when a visit with a non-empty impression id is already known; otherwise
        // setVisit sends it when the visit arrives.
        if (visit != null && !visit.getImpressionId().isEmpty()) {
            executeSyncOperation(viewId);
        }
    }

    @Override
    public void setVisit(Integer viewId, Visit visit) {
        // Visit does not override equals, so this skips only the very same object. A new Visit
        // with the same impression id counts as a change and can trigger another sync.
        if (visit == null || visit.equals(this.visit))
            return;

        this.visit = visit;
        // The impression id is registered with the request manager before the sync request is
        // built.
        requestManager.setVisit(viewId, visit.getImpressionId());

        if (jsImpressionId != null && !jsImpressionId.isEmpty()) {
            executeSyncOperation(viewId);
        }
    }
}
