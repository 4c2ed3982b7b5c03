package com.garrotor.advert.adattribution;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Follows Bluetooth being switched on and off, for the monitoring of one beacon type.
 */
public abstract class BluetoothStateHandler
{
    private final Context context;
    private final String type;
    private BroadcastReceiver receiver;

    public BluetoothStateHandler(Context context, String type)
    {
        this.context = context.getApplicationContext();
        this.type = type;
    }

    public abstract void onBluetoothOn();

    public abstract void onBluetoothOff();

    public boolean isBluetoothReceiverRegistered()
    {
        return receiver != null;
    }

    public void registerBluetoothReceiver()
    {
        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON)
                {
                    onBluetoothOn();
                }
                else if (state == BluetoothAdapter.STATE_OFF)
                {
                    reportBluetoothTurnedOff(context, type);
                    onBluetoothOff();
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public void unregisterBluetoothReciver()
    {
        if (receiver != null)
        {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Monitoring of the type stops while Bluetooth is off: reported as its end.
     */
    public static void reportBluetoothTurnedOff(Context context, String type)
    {
        SupportServiceUtils.dispatchGeofenceEvents(context, GeofenceEvent.EventType.END, GeofenceEvent.MonitoredType.BEACON, new String[]{type}, null);
    }
}
