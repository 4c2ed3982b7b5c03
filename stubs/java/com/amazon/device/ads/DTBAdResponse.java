// Stand-in for Amazon Publisher Services' DTBAdResponse (aps-sdk, not served): an ad service.
package com.amazon.device.ads;

public class DTBAdResponse {
    private final String moPubKeywords;

    public DTBAdResponse(String moPubKeywords) {
        this.moPubKeywords = moPubKeywords;
    }

    public String getMoPubKeywords() {
        return moPubKeywords;
    }
}
