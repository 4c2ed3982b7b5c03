package com.galvibex.activity;

import android.content.DialogInterface;

/**
 * OK on the error dialog: closes it and returns to the user name field to correct it.
 */
class AskToFollowErrorDialogListener implements DialogInterface.OnClickListener {

    final AskToFollow activity;

    AskToFollowErrorDialogListener(AskToFollow activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.usernameField.requestFocus();
    }
}
