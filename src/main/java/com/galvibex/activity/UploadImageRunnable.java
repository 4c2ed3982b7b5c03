/*
 * Uploads the media again for the tweet screen, using the account SendTweet selects and the
 * current tweet text, reached through the chain of callbacks that created it.
 */
package com.galvibex.activity;

import com.galvibex.SendTweet;

import com.galvibex.dialog.AttachedMediaDialog;

class UploadImageRunnable implements Runnable {
	final UploadDoneCallback parent;
	
	UploadImageRunnable(UploadDoneCallback parent) {
		this.parent = parent;
	}
	
	@Override
	public void run() {
		String imagePath = AttachedMediaDialog.extractImagePath(parent.parent.listener.model);
		parent.parent.listener.tweet.uploadImage(
				SendTweet.invokeGetSelectedAccount(parent.parent.listener.tweet), 
				imagePath, 
				parent.parent.listener.tweet.tweetText.getText().toString(), true);
	}
}
