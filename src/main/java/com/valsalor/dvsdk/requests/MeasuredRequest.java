/*
 * Carries a measurement snapshot and copies it into a MeasureRequest RequestData. The snapshot
 * holds the measured time, ad width and height, extra parameters and the viewable and total
 * accumulations per orientation. Unlike the bucket request, it also sends ad size and the extra
 * parameters.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

public class MeasuredRequest extends BaseRequest {


    private final long measuredMilliseconds;
    private final float adWidth;
    private final float adHeight;
    /**
     * Passed on as is. RequestData drops it if it is null or equals its tagInfo ignoring case.
     */
    private final String additionalParams;
    private final long totalLandscapeAccumulation;
    private final long totalPortraitAccumulation;
    private final long viewablePortraitAccumulation;
    private final long viewableLandscapeAccumulation;

    public MeasuredRequest(Context context, Integer requestId, BootstrapData bootstrapData, Visit visit, long measuredMilliseconds, float adWidth, float adHeight, String additionalParams, RequestUrlBuilder urlBuilder, LogsDispatcher logsDispatcher, long viewablePortraitAccumulation, long viewableLandscapeAccumulation, long totalPortraitAccumulation, long totalLandscapeAccumulation) {

        super(context);
        this.additionalParams = additionalParams;
        this.viewablePortraitAccumulation = viewablePortraitAccumulation;
        this.viewableLandscapeAccumulation = viewableLandscapeAccumulation;
        this.totalPortraitAccumulation = totalPortraitAccumulation;
        this.totalLandscapeAccumulation = totalLandscapeAccumulation;
        this.requestId = requestId;
        this.bootstrapData = bootstrapData;
        this.visit = visit;
        this.measuredMilliseconds = measuredMilliseconds;
        this.adWidth = adWidth;
        this.adHeight = adHeight;
        this.bootstrapData = bootstrapData;
        this.urlBuilder = urlBuilder;
        this.logsDispatcher = logsDispatcher;
    }


    @Override
    public RequestType getRequestType() {
        return RequestType.MeasureRequest;
    }


    @Override
    public RequestData prepareRequestData() {

        RequestData data = new RequestData();

        // With no location fix, the coordinates are both 0.
        applyLocation(data);

        data.setAdWidth(adWidth);
        data.setAdHeight(adHeight);
        data.setMeasuredMilliseconds(measuredMilliseconds);
        // viewId comes from setViewId, not the constructor, and is unboxed into an int, so it must
        // be set first.
        data.setViewId(viewId);
        data.setRequestId(requestId);
        data.setRequestStatus(RequestData.RequestStatus.NotSent);
        data.setRequestType(RequestType.MeasureRequest);
        data.setViewablePortraitAccumulation(viewablePortraitAccumulation);
        data.setViewableLandscapeAccumulation(viewableLandscapeAccumulation);
        // The total accumulations go through the setters named without "total", which fill the
        // total fields in RequestData.
        data.setPortraitAccumulation(totalPortraitAccumulation);
        data.setLandscapeAccumulation(totalLandscapeAccumulation);
        // A null value leaves additionalParams in the new RequestData at null.
        data.setAdditionalParams(additionalParams);

        return data;

    }

}
