/*
 * Declares the asset path a sound theme gives for each UI event; SoundThemePlayer opens it under
 * sound/themes/, and a null path means that event stays silent.
 */
package com.galvibex.ui.themes.sound;

public interface SoundThemeInterface {
	public String getFollowSound();
	public String getUnfollowSound();
	public String getRefreshedSound();
	public String getPullToRefreshSound();
	public String getNewTweetClickedSound();
	public String getOpenSendTweetSound();
	public String getMuteSound();
	public String getSendTweetSound();
	public String getDMSound();
	public String getMentionSound();
	public String getClickSound();
	
	public String getMenuSlideInSound();
	public String getMenuSlideOutSound();
}
