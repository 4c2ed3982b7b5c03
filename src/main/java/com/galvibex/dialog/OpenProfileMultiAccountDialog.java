/*
 * An account picker for opening a profile. Selecting an account starts the profile screen with a
 * twitter.com address built from that account's lookup, passes the account id as an extra, and
 * closes the dialog; cancel does nothing.
 */
package com.galvibex.dialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.galvibex.UberSocialApplication;
import com.galvibex.UberSocialProfile;

public class OpenProfileMultiAccountDialog extends AccountDialog
{

	@Override
	public void onCancelListener()
	{
		//there is no cancel
	}

	@Override
	public void onSelectListener(int accoundId)
	{
		activity.startActivity(new Intent(activity,UberSocialProfile.class).setData(Uri.parse("http://twitter.com/" + UberSocialApplication.getApp(activity).getCachedApi().getAccountsByAccountId(accoundId))).putExtra("EXTRA_ACCOUNT_ID", accoundId));
		dismiss();
	}

	public OpenProfileMultiAccountDialog(Activity activity)
	{
		super(activity);
	}

}
