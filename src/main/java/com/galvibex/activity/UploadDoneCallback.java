/*
 * Runs after media removal finishes: clears the media's sent state and its uploaded URL, then
 * posts an UploadImageRunnable on the tweet screen's handler to upload the media again.
 */
package com.galvibex.activity;

import com.galvibex.SendTweet;

import android.os.Handler;
import android.os.Message;

class UploadDoneCallback implements Handler.Callback {

	final ClickResultCallback parent;
	
	UploadDoneCallback(ClickResultCallback parent) {
		this.parent = parent;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// The URL is removed only while the model is marked sent; without a handler nothing is
		// uploaded again.
		if (parent.listener.model.isSent()) {
			if (parent.listener.tweet.uploadedUrls.contains(SendTweet.MediaModel.getUploadedUrlOf(parent.listener.model))) {
				parent.listener.tweet.uploadedUrls.remove(SendTweet.MediaModel.getUploadedUrlOf(parent.listener.model));
			}
			parent.listener.model.setIsSent(false);
		}
		
		final Handler mHandler = parent.listener.tweet.mHandler;
		if (mHandler != null) {
			mHandler.post(new UploadImageRunnable(this));
		}
		
		return true;
	}
}
