package com.velratra.android.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Patterns;

/**
 * Reads the device's default e-mail address from the accounts the AccountManager holds. Kept in a
 * class of its own so that callers can catch the VerifyError of platforms without AccountManager.
 */
public class DefaultEmailAddressCompatibilityWrapper {

	/**
	 * The name of the first account that is an e-mail address, or "" when there is none.
	 */
	public static String getDefaultEmailAddress(Context ctx) {
		for (Account account : AccountManager.get(ctx).getAccounts()) {
			if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
				return account.name;
			}
		}
		return "";
	}
}
