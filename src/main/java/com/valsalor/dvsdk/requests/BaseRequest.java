/*
 * Abstract base shared by the request classes below. It holds the context, URL builder, log
 * dispatcher, request id, bootstrap data, visit and view id, and leaves each subclass to name its
 * RequestType and build a RequestData. Subclasses assign most fields in their own constructors.
 * viewId is set afterwards through setViewId and read when the data is prepared.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;
import android.location.Location;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.managers.LocationService;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

public abstract class BaseRequest {

    protected Context context;
    protected RequestUrlBuilder urlBuilder;

    protected LogsDispatcher logsDispatcher;

    protected Integer requestId;

    protected BootstrapData bootstrapData;

    protected Visit visit;

    protected Integer viewId;

    public BaseRequest(Context context) {
        this.context = context;
    }

    //region Helper Methods
    protected void applyLocation(RequestData data) {
        Location location = LocationService.getLocation();

        // When LocationService has no fix, both coordinates stay 0, so the data carries latitude 0
        // and longitude 0 rather than an empty value.
        double latitude = 0;
        double longitude = 0;

        if (location != null) {
            longitude = location.getLongitude();
            latitude = location.getLatitude();
        }

        data.setLongitude(longitude);
        data.setLatitude(latitude);
    }

    //endregion

    public void setBootstrapData(BootstrapData bootstrapData) {
        this.bootstrapData = bootstrapData;
    }

    public abstract RequestType getRequestType();

    public void setViewId(Integer viewId) {
        this.viewId = viewId;
    }

    public Integer getId() {
        return requestId;
    }

    public abstract RequestData prepareRequestData();

    public Integer getViewId() {
        return viewId;
    }

    public Visit getVisit() {
        return visit;
    }

    public void setVisit(Visit visit) {
        this.visit = visit;
    }


}
