/*
 * Default sound theme: maps UI events to mp3 paths under normal/, relative to the folder
 * SoundThemePlayer prefixes. Follow, unfollow, mention and open-compose return null, so the player
 * stays silent for those events.
 */
package com.galvibex.ui.themes.sound;

public class StandardSoundTheme implements SoundThemeInterface {

	public String getClickSound() {
		return "normal/standardtap.mp3";
	}

	public String getDMSound() {
		return "normal/dmfbmessage.mp3";
	}

	public String getFollowSound() {
		// Null makes SoundThemePlayer skip the event without starting a thread.
		return null;
	}

	public String getMentionSound() {
		return null;
	}

	public String getMenuSlideInSound() {
		return "normal/slide.mp3";
	}
	
	public String getMenuSlideOutSound() {
		return "normal/slideout.mp3";
	}

	public String getMuteSound() {
		return "normal/mute.mp3";
	}

	public String getNewTweetClickedSound() {
		return "normal/attachfile.mp3";
	}

	public String getOpenSendTweetSound() {
		return null;
	}

	public String getPullToRefreshSound() {
		return "normal/pulltorefresh.mp3";
	}

	public String getRefreshedSound() {
		return "normal/refreshed.mp3";
	}

	public String getSendTweetSound() {
		return "normal/tweetsent.mp3";
	}

	public String getUnfollowSound() {
		return null;
	}

}
