/*
 * Extends the task parameters with a media URL, caption and location for an upload; the account is
 * handed to the parent constructor together with the application.
 */
package com.galvibex.tasks.base;

import android.location.Location;

import com.galvibex.misc.TwitterAccount;
import com.galvibex.UberSocialApplication;

public class TaskParamsMediaUpload extends TaskParams {
    TwitterAccount account;
    public String mediaUrl;
    public String caption;
    public Location location;

    public TaskParamsMediaUpload(UberSocialApplication application, String mediaUrl, String caption, Location location, TwitterAccount account) {
        super(application, account);
        this.mediaUrl = mediaUrl;
        this.caption = caption;
        this.location = location;
    }


}
