package com.galvibex.net.util;

import android.content.Context;

import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterApiPlus;

/**
 * Finds stored accounts.
 */
public class AccountLookup {

    /**
     * The user name of the default account, or "" when no account is stored.
     */
    public static String getDefaultUsername(Context context) {
        return TwitterAccount.getDefaultAccount(TwitterApiPlus.getDB(context)).getUsername();
    }
}
