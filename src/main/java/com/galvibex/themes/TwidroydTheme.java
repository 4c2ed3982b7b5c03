/*
 * Derives the app's colour scheme and gradients from user preferences, and plays short asset
 * sounds for user actions. The preferences constructor writes the link, text, background,
 * icon-set, layout and background-image values into static fields. Every instance and the static
 * getters therefore report whichever preferences-based instance was built last. Per-instance
 * spans, the small text colour and the two gradient arrays are filled at the same time.
 * calculateLinkColor is a standalone helper, and each play method passes its action's asset path
 * to playSound.
 */
package com.galvibex.themes;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.galvibex.helper.UberSocialPreferences;

import java.io.IOException;

public class TwidroydTheme {
	/**
	 * Static defaults, replaced when a preferences-based instance is constructed; the no-argument
	 * constructor leaves them as they are.
	 */
	private static int linkColor = 0xFF00FFFF;
	private static int textColor = 0xFFFF0000;
	private static int titleTextColor = 0xFFFFFFFF;
	private static int backgroundColor = 0xFFCCCCCC;
	public static boolean hasBackgroundImage = false;

	private static String selectedIconSet = "ubersocial";
	private static boolean isBubbleLayout = false;
	
	private int smallTextColor;

	public final int bubbleSolidBackgroundColor = 0x33000000;
	public final int bubbleSolidStrokeBackgroundColor = 0x66000000;
	public static final int bubbleImageBackgroundColor = 0x66000000;
	public static final int bubbleImageStrokeBackgroundColor = 0x99000000;

	/**
	 * Three stops for the top-to-bottom tweet gradient returned by getTweetBackgroundDrawable.
	 */
	int[] tweetBackgroundColor = new int[3];
	StyleSpan appHighlightStyle;
	ForegroundColorSpan appHighlightColor;

	/**
	 * Three stops for the tab widget gradient returned by getWidgetBackgroundDrawable.
	 */
	int[] tabWidgetBackgroundColor = new int[3];

	public TwidroydTheme() {

	}

	public TwidroydTheme(UberSocialPreferences prefs) {

		int baseColor = prefs.getThemeBaseColor();

		backgroundColor = prefs.getThemeBackgroundColor();
		textColor = prefs.getThemeTextColor();
		selectedIconSet = prefs.getThemeButtonset();
		// Any tweet layout other than "normal" counts as the bubble layout.
		isBubbleLayout = !prefs.getThemeTweetLayout().equals("normal");
		hasBackgroundImage = prefs.hasRemoteBackground();
		smallTextColor = prefs.getSmallTextColor();

		appHighlightStyle = new StyleSpan(Typeface.BOLD);


		float[] hsv = new float[3];
		Color.RGBToHSV(Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor), hsv);

		float[] compl = hsv.clone();
		float[] dark = hsv.clone();

		// Only the value channel is scaled, by 0.7 and then by 0.7 again, keeping hue and
		// saturation. A base value of 1.0 gives tab stops of 1.0, 0.7 and 0.49.
		compl[2] = hsv[2] * 0.7f;
		dark[2] = compl[2] * 0.7f;

		float[] background = new float[3];
		Color.RGBToHSV(Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor), background);

		linkColor = prefs.getThemeLinkColor();
		appHighlightColor = new ForegroundColorSpan(prefs.getUsernameTextColor());


		tabWidgetBackgroundColor[0] = Color.HSVToColor(hsv);
		tabWidgetBackgroundColor[1] = Color.HSVToColor(compl);
		tabWidgetBackgroundColor[2] = Color.HSVToColor(dark);

		// Only the first tweet stop is brightened, by 1.5 capped at 1.0: value 0.5 becomes 0.75
		// and 0.8 becomes 1.0. The other two stops keep the background colour unchanged.
		float[] backgroundLight = background.clone();
		float[] backgroundComplement = background.clone();
		float[] backgroundDark = background.clone(); 

		backgroundLight[2] = Math.min(backgroundLight[2] * 1.5f, 1.0f);

		tweetBackgroundColor[0] = Color.HSVToColor(backgroundLight);
		tweetBackgroundColor[1] = Color.HSVToColor(backgroundComplement);
		tweetBackgroundColor[2] = Color.HSVToColor(backgroundDark);

	}

	/**
	 * Keeps the base hue and picks saturation and value from the background's saturation. On a
	 * background with saturation below 0.5 the link becomes less saturated and brighter; otherwise
	 * it becomes more saturated and darker.
	 */
	public static int calculateLinkColor(int baseColor,int backgroundColor){
		float[] hsv = new float[3];
		Color.RGBToHSV(Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor), hsv);

		float[] compl = hsv.clone();
		float[] dark = hsv.clone();
		float[] linkc = hsv.clone();

		compl[2] = hsv[2] * 0.7f;
		dark[2] = compl[2] * 0.7f;

		float[] background = new float[3];
		Color.RGBToHSV(Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor), background);

		if (background[1] < 0.5){
			linkc[1] = Math.min(hsv[1] * 0.88f,1.0f);
			// Example: base (200°, 0.5, 0.8) gives saturation 0.44 and value 0.896. A grey base
			// with saturation 0 gets a further uncapped 1.22, so value 0.5 becomes 0.56 and then
			// 0.6832.
			linkc[2] = Math.min(hsv[2] * 1.12f,1.0f);

			if (linkc[1] == 0f)
				linkc[2] *= 1.22f;
		}else{
			// Example: base (200°, 0.5, 0.8) gives saturation 0.54 and value 0.704.
			linkc[1] = Math.min(hsv[1] * 1.08f,1.0f);
			linkc[2] = hsv[2] * 0.88f;
		}

		return Color.HSVToColor(linkc);
	}

	public int getLinkColor() {
		return linkColor;
	}
	public int getTextColor() {
		return textColor;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}







	public StyleSpan getAppHighlightStyle() {
		return appHighlightStyle;
	}

	public ForegroundColorSpan getAppHighlightColor() {
		return appHighlightColor;
	}

	/**
	 * Returns a new drawable on each call, so each view gets its own instance.
	 */
	public Drawable getTweetBackgroundDrawable(){
		return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,tweetBackgroundColor);
	}

	public static  String getIconSet(){
		return selectedIconSet;
	}

	public Drawable getWidgetBackgroundDrawable(){
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,tabWidgetBackgroundColor);
		gd.setGradientCenter(0.1f, 0.1f);
		return gd;
	}

	public Drawable getComposerBg() {
		return null;
	}

	public boolean isBubbleLayout() {
		return isBubbleLayout;
	}

	public static int getTitleTextColor() {
		return titleTextColor;
	}

	public String getName(){
		return "None";
	}

	/**
	 * Per-action asset paths. Nothing in this class assigns them, so the play methods below stay
	 * silent unless they are set elsewhere.
	 */
	protected  String beforeSendTweetSound;
	protected  String afterSendTweetSound;
	protected  String retweetSound;
	protected  String followSound;
	protected  String unfollowSound;
	protected  String muteSound;
	protected  String spamSound;
	protected  String blockSound;
	protected  String favoriteSound;

	/**
	 * A null path returns without touching the assets, and an open or playback IOException is
	 * printed rather than thrown.
	 */
	protected void playSound(Context ctx, String assetPath) {
		if (assetPath != null) {
			try {

				// openFd only works for assets stored uncompressed in the APK; a compressed asset
				// throws an IOException, which is caught below.
				AssetFileDescriptor afd = ctx.getAssets().openFd(assetPath);
				playSound(afd);

			} catch (IOException e) {
				e.printStackTrace();  
			}
		}
	}

	protected void playSound(AssetFileDescriptor afd) throws IOException{
		MediaPlayer mp = new MediaPlayer();

		long start = afd.getStartOffset();
		// Despite its name, end holds the length, which setDataSource takes as its length
		// argument.
		long end = afd.getLength();

		try {
			mp.setDataSource(afd.getFileDescriptor(), start, end);
			// MediaPlayer allows the descriptor to be closed once setDataSource has returned.
			afd.close();
			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener (){

				@Override
				public void onPrepared(MediaPlayer mp) {
					// Starts playback, then spins on isPlaying until the sound ends before
					// releasing the player. The thread that delivers onPrepared is held for the
					// whole sound.
					mp.start();
					while(mp.isPlaying()){

					}
					mp.release();
				}
			});
			// If prepare or setDataSource throws, the player is released and the exception goes
			// back to playSound(Context, String), which prints it.
			mp.prepare();
		} catch (IOException e) {
			mp.release();
			throw e;
		}
	}

	public int getSmallTextColor() {
		return smallTextColor;
	}

	public void playBeforeSendSound(Context ctx){
		playSound(ctx, beforeSendTweetSound);
	}

	public void playAfterSendSound(Context ctx){
		playSound(ctx, afterSendTweetSound);
	}

	public void playFollowSound(Context ctx){
		playSound(ctx, followSound);
	}

	public void playUnfollowSound(Context ctx){
		playSound(ctx, unfollowSound);
	}

	public void playMuteSound(Context ctx){
		playSound(ctx, muteSound);
	}

	public void playSpamSound(Context ctx){
		playSound(ctx, spamSound);
	}

	public void playBlockSound(Context ctx){
		playSound(ctx, blockSound);
	}

	public void playFavoriteSound(Context ctx){
		playSound(ctx, favoriteSound);
	}

	public void playRetweetSound(Context ctx){
		playSound(ctx, retweetSound);
	}
}
