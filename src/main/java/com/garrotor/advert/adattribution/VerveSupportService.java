package com.garrotor.advert.adattribution;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.garrotor.advert.configuration.LocationConfig;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.location.LocationProxy;

/**
 * Background service of the ad attribution part. Once started it follows the device location
 * with a LocationProxy; the scheduled location requests reach it through VerveSupportReceiver.
 */
public class VerveSupportService extends Service
{
    public static final String ACTION_START = "start_support_service";
    public static final String ACTION_LOCATION_REQUEST = "start_location_request";
    public static final String EXTRA_LOCK_ID = "lock_id";

    /** Below this battery level (0..1) locations are asked for less often. */
    private static final float LOW_BATTERY_THRESHOLD = 0.15f;

    private static volatile boolean running = false;
    private LocationProxy locationProxy;

    public static boolean isRunning()
    {
        return running;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        running = true;
        Logger.logDebug("VerveSupportService - created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent != null ? intent.getAction() : null;
        if (locationProxy == null)
        {
            locationProxy = new LocationProxy(getApplicationContext(), new LocationConfig(), LOW_BATTERY_THRESHOLD);
            locationProxy.init(false);
            if (!ACTION_LOCATION_REQUEST.equals(action))
            {
                locationProxy.onLocationRequestCommand(0);
            }
        }
        if (ACTION_LOCATION_REQUEST.equals(action))
        {
            locationProxy.onLocationRequestCommand(intent.getIntExtra(EXTRA_LOCK_ID, 0));
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        running = false;
        if (locationProxy != null)
        {
            locationProxy.clear();
            locationProxy = null;
        }
        Logger.logDebug("VerveSupportService - destroyed");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
