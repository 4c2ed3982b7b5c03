/*
 * Receives the attachments dialog's answer for one media view and turns it into SendTweet calls.
 */
package com.galvibex.activity;

import com.galvibex.SendTweet;

import android.os.Handler;
import android.os.Message;
import android.view.View;

class ClickResultCallback implements Handler.Callback {

	final MediaClickListener listener;
	final View view;
	
	ClickResultCallback(MediaClickListener listener, View view) {
		this.listener = listener;
		this.view = view;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// arg2 of 1 wins and deletes the attachment; otherwise arg1 of 1 cancels the upload and
		// removes media already uploaded, then UploadDoneCallback continues; other values do
		// nothing.
		if (msg.arg2 == 1) {
			SendTweet.invokeDeleteAttachment(listener.tweet, view);
			return true;
		} else {
			if (msg.arg1 == 1) {
				SendTweet.invokeCancelMediaUpload(listener.tweet);
				SendTweet.invokeRemoveMediaIfAlreadyUploaded(listener.tweet, listener.model, new UploadDoneCallback(this));
			}
		}
		return true;
	}
}
