package com.galvibex.net.legacytasks.base;

import com.galvibex.UberSocialApplication;
import com.galvibex.model.twitter.TwitterAccount;

/**
 * specialized task params with a username included
 */
public class TaskParamsUsername extends TaskParams {
    public String username;

    /**
     * @param app      the application instance for doing context based tasks
     * @param username the username that the request is for
     * @param account  the account the request is made with
     */
    public TaskParamsUsername(UberSocialApplication app, String username, TwitterAccount account) {
        // Base flags keep their defaults, forcedUpdate false and doSyncFriends true; username is
        // stored as passed.
        super(app, account);
        this.username = username;
    }
}
