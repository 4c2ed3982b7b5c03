package com.valsalor.dvsdk.managers;

import android.app.Activity;
import android.webkit.WebView;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.threads.ViewabilityThread;

import java.lang.ref.WeakReference;
import java.util.Dictionary;

/**
 * Builds the SDK's requests and queues them.
 */
public interface APIManager {
    void executeBootstrapRequest(String tagInstanceHash, BootstrapRequestCallback bootstrapRequestCallback);

    void executeDisplayBucketsRequest(Integer viewId, long[] buckets, long totalLandscape, long totalPortrait, long viewableLandscape, long viewablePortrait);

    void executeErrorRequest(String exception);

    void executeMeasuredRequest(Integer viewId, float percentageInView, float inView, String additionalParameters, long totalLandscape, long totalPortrait, long viewableLandscape, long viewablePortrait);

    void executeMuteRequest(Integer viewId, String eventType, long totalLandscape, long totalPortrait, long viewableLandscape, long viewablePortrait);

    void executePauseRequest(Integer viewId, String eventType, long totalLandscape, long totalPortrait, long viewableLandscape, long viewablePortrait);

    void executeVideoBucketsRequest(Integer viewId, long[] videoBuckets, long videoTime, String videoId, BucketsManager.BucketsType bucketsType, long totalLandscape, long totalPortrait, long viewableLandscape, long viewablePortrait);

    void executeVideoRequest(Integer viewId, Dictionary additionalParameters);

    void executeViewedQuartileRequest(Integer viewId, long totalLandscape, long totalPortrait, long viewableLandscape, long viewablePortrait, boolean maxAchieved, ViewabilityThread.QuartileEnum quartile);

    void executeViewedRequest(Integer viewId, long totalLandscape, long totalPortrait, long viewableLandscape, long viewablePortrait, boolean maxAchieved);

    void executeVisitRequest(String visitRequestUrl, WeakReference<WebView> webViewWeakReference, Integer viewId, WeakReference<Activity> activityReference, VisitRequestCallback visitRequestCallback, int flags, String additionalParams);

    void setAdditionalParams(Integer viewId, String param);

    void setBootstrapData(BootstrapData bootstrapData);

    void setJsImpressionId(Integer viewId, String jsImpressionId);

    void setVisit(Integer viewId, Visit visit);
}
