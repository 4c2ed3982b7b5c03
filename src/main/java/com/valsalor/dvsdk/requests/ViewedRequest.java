/*
 * Builds the RequestData for a viewed report, with the same timing, accumulation and native-flag
 * payload as the quartile variant but no quartile. The constructor only stores values into its own
 * and inherited fields. prepareRequestData creates a new NotSent record typed ViewedRequest from
 * them each time it is called.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

public class ViewedRequest extends BaseRequest {

    private final long measuredMilliseconds;
    private final long initTimeMilliseconds;
    /**
     * Forwarded unchanged to the record through setNative.
     */
    private final boolean isNative;
    private final long viewablePortraitAccumulation;
    private final long viewableLandscapeAccumulation;
    private final long totalPortraitAccumulation;
    private final long totalLandscapeAccumulation;

    /**
     * Viewed request constructor
     *
     * @param context          context
     * @param requestId        request id
     * @param bootstrapData    bootstrap data
     * @param visit            visit data
     */
    public ViewedRequest(Context context,
                        Integer requestId,
                        BootstrapData bootstrapData,
                        Visit visit,
                        long initTimeMilliseconds,
                        long measuredMilliseconds,
                        RequestUrlBuilder urlBuilder,
                        LogsDispatcher logsDispatcher,
                        long viewablePortraitAccumulation,
                        long viewableLandscapeAccumulation,
                        long totalPortraitAccumulation,
                        long totalLandscapeAccumulation,
                        boolean isNative ) {

        super(context);

        // Same argument order as ViewedQuartileRequest minus the trailing quartile, so the two
        // long times and the four long accumulations can be transposed at a call site without a
        // compile error.
        this.viewablePortraitAccumulation = viewablePortraitAccumulation;
        this.viewableLandscapeAccumulation = viewableLandscapeAccumulation;
        this.totalPortraitAccumulation = totalPortraitAccumulation;
        this.totalLandscapeAccumulation = totalLandscapeAccumulation;
        this.requestId = requestId;
        this.bootstrapData = bootstrapData;
        this.visit = visit;
        this.measuredMilliseconds = measuredMilliseconds;
        this.logsDispatcher = logsDispatcher;
        this.urlBuilder = urlBuilder;
        this.initTimeMilliseconds = initTimeMilliseconds;
        this.isNative = isNative;

    }

    @Override
    public RequestType getRequestType() {
        return RequestType.ViewedRequest;
    }

    @Override
    public RequestData prepareRequestData() {
        RequestData data = new RequestData();

        // The location goes in before the measured values; viewId is not set by this constructor
        // and comes from inherited state.
        applyLocation(data);

        data.setInitTimeMilliseconds(initTimeMilliseconds);
        data.setMeasuredMilliseconds(measuredMilliseconds);
        data.setViewId(viewId);
        data.setRequestId(requestId);
        data.setRequestStatus(RequestData.RequestStatus.NotSent);
        data.setRequestType(RequestType.ViewedRequest);
        // The total accumulations map onto setPortraitAccumulation and setLandscapeAccumulation,
        // and the viewable ones onto their own setters.
        data.setViewablePortraitAccumulation(viewablePortraitAccumulation);
        data.setViewableLandscapeAccumulation(viewableLandscapeAccumulation);
        data.setPortraitAccumulation(totalPortraitAccumulation);
        data.setLandscapeAccumulation(totalLandscapeAccumulation);
        data.setNative(isNative);

        return data;
    }
}
