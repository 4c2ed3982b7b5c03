/*
 * Accumulates per-tick measurements for one video ad and reports them through APIManager. Each
 * recordBuckets call adds one bootstrap viewability interval to the bucket chosen by the
 * BucketsSelector, to the audio total when the ad has audio, and to the time totals for the
 * current screen orientation. sendBuckets reports everything for a video event and then zeroes
 * only the seven buckets and the audio total. The four orientation totals keep growing for the
 * lifetime of the manager.
 */
package com.valsalor.dvsdk.managers;

import android.app.Activity;
import android.content.res.Configuration;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.utils.BucketsSelector;
import com.valsalor.dvsdk.utils.LogsDispatcher;

import java.lang.ref.WeakReference;

public class VideoBucketsManagerImpl implements BucketsManager{

  private final BucketsSelector                   bucketsSelector;
  private final APIManager                        apiManager;
  /**
   * Has seven slots, so the selector must return an index from 0 to 6.
   */
  private long[]                                  viewabilityBuckets;
  private long                                    audioBucket;
  private final BootstrapData                     bootstrapData;
  private final LogsDispatcher                    logsDispatcher;
  private final WeakReference<Activity>           activity;

  /**
   * The viewable totals count only ticks at 50 percent or more in view; the total ones count every
   * tick.
   */
  private long                                 viewablePortraitAccumulation;
  private long                                 totalPortraitAccumulation;
  private long                                 viewableLandscapeAccumulation;
  private long                                 totalLandscapeAccumulation;

  public VideoBucketsManagerImpl(
          WeakReference<Activity> activity,
          BootstrapData bootstrapData,
          APIManager apiManager,
          BucketsSelector bucketsSelector,
          LogsDispatcher logsDispatcher) {
    this.bootstrapData = bootstrapData;
    this.apiManager = apiManager;
    this.bucketsSelector = bucketsSelector;
    this.logsDispatcher = logsDispatcher;
    this.viewabilityBuckets = new long[7];
    this.activity = activity;
    this.viewablePortraitAccumulation = 0;
    this.totalPortraitAccumulation = 0;
    this.viewableLandscapeAccumulation = 0;
    this.totalLandscapeAccumulation = 0;
  }

  @Override
  public long getTotalLandscapeAccumulation() {
    return totalLandscapeAccumulation;
  }

  @Override
  public long getTotalPortraitAccumulation() {
    return totalPortraitAccumulation;
  }

  @Override
  public long getViewableLandscapeAccumulation() {
    return viewableLandscapeAccumulation;
  }

  @Override
  public long getViewablePortraitAccumulation() {
    return viewablePortraitAccumulation;
  }

  /**
   * Example with an interval of 200: viewPercentage 60 in portrait adds 200 to the selected
   * bucket, to viewablePortrait and to totalPortrait, and returns true unless the selector chose
   * bucket 6. viewPercentage 0 adds 200 to its bucket and to totalPortrait only, and returns
   * false.
   */
  @Override
  public boolean recordBuckets(float viewPercentage, boolean adHasAudio, int streamTime) {
    boolean isViewable = true;
    int bucketNumber = bucketsSelector.getBucket(viewPercentage);
    // The bucket is charged before the zero override below, so a fully hidden tick still counts in
    // the bucket the selector picked.
    viewabilityBuckets[bucketNumber] += bootstrapData.getViewabilityInterval();

    // for viewability, we need to know static ad was not at all in view
    if (viewPercentage == 0) {
      bucketNumber = 6;
    }

    // handle audio on
    if (adHasAudio) {
      audioBucket = audioBucket + bootstrapData.getViewabilityInterval();
    }

    // handle viewable time per orientation
    if (bucketNumber != 12 && viewPercentage >= 50) {
      // activity.get() must still return the activity, since the orientation is read through it on
      // every tick.
      int orientation =  this.activity.get().getResources().getConfiguration().orientation;
      if (orientation == Configuration.ORIENTATION_PORTRAIT)
      {
        viewablePortraitAccumulation += bootstrapData.getViewabilityInterval();
      }
      else
      {
        viewableLandscapeAccumulation += bootstrapData.getViewabilityInterval();
      }
    }

    // handle total time per orientation
    if (this.activity.get().getResources().getConfiguration().orientation ==
            Configuration.ORIENTATION_PORTRAIT) {
      totalPortraitAccumulation = totalPortraitAccumulation + bootstrapData.getViewabilityInterval();
    }
    else
    {
      totalLandscapeAccumulation = totalLandscapeAccumulation + bootstrapData.getViewabilityInterval();
    }

    if (bucketNumber == 6) {
      isViewable =false;
    }

    // The running buckets are logged on every tick, not only when they are sent.
    logsDispatcher.dispatchBucketsEvent(viewabilityBuckets, streamTime);

    return isViewable;
  }

  @Override
  public void sendBuckets(int adIdHash, BucketsManager.BucketsType videoBucketType, String timeStamp) {
    apiManager.executeVideoBucketsRequest(
            adIdHash,
            viewabilityBuckets,
            audioBucket,
            timeStamp,
            videoBucketType,
            viewablePortraitAccumulation,
            viewableLandscapeAccumulation,
            totalPortraitAccumulation,
            totalLandscapeAccumulation);
    // Buckets and audio restart for the next period, while the orientation totals are left
    // unchanged.
    for (int i = 0; i < 7; i++) {
      viewabilityBuckets[i] = 0;
    }
    // reset audio bucket
    audioBucket = 0;
  }
}
