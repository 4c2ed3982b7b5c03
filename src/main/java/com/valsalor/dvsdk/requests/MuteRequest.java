/*
 * Records a mute event as a MuteRequest RequestData carrying extra parameters, the viewable and
 * total accumulations per orientation, location and ids. It holds no measured time or ad size, so
 * those stay at 0 in the data it returns.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

public class MuteRequest extends BaseRequest {

    private final long totalLandscapeAccumulation;
    private final long totalPortraitAccumulation;
    private final long viewableLandscapeAccumulation;
    private final long viewablePortraitAccumulation;
    private final String additionalParams;


    /**
     * The accumulation arguments come in the order viewable portrait, viewable landscape, total
     * portrait, total landscape, which differs from the field declaration order above.
     */
    public MuteRequest(Context context, Integer requestId, BootstrapData bootstrapData, Visit visit, String additionalParams, long viewablePortraitAccumulation, long viewableLandscapeAccumulation, long totalPortraitAccumulation, long totalLandscapeAccumulation, RequestUrlBuilder urlBuilder, LogsDispatcher logsDispatcher) {
        super(context);
        this.bootstrapData = bootstrapData;
        this.visit = visit;
        this.logsDispatcher = logsDispatcher;
        this.urlBuilder = urlBuilder;
        this.requestId = requestId;
        this.additionalParams = additionalParams;
        this.viewablePortraitAccumulation = viewablePortraitAccumulation;
        this.viewableLandscapeAccumulation = viewableLandscapeAccumulation;
        this.totalPortraitAccumulation = totalPortraitAccumulation;
        this.totalLandscapeAccumulation = totalLandscapeAccumulation;
    }


    @Override
    public RequestType getRequestType() {
        return RequestType.MuteRequest;
    }


    @Override
    public RequestData prepareRequestData() {

        RequestData data = new RequestData();

        applyLocation(data);

        // Both ids are unboxed into int setters, so a null requestId or an unset viewId throws
        // NullPointerException.
        data.setRequestId(requestId);
        data.setViewId(viewId);
        data.setRequestStatus(RequestData.RequestStatus.NotSent);
        data.setRequestType(RequestType.MuteRequest);
        // A null value, or one equal to tagInfo ignoring case, is ignored by the setter.
        data.setAdditionalParams(additionalParams);
        data.setViewablePortraitAccumulation(viewablePortraitAccumulation);
        data.setViewableLandscapeAccumulation(viewableLandscapeAccumulation);
        data.setPortraitAccumulation(totalPortraitAccumulation);
        data.setLandscapeAccumulation(totalLandscapeAccumulation);

        return data;

    }
}
