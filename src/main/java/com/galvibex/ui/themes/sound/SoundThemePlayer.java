/*
 * Plays short UI sound effects packaged as app assets. Each public play method asks the current
 * theme for a path and passes it to playSound. If sound effects are enabled, playSound opens the
 * asset and restarts one shared MediaPlayer on a new background thread. Threads lock on that
 * player, so requests run one at a time and a newer sound cuts off the one still playing.
 */
package com.galvibex.ui.themes.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.galvibex.helper.UberSocialPreferences;
import com.solronex.helper.UCLogger;

import java.io.IOException;

public class SoundThemePlayer {

private final static String TAG = "SoundThemePlayer";
private Context ctx;
private UberSocialPreferences prefs;

private MediaPlayer player;
private SoundThemeInterface soundTheme;
	
	public SoundThemePlayer(Context ctx, UberSocialPreferences prefs) {
		this.ctx = ctx;
		this.prefs = prefs;
		loadTheme(prefs);
		player = new MediaPlayer();
	}
	
	private void playSound(final String path){
		// A null path, which the standard theme returns for some events, plays nothing and starts
		// no thread.
		if( prefs.getPlaySoundEffects() && path != null )
		{
			new Thread(new Runnable()
			{
				@Override
				public void run(){
					synchronized (player) {
					AssetFileDescriptor afd = null;
					try {
						afd = getDescriptor(path);
						long start = afd.getStartOffset();
				        // getLength is the asset's byte count from the start offset, which
				        // setDataSource takes as its length argument.
				        long end = afd.getLength();
				        // reset stops any sound still playing and returns the player to the idle
				        // state that setDataSource requires.
				        player.reset();
				        player.setLooping(false);
						player.setAudioStreamType(AudioManager.STREAM_SYSTEM);
						player.setDataSource(afd.getFileDescriptor(), start, end);
						player.prepare();
						player.start();
						
					} catch (IOException e) {
						UCLogger.e(TAG, "Can't play sound", e);
					} catch (IllegalStateException e) {
						UCLogger.e(TAG, "Can't play sound", e);
					} catch (SecurityException e) {
						UCLogger.e(TAG, "Can't play sound", e);
					} finally {
						if (afd != null) {
							try {
								afd.close();
							} catch (IOException e) {
								UCLogger.e(TAG, "Can't close sound descriptor", e);
							}
						}
					}
					}
				}
			}).start();
		}
	}
	
	private AssetFileDescriptor getDescriptor( String path ) throws IOException
	{
		// Example: normal/slide.mp3 opens sound/themes/normal/slide.mp3.
		return ctx.getAssets().openFd("sound/themes/" + path);
	}
	
	/**
	 * prefs is not read; every call installs a fresh StandardSoundTheme.
	 */
	public void loadTheme( UberSocialPreferences prefs ){
		soundTheme = new StandardSoundTheme();
	}
	
	public void playClick(){
		playSound(soundTheme.getClickSound());
	}
	
	public void playDM(){
		playSound(soundTheme.getDMSound());
	}
	
	public void playFollow(){
		playSound(soundTheme.getFollowSound());
	}
	
	public void playMention(){
		playSound(soundTheme.getMentionSound());
	}

	public void playMenuSlideIn(){
		playSound(soundTheme.getMenuSlideInSound());
	}
	
	public void playMenuSlideOut(){
		playSound(soundTheme.getMenuSlideOutSound());
	}
	
	public void playMute(){
		playSound(soundTheme.getMuteSound());
	}
	
	public void playNewTweetClicked(){
		playSound(soundTheme.getNewTweetClickedSound());
	}
	
	public void playOpenSendTweet(){
		playSound(soundTheme.getOpenSendTweetSound());
	}
	
	public void playPullToRefresh(){
		playSound(soundTheme.getPullToRefreshSound());
	}
	
	public void playRefreshed(){
		playSound(soundTheme.getRefreshedSound());
	}
	
	public void playSendTweet(){
		playSound(soundTheme.getSendTweetSound());
	}
	
	public void playUnfollow(){
		playSound(soundTheme.getUnfollowSound());
	}
}
