package com.garrotor.advert.permissions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Checks and requests the SDK's runtime permissions.
 */
public class PermissionHelper {

    public static boolean hasStoragePermission(Context context) {
        return context.checkCallingOrSelfPermission(Permission.WRITE_STORAGE.name) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks the user through RequestPermissionActivity, which broadcasts the answer locally.
     */
    public static void requestPermission(Context context, Permission permission, int requestCode) {
        Intent intent = new Intent(context, RequestPermissionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(RequestPermissionActivity.EXTRA_PERMISSION, permission.name);
        intent.putExtra(RequestPermissionActivity.EXTRA_REQUEST_CODE, requestCode);
        context.startActivity(intent);
    }
}
