/*
 * Coordinates one ad's measurement through three scheduled tasks: a web view search, tag injection
 * and viewability sampling. It reacts to their callbacks and to visit results by calling the API
 * manager. start sends the measured request, and startWebViewSearch polls every 100 ms until a
 * search callback ends it. In advertiser mode, search success starts tag injection, whose
 * callbacks attach the tag id and impression id and start sampling. In publisher mode, a finished
 * viewability check starts tag injection once webView is set. stop cancels sampling and tag
 * injection and clears the impression id and the extra parameters.
 */
package com.valsalor.dvsdk.managers;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.entities.ModeDefinition;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.threads.JSInjectionThreadCallback;
import com.valsalor.dvsdk.threads.TagThread;
import com.valsalor.dvsdk.threads.ViewabilityThread;
import com.valsalor.dvsdk.threads.ViewabilityThreadCallback;
import com.valsalor.dvsdk.threads.WebViewSearcherCallback;
import com.valsalor.dvsdk.threads.WebViewSearcherThread;
import com.valsalor.dvsdk.utils.BucketsSelector;
import com.valsalor.dvsdk.utils.FlowStateDefinition;
import com.valsalor.dvsdk.utils.LayoutTraverserUtil;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Class for managing the flow of actions according to the Plugin events
 */
class FlowManagerImpl implements FlowManager, VisitRequestCallback, JSInjectionThreadCallback, ViewabilityThreadCallback, WebViewSearcherCallback {
    protected final Context context;
    protected final LocationService locationService;

    protected final String adUrl;
    protected final BootstrapData bootstrapData;
    protected final WeakReference<View> adView;

    protected final WeakReference<Activity> activity;

    final APIManager apiManager;
    /**
     * This must be set before start, which reads its four accumulations without a null check.
     */
    BucketsManager bucketsManager;

    ViewabilityThread viewabilityThread;
    /**
     * The field is package-private so DisplayFlowManagerImpl can cancel and replace it. Null means
     * either no schedule was created or stop cleared it.
     */
    ScheduledFuture viewabilityFuture;
    private ScheduledFuture scheduledTagThread;
    final ScheduledExecutorService viewabilityExecutor;

    private final LayoutTraverserUtil layoutTraverserUtil;
    protected final LogsDispatcher logsDispatcher;
    private final ErrorManager errorManager;
    private final ScheduledExecutorService tagInjectionExecutor;
    private final ScheduledExecutorService viewSearchExecutor;

    /**
     * This is the key under which the API manager stores the visit, impression id and additional
     * parameters for this ad.
     */
    final int adIdHash;
    protected final int adType;
    /**
     * This flag makes sure repeated search successes start tag injection only once.
     */
    private boolean startedTagInspection;
    /**
     * It is set from the search result in advertiser mode, and it is read by tag injection and by
     * the advertiser-mode visit request.
     */
    protected WeakReference<WebView> webView;
    private ScheduledFuture scheduledViewSearchThread;

    /**
     * It is non-null once tag inspection has started; viewabilityCheckFinished relies on that to
     * start it at most once, and visitRequestFinished forwards visits to it.
     */
    private TagThread jsInjectionThread;

    private WebViewSearcherThread webViewSearcherThread;
    private final String adId;

    FlowManagerImpl(Context context, LocationService locationService, APIManager apiManager, ViewabilityThread viewabilityThread,
                    BucketsManager bucketsManager, String adUrl,
                    BootstrapData bootstrapData,
                    ScheduledExecutorService viewabilityExecutor, ScheduledExecutorService tagInjectionExecutor, ScheduledExecutorService viewSearchExecutor, long timeout,
                    WeakReference<View> baseView,
                    WeakReference<Activity> activity,
                    RequestUrlBuilder requestBuilder,
                    BucketsSelector bucketsSelector,
                    ViewabilityManager viewabilityManager,
                    LogsDispatcher logsDispatcher,
                    LayoutTraverserUtil layoutTraverserUtil, ErrorManager errorManager, int adType, String adId) {

        FlowStateDefinition flowStateDefinition = FlowStateDefinition.adStoppedDef;

        this.adUrl = adUrl;
        this.bootstrapData = bootstrapData;
        this.adView = baseView;
        this.activity = activity;
        this.apiManager = apiManager;
        this.bucketsManager = bucketsManager;
        this.viewabilityThread = viewabilityThread;
        this.adId = adId;
        // When adId is null, the view's hash is used instead, so baseView and its referent must
        // then be non-null or this throws. For example, adId "abc" gives a hash of 96354.
        this.adIdHash = adId != null ? adId.hashCode() : baseView.get().hashCode();
        if(this.viewabilityThread != null) {
            // Registering this object as the callback lets the thread report finished checks to
            // viewabilityCheckFinished.
            this.viewabilityThread.setViewabilityThreadCallback(this);
        }

        this.adType = adType;
        this.viewabilityExecutor = viewabilityExecutor;
        this.tagInjectionExecutor = tagInjectionExecutor;
        this.layoutTraverserUtil = layoutTraverserUtil;
        this.logsDispatcher = logsDispatcher;
        this.errorManager = errorManager;
        this.viewSearchExecutor = viewSearchExecutor;
        this.context = context;
        this.locationService = locationService;
    }

    FlowManagerImpl(Context context, LocationService locationService, APIManager apiManager,
                    String adUrl,
                    BootstrapData bootstrapData,
                    ScheduledExecutorService viewabilityExecutor, long timeout,
                    WeakReference<View> baseView,
                    WeakReference<Activity> activity,
                    RequestUrlBuilder requestBuilder,
                    BucketsSelector bucketsSelector,
                    ViewabilityManager viewabilityManager,
                    LogsDispatcher logsDispatcher,
                    LayoutTraverserUtil layoutTraverserUtil, ErrorManager errorManager, int adType, String adId) {
        // This form leaves the viewability thread, the buckets manager and the tag and search
        // executors null. Only the thread and the buckets manager can be supplied later, through
        // their setters.
        this(context, locationService, apiManager, null, null, adUrl, bootstrapData, viewabilityExecutor, null, null, timeout, baseView, activity, requestBuilder, bucketsSelector, viewabilityManager, logsDispatcher, layoutTraverserUtil, errorManager, adType, adId);
    }

    @Override
    public void mute(String adId) {

    }

    @Override
    public void paused(String adId) {
        FlowStateDefinition flowStateDefinition = FlowStateDefinition.adPausedDef;
    }

    @Override
    public void resumed() {
        FlowStateDefinition flowStateDefinition = FlowStateDefinition.adStartedDef;
    }

    /**
     * Sends the measured request with the ad view's size in dp and the accumulated viewability times
     */
    @Override
    public void start(View adView, String adId) {

        // Width and height are divided by density to give dp; for example, a 640×100 px view at
        // density 2.0 is sent as 320×50.
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        FlowStateDefinition flowStateDefinition = FlowStateDefinition.adStartedDef;

        // The stored view is used while it is still alive. The argument is used only when the
        // stored reference is absent or collected, and if neither exists no request is sent.
        if (this.adView == null || this.adView.get() == null) {
            if (adView != null) {
                apiManager.executeMeasuredRequest(adIdHash,
                        adView.getWidth() / displayMetrics.density,
                        adView.getHeight() / displayMetrics.density,
                        adId,
                        bucketsManager.getViewablePortraitAccumulation(),
                        bucketsManager.getViewableLandscapeAccumulation(),
                        bucketsManager.getTotalPortraitAccumulation(),
                        bucketsManager.getTotalLandscapeAccumulation());
            }
        } else {

            apiManager.executeMeasuredRequest(adIdHash,
                    this.adView.get().getWidth() / displayMetrics.density,
                    this.adView.get().getHeight() / displayMetrics.density,
                    adId,
                    bucketsManager.getViewablePortraitAccumulation(),
                    bucketsManager.getViewableLandscapeAccumulation(),
                    bucketsManager.getTotalPortraitAccumulation(),
                    bucketsManager.getTotalLandscapeAccumulation());
        }
    }

    @Override
    public void volumeChange() {

    }

    @Override
    public void durationChange() {

    }

    @Override
    public void linearChange() {

    }

    @Override
    public void complete(String ad_id) {

    }

    /**
     * Stops the inspectors
     */
    @Override
    public void stop() {
        FlowStateDefinition flowStateDefinition = FlowStateDefinition.adStoppedDef;
        // This does not stop the web view search or its executor; those end only through the
        // search callbacks.
        stopInspectorsAndDeleteJSImpressionId();
    }

    @Override
    public void load(String ad_id) {
    }

    @Override
    public void firstQuartile(String ad_id) {
    }

    @Override
    public void midpoint(String ad_id) {
    }

    @Override
    public void thirdQuartile(String ad_id) {
    }

    @Override
    public FlowStateDefinition getStatus() {
        return null;
    }

    @Override
    public void setBucketsManager(BucketsManager bucketsManager) {
        this.bucketsManager = bucketsManager;
    }

    @Override
    public BucketsManager getBucketsManager() {
        return this.bucketsManager;
    }

    @Override
    public void setViewabilityThread(ViewabilityThread viewabilityThread) {
        // The setter registers the callback just as the constructor does, so a replacement thread
        // reports here too.
        this.viewabilityThread = viewabilityThread;
        if(this.viewabilityThread != null) {
            this.viewabilityThread.setViewabilityThreadCallback(this);
        }
    }

    @Override
    public void adImpression() {

    }

    private void startTagInspection() {
        logsDispatcher.dispatchMessage("startTagInspection ", LogLevel.VERBOSE);

        // The task gets the current webView reference, which in advertiser mode is the web view
        // found by the search.
        jsInjectionThread = new TagThread(bootstrapData, webView, this, logsDispatcher, errorManager);

        // It runs immediately and then every getJsInterval milliseconds until a tag injector
        // callback or stop cancels it.
        scheduledTagThread = tagInjectionExecutor.scheduleAtFixedRate(jsInjectionThread, 0, bootstrapData.getJsInterval(), TimeUnit.MILLISECONDS);
    }

    /**
     * stops the inspectors and delete their associated impression ID at the visit manager
     */
    private void stopInspectorsAndDeleteJSImpressionId() {
        // The futures are nulled after cancelling so that startViewabilityInspection can schedule
        // again after stop.
        if(viewabilityFuture != null) {
            viewabilityFuture.cancel(true);
            viewabilityFuture = null;
        }
        if(scheduledTagThread != null) {
            scheduledTagThread.cancel(true);
            scheduledTagThread = null;
        }

        apiManager.setJsImpressionId(null, null);
        apiManager.setAdditionalParams(null, null);
    }

    /**
     * Start the viewability inspection, using a timer thread
     */
    void startViewabilityInspection() {
        logsDispatcher.dispatchMessage("startViewabilityInspection ", LogLevel.VERBOSE);
        // A stored future blocks a new schedule, even a cancelled one left behind by paused, so
        // resumed handles rescheduling in that case. A null thread silently schedules nothing.
        if(viewabilityFuture == null) {
            if (viewabilityThread != null) {
                viewabilityFuture = viewabilityExecutor.scheduleAtFixedRate(viewabilityThread, 0, bootstrapData.getViewabilityInterval(), TimeUnit.MILLISECONDS);
            }
        }
    }

    void startWebViewSearch(WeakReference<View> _view) {
        logsDispatcher.dispatchMessage("startSearchWebView ", LogLevel.DEBUG);

        webViewSearcherThread = new WebViewSearcherThread(_view, layoutTraverserUtil, logsDispatcher, errorManager, this);

        // It runs at once and then every 100 ms, and polling ends only when a search callback
        // cancels it.
        scheduledViewSearchThread = viewSearchExecutor.scheduleAtFixedRate(webViewSearcherThread, 0, 100, TimeUnit.MILLISECONDS);
    }

    //==============================================================================================
    // JSInjectionThreadCallback
    //==============================================================================================

    @Override
    public void tagInjectorFinishedTagInfoInjection(WeakReference<WebView> webView, String tagId) {
        // The tag id is stored as additional parameters under adIdHash in every mode.
        apiManager.setAdditionalParams(adIdHash, tagId);
        if(bootstrapData.getMode() == ModeDefinition.AdvertiserMode) {
            // This passes the web view found by the search rather than the callback argument, and
            // uses the tag id as the ad id.
            apiManager.executeVisitRequest(adUrl, this.webView, adIdHash, activity, this, adType, tagId);
            startViewabilityInspection();
        }
    }

    @Override
    public void tagInjectorSucceeded(WeakReference<WebView> webView, String impressionId) {
        // Quotes are stripped anywhere in the id; for example, 'abc123' becomes abc123.
        impressionId = impressionId.replace("'","");
        impressionId = impressionId.replace("\"","");
        apiManager.setJsImpressionId(adIdHash, impressionId);
        if(bootstrapData.getMode() == ModeDefinition.AgencyMode)
            startViewabilityInspection();
    }

    @Override
    public void tagInjectorFailed(WeakReference<WebView> webView) {
        // The reference is kept after cancelling, so a later stop cancels it again with no further
        // effect.
        if(scheduledTagThread != null) {
            scheduledTagThread.cancel(true);
        }
    }

    @Override
    public void tagInjectorFinishedAllInjections(WeakReference<WebView> webView) {
        if(scheduledTagThread != null) {
            scheduledTagThread.cancel(true);
        }
    }

    //==============================================================================================
    // ViewabilityThreadCallback
    //==============================================================================================

    @Override
    public void viewabilityCheckFinished(WeakReference<View> adView) {
        // In publisher mode, tag injection starts once, after the first check that finds webView
        // set; later checks see jsInjectionThread as non-null.
        if(bootstrapData.getMode() == ModeDefinition.PublisherMode && webView != null)
            if(jsInjectionThread == null)
                startTagInspection();
    }

    //==============================================================================================
    // WebViewSearcherCallback
    //==============================================================================================

    @Override
    public void viewSearchFailed() {
        logsDispatcher.dispatchMessage("viewSearchFailed",  LogLevel.ERROR);

        if(scheduledViewSearchThread != null) {
            scheduledViewSearchThread.cancel(true);
            scheduledViewSearchThread = null;
            // shutdownNow ends the whole executor, so any other task on it is stopped and a later
            // startWebViewSearch with it would be rejected.
            viewSearchExecutor.shutdownNow();
        }
    }

    @Override
    public void viewSearchSucceeded(WeakReference<WebView> _webView) {
        logsDispatcher.dispatchMessage("viewSearchSucceeded",  LogLevel.ERROR);

        if(scheduledViewSearchThread != null) {
            scheduledViewSearchThread.cancel(true);
            scheduledViewSearchThread = null;
            viewSearchExecutor.shutdownNow();
        }

        // Only the first success in advertiser mode stores the web view and starts tag injection;
        // in other modes the found web view is not kept.
        if(!startedTagInspection && bootstrapData.getMode() == ModeDefinition.AdvertiserMode) {
            startedTagInspection = true;
            webView = _webView;
            startTagInspection();
        }
    }

    //==============================================================================================
    // VisitRequestCallback
    //==============================================================================================

    @Override
    public void visitRequestFinished(Visit visit) {

        apiManager.setVisit(adIdHash, visit);

        // The tag thread receives the visit only if it already exists when the response arrives.
        if(jsInjectionThread != null)
            jsInjectionThread.setVisit(visit);
    }

    @Override
    public void visitRequestFailed(String errorMessage) {
        // The failure text goes straight to the error request, bypassing ErrorManager's feature
        // bit and cap.
        apiManager.executeErrorRequest(errorMessage);
    }
}
