package com.valsalor.dvsdk.utils;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.threads.ViewabilityThread;

/**
 * Builds the URL of each SDK request from the bootstrap data and the request's values.
 */
public interface RequestUrlBuilder {
    void setBootstrapData(BootstrapData bootstrapData);

    void fetchAdvertising();

    String buildBootstrapUrl(String apiKey);

    String buildSyncUrl(String IMPID, String compImpId, double lo, double la);

    String buildVideoBucketsUrl(String IMPID, int adVideoIdx, long totalPauseDuration, long[] statistics, long adDuration, String playOrigin, double lo, double la, long u, long l, long t, long a);

    String buildViewedQuartileUrl(String IMPID, long duration, long AVMS, double lo, double la, long u, long l, long t, long a, boolean ispvms, ViewabilityThread.QuartileEnum quartileEnum);

    String buildViewedUrl(String IMPID, long duration, long AVMS, double lo, double la, long u, long l, long t, long a, boolean ispvms);

    String buildStartUrl(String IMPID, String playOrigin, double lo, double la, long u, long l, long t, long a);

    String buildPauseUrl(String IMPID, String playOrigin, double lo, double la, long u, long l, long t, long a);

    String buildMuteUrl(String IMPID, String playOrigin, double lo, double la, long u, long l, long t, long a);

    String buildMeasuredUrl(String IMPID, float adWidth, float adHeight, String playOrigin, long totalPauseDuration, double lo, double la, long u, long l, long t, long a);

    String buildBucketsUrl(String IMPID, long totalWebviewTime, long[] statistics, double lo, double la, long u, long l, long t, long a);

    String buildErrorUrl(String IMPID, long totalWebviewTime, String napr, double lo, double la);

    String buildVisitUrl(String apiKey, String pageId, String windowName, int windowSize, boolean jseEnables, double lo, double la, String extraProperties);
}
