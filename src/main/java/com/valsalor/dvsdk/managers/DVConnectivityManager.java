/*
 * Keeps a static flag saying whether the device has an active or connecting network, and
 * rebroadcasts it within the app. getInstance creates the shared instance on first use and
 * refreshes the flag from the system connectivity service on every call. onReceive recomputes the
 * flag whenever this receiver gets a broadcast and sends a local broadcast that carries it.
 * isConnected only reports the last computed value, so it can be stale until one of those two
 * paths runs.
 */
package com.valsalor.dvsdk.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Class for inspecting connectivity of the device
 */
public class DVConnectivityManager extends BroadcastReceiver {
    public static final String CONNECTIVITY_STATUS_CHANGED = "connectivity_status_changed";
    public static final String CONNECTIVITY_STATUS = "connectivity_status";
    private static DVConnectivityManager INSTANCE;
    private static boolean isConnected;

    private DVConnectivityManager(Context context) {
        INSTANCE = this;
    }

    public DVConnectivityManager() {
        // Each construction replaces INSTANCE, so the receiver created last becomes the shared
        // one.
        INSTANCE = this;
    }

    public static DVConnectivityManager getInstance(Context context) {
        if (INSTANCE == null) {
            new DVConnectivityManager(context);
        }

        isConnected = INSTANCE.checkConnectivity(context);

        return INSTANCE;
    }

    private boolean checkConnectivity(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network, and a network that is still
        // connecting already counts as connected.
        return info != null && info.isConnectedOrConnecting();
    }

    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        isConnected = checkConnectivity(context);
        Intent connectivityIntent = new Intent(CONNECTIVITY_STATUS_CHANGED);
        connectivityIntent.putExtra(CONNECTIVITY_STATUS, isConnected);

        // Local listeners read the new state from the boolean extra under CONNECTIVITY_STATUS.
        LocalBroadcastManager.getInstance(context).sendBroadcast(connectivityIntent);
    }
}
