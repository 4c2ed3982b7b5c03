package com.renlarix.sdk;

import java.util.Map;

/**
 * Identifies one ad instance in telemetry: its ad unit and ad type.
 */
public class AdInstanceInfo {
    private final String adUnitId;
    private final String adType;

    public AdInstanceInfo(String adUnitId, String adType) {
        this.adUnitId = adUnitId;
        this.adType = adType;
    }

    void fillTelemetryExtras(Map<String, String> extras) {
        extras.put("adUnitId", adUnitId);
        extras.put("adType", adType);
    }
}
