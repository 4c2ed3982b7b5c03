/*
 * Shows one user's profile: a header with avatar, name, bio, location, mute and follow status,
 * above a list that shows either a row of counts or one collection (tweets, followers, friends,
 * favorites, lists). A username from the intent or from in-screen navigation goes through showUser
 * and updateTweets to showTweets. showTweets fetches the profile and timeline on a worker thread
 * and posts the results back through mHandler. For a profile owned by a stored account the menu
 * offers profile editing; otherwise it offers following, blocking, muting, messaging and list
 * membership. current_username, tweetlists, isMe and isFollowing come from TimelineActivity and
 * are shared across these steps.
 */
package com.galvibex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Browser;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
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

import com.velratra.android.api.FlurryLogging;
import com.galvibex.misc.TwitterApiWrapper.Tweet;
import com.galvibex.misc.TwitterApiWrapper.TwitterList;
import com.galvibex.misc.TwitterApiWrapper.User;
import com.velratra.android.transport.HttpTransport;
import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterApiWrapper;
import com.galvibex.misc.TwitterException;
import com.galvibex.misc.TwitterListArray;
import com.velratra.android.ui.ImageCache;
import com.galvibex.activity.UserTimeline;
import com.galvibex.GalvibexPreferences;
import com.galvibex.oauth.Keys;
import com.galvibex.ui.FavoritesAdapter;
import com.galvibex.ui.FollowersAdapter;
import com.galvibex.ui.FriendsAdapter;
import com.galvibex.ui.TweetAdapter;
import com.galvibex.ui.TwitterListAdapter;
import com.galvibex.misc.TwitterApiPlus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Profile screen built on TimelineActivity. The profile, timeline, list-membership and
 * image-upload calls here run off the UI thread and reach the views only through mHandler posts,
 * so mHandler must exist before any of them start.
 */
public class GalvibexProfile extends TimelineActivity {
	/**
	 * Menu item ids read by onPrepareOptionsMenu and onOptionsItemSelected; each must stay
	 * distinct from the others in the same switch, including REFRESH_MENU_ID and
	 * ADD_TO_LIST_MENU_ID below.
	 */
	private static final int SEND_TWEET_MENU_ID = 17;
	private static final int UNBLOCK_USER_MENU_ID = 4;
	private static final int UNFOLLOW_USER_MENU_ID = 6;
	private static final int FOLLOW_USER_MENU_ID = 5;
	private static final int SEND_DIRECT_MESSAGE_MENU_ID = 7;
	private static final int BLOCK_USER_mNU_ID = 3;
	private static final int UPDATE_PROFILE_IMAGE_MENU_ID = 2;
	private static final int UPDATE_PROFILE_LOCATION_MANUAL  = 9;
	private static final int UPDATE_PROFILE_LOCATION_GPS = 8;
	private static final int MY_PROFILES = 13;
	private static final int UPDATE_PROFILE_BIO = 10;
	private static final int UPDATE_PROFILE_URL = 11;
	private static final int ADD_USER_TO_UBERBAR = 65;
	private final int REFRESH_MENU_ID = 61;
	private final int ADD_TO_LIST_MENU_ID = 63;
	/**
	 * Cleared when a list-membership save or a failed profile load finishes.
	 */
	boolean isUpdating = false;
	private static final int BLOCK_USER_MENU_ID = 66;
	private static final int MUTE_USER = 64;

	/**
	 * Intent extra naming the account whose API session should be used; handleIntentData reads it
	 * with a default of 0.
	 */
	public  static final String EXTRA_ACCOUNT_ID = "EXTRA_ACCOUNT_ID";

	/**
	 * Dialog ids for onCreateDialog, which builds them only when the base class returned no dialog
	 * for the id.
	 */
	static final int DIALOG_LOCATION_UPDATE=701;
	static final int DIALOG_BIO_UPDATE=702;
	static final int DIALOG_URL_UPDATE=703;
	static final int DIALOG_MY_PROFILES = 704;
	static final int DIALOG_FOLLOW_PROFILES = 705;
	static final int DIALOG_LISTMEMBER = 707;

	/**
	 * The profile last fetched by showTweets, null until the first fetch finishes; menus, dialogs
	 * and list-membership calls read it, and onPrepareOptionsMenu offers no items while it is
	 * null.
	 */
	User user;

	TextView user_following;
	/**
	 * Account id taken from the intent or from the account picker; setReply passes it to the tweet
	 * box so replies go out from that account.
	 */
	int user_account_id;

	/**
	 * Bundles the image URI, the profile being changed and the posting account into the single
	 * AsyncTask argument.
	 */
	private class UpdateProfileImageParams{
		String url;
		User user;
		TwitterAccount account;
		public UpdateProfileImageParams(String _url, User _user, TwitterAccount _account){
			url = _url;
			user = _user;
			account = _account;
		}
	}

	/**
	 * Uploads a new profile image in the background and refreshes the local avatar cache. The
	 * result is null on success, or an error message otherwise. A watchdog thread cancels the task
	 * after 24 s, which routes to onCancelled instead of onPostExecute.
	 */
	private class UpdateProfileImageTask extends AsyncTask<UpdateProfileImageParams, Void, String>{

		@Override
		protected String doInBackground(UpdateProfileImageParams... params) {
			String result=null;
			// The upload uses the account passed in, not whichever account TwitterApiPlus
			// currently has selected.
			try {
                (new TwitterApiWrapper(params[0].account)).updateProfileImage(GalvibexProfile.this, params[0].url);
                // doInBackground runs off the UI thread, so the dialog change is posted to
                // mHandler.
                if(mHandler!=null)
                    mHandler.post(new Runnable(){public void run(){showLoadingDialog(getText(R.string.info_loading).toString());}});
                try{
					// Waits 5 s before re-reading the profile; an interrupt here, such as the one
					// from the timeout cancel, is only logged and the remaining steps still run.
					Thread.sleep(5000);
				}catch(InterruptedException e){Log.i(GalvibexActivity.TAG, "Profile API wait -- sleep interrupted");}
				// The old avatar is cached under its hash. Dropping it and re-reading the profile
				// gives the new hash, and the picked image is handed to
				// ImageCache.fakeProfileImage under the cache path for that hash, so the new
				// avatar can show without a fresh download.
				ImageCache.deleteCacheFor(params[0].user.getAvatarHash());
				User newuser = TwitterApiPlus.getInstance().getTwitterApi().show(params[0].user.screenName);
				ImageCache.fakeProfileImage(getBaseContext(), params[0].url, GalvibexPreferences.imageCachePath + newuser.getAvatarHash());
			} catch (TwitterException e) {
				Log.i(GalvibexActivity.TAG, "Upload Twitter Exception");
				e.printStackTrace();
				result = getText(R.string.alert_connection_failed).toString();
			} catch (FileNotFoundException e){
				// FileNotFoundException is an IOException, so it has to be caught before the
				// IOException clause to get the connection-failed text; the last clause takes
				// anything else, such as a null profile from show().
				Log.i(GalvibexActivity.TAG, "Upload FileNotFoundException Exception");
				e.printStackTrace();
				result = getText(R.string.alert_connection_failed).toString();
			} catch (IOException e){
				Log.i(GalvibexActivity.TAG, "Upload IOException Exception");
				e.printStackTrace();
				result = e.toString();
			}catch(Exception e){
				Log.i(GalvibexActivity.TAG, "Upload Exception Exception");
				e.printStackTrace();
				result = e.toString();
			}
			return result;
		}
		@Override
		protected void onPreExecute(){
			showSpinner(true);
			showLoadingDialog(getText(R.string.info_uploading).toString());
			is_sending = true;
			// Watchdog: after 24 000 ms it calls cancel(true). If the task has already finished,
			// this has no effect on the shown result; otherwise the worker is interrupted and
			// onCancelled reports failure.
			Thread timeout_thread = new Thread(){
				public void run(){
					try {
						Thread.sleep(24000);
						UpdateProfileImageTask.this.cancel(true);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
			timeout_thread.start();
		}

		@Override
		protected void onCancelled(){
			// Runs instead of onPostExecute once the cancel took effect, so this is the only path
			// that clears the spinner, the dialog and is_sending after a timeout.
			popupMessage = getText(R.string.alert_profileimageupload_failed).toString();
			Log.i(GalvibexActivity.TAG, "::Upload Photo Cancelled");
			showSpinner(false);
			hideLoadingDialog();
			is_sending = false;
			myShowDialog(DIALOG_ERROR);
		}
		@Override
		protected void onPostExecute(String result){
			showSpinner(false);
			hideLoadingDialog();
			is_sending = false;
			// A null result means every step in doInBackground succeeded; showTweets(true) then
			// reloads the profile so the header shows the new avatar.
			if (result == null){

				Toast.makeText(GalvibexProfile.this, getText(R.string.info_profile_image_updated), Toast.LENGTH_LONG).show();
				showTweets(true);
			} else {
				popupMessage = result;
				Log.i(GalvibexActivity.TAG, "Show error dialog with message: " + result);
				myShowDialog(DIALOG_ERROR);
			}


		}

	}

	/**
	 * Checkbox dialog for adding the shown user to, or removing them from, each list owned by the
	 * stored accounts. It reads current_lists and users_list_memberships, which
	 * showLoadMembershipsDialog fills before showing it, so every list needs an entry in the map.
	 */
	public class ListMemberDialog extends Dialog{
		public ListMemberDialog(Context context) {
			super(context);
		}

		/**
		 * Holds one CheckBox per list; each box's tag is the list URI, which the save handler uses
		 * to find the list again.
		 */
		LinearLayout buttonbox;
		/**
		 * Runs each time the dialog is shown, so the boxes are rebuilt from the latest
		 * memberships; removeAllViews keeps them from piling up when the dialog reopens.
		 */
		@Override
		public void onStart(){

			Button buttonCancel = (Button)findViewById(R.id.buttonCancel);
			buttonCancel.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					dismiss();

				}
			});

			buttonbox = ((LinearLayout) findViewById(R.id.buttonBox));
			buttonbox.removeAllViews();
			//Build one checkbox per list
			for (Iterator<TwitterList> it = current_lists.iterator(); it.hasNext();){
				TwitterList acc = it.next();

				CheckBox b = new CheckBox(getBaseContext());
				b.setTag(acc.getUri());
				b.setText(acc.toString());
				b.setChecked(users_list_memberships.get(acc.getUri()));
				Log.i(GalvibexActivity.TAG, "ListMemberDialog ::onStart >> " + acc.toString());
				// Adding at index 0 puts each new box first, so the boxes appear in the reverse
				// order of current_lists.
				buttonbox.addView(b, 0);

			}

			Button buttonRefresh = (Button)findViewById(R.id.buttonRefresh);
			buttonRefresh.setText(getText(R.string.info_lists_savesubscriptions));
			buttonRefresh.setOnClickListener(new View.OnClickListener() {

				// Save flow: for each box, switch the API account to the list's owner, then call
				// add or remove only when the box differs from the loaded membership, so unchanged
				// boxes make no call. Example: a list loaded as member (true) with its box now
				// unchecked (false) leads to removeListMember.
				public void onClick(View v) {
					showLoadingDialog(getText(R.string.info_lists_savingmemberships).toString());
					(new Thread(new Runnable(){
						public void run(){
							try{
								//Run API calls in a thread then have the handler hide the dialog.
								int child_count = buttonbox.getChildCount();
								for (int i = 0; i < child_count; i++){

									//get the correct account
									TwitterList current_list = current_lists.getByUri((String) buttonbox.getChildAt(i).getTag());
									// Each change is made by the list's owning account, so the
									// account switch comes first and stays in place afterwards.
									TwitterApiPlus.getInstance().setAccountByUserName(current_list.getListowner());

									//modify the membership as needed
									boolean new_value = ((CheckBox) buttonbox.getChildAt(i)).isChecked();
									boolean old_value = users_list_memberships.get(current_list.getUri());
									if (new_value != old_value) {
										if (new_value){
											//add member
											TwitterApiPlus.getInstance().getTwitterApi().addListMember(current_list, user.id);
											FlurryLogging.trackEvent("list", "addmember");
										} else {
											//remove member
											TwitterApiPlus.getInstance().getTwitterApi().removeListMember(current_list,user.id);
											FlurryLogging.trackEvent("list", "removemember");
										}
									}
								}

								// The hide is posted before syncSubscribedLists runs, so the
								// loading dialog closes while the resync is still going on in the
								// background.
								mHandler.post(new Runnable(){
									public void run(){
										//run this inside the handler to edit the popup
										try{
											hideLoadingDialog();
											isUpdating = false;
										}catch (Exception e) {
											e.printStackTrace();
											isUpdating = false;
										}
									}
								});

								//re-sync the whole data service
								TwitterApiPlus.getInstance().syncSubscribedLists();

							} catch (Exception e) {
								Log.i("SaveSubscription EXEPTION", ": " + e.toString());
								// The message names the service of whichever account was selected
								// last in the loop.
								popupMessage = TwitterApiPlus.getInstance().getAccount().serviceName() + " Error";
								mHandler.post(new Runnable(){
									public void run(){
										try{
											myShowDialog(DIALOG_ERROR);
											hideLoadingDialog();
										}catch (Exception e) {}
									}
								});
								isUpdating = false;
								e.printStackTrace();
							}
						}
					})).start();
					// The dialog is dismissed straight away, while the worker keeps reading the
					// checked states from buttonbox.
					dismiss();
				}
			});


		}
		/**
		 * Sets the layout and texts once; onStart then fills in the boxes.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState){
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_subscribedlists);
			setTitle(getText(R.string.dialog_list_memberships_title));

			TextView desc = (TextView)findViewById(R.id.dialog_description);
			desc.setText(getText(R.string.dialog_list_memberships_description));
		}


	}

	/**
	 * The title shows at most the first 10 characters of the name plus "...": "abcdefghijkl"
	 * becomes "abcdefghij...", while a 10-character name is shown whole. Nothing changes while
	 * current_username is null.
	 */
	@Override
	public void populateTitleBarDescription(){

		if (current_username != null) {
			if (current_username.length() > 10){
				setTitle(getText(R.string.activity_title_profile) + " " + current_username.subSequence(0, 10)+"...");
			} else {
				setTitle(getText(R.string.activity_title_profile) + " " + current_username);
			}

			setColumnTitle("");
		}
	}

	/**
	 * Switches the screen to another user in place: it stores the trimmed name, blanks the header
	 * and starts a fresh load through updateTweets. isMe is reset here because detectMyAccounts
	 * only ever sets it to true.
	 */
	private void showUser (String username){
		current_username = username;
		current_username = current_username.trim();
		populateTitleBarDescription();
		clearUserView();
		isMe = false; //Default to false, and detect it when possible
		assignDockLayouts(-1);
		showSpinner(true);
		updateTweets();
	}

    /**
     * The account id argument is not passed on; the profile loads with whichever API account is
     * current.
     */
    @Override
	public void showProfile (String username, int aid){
		showUser(username);
	}

    /**
     * Resolves the username from the intent and selects the API account, then loads that profile.
     * Precedence is the data URI path, then the action string, then an IPC name, then the default
     * account's username. For data "/alice" or action "/alice", dropping the first character gives
     * "alice".
     */
    private void handleIntentData(Intent i) {
        //Is this intent to view a user profile?
        if (i.getData() != null) {
            current_username = i.getData().getPath();
            current_username = current_username.substring(1);
        } else if (i.getAction() != null) {
            current_username = i.getAction();
            current_username = current_username.substring(1);
        } else { //no username provided. Get me!
            //Default is username of the default account.
            current_username = TwitterApiPlus.getInstance().getDefaultAccount().getUsername();

            //Username from IPC Intent
            if (getIPCUsername() != null){
                current_username = getIPCUsername();
                // Clearing the IPC name makes it apply to one launch only.
                setIPCUsername(null);
            }
        }

        //username is undefined if it contains a path. fix...
        if (current_username.contains("//")){
            // A value holding "//" is treated as a full URI, and only its path, minus the leading
            // slash, is kept as the name.
            Uri pathbreaker = Uri.parse(current_username);
            current_username = pathbreaker.getPath();
            current_username = current_username.substring(1);
        }

        //Account Id of the user
        user_account_id = i.getIntExtra(EXTRA_ACCOUNT_ID,0);

        //Switch the API to the given account
        if (user_account_id > -1 && !application.isAnonymousUser()) {
            // A missing extra gives 0, which passes the > -1 test, so account id 0 is then looked
            // up. The id is mapped to its position in the account list before the account is
            // selected; anonymous sessions keep their current account.
            TwitterApiPlus.getInstance().getTwitterApi()
                    .setAccount(TwitterApiPlus.getInstance().getAccounts()
                            .get(TwitterApiPlus.getInstance().getAccountOrderIdFromAccountId(user_account_id)));
        }

        if (current_username == null) {
            Log.i(TAG, "profile called, but no username given");
        } else {
            showUser(current_username);
        }

    }

	/**
	 * Builds the layout: two list header views (the profile and column header, then the column
	 * title bar), the item-click routing and the grey text colours. It then hands the launching
	 * intent to handleIntentData.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		//Draw screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_profile);
		actvitySpinner = (ProgressBar)findViewById(R.id.activityspinner);
		activityText = ((TextView)findViewById(R.id.progresstext));
		disableShake = true;

		// Positions count both header views. With UserColumnsAdapter, position 2 is the first row
		// (Tweets) and position-1 maps it to selectColumn(1), so rows at positions 2 to 6 map to
		// columns 1 to 5. Other adapters subtract getHeaderViewsCount(), so position 2 is item 0.
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> items, View sview, int position, long id) {
				// User selected on item in the timeline

				if (getListAdapter() instanceof UserColumnsAdapter) {
					selectColumn(position-1);
				} else if (getListAdapter() instanceof FollowersAdapter || getListAdapter() instanceof FriendsAdapter) {
					//Followers and friends open the user dialog
					try {
						// A follower or friend opens TweetUserDialog for that name; a failed
						// lookup is ignored.
						String username = ((User)getListAdapter().getItem(position-getListView().getHeaderViewsCount())).screenName;
                        new TweetUserDialog(GalvibexProfile.this, username).show();
					} catch (Exception e) {}
				} else {
					if (getListAdapter() instanceof TwitterListAdapter) {
						if (twitterListAdapter.getCount() > 0 && position - getListView().getHeaderViewsCount() >= 0) {
							Log.i(GalvibexActivity.TAG, "TwitterListAdapter handling");
							Intent i = new Intent(GalvibexProfile.this, GalvibexClient.class);
							// The list URI is handed over both through the static
							// ListTimeline.open_list and as the intent data, and the extra selects
							// the list tab of GalvibexClient.
							ListTimeline.open_list = ((TwitterList)twitterListAdapter.getItem(position-getListView().getHeaderViewsCount())).getUri();
							i.putExtra("TabName", "TAB_LISTMANAGER");
							i.setData(Uri.parse(((TwitterList)twitterListAdapter.getItem(position-getListView().getHeaderViewsCount())).getUri()));
							startActivity(i);
						}
					} else if (getListAdapter() instanceof FavoritesAdapter) {
						try {
							currentStatus = (Tweet) getListAdapter().getItem(position-getListView().getHeaderViewsCount());
							myShowDialog(DIALOG_TWEET);
						} catch (Exception e) {}
					} else {
						//something in the tweet list
						if(GalvibexProfile.this.setCurrentStatus(id)) myShowDialog(DIALOG_TWEET);
					}
				}
			}
		});

		// Kept as a field because UserColumnsAdapter inflates its rows with it.
		factory2 = LayoutInflater.from(this);
		LinearLayout columSwitcher = (LinearLayout)(factory2.inflate(R.layout.partial_profile_columns, null));
		getListView().addHeaderView(columSwitcher);

    	radioColumTitle = new TextView(this);
    	radioColumTitle.setVisibility(View.VISIBLE);
    	radioColumTitle.setGravity(Gravity.CENTER);
        radioColumTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        radioColumTitle.setTextColor(Color.WHITE);
        radioColumTitle.setBackgroundDrawable(application.getTwidroydTheme().getWidgetBackgroundDrawable());
    	// The title bar is the second header; tapping it returns to the count overview (column 0).
    	getListView().addHeaderView(radioColumTitle);

    	getListView().setHeaderDividersEnabled(false);

    	radioColumTitle.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				selectColumn(0);
			}
    	});

    	// Placeholder adapter over tweetlists; updateTweets and selectColumn(1) replace it.
    	listadapter = new TweetAdapter(tweetlists, this, application, true);

		//Set all headings to gray
		for (int i = 0; i < columSwitcher.getChildCount(); i++) {
			if (columSwitcher.getChildAt(i) instanceof TextView) {
				((TextView)columSwitcher.getChildAt(i)).setTextColor(Color.DKGRAY);
			}
		}

		//Set all profile facts to gray
		RelativeLayout userFacts = (RelativeLayout) columSwitcher.findViewById(R.id.user_profile_layout);
		for (int i = 0; i < userFacts.getChildCount(); i++) {
			if (userFacts.getChildAt(i) instanceof TextView) {
				((TextView)userFacts.getChildAt(i)).setTextColor(Color.DKGRAY);
			}
		}

        // Has to run after the headers exist, because showUser fills the header views.
        handleIntentData(getIntent());
	}

    /**
     * Pulls all the Twitter Data from the Twitter API
     */
	@Override
	public void showTweets(boolean jump_to_timeline) {

		// Starts the load: a worker fetches the profile and the first 40 tweets and posts the
		// header and list updates, while this method at once rebuilds the lists adapter for
		// current_username. Handler() binds to the calling thread's looper, so this lazy creation
		// relies on showTweets first running on the UI thread.
		if(mHandler==null)mHandler = new Handler();
		// Read again on every load, so assignUserToView and the menu reflect mutes set elsewhere.
		isMuted = TwitterApiPlus.getInstance().isMutedU(current_username);
		//Loading data for Tweets and Profile Landing Pane
		showSpinner(true);

		new Thread(new Runnable(){
			public void run(){
				try {
					user = TwitterApiPlus.getInstance().getTwitterApi().show(current_username);
					// A null profile takes the same path as an API failure.
					if (user == null) {
						throw new TwitterException("Error getting user profile", 0);
					}

					// Must follow the fetch: it compares the stored accounts with user.id and may
					// switch the API account before the follow check and the timeline call.
					detectMyAccounts();

					//Get Profile Picture - Cache and insert onto the screen
					loadProfileImage();

					// The header views are touched only on the UI thread, so they are filled
					// through the handler.
					mHandler.post(new Runnable(){ public void run(){ assignUserToView(user); } });

					hideLoadingDialog();

					try{
						if(application.isAnonymousUser()){
						// Anonymous sessions skip the follow and block check; both paths fetch 40
						// tweets starting from the newest (offset 0).
						tweetlists = TwitterApiPlus.getInstance().getTwitterApi().getAnonymousUserTimelineforProfile(current_username, 40, 0);
						} else {
							//get the user follow status
							checkFollowStatus();
							tweetlists = TwitterApiPlus.getInstance().getTwitterApi().getUserTimelineforProfile(current_username, 40, 0);
						}
					}catch(OutOfMemoryError e){System.gc();}

					//add the lists to the UI display
					mHandler.post(new Runnable(){ public void run(){
						// Still runs after an OutOfMemoryError was absorbed above, showing
						// whatever tweetlists holds.
						showSpinner(false);
						listadapter.setTweets(tweetlists);
						assignFollowStatus();
					}});

				} catch (TwitterException e) {
                    // Hands API errors to the base-class handler with mode 1.
                    handleTwitterException_is_recoverable(e,1);
				}catch (Exception e) {
					e.printStackTrace();
                    // Other failures look at the remaining rate limit: below 2 shows the
                    // rate-limit dialog, otherwise the generic connection error.
                    if (TwitterApiPlus.getInstance().getTwitterApi().getRateLimitStatus() < 2) {
							is_sending = false;
							mHandler.post(new Runnable(){
								public void run(){
									hideLoadingDialog();
									showSpinner(false);
									myShowDialog(DIALOG_RATELIMIT);
								}});
					} else {
                        popupMessage = getText(R.string.alert_connection_failed_sentence).toString();
						if (mHandler != null) mHandler.post(new Runnable(){
							public void run(){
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
		}).start();

		// Its load listener stores the list count and refreshes the overview row that shows it;
		// each later showTweets replaces this adapter.
		twitterListAdapter = new TwitterListAdapter(application, current_username, false);
		twitterListAdapter.setOnListLoadListener(new TwitterListAdapter.OnListLoadedListener(){
			@Override
			public void listLoadFinished(TwitterListArray newArray) {
				current_twitter_list_count = newArray.size();
				if(userColumnsAdapter!=null)userColumnsAdapter.notifyDataSetChanged();
			}
		});
		FlurryLogging.trackPageView("/profile");

	}

	/**
	 * Overview adapter with five fixed rows, each showing a title resource and the matching count.
	 */
	private class UserColumnsAdapter extends BaseAdapter {

		private int[] mTitles = new int[] {R.string.pref_tweets, R.string.menu_followers, R.string.menu_friends, R.string.menu_favorites, R.string.label_users_lists};


		public UserColumnsAdapter(Context context) {

		};

		public int getCount() {
			return mTitles.length;
		}


		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			// The id is the title's string resource id, the same value getValue switches on.
			return mTitles[position];
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder sv;
			// Rows are inflated once and reused through the ViewHolder tag, so the theme colours
			// are applied only at inflation.
			if (convertView == null) {
		        convertView = factory2.inflate(com.galvibex.R.layout.list_item_profile_column, null);
		        sv = new ViewHolder();
		        sv.text1 = (TextView) convertView.findViewById(com.galvibex.R.id.text1);
		        sv.text2 = (TextView) convertView.findViewById(com.galvibex.R.id.text2);
		        sv.text3 = (TextView) convertView.findViewById(com.galvibex.R.id.text3);
		        convertView.setTag(sv);
		        sv.text1.setTextColor(application.getTwidroydTheme().getTextColor());
		        sv.text2.setTextColor(application.getTwidroydTheme().getTextColor());
		        sv.text3.setTextColor(application.getTwidroydTheme().getTextColor());
			} else {
				sv = (ViewHolder) convertView.getTag();
			}

	        sv.text1.setText(mTitles[position]);
	        sv.text3.setText(getValue(mTitles[position]));
			return convertView;
		}

		/**
		 * Counts come from the loaded profile, except the lists count, which comes from
		 * current_twitter_list_count set by the lists adapter's load listener. An id not in
		 * mTitles returns null.
		 */
		public String getValue(int type) {
			String s = null;
			switch (type){
			case R.string.pref_tweets:
				s = "" + user.statuses_count;
				break;
			case R.string.menu_followers:
				s = "" + user.followers_count;
				break;
			case R.string.menu_friends:
				s = "" + user.friends_count;
				break;
			case R.string.menu_favorites:
				s = "" + user.favorites_count;
				break;
			case R.string.label_users_lists:
				s = "" + current_twitter_list_count;
				break;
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
	 * Overview adapter, created lazily by selectColumn(0) and reused afterwards.
	 */
	UserColumnsAdapter userColumnsAdapter;
	/**
	 * Lists owned by the stored accounts, loaded by showLoadMembershipsDialog.
	 */
	TwitterListArray current_lists;
	/**
	 * Maps a list URI to whether the shown user was a member when loaded; the save handler
	 * compares it with the checkboxes.
	 */
	HashMap<String,Boolean> users_list_memberships = new HashMap<String,Boolean>();
	TwitterListAdapter twitterListAdapter;

	LayoutInflater factory2;
	TextView radioColumTitle;
	boolean isMuted = false;
	/**
	 * Number of the user's lists; stays 0 until the lists adapter reports a load.
	 */
	int current_twitter_list_count = 0;

	/**
	 * Switches what the list shows: 0 is the count overview, then 1 tweets, 2 followers, 3
	 * friends, 4 favorites and 5 lists. Every column except 0 puts a left arrow on the title bar,
	 * which returns to the overview when tapped. Column 0 does nothing until user is loaded.
	 */
	public void selectColumn(int i) {
		Log.i(TAG, "Select Column Index: "+ i);
		if (i == 0) {
			radioColumTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_white_placeholder_right, 0, R.drawable.btn_white_placeholder_right, 0);
		} else {
			radioColumTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_white_arrow_left, 0, R.drawable.btn_white_placeholder_right, 0);
		}

		switch (i) {
			//Column overview
			case 0: {
				if (user != null) {
					if (userColumnsAdapter == null) {
						userColumnsAdapter = new UserColumnsAdapter(this);
					}
					setListAdapter(userColumnsAdapter);
					radioColumTitle.setText("");
				}
			}break;
			case 1: {
				// A new TweetAdapter over the shared tweetlists. Its load-more fetches 40 tweets
				// older than the last loaded tweet's id, or the first page when the list is empty.
				listadapter = new TweetAdapter(tweetlists, this, application, true);
				setLoadMore(true);
		    	radioColumTitle.setText(R.string.search_tweets);
		    	listadapter.setLoadMoreAdapter(new TweetAdapter.LoadMoreAdapter(listadapter){

		    		public List loadmore() {
		    			return tweetlists.size() > 0
		    			? TwitterApiPlus.getInstance().getTwitterApi().getUserTimelineBeforeProfile(current_username,40,((Tweet) tweetlists.get(tweetlists.size() - 1)).id)
		    			: TwitterApiPlus.getInstance().getTwitterApi().getUserTimelineforProfile(current_username, 40, 0);
					};
		    	});
				setListAdapter(listadapter);
			}break;
			case 2: {
				setListAdapter(new FollowersAdapter(this, current_username){

					// Picking a follower reloads this screen for that user instead of opening a
					// new one.
					@Override
					public void onUserSelected(String username) {
						showUser(username);
					}

				});
		    	radioColumTitle.setText(R.string.menu_followers);
			} break;
			case 3: {
				setListAdapter(new FriendsAdapter(this, mHandler, application.getPrefs().getFontSize(), TwitterApiPlus.getInstance().getTwitterApi(), current_username, false){

					@Override
					public void onUserSelected(String username) {
						showUser(username);
					}

				});
		    	radioColumTitle.setText(R.string.menu_friends);
			} break;
			case 4: {
				setListAdapter(new FavoritesAdapter(this, application ,current_username, false));
		    	radioColumTitle.setText(R.string.menu_favorites);
			} break;
			case 5: {
				// Uses the adapter built by the last showTweets, so it matches current_username.
				setListAdapter(twitterListAdapter);
		    	radioColumTitle.setText(R.string.label_users_lists);
			} break;
		}
	}

	/**
	 * Sets isMe when any stored account's user id equals the loaded profile's id, and switches the
	 * data to that account; with several matches the last one wins. It never sets isMe back to
	 * false; showUser does that.
	 */
	public void detectMyAccounts(){
		ArrayList<TwitterAccount> accounts = TwitterApiPlus.getInstance().getAccounts();
		for (Iterator<TwitterAccount> it = accounts.iterator(); it.hasNext(); ){
			TwitterAccount acc = it.next();
			Log.i(TAG, acc.toString() + " user_id: " + acc.getUser_id() + " show user_id: "+ user.id);
			if (acc.getUser_id() == user.id) {
				isMe = true;
				//Switch the data to this account
				TwitterApiPlus.getInstance().setAccountsByAccountId(acc.getAccount_id());
			}
		}
		Log.i(TAG, ">>>>Is this my account? " + isMe);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		return true;
	}

	/**
	 * Rebuilt from the current state on each open. There are no items while the profile is loading
	 * or for anonymous users; an own profile gets edit items, and other profiles get contact,
	 * follow, block and mute items.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		menu.clear();
		if (user == null) {
			return super.onPrepareOptionsMenu(menu);
		}
		else
		{

			if (!application.isAnonymousUser()){
				if (isMe) {
					menu.add(1, UPDATE_PROFILE_IMAGE_MENU_ID, 1, this.getText(R.string.menu_profile_image)).setIcon(R.drawable.icon_profile_photo);
					menu.add(1, UPDATE_PROFILE_LOCATION_GPS, 2, this.getText(R.string.menu_profile_gpsupdate)).setIcon(R.drawable.icon_geo);
					menu.add(1, UPDATE_PROFILE_LOCATION_MANUAL, 3, this.getText(R.string.menu_profile_editlocation)).setIcon(R.drawable.icon_profile_location);
					menu.add(1, UPDATE_PROFILE_BIO, 3, this.getText(R.string.menu_profile_editbio)).setIcon(R.drawable.icon_profile_bio);
					menu.add(1, UPDATE_PROFILE_URL, 3, this.getText(R.string.menu_profile_editwebiste)).setIcon(R.drawable.icon_profile_website);
				} else {
					menu.add(1, SEND_TWEET_MENU_ID, 1, this.getText(R.string.general_sent_tweet)).setIcon(R.drawable.icon_tweet_new);
					menu.add(1, SEND_DIRECT_MESSAGE_MENU_ID, 2, this.getText(R.string.menu_profile_send_direct)).setIcon(R.drawable.icon_direct_new);
					menu.add(1, ADD_USER_TO_UBERBAR, 5, R.string.add_to_uberbar).setIcon(android.R.drawable.ic_menu_add);
					// Bit 1 of isFollowing means the current account follows this user (see
					// checkFollowStatus), so a value of 2, where only they follow you, still
					// offers Follow.
					if ((isFollowing & 0x1) == 0) {
						menu.add(1, FOLLOW_USER_MENU_ID, 3, this.getText(R.string.menu_profile_follow)).setIcon(R.drawable.icon_follow_user);
					} else {
						menu.add(1, UNFOLLOW_USER_MENU_ID, 3, this.getText(R.string.menu_profile_unfollow)).setIcon(R.drawable.icon_unfollow_user);
					}
					if (isBlocked) {
						menu.add(1, UNBLOCK_USER_MENU_ID, 4, this.getText(R.string.menu_profile_unblock)).setIcon(R.drawable.icon_unblock_user);
					} else {
						menu.add(1, BLOCK_USER_MENU_ID, 4, this.getText(R.string.menu_profile_block)).setIcon(R.drawable.icon_block_user);
					}
				}

				// The profile switcher appears only with more than one stored account.
				if (TwitterApiPlus.getInstance().getAccounts().size() > 1) {
					menu.add(1, MY_PROFILES, 6, this.getText(R.string.menu_profile_myprofiles)).setIcon(R.drawable.icon_account_list);
				}


				if (TwitterApiPlus.getInstance().getTwitterApi().getAcount().isTwitter()) {
					menu.add(1, ADD_TO_LIST_MENU_ID, 6, this.getText(R.string.menu_profile_add_to_lists)).setIcon(R.drawable.icon_list_add);
				}

				if (!isMuted) menu.add(1, MUTE_USER, 0, this.getText(R.string.menu_mute_user)).setIcon(R.drawable.gridmenu_manage_mute);
			}


		}

		return super.onPrepareOptionsMenu(menu);
	}

	public void sendDirect() {
		sendDirectMessage(current_username);
	}

    @Override
    public void setReply() {
        // Prefills the tweet box with "@name" and posts from user_account_id.
        if (current_username != null)showTweetBox("@"+current_username, -1, user_account_id, -1,null);
    }

    /**
     * Items that return true are handled fully here; those that break also go through the
     * base-class handler.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
		case SEND_DIRECT_MESSAGE_MENU_ID: sendDirect();return true;
		case SEND_TWEET_MENU_ID: setReply();break;
		case MUTE_USER: showUserToMute("@"+current_username);break;
		case BLOCK_USER_MENU_ID: blockuser(user.screenName);return true;
		case UNBLOCK_USER_MENU_ID: unblockuser(user.screenName);return true;
		// With several accounts, the user picks which one follows via DIALOG_FOLLOW_PROFILES; with
		// one account, the follow happens at once.
		case FOLLOW_USER_MENU_ID:  {
			if ( TwitterApiPlus.getInstance().getAccounts().size() > 1) {
				myShowDialog(DIALOG_FOLLOW_PROFILES);
			} else {
				follow(user.screenName, false);
			}
		}
		return true;
		// Unfollows from the currently selected API account.
		case UNFOLLOW_USER_MENU_ID: unfollow(user.screenName, TwitterApiPlus.getInstance().getTwitterApi().getAcount()); return true;
		case UPDATE_PROFILE_IMAGE_MENU_ID: startgallerypicker(); return true;
		case UPDATE_PROFILE_LOCATION_GPS: showSpinner(true);updateLocationProfileGPS(); return true;
		case UPDATE_PROFILE_LOCATION_MANUAL: myShowDialog(DIALOG_LOCATION_UPDATE); return true;
		case MY_PROFILES: myShowDialog(DIALOG_MY_PROFILES); return true;
		case UPDATE_PROFILE_BIO: myShowDialog(DIALOG_BIO_UPDATE); return true;
		case UPDATE_PROFILE_URL: myShowDialog(DIALOG_URL_UPDATE); return true;
		case REFRESH_MENU_ID: updateTweets(); return true;
		case ADD_TO_LIST_MENU_ID: {showLoadMembershipsDialog(); return true;}
		case ADD_USER_TO_UBERBAR: {
				// The last tweet is cleared on the shared user object itself before it goes into
				// the extra, so it stays cleared afterwards.
				user.tweet = null; //not sending the last tweet
				Intent userIntent = new Intent().putExtra(UserTimeline.EXTRA_USER, user).setAction("ubersocial.broadcast.uberbar.adduser");
			sendBroadcast(userIntent);
			break;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Picks a last known location, with later steps overriding earlier ones: first the best
	 * enabled provider, then GPS. A GPS fix with accuracy 0.0 is replaced by the network
	 * provider's fix when that provider exists. If the GPS step throws, for instance when it has
	 * no fix, the best provider is tried again. No fix shows a toast; otherwise the coordinates go
	 * to updateLocation.
	 */
	private void updateLocationProfileGPS() {
    	Location currentLocation = null;
		LocationManager lm  = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

		try {
			currentLocation = lm.getLastKnownLocation( lm.getBestProvider(new Criteria(), true));
		} catch (Exception e2) {
			Log.i(GalvibexActivity.TAG, "can get last known location");
		}
		try{
			currentLocation = lm  .getLastKnownLocation(LocationManager.GPS_PROVIDER);
			Log.i(GalvibexActivity.TAG, "Accurancy: "+currentLocation.getAccuracy());
			if (currentLocation.getAccuracy() == 0.0F && lm .getAllProviders().contains(LocationManager.NETWORK_PROVIDER)){
				try{
					currentLocation = lm  .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				} catch (Exception e){
	        		Log.i(GalvibexActivity.TAG, "Location just doesnt work: " + e.toString());
				}
			}

		}catch (Exception e){
    		Log.i(GalvibexActivity.TAG, "Get Location failed: "+e.toString());
    		Log.i(GalvibexActivity.TAG, "best provider: " + lm.getBestProvider(new Criteria(), true));
    		try{
    			currentLocation = lm .getLastKnownLocation(lm.getBestProvider(new Criteria(), true));
    		} catch (Exception e2){
        		Log.i(GalvibexActivity.TAG, "Location just doesnt work: " + e2.toString());
    			  Toast.makeText(this, getText(R.string.alert_location_service_na), Toast.LENGTH_LONG).show();
    		}
    	}

		//cannot acquire gps fix or network fix
		if (currentLocation == null){
  			Toast.makeText(this, getText(R.string.info_gps_no_signal_title), Toast.LENGTH_LONG).show();
		}else{
			updateLocation(new Double(currentLocation.getLatitude()), new Double(currentLocation.getLongitude()));
		}
	}

	/**
	 * Opens a system chooser for any image type with request code 8; the result comes back in
	 * onActivityResult.
	 */
	void startgallerypicker(){
	     Intent sendIntent = new Intent(Intent.ACTION_GET_CONTENT);
         sendIntent.setType("image/*");
         Intent chooserIntent = Intent.createChooser(sendIntent, null);
         startActivityForResult(chooserIntent,8);
	}

	/**
	 * A returned intent with a data URI starts an upload of that URI string from the selected
	 * account for the shown profile; any exception here is only logged.
	 */
	@Override
   	protected void onActivityResult(int requestCode, int resultCode, final android.content.Intent intent) {

    		try{
			    if (intent != null){
			    	if (intent.getData() != null){

						// The returned data URI string is passed on as the image filename. An
						// empty string shows the upload-failed dialog.
						String filename = intent.getData().toString();
						if (filename != null && filename.length() > 0) {
							Log.i(TAG, "Got Filename + "+filename);
                            updateProfileImage(TwitterApiPlus.getInstance().getAccount(), filename, user);
						} else {
							popupMessage = getText(R.string.alert_profileimageupload_failed).toString();
				        	myShowDialog(DIALOG_ERROR);
						}
                    }
                }


	    	} catch (Exception e2){
	    		Log.i(TAG, "uploading photo extension "+e2);
	    		e2.printStackTrace();
			}
    	}

	/**
	 * The base class gets the first chance at each id; this method only builds the profile dialogs
	 * it leaves null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
    	Log.i(TAG, "TwidroydProfile.onCreateDialog: "+id);
    	Dialog d = super.onCreateDialog(id);
    	if (d == null) {
	        switch (id) {
	        case DIALOG_LOCATION_UPDATE: {
	        	// The location, bio and website dialogs share one text-entry layout; OK sends the
	        	// edited text to the matching update method and Cancel does nothing.
	        	final View textEntryView = LayoutInflater.from(this).inflate(R.layout.simple_text_entry, null);
	        	EditText e = ((EditText)textEntryView.findViewById(R.id.text_edit));
	        		// These dialogs fill their field from user when built, so user must already be
	        		// loaded. A missing website leaves the URL field empty.
	        		e.setText(user.location);
	        	d = new AlertDialog.Builder(this)
	                .setIcon(R.drawable.appicon_ut)
	                .setTitle(R.string.dialogtitle_location)
	                .setView(textEntryView)
	                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	EditText e = ((EditText)textEntryView.findViewById(R.id.text_edit));
	                    	updateManualLocation(e.getText().toString());
	                    }
	                })
	                .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {}
	                }).create();
	        }break;
	        case DIALOG_BIO_UPDATE: {
	        	final View textEntryView = LayoutInflater.from(this).inflate(R.layout.simple_text_entry, null);
	        	EditText e = ((EditText)textEntryView.findViewById(R.id.text_edit));
	        		e.setText(user.description);
	            d = new AlertDialog.Builder(this)
	                .setIcon(R.drawable.appicon_ut)
	                .setTitle(R.string.dialogtitle_bio)
	                .setView(textEntryView)
	                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	EditText e = ((EditText)textEntryView.findViewById(R.id.text_edit));
	                    	updateBio(e.getText().toString());
	                    }
	                })
	                .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {}
	                }).create();
	        }break;
	        case DIALOG_URL_UPDATE: {
	        	final View textEntryView = LayoutInflater.from(this).inflate(R.layout.simple_text_entry, null);
	        	EditText e = ((EditText)textEntryView.findViewById(R.id.text_edit));
	        		e.setText(user.website != null ? user.website.toString() : "");
	            d = new AlertDialog.Builder(this)
	                .setIcon(R.drawable.appicon_ut)
	                .setTitle(R.string.dialogtitle_url)
	                .setView(textEntryView)
	                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	EditText e = ((EditText)textEntryView.findViewById(R.id.text_edit));
	                    	updateUrl(e.getText().toString());
	                    }
	                })
	                .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {}
	                }).create();
	        }break;
	        case DIALOG_MY_PROFILES: {
	        	//Show a dialog with list of my twitter profiles
	        	 d = new AccountDialog(this) {
					// Picking an account shows that account's own profile: it sets the name and
					// account id, switches the API account and reloads.
					public void onSelectListener( int account_id) {
						TwitterAccount acc = TwitterApiPlus.getInstance().getAccounts().get(TwitterApiPlus.getInstance().getAccountOrderIdFromAccountId(account_id));
						current_username = acc.getUsername();
						user_account_id = account_id;
						populateTitleBarDescription();
                        TwitterApiPlus.getInstance().getTwitterApi().setAccount(acc);
						showTweets(true);
						dismiss();
					}
	        	};
	        }break;
	        case DIALOG_FOLLOW_PROFILES: {
	        	//Show a dialog with list of my twitter profiles to follow from
	        	 d = new AccountDialog(this) {
					// Switches the API account to the chosen one before following, so the follow
					// comes from that account and the switch stays in place.
					public void onSelectListener( int account_id) {
						TwitterAccount acc = TwitterApiPlus.getInstance().getAccounts().get(TwitterApiPlus.getInstance().getAccountOrderIdFromAccountId(account_id));
                        TwitterApiPlus.getInstance().getTwitterApi().setAccount(acc);
                        follow(user.screenName,false);
						dismiss();
					}
	        	};
	        }break;
			case DIALOG_LISTMEMBER: {
	        	// Built empty; ListMemberDialog fills its boxes in onStart each time it is shown.
	        	d = new ListMemberDialog(this);
	        }break;
	        default:
	            d = null;
	        }
    	}
    	return d;
    }

    /**
     * Starts a fresh load of the current user: it empties the shared tweetlists, replaces the
     * adapter with load-more wired the same way as column 1, and calls showTweets.
     */
    @Override
    public void updateTweets(){
    	tweetlists.clear();
		listadapter = new TweetAdapter(tweetlists,GalvibexProfile.this, application,true);
    	setLoadMore(true);
    	listadapter.setLoadMoreAdapter(new TweetAdapter.LoadMoreAdapter(listadapter){

    		public List loadmore() {
    			return tweetlists.size() > 0
    			? TwitterApiPlus.getInstance().getTwitterApi().getUserTimelineBeforeProfile(current_username, 40 ,((Tweet) tweetlists.get(tweetlists.size() - 1)).id)
    			: TwitterApiPlus.getInstance().getTwitterApi().getUserTimelineforProfile(current_username, 40, 0);
			};
    	});
		setListAdapter(listadapter);
		showTweets(true);
    }

    /**
     * Loads membership state before DIALOG_LISTMEMBER opens. It fetches every list of the stored
     * accounts, switches to each list's owner to ask whether the shown user is a member, and
     * stores the answers by list URI. The dialog opens only after all answers arrive; an API error
     * goes to the base-class handler instead.
     */
    public void showLoadMembershipsDialog(){
    	showLoadingDialog(getText(R.string.info_dialog_loading_userlists).toString());
    	// Cleared first so that answers for an earlier user are not reused.
    	users_list_memberships.clear();
		new Thread(new Runnable(){
			public void run(){
				try{
						current_lists = TwitterApiPlus.getInstance().getAllMyLists();
						//check whether the user is a member of each of my lists
						for (TwitterList current_twitterlist : current_lists){
							TwitterApiPlus.getInstance().setAccountByUserName(current_twitterlist.getListowner());
							users_list_memberships.put(current_twitterlist.getUri(),TwitterApiPlus.getInstance().getTwitterApi().showListMember(current_twitterlist, user.id));
						}
						//Lists are all assembled. Show the display in the UI
						mHandler.post(new Runnable(){ public void run(){
								hideLoadingDialog();
								myShowDialog(DIALOG_LISTMEMBER);
						}});
				} catch (TwitterException e) {
					handleTwitterException_is_recoverable(e,1);
				}

			}}).start();
    }

    @Override
    public void toggleTweetbox(){
    	setReply();
    }

	/**
	 * Reloads the profile every time the activity becomes visible again.
	 */
	@Override
	public void onStart() {
    	super.onStart();
        showTweets(true);
	};

	public void showTweetBox(boolean jump_to_timeline){}

	/**
	 * Downloads a larger avatar: the first "normal" in the URL becomes "bigger" and the first
	 * "-48-" becomes "-96-", so "a_normal.png" is fetched as "a_bigger.png" and saved as "bigger_"
	 * plus the avatar hash. On completion the image is shown, and tapping it opens a full-size
	 * URL, with "_normal" or "_reasonably_small" removed, through ACTION_VIEW.
	 */
	private void loadProfileImage(){
		if(user.getProfileImageUrl() != null)
		{
			final String img_url = user.profileImageUrl.replaceFirst("normal", "bigger").replaceFirst("-48-", "-96-");
			final String local_image = GalvibexPreferences.imageCachePath+"bigger_" + user.getAvatarHash();
			new HttpTransport.SaveResourceToLocalStorageTask(img_url,local_image,null){
				// The view work is posted to mHandler to reach the UI thread.
				public void onDownloadComplete(String targetFileLocation) {
					//Write image onto screen
					mHandler.post(new Runnable(){public void run(){
						ImageView profileImage = ((ImageView)findViewById(R.id.user_avatar));
						profileImage.setImageURI(Uri.parse(GalvibexPreferences.imageCachePath+"bigger_" + user.getAvatarHash()));

						findViewById(R.id.user_avatar).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent i;
								i = new Intent("android.intent.action.VIEW",
					          			Uri.parse(user.getProfileImageUrl().toString()
					          			.replaceFirst("_normal", "")
					          			.replaceFirst("_reasonably_small", "")
					          			.replaceFirst("-48-", "-96-")));
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						        i.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
								startActivity(i);
							}});
					}});
				}
			}.start();
		}
	}

    /**
     * Fills the header from the fetched profile on the UI thread and resets the list to the count
     * overview.
     */
    private void assignUserToView(User user) {
		showSpinner(false);
		selectColumn(0);

		((TextView)findViewById(R.id.user_fullname)).setText(user.name);
		((TextView)findViewById(R.id.user_screen_name)).setText(user.screenName);
		((TextView)findViewById(R.id.user_bio)).setText(user.description);
		((TextView)findViewById(R.id.user_location)).setText(user.location);

		if (isMuted){
			// The remaining mute time in seconds is compared with a fixed threshold: above it the
			// mute is shown as permanent, otherwise the end date and time are shown in long
			// format.
			if ( (TwitterApiPlus.getInstance().mutedUserTimeout(current_username) - System.currentTimeMillis()) / 1000 > 26297430L ) {
				((TextView)findViewById(R.id.user_muted)).setText( R.string.profile_user_muted_forever );
			} else {
				((TextView)findViewById(R.id.user_muted)).setText( getText(R.string.muted_until) + " " + DateFormat.getDateTimeInstance(DateFormat.LONG,DateFormat.LONG).format(new Date(TwitterApiPlus.getInstance().mutedUserTimeout(current_username))));
			}
			((TextView)findViewById(R.id.user_muted)).setTextColor(Color.RED);
		} else {
			((TextView)findViewById(R.id.user_muted)).setText("");
		}

		findViewById(R.id.verified_indicator).setVisibility(user.verified ? View.VISIBLE : View.GONE);


	   	// A website whose text is 5 characters or shorter is hidden; tapping a shown one opens it
	   	// with ACTION_VIEW.
	   	if (user.getWebsite() != null && user.getWebsite().toString().length() > 5){
	   		findViewById(R.id.user_website).setVisibility(View.VISIBLE);
	   		((TextView)findViewById(R.id.user_website)).setText(user.getWebsite().toString());
	   		findViewById(R.id.user_website).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i;
					i = new Intent("android.intent.action.VIEW",
		          			Uri.parse(user.getWebsite().toString()));
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        i.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
					startActivity(i);
				}});
	   	} else {
	   		findViewById(R.id.user_website).setVisibility(View.GONE);
	   	}
	}

	/**
	 * Blanks the header while a new user loads, except the screen name, which shows the requested
	 * name at once.
	 */
	private void clearUserView(){
		((ImageView)findViewById(R.id.user_avatar)).setImageDrawable(null);
		((TextView)findViewById(R.id.user_fullname)).setText("");
		((TextView)findViewById(R.id.user_screen_name)).setText(current_username);
		((TextView)findViewById(R.id.user_bio)).setText("");
		((TextView)findViewById(R.id.user_location)).setText("");
		((TextView)findViewById(R.id.user_muted)).setText("");
		findViewById(R.id.verified_indicator).setVisibility(View.GONE);
	   	((TextView)findViewById(R.id.user_website)).setText("");
		user_following = ((TextView)findViewById(R.id.user_following));
		user_following.setText("");

	}

	/**
	 * isFollowing is a two-bit value from checkFollowStatus: 1 means you follow them, 2 they
	 * follow you, 3 both, and 0 neither. For an own profile the line is left blank.
	 */
	private void assignFollowStatus(){
		user_following = ((TextView)findViewById(R.id.user_following));
		if (isMe) {
			user_following.setText("");
			user_following.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

		} else {
			switch(isFollowing) {
				case 1: {
					user_following.setText(String.format(getText(R.string.profile_you_follow).toString(), current_username));

					} break;
				case 2: {
					user_following.setText(String.format(getText(R.string.profile_user_is_following_you).toString(), current_username));
					} break;
				case 3: {
					user_following.setText(R.string.profile_following_each_other);
					} break;
				default: {
					user_following.setText(R.string.profile_strangers);
					} break;
			}
		}
	}

	/**
	 * Runs on the worker thread before the timeline fetch. It builds isFollowing from two
	 * friendship checks between the selected account and the shown user: you following them (1)
	 * and them following you (2) give 1|2 = 3. It also refreshes isBlocked and isDM, while own
	 * profiles keep the previous values.
	 */
	private void checkFollowStatus(){
		if (!isMe) {
			isFollowing = (TwitterApiPlus.getInstance().getTwitterApi().isFriendship(TwitterApiPlus.getInstance().getAccount().getUsername(), user.getScreenName()) ? 1 : 0)
				| (TwitterApiPlus.getInstance().getTwitterApi().isFriendship(user.getScreenName(), TwitterApiPlus.getInstance().getAccount().getUsername()) ? 2 : 0);
			isBlocked =  TwitterApiPlus.getInstance().getTwitterApi().isBlocked(user.getScreenName());
				Log.i(GalvibexActivity.TAG, " Is Friend? "+TwitterApiPlus.getInstance().getAccount().getUsername()+" <> "+user.getScreenName());
			//is this user available for direct messages?
			if ( application.getPrefs().isEnableAutocomplete()  && ! TwitterApiPlus.getInstance().isFollowing(user.getId())  ) {
				isDM = true;
			} else {
				isDM = false;
			}
		}
	}

	/**
	 * An AsyncTask can be executed only once, so each upload gets a new task instance.
	 */
	protected void updateProfileImage(TwitterAccount account, String filename, User user){
		new UpdateProfileImageTask().execute(new UpdateProfileImageParams[] { new UpdateProfileImageParams(filename,user,account)} );
	}

   	/**
   	 * The activity can be reused for a new profile intent, so that intent is parsed the same way
   	 * as in onCreate.
   	 */
   	@Override
   	public void onNewIntent(Intent i){
   		Log.i(TAG, "onNewIntent: "+i.getAction());
   		handleIntentData(i);
   	}

    @Override
    public void onResume(){
        super.onResume();
        // getIntent still returns the launching intent here, because onNewIntent does not call
        // setIntent.
        Log.i(TAG, "Resume: "+getIntent().getAction());
    }

    @Override
    public void onNewThemeLoadedDuringRuntime() {
	}
}
