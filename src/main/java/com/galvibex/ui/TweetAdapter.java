/*
 * Feeds a list view with tweet rows and an optional load-more row after the last tweet. getView
 * fills each row with the tweet's text, links, thumbnail, avatar, source line and theme colours.
 * The row past the last tweet calls fillBuffer, which runs a LoadMoreAdapter on a background
 * thread and hands its page back through addThreadedList. List changes and the flags isFillBuffer
 * and hasMoreUsers are set inside Runnables posted to mHandler, so they run on that handler's
 * thread in the order they were posted. Either a GalvibexActivity or an UberSocialActivity owns
 * the adapter, and clicks and the menu use the latter when it is set.
 */
package com.galvibex.ui;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvibex.R;
import com.galvibex.GalvibexActivity;
import com.galvibex.GalvibexPreferences;
import com.galvibex.GalvibexProfile;
import com.galvibex.UberSocialActivity;
import com.galvibex.UberSocialApplication;
import com.solronex.ui.MyLinkify;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.misc.TwitterApiWrapper;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;

public class TweetAdapter extends BaseAdapter
{
	/**
	 * Raw list of TwitterApiWrapper.Tweet; getView and getItemId cast each element, while the add
	 * methods append whatever they receive.
	 */
	protected List tweets;

	protected LayoutInflater mInflater;
	protected GalvibexActivity galvibex;
	/**
	 * Set instead of galvibex when a timeline screen built the adapter.
	 */
	protected UberSocialActivity timeline;
	protected ViewHolder holder;
	LoadMoreAdapter loadmoreadapter;
	/**
	 * When true, getCount reports one extra row after the last tweet, and getView draws it as the
	 * load-more row.
	 */
	private boolean hasMoreUsers = false;
	File avatarFile;
	/**
	 * Static, so each constructor call replaces these labels for every adapter instance.
	 */
	static String label_from = " from ";
	static String label_in_reply_to = " in reply to ";
	Linkify.TransformFilter transformFilter;
	boolean enableAvatars;
	boolean displayScreenNames;
	int fontSize=12;
	protected boolean invertColors = true;
	String retweetText="Retweeted by ";
	ListView listview;
	/**
	 * Reference time for the avatar age check; it is set at construction and by setTweets, not on
	 * each getView.
	 */
	long systemMillis = System.currentTimeMillis();
	long treatAsNewTweet = System.currentTimeMillis();
	int currentPosition=0;

	/**
	 * True while a background load runs; only fillBuffer sets it, and a post from its finally
	 * block clears it.
	 */
	boolean isFillBuffer = false;
	TwitterApiWrapper.Tweet tweet;
	Long tweetlong = new Long(0);

	Handler mHandler;

	/**
	 * A channel theme's colours for the rows; 0 keeps the row's own colour.
	 */
	int globalTextColor;
	int appHighlightColor;
	int linkColor;
	public int smallTextColor;
	boolean bubbleLayout;

	
	public static class ViewHolder
	{
		public TextView text;
		public View seperator;
		public ImageView icon;
		public TextView sender;
		public TextView source;
		public ImageView dot;
        public View context_holder;
		public ImageView image1;
        public ImageView retweet;
	}

	public TweetAdapter()
	{
		
	}

	/**
	 * Takes the display settings as arguments and leaves timeline null, so clicks and the menu go
	 * through galvibex.
	 */
	public TweetAdapter(ListView listview,
			List<TwitterApiWrapper.Tweet> items,
			Handler myhandler,
			int fontsize,
			boolean displayScreenNames,
			GalvibexActivity context,
			boolean enableAvatars,
			boolean invertColors)
	{
		//initialize with context
		mInflater = LayoutInflater.from(context);
		tweets = items;
		this.fontSize = fontsize;
		mHandler = myhandler;
		this.galvibex = context;
		this.displayScreenNames = displayScreenNames;
		this.listview = listview;
		this.enableAvatars = enableAvatars;
		hasMoreUsers = false;
		this.invertColors = invertColors;
		// Turns a matched link into its target by trimming it and dropping the first character,
		// e.g. " @alice" becomes "alice".
		transformFilter = new Linkify.TransformFilter(){
			@Override
			public String transformUrl(Matcher match, String url) {
				return url.trim().substring(1);
			}			
		};
		systemMillis = System.currentTimeMillis();
		// The labels are read from galvibex's resources, so context must not be null.
		retweetText = "\u2022 " + (galvibex.getText(R.string.info_retweettext)).toString()+" ";
		label_from = " "+galvibex.getText(R.string.tweet_label_from) + " ";
		label_in_reply_to = " "+galvibex.getText(R.string.tweet_label_in_reply_to) + " ";
	}

	/**
	 * The form the timeline screens use. Font size, names and avatars follow the application's
	 * preferences; the inverted colours apply only to a list on the theme's background.
	 */
	public TweetAdapter(List items, UberSocialActivity context, UberSocialApplication application, boolean useThemeBackground)
	{
		mInflater = LayoutInflater.from(context);
		tweets = items;
		// The handler binds to the constructing thread's looper, so posted Runnables run there;
		// build the adapter on the UI thread.
		mHandler = new Handler();
		timeline = context;
		fontSize = application.getPrefs().getFontSize();
		displayScreenNames = application.getPrefs().isEnableRealNames();
		enableAvatars = application.getPrefs().isAvatarsEnabled();
		// Inversion needs both the caller's flag and the preference; useThemeBackground false
		// means no inversion, whatever the preference says.
		invertColors = useThemeBackground && application.getPrefs().isInvertBackground();
		transformFilter = new Linkify.TransformFilter(){
			@Override
			public String transformUrl(Matcher match, String url) {
				return url.trim().substring(1);
			}
		};
		retweetText = "\u2022 " + context.getText(R.string.info_retweettext) + " ";
		label_from = " " + context.getText(R.string.tweet_label_from) + " ";
		label_in_reply_to = " " + context.getText(R.string.tweet_label_in_reply_to) + " ";
	}

	public List getTweets() {return tweets;}

	public void setTreatAsNewTweet(long treatAsNewTweet) {
		this.treatAsNewTweet = treatAsNewTweet;
	}

	public void setLoadMore(boolean loadmore)
	{
		hasMoreUsers = loadmore;
		// Notifies straight away rather than posting, so call it on the UI thread.
		notifyDataSetChanged();
	}

	public void setBubbleLayout(boolean bubbleLayout)
	{
		this.bubbleLayout = bubbleLayout;
	}

	public void setGlobalTextColor(int color)
	{
		globalTextColor = color;
	}

	public void setappHighlightColor(int color)
	{
		appHighlightColor = color;
	}

	public void setLinkColor(int color)
	{
		linkColor = color;
	}

	public void setTweets(List items)
	{
		this.tweets = items;
		// Resets the reference time, so avatar age is judged against the moment the new data
		// arrived.
		systemMillis = System.currentTimeMillis();
		notifyDataSetChanged();
	}

	public void addTweet(final Object tweet)
	{
		// Posted, so the list is changed and the view told on mHandler's thread, not on the
		// caller's.
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				tweets.add(tweet);
				notifyDataSetChanged();
			}
		});
	}

	public void addThreadedList(final List newtweets)
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (newtweets != null)
				{
					tweets.addAll(newtweets);
					// A page of 20 keeps the load-more row and a page of 0 removes it; a null list
					// leaves the flag as it was but still refreshes.
					hasMoreUsers = newtweets.size()>0?true:false;
				}
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Loads the next page on a background thread. The isFillBuffer flag allows only one load at a
	 * time; it is cleared on the UI thread after the page is added. With no loader, the load-more
	 * row is removed once the list has laid out the row that asked for it (getView runs inside the
	 * list's layout).
	 */
	public void fillBuffer()
	{
		if (loadmoreadapter == null)
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					hasMoreUsers = false;
					notifyDataSetChanged();
				}
			});
			return;
		}

		//only call load more if we have something in the list
		if (isFillBuffer || tweets.size() <=0) return;

		//for infinite scrolling - if we have loadmore load it up using the interface
		isFillBuffer = true;

		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// Runs on the worker thread. addThreadedList's post is queued before the
					// finally block's post, so isFillBuffer clears only after the page is in the
					// list.
					List newtweets = loadmoreadapter.loadmore();
					if (newtweets != null)
					{
						addThreadedList(newtweets);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					// A failing loader hides the load-more row, so the list stops asking for more.
					mHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							hasMoreUsers = false;
							notifyDataSetChanged();
						}
					});
				}
				finally
				{
					mHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							isFillBuffer = false;
						}
					});
				}
			}
		}
		).start();

	}

	@Override
	public int getCount()
	{
		// With 10 tweets and hasMoreUsers set this gives 11, and position 10 is the load-more row.
		if (tweets == null) return 0;
		if (hasMoreUsers)
		{
			return tweets.size()+1;
		}
		return tweets.size();
	}

	@Override
	public Object getItem(int position)
	{
		// A position past the list (the load-more row) returns the boxed position instead of a
		// tweet, so callers must check the type.
		try	{
			return tweets.get(position);
		} catch (IndexOutOfBoundsException e) {
			return position;
		}
	}

	@Override
	public long getItemId(int position)
	{
		try	{
			// The tweet id is the row id; the load-more row falls back to its position.
			return ((TwitterApiWrapper.Tweet) tweets.get(position)).id;
		} catch (java.lang.IndexOutOfBoundsException e)	{
			return position;
		}
	}
	

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// A recycled view without R.id.text is inflated afresh, so its tag is never cast to
		// ViewHolder.
		if ((convertView == null || convertView.findViewById(R.id.text) == null))
		{

			if (enableAvatars)
				convertView = mInflater.inflate(R.layout.list_item_tweet, null);
			else
				convertView = mInflater.inflate(R.layout.list_item_tweet_textonly, null);

			holder = new ViewHolder();

			holder.context_holder = convertView.findViewById(R.id.context_holder);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.seperator = convertView.findViewById(R.id.sep);

			// Font size and inverted colours are set once per inflated view, and recycled views
			// keep them.
			holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,fontSize);
			holder.source    = (TextView) convertView.findViewById(R.id.source);
			if (invertColors)
			{
				holder.text.setTextColor(Color.WHITE);
				holder.source.setTextColor(Color.LTGRAY);
			}
			holder.icon      = (ImageView) convertView.findViewById(R.id.icon);
			holder.sender    = (TextView) convertView.findViewById(R.id.sender);
			holder.dot       = (ImageView) convertView.findViewById(R.id.dot);
			holder.image1      = (ImageView) convertView.findViewById(R.id.tweet_image_1);
			if (!enableAvatars)
				holder.icon.setVisibility(View.GONE);

			// The listener is attached once per inflated view and reads the tweet id from the
			// icon's tag, which is reset at the end of every bind, so it opens the profile of the
			// tweet now shown. A missing tag is caught and logged.
			holder.icon.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					try {
						if (timeline != null) {
							timeline.setCurrentStatus((Long)v.getTag());
							timeline.showProfile(UberSocialActivity.currentStatus.user_screenname, UberSocialActivity.currentStatus.account_id);
							return;
						}
						galvibex.setCurrentStatus((Long)v.getTag());
						Intent myIntent  = new Intent(galvibex,GalvibexProfile.class);
						GalvibexActivity.setIPCUsername(galvibex.currentStatus.user_screenname);
						GalvibexActivity.setIPCAccountId(galvibex.currentStatus.account_id);
						galvibex.startActivity(myIntent);
					} catch (Exception e) {
						Log.i("ImageCache","Empty Image Tag");
					}
				}

			});

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			// A position out of range (the load-more row) throws here. The catch asks for the next
			// page if the list has tweets and returns a fresh load-more view with no holder, which
			// the check at the top relies on.
			tweet = (TwitterApiWrapper.Tweet)tweets.get(position);
		} catch (Exception e) {
			if (tweets.size() >0)
			{
				fillBuffer();
			}
			convertView = mInflater.inflate(R.layout.list_item_load_more, null);
			return convertView;
		}


		holder.text.setText(tweet.text);

		if (tweet.text.contains("http://plixi")) {
			Matcher m = MyLinkify.PLIXI_IMAGE_URL_PATTERN.matcher(tweet.text);
			m.matches();
			// reset puts the matcher back at the start, so find scans the whole text for the first
			// link.
			m.reset();

			if (m.find()) {
				String imgurl = m.group();
				// Cleared before the fetch, so a recycled row does not show the previous tweet's
				// image while the new one loads.
				holder.image1.setImageDrawable(null);
				ImageCache.getImage(this,
					        			holder.image1,
					        			GalvibexPreferences.imageCachePath + Uri.parse(imgurl).getLastPathSegment(),
					        			"http://api.plixi.com/api/TPAPI.svc/imagefromurl?size=thumbnail&url="+imgurl,
					        			mHandler);
			}
		} else if (tweet.text.contains("http://twitpic")) {
			Matcher m = MyLinkify.TWITPIC_IMAGE_URL_PATTERN.matcher(tweet.text);
			m.matches();
			m.reset();

			if (m.find()) {
				String imgurl = m.group();
				holder.image1.setImageDrawable(null);
				ImageCache.getImage(this,
					        			holder.image1,
					        			GalvibexPreferences.imageCachePath + Uri.parse(imgurl).getLastPathSegment(),
					        			"http://twitpic.com/show/mini/"+m.group(1),
					        			mHandler);
			}
		}
		else {
			holder.image1.setImageDrawable(null);
		}

			
		

		// Runs after setText because it links the text view's current text.
		MyLinkify.addCustomLinks(holder.text,"twitter://com.galvibex.twidroidprofile/",null,null);

		try {
		

			if (enableAvatars)
			{
				// The avatar is cached under its hash in the image cache directory.
				avatarFile = new File(GalvibexPreferences.imageCachePath+tweet.getAvatarHash());

				if (avatarFile.exists())
				{
					try {	
						
						holder.icon.setImageURI(Uri.parse(GalvibexPreferences.imageCachePath+avatarFile.getName()));
	
	
						//check if its older than 2 hrs 50 mins and reload the image in background
						if (avatarFile.lastModified() < (systemMillis - (1000 * 60 * 170)))
						{
							ImageCache.getImage(this,
			        			holder.icon,
			        			GalvibexPreferences.imageCachePath+tweet.getAvatarHash(),
			        			tweet.user_avatar,
			        			mHandler);
						}
					} catch (Exception e) {
						e.printStackTrace();
						
					}
				}
				else
				{
					if (!ImageCache.getImage(this,
						        			holder.icon,
						        			GalvibexPreferences.imageCachePath+tweet.getAvatarHash(),
						        			tweet.user_avatar,
						        			mHandler)
					)
					{
						// When getImage returns false the icon is cleared, so a recycled row does
						// not keep another user's avatar.
						holder.icon.setImageDrawable(null);
					}
				}
	
			}
			
			// A retweet shows the retweeter and the age; otherwise the age is followed by the
			// reply target, or by the client source when reply_user is null or the literal "null".
			if (tweet.retweeted_status_id > 0)
				holder.source.setText(this.retweetText+tweet.retweeted_username+" "+TwitterApiPlus.getCreatedAsDistance(tweet.createdAt));
			else
				holder.source.setText("\u2022 "+
						TwitterApiPlus.getCreatedAsDistance(tweet.createdAt)+
						((tweet.reply_user != null && !tweet.reply_user.equals("null"))? this.label_in_reply_to+tweet.reply_user:this.label_from+tweet.source)
						);

			if (tweet.latitude > 0d)
				holder.dot.setVisibility(View.VISIBLE);
			else
				holder.dot.setVisibility(View.GONE);

			// The default of -1 highlights no row.
			if (highLightTweetId == tweet.id)
				holder.seperator.setVisibility(View.VISIBLE);
			else
				holder.seperator.setVisibility(View.GONE);

			// Background precedence is mention, then retweet, then bubble, else none; each branch
			// sets it, so a recycled row never keeps its old background.
			if (tweet.is_mention)
				holder.context_holder.setBackgroundResource(invertColors? R.drawable.tweet_type_mention_inverted:R.drawable.tweet_type_mention);
			else if (tweet.retweeted_status_id > 0)
			{
				holder.context_holder.setBackgroundResource(invertColors? R.drawable.tweet_type_retweet_inverted:R.drawable.tweet_type_retweet);
			}
			else if (bubbleLayout)
				holder.context_holder.setBackgroundResource(invertColors? R.drawable.tweet_bg_bubble_dark:R.drawable.tweet_bg_bubble_light);
			else
				holder.context_holder.setBackgroundDrawable(null);

			// Theme colours are applied after the layout defaults and inversion, so a nonzero
			// value overrides them.
			if (globalTextColor != 0)
				holder.text.setTextColor(globalTextColor);
			if (linkColor != 0)
				holder.text.setLinkTextColor(linkColor);
			if (appHighlightColor != 0)
				holder.sender.setTextColor(appHighlightColor);
			if (smallTextColor != 0)
				holder.source.setTextColor(smallTextColor);


			// True shows user_name, false the screen name.
			holder.sender.setText(displayScreenNames ? tweet.user_name : tweet.user_screenname);


			tweetlong = tweet.id;
			holder.icon.setTag(tweetlong);

		} catch (Exception e) {
		}

		return convertView;
	}



	/**
	 * A zero id is ignored. The status is set at once and the dialog is posted to mHandler;
	 * timeline is used when set, and any exception ends the call silently.
	 */
	public void openTweetMenu(long tweetId)
	{
		if (tweetId == 0) return;

		try {
			if (timeline != null) {
				timeline.setCurrentStatus(tweetId);
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						timeline.myShowDialog(30);
					}
				});
				return;
			}
			galvibex.setCurrentStatus(tweetId);

			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					galvibex.myShowDialog(30);
				}
			});

			return;
		} catch (Exception e) {
			return;
		}
	}


	/**
	 * loadmore runs on fillBuffer's worker thread and returns the next page or null, so it must
	 * not touch views.
	 */
	public static abstract class LoadMoreAdapter
	{
		TweetAdapter adapter;
		public LoadMoreAdapter(TweetAdapter adapter)
		{
			this.adapter = adapter;
		}

		public long getMaxId()
		{
			// Id of the last tweet in the list, or 0 when empty; e.g. ids 900, 850, 800 give 800.
			return adapter.tweets.size() == 0 ? 0 : ((TwitterApiWrapper.Tweet) adapter.tweets.get(adapter.tweets.size()-1)).id;
		}

		public abstract List loadmore();
	}

	public void setLoadMoreAdapter(LoadMoreAdapter adapter)
	{
		// Without one, fillBuffer only hides the load-more row.
		loadmoreadapter = adapter;
	}

	public boolean isLoadMore()
	{
		return hasMoreUsers;
	}
	protected long highLightTweetId = -1;

	public void setHighLightTweetId(long tweetId)
	{
		this.highLightTweetId = tweetId;
	}
	public int getCurrentPosition() {
		return currentPosition;
	}

	public void setCurrentPosition(int currentPosition) {
		this.currentPosition = currentPosition;
	}
}
