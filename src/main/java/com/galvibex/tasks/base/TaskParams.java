/*
 * Bundles the application and the Twitter account a background task runs with; the one-argument
 * constructor falls back to the default account of the shared TwitterApiPlus instance.
 */
package com.galvibex.tasks.base;

import com.galvibex.misc.TwitterAccount;
import com.galvibex.UberSocialApplication;
import com.galvibex.misc.TwitterApiPlus;

public class TaskParams {
    public UberSocialApplication application;
    TwitterAccount account;

    public TaskParams(UberSocialApplication application, TwitterAccount account) {
        this.application = application;
        this.account = account;
    }

    public TaskParams(UberSocialApplication application) {
        this.application = application;
        this.account = TwitterApiPlus.getInstance().getDefaultAccount();
    }

}
