/*
 * Adds a target username to the task parameters; the active account is passed up to the parent
 * constructor.
 */
package com.galvibex.tasks.base;

import com.galvibex.misc.TwitterAccount;
import com.galvibex.UberSocialApplication;

public class TaskParamsUsername extends TaskParams {

    public String username;

    public TaskParamsUsername(UberSocialApplication application, String username, TwitterAccount activeAccount) {
        super(application, activeAccount);
        this.username = username;
    }

}
