/*
 * The main timeline screen: it builds the tweet list and compose box, shows stored tweets,
 * refreshes them from the network and reacts to results from the login and search screens, to
 * dialogs, menus and the intents it is started with. Database reads and network calls run on plain
 * background threads, and every view change is posted back through mHandler. The threads share the
 * isUpdating, in_showtweets, firstRefresh, tweetlists and jump_to_tweet_id fields, and these
 * fields are what keep refreshes and redraws from overlapping. onCreate registers the share
 * receiver and binds the layout before it restores state and reads the start intent, while onStart
 * and onStop register and unregister the timeline receiver as a pair.
 */
package com.galvibex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galvibex.activity.LicenseManager;
import com.galvibex.misc.TweetUpService;
import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.misc.TwitterApiWrapper;
import com.galvibex.misc.TwitterException;
import com.galvibex.ui.AccountSpinner;
import com.galvibex.ui.MyEditText;
import com.galvibex.ui.TweetAdapter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Twidroyd Twitter Client
 */

public class GalvibexClient extends GalvibexActivity {

	static final String TAG = "TwidroydClient";

	/**
	 * Receives shared text. It is registered once in onCreate through registerIntentReceivers and
	 * unregistered in onDestroy, so the two calls must stay paired across the whole activity
	 * lifetime.
	 */
	private final BroadcastReceiver mMessageReceiver = new MessageReceiver();

	/**
	 * Registered in onStart and unregistered in onStop, so timeline broadcasts redraw the list
	 * only while the screen is visible.
	 */
	private final ForegroundUpdateReceiver mForegroundUpdateReceiver = new ForegroundUpdateReceiver();

	private static final int QUIT_MENU_ID = Menu.FIRST;

	private static final int SETTINGS_MENU_ID = Menu.FIRST + 1;

	private static final int LOCATION_MENU_ID = Menu.FIRST + 3;

	private static final int profile_MENU_ID = Menu.FIRST + 11;

	private static final int accounts_MENU_ID = Menu.FIRST + 12;

	private static final int managelists_MENU_ID = Menu.FIRST + 17;

	private static final int JUMP_TO_TOP_MENU_ID = Menu.FIRST + 18;

	private static final int MENU_TRENDS_CURRENT = Menu.FIRST + 20;

	private static final int MENU_TRENDS_DAILY = Menu.FIRST + 21;

	private static final int REFRESH_MENU_ID = Menu.FIRST + 60;

	private static final int NEW_TWEET_MENU_ID = Menu.FIRST + 40;

	private static final int LICENSE_MANAGER = Menu.FIRST + 23;
	
	private static final int OUTBOX_LISTING = Menu.FIRST + 24;
	
	private static final int FOLLOWER_REQUESTS = Menu.FIRST + 25;


	/**
	 * Built locally in onCreateDialog, but only when the superclass returns no dialog for this id.
	 */
	static final int DIALOG_SHOW_EULA = 287712;

	/** Broadcast actions that the other screens send and receive. */
	public static final String UBERSOCIAL_UPDATE_TIMELINE = "com.galvibex.updatetimeline";
	public static final String UBERSOCIAL_BROADCAST_NEWTHEMELOADED = "com.galvibex.newthemeloaded";
	public static final String ACTION_LOGIN_FINISHED = "com.galvibex.loginfinished";

	/** Told by the server check-in whether streaming is to be on. */
	public interface StreamingSwitcher { void switchStreaming(boolean onoff); }

	/** Told whether a check-in succeeded. */
	public interface ResultListener { void onResult(boolean success); }

	/** The store page of this app. */
	static String marketLinkOf(GalvibexClient activity) {
		return "market://details?id=" + activity.getPackageName();
	}

	/**
	 * Static, so it is shared by every instance of this activity. updateTweets sets it to the
	 * current time on entry, before any of its early returns.
	 */
	public static long lastUpdateTime = 0;

	/**
	 * Called when the activity is first created.
	 * 
	 * All layout assignments are made here as well
	 * 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The share receiver is registered before the layout is set, and it stays registered until
		// onDestroy.
		registerIntentReceivers();

		// While this is true, showTweets may start a network refresh when the local database holds
		// no tweets.
		firstRefresh = true;

		//
		// Assign layout
		//
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_tweets);

		// Views must be bound here, after setContentView, because showTweetBox, restoreState and
		// handleStartupParams use fields such as textMessage and accountSpinner.
		layoutAssigments();
		showTweetBox(false);
		try {
			// A failing restore is only logged, so bad saved state never stops the screen from
			// starting.
			restoreState();
		} catch (Exception e) {
			Log.i(TAG, "TwidroydClient.onCreate restoreState Exception:  "+e.toString());
		}
		

		// Reads the start intent after the views exist, because it may open the tweet box or set
		// jump_to_tweet_id for the first showTweets.
		handleStartupParams(getIntent());

		// The hint box shows until it is tapped once. The tap, or the first automatic opening of
		// the link explorer in onConfigurationChanged, sets the preference so it stays hidden
		// after that.
		if (!prefs.isLinkExplorerAdsShown()
				&& GalvibexCustomization.SDK_COMPAT_VERSION > 4) { // don't open
																	// for lower
																	// android
																	// versions
			findViewById(R.id.hover_info_box).setVisibility(View.VISIBLE);
			findViewById(R.id.hover_info_box).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							findViewById(R.id.hover_info_box).setVisibility(
									View.GONE);
							prefs.setLinkExplorerAdsShown();
						}

					});
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LinearLayout l = (LinearLayout) findViewById(R.id.tweetentrybox);
		// The link explorer opens on a switch to landscape only when all of these hold: the
		// default account has credentials, the compatibility version is above 4, the tweet entry
		// box is absent or not visible, and the link explorer preference is on.
		if (getCachedApi().getDefaultAccount().has_credentials() && // don't
																	// open
																	// without
																	// credentials
				GalvibexCustomization.SDK_COMPAT_VERSION > 4 && // don't open
																// for lower
																// android
																// versions
				(l == null || l.getVisibility() != View.VISIBLE) && // don't
																	// open when
																	// tweetbox
																	// also open
						newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
				&& prefs.isEnableLinkExplorer()) {
			startActivity(new Intent(this, LinkExplorer.class));
			if (!prefs.isLinkExplorerAdsShown()) {
				findViewById(R.id.hover_info_box).setVisibility(View.GONE);
				prefs.setLinkExplorerAdsShown();
			}
		}
	}

		
	/**
	 * Binds the fields the rest of the class uses and installs the list, key and load-more
	 * listeners. The autocomplete listeners are attached only if autocomplete was on when this
	 * ran, and each one checks its preference again when it fires.
	 */
	public void layoutAssigments() {

		showSpinner(false);

		version_view = (TextView) findViewById(R.id.charsleft);
		actvitySpinner = (ProgressBar) findViewById(R.id.activityspinner);
		activityText = (TextView) findViewById(R.id.progresstext);
		textMessage = (MyEditText) findViewById(R.id.updateText); 

		textMessage.setCharCounterText(version_view);
		
		if (prefs.isEnableAutocomplete()){
			textMessage.setATKeyListener(new MyEditText.OnATButtonListener() {
				
				@Override
				public void buttonPress(String text) {
					if (prefs.isEnableAutocomplete()){ // just to make sure, even if we think it is checked already
						myShowDialog(DIALOG_AUTOCOMPLETE_REPLY);
					}
					
				}
			});
			textMessage.setHashKeyListener(new MyEditText.OnHashButtonListener() {
				
				@Override
				public void buttonPress(String text) {
					if (prefs.isEnableAutocompleteHashtags()){ // just to make sure, even if we think it is checked already
						AutocompleteHashtagsDialog dialog = new AutocompleteHashtagsDialog(GalvibexClient.this) {

							@Override
							public void onUserSelect(String username) {
								// If the second-to-last character is '#', the last two characters
								// are replaced by the chosen tag. For example "hi #a" becomes "hi
								// " plus the tag plus a space. Otherwise the tag and a space are
								// appended.
								if (textMessage.getText().length() > 1 && textMessage.getText().subSequence(textMessage.getText().length()-2, textMessage.getText().length()-1).toString().equals("#")){
									setUpdateText(textMessage.getText().subSequence(0, textMessage.getText().length()-2)+username +" ");
								}else{
									addTweetText(username+" ");
								}
							}
							
							@Override
							public void onRefreshClick() {
							}
						};
						if (textMessage.getText().length() > 1){
							dialog.setText(textMessage.getText().subSequence(textMessage.getText().length()-2, textMessage.getText().length()).toString());
						}
						dialog.setText(text);
						dialog.show();
					}
				}
			});
		}

		// Must be bound before assignHoverButtonLayouts below and before onResume calls
		// updateAccounts.
		accountSpinner = (AccountSpinner) findViewById(R.id.account_spinner);


		getListView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
					if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0
							&& setCurrentStatus(getListView().getAdapter().getItemId(
							getListView().getSelectedItemPosition()))) {
						mHandler.post(new Runnable() {
							public void run() {

								myShowDialog(DIALOG_TWEET); // tweet dialog

							}
						});

					}
					// D-pad center is consumed here, so the list does not also click the row.
					return true;
				}
				// Other keys are left to the list. The tweet dialog is posted so it opens only
				// after this key event finishes, and only when setCurrentStatus accepted the
				// selected id.
				return false;
			}
		});
		// A tap opens the tweet dialog only when setCurrentStatus accepts the row id.
		// onCreateDialog also returns no dialog while currentStatus is null.
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long id) {
				if (setCurrentStatus(id)) {
					myShowDialog(DIALOG_TWEET); // tweet dialog

				}
				
			}
		});

		TextView title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText(getText(R.string.activity_title_tweets));

		//
		// Handler for the Tweet View
		//

		textMessage.setOnKeyListener(new CharKeyCounterListener());

		assignDockLayouts(1);
		assignActionLayouts();
		assignHoverButtonLayouts(accountSpinner);

		// if user scrolls down we will fill the list:
		listadapter.setLoadMoreAdapter(new TweetAdapter.LoadMoreAdapter(listadapter) {

			@Override
			public List loadmore() {
				List<TwitterApiWrapper.Tweet> list = null;
				try {
					// onResume and updateTweets set this flag to true, and while it is true no
					// network call is made and an empty page is returned.
					if (no_user_scroll_interaction) {
						list = new ArrayList<TwitterApiWrapper.Tweet>();
					} else {
						trackPageView("/mainview");
						getCachedApi().getTwitterApi().setAccount(accountSpinner.getSelectedAccount());
						list = getCachedApi().getTwitterApi().getUserTimelineBefore(accountSpinner.getSelectedAccount().getUsername(),
								MAX_LOAD_MORE, getMaxId());
					}
				} catch (TwitterException e) {
					Log.i(TAG,"::loadmore$setLoadMoreAdapter Exception "+e.toString());
					// After an API error, loading more is switched off on the adapter and an empty
					// list is returned, so the adapter never receives null.
					listadapter.setLoadMore(false);
					list = new ArrayList<TwitterApiWrapper.Tweet>();
				}
				return list;
			}
		});

	}

	@Override
	public void onStart() {
		super.onStart();
		showOnScreenControls();
		scheduleDismissOnScreenControls();
		// Set again on every start, so an empty database can trigger one network refresh after the
		// screen returns.
		firstRefresh = true;
		registerSNSUpdateReceiver();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saves the list position before the receiver is dropped, so the remembered position
		// reflects what the user last saw.
		saveTimelineposition();
		unRegisterSNSUpdateReceiver();
	}

	protected String errorMessage(String errortext) {
		// Wraps the text in a div element with class error, for display as HTML.
		return "<div class=\"error\">" + errortext + "</div>";
	}

	// Called when a started activity returns.
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Marks the list so it is not relocated when the screen comes back from another activity.
		setIPCListOverride(true);
		super.onActivityResult(requestCode, resultCode, intent);

		// Called when our 'Add Account' activity returns.
		if (requestCode == 1) {
			// Request code 1 comes from startSetupDialog. If no account exists and the user backed
			// out, the activity finishes.
			Cursor c = TwitterAccount.getAccountsCursor(TwitterApiPlus
					.getDB(getBaseContext()));

			// User failed to add account, exit.
			if (c.getCount() == 0) {
				c.close();

				if (resultCode == RESULT_BACK_KEY)
					finish();
			}
			c.close();
			// User added an account, store the default account preference and
			// continue.
			loadprefs(true);  // make sure prefs are all re-read
			try {
				getCachedApi().getTwitterApi().setAccount(capi.getAccount());
			} catch (Exception e3) {
				myShowDialog(DIALOG_SDCARD_ERROR);
				return;

			}
			// Sets an error text ahead of time, so any error dialog shown after this names the
			// account's service and a failed connection.
			popupMessage = getCachedApi().getTwitterApi().getAcount()
					.serviceName()
					+ " "
					+ getText(R.string.alert_connection_failed) + ".";

			// A new or changed account needs its followers list fetched again, so the flag is
			// stored in the database preferences.
			prefs.setUpdateFollowers(TwitterApiPlus.getDB(this), true); // if
																		// account
																		// changed,
																		// we
																		// need
																		// to
																		// update
																		// followers
																		// list
			capi.setMaxTweets(prefs.getMaxTweets());

			isUpdating = false;
			// A successful login refreshes from the network, and any other result only redraws
			// from the database.
			if (resultCode == RESULT_OK) {
				updateTweets();
			} else {
				showTweets(true);
			}
		}
		
		// Request code 3 reopens the login screen when that activity reports success.
		if (requestCode == 3){
			if (resultCode == RESULT_OK){
				startSetupDialog();
			}
		}
		
		// Refreshes the spinner entries after the accounts screen closes, whatever its result.
		if (requestCode == ACTIVITY_ACCOUNTS) {
			Log.i(TAG, "Returned from account setup");	
			accountSpinner.updateAccounts();
		}

		// Activity Search returning
		if (requestCode == ACTIVITY_SEARCH && resultCode == RESULT_OK) {
			try {
				//
				// Set the text as a retweet
				//
				String url = intent.getAction();
				Log.i(TAG, "Got Reply + " + url);
				if (url.equals("setup")) {
					startSetupDialog();
				} else if (url.startsWith("retweet://")) {
					// this is a retweet
					setUpdateText(url.substring(10));
					// for retweeting we need to open the tweet box
					showTweetBox(true);

				} else if (url != null && url.length() > 0) {
					// For "123:abc" the reply id is 123 and the text becomes "@abc ". The cursor
					// is then placed at 5, just after the space.
					String st = url;
					setTweetReplyToId(Long.parseLong((String) st.subSequence(0,
							st.indexOf(":"))));
					setUpdateText("@" + st.substring(st.indexOf(":") + 1) + " ");
					int l = (("@" + st.substring(st.indexOf(":") + 1)) + " ")
							.length();
					try {
						textMessage.setSelection(l, l);
					} catch (Exception e) {
					}

					showTweetBox(true);
				}
			} catch (Exception e3) {
				// Any malformed return, such as a missing colon or a non-numeric id, ends up here
				// and is only logged.
				e3.printStackTrace();
				Log.i(TAG, "Nothing returned from search");

			}
		}

		// Posted rather than called, so the spinner is hidden on the UI thread after the rest of
		// this result handling is done.
		mHandler.post(new Runnable() {
			public void run() {
				showSpinner(false);
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Log.i(TAG, "TwidroydClient.onCreateDialog: " + id);
		// The superclass gets the first chance at every id, and this switch builds only the ids it
		// leaves unhandled.
		Dialog d = super.onCreateDialog(id);
		if (d == null) {
			Log.i(TAG, "TwidroydActivity.onCreateDialog: (not found in superclass) " + id);
	    	switch (id) {
			case DIALOG_ERROR:
				d = new AlertDialog.Builder(GalvibexClient.this)
						.setIcon(R.drawable.alert_dialog_icon)
						.setMessage(popupMessage)
						.setTitle(getText(R.string.dialogtitle))
						.setPositiveButton(R.string.alert_dialog_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).create();
				break;
			case DIALOG_TWEET:
				// Dialog to show when tweet is clicked
				Log.i(TAG, "Open Dialog for Tweet");
				// With no selected tweet, the dialog is null, so nothing is shown.
				if (this.currentStatus == null) {
					Log.i(TAG,"Open Dialog for Tweet failed - currentStatus is null");
					d = null;
				} else {
					d = new TweetDialog(GalvibexClient.this);
				}
				break;

			case DIALOG_SHOW_EULA:
				d = new AlertDialog.Builder(GalvibexClient.this)
						.setIcon(R.drawable.alert_dialog_icon)
						.setTitle(R.string.info_eula_title)
						.setMessage(R.string.info_eula)
						.setPositiveButton(R.string.general_accept,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Accepting stores the EULA flag and sets the last
										// direct-message check time to the moment of acceptance.
										prefs.setEULAAcccept();
										prefs.setLastDirectMessageCheck(
												TwitterApiPlus
														.getDB(GalvibexClient.this),
												new GregorianCalendar()
														.getTimeInMillis());

									}
								})
						.setNegativeButton(R.string.alert_dialog_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Declining records an event, shows a notice and exits the
										// application.
										trackEvent("eula", "denied");
										Toast.makeText(GalvibexClient.this, getText(R.string.info_existing_app_no_eula_accept), Toast.LENGTH_LONG).show();
										exitApplication(false);

									}
								}).create();
				break;
			case DIALOG_ASK_TO_FOLLOW: // ask to follow
				d = new AlertDialog.Builder(GalvibexClient.this)
				.setIcon(R.drawable.alert_dialog_icon)
				.setMessage(getText(R.string.question_follow_galvibex_user))
				.setTitle(R.string.question_follow_galvibex_user_title)
				.setPositiveButton(R.string.alert_dialog_n_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// The positive button follows the account named by
								// GalvibexCustomization.GALVIBEX_TWITTER_NAME, and the negative
								// button does nothing.
								follow(GalvibexCustomization.GALVIBEX_TWITTER_NAME);
							}
						}).setNegativeButton(R.string.alert_dialog_n_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create();
		break;
			case DIALOG_UPDATEAVAIL: // update available
				d = new AlertDialog.Builder(this)
						.setIcon(R.drawable.alert_dialog_icon)
						.setMessage(popupMessage)
						.setTitle(getText(R.string.info_update_available))
						.setPositiveButton(getText(R.string.general_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).create();
				break;
			default:
				d = null;
				break;
			}

		}
		return d;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(mMessageReceiver);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The timeline position is saved on every pause. The background service is stopped when
		// the app is exiting and started otherwise.
		saveTimelineposition();
		if (isExiting) {
			stopBackgroundService();
		} else {
			startBackgroundService();
		}
	}

	private void registerIntentReceivers() {
		//
		// Receiver for sharing text
		//
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		try {
			// addDataType can throw for a malformed MIME type. The receiver is still registered,
			// and then matches ACTION_SEND without a type restriction.
			filter.addDataType("text/twitter");
		} catch (Exception e) {
			Log.i(TAG, "Cannot set datatype on IntentFilter: " + e.toString());
		}
		registerReceiver(mMessageReceiver, filter);

	}

	private void registerSNSUpdateReceiver() {
		//
		// Receiver for timeline updates
		//
		IntentFilter filter = new IntentFilter();
		// The action string must match the one the sender uses, or ForegroundUpdateReceiver never
		// fires.
		filter.addAction("galvibex.broadcast.timeline");
		registerReceiver(mForegroundUpdateReceiver, filter);

	}

	private void unRegisterSNSUpdateReceiver() {
		unregisterReceiver(mForegroundUpdateReceiver);
	}

	// Called when activity first starts and whenever it returns/resumes.
	@Override
	protected void onResume() {
		super.onResume();
		// This is the default on every resume. The load-more adapter then makes no network calls,
		// and showTweets sets the flag to true again after a refresh that brought new tweets.
		no_user_scroll_interaction = true; // default, turned off if user does
											// some scrolling
		accountSpinner.updateAccounts();
		getCachedApi().reloadAccounts();
		// Make sure we actually have credentials for some accounts
		if (!getCachedApi().reloadDefaultAccount().has_credentials()) {
			TwitterAccount.checkBackupFile(TwitterApiPlus
					.getDB(getBaseContext()));
			if (!getCachedApi().reloadDefaultAccount().has_credentials()) {
				startSetupDialog();
				return;
			}
		}
		if (!prefs.isEulaAccepted()) {
			myShowDialog(DIALOG_SHOW_EULA);
		}

		if (!prefs.isSetupComplete()) {
			prefs.setSetupComplete();
		}

		// Default-list handling is skipped while the app is exiting, and finish below ends the
		// screen after the remaining work.
		if (!isExiting) {
			checkStartwithListOnDefault();
		}

		if (prefs.isAlwaysRefresh()) {
			updateTweets();

		}
		setupDismissOnScreenControlRunnable();
		cancelNotifications();
		if (isExiting) {
			finish();
		}

		// Applies reply data left by another screen: the tweet box opens with "@name", and the
		// reply id is copied once and then reset to -1.
		if (getIPCUsername() != null && !is_showuser_override) {
			is_showuser_override = false;
			showTweetBox(true);
			setUpdateText("@" + getIPCUsername());
			setIPCUsername(null);
			if (getIpc_tweet_id() > 0) {
				setTweetReplyToId(getIpc_tweet_id());
				setIpc_tweet_id(-1);
			}
		}
		if (getIPCReplyText() != null) {
			showTweetBox(true);
			addTweetText(getIPCReplyText());
			setIPCReplyText(null);
		}

		if (isIPCTweetBoxOverride()) {
			setIPCTweetBoxOverride(false);
			showTweetBox(true);
		}

		// The screen counts as landscape when the display is wider than it is tall, with the same
		// credential, compatibility and preference checks as onConfigurationChanged.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		if (getCachedApi().getDefaultAccount().has_credentials()
				&& GalvibexCustomization.SDK_COMPAT_VERSION > 4
				&& display.getWidth() > display.getHeight()
				&& prefs.isEnableLinkExplorer()) { // don't open without
													// credentials || nor for
													// lower android versions
			startActivity(new Intent(this, LinkExplorer.class));
		}
		trackPageView("/mainview");
	}

	public void startSetupDialog() {
	    Intent intent = new Intent(this, LoginDialog.class);        	
	    // Request code 1 routes the login result to the first branch of onActivityResult.
	    startActivityForResult(intent, 1);	
	}	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean handled = false;
		// The camera and search keys start their screens, and back finishes this activity. All
		// other keys first go to the '@' autocomplete handler and then to the superclass.
		if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			startcamera();
			handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// Search Activity
			startSearch();
			handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			handled = true;
		} else {
			handled = handleATKeywithAutocompleteDialog(keyCode, event) || super.onKeyDown(keyCode, event);
		}
		return handled;

	}

	/**
	 * Called to update the tweets and clear the message box, called when
	 * refresh button pressed or menu item selected.
	 * 
	 */
	@Override
	protected void updateTweets() {
		// Returns early when no account is stored, or when a refresh is already running
		// (isUpdating with capi set). Otherwise it sets isUpdating and runs the network work on a
		// new thread.
		lastUpdateTime = System.currentTimeMillis();
		// Don't update TimeLine if we don't have credentials
		if (TwitterAccount.getAccounts(TwitterApiPlus.getDB(getBaseContext()))
				.size() == 0) {
			return;
		}
		if (isUpdating && capi != null) {
			Log.i(TAG, "Be patient, it's a mobile phone connection and no Gigabit Ethernet!!");
			return;
		}
		isUpdating = true;
		if (getCachedApi() == null) {
			Log.i(TAG, "++Update Tweets canceled -> capi null");
			return;
		}

		// The spinner starts at 0 before the worker thread begins, and the worker thread moves it
		// to 4 and then 100.
		mHandler.post(new Runnable() {
			public void run() {
				actvitySpinner.setProgress(0);
				showSpinner(true);
			}
		});

		Thread updater = new Thread(new Runnable() {

			public void run() {
				try {
					if (getCachedApi() != null) {
						// Stop updating once the expiry date has passed
						DateFormat df = new SimpleDateFormat("MM/dd/yy");
						String expires = "13/09/2020";
						try {
							Date dexpires = df.parse(expires);
							if (dexpires.before(new Date())) {
								setPopUpMessage(getText(
										R.string.alert_version_export)
										.toString());
								mHandler.post(new Runnable() {
									public void run() {
										showSpinner(false);
								        myShowDialog(DIALOG_ERROR);
									}
								});
								isUpdating = false;
								return;
							}
						} catch (ParseException e1) {
							e1.printStackTrace();
						}
						// End Version check

						try {
							setProgressAndMessage(4,
									getText(R.string.info_updating_tweets));
							// For the dot icons in the MessageView
							listadapter
									.setTreatAsNewTweet(prefs
											.getLastSeenTweetTimeStamp(TwitterApiPlus
													.getDB(GalvibexClient.this)));
							//
							// Do API update calls
							//
							boolean invalidate_shown_tweets = false;
							// The count of fetched messages decides whether the list is redrawn.
							// With zero new messages the current list and scroll position stay as
							// they are.
							int mretvalue = capi.updateAllMessages(false).size();
							if (mretvalue > 0) {
								invalidate_shown_tweets = true;
							}
							// Copied into a final local, because the posted Runnable can only read
							// final locals.
							final boolean z = invalidate_shown_tweets; // we copy
																		// due to
																		// final for
																		// Thread
							mHandler.post(new Runnable() {
								public void run() {
									if (z) {
										saveTimelineposition();
										no_user_scroll_interaction = true;
										showTweets(true);
									}

									checkMessageIndicators();
									showSpinner(false);
									// isUpdating is cleared on the UI thread once the redraw has
									// been posted, and it is cleared again at the end of the
									// worker thread.
									isUpdating = false;
									notifyGalvibexUpdates();
								}
							});
							// END do API updates
							setProgressAndMessage(100,
									getText(R.string.info_finishing));
							GregorianCalendar now = new GregorianCalendar();
							// Database cleanup runs when the last cleanup time is older than now
							// minus 60. Each step has its own try block, so a failed cleanup still
							// records the time, and sponsored media is refreshed only inside this
							// branch.
							if (now.getTimeInMillis() - 60 > prefs
									.getLastCleanupCheck(TwitterApiPlus
											.getDB(GalvibexClient.this))) {
								try {
									try {
										capi.cleanupdb();
									} catch (Exception e) {
										Log.i(TAG, "::run cleanupdb failed: "+e.toString());

									}
									try {
										prefs.setLastCleanupCheck(
												TwitterApiPlus
														.getDB(GalvibexClient.this), now
														.getTimeInMillis());
									} catch (Exception e) {
										Log.i(TAG, "::run saving prefs failed: "+e.toString());

									}
								} catch (Exception e) {
									Log.i(TAG, " DB Cleanup failed: "+e.toString());
								}
								if (prefs.isSponsoredVersion()) {
									TweetUpService.updateSponsorshipMedia();
								}
							}
						} catch (TwitterException e) {
							// API errors go to the recoverable-error handler. Any other exception
							// shows its text in the error dialog, clears isUpdating and ends the
							// thread.
							handleTwitterException_is_recoverable(e, 1);
						} catch (Exception e) {
							e.printStackTrace();
							popupMessage = e.toString();
							mHandler.post(new Runnable() {
								public void run() {
									showSpinner(false);
									myShowDialog(DIALOG_ERROR);

								}
							});
							isUpdating = false;
							return;
						}
						// The first refresh after start skips the version check, and only later
						// refreshes call checkForUpdates.
						if (firstRun) {
							firstRun = false;
						} else {
							checkForUpdates();
						}
					}
				} catch (TwitterException e) {
					handleTwitterException_is_recoverable(e, 1);
				}
				isUpdating = false;
			}

		});
		updater.start();

		// The follow question is asked at most once: the preference is set to NO as soon as the
		// check thread starts, whatever that thread finds.
		if (prefs.isAskFollowGalvibex()) {
			TwitterAccount account = new TwitterAccount(TwitterApiPlus
					.getDB(getBaseContext()));
			if (account.has_credentials()) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							capi.getTwitterApi().setAccount(
									capi.reloadDefaultAccount());
							// The dialog is posted only for an account whose isTwitter() is true
							// and that does not yet follow the named account. Any error is logged
							// and dropped.
							if (capi.getAccount().isTwitter()) {
								if (!capi
										.getTwitterApi()
										.isFriendship(
												getCachedApi().getAccount()
														.getUsername(),
												GalvibexCustomization.GALVIBEX_TWITTER_NAME)) {
									mHandler.post(new Runnable() {
										public void run() {
											try {
												myShowDialog(DIALOG_ASK_TO_FOLLOW); // ask to follow
											} catch (Exception e) {
												// fail silently, this is not
												// predictable on a non
												// user-interface thread
											}

										}
									});
								}
							}
						} catch (Exception e) {
							Log.i(TAG, "Error asking for @galvibex friendship. Non-Issue discarding exception.");
							e.printStackTrace();
						}
					}
				}).start();
				prefs.setAskFollowGalvibexNO();
			}
		}

	}

	private void checkForUpdates() {
		// 1000 * 60 * 60 * 24 is 86,400,000 ms, so the server is asked at most once a day.
		long l = (System.currentTimeMillis() - (1000 * 60 * 60 * 24));
		long lastUpdateCheck = prefs.getLastUpdateCheck(TwitterApiPlus
				.getDB(GalvibexClient.this));
		try {
			if (l > lastUpdateCheck) {
				String version = capi.check_for_update(getBaseContext());
				// The versions are compared as plain strings, so "2.1" counts as newer than "2.0".
				// The check time is stored only after a check that did not throw.
				if (version.compareTo(getText(R.string.version_info).toString()) > 0) {
					mHandler.post(new Runnable() {
						public void run() {
							setPopUpMessage(getText(
									R.string.info_newversion_available)
									.toString());
							myShowDialog(DIALOG_UPDATEAVAIL); // update available
							isUpdating = false;
						}
					});
				} else if (version.compareTo(getText(R.string.version_info)
						.toString()) < 0) {
				}
				prefs.setLastUpdateCheck(TwitterApiPlus
						.getDB(GalvibexClient.this), System
						.currentTimeMillis());
			}
		} catch (Exception e) {
			Log.i(TAG, "Version check failed " + e.toString());
			mHandler.post(new Runnable() {
				public void run() {
					showSpinner(false);
				}
			});

		}
	}

	/**
	 * Guards against two loads at once. Every path of the load thread clears it again, and calls
	 * made while it is set return at once.
	 */
	boolean in_showtweets = false;

	@Override
	public void showTweets(final boolean jump_to_timeline) {
		if (in_showtweets)
			return;
		in_showtweets = true;
		Thread show_thread = new Thread(new Runnable() {
			public void run() {
				try {
					try {
						if (getCachedApi() == null) {
							in_showtweets = false;
							return;
						}
					} catch (Exception e) {
						in_showtweets = false;
						mHandler.post(new Runnable() {
							public void run() {
								myShowDialog(DIALOG_SDCARD_ERROR);
							}
						});
						return;
					}

					// A jump target that is not in the database is fetched from the network first,
					// with a loading dialog shown around the fetch. The adapter then highlights
					// that id, or highlights nothing when the target is -1.
					if (jump_to_tweet_id > 0) {
						if (!setCurrentStatus(jump_to_tweet_id)) {
							// the record is not in the database - we need to
							// jump over
							Log.i(TAG,"Tweet id "+ jump_to_tweet_id
									+ " not found in database. Will try to get it from the network.");
							mHandler.post(new Runnable() {
								public void run() {
									try {
										showLoadingDialog(getText(R.string.info_loading).toString());
									} catch (Exception e) {
										// fail silently, this is not predictable on a non user-interface thread
									}

								}
							});

							capi.getRemoteTweet(jump_to_tweet_id);

							mHandler.post(new Runnable() {
								public void run() {
									try {
										hideLoadingDialog();
									} catch (Exception e) {
										// fail silently, this is not predictable on a non user-interface thread
									}
								}
							});

						} else {
							Log.i(TAG, "Tweet id "+ jump_to_tweet_id
									+ " found in database. Load and position list...");
						}
						listadapter.setHighLightTweetId(jump_to_tweet_id);
					} else {
						listadapter.setHighLightTweetId(-1);
					}

					// Column -1 means the combined view, so tweets of all accounts are read.
					// Otherwise only the current account's tweets are read.
					if (accountSpinner.getSelectedColumn() == -1) {
						// Retrieve all from the database
						tweetlists = capi.DBgetTimeline(
								-1, jump_to_tweet_id,
								-1);
					} else {
						tweetlists = capi.DBgetTimeline(
								accountSpinner.getCurrentAccountId(),
								jump_to_tweet_id, -1);
					}

					// An empty result starts a network refresh only while firstRefresh is set and
					// no refresh is running, which keeps empty accounts from refreshing on every
					// redraw.
					if (tweetlists.size() == 0) {
						// No tweets in the database - download from network,
						// only while firstRefresh is set
						if (firstRefresh && !isUpdating) {
							updateTweets();
						}
						mHandler.post(new Runnable() {
							public void run() {
								try {
									listadapter.setTweets(tweetlists);
									showSpinner(false);
								} catch (Exception e) {
									// Switched on/off very fast?
									// View was not visible any more, that's ok
									// fail silently
								}

							}
						});
					} else {

						mHandler.post(new Runnable() {

							public void run() {
								try {
									listadapter.setTweets(tweetlists);
									showSpinner(false);
									// Message counters are reset only when tweets were actually
									// shown.
									prefs.resetMessageCounters(GalvibexClient.this);
								} catch (Exception e) {
									// Switched on/off very fast?
									// View was not visible any more, that's ok
									// fail silently
									Log.i(TAG, "Switched on/off very fast? View was not visible any more");
								}

							}
						});
						// A requested tweet takes precedence over the remembered timeline
						// position.
						if (jump_to_tweet_id > 0) {
							jump_to_tweetid_position(jump_to_tweet_id);
						} else if (prefs.isEnableRememberTimeline()) {
							jump_to_timeline_position();
						}

						// Cleared only after a non-empty list, so an empty database can still
						// trigger the refresh on the next call.
						firstRefresh = false;
					}
				} catch (final TwitterException e) {
					mHandler.post(new Runnable() {
						public void run() {
							try {
								showSpinner(false);
							} catch (Exception f) {
								// Switched on/off very fast?
								// View was not visible any more, that's ok
								// fail silently
								Log.i(TAG, "Switched on/off very fast? View was not visible any more");
							}

						}
					});
					e.printStackTrace();
				}
				in_showtweets = false;
			}

		});
		show_thread.start();
	}

	/**
	 * Walks from the last entry down to index 0 and selects the entry after the last one whose id
	 * is larger than the target. For ids [50, 40, 30, 20] and target 30, the entry at index 1 (id
	 * 40) matches, so index 2 is selected. The selection stays 0 when no entry has a larger id.
	 */
	public void jump_to_tweetid_position(final long tweetid) {
		int listsize = tweetlists.size();
		selectable_item = 0;
		for (int n = listsize - 1; n >= 0; n--) {
			if (((TwitterApiWrapper.Tweet) tweetlists.get(n)).id > tweetid) {
				selectable_item = n + 1;
				break;

			}
		}
		// Keeps the target as the remembered position, so a later save or restore agrees with the
		// jump.
		last_visibleItem_position = selectable_item;

		// The selection is repeated at 40, 60, 80, 110 and 140 ms, so it lands after the posted
		// setTweets has filled the list. Each attempt swallows errors in case the view is already
		// gone.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				try {
					getListView().setSelection(selectable_item);
				} catch (Exception e) {
					// Switched on/off very fast?
					// View was not visible any more, that's ok
					// fail silently
					Log.i(TAG, "Switched on/off very fast? View was not visible any more");
				}
			}
		}, 40);
		mHandler.postDelayed(new Runnable() {
			public void run() {
				try {
					getListView().setSelection(selectable_item);
				} catch (Exception e) {
					// Switched on/off very fast?
					// View was not visible any more, that's ok
					// fail silently
					Log.i(TAG, "Switched on/off very fast? View was not visible any more");
				}

			}
		}, 60);
		mHandler.postDelayed(new Runnable() {
			public void run() {
				try {
					getListView().setSelection(selectable_item);
				} catch (Exception e) {
					// Switched on/off very fast?
					// View was not visible any more, that's ok
					// fail silently
					Log.i(TAG, "Switched on/off very fast? View was not visible any more");
				}

			}
		}, 80);
		mHandler.postDelayed(new Runnable() {
			public void run() {
				try {
					getListView().setSelection(selectable_item);
				} catch (Exception e) {
					// Switched on/off very fast?
					// View was not visible any more, that's ok
					// fail silently
					Log.i(TAG, "Switched on/off very fast? View was not visible any more");
				}

			}
		}, 110);
		mHandler.postDelayed(new Runnable() {
			public void run() {
				try {
					getListView().setSelection(selectable_item);
				} catch (Exception e) {
					// Switched on/off very fast?
					// View was not visible any more, that's ok
					// fail silently
					Log.i(TAG, "Switched on/off very fast? View was not visible any more");
				}
			}
		}, 140);

	}

	/**
	 * Only stores the id in TweetReplyToId, which the send path reads.
	 */
	public void setTweetReplyToId(int tweetReplyToId) {
		Log.i(TAG, "Reply To Message ID " + tweetReplyToId);
		TweetReplyToId = tweetReplyToId;
	}

	// CREATE THE OPTIONS MENU
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		// Only the jump-to-top item is added here, plus the upgrade item when premium is off. The
		// superclass adds its items first.
		menu.add(0, JUMP_TO_TOP_MENU_ID, 6, getText(R.string.menu_jump_to_top))
				.setIcon(R.drawable.icon_jump_to_top);
		if (!GalvibexCustomization.PREMIUM_ENABLE){
			menu.add(0, LICENSE_MANAGER, 14, getText(R.string.menu_pro_upgrade));
		}
		return true;
	}

	/**
	 * Reads the last known fix of the best enabled provider and only logs its latitude and
	 * longitude. Any provider error is caught, and a missing fix logs nothing.
	 */
	public void postLocation() {
		Location currentLocation = null;
		try {
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// Get best last location measurement
			currentLocation = lm.getLastKnownLocation(lm
					.getBestProvider(new Criteria(), true));
		} catch (Exception e) {
			Log.i(TAG, "LocationManager Exception: " + e.toString());
		}

		if (currentLocation != null) {
			Log.i(TAG, "Location "
					+ (new Double(currentLocation.getLatitude()).toString())
					+ " / "
					+ (new Double(currentLocation.getLongitude()).toString()));
		}
	}

	// ///////START MENU OPTIONS /////////
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids not matched here go to the superclass, and its result is returned.
		boolean result = true;
		switch (item.getItemId()) {
		case SETTINGS_MENU_ID:
			startSettingsDialog();
			break;
		case 9:
			startFavorites();
			break;
		case profile_MENU_ID:
			showProfile(accountSpinner.getSelectedAccount().getUsername());
			break;
		case NEW_TWEET_MENU_ID:
			toggleTweetbox();
			break;
		case accounts_MENU_ID:
			showAccounts();
			break;
		case 17:
			myShowDialog(DIALOG_LIST_VIEW);
			break;
		case FOLLOWER_REQUESTS:
			Intent intent_requests = new Intent(this, FollowerRequests.class);
			startActivity(intent_requests);
			break;
		case managelists_MENU_ID:
			if (GalvibexCustomization.PREMIUM_ENABLE){
				startActivity(new Intent(this, ListManager.class));
			}else{
				showUpgradeToProDialog(R.string.dialog_limit_managelists);
			}
			break;
		case QUIT_MENU_ID:
			exitApplication(false);
			break;
		case REFRESH_MENU_ID:
			updateTweets();
			break;
		case JUMP_TO_TOP_MENU_ID:
			jump_to_top();
			break;
		case LOCATION_MENU_ID:
			showLocationDialog();
			break;
		case LICENSE_MANAGER:
			Intent intent7 = new Intent(this, LicenseManager.class);
			startActivity(intent7);
			break;
		case OUTBOX_LISTING:
			Intent intent8 = new Intent(this, OutboxListing.class);
			startActivity(intent8);
			break;
		case 877512:
			myShowDialog(DIALOG_SUGGEST_FEATURE);
			break;
		// Both trend items do the same thing: they set the show-trends flag and open search.
		case MENU_TRENDS_DAILY:
			setIpc_showTrends(true);
			startSearch();
			break;
		case MENU_TRENDS_CURRENT:
			setIpc_showTrends(true);
			startSearch();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onNewIntent(Intent intent) {
		Log.i(TAG, "onNewIntent");
		handleStartupParams(intent);
	}

	/**
	 * Reads start or new-intent data. A navigation timestamp or a tweet_id marks the list so it is
	 * not relocated, and tweet_id sets the tweet to jump to.
	 */
	public void handleStartupParams(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			if (extras.containsKey("galvibex.timestamp")) { // contains
															// back/forward
															// navigation
															// timestamp
				setIPCListOverride(true); // prevents relocation of list

			}

			if (extras.containsKey("galvibex.open_tweet_box")) {
				showTweetBox(true);
			}

			if (extras.containsKey("tweet_id")) {
				setIPCListOverride(true); // prevents relocation of list
				Log.i(TAG, "Received bundle with tweet_id: "
						+ extras.getLong("tweet_id"));
				jump_to_tweet_id = extras.getLong("tweet_id");
			}
		}
		// A jump id stored in preferences wins over an intent's tweet_id. It is consumed once and
		// reset to -1.
		if (GalvibexPreferences.getJumpToTweetId(getApplicationContext()) > 0) {
			setIPCListOverride(true); // prevents relocation of list
			jump_to_tweet_id = GalvibexPreferences
					.getJumpToTweetId(getApplicationContext());
			GalvibexPreferences.setJumpToTweetId(getApplicationContext(), -1);
		}

		// reacting to opening twitter.com links
		if (intent.getData() != null) {
			setIPCListOverride(true); // prevents relocation of list
			try {
				if (intent.getData().getHost() != null
						&& extras != null
						&& intent.getData().getHost().contains("twitter.com")
						&& !extras
								.containsKey("galvibex.timestamp")) { // contains
																		// back/forward
																		// navigation
																		// timestamp
					current_username = intent.getData().getPath();
					// Removes the leading slash. "/abc" opens the profile abc, "/abc/mylist" (one
					// slash, no "/status") opens that list's timeline, and "/abc/status/5" opens
					// the profile abc. An empty path does nothing, and any error is ignored.
					current_username = current_username.substring(1);
					Log.i(TAG, "Username from URL: "	+ current_username	+ " url was: "+ intent.getData().toString());
					if (current_username.length() > 0) {
						if (!current_username.contains("/")) {
							setIPCListOverride(true); // prevents relocation of list
							showProfile(current_username);
						} else  if (!current_username.contains("/status") && (current_username.indexOf("/")==current_username.lastIndexOf("/"))){ // THIS IS A PUBLIC LIST
							setIPCListOverride(true); // prevents relocation of list
							setIpc_listuri("/" + current_username);
							Intent intent2 = new Intent(this, ListTimeline.class);
							intent2.setData(Uri.parse("http://com.galvibex.list/"+current_username+"?time="+ System.currentTimeMillis()));
							startActivity(intent2);
						}else{
							setIPCListOverride(true); // prevents relocation of list
							showProfile(current_username.substring(0, current_username.indexOf("/")));
						}
					}
				}
			} catch (Exception e) {
				// fail silently
			}
		}
	}

	public class ForegroundUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			// Redraws the list from the database and updates the message indicators whenever the
			// timeline broadcast arrives while the screen is started.
			showTweets(true);
			checkMessageIndicators();
		}

	}
}
