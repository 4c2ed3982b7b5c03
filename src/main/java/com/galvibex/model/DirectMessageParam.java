/*
 * Mutable holder for one direct message: the recipient as a numeric id and a screen name, the
 * message text, and an optional media file name with three flags (deleteAfterUploading, isVideo,
 * isGif). The class sets no rule tying the fields together, so any of them can be set or left at
 * its default through the setters.
 */
package com.galvibex.model;

public class DirectMessageParam {

	private long recipientId;

	private String recipientScreenName;

	private String messageText;

	private String mediaFileName;

	private boolean deleteAfterUploading;

	private boolean isVideo;

	private boolean isGif;

	/**
	 * Sets only the recipient and text, so mediaFileName stays null and all three flags stay false
	 * until their setters are called.
	 */
	public DirectMessageParam(long recipientId, String recipientScreenName, String messageText) {
		this.recipientId = recipientId;
		this.messageText = messageText;
		this.recipientScreenName = recipientScreenName;
	}

	/**
	 * Leaves recipientId at 0, every String null and every flag false, so callers must fill the
	 * fields through the setters.
	 */
	public DirectMessageParam() {

	}

	public String getMediaFileName() {
		return mediaFileName;
	}

	public String getMessageText() {
		return messageText;
	}

	public long getRecipientId() {
		return recipientId;
	}

	public String getRecipientScreenName() {
		return recipientScreenName;
	}

	public boolean isDeleteAfterUploading() {
		return deleteAfterUploading;
	}

	public boolean isGif() {
		return isGif;
	}

	public boolean isVideo() {
		return isVideo;
	}

	public void setDeleteAfterUploading(boolean deleteAfterUploading) {
		this.deleteAfterUploading = deleteAfterUploading;
	}

	public void setGif(boolean gif) {
		isGif = gif;
	}

	public void setMediaFileName(String mediaFileName) {
		this.mediaFileName = mediaFileName;
	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}

	public void setRecipientId(long recipientId) {
		this.recipientId = recipientId;
	}

	public void setRecipientScreenName(String recipientScreenName) {
		this.recipientScreenName = recipientScreenName;
	}

	public void setVideo(boolean video) {
		isVideo = video;
	}

	@Override
	public String toString() {
		// String fields are wrapped in single quotes, and a null field is written as the text
		// null, for example recipientScreenName='null'.
		final StringBuilder sb = new StringBuilder("DirectMessageParam{");
		sb.append("recipientId=").append(recipientId);
		sb.append(", recipientScreenName='").append(recipientScreenName).append('\'');
		sb.append(", messageText='").append(messageText).append('\'');
		sb.append(", mediaFileName='").append(mediaFileName).append('\'');
		sb.append(", deleteAfterUploading=").append(deleteAfterUploading);
		sb.append(", isVideo=").append(isVideo);
		sb.append(", isGif=").append(isGif);
		sb.append('}');
		return sb.toString();
	}
}
