/*
 * Stand-in for the Facebook SDK's FacebookRequestError (com.facebook): why a GraphRequest failed,
 * from the Graph answer's "error" object or from the connection's exception.
 */
package com.facebook;

import org.json.JSONObject;

public final class FacebookRequestError {

    private final int requestStatusCode;
    private final int errorCode;
    private final String errorType;
    private final String errorMessage;

    FacebookRequestError(int requestStatusCode, JSONObject error) {
        this.requestStatusCode = requestStatusCode;
        this.errorCode = error != null ? error.optInt("code", -1) : -1;
        this.errorType = error != null ? error.optString("type", null) : null;
        this.errorMessage = error != null ? error.optString("message", null) : null;
    }

    FacebookRequestError(Exception exception) {
        this.requestStatusCode = -1;
        this.errorCode = -1;
        this.errorType = exception.getClass().getSimpleName();
        this.errorMessage = exception.getMessage();
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "{HttpStatus: " + requestStatusCode + ", errorCode: " + errorCode + ", errorType: " + errorType
                + ", errorMessage: " + errorMessage + "}";
    }
}
