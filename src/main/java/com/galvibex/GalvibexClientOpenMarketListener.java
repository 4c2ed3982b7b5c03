/*
 * Dialog button handler that opens the link from GalvibexClient.marketLinkOf as a view intent in a
 * new task, then finishes the owning activity.
 */
package com.galvibex;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class GalvibexClientOpenMarketListener implements DialogInterface.OnClickListener {
	GalvibexClient activity;
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Uri marketUri = Uri.parse(GalvibexClient.marketLinkOf(activity));
		Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
		marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(marketIntent);
		activity.finish();
	}
	
	
}
