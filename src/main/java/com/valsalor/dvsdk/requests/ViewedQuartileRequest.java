/*
 * Builds the RequestData for a viewed-quartile report, carrying init and measured times, portrait
 * and landscape accumulations, a native flag and the quartile reached. Construction only stores
 * values, including the inherited request id, bootstrap data, visit, URL builder and logs
 * dispatcher. prepareRequestData assembles a new record marked NotSent and typed
 * ViewedQuartileRequest each time it is called.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.threads.ViewabilityThread;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

public class ViewedQuartileRequest extends BaseRequest {

    private final long measuredMilliseconds;
    private final long initTimeMilliseconds;
    private final boolean isNative;
    /**
     * Copied into the record with setQuartile; the constructor takes it as its last argument.
     */
    private final ViewabilityThread.QuartileEnum quartileIndex;
    private final long viewablePortraitAccumulation;
    private final long viewableLandscapeAccumulation;
    private final long totalPortraitAccumulation;
    private final long totalLandscapeAccumulation;

    /**
     * Viewed quartile request constructor
     *
     * @param context          context
     * @param requestId        request id
     * @param bootstrapData    bootstrap data
     * @param visit            visit data
     */
    public ViewedQuartileRequest(Context context,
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
                        boolean isNative,
                        ViewabilityThread.QuartileEnum quartileIndex ) {

        super(context);

        // The argument order puts initTimeMilliseconds before measuredMilliseconds, and the URL
        // builder and logs dispatcher before the accumulations, unlike VideoBucketsRequest. Every
        // time and accumulation is a long, so transposing two of them at a call site compiles and
        // silently swaps the values.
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
        this.quartileIndex = quartileIndex;

    }

    @Override
    public RequestType getRequestType() {
        return RequestType.ViewedQuartileRequest;
    }

    @Override
    public RequestData prepareRequestData() {
        RequestData data = new RequestData();

        applyLocation(data);
        // Both times travel as separate fields; nothing here compares or validates them, so any
        // relation between them has to hold at the caller.
        data.setInitTimeMilliseconds(initTimeMilliseconds);
        data.setMeasuredMilliseconds(measuredMilliseconds);
        data.setViewId(viewId);
        data.setRequestId(requestId);
        data.setRequestStatus(RequestData.RequestStatus.NotSent);
        // The type written into the record matches what getRequestType returns, so code that
        // checks either one sees the same kind of request.
        data.setRequestType(RequestType.ViewedQuartileRequest);
        data.setViewablePortraitAccumulation(viewablePortraitAccumulation);
        data.setViewableLandscapeAccumulation(viewableLandscapeAccumulation);
        data.setPortraitAccumulation(totalPortraitAccumulation);
        data.setLandscapeAccumulation(totalLandscapeAccumulation);
        data.setNative(isNative);
        data.setQuartile(quartileIndex);

        return data;
    }
}
