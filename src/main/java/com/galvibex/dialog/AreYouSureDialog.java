package com.galvibex.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.galvibex.R;
import com.galvibex.ui.widgets.AlertDialog;

/**
 * AreYouSureDialog is a class that creates an AlertDialog asking for an user confirmation to perform an action.
 */
public class AreYouSureDialog {
	/**
	 * This method creates an Are You Sure dialog.
	 * 
	 * @param context
	 * @param message
	 * @param yesAction Runnable action to be executed if the user confirms it.
	 * @param noAction Runnable action to be executed if the user cancels it.
	 * @return {@link AlertDialog}
	 */
	public static AlertDialog createAreYouSureDialog(Context context, CharSequence message, final Runnable yesAction, final Runnable noAction) {
		// The dialog is built but not shown; the caller must call show() on the result.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setPositiveButton(R.string.alert_dialog_n_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Either action may be null, so a button can just close the dialog without running
				// anything.
				if (yesAction != null)
					yesAction.run();
			}
		});
		builder.setNegativeButton(R.string.alert_dialog_n_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (noAction != null)
					noAction.run();
			}
		});
		builder.setMessage(message);
		return builder.create();

	}
}
