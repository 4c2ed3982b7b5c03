package com.galvibex.net.legacytasks.base;

import android.location.Location;

import com.galvibex.UberSocialApplication;
import com.galvibex.model.twitter.TwitterAccount;

/**
 * specialized task params with upload specific params included
 */
public class TaskParamsMediaUpload extends TaskParams {
    public String mediaUrl;
    public String caption;
    public Location location;


    /**
     * @param app the application instance for doing context based tasks
     * @param mediaUrl the URL of the media
     * @param message the caption text to attach to the media
     * @param location location to attach to what's added
     * @param account the account to which the media will be attached
     */
    public TaskParamsMediaUpload(UberSocialApplication app, String mediaUrl, String message, Location location, TwitterAccount account) {
        // The two-argument base constructor leaves forcedUpdate false and doSyncFriends true.
        super(app, account);
        this.mediaUrl = mediaUrl;
        // The message argument is kept as caption; no argument is checked for null.
        this.caption = message;
        this.location = location;
    }
}
