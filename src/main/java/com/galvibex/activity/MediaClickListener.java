/*
 * Opens one of two SendTweet dialogs when an attached media view is tapped, choosing by the media
 * model stored in the view's tag and by the tweet screen's filter setting and photo provider.
 */
package com.galvibex.activity;

import com.galvibex.SendTweet;

import android.view.View;

import com.galvibex.net.api.image.NativeImage;

/**
 * Handles taps on an attached media item: either shows the attachments dialog
 * or the dialog for removing the media.
 */
class MediaClickListener implements View.OnClickListener {

	final SendTweet.MediaModel model;
	final SendTweet tweet;

	MediaClickListener(final SendTweet tweet, final SendTweet.MediaModel model) {
		this.tweet = tweet;
		this.model = model;
	}
	
	@Override
	public void onClick(View view) {
		Object tag = view.getTag();
		if (tag == null) {
			return;
		}
		
		if (!(tag instanceof SendTweet.MediaModel)) { 
			return;
		}
		
		// The model is read from the view's tag; the model field is what the follow-up callbacks
		// use.
		SendTweet.MediaModel model = (SendTweet.MediaModel) tag;
		if (!model.isOrigin()) {
			// Non-origin media get the attachments dialog unless filters are off and the provider
			// is a NativeImage.
			if (tweet.preferences.isFiltersEnabled() || 
					tweet.photoProvider == null || 
					!(tweet.photoProvider instanceof NativeImage)) {
				SendTweet.invokeShowAttachmentsDialog(tweet, model, new ClickResultCallback(this, view)); 
			} else {
				SendTweet.invokeShowRemoveMediaDialog(tweet, view);
			}
		} else {
			SendTweet.invokeShowRemoveMediaDialog(tweet, view);
		}		
	}
}
