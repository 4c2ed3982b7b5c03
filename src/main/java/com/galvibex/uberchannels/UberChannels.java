/*
 * Channel screen hosted inside a tab group: it loads a topic from the intent's data URI, lists its
 * subtopics in a horizontal gallery and shows the read-only timeline of the chosen subtopic in a
 * pull-to-refresh list. onStart, refresh and new intents call showTweets, which applies the root
 * topic's theme, rebuilds the action button, then loads on a background thread under loaderLock.
 * The first pass fetches the topic and calls showSubTopic, which clears the list and calls
 * showTweets again so page 1 is fetched; further pages come through a load-more adapter that
 * advances current_page. Back swaps the group's content to the brand selector.
 */
package com.galvibex.uberchannels;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.PullToRefreshListView;
import com.velratra.android.api.FlurryLogging;
import com.velratra.android.api.PostUpService;
import com.velratra.android.api.PostUpSuggestions;
import com.velratra.android.api.UberChannelsAPI;
import com.galvibex.misc.TwitterApiWrapper.Tweet;
import com.velratra.android.models.UberChannelAction;
import com.velratra.android.models.UberTopic;
import com.galvibex.misc.TwitterException;
import com.galvibex.ListTimeline;
import com.galvibex.R;
import com.galvibex.TimelineActivity;
import com.galvibex.GalvibexClient;
import com.galvibex.UberSocialActivity;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.ui.VerticalLabelView;
import com.galvibex.ui.TweetAdapter;
import com.galvibex.ui.adapter.UberTopicTextAdapter;

import java.util.List;

public class UberChannels extends TimelineActivity {

	public static final int MAX_RETRY_COUNT = 3;
	static final String TAG = "UberChannels";
	/**
	 * Rebuilt on each loadChannelActions call when actions exist, and shared by every action
	 * button in the chooser dialog.
	 */
	UberChannelAction.OnUberChannelActionListener channelActionsListener;

	LayoutInflater mInflater;

	/**
	 * The chooser dialog, replaced on each tap of the action button; the per-action buttons
	 * dismiss it before running their action.
	 */
	Dialog actionDialog;

	@Override
	protected TabActivity getGalvibexClient(){
		// Assumes two levels of parent activity with the tab host at the top; any other nesting
		// fails the cast.
		return (TabActivity)getParent().getParent();
	}

	/**
	 * Returns the parent activity, the group hosting this screen, rather than this activity.
	 */
	@Override
	public Context getContext(){return getParent();}

	Gallery channelGallery;
	/**
	 * Intent whose data string names the topic to load; onNewIntent replaces it only when the new
	 * intent carries data.
	 */
	Intent intent;

	UberTopicTextAdapter uberchannelAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// These flags are assigned before super.onCreate so they are already in place when the
		// base timeline activity initialises.
		activityRequireLogin = false;
		overrideInvertedBackground = true;
		disableShake=true;

		intent = getIntent();
		super.onCreate(savedInstanceState);

		mInflater = LayoutInflater.from(this);
		this.isLivePreviewEnabled = true;

		//init suggestions
		PostUpSuggestions.init(this, TwitterApiPlus.getDB(this));

		// requestWindowFeature must come before setContentView; Android throws if it is called
		// afterwards.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_channels);

		channelGallery = (Gallery) findViewById(R.id.gallery);
		channelGallery.setSpacing(20);



		// Kept so the back key can hand the same list URI back to the brand selector.
		if(getIntent().hasExtra("EXTRA_LIST_URI")){
			preSelectTopic = getIntent().getStringExtra("EXTRA_LIST_URI");
		}
		assignDockLayouts(-1);

		uberchannelAdapter = new UberTopicTextAdapter(this);
		uberchannelAdapter.setStyle(12,4);

		channelGallery.setAdapter(uberchannelAdapter);
		// A gallery tap shows that subtopic and logs an event labelled with the topic root and
		// path plus the default account id.
		channelGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				showSubTopic((UberTopic)uberchannelAdapter.getItem(position));
				FlurryLogging.trackEvent("channels", "channels/" + ((UberTopic)uberchannelAdapter.getItem(position)).getRoot(), ((UberTopic)uberchannelAdapter.getItem(position)).getPath(),String.valueOf(UberSocialActivity.application.getCachedApi().getDefaultAccount().getAccountId()));

			}
		});

		// The adapter starts on the shared tweetlists; showTweets later rebinds it with setTweets.
		listadapter = new TweetAdapter(tweetlists, this, application,true);
		setListAdapter(listadapter);
		TextView empty_list = (TextView)findViewById(R.id.empty);
		empty_list.setText(R.string.no_tweets);
		getListView().setEmptyView(empty_list);

		initLivePreview();
		//init pull to refresh
		((PullToRefreshListView)getListView()).setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				// Do work to refresh the list here.
				updateTweets();
			}
		});

	}



	/**
	 * Precondition: UberChannelsGroup.rootTopic is non-null, which every caller checks first. With
	 * no actions the button is hidden; otherwise a fresh shared listener and click handler replace
	 * the previous ones on each call.
	 */
	private void loadChannelActions(){
		if(UberChannelsGroup.rootTopic.actions.isEmpty()){
			findViewById(R.id.action_button).setVisibility(View.GONE);
		}else{
			findViewById(R.id.action_button).setVisibility(View.VISIBLE);
			channelActionsListener = new UberChannelAction.OnUberChannelActionListener(){

				// Opens the tweet box prefilled with the action's tweet text and logs the action
				// against the current topic's root.
				public void onTweet(String call_to_action,String tweet) {

					UberChannels.this.showTweetBox(tweet, -1, -1, -1, null);
					FlurryLogging.trackEvent("channels", "channels/" + UberChannels.this.currentTopic.getRoot()+"action/tweet",String.valueOf(UberSocialActivity.application.getCachedApi().getDefaultAccount().getAccountId()));

				}

				// Follows the screen name through the multi-account follow path, then logs the
				// action.
				public void onFollow(String screen_name,String name,long id) {
					UberChannels.this.followWithMultiAccount(screen_name, true);
					FlurryLogging.trackEvent("channels", "channels/" + UberChannels.this.currentTopic.getRoot()+"action/follow",String.valueOf(UberSocialActivity.application.getCachedApi().getDefaultAccount().getAccountId()));
				}

				// Builds the list path and publishes it in the static ListTimeline.open_list
				// before broadcasting; for screen name "channel" and list "picks" the path and
				// intent data are "/channel/picks", targeted at the list manager tab.
				public void onFollowList(String screen_name,String name, long id,String list_name) {
					Intent intent = new Intent(UberChannels.this, GalvibexClient.class);
					ListTimeline.open_list = "/"+screen_name+"/"+list_name;
					intent.putExtra("TabName",
							"TAB_LISTMANAGER");
					intent.setData(Uri.parse(ListTimeline.open_list));
					sendBroadcast(intent);
					FlurryLogging.trackEvent("channels", "channels/" + UberChannels.this.currentTopic.getRoot()+"action/listFollow",String.valueOf(UberSocialActivity.application.getCachedApi().getDefaultAccount().getAccountId()));

				}

				// Shows the static text in an alert on the parent activity; carriage returns are
				// stripped so CRLF breaks render as single newlines, and OK only closes the alert.
				public void onStaticText(String title,String body) {
					AlertDialog d = new AlertDialog.Builder(getParent())
					.setIcon(getDialogAvatar())
					.setMessage(body.replace("\r",""))
					.setTitle(title)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					})

					.create();
					d.show();
					FlurryLogging.trackEvent("channels", "channels/" + UberChannels.this.currentTopic.getRoot()+"action/staticText",String.valueOf(UberSocialActivity.application.getCachedApi().getDefaultAccount().getAccountId()));

				}
			};

			//set action button style
			VerticalLabelView image_view_to_rotate = (VerticalLabelView)findViewById(R.id.action_button);
			// Converts 16dp to pixels with rounding: at density 1.5, 16*1.5+0.5 = 24.5, truncated
			// to 24.
			float scale = getResources().getDisplayMetrics().density;
			image_view_to_rotate.setTextSize((int)(16*scale + 0.5f));

			// Each tap builds a new chooser: a vertical layout inside a scroll view, with one
			// button per root-topic action.
			findViewById(R.id.action_button).setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {

					ScrollView scrollView = new ScrollView(UberChannels.this);
					scrollView.setVerticalScrollBarEnabled(true);
					scrollView.setHorizontalScrollBarEnabled(false);
					LinearLayout l = new LinearLayout(UberChannels.this);
					l.setOrientation(LinearLayout.VERTICAL);
				
					scrollView.addView(l);
					l.removeAllViews();

					// The shared listener is registered on each action as its button is built,
					// before any button can be tapped.
					for(final UberChannelAction action:UberChannelsGroup.rootTopic.actions){
						Button convertView = (Button) mInflater.inflate(R.layout.reference_dialog_button, null);

						convertView.setText(action.title);
						// Expects action types 1 to 4; UberChannelUIHelper returns -1 for any
						// other type.
						convertView.setCompoundDrawablesWithIntrinsicBounds(UberChannels.this.getBaseContext().getResources().getDrawable(UberChannelUIHelper.getActionIcon(action.type)), null, null, null);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); 
						
						float scale = getResources().getDisplayMetrics().density;
						// 14dp side margins in pixels: at density 2.0, 14*2.0+0.5 = 28.5, giving
						// 28; top and bottom stay 2 raw pixels.
						int dpAsPixels = (int) (14*scale + 0.5f);

						params.setMargins(dpAsPixels, 2, dpAsPixels, 2);
						l.addView(convertView,params);
						action.setOnUberChannelActionListener(channelActionsListener);

						convertView.setOnClickListener(new View.OnClickListener(){

							public void onClick(View arg0) {
								// actionDialog is assigned after the loop but before the dialog is
								// shown, so it is set by the time any of these buttons can be
								// tapped.
								actionDialog.dismiss();
								action.peformAction();
							}

						});

					}

					actionDialog = new AlertDialog.Builder(getParent())
					.setIcon(getDialogAvatar())
					.setView(scrollView)
					.setTitle(UberChannelsGroup.rootTopic.title)
					.setPositiveButton(R.string.general_close, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					})

					.create();
					actionDialog.show();

				}

			});


		}
	}

	/**
	 * Falls back to the app icon when the root topic has no theme; otherwise decodes the topic
	 * image from the image cache, keyed by its image hash.
	 */
	private Drawable getDialogAvatar(){
		return UberChannelsGroup.rootTopic.theme==null?
				getResources().getDrawable(R.drawable.appicon_ut):
					new BitmapDrawable(BitmapFactory.decodeFile(UberSocialPreferences.imageCachePath+UberChannelsGroup.rootTopic.getImageHash()));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i("UberChannels", "::onKeyDown");


		// Back first closes an open live preview; otherwise it returns to the brand selector and
		// consumes the key so this activity is not finished.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if(this.isLivePreviewWindowOpen()){
				showLivePreviewWindow(false);
				return true;

			}else{ 
				Intent intent = new Intent(getApplicationContext(),UberChannelsSelectBrand.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				if(preSelectTopic!=null){
					intent.putExtra("EXTRA_LIST_URI", preSelectTopic);
				}
				// The selector is started through the parent group's LocalActivityManager and its
				// decor view becomes the group's content, so navigation stays inside the same tab.
				Window window = ((UberChannelsGroup)getParent()).getGroup().getLocalActivityManager().startActivity("UberChannelsSelectBrand", intent);
				View view = window.getDecorView();
				((UberChannelsGroup)getParent()).getGroup().setContentView(view);

				return true;
			}


		}

		return super.onKeyDown(keyCode, event);
	}





	/**
	 * 1-based page of the current subtopic last requested; reset to 1 by showSubTopic and by a
	 * fresh load, advanced by load-more.
	 */
	private int current_page = 1;
	/**
	 * Held by every showTweets background thread, so a second load waits until the first has
	 * finished with currentTopic and tweetlists.
	 */
	private final Object loaderLock = new Object();
	/**
	 * Null until the first background load fetches the topic; onNewIntent resets it to force a
	 * refetch from the new URI.
	 */
	UberTopic currentTopic = null;
	UberTopic selectedTopic = null; //selected by the gallery

	/*
	 * show selected subtopic
	 */
	public void showSubTopic(final UberTopic subTopic){
		// Called on the UI thread from gallery taps and posted runnables: it resets paging,
		// installs a load-more adapter bound to this subtopic, clears the list and calls
		// showTweets, whose background pass fetches page 1 because the list is now empty.
		selectedTopic = subTopic;
		uberchannelAdapter.setCurrentTopic(subTopic);
		if(isLivePreviewWindowOpen()){
			showLivePreviewWindow(false);
		}
		getListView().setVisibility(View.VISIBLE);

		//reset page pointing to 1
		current_page = 1;
		this.listadapter.setLoadMore(true);


		// The anonymous adapter captures subTopic, so later load-more calls keep fetching that
		// subtopic until the next showSubTopic replaces it; the page advances before the fetch, so
		// the first load-more after page 1 requests page 2.
		listadapter.setLoadMoreAdapter(new TweetAdapter.LoadMoreAdapter(listadapter){
			@Override
			public List loadmore(){
				current_page++;
				List<Tweet> res = UberChannelsAPI.getReadOnlyListTimeline(subTopic, current_page);
				mHandler.post(new Runnable(){
					public void run() {
						((PullToRefreshListView)UberChannels.this.getListView()).onRefreshComplete();
					}
				});
				return res;
			}
		});

		// Clearing here removes the previous subtopic's tweets at once and makes the later
		// empty-list check in showTweets trigger a fresh fetch.
		tweetlists.clear();
		listadapter.notifyDataSetChanged();

		showTweets(true);
	}

	@Override
	public void showTweets(boolean jump_to_timeline) {
		// Every posted result path below hides this dialog again.
		showLoadingDialog(UberChannels.this.getText(R.string.info_loading).toString(), UberChannels.this.getParent());

		//load actions (general topic info)
		if(UberChannelsGroup.rootTopic!=null){
			// Theme colours are applied only when the root topic has a theme; the bubble layout
			// drops list dividers to height 0, the plain layout uses height 1.
			UberChannelsGroup.loadTopicTheme(UberChannelsGroup.rootTopic, this,mHandler);
			if(UberChannelsGroup.rootTopic.theme!=null){
				this.listadapter.setBubbleLayout(UberChannelsGroup.rootTopic.theme.useBubbleLayout);
				if(UberChannelsGroup.rootTopic.theme.useBubbleLayout){
					getListView().setDividerHeight(0);
				}else{
					getListView().setDividerHeight(1);
				}
				this.listadapter.setGlobalTextColor(UberChannelsGroup.rootTopic.theme.textColor);
				this.listadapter.setappHighlightColor(UberChannelsGroup.rootTopic.theme.linkColor);
				this.listadapter.setLinkColor(UberChannelsGroup.rootTopic.theme.linkColor);
				this.listadapter.smallTextColor = UberChannelsGroup.rootTopic.theme.smallTextColor;

			}
			loadChannelActions();
		}
		// Network calls run on this thread, and every view change is posted to mHandler.
		new Thread(new Runnable(){
			public void run() {
				synchronized (loaderLock) {
				try {
					// First pass: fetch the topic from the intent's data URI. A topic with no
					// subtopics hides the gallery and shows itself; otherwise the first subtopic
					// is shown. Either path calls showSubTopic, whose own load thread waits on
					// loaderLock until this one exits.
					if (currentTopic == null) {
						currentTopic = UberChannelsAPI.getTopic(UberChannels.this, UberChannels.this.intent.getDataString(), UberSocialPreferences.imageCachePath);
						mHandler.post(new Runnable() {
							public void run() {
								hideLoadingDialog();
								uberchannelAdapter.setTwitterLists(currentTopic.subtopics);
								if(currentTopic.subtopics.isEmpty()){
									channelGallery.setVisibility(View.GONE);
									showSubTopic(currentTopic);
								}else{
									showSubTopic(currentTopic.subtopics.get(0));
									channelGallery.setVisibility(View.VISIBLE);
								}

							}
						});

					}else{
						// Page 1 is fetched only when the list is empty, as right after
						// showSubTopic; otherwise the tweets already held are rebound unchanged.
						if (tweetlists.size() == 0) {
							current_page = 1;
							tweetlists = UberChannelsAPI.getReadOnlyListTimeline(selectedTopic, current_page);
						}

						mHandler.post(new Runnable() {
							public void run() {

								try {
									hideLoadingDialog();
									showSpinner(false);
									// The position is saved only while no_user_scroll_interaction
									// is false; after rebinding the flag is set true.
									if(!no_user_scroll_interaction){
										saveTimelineposition();
									}
									listadapter.setTweets(tweetlists);
									listadapter.setLoadMore(false);
									no_user_scroll_interaction = true;

									showSpinner(false);
									isUpdating = false;

									// Jumps to the remembered position only when that preference
									// is on and there is at least one tweet.
									if(UberSocialActivity.application.getPrefs().isEnableRememberTimeline() && tweetlists.size()>0){
										jump_to_timeline_position();
									}
								} catch (Exception e) {
									isUpdating = false;
									Log.e(TAG, "Failed to show channel tweets", e);
								}

							}
						});
					}
				} catch (final TwitterException e) {
					// Dialog and spinner are cleared on the UI thread before the exception goes to
					// the shared Twitter error handling.
					mHandler.post(new Runnable() {
						public void run() {
							hideLoadingDialog();
							showSpinner(false);
						}
					});
					handleTwitterException_is_recoverable(e, 1);
				} catch (Exception e) {
					e.printStackTrace();
					// The message is stored in popupMessage before dialog 1 is requested.
					popupMessage = e.toString();
					mHandler.post(new Runnable() {
						public void run() {
							showSpinner(false);
							myShowDialog(1);
						}
					});

				}
				}
			}
		}).start();

	}

	/**
	 * Overrides without calling super, so activity results are dropped by this screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {


	}

	@Override
	public void onResume(){
		super.onResume();
	}

	/**
	 * Each start runs showTweets, which fetches only what is missing: the topic when currentTopic
	 * is null, tweets when the list is empty.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.showTweets(true);
		FlurryLogging.trackPageView("/channels");
	}

	@Override
	public void updateTweets() {
		Log.i("UberChannels","Refresh clicked");
		if(UberChannelsGroup.rootTopic!=null){
			UberChannelsGroup.loadTopicTheme(UberChannelsGroup.rootTopic, this,mHandler);
			loadChannelActions();
		}
		this.showTweets(false);

	}


	/**
	 * Always opens an empty tweet box rather than toggling it.
	 */
	@Override
	public void toggleTweetbox(){
		this.showTweetBox("", -1, -1, -1, null);
	}

	/*
	 * override this if the column does not have tabview
	 */
	@Override
	public void populateTitleBarDescription(){
		setTitle(R.string.menu_channels);
		setColumnTitle("");
	}


	/**
	 * Set from the EXTRA_LIST_URI extra in onCreate and passed back to the brand selector on back.
	 */
	public String preSelectTopic;

	/*===================================  Custom menu ========================= */

	public final int DIALOG_CHANNEL_FEEDBACK = 1665121;

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		menu.add(0, DIALOG_CHANNEL_FEEDBACK, 6, getText(R.string.menu_channel_feedback)).setIcon(R.drawable.gridmenu_suggest_a_feature);

		return true;
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case DIALOG_CHANNEL_FEEDBACK:
			myShowDialog(DIALOG_CHANNEL_FEEDBACK);
			break;


		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		// The base activity gets the first chance at the id; the feedback dialog is built only
		// when super returns null.
		Dialog rtitems = super.onCreateDialog(id);
		if (rtitems == null) {
			switch (id) {

			case DIALOG_CHANNEL_FEEDBACK:
				LayoutInflater factory1 = LayoutInflater.from(this);
				final View textEntryView2 = factory1.inflate(R.layout.simple_text_entry, null);
				rtitems = new AlertDialog.Builder(this)
				.setIcon(getDialogAvatar())
				.setMessage(R.string.dialog_channel_feedback_description_channel)
				.setTitle(R.string.menu_channel_feedback)
				.setView(textEntryView2)
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The OK handler reads the inflated text field, submits its text, then
						// clears it.
						EditText e = ((EditText)textEntryView2.findViewById(R.id.text_edit));
						submitFeatureSuggestion(e.getText().toString());
						e.setText("");
					}
				})
				.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.create();
				break;

			}
		}
		return rtitems;
	}

	/*
	 * Actual submit feedback
	 */
	public void submitFeatureSuggestion(String text){
		// The thank-you toast is shown before the feedback is submitted for the cached API's
		// current account.
		Toast.makeText(this, this.getText(R.string.menu_suggest_feature_thank_you), Toast.LENGTH_SHORT).show();
		PostUpService.submitChannelFeedback(text, application.getCachedApi().getTwitterApi().getAccount());
		showSpinner(true);
	}

	@Override
	public void onNewIntent(Intent intent){
		// Only intents carrying data replace the stored intent; the reload is posted to the UI
		// thread, and nulling currentTopic makes showTweets fetch the topic from the new URI.
		if(intent.getData()!=null){
			this.intent = intent;
			if(mHandler!=null){
				mHandler.post(new Runnable(){
					public void run() {
						hideLoadingDialog();
						if(UberChannelsGroup.rootTopic!=null){
							UberChannelsGroup.loadTopicTheme(UberChannelsGroup.rootTopic, UberChannels.this,mHandler);
							loadChannelActions();
						}

						currentTopic =null;
						showTweets(true);
					}
				});
			}
		}
	}

	/**
	 * Left empty, so a theme loaded at runtime changes nothing on this screen.
	 */
	@Override
	public void onNewThemeLoadedDuringRuntime() {
	}

}
