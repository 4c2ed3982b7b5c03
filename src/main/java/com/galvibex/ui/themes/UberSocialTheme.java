/*
 * Holds one theme's colors, gradients, font sizes, sound asset names and layout flags, and turns
 * them into drawables, text styles and spans for views. Most color getters choose between a bubble
 * and a normal variant through isBubbleLayout(), which is true only when the theme allows bubbles
 * and the preferences select the "bubble" layout. Static helpers treat a theme setting as built-in
 * when it parses as an integer of at least 1 and look its name up in
 * UberSocialThemeFactory.builtinThemes. Some drawables and resource ids come from the
 * application's current Android theme attributes through ThemeHelper instead of fields. Sounds are
 * opened from the app's assets and played with MediaPlayer.
 */
package com.galvibex.ui.themes;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.helper.ThemeHelper;
import com.galvibex.helper.UberSocialPreferences;

import java.io.IOException;

public class UberSocialTheme
{
	/**
	 * ARGB value: alpha 0x66 over black, so a partly transparent black.
	 */
	public final static int bubbleImageBackgroundColor = 0x66000000;

	public int txtColor;

	public int bodyBackgroundColor;

	public int singleViewBackground;

	public int commentsBackground;

	/**
	 * Has effect only through isBubbleLayout(), which also requires allowBubbles.
	 */
	public boolean useBubbleLayout = false;

	public boolean displayRealNames = false;

	public boolean useSmallAvatars;

	public boolean disableAvatars;

	public String moduleName;

	/**
	 * Element 0 serves as the main and flat bar color; the whole array is used as a vertical
	 * gradient, for which GradientDrawable needs at least two colors.
	 */
	public int[] uberBarPathGradient;

	public int uberBarTextColor;

	public int selectedColor;

	public int bubbleBackgroundColor;

	public int iconSepColor1;

	public int iconSepColor2;

	public int composeTweetTextColor;

	public int tweetPlainTextColor;

	public int tweetUserNameColor;

	public int tweetInvertedUserNameColor;

	public int tweetSmallTextColor;

	public int[] highlightGradient;

	public int tweetLinkColor;

	public int miniIconBarColor;

	public int invertedTweetLinkColor;

	public int bubbleHelpColor;

	public int titleBarColor;

	public int[] linePairs;

	public int tweetInvertedSmallTextColor;

	public int buttonTextColor;

	public int buttonInvertedTextColor;

	public int buttonLinkColor;

	public int buttonInvertedLinkColor;

	public int textEditColor;

	public int labelColor;

	public int[] bubbleHighlightGradient;

	public int gradientSize;

	public int tweetUserNameColorBubble;

	public int tweetInvertedUserNameColorBubble;

	public int selectedColorBubble;

	public int tweetInvertedSmallTextColorBubble;

	public int tweetInvertedLinkColorBubble;

	public int tweetPlainTextColorBubble;

	public int tweetSmallTextColorBubble;

	public int tweetLinkColorBubble;

	public int normalBubbleColor;

	public int mentionBubbleColor;

	public int dmBubbleColor;

	public int fromMeBubbleColor;

	public int bubbleShadeColor;

	/**
	 * The long constructor does not set favoriteSound or retweetSound; while they are null, their
	 * play methods do nothing.
	 */
	public String favoriteSound;

	public String retweetSound;

	public String beforeSendTweetSound;

	public String afterSendTweetSound;

	public String followSound;

	public String unfollowSound;

	public String blockSound;

	public String muteSound;

	public String spamSound;

	public int themeId;

	private boolean mIsUsingActionBarBackgroundGraphic;

	private int mActionBarBackgroundGraphicId;

	public boolean allowBubbles;

	public int largefontSize = 18;

	/**
	 * fontSize is applied in dip by the setStyle methods.
	 */
	public int fontSize = 14;

	public int smallfontSize =  10;

	public int smallfontSizeSingleTweet=  14;

	public boolean useSolidBubbles;

	public int[] normalButtonPathGradient;

	public int[] focusButtonPathGradient;

	public int pressedButtonColor;

	public int outerFocusButtonColor;

	public int indicatorBottomColor;

	/**
	 * Static, so one value is shared by every theme instance; the instance method
	 * hasBackgroundImage() reads it.
	 */
	public static boolean hasBackgroundImage;

	/**
	 * Static and shared by all instances; returned by getIconSet().
	 */
	private static String selectedIconSet= "bright";

	private StyleSpan appHighlightStyle;

	/**
	 * Only themeId is set; color fields stay 0 and arrays stay null until assigned, so array-based
	 * getters need those fields filled first.
	 */
	public UberSocialTheme()
	{
		themeId = R.style.Theme_UberSocialDefault;
	}

	/**
	 * Numeric settings are 1-based ids: "3" reads builtinThemes[2] and returns its name in lower
	 * case. A setting such as "0" is not built-in and is returned unchanged, as is any non-numeric
	 * name. Any exception, such as an id past the end of the array, gives "unknown theme".
	 */
	public static String getThemeName(final String settingName){
		try{
			if (UberSocialTheme.isBuiltinTheme(settingName))
			{
				final int themeId = UberSocialTheme.getBuiltinThemeID(settingName);

				final String themeName = UberSocialThemeFactory.builtinThemes[themeId - 1].getThemeName();
				return themeName.toLowerCase();
			}
			else
			{
				return settingName;

			}

		} catch (Exception ex)
		{
			return "unknown theme";

		}

	}


	/**
	 * Works in HSV and returns three colors: the base color, a lighter middle color and the base
	 * color again. For a base with value 0.4 the middle gets 0.6; for 0.8 it gets 1.0, because of
	 * the cap. With solidGradient the middle is plain white. HSVToColor returns opaque colors, so
	 * any alpha in baseColor is dropped.
	 */
	private int[] calculateBackgroundGradient(final int baseColor, final boolean solidGradient)
	{
		float[] baseGrad = new float[3];
		int[] colorPair = new int[3];
		Color.RGBToHSV(Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor), baseGrad);
		float[] topColorHSV = baseGrad.clone();
		float[] bottomColorHSV = baseGrad.clone();
		if (solidGradient)
		{
			colorPair[1] = Color.WHITE;
		}
		else
		{
			bottomColorHSV[2] = Math.min(baseGrad[2] * 1.5f, 1);
			colorPair[1] = Color.HSVToColor(bottomColorHSV);
		}
		colorPair[0] = Color.HSVToColor(topColorHSV);
		colorPair[2] = Color.HSVToColor(baseGrad);
		return colorPair;
	}

	/* Normal Text */
	public void setStyleNormalText(TextView textView)
	{
		// dip units do not follow the system font-scale setting, as sp would.
		textView.setTextColor(getGlobalTextColor());
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
	}

	/* Highlight Text */
	public void setStyleHighlightText(TextView textView)
	{
		textView.setTextColor(labelColor);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
	}

	/**
	 * True for any setting that does not parse as an integer, null included, since parseInt throws
	 * for it; "0" counts as not premium even though isBuiltinTheme rejects it.
	 */
	public static boolean isPremiumTheme(String settingName)
	{
		try
		{
			getBuiltinThemeID(settingName);
			return false;
		}
		catch (Exception ex)
		{
			return true;
		}
	}

	public static boolean isBuiltinTheme(final String settingName)
	{
		// Only integers of 1 or more count; "0" or "-2" parse but give false, and text gives false
		// through the caught exception.
		try
		{
			return getBuiltinThemeID(settingName) >= 1;
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	/**
	 * Throws NumberFormatException for non-numeric or null input; the callers above rely on
	 * catching it.
	 */
	public static int getBuiltinThemeID(final String settingName)
	{
		return Integer.parseInt(settingName);
	}

	public UberSocialTheme(final String moduleName, final int txtColor, final int bodyBackgroundColor,
						   final int[] uberBarPathGradient, final int uberBarTextColor, final int selectedColor, final int bubbleBackgroundColor, final int iconSepColor1,
						   final int iconSepColor2, final int composeTweetTextColor, final int tweetPlainTextColor, final int tweetUserNameColor,
						   final int tweetInvertedUserNameColor, final int tweetSmallTextColor, final int[] highlightGradient, final int tweetLinkColor,
						   final int miniIconBarColor, final int invertedTweetLinkColor, final int bubbleHelpColor, final int titleBarColor, final int[] linePairs,
						   final int tweetInvertedSmallTextColor, final int buttonTextColor, final int buttonInvertedTextColor, final int buttonLinkColor,
						   final int buttonInvertedLinkColor, final int textEditColor, final int labelColor, boolean useSolidBubbles, int gradientSize, final int[] bubbleHighlightGradient,
						   final int tweetUserNameColorBubble, final int tweetInvertedUserNameColorBubble,
						   final int selectedColorBubble, final int tweetInvertedSmallTextColorBubble, final int tweetInvertedLinkColorBubble,
						   final int tweetPlainTextColorBubble, final int tweetSmallTextColorBubble, final int tweetLinkColorBubble, final int normalBubbleColor,
						   final int mentionBubbleColor, final int dmBubbleColor, final int fromMeBubbleColor, final int bubbleShadeColor,
						   final int singleViewBackground, final int commentsBackground, final String beforeSendTweetSound, final String afterSendTweetSound,
						   final String followSound, final String unfollowSound, final String blockSound, final String muteSound, final String spamSound,
						   final boolean allowBubbles, final int[] normalButtonPathGradient, final int[] focusButtonPathGradient, final int pressedButtonColor, final int outerFocusButtonColor, final int indicatorBottomColor,
						   final int themeId)
	{
		// Each argument is stored as given; the arrays are kept by reference, so later changes by
		// the caller show up in this theme.
		super();
		this.moduleName = moduleName;
		this.txtColor = txtColor;
		this.bodyBackgroundColor = bodyBackgroundColor;
		this.uberBarPathGradient = uberBarPathGradient;
		this.uberBarTextColor = uberBarTextColor;
		this.selectedColor = selectedColor;
		this.bubbleBackgroundColor = bubbleBackgroundColor;
		this.iconSepColor1 = iconSepColor1;
		this.iconSepColor2 = iconSepColor2;
		this.composeTweetTextColor = composeTweetTextColor;
		this.tweetPlainTextColor = tweetPlainTextColor;
		this.tweetUserNameColor = tweetUserNameColor;
		this.tweetInvertedUserNameColor = tweetInvertedUserNameColor;
		this.tweetSmallTextColor = tweetSmallTextColor;
		this.highlightGradient = highlightGradient;
		this.tweetLinkColor = tweetLinkColor;
		this.miniIconBarColor = miniIconBarColor;
		this.invertedTweetLinkColor = invertedTweetLinkColor;
		this.bubbleHelpColor = bubbleHelpColor;
		this.titleBarColor = titleBarColor;
		this.linePairs = linePairs;
		this.tweetInvertedSmallTextColor = tweetInvertedSmallTextColor;
		this.buttonTextColor = buttonTextColor;
		this.buttonInvertedTextColor = buttonInvertedTextColor;
		this.buttonLinkColor = buttonLinkColor;
		this.buttonInvertedLinkColor = buttonInvertedLinkColor;
		this.textEditColor = textEditColor;
		this.labelColor = labelColor;
		this.useSolidBubbles = useSolidBubbles;
		this.gradientSize = gradientSize;
		this.bubbleHighlightGradient = bubbleHighlightGradient;
		this.tweetUserNameColorBubble = tweetUserNameColorBubble;
		this.tweetInvertedUserNameColorBubble = tweetInvertedUserNameColorBubble;
		this.selectedColorBubble = selectedColorBubble;
		this.tweetInvertedSmallTextColorBubble = tweetInvertedSmallTextColorBubble;
		this.tweetInvertedLinkColorBubble = tweetInvertedLinkColorBubble;
		this.tweetPlainTextColorBubble = tweetPlainTextColorBubble;
		this.tweetSmallTextColorBubble = tweetSmallTextColorBubble;
		this.tweetLinkColorBubble = tweetLinkColorBubble;
		this.normalBubbleColor = normalBubbleColor;
		this.mentionBubbleColor = mentionBubbleColor;
		this.dmBubbleColor = dmBubbleColor;
		this.fromMeBubbleColor = fromMeBubbleColor;
		this.bubbleShadeColor = bubbleShadeColor;
		this.singleViewBackground = singleViewBackground;
		this.commentsBackground = commentsBackground;
		this.beforeSendTweetSound = beforeSendTweetSound;
		this.afterSendTweetSound = afterSendTweetSound;
		this.followSound = followSound;
		this.unfollowSound = unfollowSound;
		this.blockSound = blockSound;
		this.muteSound = muteSound;
		this.spamSound = spamSound;
		this.allowBubbles = allowBubbles;
		this.normalButtonPathGradient = normalButtonPathGradient;
		this.focusButtonPathGradient = focusButtonPathGradient;
		this.pressedButtonColor = pressedButtonColor;
		this.outerFocusButtonColor = outerFocusButtonColor;
		this.indicatorBottomColor = indicatorBottomColor;
		this.themeId = themeId;
	}

	/**
	 * The graphic is used only when its flag is set and a context is given. If loading it throws,
	 * for example for an unset id of 0, the fallback is a vertical gradient of the bar colors,
	 * whereas the non-graphic path gives a flat fill of the first bar color.
	 */
	public Drawable getUberBarDrawable(final Context context)
	{
		if (isUsingActionBarBackgroundGraphic() && context != null)
		{
			try
			{
				return context.getResources().getDrawable(getActionBarBackgroundGraphicId());
			}
			catch (Exception ex)
			{

				return new GradientDrawable(
						GradientDrawable.Orientation.TOP_BOTTOM,
						uberBarPathGradient);
			}
		}
		else
		{
			return new ColorDrawable(uberBarPathGradient[0]);
		}
	}

	/**
	 * The ClipDrawable shows a left-anchored share of the accent color in proportion to its level
	 * (0 to 10000), layered over the body background; both colors come from the app theme, not
	 * from fields.
	 */
	public Drawable getProgressBarDrawable()
	{
		ColorDrawable background = new ColorDrawable(ThemeHelper.getColorFromTheme(UberSocialApplication.getApp().getTheme(), R.attr.bodyBgColor));
		ColorDrawable progress = new ColorDrawable(ThemeHelper.getColorFromTheme(UberSocialApplication.getApp().getTheme(), R.attr.colorAccent));
		ClipDrawable clip = new ClipDrawable(progress, Gravity.LEFT, ClipDrawable.HORIZONTAL);
		return new LayerDrawable(new Drawable[] {background, clip});
	}

	public Drawable getButtonBackgroundDrawable()
	{
		// Themes without their own button gradient fall back to the bar gradient.
		if (normalButtonPathGradient == null)
		{
			return new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM,
					uberBarPathGradient);
		}
		else
		{
			return new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM,
					normalButtonPathGradient);
		}
	}

	public StateListDrawable getSelectorDrawable()
	{
		// Only a wildcard state is added, so the same gradient shows in every state; the bubble or
		// normal gradient is chosen when this method is called, not later.
		StateListDrawable states = new StateListDrawable();
		int[] colors = isBubbleLayout() ? bubbleHighlightGradient : highlightGradient;
		Drawable gradientDrawable = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM,
				colors);
		states.addState(StateSet.WILD_CARD, gradientDrawable);
		return states;
	}

	public int getMainColor()
	{
		// The same color as the flat bar fill from getUberBarDrawable.
		return uberBarPathGradient[0];
	}

	public void overrideThemeConfigurationFromPreferences(final UberSocialPreferences prefs)
	{
		// Calls equals on the value prefs return, so that value must not be null; when bubbles are
		// not allowed the preference is ignored.
		if( allowBubbles )
			useBubbleLayout = prefs.getThemeTweetLayout().equals("bubble");
		else
			useBubbleLayout = false;
	}

	public boolean isBubbleLayout()
	{
		// Checked again here so that a direct assignment to useBubbleLayout cannot turn bubbles on
		// for a theme that disallows them.
		if( !allowBubbles )
			return false;

		return useBubbleLayout;
	}

	public int getBackgroundColor()
	{
		return isBubbleLayout() ? bubbleBackgroundColor : bodyBackgroundColor;
	}

	public int getLinkColor()
	{
		return isBubbleLayout() ? tweetLinkColorBubble : tweetLinkColor;
	}

	public int getSmallTextColor()
	{
		return isBubbleLayout() ? tweetSmallTextColorBubble : tweetSmallTextColor;
	}

	public int getTweetNameColor()
	{
		return isBubbleLayout() ? tweetUserNameColorBubble : tweetUserNameColor;
	}

	public int getTweetPlainTextColor()
	{
		return isBubbleLayout() ? tweetPlainTextColorBubble : tweetPlainTextColor;
	}

	/**
	 * The background of title bars and widgets: the bar gradient.
	 */
	public Drawable getWidgetBackgroundDrawable()
	{
		return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, uberBarPathGradient);
	}

	public Drawable getTweetBackgroundDrawable()
	{
		Drawable backgroundDrawable;
		// Gives a vertical base, lighter, base gradient from the current background color; see
		// calculateBackgroundGradient for the numbers.
		int[] colors = calculateBackgroundGradient(getBackgroundColor(), false);
		backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		return backgroundDrawable;
	}

	public int getGlobalTextColor()
	{
		return txtColor;
	}

	public void playFollowSound(final Context context)
	{
		// Each play method passes one sound field to playAssetSound, which returns at once for a
		// null name.
		playAssetSound(context, followSound);
	}

	public void playFavoriteSound(final Context context)
	{
		playAssetSound(context, favoriteSound);
	}

	public void playUnfollowSound(final Context context)
	{
		playAssetSound(context, unfollowSound);
	}

	public void playBlockSound(final Context context)
	{
		playAssetSound(context, blockSound);
	}

	public void playSpamSound(final Context context)
	{
		playAssetSound(context, spamSound);
	}

	public void playMuteSound(final Context context)
	{
		playAssetSound(context, muteSound);
	}

	public void playRetweetSound(final Context context)
	{
		playAssetSound(context, retweetSound);
	}

	public static String getIconSet() {
		return selectedIconSet;
	}

	protected void playAssetSound(Context context, String assetSound)
	{
		// Failures, including a missing asset or one stored compressed, which openFd cannot open,
		// are printed and swallowed, so a bad sound name plays nothing and does not throw.
		if (assetSound == null)
			return;
		AssetFileDescriptor descriptor;
		try
		{
			descriptor = context.getAssets().openFd(assetSound);
			playDescriptorSound(descriptor);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * An asset descriptor points into a larger file, so the start offset and length select just
	 * this asset. prepare() is synchronous; playback starts from the prepared listener. The player
	 * is released once played, or when its source or prepare fails.
	 */
	protected void playDescriptorSound(AssetFileDescriptor descriptor) throws IOException
	{
		final MediaPlayer mp = new MediaPlayer();
		long startOffset = descriptor.getStartOffset();
		long length = descriptor.getLength();
		try
		{
			mp.setDataSource(descriptor.getFileDescriptor(), startOffset, length);
			// MediaPlayer keeps its own handle once setDataSource returns, so the descriptor can
			// be closed straight away.
			descriptor.close();
			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				@Override
				public void onPrepared(MediaPlayer player)
				{
					player.start();
					// Busy-waits until playback has finished, then frees the player
					while (player.isPlaying())
					{

					}
					player.release();
				}
			});
			mp.prepare();
		}
		catch (IOException e)
		{
			mp.release();
			throw e;
		}
	}

	public void applyTextColor(@ColorInt int textColor, TextView... items)
	{
		// Every item must be non-null; an empty argument list changes nothing.
		for (TextView tv : items)
		{
			tv.setTextColor(textColor);
		}
	}

	public void applyTextColor(TextView... items)
	{
		// Uses txtColor, the same value that getGlobalTextColor returns.
		applyTextColor(txtColor, items);
	}

	public String getName() {
		// A constant, unrelated to the static getThemeName lookup.
		return "None";
	}

	/********************* Methods managing the activity's custom action bar graphic *********************/
	/**
	 * Returns whether a graphic is used in place of the standard action bar background.
	 */
	public boolean isUsingActionBarBackgroundGraphic()
	{
		return mIsUsingActionBarBackgroundGraphic;
	}

	/**
	 * Sets whether the custom action bar graphic should be used (defaults to false).
	 */
	public void setUsingActionBarBackgroundGraphic(boolean isUsingGraphic)
	{
		mIsUsingActionBarBackgroundGraphic = isUsingGraphic;
	}

	/**
	 * Returns the resource id of the drawable used as the action bar background.
	 */
	public int getActionBarBackgroundGraphicId()
	{
		return mActionBarBackgroundGraphicId;
	}

	/**
	 * Sets the resource id of the drawable to be used in place of the action bar background.
	 */
	public void setActionBarBackgroundGraphicId(int bkgGraphicResourceId)
	{
		mActionBarBackgroundGraphicId = bkgGraphicResourceId;
	}

	public int getPreviewPanelBgDrawable()
	{
		// Read from the application's current theme, so every instance returns the same id for a
		// given app theme.
		return ThemeHelper.getDrawableIdFromTheme(UberSocialApplication.getApp().getTheme(),
				R.attr.themeBackgroundSplit);
	}

	public int getTabBarIndicatorColor()
	{
		return indicatorBottomColor;
	}

	public int getRotateLeftDrawable()
	{
		return ThemeHelper.getDrawableIdFromTheme(UberSocialApplication.getApp().getTheme(),
				R.attr.themeRotateLeftDrawable);
	}

	public int getRotateRightDrawable()
	{
		return ThemeHelper.getDrawableIdFromTheme(UberSocialApplication.getApp().getTheme(),
				R.attr.themeRotateRightDrawable);
	}

	public int getShareMediaDrawable()
	{
		return ThemeHelper.getDrawableIdFromTheme(UberSocialApplication.getApp().getTheme(),
				R.attr.themeShareMediaDrawable);
	}

	public int getDownloadMediaDrawable()
	{
		return ThemeHelper.getDrawableIdFromTheme(UberSocialApplication.getApp().getTheme(),
				R.attr.themeDownloadMediaDrawable);
	}

	public int getBrowseMediaDrawable()
	{
		return ThemeHelper.getDrawableIdFromTheme(UberSocialApplication.getApp().getTheme(),
				R.attr.themeBrowseMediaDrawable);
	}

	/**
	 * Sets the view's background to the theme's background color.
	 */
	public void setBackground(View tweetPreviewMenu)
	{

			tweetPreviewMenu.setBackgroundColor(getBackgroundColor());

	}

	public void setBackgroundMiniIconBar(View tweetPreviewMenu)
	{
		tweetPreviewMenu.setBackgroundColor(miniIconBarColor);
	}

	public ForegroundColorSpan getAppHighlightColor()
	{
		// A new span on every call, so callers can attach each one to its own text range; its
		// color follows the bubble or normal name color.
		return new ForegroundColorSpan(getTweetNameColor());
	}

	public StyleSpan getAppHighlightStyle()
	{
		// Created on first use, then the same instance is returned on later calls.
		if( appHighlightStyle == null)
			appHighlightStyle = new StyleSpan(Typeface.NORMAL);
		return appHighlightStyle;
	}

	public int getTextHighlightColor()
	{
		return buttonInvertedTextColor;
	}

	public int getButtonTextColor()
	{
		return buttonTextColor;
	}

	public boolean hasBackgroundImage()
	{
		return hasBackgroundImage;
	}
}
