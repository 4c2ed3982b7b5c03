package com.valsalor.dvsdk.managers;

import com.valsalor.dvsdk.DVCallback;
import com.valsalor.dvsdk.requests.BaseRequest;
import com.valsalor.dvsdk.requests.BootstrapRequest;

/**
 * Queues the SDK's requests and sends them.
 */
public interface RequestManager {
    boolean addRequest(BaseRequest request);

    void sendBootstrapRequest(BootstrapRequest bootstrapRequest);

    void setBootstrapReceived();

    void setDVCallback(String adId, DVCallback dvCallback);

    void setVisit(Integer impressionId, String viewId);

    void setVisitRequestCallback(VisitRequestCallback visitRequestCallback);
}
