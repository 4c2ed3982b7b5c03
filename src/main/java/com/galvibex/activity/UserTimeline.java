/*
 * Shows the recent tweets of one user, whose screen name comes from the EXTRA_USERNAME intent
 * extra. Each resume starts a background fetch of 40 tweets, and the result is posted through
 * mHandler into a new TweetAdapter. Its load-more callback fetches older tweets starting from the
 * adapter's max id, or fetches the first page again when the list is empty.
 */
package com.galvibex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.velratra.android.api.FlurryLogging;
import com.galvibex.R;
import com.galvibex.TimelineActivity;
import com.galvibex.UberSocialActivity;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.ui.TweetAdapter;

import java.util.List;

/**
 * This Activity shows a user's timeline, it displays only tweets from a user.
 * 
 * @see TimelineActivity
 *
 */
public class UserTimeline extends TimelineActivity {
	public static String EXTRA_USER="EXTRA_USER";
	public static String EXTRA_USERNAME="EXTRA_USERNAME";
	public static String EXTRA_USERID="EXTRA_USERID";

	/**
	 * The API singleton kept from onCreate, used by the load-more callback.
	 */
	private TwitterApiPlus cachedAPI;
	private ImageView tabIndicator;

	/**
	 * Stays null if the intent has no EXTRA_USERNAME, and is passed as is to every timeline
	 * request.
	 */
	private String userToShow = null;

	@Override
	 public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.main_mentions);
		cachedAPI=TwitterApiPlus.getInstance();

		assignDockLayouts(-1);
		handleStartupParams(getIntent());
		initLivePreview();
	}

	@Override
	public void populateTitleBarDescription() {
	}

	/**
	 * Reads the user to show from the intent extras.
	 * @param i
	 */
	private void handleStartupParams(Intent i){
		if(i.hasExtra(EXTRA_USER)){

		}
		if(i.hasExtra(EXTRA_USERID)){

		}
		if(i.hasExtra(EXTRA_USERNAME)){
			userToShow=i.getStringExtra(EXTRA_USERNAME);
			setTitle(userToShow);
		}
	}



	@Override
	public void showTweets(final boolean jump_to_timeline){
		setPopUpMessage("Error loading user timeline.");
		// The loading dialog opens on the calling thread and is closed by the posted update, even
		// when the fetch fails.
		showLoadingDialog(getText(R.string.info_loading).toString());
		new Thread(new Runnable(){
			public void run() {
				try {
					// If this throws, tweetlists keeps its earlier value, and the posted update
					// below still builds the adapter from it.
					tweetlists = TwitterApiPlus.getInstance().getTwitterApi().getUserTimelineforProfile(userToShow,40,0L);
				} catch (Exception e) {
					mHandler.post(new Runnable() {
						public void run() {
							myShowDialog(DIALOG_ERROR);
						}});
				}

				mHandler.post(new Runnable() {
					public void run() {
						try {
							// A new adapter is made on every load, so any pages loaded earlier
							// with load more are dropped.
							listadapter= new TweetAdapter(tweetlists, UserTimeline.this, application, true);
							listadapter.setLoadMoreAdapter(new TweetAdapter.LoadMoreAdapter(listadapter){
							@Override
								public List loadmore() {
									// With tweets present, it asks for 40 older tweets based on
									// the adapter's max id; with none, it repeats the first-page
									// request from showTweets.
									return tweetlists.size()>0
									?cachedAPI.getTwitterApi().getUserTimelineBeforeProfile(userToShow, 40, getMaxId())
										:cachedAPI.getTwitterApi().getUserTimelineforProfile(userToShow, 40,0L);
								}
							});
							listadapter.setLoadMore(true);
							setListAdapter(listadapter);						
						} catch (Exception e) {
							myShowDialog(DIALOG_ERROR);
						}
						hideLoadingDialog();
					}});

				FlurryLogging.trackPageView("/usertimeline");
			}}).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume goes through updateTweets into showTweets, so returning to the screen
		// always reloads the timeline.
		updateTweets();
	}

	@Override
	public void updateTweets() {
		showTweets(true);
	}

	@Override
	public void onNewThemeLoadedDuringRuntime() {
	}

	
}
