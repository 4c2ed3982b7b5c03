/*
 * Turns repeated on-screen measurements of one view into bucket records and one-time viewed
 * reports. run() hands the view to ViewabilityManager, together with the activity's focus state
 * and this object as callback. Each viewabilityCheckFinished converts the 0–1 result to a
 * percentage for handleBucketsAndIABViewed. Display ads build up time in iabViewabilityCount and
 * send one viewed request once the threshold is reached. Video ads use a per-quartile counter and
 * flag, which QuartileViewabilityEventSent resets as it moves from the first to the fourth
 * quartile. Each qualifying check adds the bootstrap viewability interval to a counter, and the
 * counter is compared with a threshold in milliseconds.
 */
package com.valsalor.dvsdk.threads;

import android.app.Activity;
import android.media.AudioManager;
import android.view.View;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.entities.ViewWrapper;
import com.valsalor.dvsdk.managers.APIManager;
import com.valsalor.dvsdk.managers.BucketsManager;
import com.valsalor.dvsdk.managers.ErrorManager;
import com.valsalor.dvsdk.managers.ViewabilityManager;
import com.valsalor.dvsdk.managers.ViewabilityManagerCallback;
import com.valsalor.dvsdk.utils.LogsDispatcher;

import java.lang.ref.WeakReference;

/**
 * A thread class reponsible for buckets/IAB/Quartiles viewability check.
 */
public class ViewabilityThread extends Thread implements ViewabilityManagerCallback {
    /**
     * Continuous-view thresholds in milliseconds for video and display.
     */
    public static final int IAB_VIDEO_VIEWABLE_THRESHOLD_MS = 2000;
    public static final int IAB_DISPLAY_VIEWABLE_THRESHOLD_MS = 1000;

    public enum QuartileEnum {
        FirstQuartile,
        SecondQuartile,
        ThirdQuartile,
        ForthQuartile
    }

    private final BootstrapData bootstrapData;
    private WeakReference<Activity> currentActivity;
    private final ViewWrapper inspectedView;
    private final APIManager apiManager;
    private final BucketsManager bucketsManager;
    private final ViewabilityManager viewabilityManager;
    private final AudioManager audioManager;
    private final int viewableThreasholdMS;
    private final boolean isVideo;
    private final LogsDispatcher logsDispatcher;
    private final ErrorManager errorManager;
    private final String adId;

    /**
     * Key for this view in bucket records and reports: the adId's hash when an adId is given,
     * otherwise the view object's hash.
     */
    private final int inspectedViewHashCode;

    /**
     * Accumulated display view time. It grows by one interval per qualifying check and returns to
     * 0 when viewability falls to 50% or below.
     */
    private long iabViewabilityCount;
    /**
     * Latched: once any check sees music-stream volume above 0, it stays true for the rest of this
     * thread's checks.
     */
    private boolean isVolumeEnabled;
    private boolean didSendIABViewabilityReport;

    private QuartileEnum quartileIndex;
    private long quartileViewabilityCount;
    private boolean didSendQuartileViewabilityReport;

    private ViewabilityThreadCallback viewabilityThreadCallback;

    public ViewabilityThread(BootstrapData bootstrapData,
                             WeakReference<Activity> currentActivity,
                             ViewWrapper inspectedView,
                             APIManager apiManager,
                             BucketsManager bucketsManager,
                             ViewabilityManager viewabilityManager,
                             AudioManager audioManager,
                             LogsDispatcher logsDispatcher,
                             ErrorManager errorManager, int viewableThreasholdMS, String adId, boolean isVideo) {
        this.bootstrapData = bootstrapData;
        this.currentActivity = currentActivity;
        this.inspectedView = inspectedView;
        this.apiManager = apiManager;
        this.bucketsManager = bucketsManager;
        this.viewabilityManager = viewabilityManager;
        this.audioManager = audioManager;
        this.viewableThreasholdMS = viewableThreasholdMS;
        this.isVideo = isVideo;

        iabViewabilityCount = 0;
        didSendIABViewabilityReport = false;
        this.logsDispatcher = logsDispatcher;
        this.errorManager = errorManager;
        this.adId = adId;

        // Without an adId, the weak referent must still be alive here, since its hashCode is read
        // during construction.
        if (adId == null)
            this.inspectedViewHashCode = inspectedView.getView().get().hashCode();
        else
            this.inspectedViewHashCode = adId.hashCode();

        isVolumeEnabled = false;
        quartileIndex = QuartileEnum.FirstQuartile;
        quartileViewabilityCount = 0;
        didSendQuartileViewabilityReport = false;
    }

    private void handleBucketsAndIABViewed(float viewabilityPercentage) {
        // Volume watcher
        if (audioManager != null && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
            isVolumeEnabled = true;
        }

        // recordBuckets is the left operand, so it runs on every check. The viewed logic runs only
        // when it returns true and at least 50% of the view is visible.
        if (bucketsManager.recordBuckets(viewabilityPercentage, isVolumeEnabled, inspectedViewHashCode)
                && viewabilityPercentage >= 50) {
            // Viewed report
            if (!isVideo) {

                // The count is compared before it grows. With a 100 ms interval and a 1000 ms
                // threshold, ten checks bring it from 0 to 1000, and the report goes out on the
                // eleventh.
                if (iabViewabilityCount >= viewableThreasholdMS) {
                    if (!didSendIABViewabilityReport) {

                        apiManager.executeViewedRequest(inspectedViewHashCode, bucketsManager.getViewablePortraitAccumulation(),
                                bucketsManager.getViewableLandscapeAccumulation(),
                                bucketsManager.getTotalPortraitAccumulation(),
                                bucketsManager.getTotalLandscapeAccumulation(),
                                inspectedView.isNative());

                        didSendIABViewabilityReport = true;
                    }
                }
                iabViewabilityCount += bootstrapData.getViewabilityInterval();
            } else {
                // Quartile viewability count
                if (quartileViewabilityCount >= viewableThreasholdMS) {
                    // One quartile request per quartile. The flag is re-armed only by
                    // QuartileViewabilityEventSent.
                    if (!didSendQuartileViewabilityReport) {

                        apiManager.executeViewedQuartileRequest(
                                inspectedViewHashCode,
                                bucketsManager.getViewablePortraitAccumulation(),
                                bucketsManager.getViewableLandscapeAccumulation(),
                                bucketsManager.getTotalPortraitAccumulation(),
                                bucketsManager.getTotalLandscapeAccumulation(),
                                inspectedView.isNative(),
                                quartileIndex);

                        didSendQuartileViewabilityReport = true;
                    }
                }

                // Must increment quartile viewability count in here as well
                quartileViewabilityCount += bootstrapData.getViewabilityInterval();
            }
        } else {
            // Viewability of view may have changed from viewable to non viewable
            // Must reset counter to reset viewability check
            if (viewabilityPercentage <= 50) {
                // Counters reset only at 50% or below. If recordBuckets returns false while more
                // than 50% is visible, both counts keep their values.
                iabViewabilityCount = 0;
                quartileViewabilityCount = 0;
            }
        }

        // Sent on every check whichever branch ran. The state notification carries
        // iabViewabilityCount even for video.
        logsDispatcher.dispatchViewabilityChangedNotification(viewabilityPercentage, inspectedViewHashCode);
        logsDispatcher.dispatchViewabilityStateChangedNotification(iabViewabilityCount, inspectedViewHashCode);
    }

    /**
     * Resets the quartile count and moves quartileIndex to the quartile after the given one,
     * re-arming the report flag. After the fourth quartile the flag stays true, so no further
     * quartile request is sent. The step is chosen from the argument, not from quartileIndex.
     */
    public void QuartileViewabilityEventSent(QuartileEnum quartileEnum) {
        quartileViewabilityCount = 0;

        if (quartileEnum == QuartileEnum.FirstQuartile) {
            quartileIndex = QuartileEnum.SecondQuartile;
            didSendQuartileViewabilityReport = false;
        } else if (quartileEnum == QuartileEnum.SecondQuartile) {
            quartileIndex = QuartileEnum.ThirdQuartile;
            didSendQuartileViewabilityReport = false;
        } else if (quartileEnum == QuartileEnum.ThirdQuartile) {
            quartileIndex = QuartileEnum.ForthQuartile;
            didSendQuartileViewabilityReport = false;
        } else if (quartileEnum == QuartileEnum.ForthQuartile) {
            // Leave flag as true to prevent another request
            didSendQuartileViewabilityReport = true;
        }
    }

    @Override
    public void run() {
        try {

            if (null == inspectedView.getView().get()) {
                logsDispatcher.dispatchMessage("inspectedView == null, aborting js inspection", LogLevel.ERROR);
                return;
            }

            // Treated as inactive when the activity is gone or no activity was given; otherwise
            // window focus decides.
            boolean isActivityActive = false;

            if (currentActivity != null && currentActivity.get() != null) {
                isActivityActive = currentActivity.get().hasWindowFocus();
            }

            // Results come back through viewabilityCheckFinished on this object.
            viewabilityManager.startViewabilityCheck(inspectedView.getView(), isActivityActive, this);
        } catch (Exception ex) {
            errorManager.handleError(ex);
        }
    }

    public void setViewabilityThreadCallback(ViewabilityThreadCallback viewabilityThreadCallback) {
        this.viewabilityThreadCallback = viewabilityThreadCallback;
    }

    @Override
    public void viewabilityCheckFinished(View analyzedView, float viewability) {
        // View viewability percentage is represented as a normalized number
        handleBucketsAndIABViewed(viewability * 100);

        // The callback receives the weak reference from the wrapper, not the analyzedView
        // argument.
        if (viewabilityThreadCallback != null) {
            viewabilityThreadCallback.viewabilityCheckFinished(inspectedView.getView());
        }
    }
}
