package com.garrotor.advert.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garrotor.advert.permissions.RequestPermissionActivity;

/**
 * Waits for the answer of RequestPermissionActivity and resumes a download once storage access is
 * granted.
 */
public abstract class DownloadPermissionReceiver extends BroadcastReceiver {
    protected String url;

    public void setUrl(String url) {
        this.url = url;
    }

    public abstract void onStorageGranted();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getBooleanExtra(RequestPermissionActivity.EXTRA_GRANTED, false)) {
            onStorageGranted();
        }
    }
}
