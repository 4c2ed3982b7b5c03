package com.garrotor.advert.internal.mraidtools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Dialogs shown over an ad.
 */
public class Dialogs {

    public interface ProgressDialogListener {
        void onCancel();
    }

    /**
     * A horizontal progress dialog whose cancel button (and back key) tells the listener.
     */
    public static ProgressDialog createProgressDialog(Context context, final ProgressDialogListener listener, String message, String cancelText) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                listener.onCancel();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                d.cancel();
            }
        });
        return dialog;
    }
}
