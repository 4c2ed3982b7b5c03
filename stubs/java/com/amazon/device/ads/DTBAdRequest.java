// Stand-in for Amazon Publisher Services' DTBAdRequest (aps-sdk, not served): an ad service, not
// rebuilt. Every bid request is answered on the main thread with a "no bid" failure.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

public class DTBAdRequest {
    private DTBAdSize[] sizes = new DTBAdSize[0];

    public void setSizes(DTBAdSize... sizes) {
        this.sizes = sizes;
    }

    public void loadAd(final DTBAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(new AdError("No bid for " + Arrays.toString(sizes)));
            }
        });
    }
}
