package com.valsalor.dvsdk.utils.gps;

import android.content.Context;

/**
 * Device data the SDK sends with its requests: the advertising id once GpsHelper has read it.
 */
public class ClientMetadata {

    private static ClientMetadata instance;
    private String advertisingId;

    public static synchronized ClientMetadata getInstance(Context context) {
        if (instance == null) {
            instance = new ClientMetadata();
        }
        return instance;
    }

    synchronized void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public synchronized String getDeviceId() {
        return advertisingId;
    }
}
