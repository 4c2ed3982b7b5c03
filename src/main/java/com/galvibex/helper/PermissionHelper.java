/*
 * Shows permission explanations in the app's AlertDialog. showPermissionDozeWarning offers a grant
 * button wired to the caller's listener next to OK, and showPermissionWarning offers only OK.
 */
package com.galvibex.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.StringRes;

import com.galvibex.R;
import com.galvibex.ui.widgets.AlertDialog;

public class PermissionHelper {

    public static void showPermissionDozeWarning(Activity context,@StringRes int messageId, DialogInterface.OnClickListener permissionGrantListener) {
        new AlertDialog.Builder(context)
                .setMessage(messageId)
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // The OK handler is empty, so pressing OK runs no code of its own.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setPositiveButton(R.string.grant_permission, permissionGrantListener)
                .create()
                .show();

    }

    public static void showPermissionWarning(Context context,@StringRes int messageId) {
        new AlertDialog.Builder(context)
                .setMessage(messageId)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create()
                .show();
    }
}
