package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

import java.util.Dictionary;

/**
 * Request sent for a measured video view; its request data holds only location, view id, request
 * id and status.
 */
public class VideoRequest extends BaseRequest {
    private final Dictionary dictionaryData;

    /**
     * VideoMeasuring request constructor
     *
     * @param context       context
     * @param requestId     request id
     * @param bootstrapData bootstrap data
     * @param visit         visit data
     */
    public VideoRequest(Context context,
                        Integer requestId,
                        BootstrapData bootstrapData,
                        Visit visit,
                        Dictionary dictionaryData,
                        RequestUrlBuilder urlBuilder,
                        LogsDispatcher logsDispatcher) {
        // Request id, visit, bootstrap data and the URL and log helpers go into inherited fields
        // shared by all request types.
        super(context);

        this.dictionaryData = dictionaryData;
        this.requestId = requestId;
        this.bootstrapData = bootstrapData;
        this.visit = visit;
        this.bootstrapData = bootstrapData;
        this.urlBuilder = urlBuilder;
        this.logsDispatcher = logsDispatcher;
    }

    /**
     * The function returns the request type
     *
     * @return request type
     */
    @Override
    public RequestType getRequestType() {
        return RequestType.VideoRequest;
    }

    /**
     * The function prepares the request data
     *
     * @return prepared request data
     */
    @Override
    public RequestData prepareRequestData() {
        RequestData data = new RequestData();

        // Location goes on before the identifiers, the same order the other request types use.
        applyLocation(data);

        data.setViewId(viewId);
        data.setRequestId(requestId);
        data.setRequestStatus(RequestData.RequestStatus.NotSent);
        data.setRequestType(RequestType.MeasureRequest);

        return data;
    }
}
