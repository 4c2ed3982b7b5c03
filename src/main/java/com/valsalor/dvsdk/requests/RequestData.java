/*
 * Serializable record of one outgoing request that the request classes fill and that later code
 * reads. It holds type, status, ids, measured time, location, bucket and accumulation figures, ad
 * size and a range of page and impression fields. Most members are plain accessors, but two
 * setters apply rules: setAdditionalParams skips some values, and setQuarterNumber derives a
 * number from a bucket type. Unset primitives read 0 or false, and unset objects read null.
 */
package com.valsalor.dvsdk.requests;

import com.valsalor.dvsdk.managers.BucketsManager;
import com.valsalor.dvsdk.threads.ViewabilityThread;

import java.io.Serializable;

public class RequestData implements Serializable {

    private RequestType type;
    /**
     * Every shown request class sets NotSent when it builds the data. The other values are Sending
     * and Sent.
     */
    private RequestStatus requestStatus;
    /**
     * These are primitive ints, so the Integer ids on the request objects are unboxed when copied
     * in.
     */
    private int requestId;
    private int viewId;
    private long measuredMilliseconds;

    //region Buckets Request Data
    private long[] buckets;
    private long audioBucket;
    /**
     * The total fields are read and written through getPortraitAccumulation and
     * setPortraitAccumulation, and likewise for landscape, without the word "total".
     */
    private long totalPortraitAccumulation;
    private long totalLandscapeAccumulation;
    private long viewablePortraitAccumulation;
    private long viewableLandscapeAccumulation;
    private int viewsFoundCount;
    //endregion

    //region Measured Request Data
    private float adWidth;
    private float adHeight;
    //endregion

    private long initTimeMilliseconds;
    private String apiKey;

    private String jsImpressionId;
    private String errorMessage;
    private int orientation;
    /**
     * Exposed as getQuartile and setQuartile.
     */
    private ViewabilityThread.QuartileEnum quartileIndex;
    private double latitude;
    private double longitude;

    /**
     * Only setAdditionalParams writes this field, and that setter can refuse a value.
     */
    private String additionalParams;
    private String tagInfo;
    private String impressionId;


    private boolean javaScriptEnabled;
    private String requestUrl;
    private String mainWindowName;
    private boolean isNative;
    private String webViewUrl;
    /**
     * 0 until setQuarterNumber runs, then 1 to 4.
     */
    private int quarterNumber;

    public float getAdHeight() {
        return adHeight;
    }

    public void setAdHeight(float adHeight) {
        this.adHeight = adHeight;
    }

    public float getAdWidth() {
        return adWidth;
    }

    public void setAdWidth(float adWidth) {
        this.adWidth = adWidth;
    }

    public String getAdditionalParams() {
        return additionalParams;
    }

    public void setAdditionalParams(String additionalParams) {
        // A null argument is ignored, and the earlier value, if any, is kept rather than cleared.
        if (additionalParams == null) {
            return;
        }

        // A value equal to tagInfo ignoring case is also skipped, for example "abc" when tagInfo
        // is "ABC". While tagInfo is null, equalsIgnoreCase returns false and the value is stored.
        if (additionalParams.equalsIgnoreCase(tagInfo)) {
            return;
        }

        this.additionalParams = additionalParams;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public long getAudioBucket() {
        return audioBucket;
    }

    public void setAudioBucket(long audioBucket) {
        this.audioBucket = audioBucket;
    }

    /**
     * Returns the stored array itself, so changes made through it alter this data.
     */
    public long[] getBuckets() {
        return buckets;
    }

    public void setBuckets(long[] buckets) {
        this.buckets = buckets;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getImpressionId() {
        return impressionId;
    }

    public void setImpressionId(String impressionId) {
        this.impressionId = impressionId;
    }

    public long getInitTimeMilliseconds() {
        return initTimeMilliseconds;
    }

    public void setInitTimeMilliseconds(long initTimeMilliseconds) {
        this.initTimeMilliseconds = initTimeMilliseconds;
    }

    public String getJsImpressionId() {
        return jsImpressionId;
    }

    public void setJsImpressionId(String jsImpressionId) {
        this.jsImpressionId = jsImpressionId;
    }

    public long getLandscapeAccumulation() {
        return totalLandscapeAccumulation;
    }

    /**
     * Writes totalLandscapeAccumulation despite the shorter name.
     */
    public void setLandscapeAccumulation(long totalLandscapeAccumulation) {
        this.totalLandscapeAccumulation = totalLandscapeAccumulation;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getMeasuredMilliseconds() {
        return measuredMilliseconds;
    }

    public void setMeasuredMilliseconds(long measuredMilliseconds) {
        this.measuredMilliseconds = measuredMilliseconds;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public long getPortraitAccumulation() {
        return totalPortraitAccumulation;
    }

    public void setPortraitAccumulation(long totalPortraitAccumulation) {
        this.totalPortraitAccumulation = totalPortraitAccumulation;
    }

    public ViewabilityThread.QuartileEnum getQuartile() {
        return quartileIndex;
    }

    public void setQuartile(ViewabilityThread.QuartileEnum quartileIndex) {
        this.quartileIndex = quartileIndex;
    }


    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public void setRequestStatus(RequestStatus requestStatus) {
        this.requestStatus = requestStatus;
    }

    public RequestType getRequestType() {
        return type;
    }

    /**
     * Each shown prepareRequestData writes here the same constant that its request object's
     * getRequestType returns.
     */
    public void setRequestType(RequestType type) {
        this.type = type;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public int getViewId() {
        return viewId;
    }

    /**
     * Takes an int, so callers passing an Integer get auto-unboxing, which throws
     * NullPointerException on null.
     */
    public void setViewId(int viewId) {
        this.viewId = viewId;
    }

    public long getViewableLandscapeAccumulation() {
        return viewableLandscapeAccumulation;
    }

    public void setViewableLandscapeAccumulation(long viewableLandscapeAccumulation) {
        this.viewableLandscapeAccumulation = viewableLandscapeAccumulation;
    }

    public long getViewablePortraitAccumulation() {
        return viewablePortraitAccumulation;
    }

    public void setViewablePortraitAccumulation(long viewablePortraitAccumulation) {
        this.viewablePortraitAccumulation = viewablePortraitAccumulation;
    }

    public int getViewsFoundCount() {
        return viewsFoundCount;
    }

    public void setViewsFoundCount(int viewsFoundCount) {
        this.viewsFoundCount = viewsFoundCount;
    }

    public boolean isJavaScriptEnabled() {
        return javaScriptEnabled;
    }

    public void setJavaScriptEnabled(boolean javaScriptEnabled) {
        this.javaScriptEnabled = javaScriptEnabled;
    }

    public String getMainWindowName() {
        return mainWindowName;
    }

    public void setMainWindowName(String mainWindowName) {
        this.mainWindowName = mainWindowName;
    }

    public boolean isNative() {
        return isNative;
    }

    public void setNative(boolean aNative) {
        isNative = aNative;
    }

    public String getWebViewUrl() {
        return webViewUrl;
    }

    public void setWebViewUrl(String webViewUrl) {
        this.webViewUrl = webViewUrl;
    }

    public int getQuarterNumber() {
        return quarterNumber;
    }

    /**
     * Any type not named in a case falls to default and yields 1, so a bucket type added to the
     * enum counts as the first quarter unless a case is added. A null bucketType throws
     * NullPointerException at the switch.
     */
    public void setQuarterNumber(BucketsManager.BucketsType bucketType) {
        switch (bucketType) {
            case MidQuartileVideoBuckets:
                quarterNumber = 2;
                break;
            case ThirdQuartileVideoBuckets:
                quarterNumber = 3;
                break;
            case CompleteVideoBuckets:
                quarterNumber = 4;
                break;
            default:
                quarterNumber = 1;
                break;
        }
    }

    /**
     * Delivery state of the request. The shown classes only ever set NotSent.
     */
    public enum RequestStatus {
        NotSent, Sending, Sent
    }
}
