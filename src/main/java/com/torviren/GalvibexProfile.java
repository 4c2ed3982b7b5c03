/*
 * Shows one user's profile screen. onCreate takes the screen name from the launching Intent's data
 * path or from the shared IPC username, then calls showTweets. showTweets loads the user on a
 * background thread, fills the header views through mHandler and fetches the first 40 timeline
 * tweets. The list view has two header rows, and selectColumn swaps the list adapter between a row
 * of counts, the timeline, followers and friends. Options-menu entries depend on isMe, isFollowing
 * and isBlocked, which showTweets sets, and they open dialogs from onCreateDialog or start other
 * activities through IPC setters. The list-membership flow loads every list and a membership flag
 * into current_lists and users_list_memberships, and ListMemberDialog reads both.
 */
package com.torviren;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torviren.misc.StringUtils;
import com.torviren.misc.TwitterAccount;
import com.torviren.misc.TwitterApiWrapper;
import com.torviren.misc.TwitterException;
import com.torviren.misc.TwitterListArray;
import com.torviren.ui.AccountSpinner;
import com.torviren.ui.FriendsAdapter;
import com.torviren.ui.ImageCache;
import com.torviren.ui.TweetAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Uses state inherited from GalvibexActivity: mHandler, prefs, capi, listadapter, tweetlists,
 * isMe, isFollowing, isBlocked and popupMessage. showTweets and selectColumn read and write this
 * state.
 */
public class GalvibexProfile extends GalvibexActivity {

	/**
	 * Stays null until the background load in showTweets succeeds. selectColumn(0) and
	 * onPrepareOptionsMenu check it, but the menu actions and the text-entry dialogs dereference
	 * it directly.
	 */
	TwitterApiWrapper.User user;

	/**
	 * Screen name whose profile is shown. onCreate sets it, and picking an account in
	 * DIALOG_MY_PROFILES replaces it. Every timeline, follower and list call uses it.
	 */
	String current_username = null;
	int selected_column=0;

	/**
	 * Menu item ids. onPrepareOptionsMenu adds these items in group 0, so removeGroup(0) clears
	 * the previous set before each rebuild. onOptionsItemSelected matches them.
	 */
	private final int UPDATE_PROFILE_IMAGE_MENU_ID = 2;
	private final int BLOCK_USER_MENU_ID = 3;
	private final int UNBLOCK_USER_MENU_ID = 4;
	private final int FOLLOW_USER_MENU_ID = 5;
	private final int UNFOLLOW_USER_MENU_ID = 6;
	private final int SEND_DIRECT_MESSAGE_MENU_ID = 7;
	private final int UPDATE_PROFILE_LOCATION_GPS = 8;
	private final int UPDATE_PROFILE_LOCATION_MANUAL = 9;	
	private final int UPDATE_PROFILE_BIO=10;
	private final int UPDATE_PROFILE_URL=11;
	private final int MY_PROFILES=13;
	private final int REFRESH_MENU_ID=61;
	private final int LISTS_MENU_ID=62;
	private final int ADD_TO_LIST_MENU_ID=63;
	private final int SEND_TWEET_MENU_ID=17;

	/**
	 * Dialog ids handled by onCreateDialog, passed in through myShowDialog. They are used only
	 * when the superclass returns no dialog for the same id.
	 */
	static final int DIALOG_LOCATION_UPDATE = 701;
	static final int DIALOG_BIO_UPDATE = 702;
	static final int DIALOG_URL_UPDATE = 703;
	static final int DIALOG_MY_PROFILES = 704;	
	static final int DIALOG_FOLLOW_PROFILES = 705;
	static final int DIALOG_SHOW_LISTS = 706;
	static final int DIALOG_LISTMEMBER= 707;

	TextView title_text;
	LayoutInflater factory2;
	TextView radioColumTitle;
	/**
	 * Created on the first selectColumn(0) and reused after that, so the counts view keeps a
	 * single adapter instance.
	 */
	UserColumnsAdapter userColumnsAdapter;
	/**
	 * The shown user's own lists, fetched by the LISTS_MENU_ID action and handed to the
	 * DIALOG_SHOW_LISTS dialog.
	 */
	List<TwitterApiWrapper.TwitterList> current_twitter_list;
	/**
	 * Every list returned by getAllLists. showLoadMembershipsDialog fills it, and ListMemberDialog
	 * builds one checkbox per entry from it.
	 */
	TwitterListArray current_lists;
	/**
	 * Account id received through IPC. It is forwarded to GalvibexClient and
	 * DirectMessagesThreads, so the next screen uses the same account.
	 */
	int user_account_id;
	boolean isUpdating=false; 
	/**
	 * Maps a list URI to whether the shown user is a member of that list. Saving in
	 * ListMemberDialog compares each checkbox against the stored value.
	 */
	HashMap<String, Boolean> users_list_memberships=new HashMap <String, Boolean>();
    StringBuffer st= new StringBuffer();
    
	/**
	 * Does nothing; onCreate sets the layout itself.
	 */
	public void assignLayout() {
	}

	/**
	 * Loads the profile off the UI thread. The steps are: fetch the user, detect own accounts,
	 * prefetch the large avatar, post the header fill, then query relationships (other users only)
	 * and fetch the first 40 tweets. Every change to views is posted through mHandler, so it runs
	 * on the UI thread.
	 */
	@Override
	public void showTweets(boolean jump_to_timeline) {

		// The background thread posts all of its results through mHandler. onCreate calls this
		// method before it builds its TweetAdapter, so the handler that adapter receives is
		// created here.
		if (mHandler == null) mHandler=new Handler();
		showLoadingDialog(this.getText(R.string.info_loading).toString()); 
		showSpinner(true);
		new Thread(new Runnable() { 
			public void run() {  
				try { 
					user=getCachedApi().getTwitterApi().show(current_username);
					Log.i(TAG, "Profile Image Url: "+user.getProfileImageUrl().toString());
					// A reason of 0 matches neither special case below, so the user sees the
					// generic connection-failed message.
					if (user == null || user.getProfileImageUrl() == null)
						throw new TwitterException("Error getting user profile",0);
					// Must run after user is set because it reads user.id. It also has to come
					// before the isMe check further down, since it can set isMe.
					detectMyAccounts();
					// Prefetches the larger avatar into the same cache key that
					// ImageCache.getImage reads later. Only the first "normal" and the first
					// "-48-" are replaced, e.g. ".../pic_normal.png" becomes ".../pic_bigger.png".
					ImageCache.getSimpleImage(user.profileImageUrl.toString().replaceFirst("normal", "bigger").replaceFirst("-48-", "-96-"),GalvibexPreferences.imageCachePath+"bigger_"+user.getAvatarHash());
					mHandler.post(new Runnable(){ 
						public void run() { 

							// user is non-null at this point, so case 0 of selectColumn installs
							// the counts adapter instead of doing nothing.
							selectColumn(0);

							TextView text =(TextView)findViewById(R.id.user_fullname);
							text.setText(user.name);;
							text =(TextView)findViewById(R.id.user_screen_name);
							text.setText(user.screenName);;							
							text =(TextView)findViewById(R.id.user_bio);
							text.setText(user.description);;
							
							text =(TextView)findViewById(R.id.user_location);
							text.setText(user.location);;
							
							
							if (user.getWebsite() != null && user.getWebsite().toString().length() > 5) {
								findViewById(R.id.user_website).setVisibility(View.VISIBLE);
								text =(TextView)findViewById(R.id.user_website);
								text.setText(user.getWebsite().toString());								
								findViewById(R.id.user_website).setOnClickListener(new View.OnClickListener() {
									public void onClick(View arg0) {
										Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(user.getWebsite().toString()));
										myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										myIntent.putExtra(android.provider.Browser.EXTRA_APPLICATION_ID, getPackageName());
										startActivity(myIntent);	
									}
								});
							} else {
								findViewById(R.id.user_website).setVisibility(View.GONE);	
							}

							// The avatar is skipped for the default image URL. The click handler
							// opens the full-size image by removing the first "_normal", e.g.
							// "pic_normal.png" becomes "pic.png".
							if (user.getProfileImageUrl() != null && !user.getProfileImageUrl().toString().equals("http://static.twitter.com/images/default_profile_normal.png") ) {
								ImageCache.getImage(null, (ImageView) findViewById(R.id.user_avatar),GalvibexPreferences.imageCachePath+"bigger_"+user.getAvatarHash(),user.profileImageUrl.toString().replaceFirst("normal", "bigger").replaceFirst("-48-", "-96-"),mHandler);
								findViewById(R.id.user_avatar).setOnClickListener(new View.OnClickListener() {
									public void onClick(View arg0) {
										Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(user.getProfileImageUrl().toString().replaceFirst("_normal", "").replaceFirst("-48-", "-96-")));
										myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										myIntent.putExtra(android.provider.Browser.EXTRA_APPLICATION_ID, getPackageName());
										startActivity(myIntent);	
									}
								});
							}	
						}
					});
					// The loading dialog closes once the header fill is queued. The relationship
					// checks and the timeline fetch continue behind the spinner, which is cleared
					// only after the tweets arrive.
					hideLoadingDialog(); 

					// Relationship flags matter only for other users' profiles.
					// onPrepareOptionsMenu uses them to choose follow or unfollow and block or
					// unblock.
					if (!isMe) {
						isFollowing = capi.getTwitterApi().isFriendship(getCachedApi().getAccount().getUsername(), user.getScreenName());
						isBlocked = capi.getTwitterApi().isBlocked(user.getScreenName());
						Log.i(TAG," Is Friend? "+capi.getAccount().getUsername()+" <> "+user.getScreenName());	
						// isDM becomes true only when autocomplete is enabled and the cached API
						// reports that the current account does not follow this user id.
						if (prefs.isEnableAutocomplete() && !capi.isFollowing(user.getId())) {
							isDM = true;
						} else {
							isDM = false;
						}							
					}
					// Requests the newest 40 tweets with 0L as the id argument. loadmore makes the
					// same call when the list is empty.
					tweetlists=getCachedApi().getTwitterApi().getUserTimelineforProfile(current_username, 40, 0L);
					mHandler.post(new Runnable(){ 
						public void run() { 
							showSpinner(false);
							listadapter.setTweets(tweetlists);
						}
					});
				} catch (TwitterException e) {
					Log.i(TAG,"Error loading profile: "+e.toString());
					// Reason 5 shows the not-found text with the username wrapped at 28
					// characters. Reason 6 shows the protected-timeline text, and any other reason
					// shows connection failed. Dialog 1 then displays popupMessage.
					switch(e.getReason()) {
					case 5:
						popupMessage = getText(R.string.info_user_not_found_1) + " " + StringUtils.wrapHTMLString(current_username,28)
								+ " " + getText(R.string.info_user_not_found_2);
						break;

					case 6:
						popupMessage = getText(R.string.info_protected_timeline).toString();
						break;
					default:
						popupMessage = getText(R.string.alert_connection_failed_sentence).toString();
					}
					mHandler.post(new Runnable(){ 
						public void run() { 
							// Turns off load-more so the list does not retry a timeline that just
							// failed.
							listadapter.setLoadMore(false);
							hideLoadingDialog();
							myShowDialog(1);
							showSpinner(false);
						}
					});
				} catch (Exception e) {  

					// check if remaining requests is under 2
					if (getCachedApi().getTwitterApi().getRateLimitStatus() <2 ) {
						// When rate-limited, is_sending is reset and dialog 10 is shown.
						// popupMessage is not changed on this path.
						is_sending=false;
						mHandler.post(new Runnable(){ 
							public void run() { 
								hideLoadingDialog();
								showSpinner(false);								
								myShowDialog(10);
							}
						});								
					} else
					{				
						popupMessage = getText(R.string.alert_connection_failed_sentence).toString();
						// Unlike the other posts, this one is guarded against a null handler.
						if (mHandler != null) mHandler.post(new Runnable(){ 
							public void run() { 
								hideLoadingDialog();
								myShowDialog(1);
								showSpinner(false);
							}
						});
						isUpdating = false;
						e.printStackTrace();
					}
				}
			} 
		}).start(); 
		// Runs right after the thread starts, not after loading finishes, so a page view is
		// recorded even when the load fails.
		trackPageView("/profile");
	}

	/**
	 * The order matters. The username is resolved and the IPC value cleared first. showTweets then
	 * starts the load, and the two list headers and the initial TweetAdapter are built before any
	 * posted result can run.
	 */
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_profile);
		
		actvitySpinner = (ProgressBar) findViewById(R.id.activityspinner);
		activityText = (TextView) findViewById(R.id.progresstext);

		prefs = new GalvibexPreferences(this);
		title_text=(TextView)findViewById(R.id.title_text);
		disableShake = true;

		Intent myintent=getIntent();
		if (myintent.getData()!=null){
			current_username = myintent.getData().getPath();
			current_username = current_username.substring(1);
			if (current_username.contains("//")) {
				current_username = Uri.parse(current_username).getPath();
				current_username = current_username.substring(1);
			}
		} else {
			// Without a username the activity finishes at once. Otherwise only the text after the
			// last "/" is kept, e.g. "twitter.com/bob" gives "bob", and "bob" stays "bob" because
			// lastIndexOf returns -1.
			current_username=getIPCUsername();
			if(current_username==null) {
				Log.i(TAG,"profile called, but no username given");
				this.finish();
				return;
			}
			current_username=current_username.substring(current_username.lastIndexOf("/")+1);
			user_account_id=this.getIPCAccountId();
			// A positive account id switches the API to that account by converting the id to its
			// position in the account list.
			if (user_account_id>0) {

				getCachedApi().getTwitterApi().setAccount(getCachedApi().getAccounts().get(getCachedApi().getAccountOrderIdFromAccountId(user_account_id)));
			} 
		}
		// Clears the shared username so that a later profile launch does not reuse it.
		this.setIPCUsername(null);
		// Long names are cut to 10 characters plus "...". For example "abcdefghijkl" shows as
		// "abcdefghij...", and a name of exactly 10 characters is shown whole.
		if (current_username.length()>10) {
			title_text.setText(getText(R.string.activity_title_profile) + " "+current_username.subSequence(0, 10)+"...");	
		} else {
			title_text.setText(getText(R.string.activity_title_profile) + " "+current_username);	
		}
		isMe = false;
		accountSpinner =(AccountSpinner) findViewById(R.id.account_spinner);
		accountSpinner.setVisibility(View.GONE);
		assignDockLayouts(-1);
		showSpinner(true);
		// showTweets only posts its results. Those runnables run on the UI thread after onCreate
		// returns, so the headers and listadapter created below already exist by then.
		showTweets(true);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long id) {
				// Positions include the two header rows, so counts row i sits at position i+2.
				// Position 2 (tweets) maps to column 1, 3 (followers) to 2, and 4 (friends) to 3.
				if (getListAdapter() instanceof UserColumnsAdapter) {
					selectColumn(position-1);
				} else if (getListAdapter() instanceof com.torviren.ui.FollowersAdapter || getListAdapter() instanceof FriendsAdapter) {
					try {
						// Header views are subtracted to index the adapter. Any failure here is
						// swallowed, so the click simply does nothing.
						String username= ((TwitterApiWrapper.User) (getListAdapter().getItem(position-getListView().getHeaderViewsCount()))).screenName;
						new TweetUserDialog(GalvibexProfile.this,username).show();
					} catch (Exception ex) {
					}

				} else {
					// In the timeline, dialog 30 opens only when setCurrentStatus accepts the
					// clicked row id.
					if (setCurrentStatus(id))
						myShowDialog(30);	
				}

			}
		});
		
		
		factory2 = LayoutInflater.from(this);
        //adding radio Row
		LinearLayout columSwitcher = (LinearLayout) factory2.inflate(R.layout.partial_profile_columns, null);

		// Headers are added before any adapter is set; setListAdapter first runs in selectColumn,
		// which is reached through a posted runnable. Older Android versions reject addHeaderView
		// after an adapter has been set.
		getListView().addHeaderView(columSwitcher);

		
		radioColumTitle = new TextView(this);
		radioColumTitle.setVisibility(View.VISIBLE);

		radioColumTitle.setGravity(Gravity.CENTER);
		
		radioColumTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
		if (prefs.isInvertBackground()) {
			radioColumTitle.setTextColor(Color.WHITE);
		} else {
			radioColumTitle.setTextColor(Color.WHITE);
		}
		// The title row's background is the first attribute of the DockHolder styleable. The
		// TypedArray is recycled once that drawable has been read.
		TypedArray a = obtainStyledAttributes(null, R.styleable.DockHolder);
		radioColumTitle.setBackgroundDrawable(a.getDrawable(0));
        a.recycle();

		getListView().addHeaderView(radioColumTitle);
		getListView().setHeaderDividersEnabled(false);
		
		// Tapping the title row returns to the counts view (column 0).
		radioColumTitle.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				selectColumn(0);
			}
		});
		// This adapter is created but not installed here. The setTweets call posted by showTweets
		// fills it, and selectColumn(1) replaces it.
		listadapter = new TweetAdapter(getListView(), tweetlists, mHandler, 
				prefs.getFontSize(), prefs.isEnableRealNames(), this, false, prefs.isInvertBackground());

		setup_tweetboxstyle(columSwitcher);		
		// Recolours only the direct TextView children of the panel: white when the background is
		// inverted, dark gray otherwise. Nested text views keep their colours.
		for (int i = 0; i < columSwitcher.getChildCount();i++) {
			if (prefs.isInvertBackground()) {
				if (columSwitcher.getChildAt(i) instanceof TextView) {
					((TextView)columSwitcher.getChildAt(i)).setTextColor(Color.WHITE);			
				}				
			} else {
				if (columSwitcher.getChildAt(i) instanceof TextView) {
					((TextView)columSwitcher.getChildAt(i)).setTextColor(Color.DKGRAY);			
				}
			}
		}

		RelativeLayout userFacts  =(RelativeLayout)columSwitcher.findViewById(R.id.user_activity_profile_layout);
		
		// Applies the same recolouring to the direct TextView children of the user-facts layout.
		for (int i = 0; i < userFacts.getChildCount();i++) {
			if (prefs.isInvertBackground()) {
				if (userFacts.getChildAt(i) instanceof TextView) {
					((TextView)userFacts.getChildAt(i)).setTextColor(Color.WHITE);			
				}				
			} else {
				if (userFacts.getChildAt(i) instanceof TextView) {
					((TextView)userFacts.getChildAt(i)).setTextColor(Color.DKGRAY);			
				}
			}
		}
		
	}

	/**
	 * Switches what the list shows: 0 is the counts, 1 the timeline, 2 followers, 3 and 4 friends.
	 * In columns other than 0 the title row shows a left arrow, and tapping it leads back to
	 * column 0.
	 */
	public void selectColumn(int column_index) {
		Log.i(TAG,"Select Column Index: "+column_index);
		if (column_index == 0) {
			radioColumTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_white_placeholder_right, 0, R.drawable.btn_white_placeholder_right, 0);
		} else {
			radioColumTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_white_arrow_left, 0, R.drawable.btn_white_placeholder_right, 0);
		}
		switch(column_index) {
		case 0:
			// Before the user has loaded, column 0 leaves the current adapter in place.
			if (user != null) {
				if (userColumnsAdapter == null) {
					userColumnsAdapter = new UserColumnsAdapter(this);
				}		
				setListAdapter(userColumnsAdapter);
				radioColumTitle.setText("");	
			}
			break;
		case 1:
				// Builds a fresh adapter over the shared tweetlists. loadmore pages backwards from
				// the last tweet's id, e.g. 40 loaded tweets ending at id 1234 request 40 tweets
				// before 1234. An empty list requests the first page.
				listadapter = new TweetAdapter(getListView(), tweetlists, mHandler, 
						prefs.getFontSize(), prefs.isEnableRealNames(), this, false, prefs.isInvertBackground());
				setLoadMore(true);
				radioColumTitle.setText(R.string.search_tweets);
				listadapter.setLoadMoreAdapter(new TweetAdapter.LoadMoreAdapter(listadapter) {
					@Override
					public List loadmore() {
						return tweetlists.size()>0 ? getCachedApi().getTwitterApi().getUserTimelineBeforeProfile(current_username,
								40, ((TwitterApiWrapper.Tweet) tweetlists.get(tweetlists.size() - 1)).id) :
									getCachedApi().getTwitterApi().getUserTimelineforProfile(current_username,
											40, 0L);						
					}
				});
				setListAdapter(listadapter);		
			break;
		case 2:
			// The followers and friends adapters receive the API and the username and do their own
			// fetching.
			setListAdapter(new com.torviren.ui.FollowersAdapter(this, mHandler, 
					prefs.getFontSize(), getCachedApi().getTwitterApi(), current_username, prefs.isInvertBackground()));
			radioColumTitle.setText(R.string.menu_followers);
			break;
		case 3:
			setListAdapter(new FriendsAdapter(this, mHandler, 
					prefs.getFontSize(), getCachedApi().getTwitterApi(), current_username, prefs.isInvertBackground()));
			radioColumTitle.setText(R.string.menu_friends);
			break;
		// Same as column 3, except that the title text is left as it was.
		case 4:
			setListAdapter(new FriendsAdapter(this, mHandler, 
					prefs.getFontSize(), getCachedApi().getTwitterApi(), current_username, prefs.isInvertBackground()));
			break;			
		}
	}

	/**
	 * Compares every stored account's user id with user.id. Each match sets isMe and makes that
	 * account current, so with duplicates the last match wins. isMe is never cleared here;
	 * onCreate resets it.
	 */
	public void detectMyAccounts() {

		ArrayList<TwitterAccount> my_accounts=getCachedApi().getAccounts();

		for (TwitterAccount acc: my_accounts) {
			Log.i(TAG, acc.toString()+" user_id: "+acc.getUser_id()+" show user_id: "+user.id);
			if (acc.getUser_id()==user.id) {
				isMe=true;
				getCachedApi().setAccountsByAccountId(acc.getAccount_id());

			}

		}
		Log.i(TAG,">>>>Is this my account? "+isMe);

	}
	
	/**
	 * BACK and ENDCALL both finish the activity and return true. Any other key returns false, so
	 * it is reported as not handled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean  ret_value=true;;

		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Log.i(TAG, "Back pressed");
			finish();
			break;
		case KeyEvent.KEYCODE_ENDCALL:
			Log.i(TAG, "Back pressed");
			finish();
			break;			
		default:
			ret_value=false;
		}    
		return ret_value;
	} 

	/**
	 * Opens a new profile screen. The username travels through the IPC setter, and the new
	 * instance's onCreate reads and then clears it.
	 */
	public void showProfile(String username) {
		showSpinner(true);
		Intent intent = new Intent(this, GalvibexProfile.class);
		setIPCUsername(username);	
		startActivity(intent);		
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}
	/**
	 * The menu is rebuilt every time it is shown, and nothing is added until user has loaded. Own
	 * profiles get the edit actions; other profiles get tweet, message, follow and block toggles.
	 * MY_PROFILES needs premium and more than one account, and the list entries need a Twitter
	 * account.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.removeGroup(0);
		if (user != null) {
			if (isMe) {
				menu.add(0, UPDATE_PROFILE_IMAGE_MENU_ID, 1, getText(R.string.menu_profile_image)).setIcon(R.drawable.icon_profile_photo);

				menu.add(0, UPDATE_PROFILE_LOCATION_GPS, 2, getText(R.string.menu_profile_gpsupdate)).setIcon(R.drawable.icon_geo);;	
				menu.add(0, UPDATE_PROFILE_LOCATION_MANUAL, 3, getText(R.string.menu_profile_editlocation)).setIcon(R.drawable.icon_profile_location);	
				menu.add(0, UPDATE_PROFILE_BIO,3,getText(R.string.menu_profile_editbio)).setIcon(R.drawable.icon_profile_bio);
				menu.add(0, UPDATE_PROFILE_URL,3, getText(R.string.menu_profile_editwebiste)).setIcon(R.drawable.icon_profile_website);
			} else {
				menu.add(0, SEND_TWEET_MENU_ID, 1, getText(R.string.general_sent_tweet)).setIcon(R.drawable.icon_tweet_new);
				menu.add(0, SEND_DIRECT_MESSAGE_MENU_ID, 2, getText(R.string.menu_profile_send_direct)).setIcon(R.drawable.icon_direct_new);
				if (!isFollowing) {
					menu.add(0, FOLLOW_USER_MENU_ID, 3, getText(R.string.menu_profile_follow)).setIcon(R.drawable.icon_follow_user);
				} else {
					menu.add(0, UNFOLLOW_USER_MENU_ID, 3, getText(R.string.menu_profile_unfollow)).setIcon(R.drawable.icon_unfollow_user);
				}
				if (isBlocked) {
					menu.add(0, UNBLOCK_USER_MENU_ID, 4, getText(R.string.menu_profile_unblock)).setIcon(R.drawable.icon_unblock_user);
				} else {
					menu.add(0, BLOCK_USER_MENU_ID, 4, getText(R.string.menu_profile_block)).setIcon(R.drawable.icon_block_user);	
				}
			}
			if (GalvibexCustomization.PREMIUM_ENABLE && getCachedApi().getAccounts().size() > 1) {
				menu.add(0, MY_PROFILES, 6, getText(R.string.menu_profile_myprofiles)).setIcon(R.drawable.icon_account_list);;
			}
			if (getCachedApi().getTwitterApi().getAcount().isTwitter()) {
				menu.add(0, LISTS_MENU_ID, 2, getText(R.string.menu_profile_lists)).setIcon(R.drawable.icon_view_lists);;
				menu.add(0, ADD_TO_LIST_MENU_ID, 20, getText(R.string.menu_profile_add_to_lists)).setIcon(R.drawable.icon_list_add);;
			}
		}
		return true;
	}

	/**
	 * Hands the shown username and account id to GalvibexClient with both override flags set, then
	 * finishes this screen.
	 */
	@Override
	public void setReply(){
		setIPCListOverride(true);
		setIPCTweetBoxOverride(true);
		Intent intent = new Intent(this, GalvibexClient.class);
		this.setIPCUsername(this.current_username);
		this.setIPCAccountId(user_account_id);
		is_showuser_override = false;
		startActivity(intent);
		finish();
	}

	/**
	 * Opens GalvibexClient with the given text as the reply text and no username, then finishes
	 * this screen.
	 */
	public void addTweetText(String tweet) {
		Intent intent = new Intent(this, GalvibexClient.class);	

		setIPCUsername(null);
		this.setIPCAccountId(user_account_id);
		setIPCReplyText(tweet);
		startActivity(intent);
		this.finish();
	}

	public void setUpdateText(String text){
		Intent intent = new Intent(this, GalvibexClient.class);	
		setIPCUsername(null);
		this.setIPCAccountId(user_account_id);
		setIPCReplyText(text);
		startActivity(intent);
		finish();		
	}	

	/**
	 * Opens DirectMessagesThreads for the shown user under the same account id, then finishes this
	 * screen.
	 */
	public void sendDirect() {
		Intent intent = new Intent(this, DirectMessagesThreads.class);
		setIPCUsername(current_username);
		setIPCAccountId(user_account_id);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch(item.getItemId()) {
		case BLOCK_USER_MENU_ID:
			blockuser(user.screenName);
			return true;
		case UNBLOCK_USER_MENU_ID:
			unblockuser(user.screenName);
			return true;
		case FOLLOW_USER_MENU_ID:
			// With several accounts, the user first picks which account follows, through
			// DIALOG_FOLLOW_PROFILES. With one account, the current account follows directly.
			if (getCachedApi().getAccounts().size() > 1) {
				myShowDialog(GalvibexProfile.DIALOG_FOLLOW_PROFILES); 
			} else {
				follow(user.screenName);	
			}

			return true;
		case UNFOLLOW_USER_MENU_ID:
			unfollow(user.screenName);
			return true;		
		case UPDATE_PROFILE_IMAGE_MENU_ID:
			startgallerypicker();
			return true;
		case UPDATE_PROFILE_BIO:
			myShowDialog(DIALOG_BIO_UPDATE);	
			return true;
		case UPDATE_PROFILE_URL:
			myShowDialog(DIALOG_URL_UPDATE);	
			return true;	

		case UPDATE_PROFILE_LOCATION_GPS:
			showSpinner(true);
			updateLocationProfileGPS(); 
			return true;
		case UPDATE_PROFILE_LOCATION_MANUAL:
			myShowDialog(DIALOG_LOCATION_UPDATE);
			return true;	
		case SEND_DIRECT_MESSAGE_MENU_ID:
			sendDirect();
			this.finish();
			return true;	
		case SEND_TWEET_MENU_ID:
			setReply();
			this.finish();
			return super.onOptionsItemSelected(item);
		case MY_PROFILES:
			myShowDialog(DIALOG_MY_PROFILES);
			return true;
			
		case REFRESH_MENU_ID:
			updateTweets();
			return true;
		case LISTS_MENU_ID:
			showLoadingDialog(GalvibexProfile.this.getText(R.string.info_loading).toString());
			// Fetches the user's lists off the UI thread. An empty result shows a toast instead of
			// the dialog.
			new Thread(new Runnable() { 
				public void run() {  
					try {
						current_twitter_list = getCachedApi().getTwitterApi().getUserLists(current_username);
						mHandler.post(new Runnable() { 
							public void run() {
								hideLoadingDialog();
								if (current_twitter_list.size()>0) {
									myShowDialog(DIALOG_SHOW_LISTS);	
								} else {
								    Toast.makeText(GalvibexProfile.this, getText(R.string.info_user_has_no_lists) , Toast.LENGTH_LONG).show();
								}
							}
						});
					} catch (TwitterException e) {
						handleTwitterException_is_recoverable(e,1);
					}
				}
			}).start();
			return true;	
		case ADD_TO_LIST_MENU_ID:	
			// Without premium, an upgrade prompt is shown instead of loading memberships.
			if (GalvibexCustomization.PREMIUM_ENABLE) {
				showLoadMembershipsDialog();
			} else {
				showUpgradeToProDialog(R.string.dialog_limit_managelists);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Tries the best provider's last fix first, then replaces it with the "gps" fix. When the GPS
	 * accuracy is exactly 0.0 and a "network" provider exists, the network fix is used instead.
	 */
	private void updateLocationProfileGPS() {
		Location currentLocation = null;
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		try {
			currentLocation = lm.getLastKnownLocation(lm.getBestProvider(new Criteria(),true));
		} catch (Exception e) {
			Log.i(TAG,"can get last known location");
		}
		try {
			currentLocation = lm.getLastKnownLocation("gps");
			// A null GPS fix throws here. The catch below then falls back to the best provider's
			// last fix again.
			Log.i(TAG,"Accurancy: "+currentLocation.getAccuracy());
			// The empty branch keeps the GPS fix when its accuracy is non-zero or there is no
			// network provider.
			if (!(currentLocation.getAccuracy() ==0.0) || !(lm.getAllProviders().contains("network"))) {

			} else {
				try {
					currentLocation = lm.getLastKnownLocation("network");
				} catch (Exception e) {
					Log.i(TAG, "Location just doesnt work: "+e.toString());
				}
			}
		} catch (Exception e) {
			Log.i(TAG,"Get Location failed: "+ e.toString());

			Log.i(TAG,"best provider: "+lm.getBestProvider(new Criteria(),true));

			try {
				currentLocation = lm.getLastKnownLocation(lm.getBestProvider(new Criteria(),true));
			} catch (Exception ex) {
				Log.i(TAG, "Location just doesnt work: "+ex.toString());
				Toast.makeText(this,  this.getText(R.string.alert_location_service_na), Toast.LENGTH_LONG).show();
			}
		}
		// No fix from any path shows the no-signal toast, and the profile location is left
		// unchanged.
		if (currentLocation == null) {
			Toast.makeText(this,  this.getText(R.string.info_gps_no_signal_title), Toast.LENGTH_LONG).show();
		} else {
			updateLocation(new Double(currentLocation.getLatitude()), new Double(currentLocation.getLongitude()) );
		}
	}

	/**
	 * Opens a chooser for any image content with request code 8; onActivityResult receives the
	 * result.
	 */
	void startgallerypicker() {

		Intent sendIntent = new Intent(Intent.ACTION_GET_CONTENT);
		sendIntent.setType("image/*");
		startActivityForResult(Intent.createChooser(sendIntent, null),8);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		try {
			// The returned intent's URI string is passed on as the filename. When no intent comes
			// back, this throws, and the catch only logs it.
			String filename = intent.toURI();
			if (filename != null && filename.length() > 0) { 
				Log.i(TAG, "Got Filename + "+filename);
				updateProfileImage(capi.getAccount(),filename,user);
			} else {
				popupMessage = getText(R.string.alert_profileimageupload_failed).toString();
				myShowDialog(1);	
			}
		} catch (Exception e) {
			Log.i(TAG,"uploading photo extension "+e);
			e.printStackTrace();
		}
	}
	
	/**
	 * The superclass gets the first chance: any dialog it returns for an id wins over the cases
	 * below. Each text-entry dialog is prefilled from the loaded user and sends its text to the
	 * matching update method on OK.
	 */
	protected Dialog onCreateDialog(int id) {
		Log.i(TAG, "TwidroydProfile.onCreateDialog: " + id);
		Dialog dialog = super.onCreateDialog(id);
		if (dialog != null) {
			return dialog;
		}

		switch (id) {		
		case DIALOG_LOCATION_UPDATE:
			final View textEntryView = LayoutInflater.from(this).inflate(R.layout.simple_text_entry, null);
			EditText e =(EditText)textEntryView.findViewById(R.id.text_edit);
			e.setText(user.location);
			return new AlertDialog.Builder(this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(R.string.dialogtitle_location)
			.setView(textEntryView)
			.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					/* User clicked OK so do some stuff */
					EditText e=(EditText)textEntryView.findViewById(R.id.text_edit);
					updateManualLocation(e.getText().toString());
				}
			})
			.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.create();	
		case DIALOG_BIO_UPDATE:				
			final View bioEntryView = LayoutInflater.from(this).inflate(R.layout.simple_text_entry, null);
			EditText bioEdit =(EditText)bioEntryView.findViewById(R.id.text_edit);
			bioEdit.setText(user.description);
			return new AlertDialog.Builder(this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(R.string.dialogtitle_bio)
			.setView(bioEntryView)
			.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					/* User clicked OK so do some stuff */
					EditText e=(EditText)bioEntryView.findViewById(R.id.text_edit);
					updateBio(e.getText().toString());
				}
			})
			.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.create();
		case DIALOG_URL_UPDATE:	

			final View urlEntryView = LayoutInflater.from(this).inflate(R.layout.simple_text_entry, null);
			EditText urlEdit =(EditText)urlEntryView.findViewById(R.id.text_edit);
			// A missing website prefills an empty field instead of null.
			urlEdit.setText(user.website != null ? user.website.toString() : "");
			return new AlertDialog.Builder(this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(R.string.dialogtitle_url)
			.setView(urlEntryView)
			.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					/* User clicked OK so do some stuff */
					EditText e=(EditText)urlEntryView.findViewById(R.id.text_edit);
					updateUrl(e.getText().toString());
				}
			})
			.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.create();

		// Choosing an account switches the username, the account id, the title (without
		// truncation) and the API account, then reloads the whole profile.
		case DIALOG_MY_PROFILES:
			dialog = new AccountDialog(this) {
				public void onSelectListener(int account_id) {
					TwitterAccount acc = getCachedApi().getAccounts().get(getCachedApi().getAccountOrderIdFromAccountId(account_id));
					current_username=acc.getUsername();
					user_account_id = account_id;
					title_text.setText(getText(R.string.activity_title_profile) + " "+current_username);
					getCachedApi().getTwitterApi().setAccount(acc);
					showTweets(true);
					dismiss();
				}			
			};
			return dialog;
		// Follows the shown user from the chosen account, which stays as the API's current account
		// afterwards.
		case DIALOG_FOLLOW_PROFILES:
			dialog = new AccountDialog(this) {
				public void onSelectListener(int account_id) {
					TwitterAccount acc = getCachedApi().getAccounts().get(getCachedApi().getAccountOrderIdFromAccountId(account_id));
					getCachedApi().getTwitterApi().setAccount(acc);
					follow(user.screenName);
					dismiss();
				}			
			};
			return dialog;	
		// Passes the chosen list URI to ListTimeline through the static IPC field before starting
		// it.
		case DIALOG_SHOW_LISTS:
			dialog = new TwitterListDialogByName(this,current_twitter_list) {
				public void onSelectListener(String listuri) {
				    Toast.makeText(GalvibexProfile.this, "Opening List "+listuri , Toast.LENGTH_LONG).show();
					GalvibexActivity.setIpc_listuri(listuri);
					Intent intent = new Intent(GalvibexProfile.this, ListTimeline.class);
					GalvibexProfile.this.startActivity(intent);	
					dismiss();
				}			
			};
			return dialog;	
		case DIALOG_LISTMEMBER:
			dialog = new ListMemberDialog(this);
			return dialog;
		default:
			return null;
		}
	}


	//----------------------------------------------------------------------------------
	void updateTweets() {
		// Empties the shared list, installs a fresh timeline adapter with the same backward paging
		// as column 1, and reloads the profile through showTweets.
		tweetlists.clear();
		listadapter = new TweetAdapter(getListView(), tweetlists, mHandler, 
				prefs.getFontSize(), prefs.isEnableRealNames(), this, false, prefs.isInvertBackground());
		setLoadMore(true);
		listadapter.setLoadMoreAdapter(new TweetAdapter.LoadMoreAdapter(listadapter) {
			@Override
			public List loadmore() {
				return tweetlists.size()>0 ? getCachedApi().getTwitterApi().getUserTimelineBeforeProfile(current_username,
						40, ((TwitterApiWrapper.Tweet) tweetlists.get(tweetlists.size() - 1)).id) :
							getCachedApi().getTwitterApi().getUserTimelineforProfile(current_username,
									40, 0L);					
			}
		});
		setListAdapter(listadapter);
		showTweets(true);
	}		


	/**
	 * For each list, the API is switched to the list's owner before membership is queried, and the
	 * result is stored under the list URI. The API is therefore left on the last list's owner. Any
	 * TwitterException stops the loop before the dialog opens.
	 */
	public void showLoadMembershipsDialog() {
		showLoadingDialog(GalvibexProfile.this.getText(R.string.info_dialog_loading_userlists).toString());
		users_list_memberships.clear();
		new Thread(new Runnable() { 
			public void run() {  
				try {
					current_lists=getCachedApi().getAllLists();
					for (TwitterApiWrapper.TwitterList current_twitterlist : current_lists) {
						getCachedApi().setAccountByUserName(current_twitterlist.getListowner());
						users_list_memberships.put(current_twitterlist.getUri(), getCachedApi().getTwitterApi().showListMember(current_twitterlist, user.id));	
					}   
					mHandler.post(new Runnable() { 
						public void run() {
							hideLoadingDialog();
							myShowDialog(DIALOG_LISTMEMBER);	
						}
					});
				} catch (TwitterException e) {
					handleTwitterException_is_recoverable(e,1);
				}
			}
		}).start();		
	}

	/**
	 * Instead of toggling a tweet box on this screen, the request goes to GalvibexClient through
	 * setReply.
	 */
	@Override
	protected void toggleTweetbox() {
		setReply();
		finish();
	}

	@Override
	public void showTweetBox(boolean show) {

	}	

	/**
	 * Chooses the panel background from the invert-background preference.
	 */
	@Override
	protected void setup_tweetboxstyle(View l) {
		if (prefs.isInvertBackground()) {
			l.setBackgroundResource(R.drawable.profile_panel_background_inverted);
		} else {
			l.setBackgroundResource(R.drawable.profile_panel_background);
		}
	}

	
	
	/**
	 * Backs the counts view with three fixed rows. getItemId returns the row's title string
	 * resource, and getValue uses that id to pick which count to show.
	 */
	private class UserColumnsAdapter extends BaseAdapter {
		/**
		 * The order must stay tweets, followers, friends. The click handler maps row i to column
		 * i+1, and selectColumn expects 1 for tweets, 2 for followers and 3 for friends.
		 */
		private int[] mTitles = new int[] { R.string.pref_tweets, R.string.menu_followers, R.string.menu_friends };

		public UserColumnsAdapter(Context context) {

		}

		public int getCount() {
			return mTitles.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return mTitles[position];
		}

		public View getView(int position, View convertView,
				ViewGroup parent) {
			ViewHolder sv;
			// New rows are inflated and get a ViewHolder tag with colours set once. Recycled rows
			// reuse the tag, so only the texts are set again.
			if (convertView == null) {
				
				convertView = factory2.inflate(R.layout.list_item_profile_column, null);
				
				sv = new ViewHolder();
				sv.text1 = (TextView) convertView.findViewById(R.id.text1);  
				sv.text2 = (TextView) convertView.findViewById(R.id.text2);
				sv.text3 = (TextView) convertView.findViewById(R.id.text3);
				if (prefs.isInvertBackground()) {
					sv.text1.setTextColor(Color.WHITE);
					sv.text2.setTextColor(Color.WHITE);
					sv.text3.setTextColor(Color.WHITE);
				} else {
					sv.text1.setTextColor(getResources().getColor(R.color.text_color));
					sv.text2.setTextColor(getResources().getColor(R.color.text_color));
					sv.text3.setTextColor(getResources().getColor(R.color.text_color));
				}
				convertView.setTag(sv);
				
			} else {
				sv = (ViewHolder) convertView.getTag();
			}
			sv.text1.setText(mTitles[position]);
			sv.text3.setText(getValue(mTitles[position]));
			return convertView;
		}

		/**
		 * Turns a title resource id into a count string, e.g. statuses_count 1523 gives "1523".
		 * Unmatched ids return null.
		 */
		public String getValue(int type) {
			String s;
			switch (type){
			case R.string.pref_tweets:
				s = ""+user.statuses_count;
				break;
			case R.string.menu_favorites:
				s = ""+user.favorites_count;
				break;
			case R.string.menu_friends:
				s = ""+user.friends_count;
				break;
			case R.string.menu_followers:
				s = ""+user.followers_count;
				break;
			default:
				s = null;
			}
			return s;
		}
		public class ViewHolder {
			public TextView text1;
			public TextView text2;
			public TextView text3;
		}
	}
	/**
	 * Shows one checkbox per list and saves only the memberships the user changed. It depends on
	 * current_lists and users_list_memberships, which showLoadMembershipsDialog fills before it
	 * opens this dialog.
	 */
	public class ListMemberDialog extends Dialog {
		LinearLayout buttonbox;
		public ListMemberDialog(Context context) {
			super(context);
		}
		public void onStart() {
			Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
			buttonCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ListMemberDialog.this.dismiss();
				}
			});

			buttonbox = (LinearLayout) findViewById(R.id.buttonBox);
			// Clears earlier checkboxes because onStart runs each time the dialog is shown.
			buttonbox.removeAllViews();

			for (TwitterApiWrapper.TwitterList acc : current_lists) {
				CheckBox b = new CheckBox(getBaseContext());
				b.setTag(acc.getUri());
				b.setText(acc.toString());
				// Each list got a map entry in showLoadMembershipsDialog before this dialog
				// opened, so this lookup finds a value.
				b.setChecked(users_list_memberships.get(acc.getUri()));
				Log.i(TAG,"ListMemberDialog ::onStart >> "+acc.toString());
				// Inserting at index 0 lists the checkboxes in the reverse order of current_lists.
				buttonbox.addView(b, 0);
			}
			Button buttonRefresh = (Button) findViewById(R.id.buttonRefresh);
			buttonRefresh.setText(getText(R.string.info_lists_savesubscriptions));
			buttonRefresh.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showLoadingDialog(GalvibexProfile.this.getText(R.string.info_lists_savingmemberships).toString());
					new Thread(new Runnable() { 
						public void run() {  					
							try {
								// Walks the checkboxes by their URI tags and switches to each
								// list's owner. Only changed boxes call the API, e.g. a box now
								// checked whose stored value was false calls addListMember.
								int child_count =buttonbox.getChildCount();
								TwitterApiWrapper.TwitterList current_list;
								
								for (int i = 0; i < child_count; i++)  {
									current_list=current_lists.getByUri((String)buttonbox.getChildAt(i).getTag());	
									getCachedApi().setAccountByUserName(current_list.getListowner());
									boolean new_value = ( (CheckBox)buttonbox.getChildAt(i)).isChecked();
									boolean old_value = users_list_memberships.get(current_list.getUri());
									if (new_value != old_value) {
										if (new_value) {
											getCachedApi().getTwitterApi().addListMember(current_list, user.id);
											trackEvent("list", "addmember");	
										} else {
											getCachedApi().getTwitterApi().removeListMember(current_list, user.id);
											trackEvent("list", "removemember");	
										}
									}
				   
								}
								mHandler.post(new Runnable() { 
									public void run() {
										try {
											hideLoadingDialog();
											isUpdating=false;
										} catch (Exception e) {
											e.printStackTrace();	
											isUpdating=false;
										}
									}
								});
								// The subscribed lists are synced on the same background thread
								// after every change has been sent.
								getCachedApi().syncSubscribedLists();
							} catch (Exception e) {
								Log.i("SaveSubscription EXEPTION",": "+e.toString());
								// On any failure, popupMessage becomes the service name followed
								// by " Error", and dialog 1 shows it.
								popupMessage=new StringBuilder(String.valueOf(capi.getAccount().serviceName())).append(" Error").toString();
								mHandler.post(new Runnable(){
									public void run() {
										try {
											myShowDialog(1);
											hideLoadingDialog();
										} catch (Exception ex) {
										}
									}
								});
								isUpdating=false;
								e.printStackTrace();
							}


						}
					}).start();
					

					// The dialog closes as soon as the save thread starts. The loading dialog
					// stays up until the thread posts hideLoadingDialog.
					ListMemberDialog.this.dismiss();
				}
			});
		}
		/**
		 * Sets the content layout that onStart's findViewById calls rely on, then sets the title
		 * and description.
		 */
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_subscribedlists);
			setTitle(GalvibexProfile.this.getText(R.string.dialog_list_memberships_title));
			TextView desc=(TextView) findViewById(R.id.dialog_description);
			desc.setText(GalvibexProfile.this.getText(R.string.dialog_list_memberships_description));
		} 
	}	

}
