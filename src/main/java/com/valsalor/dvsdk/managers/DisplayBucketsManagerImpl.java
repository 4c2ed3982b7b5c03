/*
 * Accumulates display-ad viewability time, one sample per recordBuckets call. Each sample adds one
 * viewability interval to a bucket chosen from the missed area, to the total for the current
 * orientation and, when the sample counts as viewable, to that orientation's viewable counter.
 * After each sample the running bucket array is dispatched to the logs. sendBuckets hands the
 * array and the four counters to the API manager. No method here resets any of this state, so
 * every value is cumulative for the life of the instance.
 */
package com.valsalor.dvsdk.managers;

import android.content.Context;
import android.content.res.Configuration;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.utils.BucketsSelector;
import com.valsalor.dvsdk.utils.LogsDispatcher;

class DisplayBucketsManagerImpl implements BucketsManager {

    private final Context appContext;
    private final BootstrapData bootstrapData;
    private final APIManager apiManager;
    private final BucketsSelector bucketsSelector;
    private final LogsDispatcher logsDispatcher;
    private long[] viewabilityBuckets;
    private long viewablePortraitAccumulation;
    private long totalPortraitAccumulation;
    private long viewableLandscapeAccumulation;
    private long totalLandscapeAccumulation;

    DisplayBucketsManagerImpl(Context appContext, BootstrapData mBootstrapData, APIManager mAPIManager, BucketsSelector mBucketsSelector, LogsDispatcher logsDispatcher) {
        this.bootstrapData = mBootstrapData;
        this.apiManager = mAPIManager;
        this.bucketsSelector = mBucketsSelector;
        this.logsDispatcher = logsDispatcher;
        this.appContext = appContext;

        // The array has thirteen slots, indices 0 to 12, so bucketsSelector.getBucket must return
        // a value in that range or the increment below throws.
        viewabilityBuckets = new long[13];
        viewablePortraitAccumulation = 0;
        totalPortraitAccumulation = 0;
        viewableLandscapeAccumulation = 0;
        totalLandscapeAccumulation = 0;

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
     * Store an item the correct place at the buckets array
     *
     * @return false when the value falls in the last bucket, true otherwise
     */
    @Override
    public boolean recordBuckets(float missedAreaInPixels, boolean adHasChangedSize, int adIdHash) {
        int bucket = bucketsSelector.getBucket(missedAreaInPixels);
        // increase the bucket by the viewability interval
        viewabilityBuckets[bucket] += bootstrapData.getViewabilityInterval();

        boolean visibilityChange = true;
        // Forcing the bucket to 12 affects only the viewable accumulation and the return value,
        // not the array slot that was already incremented.
        if (missedAreaInPixels == 0) bucket = 12; // set the no change flag
        // Time counts as viewable only when the bucket is not 12 and the missed area is at least
        // 50 pixels. For example, a missed area of 30 adds only to the orientation total, and a
        // missed area of 0 forces bucket 12 and also adds only to the total.
        if (bucket != 12 && missedAreaInPixels >= 50) {
            if (appContext.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT) {
                viewablePortraitAccumulation += bootstrapData.getViewabilityInterval();
            } else {
                viewableLandscapeAccumulation += bootstrapData.getViewabilityInterval();
            }
        }
        // accumulate the total time per orientation
        if (appContext.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
            totalPortraitAccumulation += bootstrapData.getViewabilityInterval();
        } else {
            totalLandscapeAccumulation += bootstrapData.getViewabilityInterval();
        }

        // The live array is passed after every sample, so the logged values grow with each call.
        logsDispatcher.dispatchBucketsEvent(viewabilityBuckets, adIdHash);

        // The method returns false exactly when the missed area was 0 or the selector returned 12.
        if (bucket == 12) {
            visibilityChange = false;
        }

        return visibilityChange;
    }

    @Override
    public void sendBuckets(int adIdHash, BucketsType type, String tagId) {
        // The array and counters are sent as they stand and are not cleared, so a second call
        // reports the same cumulative totals plus any samples recorded since.
        apiManager.executeDisplayBucketsRequest(adIdHash, viewabilityBuckets, viewablePortraitAccumulation,
                viewableLandscapeAccumulation, totalPortraitAccumulation, totalLandscapeAccumulation);

    }
}
