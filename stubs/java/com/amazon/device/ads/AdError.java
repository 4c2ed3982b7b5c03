// Stand-in for Amazon Publisher Services' AdError (aps-sdk, not served): an ad service.
package com.amazon.device.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
