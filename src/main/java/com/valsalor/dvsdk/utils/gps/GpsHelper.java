package com.valsalor.dvsdk.utils.gps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the advertising id from Google Play services, off the main thread.
 */
public class GpsHelper {

    public interface GpsHelperListener {
        void onFetchAdInfoCompleted();
    }

    /**
     * False when Play services cannot tell.
     */
    public static boolean isLimitAdTrackingEnabled(Context context) {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context).isLimitAdTrackingEnabled();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Stores the id in ClientMetadata and then tells the listener on the main thread. When Play
     * services cannot give an id, the listener is not called.
     */
    public static void fetchAdvertisingInfoAsync(final Context context, final GpsHelperListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    ClientMetadata.getInstance(context).setAdvertisingId(info.getId());
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFetchAdInfoCompleted();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
