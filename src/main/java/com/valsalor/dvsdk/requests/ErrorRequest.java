/*
 * Wraps an error message and the measured time into an ErrorRequest RequestData, with location,
 * view id and request id added. The values are fixed when the object is built.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

public class ErrorRequest extends BaseRequest {

    private final long measuredMilliseconds;
    private final String message;

    public ErrorRequest(Context context, Integer requestId, BootstrapData bootstrapData, Visit visit, long measuredMilliseconds, String message, RequestUrlBuilder urlBuilder, LogsDispatcher logsDispatcher) {
        super(context);
        this.requestId = requestId;
        this.bootstrapData = bootstrapData;
        this.visit = visit;
        this.measuredMilliseconds = measuredMilliseconds;
        this.message = message;
        this.urlBuilder = urlBuilder;
        this.logsDispatcher = logsDispatcher;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.ErrorRequest;
    }


    @Override
    public RequestData prepareRequestData() {

        RequestData data = new RequestData();

        applyLocation(data);

        data.setMeasuredMilliseconds(measuredMilliseconds);
        // A null message is stored as is, because RequestData does no checking on errorMessage.
        data.setErrorMessage(message);
        // Both ids are unboxed here, so setViewId must have been called with a non-null value
        // before this method runs.
        data.setViewId(viewId);
        data.setRequestId(requestId);
        data.setRequestStatus(RequestData.RequestStatus.NotSent);
        data.setRequestType(RequestType.ErrorRequest);

        return data;
    }
}
