/*
 * Asks the user to exempt the app from battery optimizations (Doze) and reports the outcome
 * through an OnIgnoreDozeListener. A public request method shows an explanation dialog. Its OK
 * button calls showPermissionsDialog, which opens either the system's per-app exemption request or
 * the general optimization settings screen with startActivityForResult. When neither screen can be
 * opened, it shows a warning dialog instead. The host activity must pass its results to
 * onActivityResult here, which matches REQUEST_IGNORE_DOZE_CODE and turns the result into
 * onGranted or onDenied. The listener given to the constructor is shared by every path and may be
 * null.
 */
package com.galvibex.helper;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.galvibex.R;

public class DozeModeHelper {
    /**
     * Request code used for both settings screens started by showPermissionsDialog;
     * onActivityResult ignores any other code.
     */
    public static int REQUEST_IGNORE_DOZE_CODE = 12343;
    /**
     * Receives onGranted or onDenied from dialog buttons and activity results; every call site
     * checks it for null, so a null listener just drops the outcome.
     */
    OnIgnoreDozeListener listener;
    public DozeModeHelper(OnIgnoreDozeListener listener){
        this.listener = listener;
    }



    /**
     * Reports whether some activity resolves the per-package
     * ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS intent, whose data is "package:" plus this app's
     * package name; the answer decides which of the two screens showPermissionsDialog launches.
     */
    private boolean isCallable(final Activity activity){
        final String packageName = activity.getPackageName();
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + packageName));

        if(activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0){
            return true;
        }

        return false;
    }

    /**
     * True when either the per-package request screen or the general
     * ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS screen resolves; false means neither can be
     * opened, and the warning dialog is shown instead.
     */
    private boolean isWhiteListCanBePrompted(final Activity activity){
        final String packageName = activity.getPackageName();
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + packageName));

        if(activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0){
            return true;
        }

        Intent intent1 = new Intent();
        intent1.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);

        if(activity.getPackageManager().queryIntentActivities(intent1, PackageManager.MATCH_DEFAULT_ONLY).size() > 0){
            return true;
        }

        return false;
    }

    /**
     * Shows a warning dialog with a single OK button, used when no settings screen can be
     * launched; it sends no listener callback.
     */
    private void showManuallyDialog(final Activity activity){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.doze_permission_request_prompt_error)
                .setTitle(R.string.warning)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The host activity must forward its results here for the listener to hear how the settings
     * screen ended.
     */
    public void onActivityResult(final Activity activity, int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_IGNORE_DOZE_CODE) {
            // A cancel result does not mean refusal: the current exemption state is read from
            // PowerManager, so a user who turned the exemption on and then backed out still gets
            // onGranted. Below API 23 nothing is reported.
            if (resultCode == Activity.RESULT_CANCELED) {
                PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                String packageName = activity.getPackageName();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                        if(listener != null)
                            listener.onDenied();
                    } else {
                        if(listener != null)
                            listener.onGranted();
                    }
                }
            }else if(resultCode == Activity.RESULT_OK){
                // RESULT_OK is taken as granted without rechecking PowerManager; result codes
                // other than OK and CANCELED report nothing.
                if(listener != null)
                    listener.onGranted();
            }
        }
    }

    /**
     * Callback pair that receives the final outcome of a request.
     */
    public interface OnIgnoreDozeListener{
        void onGranted();
        void onDenied();
    }

    /**
     * Behaves like requestIgnoreDozeModeAtStart and uses the general explanation text.
     */
    public void requestIgnoreDozeMode(Activity activity) {
        requestIgnoreDozeMode(activity, false);

    }

    /**
     * isWhiteListCanBePrompted is checked first so that a screen exists to launch; when both
     * screens resolve, the per-package request is preferred over the general settings list.
     */
    public void showPermissionsDialog(final Activity activity){
        if (!isWhiteListCanBePrompted(activity)){
			showManuallyDialog(activity);
        } else {
            try {
                if (isCallable(activity)) {
                    final String packageName = activity.getPackageName();
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packageName));

                    activity.startActivityForResult(intent, REQUEST_IGNORE_DOZE_CODE);
                } else {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);

                    activity.startActivityForResult(intent, REQUEST_IGNORE_DOZE_CODE);
                }
            }catch(Exception e){
                // Only ActivityNotFoundException falls back to the warning dialog; any other
                // exception is swallowed, and no listener call is made.
                if(e instanceof ActivityNotFoundException) {
					showManuallyDialog(activity);
                }
            }
        }
    }

    /**
     * Does nothing below API 23 or when the app is already exempt, and neither case calls the
     * listener. Otherwise, if shouldShowRequestPermissionRationale returns false, it shows an
     * explanation dialog whose text depends on isStreaming. If that call returns true, onDenied is
     * reported at once without any dialog.
     */
    private void requestIgnoreDozeMode(final Activity activity, boolean isStreaming) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            final String packageName = activity.getPackageName();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(isStreaming? R.string.doze_permission_request_streaming : R.string.doze_permission_request_text)
                                .setTitle(R.string.doze_permission_request_title)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            // The state is checked again when OK is tapped, so an
                                            // exemption granted in the meantime reports onGranted
                                            // instead of opening settings.
                                            if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
                                                if(listener != null)
                                                    listener.onGranted();
                                            } else
                                                showPermissionsDialog(activity);
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancel reports denial directly, and no settings screen
                                        // is opened.
                                        if(listener != null)
                                            listener.onDenied();
                                    }
                                });

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }else{
                        if(listener != null)
                            listener.onDenied();
                    }
                }
            }
        }
    }

    public void requestIgnoreDozeModeAtStart(Activity activity) {
        requestIgnoreDozeMode(activity, false);

    }

    /**
     * Passes isStreaming as true, which only switches the explanation text to the streaming
     * message.
     */
    public void requestIgnoreDozeModeForStreaming(final Activity activity) {
        requestIgnoreDozeMode(activity, true);
    }
}
