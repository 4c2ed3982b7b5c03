/*
 * Sends a sync of a JS impression id. The id is fixed at construction and copied, with location,
 * view id and request id, into a SyncOperation RequestData. Measured time, buckets and
 * accumulations are left at 0 or null.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.managers.RequestManager;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

public class SyncRequest extends BaseRequest {

    private final String jsImpressionId;

    public SyncRequest(Context context, Integer requestId, BootstrapData bootstrapData, Visit visit, String jsImpressionId, RequestUrlBuilder urlBuilder, LogsDispatcher logsDispatcher, RequestManager requestManager) {
        super(context);
        this.requestId = requestId;
        this.bootstrapData = bootstrapData;
        this.visit = visit;
        this.jsImpressionId = jsImpressionId;
        this.urlBuilder = urlBuilder;
        this.logsDispatcher = logsDispatcher;

    }


    @Override
    public RequestType getRequestType() {
        return RequestType.SyncOperation;
    }


    @Override
    public RequestData prepareRequestData() {

        RequestData data = new RequestData();

        applyLocation(data);

        // Stored as given, null included, because unlike setAdditionalParams this setter has no
        // filter.
        data.setJsImpressionId(jsImpressionId);
        // viewId must have been set through setViewId with a non-null value, since it is unboxed
        // here.
        data.setViewId(viewId);
        data.setRequestId(requestId);
        data.setRequestStatus(RequestData.RequestStatus.NotSent);
        data.setRequestType(RequestType.SyncOperation);

        return data;

    }
}
