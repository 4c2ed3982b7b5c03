package com.galvibex;

import android.content.DialogInterface;

/**
 * Cancels the dialog and closes the activity.
 */

class GalvibexClientCancelListener implements DialogInterface.OnClickListener {
	/**
	 * Must be assigned before a click, or onClick throws.
	 */
	GalvibexClient activity;

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
		activity.finish();
	
	}
	
}
