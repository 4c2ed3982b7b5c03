package com.garrotor.advert.permissions;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Window-less activity that asks for one permission and broadcasts the answer locally as
 * "RequestPermissionActivity.Broadcast" with EXTRA_GRANTED.
 */
public class RequestPermissionActivity extends Activity {
    public static final String BROADCAST = "RequestPermissionActivity.Broadcast";
    public static final String EXTRA_PERMISSION = "permission";
    public static final String EXTRA_REQUEST_CODE = "request_code";
    public static final String EXTRA_GRANTED = "granted";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(new String[]{getIntent().getStringExtra(EXTRA_PERMISSION)},
                getIntent().getIntExtra(EXTRA_REQUEST_CODE, 0));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intent answer = new Intent(BROADCAST);
        answer.putExtra(EXTRA_GRANTED, grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(answer);
        finish();
    }
}
