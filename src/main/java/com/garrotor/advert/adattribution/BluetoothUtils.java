package com.garrotor.advert.adattribution;

import android.bluetooth.BluetoothAdapter;

/**
 * Bluetooth state checks.
 */
public class BluetoothUtils
{
    /**
     * False on devices without Bluetooth.
     */
    public static boolean isBluetoothOn()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
