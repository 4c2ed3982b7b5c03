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
        // Only 1 to 7 decode. 0, negatives and 8 or more, such as SyncOperation, yield
        // VisitRequest.
        if (rt <= 0 || rt > 7) {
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
