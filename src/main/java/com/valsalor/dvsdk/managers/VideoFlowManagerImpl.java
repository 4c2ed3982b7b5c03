package com.valsalor.dvsdk.managers;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.threads.ViewabilityThread;
import com.valsalor.dvsdk.utils.BucketsSelector;
import com.valsalor.dvsdk.utils.FlowStateDefinition;
import com.valsalor.dvsdk.utils.LayoutTraverserUtil;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Video flow where each quartile, completion, duration or volume event sends the buckets tagged
 * with that event's type. Because sendBuckets clears them, each request covers only the time since
 * the last event.
 */
class VideoFlowManagerImpl extends FlowManagerImpl{

  /**
   * Constructor
   *
   * @param context                     The initial context.
   * @param locationService             Our LocationService instance.
   * @param apiManager                  The APIManager instance.
   * @param apiKey                      The apiKey given
   * @param bootstrapData               The Bootstrap data.
   * @param viewabilityExecutor         The ViewabilityThread launcher.
   * @param webView                     A weak reference to the webView.
   * @param activity                    A weak reference to the activity.
   * @param requestUrlBuilder           Our requestUrl builder.
   * @param bucketsSelector             The bucket selector object.
   * @param viewabilityManager          The viewability manager.
   * @param logsDispatcher              Our logsDispatcher instance
   * @param layoutTraverserUtil         The layout traverser utility object
   * @param errorManager                The error manager instance.
   */
  VideoFlowManagerImpl(
          Context context,
          LocationService locationService,
          APIManager apiManager,
          String apiKey,
          BootstrapData bootstrapData,
          ScheduledThreadPoolExecutor viewabilityExecutor,
          long viewabilityThreadTimeout,
          WeakReference<View> webView,
          WeakReference<Activity> activity,
          RequestUrlBuilder requestUrlBuilder,
          BucketsSelector bucketsSelector,
          ViewabilityManager viewabilityManager,
          LogsDispatcher logsDispatcher,
          LayoutTraverserUtil layoutTraverserUtil,
          ErrorManager errorManager,
          int adId, String className) {
    super(context, locationService, apiManager, apiKey, bootstrapData, viewabilityExecutor,
          viewabilityThreadTimeout, webView, activity,requestUrlBuilder,bucketsSelector,viewabilityManager,
      logsDispatcher, layoutTraverserUtil,errorManager, adId, className);
  }

  @Override
  public void adImpression() {
    // Video ads send nothing on impression; measurement begins in start.
    return;
  }

  @Override
  public void complete(String streamTime) {
    if  (this.bucketsManager != null) {
      // Buckets are sent before the quartile is reported to the viewability thread.
      this.bucketsManager.sendBuckets(adIdHash, BucketsManager.BucketsType.CompleteVideoBuckets, streamTime);
    }
    if  (this.viewabilityThread != null) {
      this.viewabilityThread.QuartileViewabilityEventSent(ViewabilityThread.QuartileEnum.ForthQuartile);
    }
  }

  @Override
  public void durationChange() {
    if  (this.bucketsManager != null) {
      // Duration and volume changes carry an empty timestamp, unlike the quartile events.
      this.bucketsManager.sendBuckets(adIdHash, BucketsManager.BucketsType.DurationChangedBuckets, "");
    }
  }

  @Override
  public void firstQuartile(String streamTime) {
    if  (this.bucketsManager != null) {
      this.bucketsManager.sendBuckets(adIdHash, BucketsManager.BucketsType.FirstQuartileVideoBuckets, streamTime);
    }
    if  (this.viewabilityThread != null) {
      this.viewabilityThread.QuartileViewabilityEventSent(ViewabilityThread.QuartileEnum.FirstQuartile);
    }
  }

  @Override
  public void load(String DATEC) {

    FlowStateDefinition loadedState = FlowStateDefinition.adLoadedDef;
    // request for a new location
    this.locationService.updateLocation(this.context, this.bootstrapData.getLocationMinimumRefreshTime());

    // send the visit request
    apiManager.executeVisitRequest(adUrl, webView, adIdHash, activity, this, adType, DATEC);
  }

  @Override
  public void midpoint(String streamTime) {
    if  (this.bucketsManager != null) {
      this.bucketsManager.sendBuckets(adIdHash, BucketsManager.BucketsType.MidQuartileVideoBuckets, streamTime);
    }
    if  (this.viewabilityThread != null) {
      this.viewabilityThread.QuartileViewabilityEventSent(ViewabilityThread.QuartileEnum.SecondQuartile);
    }
  }

  @Override
  public void mute(String timeStamp) {
    // Mute reports the orientation counters, which sendBuckets never resets, so the values are
    // totals since the manager was created.
    this.apiManager.executeMuteRequest(
        adIdHash,
            timeStamp,
            this.bucketsManager.getViewablePortraitAccumulation(),
            this.bucketsManager.getViewableLandscapeAccumulation(),
            this.bucketsManager.getTotalPortraitAccumulation(),
            this.bucketsManager.getTotalLandscapeAccumulation()
    );
  }

  @Override
  public void paused(String timeStamp) {
    // The parent's pause handling runs first. If no viewability check was ever scheduled, the
    // method returns there and no pause request is sent.
    super.paused(timeStamp);

    // Stop the viewability checks
    ScheduledFuture viewabilityFuture = this.viewabilityFuture;
    if (viewabilityFuture == null) { return; }
    // cancel(true) also interrupts a check that is in progress.
    viewabilityFuture.cancel(true);
    this.apiManager.executePauseRequest(
        adIdHash,
            timeStamp,
            this.bucketsManager.getViewablePortraitAccumulation(),
            this.bucketsManager.getViewableLandscapeAccumulation(),
            this.bucketsManager.getTotalPortraitAccumulation(),
            this.bucketsManager.getTotalLandscapeAccumulation());
  }

  @Override
  public void resumed() {
    // Checks restart at once and then repeat every bootstrap viewability interval, in
    // milliseconds. A schedule that is still running is cancelled first, since adResumed hands
    // in a new viewability thread each time; paused cancels the one stored here.
    if (this.viewabilityFuture != null) { this.viewabilityFuture.cancel(true); }
    this.viewabilityFuture = this.viewabilityExecutor.scheduleAtFixedRate(this.viewabilityThread, 0,
            this.bootstrapData.getViewabilityInterval(), TimeUnit.MILLISECONDS);
  }

  @Override
  public void start(View streamAdView, String DATEC) {
    // The parent start runs before viewability inspection begins.
    super.start(streamAdView, DATEC);
    startViewabilityInspection();
  }

  @Override
  public void thirdQuartile(String streamTime) {
    if  (this.bucketsManager != null) {
      this.bucketsManager.sendBuckets(adIdHash, BucketsManager.BucketsType.ThirdQuartileVideoBuckets, streamTime);
    }
    if  (this.viewabilityThread != null) {
      this.viewabilityThread.QuartileViewabilityEventSent(ViewabilityThread.QuartileEnum.ThirdQuartile);
    }
  }

  @Override
  public void volumeChange() {
    if  (this.bucketsManager != null) {
      this.bucketsManager.sendBuckets(adIdHash, BucketsManager.BucketsType.VolumeChangedBuckets, "");
    }
  }
}
