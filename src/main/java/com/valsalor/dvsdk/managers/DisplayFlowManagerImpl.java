/*
 * Specializes the flow manager for display ads. load refreshes the location, sends a visit request
 * unless in advertiser mode, runs start, and starts periodic viewability sampling in publisher
 * mode. start sends the measured request and then begins polling for the ad's web view. paused
 * cancels the viewability schedule and resumed recreates it; both work on the viewabilityFuture
 * field it shares with the base class. stop lets the base class cancel its schedules and then
 * submits the collected display buckets.
 */
package com.valsalor.dvsdk.managers;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.ModeDefinition;
import com.valsalor.dvsdk.threads.ViewabilityThread;
import com.valsalor.dvsdk.utils.BucketsSelector;
import com.valsalor.dvsdk.utils.FlowStateDefinition;
import com.valsalor.dvsdk.utils.LayoutTraverserUtil;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class DisplayFlowManagerImpl extends FlowManagerImpl {

    DisplayFlowManagerImpl(Context context, LocationService locationService, APIManager apiManager,
                           ViewabilityThread viewabilityThread,
                           BucketsManager bucketsManager, String adUrl, BootstrapData bootstrapData,
                           ScheduledExecutorService viewabilityExecutor,
                           ScheduledExecutorService tagInjectionExecutor,
                           ScheduledExecutorService viewSearchExecutor, long timeout,
                           WeakReference<View> adView,
                           WeakReference<Activity> activity,
                           RequestUrlBuilder requestBuilder,
                           BucketsSelector bucketsSelector,
                           ViewabilityManager viewabilityManager, LogsDispatcher logsDispatcher, LayoutTraverserUtil layoutTraverserUtil, ErrorManager errorManager, int adType, String adId) {

        super(context, locationService, apiManager, viewabilityThread, bucketsManager, adUrl, bootstrapData, viewabilityExecutor, tagInjectionExecutor, viewSearchExecutor, timeout, adView, activity, requestBuilder, bucketsSelector, viewabilityManager, logsDispatcher, layoutTraverserUtil, errorManager, adType, adId);
    }

    //==============================================================================================
    // FlowManager
    //==============================================================================================

    @Override
    public void load(String adId) {
        FlowStateDefinition flowStateDefinition = FlowStateDefinition.adLoadedDef;
        // LocationService raises any refresh value below 5 minutes to 5, and it skips the lookup
        // when the stored fix is newer than that.
        locationService.updateLocation(context, bootstrapData.getLocationMinimumRefreshTime());
        if (bootstrapData.getMode() != ModeDefinition.AdvertiserMode) {
            // In advertiser mode the visit request is sent instead from
            // tagInjectorFinishedTagInfoInjection, once the tag id is known.
            apiManager.executeVisitRequest(adUrl, webView, adIdHash, activity, this, adType, adId);
        }

        // If the view has been collected, the argument is null and the stored reference is empty
        // too, so no measured request is sent, though the web view search still starts.
        start(adView.get(), adId);

        // Other modes start sampling later: advertiser mode after tag info injection finishes, and
        // agency mode after tag injection succeeds.
        if (bootstrapData.getMode() == ModeDefinition.PublisherMode)
            startViewabilityInspection();
    }

    /**
     * Cancels the scheduled viewability inspection while paused
     */
    @Override
    public void paused(String adId) {
        super.paused(adId);

        // Nothing has been scheduled yet if the ad is paused before sampling starts.
        if (viewabilityFuture == null) {
            return;
        }

        // cancel(true) interrupts a sample that is in progress. The cancelled future stays stored,
        // so resumed sees it as done and schedules a new one.
        viewabilityFuture.cancel(true);
    }

    @Override
    public void resumed() {
        // A schedule that is still running is kept; otherwise a new one is created with no
        // initial delay and replaces the stored future.
        if (viewabilityFuture != null && !viewabilityFuture.isDone()) {
            return;
        }
        viewabilityFuture = viewabilityExecutor.scheduleAtFixedRate(viewabilityThread, 0L, bootstrapData.getViewabilityInterval(), TimeUnit.MILLISECONDS);
    }

    @Override
    public void start(View adView, String adId) {
        super.start(adView, adId);
        // The stored weak reference is searched rather than the argument, so the search always
        // walks the view given at construction.
        startWebViewSearch(this.adView);
    }

    // after stopping, send the collected buckets
    @Override
    public void stop() {
        super.stop();

        // By this point the base stop has cancelled the viewability schedule, so that schedule no
        // longer changes the buckets while they are sent. A null manager skips the send.
        if (bucketsManager != null)
            bucketsManager.sendBuckets(adIdHash, BucketsManager.BucketsType.DisplayBuckets, "");
    }
}
