/*
 * Packages one batch of video measurement results into a RequestData record of type
 * BucketsVideoRequest. The constructor only stores values. These are the caller's timings, buckets
 * and accumulations, plus the inherited request id, bootstrap data, visit, URL builder and logs
 * dispatcher. prepareRequestData builds a fresh record from those stored values, marked NotSent,
 * each time it is called, so the data sent is whatever was captured at construction.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.managers.BucketsManager;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

public class VideoBucketsRequest extends BaseRequest {
    private final long measuredMilliseconds;
    /**
     * Held by reference to the caller's array, so changes the caller makes to it after
     * construction show up when the record is prepared.
     */
    private final long[] videoBuckets;
    private final long audioBucket;
    private final String additionalParams;
    /**
     * Passed to setQuarterNumber, so the buckets type is what fills the quarter field of the
     * record.
     */
    private final BucketsManager.BucketsType bucketsType;
    private final long viewablePortraitAccumulation;
    private final long viewableLandscapeAccumulation;
    private final long totalPortraitAccumulation;
    /**
     * The two total accumulations go to setPortraitAccumulation and setLandscapeAccumulation,
     * while the viewable ones go to the viewable setters; keep that mapping when adding or
     * renaming fields.
     */
    private final long totalLandscapeAccumulation;

    /**
     * Buckets request constructor
     *
     * @param context        context
     * @param requestId      request id
     * @param bootstrapData  bootstrap data
     * @param visit          visit data
     * @param videoBuckets   buckets to send
     */
    public VideoBucketsRequest(Context context,
                               Integer requestId,
                               BootstrapData bootstrapData,
                               Visit visit,
                               long measuredMilliseconds,
                               long[] videoBuckets,
                               long audioBucket,
                               String additionalParams,
                               BucketsManager.BucketsType bucketsType,
                               long viewablePortraitAccumulation,
                               long viewableLandscapeAccumulation,
                               long totalPortraitAccumulation,
                               long totalLandscapeAccumulation,
                               RequestUrlBuilder urlBuilder,
                               LogsDispatcher logsDispatcher) {
        super(context);

        // Besides this class's own fields, these assignments fill state declared in BaseRequest;
        // viewId is not assigned here and is read from that inherited state in prepareRequestData.
        this.bucketsType = bucketsType;
        this.bootstrapData = bootstrapData;
        this.visit = visit;
        this.measuredMilliseconds = measuredMilliseconds;
        this.videoBuckets = videoBuckets;
        this.audioBucket = audioBucket;
        this.logsDispatcher = logsDispatcher;
        this.urlBuilder = urlBuilder;
        this.requestId = requestId;
        this.additionalParams = additionalParams;
        this.viewablePortraitAccumulation = viewablePortraitAccumulation;
        this.viewableLandscapeAccumulation = viewableLandscapeAccumulation;
        this.totalPortraitAccumulation = totalPortraitAccumulation;
        this.totalLandscapeAccumulation = totalLandscapeAccumulation;
    }

    /**
     * The function returns the request type
     *
     * @return request type
     */
    @Override
    public RequestType getRequestType() {
        return RequestType.BucketsVideoRequest;
    }

    /**
     * The function prepares the request data
     *
     * @return prepared request data
     */
    @Override
    public RequestData prepareRequestData() {
        RequestData data = new RequestData();

        // Location is applied first, on a record created anew for each call, so repeated calls
        // give independent records that do not share state.
        applyLocation(data);

        data.setMeasuredMilliseconds(measuredMilliseconds);
        data.setBuckets(videoBuckets);
        data.setAudioBucket(audioBucket);
        data.setViewId(viewId);
        data.setRequestId(requestId);
        data.setRequestStatus(RequestData.RequestStatus.NotSent);
        data.setRequestType(RequestType.BucketsVideoRequest);
        data.setQuarterNumber(bucketsType);
        data.setAdditionalParams(additionalParams);
        data.setViewablePortraitAccumulation(viewablePortraitAccumulation);
        data.setViewableLandscapeAccumulation(viewableLandscapeAccumulation);
        data.setPortraitAccumulation(totalPortraitAccumulation);
        data.setLandscapeAccumulation(totalLandscapeAccumulation);

        return data;
    }
}
