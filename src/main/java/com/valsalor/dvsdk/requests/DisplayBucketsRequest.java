/*
 * Captures a finished set of display buckets with the measured time and the viewable and total
 * portrait and landscape accumulations, then turns them into a BucketsRequest RequestData. All
 * values are fixed in the constructor, and only viewId can change later, through setViewId.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

public class DisplayBucketsRequest extends BaseRequest {

    private final long measuredMilliseconds;
    private final long[] buckets;
    private final long viewablePortraitAccumulation;
    private final long viewableLandscapeAccumulation;
    private final long totalPortraitAccumulation;
    private final long totalLandscapeAccumulation;

    public DisplayBucketsRequest(Context context, Integer requestId, BootstrapData bootstrapData, Visit visit, long measuredMilliseconds, long[] buckets, long viewablePortraitAccumulation, long viewableLandscapeAccumulation, long totalPortraitAccumulation, long totalLandscapeAccumulation, RequestUrlBuilder urlBuilder, LogsDispatcher logsDispatcher) {
        super(context);
        this.viewablePortraitAccumulation = viewablePortraitAccumulation;
        this.viewableLandscapeAccumulation = viewableLandscapeAccumulation;
        this.totalPortraitAccumulation = totalPortraitAccumulation;
        this.totalLandscapeAccumulation = totalLandscapeAccumulation;
        this.bootstrapData = bootstrapData;
        this.visit = visit;
        this.measuredMilliseconds = measuredMilliseconds;
        this.buckets = buckets;
        this.logsDispatcher = logsDispatcher;
        this.urlBuilder = urlBuilder;
        this.requestId = requestId;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.BucketsRequest;
    }

    @Override
    public RequestData prepareRequestData() {

        RequestData data = new RequestData();

        // Location is applied first. None of the later setters touch latitude or longitude, so the
        // order of these calls does not change the result.
        applyLocation(data);

        data.setMeasuredMilliseconds(measuredMilliseconds);
        // The array is stored by reference, not copied, so later changes to the caller's array
        // show up in the returned data.
        data.setBuckets(buckets);
        // viewId and requestId are Integers unboxed into int setters, so both must be non-null by
        // now or this throws NullPointerException.
        data.setViewId(viewId);
        data.setRequestId(requestId);
        // Each new data object starts as NotSent.
        data.setRequestStatus(RequestData.RequestStatus.NotSent);
        data.setRequestType(RequestType.BucketsRequest);
        data.setViewablePortraitAccumulation(viewablePortraitAccumulation);
        data.setViewableLandscapeAccumulation(viewableLandscapeAccumulation);
        data.setPortraitAccumulation(totalPortraitAccumulation);
        data.setLandscapeAccumulation(totalLandscapeAccumulation);

        return data;
    }
}
