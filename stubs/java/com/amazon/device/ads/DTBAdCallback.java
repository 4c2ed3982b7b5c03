// Stand-in for Amazon Publisher Services' DTBAdCallback (aps-sdk, not served): an ad service.
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onFailure(AdError adError);

    void onSuccess(DTBAdResponse response);
}
