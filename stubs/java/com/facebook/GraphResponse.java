/*
 * Stand-in for the Facebook SDK's GraphResponse (com.facebook), written from the app's callers:
 * the raw JSON text that graph.facebook.com answered, and the error when the request failed.
 */
package com.facebook;

public class GraphResponse {

    private final String rawResponse;
    private final FacebookRequestError error;

    GraphResponse(String rawResponse, FacebookRequestError error) {
        this.rawResponse = rawResponse;
        this.error = error;
    }

    public String getRawResponse() {
        return rawResponse;
    }

    public FacebookRequestError getError() {
        return error;
    }

    @Override
    public String toString() {
        return "{Response: responseCode: " + (error != null ? error : "OK") + ", rawResponse: " + rawResponse + "}";
    }
}
