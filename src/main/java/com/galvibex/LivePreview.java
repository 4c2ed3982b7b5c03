/*
 * Shows one user's profile screen. The username comes from the launching intent's data path or
 * from the shared IPC username, and initUserView then resolves the tweet and the user on a
 * single-thread executor before it fills the header, the relationship buttons and the list.
 * handleButtonAction switches the list below the header between the user's tweets, followers,
 * friends, favorites, lists and retweets, and the click listener set in onCreate dispatches item
 * clicks by adapter type. The options menu and the managed dialogs edit your own profile or
 * follow, block, mute, add to lists and pick accounts, switching the shared TwitterApiPlus account
 * where needed. A tweet carrying a photo-service link gets an image preview; its vote,
 * comment-listing, posting and deleting tasks share the lazily fetched details and profile fields,
 * and a watchdog thread cancels each of them after a timeout.
 */
package com.galvibex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Browser;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.velratra.android.api.FlurryLogging;
import com.galvibex.misc.TwitterApiWrapper.Tweet;
import com.galvibex.misc.TwitterApiWrapper.TwitterList;
import com.galvibex.misc.TwitterApiWrapper.User;
import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterApiWrapper;
import com.galvibex.misc.TwitterException;
import com.galvibex.misc.TwitterListArray;
import com.velratra.android.ui.ImageCache;
import com.solronex.ui.MyLinkify;
import com.solronex.ui.MyURLSpan;
import com.galvibex.helper.HashtagHelper;
import com.solronex.helper.util.SimpleMD5;
import com.galvibex.activity.LocationActivity;
import com.galvibex.activity.UserTimeline;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.image.PhotoProvider;
import com.galvibex.misc.PlixiService;
import com.galvibex.misc.RuntimeCache;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.ui.MyEditText;
import com.galvibex.ui.FavoritesAdapter;
import com.galvibex.ui.FollowersAdapter;
import com.galvibex.ui.FriendsAdapter;
import com.galvibex.ui.RetweetAdapter;
import com.galvibex.ui.TweetAdapter;
import com.galvibex.ui.TwitterListAdapter;
import com.galvibex.ui.themes.ApkTheme;
import com.galvibex.util.ImagePreviewHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;

public class LivePreview extends TimelineActivity {
	final static String TAG = "LivePreview";
	/**
	 * Intent extras read by initUserView. A parcelled tweet takes precedence over a status id, and
	 * the parcelled user is used only when the resolved tweet has no user attached.
	 */
	public static final String EXTRA_TWEET = "EXTRA_TWEET";
	public static final String EXTRA_USER = "EXTRA_USER";
	public static final String EXTRA_STATUS_ID = "EXTRA_STATUS_ID";
	/**
	 * Milliseconds that each photo-service task's watchdog thread sleeps before it calls
	 * cancel(true) on the task, so 10 seconds.
	 */
	static final int PLIXI_OPERATION_TIMEOUT = 10000;

	/**
	 * Ids passed to myShowDialog and handled in onCreateDialog; DIALOG_MY_PROFILES and
	 * DIALOG_SHOW_LISTS share one account chooser case.
	 */
	static final int DIALOG_LOCATION_UPDATE = 701;
	static final int DIALOG_BIO_UPDATE = 702;
	static final int DIALOG_URL_UPDATE = 703;
	static final int DIALOG_MY_PROFILES = 704;
	static final int DIALOG_FOLLOW_PROFILES = 705;
	static final int DIALOG_SHOW_LISTS = 706;
	static final int DIALOG_LISTMEMBER = 707;

	/**
	 * Menu.FIRST is 1, so MENU_BASE is 200 and the offsets below give ids such as 201 for the
	 * profile image item and 264 for the add-user broadcast item.
	 */
	private static final int MENU_BASE = Menu.FIRST + 199;
	private static final int UPDATE_PROFILE_IMAGE_MENU_ID = MENU_BASE + 1;
	private static final int BLOCK_USER_MENU_ID = MENU_BASE + 2;
	private static final int UNBLOCK_USER_MENU_ID = MENU_BASE + 3;
	private static final int FOLLOW_USER_MENU_ID = MENU_BASE + 4;
	private static final int UNFOLLOW_USER_MENU_ID = MENU_BASE + 5;
	private static final int SEND_DIRECT_MESSAGE_MENU_ID = MENU_BASE + 6;
	private static final int UPDATE_PROFILE_LOCATION_GPS = MENU_BASE + 7;
	private static final int UPDATE_PROFILE_LOCATION_MANUAL = MENU_BASE + 8;
	private static final int UPDATE_PROFILE_BIO = MENU_BASE + 9;
	private static final int UPDATE_PROFILE_URL = MENU_BASE + 10;
	private static final int MY_PROFILES = MENU_BASE + 12;
	private static final int SEND_TWEET_MENU_ID = MENU_BASE + 16;
	private static final int ADD_USER_TO_UBERBAR = MENU_BASE + 64;
	private static final int MUTE_USER = MENU_BASE + 63;
	private static final int UNMUTE_USER = 66;

	// View group positioning
	private LinearLayout imagePreview;
	private RelativeLayout userInfo,profileInfo;
	private LinearLayout controls;
	private LinearLayout plixiControls;
	private LinearLayout bottom_controls;
	
	private Button showProfile;
	TextView title_text;
	LayoutInflater layoutInflater;
	protected LayoutInflater mInflater;
	ProgressBar actvitySpinner;
	WebView webView;
	TwitterListArray current_lists;
	/**
	 * Shared API singleton; several paths switch its active account (the follow chooser,
	 * setUserName, detectMyAccounts and the list membership loops), and later calls run against
	 * whichever account was set last.
	 */
	private TwitterApiPlus cachedAPI;
	List<TwitterList> current_twitter_list;
    /**
     * Account id of the profile being shown; setUserName reads it from IPC, and only a value above
     * zero switches the active account.
     */
    int user_account_id;
	UserColumnsAdapter userColumnsAdapter;
	ScaleAnimation showAnimation;
	Uri myUri;
	/**
	 * These ids continue the MENU_BASE numbering (260, 261, 262), so they must not collide with
	 * the static ids above.
	 */
	private final int REFRESH_MENU_ID = MENU_BASE+60;
	private final int LISTS_MENU_ID = MENU_BASE+61;
	private final int ADD_TO_LIST_MENU_ID = MENU_BASE+62;
	MyEditText textMessage;
	private View commentsBox;
	/**
	 * Guard shared by blockuser and the list-membership save; a second block request is ignored
	 * while this is true.
	 */
	boolean isUpdating = false;
	/**
	 * Membership of the shown user per list URI; showLoadMembershipsDialog fills it and
	 * ListMemberDialog reads it both to preset each checkbox and to detect changes when saving.
	 */
	HashMap<String,Boolean> users_list_memberships = new HashMap<String,Boolean>();
	private Button plixiComments;
	
	/**
	 * Refreshed from the API in showTweets; onPrepareOptionsMenu uses it to offer either mute or
	 * unmute.
	 */
	boolean isMuted = false;
	User user;
	/**
	 * A single worker thread, so every runnable queued here runs one at a time in submission
	 * order; initUserView relies on this to sequence its follow-up loads after the main profile
	 * load.
	 */
	private Executor executor = Executors.newSingleThreadExecutor();
	
	/**
	 * Direct image URL resolved by handlePlixiLink from the photo link.
	 */
	String finalImage = null;
	/**
	 * Whether the map activity's view is currently attached to the map holder; the map button
	 * toggles on it.
	 */
	private boolean isShowingMap = false;

	private StyleSpan appHighlightStyle = new StyleSpan(Typeface.BOLD);
	private RuntimeCache cache = RuntimeCache.getInstance();

	/**
	 * The tweet shown in the header, resolved in initUserView and read by the link, map and avatar
	 * code.
	 */
	Tweet currentTweet = null;
	protected ViewHolder holder;
	/**
	 * Both are fetched lazily and cached: details by getPhotoDetails or handlePlixiLink, profile
	 * by ensurePlixiLogin, and all photo tasks reuse them.
	 */
	PlixiService.PlixiDetails details = null;
	PlixiService.PlixiProfile profile = null;
	protected String caption = null;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.live_preview);
		BugSenseHandler.setup(this, "YOUR_BUGSENSE_API_KEY");
		// Scales vertically from 0 to full height over 300 ms; fillUserRelationship plays it when
		// the bottom controls appear for another user's profile.
		showAnimation = new ScaleAnimation(1f, 1f, 0f, 1f);
		showAnimation.setDuration(300);
		cachedAPI = TwitterApiPlus.getInstance();
		mInflater = getLayoutInflater();
		title_text = (TextView) findViewById(R.id.title_text);
		disableShake = true;

		layoutInflater = LayoutInflater.from(this);
		getListView().setDivider(getResources().getDrawable(R.drawable.listview_divider_gradient_inverted));
		getListView().setDividerHeight(1);
		
		// The header sits at list position 0, so click positions are offset by getHeaderViewsCount
		// (or by 1) before being used as adapter indexes.
		View headerView = layoutInflater.inflate(R.layout.partial_live_preview_header,null);
		getListView().addHeaderView(headerView);
		initView();
		initColorTheming();
		// setUserName must run before the caption is built, because it fills current_username from
		// the intent or IPC value.
		setUserName();
		caption = "@"+current_username+"'s profile";
		setTitle(caption);
		isMe = false;

		assignDockLayouts(-1);
		showSpinner(true);

		initLivePreview();
		// Routes a list click by the adapter currently installed: profile columns map to actions,
		// users open a user dialog, lists open the list timeline, favorites open the tweet dialog,
		// and anything else goes through setCurrentStatus.
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
				Log.d(TAG, "onItemClick");

				if (getListAdapter() instanceof UserColumnsAdapter ){

					// With one header row, list position 1 becomes action 0 (retweets), position 2
					// becomes action 1 (tweets), and so on.
					handleButtonAction(position-1); // adjust accordingly for header view
				}else
					if ( (getListAdapter() instanceof FollowersAdapter) || (getListAdapter() instanceof FriendsAdapter) ) {
						try {
							String username = ((User)getListAdapter().getItem(position - getListView().getHeaderViewsCount())).screenName;
							new TweetUserDialog(LivePreview.this,username).show();
						}catch (Exception e){
							e.printStackTrace();
						}
					}
					else
						if (getListAdapter() instanceof TwitterListAdapter){
							TwitterListAdapter twitterListAdapter = (TwitterListAdapter) getListAdapter();
							// Skips clicks while the list adapter is empty or on the header
							// itself, where the adjusted index would be negative.
							if ((twitterListAdapter.getCount() > 0) && (position-getListView().getHeaderViewsCount()>=0)){
								Log.i(TAG,"TwitterListAdapter handling");
								Intent i = new Intent(LivePreview.this,
										GalvibexClient.class);
								// The static open_list is set before the activity starts so the
								// list timeline can pick it up; the same URI also travels as the
								// intent data.
								ListTimeline.open_list = ((TwitterList) twitterListAdapter.getItem(position-getListView().getHeaderViewsCount())).getUri();
								i.putExtra("TabName","TAB_LISTMANAGER");	
								i.setData(Uri.parse(((TwitterList) twitterListAdapter.getItem(position-getListView().getHeaderViewsCount())).getUri()));
								startActivity(i);
							}
						}else
							if (getListAdapter() instanceof FavoritesAdapter){
								try{
									currentStatus = (Tweet) getListAdapter().getItem(position-getListView().getHeaderViewsCount());
									myShowDialog(DIALOG_TWEET);
									return;
								}catch (Exception e){
									e.printStackTrace();
								}
							}else
								if (setCurrentStatus(id)) 
									myShowDialog(DIALOG_TWEET);
			}
		});
		
		// The vote buttons are wired once here; they start their tasks only when clicked, so photo
		// details are fetched on demand.
		setupVoteButtons();
		// Installs an empty tweet adapter with load-more support so the list exists before
		// initUserView fills it.
		updateTweets();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Items are re-added to group 0 on every prepare, so the group is removed first to stop
		// duplicates building up each time the menu opens.
		menu.removeGroup(0);
		if (user!=null) {

			if (isMe) {
				menu.add(0, UPDATE_PROFILE_IMAGE_MENU_ID, 1, getText(R.string.menu_profile_image)).setIcon(R.drawable.icon_profile_photo);
				menu.add(0, UPDATE_PROFILE_LOCATION_GPS, 2, getText(R.string.menu_profile_gpsupdate)).setIcon(R.drawable.icon_geo);
				menu.add(0, UPDATE_PROFILE_LOCATION_MANUAL, 3, getText(R.string.menu_profile_editlocation)).setIcon(R.drawable.icon_profile_location);
				menu.add(0, UPDATE_PROFILE_BIO, 3, getText(R.string.menu_profile_editbio)).setIcon(R.drawable.icon_profile_bio);
				menu.add(0, UPDATE_PROFILE_URL, 3, getText(R.string.menu_profile_editwebiste)).setIcon(R.drawable.icon_profile_website);
			} else {
				menu.add(0, SEND_TWEET_MENU_ID, 1, getText(R.string.general_sent_tweet)).setIcon(R.drawable.icon_tweet_new);
				menu.add(0, SEND_DIRECT_MESSAGE_MENU_ID, 2, getText(R.string.menu_profile_send_direct)).setIcon(R.drawable.icon_direct_new);
				menu.add(0, ADD_USER_TO_UBERBAR, 5, R.string.add_to_uberbar).setIcon(android.R.drawable.ic_menu_add);
				// Bit 1 of isFollowing marks that you follow the user: values 1 and 3 show
				// unfollow, while 0 and 2 show follow.
				if ((isFollowing & 1) == 0) // is not following
					menu.add(0, FOLLOW_USER_MENU_ID, 3, getText(R.string.menu_profile_follow)).setIcon(R.drawable.icon_follow_user);
				else
					menu.add(0, UNFOLLOW_USER_MENU_ID, 3, getText(R.string.menu_profile_unfollow)).setIcon(R.drawable.icon_unfollow_user);
				if (isBlocked)
					menu.add(0, UNBLOCK_USER_MENU_ID, 4, getText(R.string.menu_profile_unblock)).setIcon(R.drawable.icon_unblock_user);
				else
					menu.add(0, BLOCK_USER_MENU_ID, 4, getText(R.string.menu_profile_block)).setIcon(R.drawable.icon_block_user);
			}

			// The add-to-lists item appears only when the active account reports isTwitter.
			if (cachedAPI.getTwitterApi().getAcount().isTwitter()) 
				menu.add(0, ADD_TO_LIST_MENU_ID, 20, getText(R.string.menu_profile_add_to_lists)).setIcon(R.drawable.icon_list_add);
			
			// Mute and unmute use order 0, so they appear before the other items.
			if (!isMuted)
				menu.add(0, MUTE_USER, 0, getText(R.string.menu_mute_user)).setIcon(R.drawable.gridmenu_manage_mute);
			else
				menu.add(0, UNMUTE_USER, 0, getText(R.string.mute_unmute_menu)).setIcon(R.drawable.gridmenu_manage_mute);
		}
		return true;
	}

	@Override
	public void myShowDialog(int id) {
		try {
			// Exceptions from showDialog are logged instead of propagating, so a failing dialog
			// does not stop the caller.
			showDialog(id);
		} catch (Exception e) {
			Log.i(TAG, "Show dialog failed " + id);
			e.printStackTrace();
		}
	}

	@Override
	public void showTweets(boolean jump_to_timeline) {
		Log.d(TAG, "showTweets");
		// Reads the mute state for the menu; the avatar is refreshed here only for your own
		// profile with a loaded tweet.
		isMuted = cachedAPI.isMutedU(current_username);
		if (isMe && currentTweet != null)
				setUserImage(currentTweet);
		
		FlurryLogging.trackPageView("/profile");
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Log.i(TAG, "TwidroydProfile.onCreateDialog: " + id);
		Dialog myDialog = null;
		switch (id) {
		case DIALOG_ERROR:
			myDialog = new AlertDialog.Builder(this)
			.setIcon(R.drawable.appicon_ut)
			.setMessage(popupMessage)
			.setTitle(getText(R.string.dialogtitle))
			.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Retry reruns the whole profile load in initUserView; cancel closes the
					// activity.
					initUserView();
				}
			}
			)
			.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.create();
			break;
		case DIALOG_FOLLOW_PROFILES:
			AccountDialog accountDialog_follow = new AccountDialog(this) {

				@Override
				public void onSelectListener(int account_id) {
					// Maps the chosen account id to its position in the account list, makes it
					// active, and follows the shown user from that account.
					TwitterAccount acc = cachedAPI.getAccounts().get(cachedAPI.getAccountOrderIdFromAccountId(account_id));
					cachedAPI.getTwitterApi().setAccount(acc);
					follow(user.screenName,false);
					dismiss();
				}
			};
			myDialog = accountDialog_follow ;
			break;
			
		case DIALOG_MY_PROFILES:
		case DIALOG_SHOW_LISTS:
			AccountDialog accountDialog_show = new AccountDialog(this) {

				@Override
				public void onSelectListener(int account_id) {
					TwitterAccount acc = cachedAPI.getAccounts().get(cachedAPI.getAccountOrderIdFromAccountId(account_id));
					// Switches the whole screen to the chosen account: username, account id, title
					// and API account all change before showTweets runs.
					current_username = acc.getUsername();
					user_account_id=account_id;
					title_text.setText(getText(R.string.activity_title_profile)+" "+current_username);
					cachedAPI.getTwitterApi().setAccount(acc);
					showTweets(true);
					dismiss();
				}
			};
			myDialog = accountDialog_show ;
			break;
		case DIALOG_LOCATION_UPDATE:

			LayoutInflater factory = LayoutInflater.from(this);
			final View locationEntryView = factory.inflate(R.layout.simple_text_entry, null);
			EditText editLoc = ((EditText)locationEntryView.findViewById(R.id.text_edit));
			    // user must already be loaded, since this reads its location to prefill the
			    // editor.
			    editLoc.setText(user.location);
				myDialog = new AlertDialog.Builder(this).setIcon(R.drawable.appicon_ut)
				.setTitle(R.string.dialogtitle_location).setView(locationEntryView)
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						EditText e = ((EditText)locationEntryView.findViewById(R.id.text_edit));
						updateManualLocation(e.getText().toString());

					}
				})
				.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
			break;
		case DIALOG_BIO_UPDATE:
			LayoutInflater factory_bio = LayoutInflater.from(this);
			final View bioEntryView = factory_bio.inflate(R.layout.simple_text_entry, null);
			EditText edit_bio = ((EditText)bioEntryView.findViewById(R.id.text_edit));
			edit_bio.setText(user.description);
				myDialog = new AlertDialog.Builder(this).setIcon(R.drawable.appicon_ut)
				.setTitle(R.string.dialogtitle_bio)
				.setView(bioEntryView)
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						EditText edit = ((EditText)bioEntryView.findViewById(R.id.text_edit));
						updateBio(edit.getText().toString());
					}
				})
				.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
			break;

		case DIALOG_URL_UPDATE:

			LayoutInflater factory_url = LayoutInflater.from(this);
			final View urlEntryView = factory_url.inflate(R.layout.simple_text_entry, null);
			EditText edit_URL = ((EditText)urlEntryView.findViewById(R.id.text_edit));
			// A null website yields an empty field instead of the text of null.
			edit_URL.setText(user.website != null ? user.website.toString() : "");
			myDialog = new AlertDialog.Builder(this).setIcon(R.drawable.appicon_ut)
			.setTitle(R.string.dialogtitle_url)
			.setView(urlEntryView)
			.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					EditText edit = ((EditText)urlEntryView.findViewById(R.id.text_edit));
					updateUrl(edit.getText().toString());
				}
			})
			.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).create();
			break;

		case DIALOG_CONNECTION_TIMEDOUT:
			myDialog = new AlertDialog.Builder(this)
		     .setIcon(R.drawable.appicon_ut)
			 .setTitle(R.string.plixi_dialog_title_error)
			 .setMessage(R.string.plixi_connection_timeout)
			 .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
			     public void onClick(DialogInterface dialog, int whichButton) {
			    	 // Returns to the profile list before closing the timeout dialog.
			    	 showList(false);
			    	 dialog.dismiss();
			     }
		     })
		     .create();
			break;
		case DIALOG_LISTMEMBER:
			myDialog = new ListMemberDialog(this);
			break;
		default:
			// Ids not handled here fall back to the parent activity's dialogs.
			Dialog classDialog = super.onCreateDialog(id);
			myDialog = (classDialog != null ? classDialog : null);
			break;
		}
		return myDialog;
	}
	
	/**
	 * Updates list of tweets on the UI. Must be called in this activity on the UI thread.
	 */
	@Override
	public void updateTweets() {
		// Clears the shared tweet list first, then replaces the adapter, so the old adapter's rows
		// are dropped.
		tweetlists.clear();
		
		listadapter = new TweetAdapter(tweetlists, LivePreview.this, application, true);

		listadapter.setLoadMoreAdapter(new TweetAdapter.LoadMoreAdapter(listadapter) {
			@Override
			public List loadmore() {
				// Pages 40 at a time: with tweets loaded it asks for those before the id of the
				// last one, otherwise for the newest 40 (id 0L).
				return tweetlists.size()>0?cachedAPI.getTwitterApi().getUserTimelineBeforeProfile(current_username, 40, ((Tweet) tweetlists.get(tweetlists.size()-1)).id):
											cachedAPI.getTwitterApi().getUserTimelineforProfile(current_username, 40, 0L);
			}
		});
		// Enables the load-more row before the adapter is attached.
		setLoadMore(true);
		setListAdapter(listadapter);
		
		showTweets(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handles every menu id built in onPrepareOptionsMenu plus the refresh and list ids;
		// anything unmatched goes to the parent.
		Intent user_intent;
		switch (item.getItemId()) {
		case ADD_USER_TO_UBERBAR:	
			user.tweet = null;
			user_intent = new Intent()
							.putExtra(UserTimeline.EXTRA_USER,user)
							.setAction("ubersocial.broadcast.uberbar.adduser");
	        // Sends the parcelled user as a broadcast with the add-user action; no reply is
	        // awaited.
	        sendBroadcast(user_intent);
		break;		
		case MUTE_USER:
			showUserToMute("@"+current_username);
		break;
		case UNMUTE_USER:
			showUnMuteDialog("@"+current_username);
		break;
		case SEND_TWEET_MENU_ID:
			setReply();
		break;
		case SEND_DIRECT_MESSAGE_MENU_ID:
			sendDirect();
			return true;
		case BLOCK_USER_MENU_ID:
			blockuser(user.screenName);
			return true;
		case UNBLOCK_USER_MENU_ID:
			unblockuser(user.screenName);
			return true;
		case FOLLOW_USER_MENU_ID:
			// With more than one account a chooser decides which account follows; with one account
			// the follow goes straight through.
			if (cachedAPI.getAccounts().size()> 1)
				myShowDialog(DIALOG_FOLLOW_PROFILES);
			else
				follow(user.screenName,false);
			return true;
		case UNFOLLOW_USER_MENU_ID: 
			unfollow(user.screenName,
					TwitterApiPlus.getInstance().getAccount());
			return true;
		case UPDATE_PROFILE_IMAGE_MENU_ID:
			startgallerypicker();
			return true;
		case UPDATE_PROFILE_LOCATION_MANUAL:
			myShowDialog(DIALOG_LOCATION_UPDATE);
			return true;
		case UPDATE_PROFILE_BIO:
			myShowDialog(DIALOG_BIO_UPDATE);
			return true;
		case UPDATE_PROFILE_URL:
			myShowDialog(DIALOG_URL_UPDATE);
			return true;
		case UPDATE_PROFILE_LOCATION_GPS:
			// The spinner is shown before the location lookup, which can end in a toast when no
			// location is known.
			showSpinner(true);
			updateLocationProfileGPS();
			return true;
			
		case MY_PROFILES:
			myShowDialog(DIALOG_MY_PROFILES);
			return true;
		case REFRESH_MENU_ID:
			updateTweets();
			return true;
			
		case LISTS_MENU_ID:
			showLoadingDialog(getText(R.string.info_loading).toString());
			 // Loads the user's lists off the UI thread, then shows the list dialog or a no-lists
			 // toast through mHandler.
			 new Thread(new Runnable() {
	            	public void run() {
	            		try {
	            			current_twitter_list = cachedAPI.getTwitterApi().getUserLists(current_username);
	        				mHandler.post(new Runnable() {
	            				public void run() {
	            						hideLoadingDialog();
	            						if (current_twitter_list.size()>0) 
		        		        			myShowDialog(DIALOG_SHOW_LISTS );
	            						else
	            							Toast.makeText(LivePreview.this, getText(R.string.info_user_has_no_lists), Toast.LENGTH_LONG).show(); 
	            				};
	            			});
	            		}catch (TwitterException e) {
	        				// Twitter errors are handed to the shared handler, and the loading
	        				// dialog is not hidden on this path.
	        				handleTwitterException_is_recoverable(e,1);
	        			}
	            	};
	            }).start();
			return true;
		case ADD_TO_LIST_MENU_ID:
			showLoadMembershipsDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Empties the RuntimeCache singleton, which also holds users cached by initUserView.
		cache.clear();
	}
	
	@Override 
	public void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
		// Runs on every start, so the profile, tweet and relationships are reloaded each time the
		// activity returns to the foreground.
		showTweets(true);
		initUserView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		try {
			// Request code 8 matches the one used in startgallerypicker; the picked content URI
			// string is used as the file name for the upload.
			if ((requestCode == 8) && (resultCode == RESULT_OK) && (intent != null) && (intent.getData() != null)) {
				String filename = intent.getData().toString();

				if (filename != null && filename.length() > 0) {

					Log.i(TAG, "Got Filename + " + filename);
					updateProfileImage(TwitterApiPlus.getInstance().getAccount(), filename, user);

				} else {

					popupMessage = getText(R.string.alert_profileimageupload_failed).toString();
					myShowDialog(DIALOG_ERROR);
				}
			}
		} catch (Exception e) {
			Log.i(TAG, "uploading photo extension " + e);
			e.printStackTrace();
		}
	}

	private void setUserName() {
		Intent intent = getIntent();
		
		//deep link go here
		if (intent.getData()!=null) {
			current_username = intent.getData().getPath();
			current_username = current_username.substring(1).replace("@", "");
			if (current_username.contains("//")) {
				current_username = Uri.parse(current_username).getPath();
				current_username=current_username.substring(1);
				
			}
		} else {
			// Without intent data the username must come from the shared IPC value; a missing one
			// closes the activity.
			current_username = getIPCUsername();
	
			if (current_username == null) {
				Log.i(TAG, "profile called, but no username given");
				finish();
				return;
			}
			// Keeps only the text after the last slash: a/b/name gives name, and a value without a
			// slash is kept whole because lastIndexOf returns -1.
			current_username = current_username.substring(current_username.lastIndexOf("/") + 1);
	
			user_account_id = getIPCAccountId();
			if (user_account_id > 0)
				cachedAPI.getTwitterApi().setAccount(cachedAPI.getAccounts().get(cachedAPI.getAccountOrderIdFromAccountId(user_account_id)));
		}	
		
		current_username = current_username.trim();
		// The shared IPC username is cleared after use so a later profile launch does not reuse
		// it.
		setIPCUsername(null);
		
	}
	/**
	 * Posts to the UI thread so a background worker can push the freshly fetched tweetlists into
	 * the current adapter and hide the spinner.
	 */
	private void setListAdapter(){
		mHandler.post(new Runnable() {
			public void run() {
				showSpinner(false);
				listadapter.setTweets(tweetlists);
			};
		});
	}

	/**
	 * With no tweet it only shows the not-found text; otherwise all view work is posted to the UI
	 * thread.
	 */
	private void fillInfoFromTweet(){
		if (currentTweet==null) {
			Log.d(TAG,"tweet = null, aborting");
			((TextView)findViewById(R.id.text)).setText(R.string.lp_user_profile_not_found);
			return;
		}
		mHandler.post(new Runnable() {
			private boolean displayScreenNames;

			public void run() {
				
				if (currentTweet != null) {
					ImageView dot = (ImageView) findViewById(R.id.dot);
					TextView text = ((TextView) findViewById(R.id.text));
					text.setTextSize(application.getPrefs().getLivePreviewFontSize());
					// Typeface.ITALIC is 2 and Typeface.BOLD is 1, so both preferences set give 3,
					// the bold italic style, and neither gives 0, normal.
					final int fontStyle = (application.getPrefs().isItalicStyleSelectedForLivePreview()?Typeface.ITALIC:0)+(application.getPrefs().isBoldStyleSelectedForLivePreview()?Typeface.BOLD:0);
					text.setTypeface(null, fontStyle);

					TextView date = ((TextView) findViewById(R.id.date));
					TextView source = ((TextView) findViewById(R.id.source));
					LinearLayout maplayout = ((LinearLayout) findViewById(R.id.map));

					source.setTextColor(smallTextColor);
					source.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.smallfontSize);
					date.setTextColor(smallTextColor);
					date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.smallfontSize);

					text.setTextColor(tweetplaintextColor);
					text.setTextSize(application.getPrefs().getLivePreviewFontSize());
					text.setLinkTextColor(linkColor);
					final FrameLayout mapholder = (FrameLayout) findViewById(R.id.mapholder);
					final Button btn = (Button) findViewById(R.id.retrivemap_btn);
					btn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								if (isShowingMap) {
									mapholder.setVisibility(View.GONE);
									mapholder.removeAllViews();
									isShowingMap = false;
									btn.setText(R.string.lp_caption_show_map);
								} else {
									mapholder.setVisibility(View.VISIBLE);
									// The map is hosted through the parent's LocalActivityManager
									// under the id "MAP", so this works only when the activity is
									// embedded in a tab host. Any failure lands in the empty
									// catch, and the button text and isShowingMap stay as they
									// were.
									TabActivity parent = (TabActivity) getParent();
									final View map_view = parent.getLocalActivityManager().startActivity("MAP",new Intent(LivePreview.this,LocationActivity.class)
									.putExtra("latitude", currentTweet.latitude)
									.putExtra("longitude", currentTweet.longitude).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
									// A view can have only one parent, so a map view already
									// attached elsewhere is detached before it goes into the
									// holder.
									if (map_view.getParent()!=null)
										((FrameLayout)map_view.getParent()).removeView(map_view);
									mapholder.addView(map_view);
									btn.setText(R.string.lp_caption_hide_map);
									isShowingMap = true;
								}
							} catch (Exception e) {
							}
						}
					});
					
					

					// A longitude of exactly 0.0 is taken as no location, so the map section is
					// hidden.
					if (currentTweet.longitude!=0.0) {
						maplayout.setVisibility(View.VISIBLE);
					}
					else
						maplayout.setVisibility(View.GONE);
					final String label_from = getString(R.string._from_);
					final String label_in_reply_to = getString(R.string.tweet_label_in_reply_to);
					displayScreenNames = UberSocialActivity.application.getPrefs().isEnableRealNames();

					text.setText(currentTweet.getText());
					
					text.setClickable(true);
					text.setLinksClickable(true);
					
					// Mentions and hashtags become links with the app's own profile and search URI
					// prefixes; plain web URLs get a click listener instead.
					MyLinkify.addLinks(text,TwitterApiPlus.USER_MATCHER, "twitter://com.galvibex.ubersocialprofile/");
					MyLinkify.addLinks(text, HashtagHelper.HASHTAG_MATCHER, "twitter://com.galvibex.twittersearch/");
					MyLinkify.addLinks(text, MyLinkify.WEB_URL_PATTERN, "",new MyURLSpan.OnClickListener() {
						
						@Override
						public void onLinkClicked(View widget, String url) {
							// Picture URLs open the image preview inside the screen, and other
							// URLs load into the embedded web view.
							if (!ImagePreviewHelper.isPicture(url)) {
								Log.i(TAG,"Link clicked");
								loadWebUrl(url);
							} else  {
								Log.i(TAG,"Image - Link clicked");
								handleImageLinks();
							}
							
						}
					});

					// Shows a bullet and then either the in-reply-to label with the reply user or
					// the from label with the source; a reply user stored as the text null counts
					// as no reply.
					source.setText("\u2022"
							+ (currentTweet.reply_user!=null && !currentTweet.reply_user.equals("null") ? label_in_reply_to + currentTweet.reply_user : label_from
									+ currentTweet.source));
					date.setText(TwitterApiPlus.getCreatedAsDistance(currentTweet.createdAt));
					if (currentTweet.user_avatar!=null)
						setUserImage(currentTweet);
				}
			}
		});
	}
	
	/**
	 * Runs on the calling worker thread and makes blocking API calls for friendship and block
	 * state; only the view updates are posted to the UI thread.
	 */
	private void fillUserRelationship(){
			Log.d(TAG, "compute friendship");
			detectMyAccounts();
			if (!isMe){
				Log.d(TAG, "is following?");
				isFollowing = TwitterApiPlus.getInstance().getTwitterApi().isFriendship(cachedAPI.getAccount().getUsername(), user.getScreenName()) ? 1 : 0;
				Log.d(TAG, "is blocked?");
				isBlocked = TwitterApiPlus.getInstance().getTwitterApi().isBlocked(user.getScreenName());
				
				// isDM is set only for another user's profile, when autocomplete is enabled and
				// the active account does not follow this user id.
				if (application.getPrefs().isEnableAutocomplete() && !TwitterApiPlus.getInstance().isFollowing(user.getId()))
					isDM = true;
				else
					isDM=false;
			}
			
			// True for values 1 and 3, the cases where you follow the user, which decides whether
			// the button offers follow or unfollow.
			final boolean isFollowing_both = (isFollowing==3 || isFollowing ==1)?true:false;
			
			// Now updates buttons
			mHandler.post(new Runnable() {

				public void run() {

					showSpinner(false);
					Log.d(TAG, "Setup user Info");
					
					final TextView followText = ((TextView) findViewById(R.id.followstatus));
					if (isMe) {
						followText.setVisibility(View.GONE);
						bottom_controls.setVisibility(View.GONE);
						
					} else {
						followText.setVisibility(View.VISIBLE);
						bottom_controls.setVisibility(View.VISIBLE);
						bottom_controls.setAnimation(showAnimation);
						bottom_controls.startAnimation(showAnimation);
						showAnimation.start();
						
						// 1 means you follow them, 2 that they follow you, 3 that you follow each
						// other, and any other value shows the strangers text.
						switch (isFollowing) {
							case 1:
								setTextOrHide(followText, null,
										String.format(getText(R.string.profile_you_follow).toString(), current_username));
							break;
							case 2:
								setTextOrHide(followText, null,
										String.format(getText(R.string.profile_user_is_following_you).toString(), current_username));
							break;
							case 3:
								setTextOrHide(followText, null,
										getText(R.string.profile_following_each_other).toString());
							break;
							default:
								setTextOrHide(followText, null,
										getText(R.string.profile_strangers).toString());
						}
					}

					Log.d(TAG, "Setup follow btns");
					final Button followButton = ((Button) findViewById(R.id.followbtn));
					followButton.setTextColor(buttonTextColor);
					final Button blockButton = ((Button) findViewById(R.id.blockbtn));
					followButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default));
					blockButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default));
					blockButton.setTextColor(buttonTextColor);
					// The button's starting action comes from the state just computed; later
					// clicks rewire it in btnToggleFollow and btnToggleUnfollow.
					if (!isFollowing_both) {
						btnToggleFollow(followButton);
					}else {
						btnToggleUnfollow(followButton);
					}
					
					if (!isBlocked) {
						btnToggleBlock(blockButton);
					} else {
						btnToggleUnblock(blockButton);
					}
				}
			});
		
	}
	
	/**
	 * Must run on the UI thread after user is set; initUserView posts it only when both the user
	 * and the tweet were found.
	 */
	private void setupUserInfo() {
		Log.d(TAG, "Filling basic user info");
		
		setTextOrHide((TextView) findViewById(R.id.realname),null, user.name);
		((TextView) findViewById(R.id.realname)).setTextColor(usernameColor);
		setTextOrHide((TextView) findViewById(R.id.username),null, "@"+user.screenName);
		((TextView) findViewById(R.id.username)).setTextColor(usernameColor);
		userInfo.setVisibility(View.VISIBLE);
		setTextOrHide((TextView) findViewById(R.id.profile_bio), getString(R.string.lp_caption_bio),user.description);
		setTextOrHide((TextView) findViewById(R.id.profile_location), getString(R.string.lp_caption_location),user.location);
		setTextOrHide((TextView) findViewById(R.id.profile_since), getString(R.string.lp_caption_since),user.getDisplayZone());
		setTextOrHide((TextView) findViewById(R.id.profile_timezone), getString(R.string.lp_caption_timezone),user.timezone);
		setTextOrHide((TextView) findViewById(R.id.profile_language), getString(R.string.lp_caption_language),"");
		
		// The web row appears only for a website whose text is longer than 5 characters; otherwise
		// it is hidden.
		if (user.getWebsite()!=null && 	user.getWebsite().toString().length() > 5) {
			setTextOrHide((TextView) findViewById(R.id.profile_web), getString(R.string.lp_caption_web),user.getWebsite().toString());
			findViewById(R.id.profile_web).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Intent webIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(user.getWebsite().toString()));
					webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					webIntent.putExtra(Browser.EXTRA_APPLICATION_ID,getPackageName());
					startActivity(webIntent);
				}
			});
		} else {
			findViewById(R.id.profile_web).setVisibility(View.GONE);
		}
		profileInfo.setVisibility(View.VISIBLE);
		
		// Follower buttons
		final Button followersButton=(Button) this.findViewById(R.id.ctrl_followers);
		followersButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default));
		// Each count button shows caption : count and, when clicked, selects the list through
		// handleButtonAction using the same action numbers as the list rows.
		followersButton.setText(composeButtonText(getString(R.string.lp_caption_followers), user.followers_count));
		followersButton.setTextColor(buttonTextColor);
		followersButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handleButtonAction(2);
			}
		});
		
		final Button followingButton=(Button) this.findViewById(R.id.ctrl_following);
		followingButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default));
		followingButton.setText(composeButtonText(getString(R.string.lp_caption_following), user.friends_count));
		followingButton.setTextColor(buttonTextColor);
		followingButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handleButtonAction(3);
			}
		});
		
		final Button tweetsButton=(Button) this.findViewById(R.id.ctrl_tweets);
		tweetsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default));
		tweetsButton.setText(composeButtonText(getString(R.string.lp_caption_tweets), user.statuses_count));
		tweetsButton.setTextColor(buttonTextColor);
		tweetsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handleButtonAction(1);
			}
		});
		
		final Button favouritesButton=(Button) this.findViewById(R.id.ctrl_favourites);
		favouritesButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default));
		favouritesButton.setText(composeButtonText(getString(R.string.lp_caption_favorites), user.favorites_count));
		favouritesButton.setTextColor(buttonTextColor);
		favouritesButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handleButtonAction(4);
			}
		});
		
		final Button listsButton=(Button) this.findViewById(R.id.ctrl_lists);
		listsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default));
		// The lists count starts at 0 here and is overwritten once initUserView's list fetch finds
		// at least one list.
		listsButton.setText(composeButtonText(getString(R.string.lp_caption_lists),0));
		listsButton.setTextColor(buttonTextColor);
		listsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handleButtonAction(5);
			}
		});
		
		final Button retweetsButton=(Button) this.findViewById(R.id.ctrl_retweets);
		retweetsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default));
		retweetsButton.setTextColor(buttonTextColor);
		retweetsButton.setText(R.string.lp_caption_retweets);
		retweetsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handleButtonAction(0);
			}
		});
		
		controls.setVisibility(View.VISIBLE);	
		
		
	}
	
	/**
	 * Four rows of tweets, followers, friends and favorites; each row shows its title and the
	 * matching count of user.
	 */
	private class UserColumnsAdapter extends BaseAdapter {

        public class ViewHolder {
            public TextView text1;
            public TextView text2;
            public TextView text3;
        }

        private int[] mTitles = new int[]{
                R.string.pref_tweets,
                R.string.menu_followers,
                R.string.menu_friends,
                R.string.menu_favorites
        };

        @Override
        public int getCount() {
            return mTitles.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            // The item id is the title's string resource id, which getValue also switches on.
            return mTitles[position];
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder sv;
            if (convertView == null) {
            	convertView = layoutInflater.inflate(R.layout.list_item_profile_column,null);
                sv = new ViewHolder();
                sv.text1 = (TextView) convertView.findViewById(R.id.text1);
                sv.text2 = (TextView) convertView.findViewById(R.id.text2);
                sv.text3 = (TextView) convertView.findViewById(R.id.text3);
                convertView.setTag(sv);

                if (UberSocialActivity.application.getPrefs().isInvertBackground()){
                    sv.text1.setTextColor(Color.WHITE);
                    sv.text2.setTextColor(Color.WHITE);
                    sv.text3.setTextColor(Color.WHITE);
                }else{
                    sv.text1.setTextColor(getResources().getColor(R.color.text_color));
                    sv.text2.setTextColor(getResources().getColor(R.color.text_color));
                    sv.text3.setTextColor(getResources().getColor(R.color.text_color));
                }
            } else {
                sv = (ViewHolder) convertView.getTag();
            }

            sv.text1.setText(mTitles[position]);
            sv.text3.setText(getValue(mTitles[position]));

            return convertView;
        }

        /**
         * Maps a title resource id to the matching count of user as text; an unknown id gives
         * null.
         */
        public String getValue(final int type){
            final String s;
            switch (type){
                case R.string.pref_tweets:
                    s = user.statuses_count+"";
                    break;
                case R.string.menu_followers:
                    s = user.followers_count+"";
                    break;
                case R.string.menu_friends:
                    s = user.friends_count+"";
                    break;
                case R.string.menu_favorites:
                    s = user.favorites_count+"";
                    break;
                default:
                    s = null;
                    break;
            }
            return s;
        }
    }
	
	/**
	 * Actions are 0 retweets, 1 tweets, 2 followers, 3 friends, 4 favorites and 5 lists; any other
	 * value only retitles the screen. A zero count shows a toast and leaves the adapter unchanged.
	 */
	public void handleButtonAction(int action) {
		
		Log.i(TAG,"Select action: "+action);
		boolean show_tweets = true;
		
		switch(action) {
			case 1: // tweets
			{
				assignListDivider();	
				// updateTweets first installs an empty adapter; the queued worker then fetches 40
				// tweets and fills it through setListAdapter, or returns on failure and leaves the
				// list empty.
				updateTweets();
				executor.execute(new Runnable() {
					
					@Override
					public void run() {
						try{
							tweetlists = cachedAPI.getTwitterApi().getUserTimelineforProfile(current_username, 40, 0L);
						}catch (Exception e) {
							e.printStackTrace();
							return;
						}
						setListAdapter();
					}
				});
				
				setTitle("@"+current_username+" Tweets");
			}
			break;
			case 2: // followers
			{
				assignPlainListDivider();
				// Followers load only when the profile reports a positive follower count.
				if (user.followers_count >0) {
					setListAdapter(new FollowersAdapter(LivePreview.this,current_username) {

						@Override
						public void onUserSelected(String username) {
							
						}
					} );
					
					setTitle("@"+current_username+" followers");
				} else {
					Toast.makeText(this, getText(R.string.info_user_has_no_followers), Toast.LENGTH_LONG).show();
					show_tweets=false;
				}
			}
			break;
			case 3: // friends
			{
				assignPlainListDivider();
				if (user.friends_count >0) {
					setListAdapter(new FriendsAdapter(LivePreview.this, mHandler, application.getPrefs().getFontSize(), TwitterApiPlus.getInstance().getTwitterApi(), current_username, false) {

						@Override
						public void onUserSelected(String username) {
							
						}
					});
					
					setTitle("@"+current_username+" friends");
				} else {
					Toast.makeText(this, getText(R.string.info_user_has_no_friends), Toast.LENGTH_LONG).show();
					show_tweets=false;
				}
			}
			break;
			case 4: // favorites
			{
				assignListDivider();
				if (user.favorites_count > 0) {
					setListAdapter( new FavoritesAdapter(this, application, current_username,true) );
					setTitle("@"+current_username+" favorites");
				} else {
					Toast.makeText(this, getText(R.string.info_user_has_no_favorites), Toast.LENGTH_LONG).show();
					show_tweets=false;
				}
			}
			break;
			case 5: // lists
			{
				assignPlainListDivider();
				// Depends on current_twitter_list already fetched by initUserView or the lists
				// menu; before that the lists toast is shown.
				if ( (current_twitter_list!=null) && (current_twitter_list.size()>0) ){
					TwitterListAdapter twitterListAdapter = new TwitterListAdapter(application,current_username,true) ;
					twitterListAdapter.setOnListLoadListener(new TwitterListAdapter.OnListLoadedListener() {
						@Override
						public void listLoadFinished(TwitterListArray newArray) {
							if (userColumnsAdapter != null){
								userColumnsAdapter.notifyDataSetChanged();
							}
						}
					});
					
					setListAdapter(twitterListAdapter);
					setTitle("@"+current_username+" lists");
				} else {
					Toast.makeText(this, getText(R.string.info_user_has_no_lists), Toast.LENGTH_LONG).show();
					Toast.makeText(this, getText(R.string.info_user_has_no_lists), Toast.LENGTH_LONG).show();
					show_tweets=false;
				}
			}
			break;
			
			case 0: // retweets
			{
				assignListDivider();
				setListAdapter(new RetweetAdapter(this, application, current_username, RetweetAdapter.RETWEET_FILTER.RETWEETS_OF_USER, true) {
					
					@Override
					public void onLoadingCompleted(RetweetAdapter rt) {
						
					}
				});
				setTitle("@"+current_username+" retweets");
			}
			break;
			default:
			{
				setTitle("@"+current_username+" profile");
			}
		}
		
		// show_tweets is false only when a toast replaced the list change.
		showList(show_tweets);
	}
	
	
	/**
	 * Called from the single worker thread; view changes are posted back to the UI thread.
	 */
	private void handleImageLinks() {
		
		// The screen width is passed on so the preview image is requested and scaled for the
		// device.
		final int screenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hidePlixiControls();
			}
		});
		final ImageView pictureView = (ImageView)findViewById(R.id.lp_imgpreview);
		
		// The preview uses the first URL found in the tweet text, whichever link was clicked. The
		// pattern finds it without its scheme, which is put in front, as the other callers do.
		final Matcher m = MyLinkify.WEB_URL_PATTERN2.matcher(currentTweet.text);
		if (m.find()) {
			// getPreviewImage returns the shared EMPTY_REMOTE_IMAGE instance when it has no
			// preview, so the identity comparison below chooses between the image and the web
			// page.
			final ImagePreviewHelper.RemoteImage image = ImagePreviewHelper.getPreviewImage("http://" + m.group(), screenWidth);
			// no preview image available: load the page instead
			if (image!=ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						// The MD5 of the full image URL is the cache key, so the same image from
						// different tweets is fetched once.
						ImageCache.assignRemoteImageToIcon(SimpleMD5.MD5(image.getFullImageUrl()),image.getFullImageUrl(), pictureView,mHandler,screenWidth);
						imagePreview.setVisibility(View.VISIBLE);
						showProfile.setVisibility(View.VISIBLE);
					}
				});
				
			} else {
				// just show link in web view
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						loadWebUrl("http://" + m.group());
						
					}
				});
			}
		}
		
	}

	private void showList(boolean show){
	}

	/**
	 * Opens a new LivePreview for the given user, passing the username via setIPCUsername. The spinner is
	 * shown so that the user sees something happening.
	 * 
	 * @param username
	 *            The username to show.
	 */
	public void showProfile(String username) {
		// The username is stored as the shared IPC value before the start, because the new
		// instance reads it in setUserName and then clears it.
		showSpinner(true);
		Intent i = new Intent(this, LivePreview.class);
		setIPCUsername(username);
		startActivity(i);
	}

	public void sendDirect() {
	}

	/**
	 * Tries the best enabled provider, then overrides it with the GPS fix, falling back to the
	 * network fix when GPS reports zero accuracy. If the GPS step throws, for example on a null
	 * fix, the best provider is asked again.
	 */
	private void updateLocationProfileGPS() {

		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location currentLocation = null;
		try {
			currentLocation = lm.getLastKnownLocation(lm.getBestProvider(new Criteria(), true));
		} catch (Exception e) {
			Log.i(TAG, "can get last known location");
		}

		try {
			currentLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			// With no GPS fix currentLocation is null here, so getAccuracy throws and the catch
			// below retries the best provider.
			Log.i(TAG, "Accurancy: " + currentLocation.getAccuracy());
			if ( (currentLocation.getAccuracy()==0)  && lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
					try {
						currentLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					} catch (Exception e) {
						Log.i(TAG, "Location just doesnt work: " + e.toString());
					}
			}
			
		} catch (Exception e) {
			Log.i(TAG, "Get Location failed: " + e.toString());
			Log.i(TAG, "best provider: " + lm.getBestProvider(new Criteria(), true));
			
			try {
				currentLocation = lm.getLastKnownLocation(lm.getBestProvider(new Criteria(), true));
			} catch (Exception e1) {
				Log.i(TAG, "Location just doesnt work: " + e1.toString());
				Toast.makeText(this, getText(R.string.alert_location_service_na), Toast.LENGTH_LONG).show();
			}
		}

		// Any path that found no fix ends with a toast and no profile update.
		if (currentLocation == null) {
			Toast.makeText(this, getText(R.string.info_gps_no_signal_title), Toast.LENGTH_LONG).show();
			return;
		}

		updateLocation(new Double(currentLocation.getLatitude()), new Double(currentLocation.getLongitude()));
	}
	
	/**
	 * Loads membership of the shown user in every subscribed list on a new thread, then shows
	 * DIALOG_LISTMEMBER on the UI thread.
	 */
	public void showLoadMembershipsDialog() {
		showLoadingDialog(getText(R.string.info_dialog_loading_userlists).toString());
		users_list_memberships.clear();
		
        // want to load in background not to block the UI
        new Thread(new Runnable() {
            public void run() {
        		try {
        			current_lists = cachedAPI.getAllListSubscriptions();
					for (TwitterList current_twitterlist :current_lists) {
						// Each query runs as the list's owner, so the API's active account is left
						// set to the owner of the last list checked.
						cachedAPI.setAccountByUserName(current_twitterlist.getListowner());
						
						users_list_memberships.put(current_twitterlist.getUri(),cachedAPI.getTwitterApi().showListMember(current_twitterlist, user.id));
						
					}
					mHandler.post(new Runnable() {
	            		public void run() {
		            	  hideLoadingDialog();
		            	  myShowDialog(DIALOG_LISTMEMBER);
						}; 
					});
				} catch (TwitterException e) {
					handleTwitterException_is_recoverable(e,1);
				}
            };
        }).start();
	}
	
	/**
	 * Opens a chooser for any image; the result comes back to onActivityResult with request code
	 * 8.
	 */
	void startgallerypicker() {
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType("image/*");
		startActivityForResult(Intent.createChooser(i, null), 8);
	}

	/**
	 * The caption and the following space get the highlight colour and bold: composing Bio with
	 * hello gives Bio hello, styled over indexes 0 to 4.
	 */
	private Spannable composeSpannableText(String caption, String text) {
		Spannable spannable = new SpannableString(caption + " "	+ text);
		int l = caption.length() + 1;
		spannable.setSpan(appHighlightColor, 0, l, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(appHighlightStyle, 0, l, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}

	/**
	 * Formats caption : count and highlights just the digits: for Followers and 120 the text is
	 * Followers : 120, l2 is 3 + 9 = 12, and the span covers 12 to 15, which is 120.
	 */
	private Spannable composeButtonText(String caption, long count) {
		String countS = String.valueOf(count);
		Spannable spannable = new SpannableString(caption + " : " + count);
		int l = countS.length() + 1;
		int l2 = 3 + caption.length();
		spannable.setSpan(appHighlightColorButton, l2, l2 + countS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(appHighlightColorButton, l2, l2 + countS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}

	/**
	 * A null view is skipped; null or empty text hides the view; otherwise the text is shown
	 * plain, or with a highlighted caption when one is given.
	 */
	private void setTextOrHide(TextView v, String caption, String text) {
		if (v!=null) {
			v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, application.getPrefs().getLivePreviewFontSize());
			v.setTextColor(globalTextColor);
			v.setLinkTextColor(linkColor);
			if ((text == null) || ("".equals(text))) {
				v.setVisibility(View.GONE);
			} else {
				if (caption ==null) 
					v.setText(text);
				else
					v.setText(composeSpannableText(caption, text));
				v.setVisibility(View.VISIBLE);
			}
		}
	}

	private Tweet getLastTweet(String USERNAME) {
		return cachedAPI.getTwitterApi().getTweet(USERNAME);
	}

	/**
	 * Compares every stored account's user id with the shown user; a match sets isMe and makes
	 * that account active. It never sets isMe back to false.
	 */
	public void detectMyAccounts(){
		Log.d(TAG, "Detecting acounts");
		ArrayList<TwitterAccount> accounts = cachedAPI.getAccounts();
		for (TwitterAccount acc:accounts){
			Log.i(TAG,acc.toString()+" user_id: "+  acc.getUser_id()+ " show user_id: "+user.id);
			if (acc.getUser_id() == user.id) {
				isMe = true;
				cachedAPI.setAccountsByAccountId(acc.getAccount_id()); //needed for follow button if the user is isMe=true; not follow the first one	
			}
		}
		Log.i(TAG,">>>>Is this my account? "+isMe);
	}

	/**
	 * Looks up the fixed containers once; the profile button and comments box start hidden and are
	 * shown by the preview code later.
	 */
	private void initView(){
		imagePreview = (LinearLayout) findViewById(R.id.imgpreview);
		profileInfo = (RelativeLayout)  findViewById(R.id.profile_info);
		userInfo = (RelativeLayout)  findViewById(R.id.user_info);
		controls = (LinearLayout)  findViewById(R.id.controls);
		plixiControls = (LinearLayout) findViewById(R.id.plixi_controls);
		bottom_controls = (LinearLayout) findViewById(R.id.bottom_controls);
		
		webView = (WebView) findViewById(R.id.webview);
		showProfile = (Button) findViewById(R.id.show_profile_button);
		showProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loadProfileView();
			}
		});
		showProfile.setVisibility(View.GONE);
		
		plixiComments = (Button) findViewById(R.id.lp_comments);
		commentsBox = findViewById(R.id.comments_box);
		commentsBox.setVisibility(View.GONE);
	}

	/**
	 * Swaps the list for the web view and drives the progress bar from page progress;
	 * loadProfileView reverses this.
	 */
	private void loadWebUrl(String url) {
		showProfile.setVisibility(View.VISIBLE);
		webView.setVisibility(View.VISIBLE);
		webView.loadUrl(url);
		WebSettings webSettings = webView.getSettings();
		webSettings.setPluginsEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		webSettings.setSupportZoom(true);
		webView.setScrollbarFadingEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		
		getListView().setVisibility(View.GONE);
		actvitySpinner =  (ProgressBar) findViewById(R.id.activityspinner);
		actvitySpinner.setVisibility(View.VISIBLE);
		actvitySpinner.setProgress(0);
		actvitySpinner.setProgressDrawable(application.getUberSocialTheme().getProgressBarDrawable());
		
		webView.setWebViewClient(new WebViewClient() {
				
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
			    return false; // let the WebView load the url itself
			}
			
		});
		webView.setWebChromeClient(new WebChromeClient() {
			    @Override
			    public void onProgressChanged(WebView view, int progress) {
			    	// The bar disappears once progress reaches 100.
			    	actvitySpinner.setProgress(progress);
					if (progress == 100)
						actvitySpinner.setVisibility(View.GONE);
			    }
			});
	}
	
	/**
	 * Hides the web view and image preview and brings the profile list back.
	 */
	private void loadProfileView() {
		webView.setVisibility(View.GONE);
		imagePreview.setVisibility(View.GONE);
		showProfile.setVisibility(View.GONE);
		getListView().setVisibility(View.VISIBLE);
	}

	/**
	 * Creates mHandler if needed, wires the comment box, and queues the profile load on the
	 * single-thread executor.
	 */
	private void initUserView() {
		if (mHandler == null)
			mHandler = new Handler();

		textMessage = (MyEditText) findViewById(R.id.updateText);

		ImageButton updateButton = (ImageButton) findViewById(R.id.update);
		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both the send button and the keyboard send action post the box text through
				// PostCommentsTask.
				new PostCommentsTask().execute(textMessage.getText().toString());
			}
		});
		
		textMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
			    if (actionId == EditorInfo.IME_ACTION_SEND) {
			    	new PostCommentsTask().execute(textMessage.getText().toString());
			        handled = true;
			    }
			    return handled;
			}
		});
		// This job and the tasks it queues run on the same single worker thread, so each queued
		// task starts only after this job returns.
		executor.execute(new Runnable() {
			public void run() {
				try {
					mHandler.post(new Runnable() {
						public void run() {
							showLoadingDialog("");
						}
					});
					
					// Tweet source order: the parcelled tweet, then the status id from the runtime
					// cache and then from the API, and otherwise the user's latest tweet.
					if (getIntent().hasExtra(EXTRA_TWEET)) {
						currentTweet = getIntent().getParcelableExtra(EXTRA_TWEET);
					} else if (getIntent().hasExtra(EXTRA_STATUS_ID)) {
						long tweetId = getIntent().getLongExtra(EXTRA_STATUS_ID,0);
						currentTweet = cachedAPI.getTweet(tweetId);
						if (currentTweet == null) {
							currentTweet = cachedAPI.getTwitterApi().getTweet(tweetId);
						}
					} else {
						currentTweet = getLastTweet(current_username);
					}
					currentStatus = currentTweet;
					// User source order: the tweet's own user, the parcelled user, the runtime
					// cache, and finally the API, whose result is added to the cache.
					if (currentTweet!=null && currentTweet.user!=null) {
						user = currentTweet.user;
					} else if (getIntent().hasExtra(EXTRA_USER)) {
						user = getIntent().getParcelableExtra(EXTRA_USER);
					} else {
						user = cache.getTwitterUser(current_username);
						if (user==null){
							user = cachedAPI.getTwitterApi().show(current_username);
							cache.addUser(user);
						}
					} 
					// The header is filled only when both the user and the tweet exist; the checks
					// below turn a missing one into a TwitterException for the shared handler.
					if (user != null && currentTweet != null) {
						mHandler.post(new Runnable() {
							public void run() {
								setupUserInfo();
							}
						});

					}
					
					if (user==null) {
						throw new TwitterException("Error getting user profile",0);
					}
					
					if (currentTweet==null) {
						throw new TwitterException("No tweet loaded!",0);
					}

					fillInfoFromTweet();
					
					// plixi links get their own preview with plixi controls
					if (currentTweet.text.contains("http://plixi")){
						// The photo-service branch and the generic image-link branch are queued,
						// so they run after fillUserRelationship returns.
						executor.execute(new Runnable() {
							public void run() { 
								handlePlixiLink(currentTweet);
							}
						});
					}
					else {
						executor.execute(new Runnable() {
							public void run() {
								handleImageLinks();
							}

						});
					}
					// Runs now on this worker thread, making blocking friendship and block calls
					// before the queued loads start.
					fillUserRelationship();
					
					executor.execute(new Runnable() {
						public void run() { 
							// The lists count replaces the button's initial 0 only when the user
							// has at least one list.
							current_twitter_list = TwitterApiPlus.getInstance().getTwitterApi().getUserLists(current_username);
							mHandler.post(new Runnable() {
								
								@Override
								public void run() {
									if (current_twitter_list.size()>0) {
										Button list_button = ((Button) findViewById(R.id.ctrl_lists));
										list_button.setText(composeButtonText(getString(R.string.lp_caption_lists),current_twitter_list.size()));
										
									}
										
								}
							});
						}
					});
					
					executor.execute(new Runnable() {
						public void run() {
							try{
								// A fetch failure just returns, leaving the list as updateTweets
								// left it.
								tweetlists = cachedAPI.getTwitterApi().getUserTimelineforProfile(current_username,40,0L);
							}catch (Exception e) {
								e.printStackTrace();
								return;
							}
							setListAdapter();
						}
					});

					// Queued last, so the loading dialog is hidden only after the earlier queued
					// loads have finished.
					executor.execute(new Runnable() {
						public void run() {
							hideLoadingDialog();
						}
					});
				} catch (TwitterException e) {
					handleTwitterException_is_recoverable(e,1);
				} catch (Exception e) {
					// A rate-limit value below 2 shows the rate-limit dialog; other failures show
					// the error dialog, whose retry reruns initUserView.
					if (cachedAPI.getTwitterApi().getRateLimitStatus() < 2) {
						is_sending = false;
						mHandler.post(new Runnable() {
							public void run() {
								hideLoadingDialog();
								showSpinner(false);
								myShowDialog(DIALOG_RATELIMIT);
								
							}
						});
					} else {
						popupMessage = getText(R.string.alert_connection_failed_sentence).toString();
						if (mHandler!=null)
							mHandler.post(new Runnable() {
								public void run() {
									hideLoadingDialog();
									myShowDialog(DIALOG_ERROR);
									showSpinner(false);
								}
							});
						isUpdating = false;
						e.printStackTrace();
					}
				}
			}
		});

	}
	
	/**
	 * Uses the cached avatar file when it exists and is non-empty, refreshing it in the background
	 * when old; otherwise it asks ImageCache, which may download it, and clears the icon when that
	 * returns false.
	 */
	private void setUserImage(final Tweet tweet){
		
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				ImageView icon = (ImageView) findViewById(R.id.icon);
				File f = new File(UberSocialPreferences.imageCachePath + tweet.getAvatarHash());
				
				if (f.exists() && f.length() > 0) {
					try {
						icon.setImageURI(Uri.parse(UberSocialPreferences.imageCachePath + f.getName()));
						icon.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								// The first occurrence of each of the markers _normal and
								// _reasonably_small is removed and -48- becomes -96- before the
								// avatar URL opens in the browser.
								Intent webIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(user.getProfileImageUrl().toString().replaceFirst("_normal", "")
										.replaceFirst("_reasonably_small","").replaceFirst("-48-","-96-")));
								webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								webIntent.putExtra(Browser.EXTRA_APPLICATION_ID,getPackageName());
								startActivity(webIntent);
							}
						});
						if (f.lastModified() < System.currentTimeMillis() - 3400 * 3000)// older than 10200 seconds (2h 50min redownload)
							ImageCache.getImage(null, icon, UberSocialPreferences.imageCachePath + tweet.getAvatarHash(),tweet.user_avatar,mHandler,72,false);
					
					} catch (Exception ex) {
						ex.printStackTrace();
					}

				} else { // try cache/network
					if (!ImageCache.getImage(null, icon, UberSocialPreferences.imageCachePath + tweet.getAvatarHash(),tweet.user_avatar,mHandler,72,false))
						icon.setImageDrawable(null);
				}
			}
		});
		
	}

	/**
	 * Both backgrounds follow the app theme; only an ApkTheme also supplies its own vote button
	 * images.
	 */
	private void initColorTheming() {
		findViewById(R.id.profile_holder).setBackgroundColor(application.getUberSocialTheme().getBackgroundColor());
		findViewById(R.id.list_holder).setBackgroundColor(application.getUberSocialTheme().getBackgroundColor());
		if (theme instanceof ApkTheme) {
			ApkTheme apkTheme = (ApkTheme) theme;
			ImageButton voteup = (ImageButton) findViewById(R.id.lp_voteup);
			voteup.setImageDrawable(apkTheme.getThumbsUpBtnDrawable());
			ImageButton votedown = (ImageButton) findViewById(R.id.lp_votedown);
			votedown.setImageDrawable(apkTheme.getThumbsDownBtnDrawable());
		}
	}

	private void hidePlixiControls() {
		plixiControls.setVisibility(View.GONE);
	}

	
	/**
	 * Each click performs the action and then rewires the same button to the opposite action, so
	 * the button state is kept locally and not reread from the server.
	 */
	protected void btnToggleUnblock(final Button blockButton) {
		blockButton.setText(R.string.lp_unblock);
		blockButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				unblockuser(user.screenName);
				btnToggleBlock(blockButton);
			}
		});
	}

	protected void btnToggleBlock(final Button blockButton) {
		blockButton.setText(R.string.lp_caption_block);
		blockButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				blockuser(user.screenName);
				btnToggleUnblock(blockButton);
			}
		});
	}

	/**
	 * Same toggling pattern as the block button, using the current active account for unfollow.
	 */
	private void btnToggleFollow(final Button followButton){
		followButton.setText(R.string.lp_caption_follow);
		followButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				follow(user.screenName,false);
				btnToggleUnfollow(followButton);
			}
		});
		
	}
	
	private void btnToggleUnfollow(final Button followButton){
		followButton.setText(R.string.lp_caption_unfollow);
		followButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				unfollow(user.screenName,
						TwitterApiPlus.getInstance().getAccount());
				btnToggleFollow(followButton);
			}
		});
	}
	public void showTweetBox(boolean show) {
	}
	
	@Override
	public void toggleTweetbox() {
		// Opens the reply composer and closes the profile.
		setReply();
		finish();
	}

	@Override
	public void populateTitleBarDescription() {
		setTitle(R.string.activity_title_livepreview);
		setColumnTitle("@" + current_username);
	}

	@Override 
	protected void showLoadingDialog(String message) {
		
	}

	@Override
	public void hideLoadingDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
			};
		});
		
	}
	
	@Override
	public void onNewThemeLoadedDuringRuntime() {
	}

	/**
	 * Blocks on a new thread, removes the user's cached tweets, and reports through mHandler;
	 * isUpdating is reset on both the success and the error path.
	 */
	@Override
	public void blockuser(final String the_username) {
		if (!isUpdating) {
			showSpinner(true);
			isUpdating = true;
			new Thread(new Runnable() {
				public void run() {
					try {
						TwitterApiPlus.getInstance().getTwitterApi().blockUser(the_username);
						TwitterApiPlus.getInstance().removeAllTweetsByUsername(the_username);
						mHandler.post(new Runnable() {
							public void run() {
								try {
									showSpinner(false);
									isUpdating = false;
									Toast.makeText(LivePreview.this,
											getText(R.string.info_user_blocked_1) + " " + the_username + " "
													+ getText(R.string.info_user_blocked_2), Toast.LENGTH_LONG).show();
									theme.playBlockSound(LivePreview.this);
								} catch (Exception e1) {
									isUpdating = false;
								}
							}
						});
					} catch (Exception e) {
						Log.i("Block user EXEPTION", ": " + e.toString());
						// The error text is the active account's service name followed by the
						// fixed error words.
						popupMessage = TwitterApiPlus.getInstance().getAccount().serviceName() + "Twitter Error";
						mHandler.post(new Runnable() {
							public void run() {
								try {
									myShowDialog(DIALOG_ERROR);
									showSpinner(false);
								} catch (Exception e2) {
								}
							}
						});
						isUpdating = false;
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	/**
	 * Row view references for CommentsAdapter, stored as the row's tag.
	 */
	static class ViewHolder {
		ImageView icon;

		TextView text;

		View seperator;

		ImageView dot;
		TextView source;

		ImageView retweet;
	}
	
	/**
	 * Lists every subscribed list as a checkbox preset from users_list_memberships, and saves only
	 * the changed ones when the save button is pressed.
	 */
	public class ListMemberDialog extends Dialog {
		LinearLayout buttonbox;

		public ListMemberDialog(Context context) {
			super(context);

		}

		/** Called when the dialog is starting. */
		@Override
		public void onStart() {
			
			Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
			buttonCancel.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(android.view.View v) {
					dismiss();
				}
			});
			
			buttonbox = (LinearLayout) findViewById(R.id.buttonBox);
			buttonbox.removeAllViews();
			for (TwitterList acc : current_lists) {
				CheckBox b = new CheckBox(getBaseContext());

				b.setTag(acc.getUri());
				b.setText(acc.toString());
				b.setChecked(users_list_memberships.get(acc.getUri()));
				Log.i(TAG,"ListMemberDialog ::onStart >> "+acc.toString());
				// Inserting at index 0 places the checkboxes in reverse order of current_lists.
				buttonbox.addView(b, 0);
			}
			
			Button buttonRefresh = (Button) findViewById(R.id.buttonRefresh);
			buttonRefresh.setText(getText(R.string.info_lists_savesubscriptions));
			buttonRefresh.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(android.view.View v) {
					showLoadingDialog(getText(R.string.info_lists_savingmemberships).toString());
					new Thread(new Runnable() {
						public void run() {
							try {
								// For each checkbox the list is found again by the URI stored in
								// its tag and the API switches to that list's owner; a member is
								// added or removed only when the box differs from the loaded
								// state.
								int child_count =buttonbox.getChildCount();
								for (int i=0;i<child_count;i++){
									TwitterList current_list = current_lists.getByUri((String) buttonbox.getChildAt(i).getTag());
										cachedAPI.setAccountByUserName(current_list.getListowner());
										boolean new_value = ((CheckBox)buttonbox.getChildAt(i)).isChecked();
										boolean old_value = users_list_memberships.get(current_list.getUri());
										if (new_value!=old_value)
											if (new_value) {
												cachedAPI.getTwitterApi().addListMember(current_list,user.id);
												FlurryLogging.trackEvent("list", "addmember");
											}
											else {
												cachedAPI.getTwitterApi().removeListMember(current_list,user.id);
												FlurryLogging.trackEvent("list", "removemember");
											}
								}
								
								mHandler.post(new Runnable() {
									public void run() {
										try {
											hideLoadingDialog();
											isUpdating = false;
										} catch (Exception e) {
											e.printStackTrace();
											isUpdating = false;
										}
									}
								});
								// Subscribed lists are synced after the success message is posted.
								cachedAPI.syncSubscribedLists();
								
							} catch (Exception e) {
								
								Log.i("SaveSubscription EXEPTION", ": " + e.toString());
								popupMessage = TwitterApiPlus.getInstance().getAccount().serviceName() + " Error";
								mHandler.post(new Runnable() {
									public void run() {
										try {
											myShowDialog(DIALOG_ERROR);
											hideLoadingDialog();
										} catch (Exception e2) {
										}
									}
								});
								isUpdating = false;
								e.printStackTrace();
							}
						}
					}).start();
					// The dialog closes at once while the save thread keeps running.
					dismiss();
				}
			});
			
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_subscribedlists);
			setTitle(getText(R.string.dialog_list_memberships_title));
			TextView desc = (TextView) findViewById(R.id.dialog_description);
			desc.setText(getText(R.string.dialog_list_memberships_description));

		}
	}
	
	/**
	 * Bundles the account, the content URI string and the current user for the upload task.
	 */
	private void updateProfileImage(TwitterAccount account, String fileURL, User user){
		new UpdateProfileImageTask().execute(new UpdateProfileImageParams(fileURL,user,account));
	}

	private static class UpdateProfileImageParams {
		String url;
		User user;
		TwitterAccount account;
		
		public UpdateProfileImageParams(String url, User user,
				TwitterAccount account) {
			super();
			this.url = url;
			this.user = user;
			this.account = account;
		}
		
	}
	
	/**
	 * Returns null on success and an error text on failure; onPostExecute shows the toast or the
	 * error dialog accordingly.
	 */
	private class UpdateProfileImageTask extends AsyncTask<UpdateProfileImageParams, Void, String> {
		
		@Override
		protected String doInBackground(UpdateProfileImageParams... params) {
			String response = null;
			try {
				(new TwitterApiWrapper(params[0].account)).updateProfileImage(LivePreview.this, params[0].url);
				try {
					// The picked image is sent first; then waits five seconds before reading the
					// profile back from the service.
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					Log.i(TAG, "Profile API wait -- sleep interrupted");
				}

				// The old avatar cache entry is dropped and the user is read again, so the new
				// avatar hash is known.
				ImageCache.deleteCacheFor(params[0].user.getAvatarHash());
				User newuser = TwitterApiPlus.getInstance().getTwitterApi().show(params[0].user.screenName);
				// The picked image itself is written as the cache file for the new hash, so the
				// new avatar shows without downloading it.
				ImageCache.fakeProfileImage(getBaseContext(), params[0].url, UberSocialPreferences.imageCachePath + newuser.getAvatarHash());			

			} catch (TwitterException e) {
				Log.i(TAG,"Upload Twitter Exception");
				e.printStackTrace();
				response = getText(R.string.alert_connection_failed).toString();
			} catch (FileNotFoundException fnfe) {
				Log.i(TAG,"Upload FileNotFoundException Exception");
				fnfe.printStackTrace();
				response = getText(R.string.alert_connection_failed).toString();
			} catch (IOException e) {
				Log.i(TAG,"Upload IOException Exception");
				e.printStackTrace();
				response = e.toString();
			}catch (Exception e) {
				Log.i(TAG,"Upload Exception Exception");
				e.printStackTrace();
				response = e.toString();
			}

			return response;
		}
		
		@Override
		protected void onPreExecute() {
			showSpinner(true);
			showLoadingDialog(getText(R.string.info_uploading).toString());

			// Start timer to fake cancel
			is_sending = true;
			// Watchdog: after 24 seconds it calls cancel(true); AsyncTask ignores a cancel once
			// the task has completed, so onCancelled runs only if the upload is still pending.
			new Thread(){ public void run() {
			try {
				Thread.sleep(24000);
				cancel(true);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}}.start();
		}
		
		@Override
		protected void onCancelled() {
			// A timed-out upload shows the failed-upload message in the error dialog.
			popupMessage = getText(R.string.alert_profileimageupload_failed).toString();
			Log.i(TAG, "::Upload Photo Cancelled");
			is_sending = false;
			showSpinner(false);
			hideLoadingDialog();
			myShowDialog(DIALOG_ERROR);
		}
		
		@Override
		protected void onPostExecute(String result) {
			showSpinner(false);
			hideLoadingDialog();
			is_sending = false;
			
			if (result == null) {
				Toast.makeText(LivePreview.this, getText(R.string.info_profile_image_updated), Toast.LENGTH_LONG)
						.show();
				showTweets(true);
			}  else {
				popupMessage = result;
				Log.i(TAG, "Show error dialog with message: " + result);
				myShowDialog(DIALOG_ERROR);
			}
					
		}

	}

	/**
	 * Clears the tweets, shows the comment box and loads the photo's comments into the list.
	 */
	public void switchToCommentsview() {
		showList(true);
		commentsBox.setVisibility(View.VISIBLE);
		tweetlists.clear();
		if (getListView().getAdapter() != null)
			((BaseAdapter)getListView().getAdapter()).notifyDataSetChanged();
		new ShowCommentsTask().execute();
	}
	
	/**
	 * Fetches the details on first use and keeps them; a failed fetch leaves the field null, so
	 * the next call tries again.
	 */
	public PlixiService.PlixiDetails getPhotoDetails() {
		if (details == null)
			details = fetchPhotoDetails();
		return details;
	}

	/** Fetches the photo's details from the service; null when the fetch fails. */
	private PlixiService.PlixiDetails fetchPhotoDetails() {
		try {
			return PlixiService.getDetailsFromUrl(TwitterApiWrapper.httpClient,
					TwitterApiPlus.getInstance().getTwitterApi()
							.getSignatureHeaders(accountSpinner.getSelectedAccount(), true), myUri.toString());
		} catch (PlixiService.PlixiException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Signs in only while profile is null; a failed sign-in throws and leaves profile null for a
	 * later retry.
	 */
	public PlixiService.PlixiProfile ensurePlixiLogin() throws PlixiService.PlixiException {
		if (profile == null) {
			profile = PlixiService.signIn(TwitterApiWrapper.httpClient,TwitterApiPlus.getInstance().getTwitterApi()
							.getSignatureHeaders(accountSpinner.getSelectedAccount(), true));
		}
		return profile;
	}
	
	private void setupVoteButtons() {
		ImageButton voteup = (ImageButton) findViewById(R.id.lp_voteup);
		voteup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new VoteUpTask().execute();
			}
		});
		
		ImageButton votedown = (ImageButton) findViewById(R.id.lp_votedown);
		votedown.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new VoteDownTask().execute();
			}
		});
	}
	
	/**
	 * Finds the first photo link in the tweet, fetches its details and loads the mobile-size
	 * image; the UI part is posted and stops early when no details arrived.
	 */
	private void handlePlixiLink(final Tweet tweet){
		Matcher m = MyLinkify.PLIXI_IMAGE_URL_PATTERN.matcher(tweet.text);
		// matches() changes the matcher's position, so reset() is needed for find() to scan from
		// the start of the text.
		m.matches();
		m.reset();
		if (!m.find()) {
			return;
		}
		final String imgurl = m.group();
		myUri = Uri.parse(imgurl);
		try {
			details = PlixiService.getDetailsFromUrl(TwitterApiWrapper.httpClient,
					TwitterApiPlus.getInstance().getTwitterApi()
							.getSignatureHeaders(accountSpinner.getSelectedAccount(),true), imgurl);
			
		} catch (PlixiService.PlixiException e) {
			e.printStackTrace();
		}
		
		// Resolved from the same URI that the details fetch used.
		finalImage = PhotoProvider.getDirectImageUrlForPhotoLink(myUri);
		
		try {
			int screenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
			// The image is requested through the service's resize endpoint with the photo link as
			// a parameter and cached under the link's MD5.
			ImageCache.assignRemoteImageToIcon(SimpleMD5.MD5(imgurl),"http://api.plixi.com/api/TPAPI.svc/imagefromurl?size=mobile&url="+imgurl, (ImageView)findViewById(R.id.lp_imgpreview),mHandler,screenWidth);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		plixiComments.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchToCommentsview();
				}
		});
		
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// Without details there are no counts to show, and the preview stays hidden.
				if (details==null) {
					Log.d(TAG, "plixi details == null, aborting...");
					return;
				}
					
				Button comments = ((Button)findViewById(R.id.lp_comments));
				Button views = ((Button)findViewById(R.id.lp_views));
				comments.setText(getResources().getText(R.string.lp_plixi_comments_)+String.valueOf(details.comment_count));
				views.setText(getResources().getText(R.string.lp_plixi_views_)+String.valueOf(details.views));
				imagePreview.setVisibility(View.VISIBLE);
				showProfile.setVisibility(View.VISIBLE);
			}
		});
		
	}
	
	/**
	 * Needs photo details and a sign-in, votes, then refreshes details. It maps HTTP 200, 409 and
	 * 404 to messages and any other code to the internal-error text.
	 */
	private class VoteUpTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String s = null;
			try {
				// A null result here makes onPostExecute show the connection-failed error dialog.
				if (getPhotoDetails() == null)
					return null;
				ensurePlixiLogin();
				int result = PlixiService.voteUp(TwitterApiWrapper.httpClient,
						TwitterApiPlus.getInstance().getTwitterApi()
						.getSignatureHeaders(accountSpinner.getSelectedAccount(),true), details.photo_id);
				// The details are fetched again, so the counts include this vote; they replace
				// the cached ones once they have arrived.
				PlixiService.PlixiDetails fresh = fetchPhotoDetails();
				if (fresh != null)
					details = fresh;
				switch (result) {
				case 200:
					s = getText(R.string.plixi_vote_counted).toString();
					break;
				case 409:
					s = getText(R.string.plixi_already_voted).toString();
					break;
				case 404:
					s = getText(R.string.plixi_not_found).toString();
					break;
				default:
					s = getText(R.string.plixi_internal_error).toString();
					break;
				}
			} catch (PlixiService.PlixiException e) {
				e.printStackTrace();
				s = getText(R.string.plixi_internal_error).toString();
			}
			return s;
		}
		
		@Override
		protected void onPreExecute() {
			showSpinner(true);
			// Watchdog: cancels the task after PLIXI_OPERATION_TIMEOUT, which leads to the timeout
			// dialog in onCancelled if the vote is still running.
			new Thread() {
				public void run() {
					try {
						Thread.sleep(PLIXI_OPERATION_TIMEOUT);
						cancel(true);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
		
		@Override
		protected void onPostExecute(String result) {
			showSpinner(false);
			// Any message is shown as a toast; null means no details could be loaded.
			if (result != null)
				Toast.makeText(LivePreview.this,result,Toast.LENGTH_LONG).show();
			else {
				setPopUpMessage(getText(R.string.alert_connection_failed_sentence).toString());
				myShowDialog(DIALOG_ERROR);
			}
		}
		
		@Override
		protected void onCancelled() {
			Log.i(TAG, "::VoteUp Cancelled");
			showSpinner(false);
			myShowDialog(DIALOG_CONNECTION_TIMEDOUT);
		}

	}
	
/**
 * Same flow as VoteUpTask, but a PlixiException leaves the result null, so it ends in the
 * connection-failed dialog.
 */
private class VoteDownTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String s = null;
			try {
				if (getPhotoDetails() == null)
					return null;
				ensurePlixiLogin();
				int result = PlixiService.voteDown(TwitterApiWrapper.httpClient,
						TwitterApiPlus.getInstance().getTwitterApi()
						.getSignatureHeaders(accountSpinner.getSelectedAccount(),true), details.photo_id);
				PlixiService.PlixiDetails fresh = fetchPhotoDetails();
				if (fresh != null)
					details = fresh;
				switch (result) {
					case 200:
						s = getText(R.string.plixi_vote_counted).toString();
						break;
					case 409:
						s = getText(R.string.plixi_already_voted).toString();
						break;
					case 404:
						s = getText(R.string.plixi_not_found).toString();
						break;
					default:
						s = getText(R.string.plixi_internal_error).toString();
						break;
					}
			} catch (PlixiService.PlixiException e) {
				e.printStackTrace();
			}
			return s;
		}
		
		@Override
		protected void onPreExecute() {
			showSpinner(true);
			new Thread() {
				public void run() {
					try {
						Thread.sleep(PLIXI_OPERATION_TIMEOUT);
						cancel(true);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
		
		@Override
		protected void onPostExecute(String result) {
			showSpinner(false);
			if (result != null)
				Toast.makeText(LivePreview.this,result,Toast.LENGTH_LONG).show();
			else {
				setPopUpMessage(getText(R.string.alert_connection_failed_sentence).toString());
				myShowDialog(DIALOG_ERROR);
			}
		}
		
		@Override
		protected void onCancelled() {
			Log.i(TAG, "::VoteDown Cancelled");
			showSpinner(false);
			myShowDialog(DIALOG_CONNECTION_TIMEDOUT);
		}

	}
	
	/**
	 * Loads the photo's comments; null details or a PlixiException yields null, and the list is
	 * then left unchanged.
	 */
	private class ShowCommentsTask extends AsyncTask<Void, Void, ArrayList<PlixiService.PlixiComment>> {
		
		@Override
		protected ArrayList<PlixiService.PlixiComment> doInBackground(Void... params) {
			ArrayList<PlixiService.PlixiComment> comments = null;
			try {
				if (getPhotoDetails() == null)
					return null;
				comments = PlixiService
						.getComments(
								TwitterApiWrapper.httpClient,
								TwitterApiPlus
										.getInstance()
										.getTwitterApi()
										.getSignatureHeaders(
												accountSpinner
														.getSelectedAccount(),
												true), details.photo_id);
			} catch (PlixiService.PlixiException e) {
				e.printStackTrace();
			}
			return comments;
		}
		
		@Override
		protected void onCancelled() {
			Log.i(TAG, "::ShowCommentsTask Cancelled");
			showSpinner(false);
			myShowDialog(DIALOG_CONNECTION_TIMEDOUT);
		}
		
		@Override
		protected void onPreExecute() {
			showSpinner(true);
			new Thread() {
				public void run() {
					try {
						Thread.sleep(PLIXI_OPERATION_TIMEOUT);
						cancel(true);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
		
		@Override
		protected void onPostExecute(ArrayList comments) {
			showSpinner(false);
			if (comments!=null)
				{
				// The comments adapter goes straight onto the list view, and a background sign-in
				// follows so that profile is ready for posting or deleting.
				getListView().setAdapter(new CommentsAdapter(comments));
				new BackgroundLoginTask().execute();
				}
		}
	}
	
	/**
	 * Fills the cached profile off the UI thread; a failed sign-in is only logged.
	 */
	private class BackgroundLoginTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				ensurePlixiLogin();
			} catch (PlixiService.PlixiException e) {
				e.printStackTrace();
			}
			return null;
		}
		
	}
	
	/**
	 * Posts the typed text as a comment and reloads the comment list; null details or a failure
	 * gives null and the error dialog.
	 */
	private class PostCommentsTask extends
			AsyncTask<String, Void, ArrayList<PlixiService.PlixiComment>> {
		
		@Override
		protected ArrayList<PlixiService.PlixiComment> doInBackground(String... params) {
			ArrayList<PlixiService.PlixiComment> comments = null;
			try {
				if (getPhotoDetails() == null)
					return null;
				ensurePlixiLogin();
				// The post uses both the cached details and the signed-in profile.
				PlixiService.postComment(TwitterApiWrapper.httpClient,
						TwitterApiPlus.getInstance()
						.getTwitterApi()
						.getSignatureHeaders(accountSpinner
								.getSelectedAccount(),true), details, profile,
						params[0]);
				comments = PlixiService
						.getComments(
								TwitterApiWrapper.httpClient,
								TwitterApiPlus
										.getInstance()
										.getTwitterApi()
										.getSignatureHeaders(
												accountSpinner
														.getSelectedAccount(),
												true), details.photo_id);
				

			} catch (PlixiService.PlixiException e) {
				e.printStackTrace();
			}
			return comments;
		}
		
		@Override
		protected void onPreExecute() {
			showSpinner(true);
			// Hides the soft keyboard using the comment box's window token before the request
			// starts.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			IBinder mBinder = textMessage.getWindowToken();
			imm.hideSoftInputFromWindow(mBinder, 0);
			new Thread() {
				public void run() {
					try {
						Thread.sleep(PLIXI_OPERATION_TIMEOUT);
						cancel(true);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
		
		@Override
		protected void onCancelled() {
			Log.i(TAG, "::PostCommentsTask Cancelled");
			showSpinner(false);
			myShowDialog(DIALOG_CONNECTION_TIMEDOUT);
		}
			
		@Override
		protected void onPostExecute(ArrayList comments) {
			showSpinner(false);
			// On success the new list replaces the old and the input box is cleared.
			if (comments != null) {
				getListView().setAdapter(new CommentsAdapter(comments));
				if (textMessage!=null)
					textMessage.setText("");
				((CommentsAdapter)getListView().getAdapter()).notifyDataSetChanged();
			}
			else {
				setPopUpMessage(getText(R.string.alert_connection_failed_sentence).toString());
				myShowDialog(DIALOG_ERROR);
			}
		}
	}
	
	/**
	 * Deletes the comment whose id is the first parameter and then reloads the comment list, the
	 * same way posting does.
	 */
	private class DeleteCommentTask extends
	AsyncTask<Long, Void, ArrayList<PlixiService.PlixiComment>> {

		@Override
		protected ArrayList<PlixiService.PlixiComment> doInBackground(Long...params) {
			ArrayList<PlixiService.PlixiComment> comments = null;
			try {
				if (getPhotoDetails() == null)
					return null;
				ensurePlixiLogin();
				PlixiService.deleteComment(TwitterApiWrapper.httpClient,
						TwitterApiPlus.getInstance()
								.getTwitterApi()
								.getSignatureHeaders(
										accountSpinner.getSelectedAccount(),
										true), details, profile,
						params[0]);

				comments = PlixiService
						.getComments(
								TwitterApiWrapper.httpClient,
								TwitterApiPlus
										.getInstance()
										.getTwitterApi()
										.getSignatureHeaders(
												accountSpinner
														.getSelectedAccount(),
												true), details.photo_id);

			} catch (PlixiService.PlixiException e) {
				e.printStackTrace();
			}
			return comments;
		}
		
		@Override
		protected void onPreExecute() {
			showSpinner(true);
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			IBinder mBinder = textMessage.getWindowToken();
			imm.hideSoftInputFromWindow(mBinder, 0);
			new Thread() {
				public void run() {
					try {
						Thread.sleep(PLIXI_OPERATION_TIMEOUT);
						cancel(true);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
		
		@Override
		protected void onCancelled() {
			Log.i(TAG, "::DeleteComment Cancelled");
			showSpinner(false);
			myShowDialog(DIALOG_CONNECTION_TIMEDOUT);
		}

		@Override
		protected void onPostExecute(
				ArrayList<PlixiService.PlixiComment> comments) {
			showSpinner(false);
			if (comments != null) {
				getListView().setAdapter(new CommentsAdapter(comments));
				if (textMessage!=null)
					textMessage.setText("");
			}
			else {
						setPopUpMessage(getText(
								R.string.alert_connection_failed_sentence)
								.toString());
						myShowDialog(DIALOG_ERROR);
					}
		}
	}
	
	/**
	 * Shows photo comments in the tweet row layout: author name highlighted before the message,
	 * relative time, and cached avatar.
	 */
	public class CommentsAdapter extends BaseAdapter {
		ArrayList<PlixiService.PlixiComment> comments;
		PlixiService.PlixiComment comment;
		
		public CommentsAdapter(ArrayList<PlixiService.PlixiComment> comments) {
			this.comments = comments;
		}
		
		@Override
		public int getCount() {
			return comments.size();
		}
		
		@Override
		public Object getItem(int position) {
			return comments.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return comments.get(position).id;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row without a text view comes from another layout, so a fresh row is
			// inflated instead of reusing it.
			if ((convertView == null) || (convertView.findViewById(R.id.text) == null))
			{
			convertView = mInflater.inflate(R.layout.list_item_tweet, null);
			// Creates a ViewHolder and store references to the child views
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.seperator = convertView.findViewById(R.id.sep);
			holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, application.getPrefs().getLivePreviewFontSize());
			if (UberSocialActivity.application.getPrefs().isInvertBackground())
				holder.text.setTextColor(Color.WHITE);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.source = (TextView) convertView.findViewById(R.id.source);
			holder.dot = (ImageView) convertView.findViewById(R.id.dot);
			convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextView
				// and the ImageView.
				holder = (ViewHolder) convertView.getTag();
				holder.text.setTextColor(globalTextColor);
			}
			comment = (PlixiService.PlixiComment) getItem(position);
			holder.text.setText(composeSpannableText(comment.screen_name, comment.message));
			// The 1000L factor makes the product a long before it is passed to
			// getCreatedAsDistance.
			holder.source.setText("\u2022 "+TwitterApiPlus.getCreatedAsDistance(comment.created_at*1000L));
				File f = new File(UberSocialPreferences.imageCachePath + comment.getAvatarHash());
				// An existing avatar file is shown at once and refreshed when old; otherwise
				// ImageCache is asked, and the icon is cleared when it returns false.
				if (f.exists()) {
					try {
						holder.icon.setImageURI(Uri.parse(UberSocialPreferences.imageCachePath + f.getName()));
						if (f.lastModified() < System.currentTimeMillis() - 3400 * 3000)// older than 10200 seconds (2h 50min redownload)
							ImageCache.getImage(this, holder.icon, UberSocialPreferences.imageCachePath + comment.getAvatarHash(),comment.profile_image,mHandler,72,false);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else { // try cache/network				
					if (!ImageCache.getImage(this, holder.icon, UberSocialPreferences.imageCachePath + comment.getAvatarHash(),comment.profile_image,
								mHandler,72,false))
							holder.icon.setImageDrawable(null);
				
				} 
				
			return convertView;
		}
	}
	
}
