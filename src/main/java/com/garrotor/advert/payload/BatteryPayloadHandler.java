package com.garrotor.advert.payload;

import android.content.Intent;
import android.os.BatteryManager;

/**
 * Battery data read from the ACTION_BATTERY_CHANGED broadcast.
 */
public class BatteryPayloadHandler {

    /**
     * The charge from 0 to 1. Without a battery broadcast the battery counts as full.
     */
    public static double getBatteryLevel(Intent batteryStatus) {
        if (batteryStatus == null) {
            return 1;
        }
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return 1;
        }
        return level / (double) scale;
    }
}
