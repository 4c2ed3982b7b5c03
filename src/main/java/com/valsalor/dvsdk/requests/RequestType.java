package com.valsalor.dvsdk.requests;

/**
 * Request types used by the framework
 */
public enum RequestType {

    /**
     * fromInt decodes by ordinal, so reordering constants changes what stored ints mean.
     */
    BootstrapRequest, VisitRequest, MeasureRequest, ViewedRequest, MuteRequest, PauseRequest, BucketsRequest, ErrorRequest, SyncOperation, BucketsVideoRequest, VideoRequest, ViewedQuartileRequest;

    public static RequestType fromInt(int rt) {
        // Every declared ordinal decodes. Negatives and values past the last constant yield
        // VisitRequest.
        if (rt < 0 || rt >= RequestType.values().length) {
            return VisitRequest;
        }

        for (RequestType type : RequestType.values()) {

            if (rt == type.ordinal()) {
                return type;
            }
        }

        return VisitRequest;

    }
}
