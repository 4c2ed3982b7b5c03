/*
 * Renders a list of timeline entries (tweets, direct messages and timeline gaps) into recycled
 * ListView rows. The constructor copies and sorts the entries, resolves theme colours and
 * localized labels, and calls reloadTheme to read font sizes and the avatar and real-name flags.
 * For each row, getView picks one of four layouts through getItemViewType, builds or reuses a
 * ViewHolder with createViewHolder, and fills in the name and text. It then hands off to
 * styleTweet or styleDirectMessage for backgrounds, dates, reply and retweet context, quotes and
 * media, and finishes with the rounded-corner overlays. The list-changing methods all work on the
 * shared entities list, but only setTweets, both removeTweet overloads, clearWithNotify and
 * updateUser call notifyDataSetChanged, so callers of the others must notify the adapter
 * themselves.
 */
package com.galvibex.ui.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.core.graphics.drawable.DrawableCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.squareup.picasso.GlideTools;
import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.async.CheckQuotedTweetTask;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.helper.ActivityHelper;
import com.galvibex.helper.HashtagHelper;
import com.galvibex.helper.ImagePreviewHelper;
import com.galvibex.helper.RTLModeHelper;
import com.galvibex.helper.ThemeHelper;
import com.galvibex.helper.UIHelper;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.model.TimelineGap;
import com.galvibex.model.twitter.CommunicationEntity;
import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.User;
import com.galvibex.net.NetworkManager;
import com.galvibex.ui.ImageCache;
import com.galvibex.ui.StringUrlSpan;
import com.galvibex.ui.drawable.BubbleDrawable;
import com.galvibex.ui.drawable.RoundedCornerInvertedDrawable;
import com.galvibex.ui.themes.UberSocialTheme;
import com.galvibex.ui.thumbnails.ThumbnailHelper;
import com.solronex.helper.DeviceHelper;
import com.solronex.helper.UCLogger;
import com.solronex.helper.util.TimeFormatUtils;
import com.solronex.model.twitter.MediaEntity;
import com.solronex.ui.MyLinkify;
import com.solronex.ui.MyURLSpan;
import com.solronex.ui.StringSpanInfo;
import com.solronex.ui.widgets.TextViewCrashSafe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

/**
 * The adapter for timelines.
 * 
 */
public class TweetAdapter extends BaseAdapter
{
	/**
	 * Log tag used by dumpTweets and by the size log in addThreadedList.
	 */
	protected final String tag = "TweetAdapter";

	/**
	 * Set through setUnreadMarksEnabled. Only styleTweet checks it; the unread indicator on direct
	 * messages depends on the unread option string alone.
	 */
	private boolean unreadMarksEnabled;

	/**
	 * tweets list
	 */
	protected ArrayList<CommunicationEntity> entities = new ArrayList<>( 0 );

	/**
	 * The hosting activity. It is used for inflating rows, reading resources and themes, Glide
	 * requests, and opening profiles when an avatar is tapped.
	 */
	protected final Activity activity;

	protected boolean realNamesEnabled;

	/**
	 * Refreshed by reloadTheme. It chooses between avatar row types 0/1 and text-only type 2, and
	 * it controls avatar loading, the status indicators, image previews and whether
	 * appendMediaLinks adds anything.
	 */
	protected boolean avatarsEnabled;

	protected boolean isThreaded;

	/**
	 * Base text size in dip. reloadTheme sets it to the preference minus one; usernames use it
	 * plus 2 and quoted text uses 0.8 times it.
	 */
	protected int fontSize = 12;

	/**
	 * Two dip smaller than fontSize. It is used for the date, source and reply-to lines.
	 */
	private int smallFontSize;

	public StateListDrawable highlightGradient;

	/**
	 * The application's cached API. Its isMyUserId decides whether an entry counts as the user's
	 * own, both for mirroring and for colouring.
	 */
	protected TwitterApiPlus twitterApi;

	LayoutInflater inflater;

	protected UberSocialPreferences prefs;

	/**
	 * Set in the constructor to 48dp rounded to pixels, for example density 2.0 gives (int)(96 +
	 * 0.5) = 96.
	 */
	int avatarSizePx = 10;

	// displaynames are scaled compared to the tweet text to improve readability
	static private float displaynameScale;

	// customizable TweetLayout settings
	static protected int bubbleCornerRadius = 10;

	/**
	 * One eighth of the 48dp pixel size. At density 1.5: (int)(72 + 0.5) = 72, then 72 / 8 = 9 px.
	 * It is the corner radius for every RoundedCornerInvertedDrawable overlay.
	 */
	protected int roundedCornerRadius = 6;

	// px width of the colored context rail
	public int contextRailWidth = 10;

	/**
	 * Arrow width passed to every BubbleDrawable, together with the static bubbleCornerRadius.
	 */
	static protected int bubbleArrowWidth = 3;

	protected int avatarDimension = 10;

	protected int previewSize = 10;

	// pixel size of the secondary display name
	protected int displayNamePixelSize;

	/**
	 * Typeface style bitmask built by adding ITALIC (2) and BOLD (1) from the preferences. Both
	 * selected gives 3, which is BOLD_ITALIC. applyBoldStyle rebuilds it whenever a row is not
	 * bold.
	 */
	int textStyle = Typeface.NORMAL;

	boolean highResAvatars;

	/**
	 * The constructor sets this true only for the "bubble" layout preference. reloadTheme, called
	 * later in the constructor, overwrites it as true for anything other than "normal".
	 */
	boolean bubbleLayout = true;

	String retweetedByLabel = "Retweeted by ";
	/**
	 * Static, so the localized value written by the most recently constructed adapter applies to
	 * every instance.
	 */
	static String fromLabel = " from ";

	/**
	 * Static like fromLabel. The constructor wraps the localized text in spaces so it can sit
	 * between the bullet and the user name.
	 */
	static String replyToLabel = " in reply to ";

	/**
	 * Replaced with a new ThumbnailHelper by reloadTheme, init and each media call, so it always
	 * reflects the current avatarsEnabled.
	 */
	ThumbnailHelper thumbnailHelper;

	/**
	 * Strips the leading @ or # from linkified mentions and hashtags before they become profile or
	 * tag links.
	 */
	Linkify.TransformFilter urlTransformFilter;

	/**
	 * When true, the user's own entries use the mirrored row layout (type 1) and the inverted
	 * bubble flag.
	 */
	private boolean showOwnTweetsInverted;

	protected int plainBubbleColor;

	protected int userBubbleColor;

	protected int dmBubbleColor;

	protected int mentionBubbleColor;

	/**
	 * Singleton whose network availability is passed to the avatar cache lookup for direct
	 * messages.
	 */
	NetworkManager networkManager;

	private boolean showExactTimestamp;

	/**
	 * Unread-mark policy from the preferences. It is compared against "all" and "onlymentionsdm"
	 * when deciding whether to show the unread indicator.
	 */
	private String unreadOptions;

	/**
	 * Created on first use by getReplyDrawable and then reused for every reply-to line.
	 */
	private Drawable replyDrawable;

	/**
	 * Theme icon tint applied to the source and reply-to compound drawables and to the verified
	 * and protected indicator backgrounds.
	 */
	private int tintColor;

	protected int bodyBgColor;

	protected int genericBgColor;

	protected int  bubbleShadeColor;

	/**
	 * One span instance, resolved from the theme's username colour, that every name spannable and
	 * appended media link gets.
	 */
	public ForegroundColorSpan appHighlightColor;

	StyleSpan plainStyleSpan;


    /**
     * Builds the adapter from an optional entry list. The preferences and activity must be set
     * before reloadTheme runs near the end, because reloadTheme reads both.
     */
    public TweetAdapter( Activity context, List<? extends CommunicationEntity> tweets, boolean isThreaded )
	{
		// Cached API used by getItemViewType and getView to recognise the user's own entries.
		twitterApi = ((UberSocialApplication)context.getApplication()).getCachedApi();

		entities = new ArrayList<>();
		// A null list leaves the adapter empty. Otherwise the entries are copied, so later changes
		// to the caller's list do not reach the adapter.
		if (tweets != null)
		{
		    entities.addAll( tweets );
		}

		// Uses the entities' natural ordering. getNewestId reads from index 0 and getOldestId from
		// the end, so their results match their names only if this ordering puts the newest
		// entries first.
		Collections.sort( entities );// always sort entities

		activity = context;
		this.isThreaded = isThreaded;

		inflater = LayoutInflater.from( context );

		UberSocialApplication app = (UberSocialApplication)context.getApplication();
		prefs = app.getPrefs();
		// Provisional value only; reloadTheme below replaces it with its own rule.
		setBubbleLayout( prefs.getThemeTweetLayout().equals( "bubble" ) );
		showOwnTweetsInverted = app.getPrefs().isShowOwnTweetsInverted();

		// The chained assignment gives both fields the same rounded pixel value of 48dp before the
		// radius is divided down to one eighth.
		roundedCornerRadius = avatarSizePx = (int)(context.getResources().getDisplayMetrics().density * 48 + 0.5f);
		roundedCornerRadius /= 8;

		highResAvatars = prefs.useHighResAvatars();

		// Loads the display preferences into fields and calls notifyDataSetChanged.
		// createViewHolder depends on the font sizes it sets.
		reloadTheme();

		// add overwriting transformfilter to strip @ and #
		urlTransformFilter = new Linkify.TransformFilter()
		{

			@Override
			public String transformUrl( Matcher match, String url )
			{
				// Trims, then drops the first character: "@alice" becomes "alice" and "#news"
				// becomes "news".
				return url.trim().substring( 1 );
			}
		};

		// fill in settings
		textStyle = Typeface.NORMAL;
		// Adds the flag values into the bitmask. Neither selected leaves NORMAL (0).
		textStyle += prefs.isItalicStyleSelectedForTweets() ? Typeface.ITALIC : 0;
		textStyle += prefs.isBoldStyleSelectedForTweets() ? Typeface.BOLD : 0;

		unreadOptions = prefs.getUnreadOptions();

		app.getCachedApi().getAccount();

		// set retweet context
		retweetedByLabel = context.getText( R.string.info_retweettext ).toString() + " ";
		// Label prefix for the retweet line in styleTweet, followed by a name such as "@bob".
		fromLabel = context.getText( R.string.tweet_label_from ) + " ";
		replyToLabel = " " + context.getText( R.string.tweet_label_in_reply_to ) + " ";

		// Colored context rail width of 6dp rounded to pixels, for example density 2.0 gives 12.
		contextRailWidth = (int)(context.getResources().getDisplayMetrics().density * 6 + 0.5f);

		avatarDimension = activity.getResources().getDimensionPixelSize( R.dimen.tweet_avatar_size );
		previewSize = activity.getResources().getDimensionPixelSize( R.dimen.tweet_preview_size );


		// Colours are resolved from the application theme, while styleTweet and styleDirectMessage
		// read background drawables from the activity theme.
		Resources.Theme theme = app.getTheme();
		// Every bubble and overlay colour is read once here, so a theme change needs a new adapter
		// before these colours change.
		dmBubbleColor = getColorFromTheme( theme, R.attr.directmessageBubbleColor );
		userBubbleColor = getColorFromTheme( theme, R.attr.usertweetBubbleColor );
		plainBubbleColor = getColorFromTheme( theme, R.attr.plaintweetBubbleColor );
		mentionBubbleColor = getColorFromTheme( theme, R.attr.mentionBubbleColor );
		bubbleShadeColor = getColorFromTheme( theme, R.attr.bubbleShadeColor );
		bodyBgColor = getColorFromTheme( theme, R.attr.bodyBgColor );
		genericBgColor = getColorFromTheme( theme, R.attr.genericBgColor );

		tintColor = getColorFromTheme( theme, R.attr.iconTintColor );

		// The username colour doubles as the highlight for names and appended media links.
		appHighlightColor = new ForegroundColorSpan(getColorFromTheme(theme, R.attr.usernameTextColor));
		plainStyleSpan = new StyleSpan(Typeface.NORMAL);

		networkManager = NetworkManager.getInstance();
	}

	/**
	 * Bold styling marks the current conversation tweet. Because rows are recycled, the false
	 * branch has to restore the preferred style on a row that was bold before. The quote views are
	 * used without null checks, so every tweet layout must contain them.
	 */
	private void applyBoldStyle( ViewHolder holder, boolean show )
	{
		if( show )
		{
			holder.date.setTypeface( null, Typeface.BOLD );
			holder.text.setTypeface( null, Typeface.BOLD );
			holder.username.setTypeface( null, Typeface.BOLD );
			holder.source.setTypeface( null, Typeface.BOLD );
			if (holder.mediaCount != null)
			{
				holder.mediaCount.setTypeface( null, Typeface.BOLD );
			}
			holder.quotedScreenname.setTypeface( null, Typeface.BOLD );
			holder.quoteMediaCount.setTypeface( null, Typeface.BOLD );

		}
		else
		{
			// without bold flag
			textStyle = Typeface.NORMAL;
			textStyle += prefs.isItalicStyleSelectedForTweets() ? Typeface.ITALIC : 0;
			textStyle += prefs.isBoldStyleSelectedForTweets() ? Typeface.BOLD : 0;

			holder.date.setTypeface( null, textStyle );
			holder.text.setTypeface( null, textStyle );
			holder.username.setTypeface( null, textStyle );
			holder.source.setTypeface( null, textStyle );
			if (holder.mediaCount != null)
			{
				holder.mediaCount.setTypeface( null, textStyle );
			}
			holder.quotedScreenname.setTypeface( null, textStyle );
			holder.quoteMediaCount.setTypeface( null, textStyle );

		}
	}

	/**
	 * Shows a themed divider. It returns quietly when the row layout has no wrapper or divider
	 * view, so layouts without dividers still work.
	 */
	private void applyDivider( LinearLayout dividerWrapper, LinearLayout divider )
	{
		// Both views must exist, since the wrapper is shown and the inner divider's height is
		// changed.
		if (dividerWrapper == null || divider == null)
		{
			return;
		}
		dividerWrapper.setBackground(
				ThemeHelper.getListViewDividerColorBgFromTheme(UberSocialApplication.getApp().getTheme()));
		divider.setBackground(
				ThemeHelper.getListViewDividerColorFromTheme(UberSocialApplication.getApp().getTheme()));

		// The height comes from the theme and is written directly into the layout params before
		// they are reapplied, which makes the change take effect.
		ViewGroup.LayoutParams params = divider.getLayoutParams();
		int dp = ThemeHelper.getListViewDividerHeightTheme(UberSocialApplication.getApp().getTheme());

		params.height = dp;
		divider.setLayoutParams(params);

		dividerWrapper.setVisibility(View.VISIBLE);
	}

	/**
	 * Logs each entry's creation time, class name and screen name in list order, which is useful
	 * for checking the sort.
	 */
	private void dumpTweets()
	{
		for( CommunicationEntity t : entities )
		{
			Log.i( tag, new Date( t.getCreatedAt() ) + " " + t.getClass().getSimpleName() + ": " + t.getUser_screenname() );
		}
	}

	/**
	 * Finds a preview image for an entry in three passes, each used only if the previous one found
	 * nothing: attached media entities, then link spans in the display text, then URLs matched in
	 * the plain text. The result can be null, a RemoteImage, or, after the text pass, the shared
	 * EMPTY_REMOTE_IMAGE, so callers must handle all three.
	 */
	public	static ImagePreviewHelper.RemoteImage extractMediaUrl( CommunicationEntity entity )
	{
		URLSpan[] links = entity.getDisplayText().getSpans();
		List<String> already = new ArrayList<>();
		String imgName = null;
		ImagePreviewHelper.RemoteImage img = null;
		int mediaCount = 0;
		// Only tweets and direct messages carry media entities. Every media URL is recorded in
		// already so the span pass does not count it again.
		if (entity instanceof Tweet || entity instanceof DirectMessage)
		{
			MediaEntity[] medias = entity.getMediaEntities();
			if (medias != null)
			{
				for( MediaEntity mediaEntity : medias )
				{
					ImagePreviewHelper.RemoteImage mediaImg = ImagePreviewHelper.getPreviewImage( mediaEntity.getMediaUrl(), 200 );

					// The first previewable media entity wins; later ones are only recorded.
					if( mediaImg != ImagePreviewHelper.EMPTY_REMOTE_IMAGE && imgName == null )
					{
						img = mediaImg;
						imgName = img.getImgName();
					}
					already.add( mediaEntity.getMediaUrl() );
				}
			}
		}

		// Span pass. The first previewable link becomes the image, and mediaCount counts every
		// previewable link. For example, two image links give the first one and a count of 2.
		if( imgName == null )
		{
			for( URLSpan urlSpan : links )
			{
				ImagePreviewHelper.RemoteImage smallImg;
				if( !( urlSpan instanceof StringSpanInfo ) )
				{
					// not to waste time
					continue;
				}

				// Skips links already examined as media entities.
				if( already.contains( urlSpan.getURL() ) )
				{
					continue;
				}
				smallImg = ImagePreviewHelper.getPreviewImage( urlSpan.getURL(), 200 );

				// Links with no preview are neither counted nor chosen.
				if( smallImg != ImagePreviewHelper.EMPTY_REMOTE_IMAGE )
				{
					if( img == null )
					{
						img = smallImg;
						if( imgName == null )
						{
							imgName = img.getSourceUrl();
						}
					}
					// Counted only in this pass; an image found among the media entities leaves
					// the counter at 0.
					mediaCount++;
				}
			}
		}

		// Last pass over the raw text for URLs that never became spans.
		if( imgName == null )
		{
			// find urls in the plain text
			Matcher matcher = MyLinkify.WEB_URL_PATTERN2.matcher( entity.getText() );
			while( matcher.find() )
			{
				img = ImagePreviewHelper.getPreviewImage("http://" + matcher.group(),200);
			    if (img != ImagePreviewHelper.EMPTY_REMOTE_IMAGE)
			    {
			        imgName = img.getImgName();
			        break;
			    }
			}
		}

		// The counter is written onto whichever image was chosen.
		if( img != null )
		{
			img.setMediaCounter( mediaCount );
		}
		return img;// null for no image
	}

	/**
	 * Resolves a theme attribute, following references, and returns the raw TypedValue data.
	 */
	private int getColorFromTheme( Resources.Theme theme, @AttrRes int attributeRes )
	{
		TypedValue typedvalue = new TypedValue();
		theme.resolveAttribute( attributeRes, typedvalue, true );
		// For a colour attribute this is the ARGB value. An attribute the theme lacks leaves the
		// new TypedValue's data at 0, which is fully transparent.
		return typedvalue.data;
	}

	/**
	 * Returns the quoted tweet's text. In text-only mode, where no thumbnail will be shown, it
	 * also appends the quoted picture URL so the media stays reachable as text.
	 */
	private CharSequence getPosibleQuotedMediaUrls( Tweet tweet )
	{
		String quotedText = tweet.getQuotedText();
		// Reads the avatar flag from the application preferences rather than the adapter field.
		if (! UberSocialApplication.getApp().getPrefs().isAvatarsEnabled()) {
			if (tweet.getQuotedPicture() != null && !tweet.getQuotedText().contains(tweet.getQuotedPicture())) {
				quotedText += " " + tweet.getQuotedPicture();
			}
		}
		return quotedText;
	}

	/**
	 * Builds the reply icon once, locking on the class with a second null check so that concurrent
	 * callers create it only once.
	 */
	private Drawable getReplyDrawable()
	{
		if( replyDrawable == null )
		{
			synchronized( TweetAdapter.class )
			{
				if( replyDrawable == null )
				{
					Drawable localDrawable;
					// mutate gives this drawable its own state and newDrawable creates an instance
					// from it, so tinting the reply line does not change other drawables loaded
					// from the same resource.
					localDrawable = UberSocialApplication.getApp().getResources().getDrawable( R.drawable.twt_actns_reply ).mutate().getConstantState().newDrawable();
					if( localDrawable != null )
					{
						replyDrawable = localDrawable;
					}
				}
			}
		}
		return replyDrawable;
	}

	/**
	 * Convenience overload. Passing -1 as the height makes the secondary name use the relative
	 * displaynameScale instead of an absolute pixel size.
	 */
	public static Spannable getSpannable( String initialDisplayNameString, String newDisplayNameString, int textStyle,
			ForegroundColorSpan highlightColor,	StyleSpan plainStyleSpan )
	{
		return getSpannable(initialDisplayNameString, newDisplayNameString, textStyle, highlightColor, plainStyleSpan, -1);
	}

	/**
	 * Loads an image with Glide into the given view, showing the avatar-loading placeholder until
	 * the image arrives. It is used for quote previews taken from URLs in the tweet text.
	 */
	private void loadImage( String imageUrl, ImageView imageView )
	{
		GlideTools.getGlide();
		Glide.with( activity )
				.load( imageUrl )
				.apply( new RequestOptions()
						.placeholder( R.drawable.ic_avatar_loading )
						.fitCenter()
						.centerCrop()
				)
				.into( imageView );
	}

	/**
	 * Loads the entry's avatar at the resolution-specific URL with high priority, so avatars are
	 * requested ahead of other images.
	 */
	private void loadProfileImage( boolean ignore, ViewHolder holder, CommunicationEntity entity)
	{
		// Resetting to the placeholder first stops a recycled row from briefly showing the
		// previous entry's avatar.
		holder.icon.setImageResource( R.drawable.ic_avatar_loading );

		entity.getAvatarHash();
		String imageUrlForResolution = entity.getUserAvatarForResolution();

		GlideTools.getGlide();
		// Glide binds the request to the view, so rebinding the recycled view replaces the earlier
		// request.
		Glide.with( activity )
				.load( imageUrlForResolution )
				.apply( new RequestOptions()
						.placeholder( R.drawable.ic_avatar_loading )
						.centerCrop()
						.priority( Priority.HIGH )
				)
				.into( holder.icon );
	}

	/**
	 * Styles a direct-message row. Direct messages never show a quote, a reply-to line, a source
	 * icon or a verified badge. The last argument is the unread option string from the
	 * preferences.
	 */
	private void styleDirectMessage( boolean currentUser, View row, ViewHolder holder, View view,
			DirectMessage directMessage, String show )
	{
		// Clears views that a recycled tweet row may have left visible.
		holder.quoteHolder.setVisibility( View.GONE );
		holder.source.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );

		if( holder.replyTo.getVisibility() == View.VISIBLE )
		{
			holder.replyTo.setVisibility( View.GONE );
		}

		if( bubbleLayout )
		{
			if( prefs.showColorsInTimeline() )
			{
				// Direct messages get the DM colour only when timeline colours are enabled. The
				// final flag is always false here, while styleTweet passes showOwnTweetsInverted
				// for own tweets.
				holder.tweetContent.setBackgroundDrawable( new BubbleDrawable( bubbleCornerRadius, bubbleArrowWidth,
						-1, dmBubbleColor, dmBubbleColor, bubbleShadeColor, false ).setRightPadding( usernamePaddingLeft ));
			}
			else
			{
				holder.tweetContent.setBackgroundDrawable( new BubbleDrawable( bubbleCornerRadius, bubbleArrowWidth,
						-1, plainBubbleColor, plainBubbleColor, bubbleShadeColor , false ).setRightPadding( usernamePaddingLeft ));
			}
			view.setBackgroundResource(ThemeHelper.getDrawableIdFromTheme(activity.getTheme(), R.attr.tweetBackgroundBubble));
		}
		else
		{
			if( prefs.showColorsInTimeline() )
			{
				view.setBackgroundResource(ThemeHelper.getDrawableIdFromTheme(activity.getTheme(), R.attr.tweetBackgroundDm));
			}
			else
			{
				view.setBackgroundResource(ThemeHelper.getDrawableIdFromTheme(activity.getTheme(), R.attr.tweetBackgroundGeneric));
			}
		}

		holder.verifiedIndicator.setVisibility( View.GONE);

		// Unread marks show for direct messages under both "all" and "onlymentionsdm";
		// unreadMarksEnabled is not checked here.
		if( show.equals( "all" ) || show.equals( "onlymentionsdm" ) )
		{
			holder.unreadIndicator.setVisibility( directMessage.isRead ? View.GONE : View.VISIBLE );
		}
		else
		{
			holder.unreadIndicator.setVisibility( View.GONE );
		}

		processEntityMedia(directMessage, holder, true );

		if (realNamesEnabled && directMessage.user_name != null) {
			// This replaces the header getView already set. Without real names it shows the bare
			// screen name with no "@" and no second part.
			holder.username.setText( getSpannable( directMessage.user_name , "@" + directMessage.user_screenname, textStyle, appHighlightColor, plainStyleSpan, displayNamePixelSize) );
		} else {
			holder.username.setText( getSpannable( directMessage.user_screenname , null, textStyle, appHighlightColor, plainStyleSpan, displayNamePixelSize ) );
		}

		// This also replaces getView's text, so direct-message rows show the display text without
		// the links appendMediaLinks added.
		holder.text.setText( directMessage.getDisplayText() );
		holder.text.setTag( directMessage.getId() );

		// Turns @mentions and #hashtags into profile-scheme links; the transform filter strips the
		// leading symbol from each link target.
		MyLinkify.addCustomLinksAll( holder.text, TwitterApiPlus.USER_MATCHER, HashtagHelper.HASHTAG_MATCHER,
				"twitter://com.galvibex.GalvibexProfile/", null, urlTransformFilter );

		try
		{
			if( avatarsEnabled )
			{
				// The cache key is the image cache path plus the avatar hash. A false return means
				// no image could be supplied, and the default avatar is shown.
				if( !ImageCache.getImage( this, holder.icon, UberSocialPreferences.getImageCachePath()+directMessage.getAvatarHash(),
						directMessage.getUserAvatarForResolution(), 72, false, true, networkManager.isNetworkAvailable() ) )
				{
					holder.icon.setImageResource( R.drawable.default_profile_normal );
				}
			}
			holder.source.setText( "" );

			String relTime = "";
			if( showExactTimestamp )
			{
				relTime = TimeFormatUtils.getCreatedAsTimestamp( directMessage.getCreatedAt() );
			}
			else
			{
				relTime = TimeFormatUtils.getCreatedAsDistance( directMessage.getCreatedAt() );
			}
			holder.date.setText( relTime );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		// Text-only rows never show the status indicators, whatever the branches above decided.
		if (!avatarsEnabled) {
			holder.unreadIndicator.setVisibility(View.GONE);
			holder.verifiedIndicator.setVisibility(View.GONE);
		}
	}

	/**
	 * Styles a tweet row in order: avatar, background, date, media, reply context, source line,
	 * indicators, then the quote block. isOwn selects the user-tweet colours.
	 */
	private void styleTweet( boolean isOwn, View row, ViewHolder holder, View view, Tweet tweet, String show )
	{
		if( avatarsEnabled )
		{
				loadProfileImage( false,  holder, tweet);
		}

		// Reads the layout preference directly and requires exactly "bubble", unlike the
		// bubbleLayout field, which reloadTheme sets for anything other than "normal".
		if( prefs.getThemeTweetLayout().equals( "bubble" ) )
		{
			if( prefs.showColorsInTimeline() )
			{
				if( isOwn )
				{
					holder.tweetContent.setBackgroundDrawable( new BubbleDrawable( bubbleCornerRadius,
							bubbleArrowWidth, -1, userBubbleColor, userBubbleColor, bubbleShadeColor, showOwnTweetsInverted ).setRightPadding( usernamePaddingLeft ) );
				}
				else  if( tweet.isMention)
				{
					holder.tweetContent.setBackgroundDrawable( new BubbleDrawable( bubbleCornerRadius,
							bubbleArrowWidth, -1, mentionBubbleColor, mentionBubbleColor, bubbleShadeColor ).setRightPadding( usernamePaddingLeft ) );
				}
				else
				{
					holder.tweetContent.setBackgroundDrawable( new BubbleDrawable( bubbleCornerRadius,
							bubbleArrowWidth, -1, plainBubbleColor, plainBubbleColor, bubbleShadeColor ).setRightPadding( usernamePaddingLeft ) );
				}
			}
			else
			{
				if( isOwn )
				{
					holder.tweetContent.setBackgroundDrawable( new BubbleDrawable( bubbleCornerRadius, bubbleArrowWidth,
							-1, plainBubbleColor, plainBubbleColor, bubbleShadeColor, showOwnTweetsInverted ).setRightPadding( usernamePaddingLeft ) );
				}
				else
				{
					holder.tweetContent.setBackgroundDrawable( new BubbleDrawable( bubbleCornerRadius, bubbleArrowWidth,
							-1, bodyBgColor, bodyBgColor, bubbleShadeColor ).setRightPadding( usernamePaddingLeft ) );
				}
			}
			view.setBackgroundResource(ThemeHelper.getDrawableIdFromTheme(activity.getTheme(), R.attr.tweetBackgroundBubble));
		}
		else
		{
			// In the normal layout with colours off and a theme background image, the row is left
			// transparent so the image shows through.
			if( !prefs.showColorsInTimeline() && UberSocialTheme.hasBackgroundImage )
			{
				view.setBackgroundColor( Color.TRANSPARENT );
			}
			else
			{
				// check if @reply and set background color if the option
				// selected
				if( prefs.showColorsInTimeline())
				{
					if( isOwn )
					{
						view.setBackgroundResource(ThemeHelper.getDrawableIdFromTheme(activity.getTheme(), R.attr.tweetBackgroundUsertweet));
					}
					else if ( tweet.isMention )
					{
						view.setBackgroundResource( ThemeHelper.getDrawableIdFromTheme(activity.getTheme(), R.attr.tweetBackgroundMention));
					}
					else
					{
						view.setBackgroundResource(ThemeHelper.getDrawableIdFromTheme(activity.getTheme(), R.attr.tweetBackgroundGeneric));
					}
				}
				else
				{
					view.setBackgroundResource(ThemeHelper.getDrawableIdFromTheme(activity.getTheme(), R.attr.tweetBackgroundGeneric));
				}
			}
		}

		// The preview is hidden first; processEntityMedia below can show it again when the tweet
		// has media.
		if (holder.image_preview_holder != null) {
			holder.image_preview_holder.setVisibility(View.GONE);
		}

		String tweetDate = "";

		if( showExactTimestamp )
		{
			tweetDate = TimeFormatUtils.getCreatedAsTimestamp( tweet.createdAt );
		}
		else
		{
			tweetDate = TimeFormatUtils.getCreatedAsDistance( tweet.createdAt );
		}

		holder.date.setText( tweetDate );

		// Loading picture url
		processEntityMedia(tweet, holder, true );

		// Made visible up front because a recycled row may have had it hidden; the final else
		// branch below hides it again when there is nothing to show.
		holder.source.setVisibility( View.VISIBLE );

		// add the "replying to" context information
		if (tweet.in_reply_to_status_id > 0 || tweet.in_reply_to_user_id > 0) {
				// A non-empty prefix means the reply targets are known. Otherwise the line can be
				// built only from reply_user, and only when there is a status id.
				boolean hasReplyInfo = tweet.getPrefix() != null && tweet.getPrefix().length() > 0;

			if (hasReplyInfo) {
				SpannableStringBuilder replyText = new SpannableStringBuilder();
				replyText.append(activity.getText(R.string.info_replying_to));
				replyText.append(" ");
				replyText.append(tweet.getDisplayPrefix());

				// The reply user is appended after " and " only if it is a real value, not the
				// literal "null", and not already part of the prefix.
				if (tweet.reply_user != null && tweet.reply_user.length() > 0 && !tweet.reply_user.equals("null") && !tweet.getPrefix().contains( tweet.reply_user) ) {
					SpannableStringBuilder replyDisplayText = new SpannableStringBuilder( tweet.reply_user );
					// The click handler only logs the URL.
					replyDisplayText.setSpan(new MyURLSpan(tweet.reply_user, new MyURLSpan.OnClickListener() {
						@Override
						public void onLinkClicked(View v, String url) {
							Log.e("!!!!!", url);
						}
					}), 0, tweet.reply_user.length(), 0);
					replyText.append(" and ");
					replyText.append(StringUrlSpan.unescape(replyDisplayText));
				}
				holder.replyTo.setText(replyText);
				RTLModeHelper.setupRTLModeToReplyTo(holder.replyTo, getReplyDrawable());
				if (holder.replyTo.getVisibility() == View.GONE)
				{
					holder.replyTo.setVisibility(View.VISIBLE);
				}
			} else if (tweet.in_reply_to_status_id > 0){

				// Empty or "null" reply users leave nothing to show, so the line is hidden.
				if (tweet.reply_user != null && tweet.reply_user.length() > 0 && !tweet.reply_user.equals("null")) {
					SpannableStringBuilder replyDisplayText = new SpannableStringBuilder( tweet.reply_user );
					replyDisplayText.setSpan(new MyURLSpan(tweet.reply_user, new MyURLSpan.OnClickListener() {
						@Override
						public void onLinkClicked(View v, String url) {
							Log.e("!!!!!", url);
						}
					}), 0, tweet.reply_user.length(), 0);

					SpannableStringBuilder replyText = new SpannableStringBuilder();
					replyText.append(activity.getText(R.string.info_replying_to));
					replyText.append(" ");
					replyText.append(StringUrlSpan.fromSpannable(StringUrlSpan.unescape(replyDisplayText)));

					holder.replyTo.setText(replyText);
					RTLModeHelper.setupRTLModeToReplyTo( holder.replyTo, getReplyDrawable());

					if (holder.replyTo.getVisibility() == View.GONE)
					{
						holder.replyTo.setVisibility(View.VISIBLE);
					}

				} else {
					// no usable reply user, hide the reply context
					if (holder.replyTo.getVisibility() == View.VISIBLE) {
						holder.replyTo.setVisibility(View.GONE);
					}
				}

			} else {
				// no reply status and no prefix, hide the reply context
				if (holder.replyTo.getVisibility() == View.VISIBLE) {
					holder.replyTo.setVisibility(View.GONE);
				}
			}
		}
		else
		{
			// not a reply and we are not showing it then
			if( holder.replyTo.getVisibility() == View.VISIBLE )
			{
				holder.replyTo.setVisibility( View.GONE );
			}
		}

		// retweet status takes precedence over geo status
		if( tweet.retweeted_status_id > 0)
		{
			// Source line precedence: retweeter, then location name, then raw coordinates, then
			// source attribution, otherwise hidden.
			String replying;

			// The retweeter's real name is used only when real names are on and the name is
			// non-empty; otherwise it is "@" plus the screen name.
			if (realNamesEnabled && tweet.retweeted_username != null && tweet.retweeted_username.length() > 0)
			{
				replying = tweet.retweeted_username;
			}
			else
			{
				replying = "@" + tweet.retweeted_screenname;
			}
			holder.source.setText( retweetedByLabel + replying );
			holder.source.setCompoundDrawablesWithIntrinsicBounds( R.drawable.ic_stat_retweeted, 0, 0, 0 );

		}
		else if( tweet.hasLocationName() )
		{
			holder.source.setText( tweet.location_name );
			holder.source.setCompoundDrawablesWithIntrinsicBounds( R.drawable.ic_stat_location, 0, 0, 0 );
		}
		else if( tweet.hasLocation() )
		{
			holder.source.setText( tweet.latitude + "/" + tweet.longitude );
			holder.source.setCompoundDrawablesWithIntrinsicBounds( R.drawable.ic_stat_location, 0, 0, 0 );
		}
		else if( prefs.isShowSourceAttribution() )
		{
				// Starts with a bullet, then either " in reply to " and the user or " from " and
				// the client, for example "• from Web" when there is no reply user.
				holder.source.setText( "\u2022 " + (tweet.reply_user != null && !tweet.reply_user.equals("null") ? replyToLabel + tweet.reply_user : fromLabel + tweet.source) );
			holder.source.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );
		}
		else
		{
			holder.source.setVisibility( View.GONE );
		} // else if

		// tint compound drawables
		for (Drawable d : holder.source.getCompoundDrawables()) {
			// Tints each compound drawable that is present; null slots are skipped.
			if (d != null)
				DrawableCompat.setTint(d, tintColor);
		}
		// setCompoundDrawables, unlike the IntrinsicBounds variant, keeps each drawable's current
		// bounds when the same four drawables are reapplied.
		holder.source.setCompoundDrawables(holder.source.getCompoundDrawables()[0],holder.source.getCompoundDrawables()[1],holder.source.getCompoundDrawables()[2],holder.source.getCompoundDrawables()[3]);

		// tint compound drawables
		for (Drawable d : holder.replyTo.getCompoundDrawables()) {
			if (d != null)
				DrawableCompat.setTint(d, tintColor);
		}
		holder.replyTo.setCompoundDrawables(holder.replyTo.getCompoundDrawables()[0],holder.replyTo.getCompoundDrawables()[1],holder.replyTo.getCompoundDrawables()[2],holder.replyTo.getCompoundDrawables()[3]);

		// Verified and protected badges show only in avatar mode. A tweet counts as protected when
		// is_public is false.
		if (avatarsEnabled)
		{
			holder.verifiedIndicator.setVisibility( tweet.verified ? View.VISIBLE : View.GONE );
			holder.ic_stat_protected.setVisibility( tweet.is_public ? View.GONE : View.VISIBLE);



			/* Show is is Read only if: Select A) [*], all (show Unreaded marks on all users), or  Select B) [*],
			only mentions & DM, but on this case the current tweet must be a mention
			 */
			if (((show.equals( "all" ) || ( tweet.isMention && show.equals( "onlymentionsdm" ) ))) && unreadMarksEnabled )
			{
				// Reached only under the "all" option, or under "onlymentionsdm" for a mention,
				// and only while unread marks are enabled.
				holder.unreadIndicator.setVisibility( tweet.isRead  ? View.GONE :  View.VISIBLE );
			}
			else
			{
				holder.unreadIndicator.setVisibility( View.GONE );
			}
		}

		// Own tweets never show either badge, and retweets never show the protected badge,
		// overriding the assignments above.
		if (avatarsEnabled) {
			if (isOwn) {
				holder.verifiedIndicator.setVisibility(View.GONE);
				holder.ic_stat_protected.setVisibility(View.GONE);
			}
			if (tweet.retweeted_status_id > 0) {
				holder.ic_stat_protected.setVisibility(View.GONE);
			}
		}

		// Text-only rows hide every indicator.
		if (!avatarsEnabled) {
			holder.unreadIndicator.setVisibility(View.GONE);
			holder.verifiedIndicator.setVisibility(View.GONE);
			holder.ic_stat_protected.setVisibility(View.GONE);
		}

		// if is a quoted tweet check if necessary info is available,
		//if not, request the info to twitter
		new CheckQuotedTweetTask(holder).execute(tweet);

		// The CheckQuotedTweetTask started above gets this holder as its listener, so it can turn
		// the quote block into an "unavailable" notice. A positive quoted id shows the block, with
		// the quoted text plus the picture URL when running in text-only mode.
		if (tweet.getQuotedId() > 0 )
		{
			holder.quoteHolder.setVisibility( View.VISIBLE );
			holder.quotedText.setText(getPosibleQuotedMediaUrls( tweet ));
			String line1;
			String line2;

			// Same line order as the row header, but sized with the relative scale because no
			// pixel height is passed.
			if (realNamesEnabled)
			{
				line1 = tweet.getQuotedUserName();
				line2 = "@" + tweet.getQuotedScreenName();
			} else {
				line1 = "@" + tweet.getQuotedScreenName();
				line2 = tweet.getQuotedUserName();
			}

			holder.quotedScreenname.setText( getSpannable( line1 , line2, textStyle, appHighlightColor, plainStyleSpan) );

			// A quoted picture is shown only in avatar mode. The tweet's quoted-video flag is
			// passed as the final argument.
			if (!TextUtils.isEmpty(tweet.getQuotedPicture()) && avatarsEnabled) {
				processQuotedMedia(tweet.getQuotedPicture(), holder, tweet.getQuotedMediaCount(), false, tweet.isQuotedVideo());
			} else {
				// Fallback: the first previewable URL in the tweet's own text, not in the quoted
				// text, becomes the quote preview.
				String urlForImg = null;

				// find urls in the plain text
				Matcher matcher = MyLinkify.WEB_URL_PATTERN2.matcher( tweet.getText() );
				while( matcher.find() )
				{
					ImagePreviewHelper.RemoteImage img = ImagePreviewHelper.getPreviewImage("http://" + matcher.group(),200);
					if (img != ImagePreviewHelper.EMPTY_REMOTE_IMAGE)
					{
						urlForImg = img.getImgName();
						break;
					}
				}

				// Without a usable URL or in text-only mode, the preview holder is hidden so a
				// recycled row does not show an old image.
				if (!TextUtils.isEmpty(urlForImg) && avatarsEnabled) {
					holder.quoteImagePreviewHolder.setVisibility( View.VISIBLE );
					loadImage( urlForImg, holder.quoteImgPreview);
				} else {
					holder.quoteImagePreviewHolder.setVisibility(View.GONE);
				}
			}
		} else {
			holder.quoteHolder.setVisibility(View.GONE);
		}
	}

	/**
	 * In text-only mode, appends each media display URL that is not already in the text,
	 * highlighted like a name. For example "Look" with media "pic.x/abc" becomes "Look pic.x/abc".
	 * In avatar mode it returns the text unchanged.
	 */
	protected CharSequence appendMediaLinks( CommunicationEntity entity, StringUrlSpan spanned)
	{
		// always add the media indicator if not in avatar TL mode
		CharSequence result = spanned;
		// Avatar rows show thumbnails instead, so nothing is appended there.
		if( !avatarsEnabled )
		{
			MediaEntity[] medias = entity.getMediaEntities();
			List<String> already = new ArrayList<>();
			if( medias != null && medias.length > 0 )
			{
				for( MediaEntity mediaEntity : medias )
				{
						// Skips repeated display URLs within one entry's media list.
						if( !already.contains( mediaEntity.getDisplayUrl() ) )
						{
							// Skips URLs the text already contains. Such URLs are still recorded,
							// so they are checked only once.
							if (spanned.toString().indexOf(mediaEntity.getDisplayUrl()) == -1)
							{
								Spannable linkBatSpan = new SpannableString(" " + mediaEntity.getDisplayUrl());
								StyleSpan concreteStyle = new StyleSpan(Typeface.NORMAL);

								// The user's style covers the whole appended part, with the
								// normal-style, highlight and shared plain spans layered over the
								// same range.
								linkBatSpan.setSpan(new StyleSpan(textStyle), 0, linkBatSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								int end = linkBatSpan.length();

								linkBatSpan.setSpan(concreteStyle, 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								linkBatSpan.setSpan(appHighlightColor, 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								linkBatSpan.setSpan(plainStyleSpan, 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

								// concat keeps the spans of both parts in the combined text.
								result = TextUtils.concat(result,linkBatSpan);
							}
							already.add(mediaEntity.getDisplayUrl());
						}
				}
			}
		}
		return result;
	}


	/**
	 * Default threaded add: sort the list and cut the tail after the last tweet.
	 */
	public void addThreadedList( List<? extends CommunicationEntity> newEntities )
	{
		addThreadedList( newEntities, true, true );
	}

	/**
	 * Add the tweets to the bottom of the list. Will not re-sort
	 *
	 * @param moreComEntities
	 */
	public void addTweetsToBottom( List<? extends CommunicationEntity> moreComEntities )
	{
		// A null or empty list leaves the adapter unchanged.
		if( moreComEntities == null || (moreComEntities.size() ==0) )
		{

			return;
		}

		for( CommunicationEntity com: moreComEntities)
		{

			// Duplicates are detected with equals through contains, which is a linear scan per
			// added entry. The list is neither re-sorted nor notified.
			if( !entities.contains( com ) )
			{
				entities.add( com );
			}
		}
	}

	/**
	 * Add more tweets to our List. Adds to the top. Will not re-sort
	 *
	 * @param moreComEntities
	 */
	public void addTweetsToTop( List<? extends CommunicationEntity> moreComEntities )
	{
		// Inserts the given entries above the current ones, keeping their given order and skipping
		// any already present. No sort and no notification happen here.
		if( moreComEntities == null || (moreComEntities.size() ==0) )
		{

			return;
		}

		// Reverses the caller's list in place, so the caller sees it reversed afterwards, and an
		// unmodifiable list throws. With [a,b,c] the loop inserts c, then b, then a at index 0,
		// giving a,b,c on top.
		Collections.reverse( moreComEntities );

		for( CommunicationEntity com: moreComEntities)
		{

			if( !entities.contains( com ) )//add new coments
			{
				// Each insert at index 0 shifts the whole list by one.
				entities.add(0, com );
			}
		}

	}

	/**
	 * Empties the list without notifying, for callers that refill it and notify afterwards.
	 */
	public void clear()
	{
		entities.clear();
	}

	/**
	 * Empties the list and asks attached views to redraw at once.
	 */
	public void clearWithNotify()
	{
		entities.clear();
		notifyDataSetChanged();
	}

	/**
	 * Looks up a new row's views, then applies the settings that stay fixed for the life of the
	 * row: text-only hiding, typefaces, text sizes, indicator tint, landscape preview sizes and
	 * RTL setup.
	 */
	protected ViewHolder createViewHolder( View view )
	{
		ViewHolder holder = new ViewHolder();
		holder.context_holder = view.findViewById( R.id.context_holder );
		holder.text = view.findViewById( R.id.text );
		holder.username = (TextView)view.findViewById( R.id.username );
		holder.source = (TextView)view.findViewById( R.id.source );
		holder.replyTo = view.findViewById( R.id.reply_to );
		holder.date = (TextView)view.findViewById( R.id.date );
		holder.tweetContent = (RelativeLayout)view.findViewById( R.id.tweet_content );
		holder.unreadIndicator = (ImageView)view.findViewById( R.id.unread );
		holder.verifiedIndicator = (ImageView)view.findViewById( R.id.verified );
		holder.imgPreview = (ImageView)view.findViewById( R.id.tweet_image );
		holder.ic_stat_protected = (ImageView) view.findViewById(R.id.ic_stat_protected);
		holder.icon = (ImageView)view.findViewById( R.id.icon );
		ViewHolder.setIconHolder( holder, (FrameLayout)view.findViewById( R.id.icon_holder ) );

		holder.avatar_holder_overlay = view.findViewById( R.id.rounded_corner_overlay );
		holder.image_preview_holder_overlay = view.findViewById( R.id.rounded_corner_overlay_image );

		holder.image_preview_holder = view.findViewById( R.id.tweet_image_holder);
		holder.mediaCount = (TextView)view.findViewById( R.id.media_count );

		holder.quoteHolder = view.findViewById( R.id.quote_holder );
		holder.quotedScreenname = (TextView)view.findViewById(R.id.quote_screen_name);
		holder.quotedText = (TextView)view.findViewById(R.id.quote_text);
		holder.quotedUsername = (TextView)view.findViewById(R.id.quote_username);
		holder.quoteImgPreview = (ImageView)view.findViewById(R.id.quote_image);
		holder.quoteImagePreviewHolderOverlay = view.findViewById(R.id.quote_overlay_image);
		holder.quoteImagePreviewHolder = view.findViewById(R.id.quote_image_holder);
		holder.quoteMediaCount = (TextView)view.findViewById( R.id.quote_media_count );
		holder.dividerBgTop = (LinearLayout)view.findViewById(R.id.dividerWrapperTop);
		holder.dividerBgBottom = (LinearLayout)view.findViewById(R.id.dividerWrapperBottom);

		holder.dividerTop = (LinearLayout)view.findViewById(R.id.dividerTop);
		holder.dividerBottom = (LinearLayout)view.findViewById(R.id.dividerBottom);


		// In text-only mode the avatar and preview views are hidden for good, when the layout has
		// them.
		if (!avatarsEnabled) {
			if (holder.icon != null){
				holder.icon.setVisibility(View.GONE);
			}

			if (holder.image_preview_holder != null){
				holder.image_preview_holder.setVisibility(View.GONE);
			}
		}

		// setting user preferences settings
		holder.source.setTypeface( null, textStyle );
		holder.replyTo.setTypeface( null, textStyle );
		holder.date.setTypeface( null, textStyle );
		holder.quotedText.setTypeface(null, textStyle);
		holder.quotedScreenname.setTypeface(null, textStyle);

		holder.username.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize + 2);
		holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		holder.date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallFontSize);
		holder.source.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallFontSize);
		holder.replyTo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallFontSize);
		holder.quotedText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize * 0.8f);
		holder.quotedScreenname.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize * 0.8f);

		// Both indicators must have background drawables, because their backgrounds are tinted
		// without a null check.
		DrawableCompat.setTint(holder.verifiedIndicator.getBackground(), tintColor);
		DrawableCompat.setTint(holder.ic_stat_protected.getBackground(), tintColor);

		// Stored in a shared field that the bubble drawables use as right padding. Each new holder
		// overwrites it.
		usernamePaddingLeft = holder.username.getPaddingLeft();

		// On phones in landscape with the link explorer enabled, the date is hidden and the quote
		// preview views take the main preview's layout params.
		if( prefs.isEnableLinkExplorer() && DeviceHelper.isOrientationHorizontal( activity ) && !DeviceHelper.isTablet( activity ) )
		{
			// hide the date
			holder.date.setVisibility( View.GONE );

			// in landscape we can't afford to keep the preview that big, just
			// show the big image
			if( holder.image_preview_holder != null )
			{
				// Only the main preview views are null-checked; the quote views are assumed to
				// exist.
				holder.quoteImagePreviewHolder.setLayoutParams( holder.image_preview_holder.getLayoutParams() );
			}
			if( holder.imgPreview != null )
			{
				holder.quoteImgPreview.setLayoutParams( holder.imgPreview.getLayoutParams() );
			}
			if( holder.image_preview_holder_overlay != null )
			{
				holder.quoteImagePreviewHolderOverlay.setLayoutParams( holder.image_preview_holder_overlay.getLayoutParams() );
			}
		}
		else
		{
			// show the date
			holder.date.setVisibility( View.VISIBLE );
		}

		// Mirrors the icon holder and sets text gravity for right-to-left locales.
		RTLModeHelper.setRTLModeToView(ViewHolder.getIconHolder(holder));
		RTLModeHelper.setupRTLGravityToTextView(holder.context_holder, holder.text);
		RTLModeHelper.setupRTLGravityToTextView(holder.quoteHolder, holder.quotedText);
		return holder;
	}

	/**
	 * Maps each entry to one of the four row types declared by getViewTypeCount. The ListView
	 * hands getView only rows that were made for the same type.
	 */
	@Override
	public int getItemViewType(int position)
	{
		// A null entry falls back to the normal tweet type.
		if (getItem(position) == null){
			return 0;
		}

		// Gaps have their own layout, which getView handles before any tweet logic.
		if( getItem( position) instanceof TimelineGap )
		{
			return 3;
		}

		// Mirroring is possible only when inverted own tweets are enabled and the sender is the
		// current user.
		boolean mirrored = false;

		// get user owner id
		if( getItem( position) instanceof Tweet )
		{
			Tweet status = (Tweet)getItem( position);
			mirrored = showOwnTweetsInverted && twitterApi.isMyUserId( status.sender_id );
		}
		else
		{
			// Every entry that is neither a gap nor a Tweet must be a DirectMessage, or this cast
			// throws ClassCastException.
			DirectMessage dm = (DirectMessage)getItem( position);
			mirrored = showOwnTweetsInverted && twitterApi.isMyUserId( dm.sender_id );
		}

		// Avatar mode returns 1 for mirrored own entries and 0 otherwise; mirrored already implies
		// showOwnTweetsInverted. Text-only mode never mirrors.
		if( avatarsEnabled )
		{
			return ( !mirrored  || !showOwnTweetsInverted) ? 0 : 1;
		}
		return 2; // text only type
	}

	/**
	 * Restricted to entries whose class is exactly Tweet; direct messages, gaps and Tweet
	 * subclasses are skipped.
	 */
	public Long getNewestId()
	{
		return getNewestId(Tweet.class);
	}

	public Long getOldestId()
	{
		return getOldestId(Tweet.class);
	}

	/**
	 * Binds one row. Gaps are handled separately. For tweets and direct messages it sets the click
	 * target, header and text, resets the preview, calls the matching style method, and then picks
	 * the overlay colours.
	 */
	@Override
	public View getView( final int position, View row, ViewGroup parent )
	{
		// type is the view type, seperated by mirrored state
		int type = getItemViewType( position );

		// Gap rows show either a loading message with a spinner or a "load more" message without
		// one.
		if( type == 3 /*Gap type 3*/ )
		{
			if( row == null )
			{
				// Inflated with no parent, so the layout's root layout params are not applied.
				row = inflater.inflate( R.layout.item_timelinegap, null );
			}

			TimelineGap gap = (TimelineGap)entities.get( position );
			TextView text = (TextView)row.findViewById( R.id.text );
			ProgressBar spinner = (ProgressBar)row.findViewById( R.id.spinner );

			if( gap.isLoading() )
			{
				text.setText( R.string.gap_loading );
				spinner.setVisibility( View.VISIBLE );
			}
			else
			{
				text.setText( R.string.gap_loadmore );
				spinner.setVisibility( View.GONE );
			}

			return row;
		}

		// Anything that is not a Tweet is treated as a DirectMessage, so exactly one of tweet and
		// dmItem is non-null.
		final Tweet tweet = getItem(position) instanceof Tweet ? (Tweet)getItem( position) : null;
		final DirectMessage dmItem = tweet == null ? (DirectMessage)getItem( position) : null;
		// Own entries get the user colours and, in styleTweet, the inverted bubble and hidden
		// badges.
		boolean isOwn = tweet != null ? twitterApi.isMyUserId(tweet.sender_id) : twitterApi.isMyUserId(dmItem.sender_id);
		boolean isItemDM = tweet == null;
		final ViewHolder holder;

		// A new row is inflated to match its type, and the holder is stored as the row's tag.
		// Recycled rows come back with their holder.
		if( row == null )
		{
			switch( type )
			{
				case 2:
					row = inflater.inflate( R.layout.list_item_tweet_textonly, null );
					break;
				case 1:
					row = inflater.inflate( R.layout.list_item_tweet_right, null );
					break;
				case 0:
					row = inflater.inflate( R.layout.list_item_tweet, null );
					break;
			}

			holder = createViewHolder( row );
			row.setTag( holder );
		}
		else
		{
			holder = (ViewHolder)row.getTag();
		}

		// The listener is replaced on every bind so a recycled row opens the profile of the entry
		// it currently shows.
		holder.icon.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				if (tweet != null)
				{
					ActivityHelper.showProfile( activity, tweet.user_screenname, tweet.account_id  );
				} else if (dmItem != null) {
					ActivityHelper.showProfile( activity, dmItem.user_screenname );
				}

			}
		} );

		holder.text.setTypeface(null, textStyle);

		if( tweet != null )
		{
			String line1 = "";
			String line2 = "";
			// Real names go first only when enabled and present. Otherwise the @screenname leads
			// and the real name, which may be null, follows.
			if (realNamesEnabled && tweet.user_name != null)
			{
				line1 = tweet.user_name;
				line2 = "@" + tweet.user_screenname;
			}
			else
			{
				line1 = "@" + tweet.user_screenname;
				line2 = tweet.user_name;
			}

			holder.username.setText( getSpannable( line1, line2, textStyle, appHighlightColor, plainStyleSpan, displayNamePixelSize) );

			holder.text.setText( appendMediaLinks(tweet, tweet.getDisplayText()) );
			holder.text.setTag( new Long( tweet.getId() ) );

			// The current conversation tweet is bolded and framed with dividers: rows in the
			// middle get both, the last row gets the top one, and the first row gets the bottom
			// one. For example, with 5 rows, position 0 gets the bottom divider, 4 the top and 2
			// both.
			if( tweet.isCurrentConversationTweet() )
			{
				applyBoldStyle( holder, true );
				// A single-row list falls through to position 0 and gets only the bottom divider.
				if( position > 0 && position < getCount() - 1 )
				{
					applyDivider( holder.dividerBgTop, holder.dividerTop);
					applyDivider( holder.dividerBgBottom, holder.dividerBottom);
				}
				else
				{
					if( position > 0 ) // last
					{
						applyDivider( holder.dividerBgTop, holder.dividerTop);
					}
					else
					{
						applyDivider( holder.dividerBgBottom, holder.dividerBottom);
					}
				}
			}
			else
			{
				applyBoldStyle( holder, false );

				// Non-current rows hide both divider wrappers that a recycled row may have shown.
				hideDivider(holder.dividerBgTop);
				hideDivider(holder.dividerBgBottom);
			}
		}
		else if( dmItem != null )
		{
			String line1 = "";
			String line2 = "";

			if (realNamesEnabled && dmItem.user_name != null) {
				line1 = dmItem.user_name;
				line2 = "@" + dmItem.user_screenname;
			} else {
				line1 = "@" + dmItem.user_screenname;
				line2 = dmItem.user_name;
			}

			holder.username.setText( getSpannable( line1, line2, textStyle, appHighlightColor, plainStyleSpan, displayNamePixelSize) );
			// styleDirectMessage replaces this text and the header set above.
			holder.text.setText(appendMediaLinks(dmItem, dmItem.getDisplayText()));
			holder.text.setTag( new Long( dmItem.getId() ));
		}

		// Resets preview, background and icon visibility on layouts that have a preview holder,
		// before the style method applies the row's own state.
		if (holder.image_preview_holder != null){
			holder.image_preview_holder.setVisibility(View.GONE);
			row.setBackgroundDrawable(null);

			holder.icon.setVisibility(View.VISIBLE);
		}

		if( isItemDM )
		{
			// The ListView is passed as the second argument and the row as the third, and the
			// style methods paint the background of the third.
			styleDirectMessage( isOwn, parent, holder, row, dmItem, unreadOptions);
		}
		else
		{
			styleTweet(isOwn, parent, holder, row, tweet, unreadOptions);
		}

		// Determine mentioned notice
		if( isOwn )
		{//generic own tweet
			// The inverted rounded-corner overlays are filled with the colour behind them, which
			// is the page body colour in bubble layout for avatars and the bubble colour for
			// previews. Every row layout must contain the three overlay views, since they are used
			// without null checks.
			holder.avatar_holder_overlay.setBackgroundDrawable(new RoundedCornerInvertedDrawable( bubbleLayout ? bodyBgColor : userBubbleColor, roundedCornerRadius));
			holder.image_preview_holder_overlay.setBackgroundDrawable(new RoundedCornerInvertedDrawable( userBubbleColor, roundedCornerRadius));
			holder.quoteImagePreviewHolderOverlay.setBackgroundDrawable(new RoundedCornerInvertedDrawable( userBubbleColor, roundedCornerRadius));
		}
		else if( isItemDM)// dm message
		{
			holder.avatar_holder_overlay.setBackgroundDrawable(new RoundedCornerInvertedDrawable( bubbleLayout ? bodyBgColor : dmBubbleColor, roundedCornerRadius));
			holder.image_preview_holder_overlay.setBackgroundDrawable(new RoundedCornerInvertedDrawable( dmBubbleColor, roundedCornerRadius));
			holder.quoteImagePreviewHolderOverlay.setBackgroundDrawable( new RoundedCornerInvertedDrawable(dmBubbleColor, roundedCornerRadius));
		}
		else if( tweet.isMention)
		{
			holder.avatar_holder_overlay.setBackgroundDrawable(new RoundedCornerInvertedDrawable( bubbleLayout ? bodyBgColor : mentionBubbleColor, roundedCornerRadius));
			holder.image_preview_holder_overlay.setBackgroundDrawable(new RoundedCornerInvertedDrawable( mentionBubbleColor, roundedCornerRadius));
			holder.quoteImagePreviewHolderOverlay.setBackgroundDrawable(new RoundedCornerInvertedDrawable( mentionBubbleColor, roundedCornerRadius));
		}
		else
		{
			// Ordinary tweets use the plain bubble colour for previews in bubble layout and the
			// generic background in the normal layout.
			holder.avatar_holder_overlay.setBackgroundDrawable(new RoundedCornerInvertedDrawable(
					bubbleLayout ? bodyBgColor : genericBgColor , roundedCornerRadius));

			holder.image_preview_holder_overlay.setBackgroundDrawable(new RoundedCornerInvertedDrawable(
					bubbleLayout ? plainBubbleColor : genericBgColor, roundedCornerRadius));

			holder.quoteImagePreviewHolderOverlay.setBackgroundDrawable(new RoundedCornerInvertedDrawable(
					bubbleLayout ? plainBubbleColor : genericBgColor, roundedCornerRadius));

		}

		return row;
	}

	/**
	 * Rebuilds the thumbnail helper with the current avatar flag.
	 */
	public void init()
	{
		thumbnailHelper = new ThumbnailHelper(avatarsEnabled, activity,"TweetAdapter");

}

	public boolean isUnreadMarksEnabled()
	{
		return unreadMarksEnabled;
	}

	/**
	 * Reloads the display preferences and asks the list to redraw. Rows created before the call
	 * keep the text sizes and typefaces set in createViewHolder.
	 */
	public void reloadTheme()
	{
		showExactTimestamp = prefs.showExactTimestamp();

		realNamesEnabled = prefs.isEnableRealNames();
		avatarsEnabled = prefs.isAvatarsEnabled();

		thumbnailHelper = new ThumbnailHelper(avatarsEnabled, activity,"TweetAdapter");

		// Example: a preference of 14 gives fontSize 13 and smallFontSize 11.
		fontSize = prefs.getFontSize() - 1;
		smallFontSize = fontSize - 2;

		// Ratio of text size to username size, 13 / 15 ≈ 0.867 in that example. The field is
		// static, so the last adapter to reload sets it for every adapter's relative-size name
		// spans.
		displaynameScale = (float) fontSize / (fontSize + 2);
		// Overrides any value given to setBubbleLayout.
		bubbleLayout = !prefs.getThemeTweetLayout().equals( "normal" );

		notifyDataSetChanged();

		// Pixel height for the secondary name, converted from the fontSize value in dp.
		displayNamePixelSize = UIHelper.dpValueToPixels( activity ,fontSize);

	}
	/**
	 * Removes the first entry equal to the given tweet and notifies.
	 */
	public void removeTweet( Tweet tweet )
	{
		entities.remove( tweet );
		notifyDataSetChanged();
	}

	/**
	 * Replaces the contents without sorting, unlike the constructor; a null list throws from
	 * addAll.
	 */
	public void setTweets( List<? extends CommunicationEntity> tweets )
	{
		entities.clear();
		entities.addAll( tweets );
		notifyDataSetChanged();
	}

	/**
	 * Fluent setter; the next reloadTheme replaces the value.
	 */
	public TweetAdapter setBubbleLayout( boolean bubble )
	{
		this.bubbleLayout = bubble;
		return this;
	}

	/**
	 * Gives the user's profile image URL to every entry except retweets, whoever wrote them, then
	 * notifies.
	 */
	public void updateUser(User user)
	{
		if ( this.entities == null || entities.isEmpty()) return;

		for(CommunicationEntity  comentity : this.entities)
		{
			// shouldUpdateAvatar rejects only retweets.
			if( shouldUpdateAvatar( comentity ) )
			{
				comentity.setUser_avatar( user.getProfileImageUrl()  );
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Builds a spannable with the first name part highlighted and the second part scaled.
	 */
	public static Spannable getSpannable( String initialDisplayNameString, String newDisplayNameString, int textStyle, ForegroundColorSpan highlightColor, StyleSpan plainStyleSpan, int height)
	{
		// A null first part is treated as empty, so the header can still show the second part.
		if (initialDisplayNameString == null) {
			initialDisplayNameString = "";
		}
		Spannable namePartMarkerSpannable;

		// The two parts are joined with a single space; a null second part leaves only the first.
		if (newDisplayNameString != null) {
			namePartMarkerSpannable  = new SpannableString( initialDisplayNameString + " " + newDisplayNameString );
		} else {
			namePartMarkerSpannable  = new SpannableString( initialDisplayNameString);
		}
		// The user's typeface style covers the whole text, and the highlight spans below cover
		// only the first part.
		namePartMarkerSpannable.setSpan( new StyleSpan( textStyle ), 0, namePartMarkerSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
		// For "Alice" and "@alice" the text "Alice @alice" is 12 characters long, so end is 5 and
		// the highlight covers positions 0 to 5.
		int end = initialDisplayNameString.length();
		namePartMarkerSpannable.setSpan( new StyleSpan( Typeface.NORMAL ), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
		namePartMarkerSpannable.setSpan( highlightColor, 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
		namePartMarkerSpannable.setSpan( plainStyleSpan, 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );

		// True only when a second part exists. The size and alignment spans then cover positions 5
		// to 12, including the separating space.
		if( end+1 <= namePartMarkerSpannable.length())// calculated with this overwhelming spannable
		{
			MetricAffectingSpan sizeSpan;

			// A positive pixel height gives an absolute size, and -1 uses the shared relative
			// scale.
			if( height > 0)
			{
				sizeSpan = new AbsoluteSizeSpan( height );
			}
			else
			{
				sizeSpan = new RelativeSizeSpan( displaynameScale );
			}
			namePartMarkerSpannable.setSpan( sizeSpan, end, namePartMarkerSpannable.length() , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			namePartMarkerSpannable.setSpan(new AlignmentSpan.Standard( Layout.Alignment.ALIGN_NORMAL ), end , namePartMarkerSpannable.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	return namePartMarkerSpannable;
	}

	/**
	 * Appends entries, optionally sorts, then optionally cuts every entry after the last Tweet. It
	 * does not notify.
	 */
	public void addThreadedList( List<? extends CommunicationEntity > newEntities , boolean cutSubsequent, boolean doPreSort )
	{
		if ( newEntities != null && !newEntities.isEmpty())
		{
			// Duplicates are not filtered here, unlike addTweetsToTop and addTweetsToBottom.
			entities.addAll( newEntities );
			if(  doPreSort ) {
				Collections.sort( entities );
			}
			// Trims trailing non-tweet entries such as gaps and direct messages.
			if (cutSubsequent)
			{
				int firstIndex = 0;
				// Scans down to index 1 only. If no Tweet is found there, firstIndex stays 0 and
				// everything after the first entry is removed. For example, T,T,DM,Gap keeps T,T.
				for( int i = entities.size() - 1; i > 0; i-- )
				{
					if( entities.get( i ) instanceof Tweet )
					{
						firstIndex = i;
						break;
					}
				}

				// remove items after the last tweet
				if( firstIndex < entities.size() - 1 )
				{
					// Removes from the end so the indexes still to be visited do not shift.
					for( int i = entities.size() - 1; i > firstIndex; i-- )
					{
						entities.remove( i );
					}
				}
			}
		}

		// Logs the resulting size whether or not anything was added.
		UCLogger.i( tag,"Total list size now: " + entities.size() );

	}

	/**
	 * Id of the first entry whose class is exactly the given type, or null when there is none.
	 */
	public Long getNewestId( Class<? extends CommunicationEntity> type )
	{
		for( int i = 0; i < entities.size(); i++ )
		{
			// Compares classes by identity, so subclasses of the type do not match.
			if( type == entities.get( i ).getClass() )
			{
				return entities.get( i ).getId();
			}
		}

		return null;
	}

	/**
	 * Id of the last entry of exactly the given type, scanning backwards, or null when there is
	 * none.
	 */
	public Long getOldestId( Class<? extends CommunicationEntity> type)
	{
		for( int i = entities.size() - 1; i >= 0; i-- )
		{
			if( type == entities.get( i ).getClass() )
			{
				return entities.get( i ).getId();
			}
		}
		return null;
	}

	/**
	 * Removes an entry by id. Every entry is scanned, so the last one with that id is removed. It
	 * notifies even when nothing matched.
	 */
	public void removeTweet( long id )
	{
		if ( entities != null && !entities.isEmpty())
		{
			CommunicationEntity tweet= null;

			for ( CommunicationEntity comEntity : this.entities) {

					// Ids are compared with ==, which works here because both sides are long
					// values.
					if ( comEntity.getId() ==  id) {
						tweet = comEntity;
					}
			}
			if( tweet !=null)
			{
				this.entities.remove( tweet);
			}
		}

		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return entities.size();
	}

	@Override
	public Object getItem( int position )
	{
		return entities.get( position );
	}

	/**
	 * Uses the entry's public id field as the stable item id.
	 */
	@Override
	public long getItemId( int position )
	{
		return entities.get( position ).id;
	}

	/**
	 * Like getNewestId, but it also requires a matching mention flag. entityClass must be Tweet or
	 * a subclass, because a class match is cast to Tweet.
	 */
	public Long getNewestId( Class<? extends CommunicationEntity> entityClass, boolean isMention )
	{
		for( int i = 0; i < entities.size(); i++ )
		{
			CommunicationEntity entity = entities.get( i );
			// The cast follows the class check and is reached only for entries of the requested
			// class.
			if( entityClass == entity.getClass() &&  ((Tweet)entity).isMention == isMention )
			{
				return entities.get( i ).getId();
			}
		}
		return null;
	}

	public Long getOldestId( Class<? extends CommunicationEntity> entityClass, boolean isMention )
	{
		for( int i = entities.size() - 1; i >= 0; i-- )
		{
			CommunicationEntity entity = entities.get( i );
			if( entityClass == entity.getClass() &&  ((Tweet)entity).isMention == isMention )
			{
				return entities.get( i ).getId();
			}
		}
		return null;
	}

	/**
	 * Returns the live internal list, so changes made through it bypass notification.
	 */
	public List<? extends CommunicationEntity> getTweets()
	{
		return entities;
	}

	/**
	 * Must cover every value getItemViewType returns, from 0 to 3.
	 */
	@Override
	public int getViewTypeCount()
	{
		// normal tweet (type0), mirrored own tweet (type1), text only (type2), gap (type3)
		return 4;
	}

	/**
	 * Hides only the wrapper, which also hides the divider inside it.
	 */
	private void hideDivider( LinearLayout dividerBg)
	{
		if (dividerBg != null)
		{
			dividerBg.setVisibility( View.GONE );
		}
	}

	/**
	 * Takes effect for tweet rows on their next bind.
	 */
	public void setUnreadMarksEnabled( boolean enabled )
	{
		unreadMarksEnabled = enabled;
	}

	/**
	 * if the CommunicationEntity has to update it's avatar photo.
	 */
	private boolean shouldUpdateAvatar( CommunicationEntity ce )
	{
		// tweet - only update avatar photos if the tweet is not
		// a retweet
		if( ( ce instanceof Tweet ) && ( ( (Tweet)ce ).retweeted_status_id > 0L ))
		{
			// Retweets keep their own avatar because the row shows the retweeted author.
			return false;
		}
		return true;
	}

	/**
	 * Hands the entry's media to a new thumbnail helper, never skipping thumbnails.
	 */
	protected void processEntityMedia(CommunicationEntity entity, ViewHolder holder, boolean logoff) {
		processMediaWithOptions( entity, holder, logoff, false);
	}

	/**
	 * A fresh helper is created on every call with the current avatar flag and replaces the shared
	 * field.
	 */
	protected void processMediaWithOptions(CommunicationEntity entity, ViewHolder holder, boolean logoff, boolean ignoreThumbnail) {
		thumbnailHelper = new ThumbnailHelper(avatarsEnabled, activity,"TweetAdapter");
		thumbnailHelper.processMediaUrl(entity, holder, logoff, ignoreThumbnail);
	}

	/**
	 * The thumbnail helper receives false in the place of isVideo, and isAnimatedGif is passed
	 * through as the final argument.
	 */
	protected void processQuotedMedia(String mediaLink, ViewHolder holder, int mediaCount, boolean isVideo, boolean isAnimatedGif) {
		thumbnailHelper = new ThumbnailHelper(avatarsEnabled, activity,"TweetAdapter");
		thumbnailHelper.processQuotedMediaUrl(mediaLink, holder, mediaCount, false, isAnimatedGif);
	}

	/**
	 * Default right padding for bubbles until createViewHolder copies a real username padding.
	 */
	protected int usernamePaddingLeft = 3;

	/**
	 * Class for recycling layouts
	 */
	public static class ViewHolder implements CheckQuotedTweetTask.QuotedTwittNotFoundListener
	{
		public boolean leftOriented = true;
		public RelativeLayout tweetContent;
		public TextViewCrashSafe replyTo;

		/**
		 * Reached through the static accessors; createViewHolder fills it and the RTL setup reads
		 * it.
		 */
		private FrameLayout iconHolder;

		public View context_holder;
		public View avatar_holder_overlay;

		public View image_preview_holder_overlay;
		public View image_preview_holder;
		public ImageView imgPreview;
		public TextView mediaCount;

		public View	quoteHolder;
		public TextView quotedScreenname;
		public TextView quotedText;
		public TextView quotedUsername;
		public ImageView quoteImgPreview;
		public View quoteImagePreviewHolderOverlay;
		public View quoteImagePreviewHolder;
		public TextView quoteMediaCount;

		public TextView date;
		public ImageView icon;
		public ImageView unreadIndicator;
		public ImageView ic_stat_protected;
		public ImageView verifiedIndicator;
		
		/**
		 * The main text of the Tweet
		 */
		public TextViewCrashSafe text;
		public TextView source;
		public TextView username;
		public LinearLayout dividerBgTop;
		public LinearLayout dividerBgBottom;
		public LinearLayout dividerTop;
		public LinearLayout dividerBottom;

		/**
		 * Static accessor so code outside the holder can read the private icon holder.
		 */
		static FrameLayout getIconHolder( ViewHolder h )
		{
			return h.iconHolder;
		}

		static void setIconHolder( ViewHolder h, FrameLayout iconHolder )
		{
			h.iconHolder = iconHolder;
		}

		/**
		 * Called by CheckQuotedTweetTask when the quoted tweet cannot be found. It shows the quote
		 * block with an empty name and the "quoted tweet unavailable" text.
		 */
		@Override
		public void onTwittNotFound()
		{
			quoteHolder.setVisibility( View.VISIBLE );
			quotedScreenname.setText("");
			quotedText.setText(R.string.quoted_tweet_unavailable);

		}
	}

}
