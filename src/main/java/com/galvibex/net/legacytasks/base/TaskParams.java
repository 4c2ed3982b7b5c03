/*
 * Carries the application, an account and two flags into a network task; each constructor fills a
 * different subset, and fields it skips keep their defaults.
 */
package com.galvibex.net.legacytasks.base;

import com.galvibex.UberSocialApplication;
import com.galvibex.model.twitter.TwitterAccount;

/**
 * specialized params instance for network tasks
 */
public class TaskParams {
    public UberSocialApplication application;
    public TwitterAccount account;
    /**
     * Defaults to false; only the two constructors that take flags can change it.
     */
    public boolean forcedUpdate = false;
    /**
     * Defaults to true, so any constructor without flags asks for friend sync.
     */
    public boolean doSyncFriends = true;

    public TaskParams(UberSocialApplication app, TwitterAccount account) {
        this.application = app;
        this.account = account;
    }

    /**
     * The account stays null with this form.
     */
    public TaskParams(UberSocialApplication app, boolean forcedUpdate, boolean doSyncFriends) {
        this.application = app;
        this.forcedUpdate = forcedUpdate;
        this.doSyncFriends = doSyncFriends;
    }

    /**
     * The account stays null and both flags keep their defaults of false and true.
     */
    public TaskParams(UberSocialApplication app) {
        this.application = app;
    }

    public TaskParams(UberSocialApplication app, TwitterAccount account, boolean forcedUpdate, boolean doSyncFriends) {
        this.application = app;
        this.account = account;
        this.forcedUpdate = forcedUpdate;
        this.doSyncFriends = doSyncFriends;
    }
}
