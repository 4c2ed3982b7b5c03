/*
 * Shared base for the app's list screens. onCreate loads preferences, accounts and theme, and
 * creates mHandler, which both creeps the progress bar forward and carries results from worker
 * threads back to the main thread. Retweet, favorite, follow, block, mute and profile updates run
 * off the main thread, write popupMessage on failure and show DIALOG_ERROR, whose cached dialog
 * onPrepareDialog refreshes. On success they call hooks such as updateTweets and showTweets that
 * subclasses can override. The selected tweet lives in static currentStatus, and tabs, titles and
 * indicators are driven by broadcasts to the tab host.
 */
package com.galvibex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.CursorIndexOutOfBoundsException;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.ClipboardManager;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.markupartist.android.widget.PullToRefreshListView;
import com.velratra.android.api.FlurryLogging;
import com.velratra.android.api.UberCoreAPI;
import com.galvibex.misc.TwitterApiWrapper.Tweet;
import com.galvibex.misc.TwitterApiWrapper.User;
import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterApiWrapper;
import com.galvibex.misc.TwitterException;
import com.solronex.ui.MyLinkify;
import com.solronex.helper.util.GeoFormatting;
import com.galvibex.helper.HashtagHelper;
import com.solronex.helper.util.StringUtils;
import com.galvibex.activity.PlixiPreview;
import com.galvibex.SendTweet;
import com.galvibex.activity.GalvibexAccounts;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.dialog.DialogFactory;
import com.galvibex.image.PhotoProvider;
import com.galvibex.misc.TwitterAccountManager;
import com.galvibex.navigation.NavigationController;
import com.galvibex.oauth.Keys;
import com.galvibex.oauth.RequestTokenActivity;
import com.galvibex.tasks.UnFollowTask;
import com.galvibex.tasks.base.TaskParams;
import com.galvibex.tasks.base.TaskParamsUsername;
import com.galvibex.tasks.base.UIInteractionListener;
import com.galvibex.uberchannels.UberChannels;
import com.galvibex.uberchannels.UberChannelsSelectBrand;
import com.galvibex.ui.TweetAdapter;
import com.galvibex.themes.TwidroydTheme;
import com.galvibex.ui.themes.UberSocialTheme;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


/**
 * Abstract base whose subclasses must supply populateTitleBarDescription and can override the
 * empty hooks updateTweets, showTweets, onTweetUpdated and start_pre_cache that the shared actions
 * call after a change. It is its own accelerometer listener, so onResume and onPause register and
 * unregister this object.
 */
public abstract class UberSocialActivity extends ListActivity implements SensorEventListener {

	protected boolean overrideInvertedBackground = false;
	
	public static int MAX_LOAD_MORE = 50;

	/**
	 * Static, assigned from getApplication() at the start of each onCreate; every later step reads
	 * preferences and the theme through it, so nothing here may use it before onCreate has run.
	 */
	public static UberSocialApplication application;

	public static final int RESULT_BACK_KEY = 99;

	public static final long CLEANUP_INTERVAL = 60;

	/**
	 * Dialog ids passed to showDialog through myShowDialog; onCreateDialog switches on them, so a
	 * new id must not reuse a value already handled there.
	 */
	public static final int DIALOG_PHOTO_PROGRESS = 2;
	public static final int DIALOG_PHOTROID_ERROR = 3;
	public static final int DIALOG_DIRECTMESSAGE = 31;
	public static final int DIALOG_TWEET = 30;
	public static final int DIALOG_USER_OPTIONS = 788;
	public static final int DIALOG_URL_SELECTION = 81;
	public static final int DIALOG_UPLOAD_CAPTION_AND_ACCOUNT = 379;
	public static final int DIALOG_REAUTHORIZE = 17652;


	static final int GET_LOGIN_INFORMATION = 1;
	public static final int DIALOG_ERROR = 1;

	static boolean firstRun = true;
	static String TAG = "UberSocialActivity";
	static final int ACTIVITY_DIRECTMESSAGE_INBOX = 3;
	static final int DIALOG_RATELIMIT = 10;
	static final int DIALOG_SDCARD_ERROR = 35;
	static final int ACTIVIYT_SENDTWEEET_RESULT = 765;
	protected static final int DIALOG_CONNECTION_TIMEDOUT = 391;
	
	/**
	 * Static so it spans every screen: exitApplication sets it, each screen's onResume then calls
	 * finish, and onCreate clears it for a newly created screen.
	 */
	static boolean isExiting = false;
	/**
	 * Stays true until a delayed list selection in jump_to_timeline_position succeeds; while true,
	 * handleTwitterException_is_recoverable treats reason 1 as a recoverable connection failure
	 * shown with the caller's dialog.
	 */
	protected static boolean firstRefresh = true;
	
	/**
	 * Lies outside 0 to MAX_PROGRESS, so it never collides with the percentages the handler's
	 * default branch takes from a message's what value.
	 */
	public static final int PROGRESS_UPDATE = 18888;
	/**
	 * Upper bound of the photo progress dialog, so the values sent to the handler's default branch
	 * are percentages.
	 */
	static final int MAX_PROGRESS = 100;

	public static final int NEW_TWEET_MENU_ID = 41;
	public static final int REFRESH_MENU_ID = 61;
	public static final int JUMP_TO_TOP_MENU_ID = 19;

	static final int DIALOG_UPGRADE_TO_PRO = 371;
	static final int DIALOG_AUTOCOMPLETE_REPLY = 372;
	static final int DIALOG_RETWEET_PROFILES = 373;
	static final int ACTIVITY_ACCOUNTS = 101;
	static final int DIALOG_REPORT_SPAM = 376;

	static final int DIALOG_ERROR_DM_SENDING = 377;
	static final int DIALOG_MESSAGE_TOO_LONG_ERROR = 378;

	protected static final int DIALOG_RETWEET_AREYOUSURE = 380;

	static final int DIALOG_EXIT = 38;
	static final int DIALOG_GALVIBEX_ERROR = 61;
	public static final int ACTIVITY_GET_PICTURE = 7;
	public static final int ACTIVITY_SELECT_PICTURE = 8;
	public static final int ACTIVITY_YOUTUBE_RESULT = 17881;

	static final int DIALOG_ERROR_MESSAGE = 4540;
	public static final int ACTIVITY_PLUGIN_GET = 84;



	private static final String SAVED_DIALOGS_TAG = "android:savedDialogs";

	/**
	 * Compared with the scaled speed computed in onSensorChanged; the worked example there shows a
	 * reading that crosses it.
	 */
	private static final int SHAKE_THRESHOLD = 2200;

	/**
	 * Swipe limits for MyGestureDetector: a fling must travel more than this many pixels
	 * horizontally and, by the next constant, exceed that horizontal velocity.
	 */
	protected static final int SWIPE_MIN_DISTANCE = 120;

	protected static final int SWIPE_THRESHOLD_VELOCITY = 200;

	static final long CHECK_FOR_UPDATE_INTERVAL = 1000 * 60 * 60 * 24; // 1 day

	protected static final int DIALOG_GPS_ERROR = 34;

	static final int PROFILE_IMAGE_UPLOAD_OPERATION_TIMEOUT = 24000;

	/**
	 * Static guard shared by all screens: reTweet sets it before starting its worker, and the
	 * worker clears it after success, a rate-limit refusal or a TwitterException.
	 */
	static boolean is_sending = false;

	/**
	 * -1 and null mean no value. The static slots that hand data to the next activity are
	 * GalvibexActivity's, so the screens of both kinds read what the other kind set; each later call
	 * overwrites them.
	 */

	public Context getContext() {
		return this;
	}

	/**
	 * Theme colors copied in assignTheme; ints are copied by value, so a theme change reaches
	 * these fields only when assignTheme runs again.
	 */
	public int 
	globalTextColor,
	tweetplaintextColor,
	tweetBackgroundColor,
	smallTextColor,
	fromMeBubbleColor,
	normalBubbleColor,
	mentionBubbleColor,
	dmBubbleColor,
	bubbleShadeColor,
	buttonTextColor,
	usernameColor,
	linkColor;

	public ForegroundColorSpan appHighlightColor;
	public ForegroundColorSpan appHighlightColorButton;
	
	/**
	 * Built in onCreate; onResume refreshes its accounts, and the dialogs use it to map user ids
	 * to account ids and to move between columns.
	 */
	public TwitterAccountManager accountSpinner;
	
	

	/**
	 * Reads the current theme from the application and copies its colors into the fields above.
	 * onCreate calls it as its last step, so a subclass building views after super.onCreate
	 * already sees the colors filled in.
	 */
	protected void assignTheme() {

		theme = application.getUberSocialTheme();
		globalTextColor = theme.getGlobalTextColor();
		
		usernameColor = theme.getTweetNameColor();
		smallTextColor = theme.getSmallTextColor();
		linkColor = theme.getLinkColor();
		tweetplaintextColor = theme.getTweetPlainTextColor();
		
		appHighlightColor = new ForegroundColorSpan (usernameColor);
		appHighlightColorButton = new ForegroundColorSpan(theme.getButtonTextColor());
		
		
		tweetBackgroundColor = theme.getBackgroundColor();
		
		mentionBubbleColor = theme.mentionBubbleColor;
		normalBubbleColor = theme.normalBubbleColor;
		dmBubbleColor = theme.dmBubbleColor;
		fromMeBubbleColor = theme.fromMeBubbleColor;
		bubbleShadeColor = theme.bubbleShadeColor;
		buttonTextColor = theme.getButtonTextColor();

	}

	/**
	 * Starts an analytics session with location reporting off. onStart calls it and onStop ends
	 * the session, so each visible period is one session; onCreate, which always runs before
	 * onStart, may already have swapped in a key from preferences.
	 */
	protected void startFlurryLogger() {
		FlurryAgent.setReportLocation(false);
		FlurryAgent.onStartSession(this, GalvibexCustomization.FLURRY_APP_KEY);
	}

	@Override
	public void onStart() {
		super.onStart();
		startFlurryLogger();
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	boolean postLocation = false;

	double current_longitude=0.0, current_latitude=0.0;

	public UberSocialTheme theme;
	/**
	 * Result of the last handleTwitterException_is_recoverable call, kept so callers can read it
	 * after the call.
	 */
	public boolean recoverable_error = true;

	protected long jump_to_tweet_id = -1;
	/**
	 * While true, jump_to_timeline_position moves the list to the saved reading position; when
	 * false that method returns at once.
	 */
	protected boolean no_user_scroll_interaction = true;
	/**
	 * Backing list for the adapter built in assignHoverButtonLayouts; its items are Tweet or
	 * DirectMessage objects, which getCreatedAtTimeStamp depends on when saving and restoring the
	 * reading position.
	 */
	protected List tweetlists = new ArrayList();
	/**
	 * Busy flag for follow, blockuser and unblockuser, each of which does nothing while it is
	 * true. Worker threads and the error handler clear it, so it is written from more than one
	 * thread.
	 */
	protected boolean isUpdating = false;
	protected TweetAdapter listadapter;

	/**
	 * The tweet the dialogs and actions work on. Being static, setting it on one screen changes
	 * what every other screen of this kind sees; setCurrentStatus and the jump methods assign it.
	 */
	public static Tweet currentStatus;
	/**
	 * Created only in setContentView when parentActivity is already set, so every use checks it
	 * for null.
	 */
	private NavigationController navController;
	/**
	 * Has to be assigned before setContentView, or no NavigationController is built for this
	 * screen.
	 */
	protected TabActivity parentActivity;

	/**
	 * Updated in onConfigurationChanged from the hardware keyboard state.
	 */
	boolean isKeyBoardOpen = false;


	protected ImageView mNextImageView;
	protected ImageView mPrevImageView;
	/**
	 * Fade animations reused for the next and previous column arrows: hide runs from full to no
	 * opacity, show the reverse, each given 500 ms where it is started.
	 */
	protected Animation mHideNextImageViewAnimation = new AlphaAnimation( 1.0f, 0.0f );
	protected Animation mHidePrevImageViewAnimation = new AlphaAnimation( 1.0f, 0.0f );
	protected Animation mShowNextImageViewAnimation = new AlphaAnimation( 0.0f, 1.0f );
	protected Animation mShowPrevImageViewAnimation = new AlphaAnimation( 0.0f, 1.0f );
	protected int mCurrentPosition = 0;

	/**
	 * Set when DIALOG_PHOTO_PROGRESS is created; the handler's default branch writes upload
	 * progress into it.
	 */
	ProgressDialog mProgressDialog;

	protected boolean activityRequireLogin = true;

	/**
	 * Progress bar and caption sitting in a FrameLayout: showSpinner toggles that parent's
	 * visibility, and PROGRESS_UPDATE messages advance the bar.
	 */
	protected ProgressBar actvitySpinner;
	protected TextView activityText;
	/**
	 * Created in onCreate on the main thread; worker threads post their UI work here, so it must
	 * exist before any background action starts.
	 */
	public Handler mHandler;

	/**
	 * Text and title for DIALOG_ERROR. Workers write them before posting myShowDialog, and
	 * onPrepareDialog copies popupMessage in on every show.
	 */
	protected String popupMessage = "Connection failed.";
	protected String popupMessageTitle = "Error";

	protected long TweetReplyToId = -1;

	/**
	 * Title for the photo progress dialog; myShowDialog(id, title) stores it and onPrepareDialog
	 * applies it each time.
	 */
	String customDialogTitle = "Twidroyd";

	/**
	 * Time of the last accelerometer sample used. Starting at -1 makes the first gap huge, so the
	 * first reading yields a speed near zero and never counts as a shake.
	 */
	private long lastUpdate = -1;
	private float last_x;
	private float last_y;
	private float y;
	private float last_z;
	private float z;
	/**
	 * Lets a screen opt out: when true, neither enableShakeDetector nor disableShakeDetector
	 * touches the sensor.
	 */
	protected boolean disableShake = false;
	
	/**
	 * Replaced by a new list in setReplyAll and in each dialog's populateLinks, so it only holds
	 * the entries of the latest of those calls.
	 */
	ArrayList<CharSequence> tweetlinkarr = new ArrayList<CharSequence>();

	/**
	 * Decides whether the tweet dialogs wire the live-preview button or hide it together with its
	 * divider.
	 */
	protected boolean isLivePreviewEnabled = false;
	public boolean dismiss_onscreen_controls = false;

	long current_place_id;
	/**
	 * Default user for the one-argument TweetUserDialog and the name shown in the user-not-found
	 * error.
	 */
	public String current_username;
	/**
	 * Index into tweetlists of the item treated as being read; selectItem, the jump methods and
	 * jump_to_timeline_position update it, and saveTimelineposition stores that item's time.
	 */
	int last_visibleItem_position;
	/**
	 * Set to 1 after a successful follow.
	 */
	int isFollowing = 0;
	boolean isBlocked = false;
	boolean isMe = false;
	boolean isDM = true;



	/**
	 * Builds the callback object handed to UnFollowTask and the unfollow dialog, so those helpers
	 * can show progress and messages through this activity. Its loading dialog is separate from
	 * the activity's own dialogLoading, so hideLoadingDialog does not close it.
	 */
	private void setupUIInteractionListener() {

		uiInteractionListener = new UIInteractionListener() {
			
			ProgressDialog dialogLoading;

			@Override
			public void showErrorDialog(int title_resource_id,int text_resource_id,String text) {
				if(text == null ) {
					popupMessage = getText(text_resource_id).toString();
				}else {
					popupMessage = text;
				}
			}

			@Override
			public void showModalLoadingDialog(int resource_id,String text) {
				// A dialog still showing is dismissed first so only one exists at a time; any
				// failure while showing is printed and ignored.
				try{

				if(dialogLoading != null && dialogLoading.isShowing()){
					dialogLoading.dismiss();
					dialogLoading = null;
				}

				dialogLoading = new ProgressDialog(UberSocialActivity.this);
				dialogLoading.setMessage(text == null?getText(resource_id):text);
				dialogLoading.setIndeterminate(true);
				dialogLoading.setCancelable(true);
				dialogLoading.show();
				
				
				} catch(Exception ex){
					ex.printStackTrace();
				}

			}

			@Override
			public void showLoadingBar(int resource_id,String text) {
				showSpinner(true);
			}

			@Override
			public void updateLoadingBarProgress(int value) {
				Log.i(TAG, "Progress " + value);
			}

			@Override
			public void hideModalLoadingDialog() {
				if(dialogLoading != null){
					try{
						dialogLoading.dismiss();
						dialogLoading = null;
					} catch (Exception ex){
						ex.printStackTrace();
					}
				}
			}

			@Override
			public void hideLoadingBar() {
				showSpinner(false);
			}

			@Override
			public void showMessage(final int resource_id,final String text) {

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if( text == null) {
							Toast.makeText(UberSocialActivity.this,resource_id,Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(UberSocialActivity.this,text,Toast.LENGTH_LONG).show();
						}
					}
				});
			}

			@Override
			public CharSequence getText(int resource_id) {
				return UberSocialActivity.this.getText(resource_id);
			}

		};
	}

	@Override
	public void onCreate(final Bundle icicle) { 
		super.onCreate(icicle);

		// Must come first, since the account manager, preferences, theme and listener below all go
		// through this static.
		application =  (UberSocialApplication) getApplication();
		
		accountSpinner = new TwitterAccountManager(getBaseContext());
		// In a multi-account setup without the merged view, the first account is selected.
		if (accountSpinner.isMultiAccount() && !application.getPrefs().isShowMergedView()) {
			accountSpinner.setSelection(0);
		}

		use_high_res_avatars = application.getPrefs().useHighResAvatars();

		// A key stored in preferences replaces the built-in analytics key before onStart opens the
		// session.
		if(application.getPrefs().getCustomFlurryKey()!=null){
			GalvibexCustomization.FLURRY_APP_KEY = application.getPrefs().getCustomFlurryKey();
		}

		// Premium is only ever switched on here, never off, so a stored flag upgrades the static
		// setting for the rest of the process.
		if(!GalvibexCustomization.PREMIUM_ENABLE  && application.getPrefs().getPreferences().getBoolean("is_premium", false)){
			GalvibexCustomization.PREMIUM_ENABLE = true;
		}

		setupUIInteractionListener();

		// The preference is applied only while the limit is below 50. Example: limit 20 and
		// preference 200 gives 200; the next screen sees 200, which is not below 50, and keeps it.
		if(TwitterApiPlus.MAX_TWEETS < 50)
			TwitterApiPlus.MAX_TWEETS = application.getPrefs().getMaxTweets();

		popupMessage = getText(R.string.alert_connection_failed_sentence).toString();

		// A new screen clears the static send guard and exit flag, so a leftover retweet flag or
		// an earlier exit cannot block or close it.
		is_sending = false;
		UberSocialActivity.isExiting = false;

		mHandler = new Handler() { 
			@Override
			public void handleMessage(Message message) {
				switch (message.what) {
				case PROGRESS_UPDATE:

					// Progress creep: when arg1 is above the bar, the bar jumps to arg1 and a copy
					// carrying arg1 + 1 is queued 180 ms later while isUpdating stays true.
					// Example: bar at 4, a message with 10 sets 10, then 11, 12 and so on every
					// 180 ms until isUpdating is false or a later value is not above the bar.
					if(actvitySpinner.getProgress() < message.arg1)
					{
						actvitySpinner.setProgress(message.arg1);
						actvitySpinner.invalidate();

						if(message.obj != null && activityText != null){
							activityText.setText((String) message.obj);
							activityText.invalidate();
						}

						// A fresh Message is built because the Looper recycles the handled one
						// after handleMessage returns, so it cannot be sent again.
						Message msg = new Message();
						msg.what = PROGRESS_UPDATE;
						msg.arg1 = message.arg1 + 1;
						msg.obj = message.obj;

						if(isUpdating) {
							mHandler.sendMessageDelayed(msg, 180);
						}
					} else {

						// At or below the bar only the caption changes; this is the path a
						// setProgressAndMessage call ends on.
						if(message.obj != null && activityText != null){
							activityText.setText((String) message.obj);
							activityText.invalidate();
						}
					}
					break;

				// Any other what value is taken as the upload percentage for the photo progress
				// dialog, if that dialog exists.
				default:
					if(mProgressDialog != null){

						mProgressDialog.setProgress(message.what);
					}

				}
			} 
		}; 

		// A problem in the reauth check must not stop the screen from starting, so its exceptions
		// are dropped.
		try{
			checkForReauth();
		} catch(Exception ex){

		}

		assignTheme();

	}

	/**
	 * When preferences flag that a new login is needed, asks the user and starts
	 * RequestTokenActivity for the default account with request code 999; onActivityResult clears
	 * the flag once that returns without being cancelled. The dialog offers only an OK button.
	 */
	private void checkForReauth() {
		try{
			if( application.getPrefs().isReauthNeeded()){
				new AlertDialog.Builder(UberSocialActivity.this)
				.setIcon(R.drawable.alerticon)
				.setMessage("In order to activate this Theme, you need to re-authenticate with Twitter")
				.setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int which ) {
						Intent tokenActivity= new Intent(UberSocialActivity.this,RequestTokenActivity.class);
						// The account's username travels to the token screen as the intent action.
						tokenActivity.setAction(TwitterApiPlus.getInstance().getDefaultAccount().getUsername());
						startActivityForResult(tokenActivity,999);

					}
					}
						)
						.create()
						.show();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}

	}

	/**
	 * Does nothing until assignHoverButtonLayouts has built the adapter.
	 */
	public void setLoadMore(boolean loadmore){
		if(listadapter!= null){
			listadapter.setLoadMore(loadmore);
		}
	}

	UIInteractionListener uiInteractionListener;

	/**
	 * Sets the bar through a posted runnable, then queues a PROGRESS_UPDATE with the same value.
	 * Both go to the same queue in order, so when the message runs the bar already equals arg1 and
	 * only the caption changes, without starting the creep. Screens without actvitySpinner get
	 * nothing.
	 */
	public void setProgressAndMessage(final int progess,final CharSequence message) 
	{
		if(actvitySpinner != null) {

			mHandler.post( new Runnable(){
				@Override
				public void run() {
					actvitySpinner.setProgress(progess);

				}});
			Message msg = new Message();
			msg.what = PROGRESS_UPDATE;
			msg.arg1 = progess;
			msg.obj = message;
			mHandler.sendMessage(msg);
		}
	} 

	/**
	 * Applies the theme's widget background and title color when the screen has the title layout;
	 * the two title views are optional and each is checked.
	 */
	protected void assignDockLayouts(int active_icon){
		View title_layout = findViewById(R.id.screen);
		if(title_layout!= null){

			title_layout.setBackgroundDrawable(application.getUberSocialTheme().getWidgetBackgroundDrawable());
			if(findViewById(R.id.tabname) != null) {

				((TextView)findViewById(R.id.tabname)).setTextColor(TwidroydTheme.getTitleTextColor());
			}

			if(findViewById(R.id.column_name) != null) {

				((TextView)findViewById(R.id.column_name)).setTextColor(TwidroydTheme.getTitleTextColor());
			}
		}
	}

	/**
	 * Stores null as the saved edit text in the database; failures are only logged.
	 */
	public void restoreState()
	{
		try
		{
			application.getPrefs().setEditText(TwitterApiPlus.getDB(this),null);
		} catch (Exception e2) {
			Log.i(TAG, "TwidroydActivity.restoreState exception: " + e2.toString());
		}
	}

	/**
	 * Shows or hides the frame around actvitySpinner; hiding also ends the pull-to-refresh
	 * animation. Any step can throw on a screen whose layout lacks these views or whose list is
	 * not a PullToRefreshListView, and the exception silently ends the call. Because the caption
	 * is cleared first, a screen without activityText gets no spinner.
	 */
	public void showSpinner(boolean show) {
		try {
			if (show) {
				activityText.setText("");
				setProgressBarVisibility(true);
				// Starts at 4 so some progress shows at once; later PROGRESS_UPDATE messages push
				// it higher.
				actvitySpinner.setProgress(4);
				((FrameLayout) actvitySpinner.getParent()).setVisibility(View.VISIBLE);
			} else {
				setProgressBarVisibility(false);
				((FrameLayout) actvitySpinner.getParent()).setVisibility(View.GONE);
				((PullToRefreshListView)getListView()).onRefreshComplete();
			}
		}
		catch(Exception ex){

		}
	}

	public void setPopUpMessage(String popupMessage) {
		setPopUpMessage(popupMessage, getText(R.string.dialog_title_error).toString());

	}

	/**
	 * Only stores the text and title; the caller still has to show DIALOG_ERROR.
	 */
	public void setPopUpMessage(String popupMessage, String popupMessageTitle) {

		Log.i(TAG, "PopUp Message " + popupMessage);
		this.popupMessage = popupMessage;
		this.popupMessageTitle = popupMessageTitle;
	}

	@Deprecated
	public static long getIpc_tweet_id() { 
		return GalvibexActivity.getIpc_tweet_id();
	}

	@Deprecated
	public static void setIpc_tweet_id(long ipc_tweet_id) {
		GalvibexActivity.setIpc_tweet_id(ipc_tweet_id);
	}

	@Deprecated
	public static void setIPCUsername(String theusername) {
		GalvibexActivity.setIPCUsername(theusername);
	}

	@Deprecated
	public String getIPCUsername() {
		return GalvibexActivity.ipc_username;
	}

	@Deprecated
	public static void setIPCAccountId(int account_id) {
		GalvibexActivity.setIPCAccountId(account_id);
	}

	@Deprecated
	public int getIPCAccountId() {
		return GalvibexActivity.ipc_account_id;
	}

	/**
	 * Passes the user to the next screen through the static slots rather than intent extras, so
	 * they must be set before startActivity.
	 */
	public void showProfile(String username, int account_id) 
	{
		Intent in = new Intent(this, LivePreview.class);
		setIPCUsername(username);
		setIPCAccountId(account_id);
		this.startActivity(in);
	}

	/**
	 * The tab host acts on a broadcast with this action; a null tab name or action simply leaves
	 * that extra out.
	 */
	protected void openTab(String tagName, String action) {
		Intent intent = new Intent("Twidroyd.Tabswitch");
		if(tagName != null)
			intent.putExtra("TabName", tagName);

		if(action != null)
			intent.putExtra("Action", action);

		sendBroadcast(intent);
	}

	/**
	 * Replies to currentStatus under the given name, with the account looked up from the status's
	 * in_reply_to_user_id; currentStatus must not be null.
	 */
	public void setReply(String username){
		FlurryLogging.trackEvent("tweet", "reply");
		showTweetBox("@"+username, currentStatus.id, accountSpinner.getAccountIdByUserId(currentStatus.in_reply_to_user_id), -1, null);
	}

	/**
	 * For a retweet the reply goes to the original author rather than the retweeter; with no
	 * status selected nothing happens.
	 */
	public void setReply() {
		if (currentStatus != null) {
			FlurryLogging.trackEvent("tweet", "reply");
			if(currentStatus.retweeted_status_id > 0){
				showTweetBox("@" + currentStatus.retweeted_username, currentStatus.id, currentStatus.account_id, -1, null);
			} else {
				showTweetBox("@" + currentStatus.user_screenname, currentStatus.id, currentStatus.account_id, -1, null);
			}
		}

	}

	public void setReplyAll() {
		boolean is_my_username = false;
		Iterator<TwitterAccount> accountIterator = TwitterApiPlus.getInstance().getAccounts().iterator();
		while (accountIterator.hasNext()) {
			TwitterAccount acc = accountIterator.next();
			if( currentStatus.user_screenname.equals(acc.getUsername()) ) is_my_username = true;
		}
		String tweettext = is_my_username ? "" : ("@"+ currentStatus.user_screenname+" ");


		tweetlinkarr = new ArrayList<CharSequence>();
		Pattern p = TwitterApiPlus.USER_MATCHER;
		Matcher m = p.matcher(currentStatus.getText());
		// Matching stops at the first match that trims to one character or fewer.
		while (m.find() && m.group().trim().length() > 1)
		{
			String new_username = m.group();
			is_my_username = false;
			accountIterator = TwitterApiPlus.getInstance().getAccounts().iterator();
			while (accountIterator.hasNext()) {
				TwitterAccount acc = accountIterator.next();
				// Matched mentions carry the "@" but account names do not, so one is prefixed
				// before comparing.
				if( new_username.equals("@" + acc.getUsername()) ) is_my_username = true;
			}
			if(!is_my_username) tweettext = tweettext.trim() + " " + new_username.trim();
		}

		// The trailing space lets the user type straight after the names.
		tweettext = tweettext.trim() + " ";

		showTweetBox(tweettext, currentStatus.id, currentStatus.account_id, -1, null);

		FlurryLogging.trackEvent("tweet", "reply_all");
	}


	public void reTweet(final TwitterAccount acc, final long tweet_id) {
		// Only one retweet runs at a time across all screens; a second call while one is sending
		// is just logged.
		if (is_sending) {
			Log.i(TAG, "::reTweet - Still sending a message - problem?");
		} 
		else {
			is_sending = true;

			showSpinner(true);
			setProgressAndMessage(4, getText(R.string.info_sending));

			try {
				new Thread(new Runnable() {

					@Override
					public void run() {

						try {
							// A given account becomes the API's active account before any request,
							// so the rate check and the send both use it.
							if (acc != null)
								TwitterApiPlus.getInstance().getTwitterApi()
								.setAccount(acc);

							long rate_limit_status = TwitterApiPlus
							.getInstance().getTwitterApi()
							.getRateLimitStatusUncaught();
							// Fewer than two requests left means the retweet is not sent and the
							// rate-limit dialog is shown instead.
							if (rate_limit_status < 2) {
								is_sending = false;
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										showSpinner(false);
										myShowDialog(DIALOG_RATELIMIT);
									}
								});
								return;
							} else {
								Log.i(TAG, "rate limit ok - starting send");
								try {
									TwitterApiPlus
									.getInstance()
									.getTwitterApi()
									.sendReTweet(
											acc,
											tweet_id);

									// Marks the cached tweet as retweeted so later list displays
									// reflect it.
									TwitterApiPlus.getInstance().markAsRetweeted(tweet_id);


									showToastFromThread(
											getText(R.string.info_retweet_sent),
											Toast.LENGTH_LONG);
									// Work after success runs on the main thread: refresh, retweet
									// sound, and a forced update when the preference asks for one.
									mHandler.post(new Runnable() {
										@Override
										public void run() {

											is_sending = false;
											showSpinner(false);
											showTweets(true);

											application.getUberSocialTheme().playRetweetSound(UberSocialActivity.this);

											if (application.getPrefs().isUpdateAfterTweet())
												setForceUpdate();
										}
									});
									TweetReplyToId = -1;
								} catch (TwitterException e) {
									// Reasons 8 and 10 each get their own message; any other
									// reason gets a generic connection-failed text naming the
									// service.
									if (e.getReason() == 8)
										setPopUpMessage(
												getText(
												R.string.alert_retweet_already_sent)
												.toString(),
												getText(
														R.string.dialog_title_error)
														.toString());
									else if (e.getReason() == 10)
										setPopUpMessage(
												getText(
												R.string.cant_retweet_protected_tweets)
												.toString(),
												getText(
														R.string.dialog_title_error)
														.toString());

									else
										setPopUpMessage(
												TwitterApiPlus
												.getInstance()
												.getTwitterApi()
												.getAcount()
												.serviceName()
												+ " "
												+ getText(
														R.string.alert_connection_failed)
														.toString()
														+ ".",
														getText(
																R.string.dialog_title_error)
																.toString());

									Log.i(TAG,
									"retweet throws twitterexception: "
									+ e.toString());
									is_sending = false;
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											showSpinner(false);
											myShowDialog(DIALOG_ERROR);
										}
									});

								}
							}
						} catch (TwitterException e) {
							Log.i(TAG, "update message throws twitterexception: "
									+ e.toString());
							setPopUpMessage(TwitterApiPlus.getInstance()
									.getTwitterApi().getAcount()
									.serviceName()
									+ " "
									+ getText(R.string.alert_connection_failed)
									+ ".");
							is_sending = false;
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									showSpinner(false);
									myShowDialog(DIALOG_ERROR);
								}
							});
						}
						// Reached after success and after a handled TwitterException, so the flag
						// and spinner are cleared once more; the rate-limit path returned earlier
						// after its own clearing.
						is_sending = false;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								showSpinner(false);
							}
						});

					}
				}).start();
			} catch (TwitterException e) {
				is_sending = false;
				setPopUpMessage(e.toString());
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						myShowDialog(DIALOG_ERROR);
					}
				});
				Log.i(TAG, "Twitter Exception while sending" + e.toString());
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle outState ) {
		super.onRestoreInstanceState(  outState );
		outState.putBundle( SAVED_DIALOGS_TAG, null );
	}

	@Override
	protected void onResume() {
		// Accounts may have changed on another screen, so the manager refreshes them first.
		accountSpinner.updateAccounts();

		// A pending exit set by exitApplication closes this screen too.
		if(isExiting){
			finish();
		}
		// Failures in super.onResume are logged and ignored so the rest of the resume still runs.
		try{
			super.onResume();
		} catch (Exception e) {
			Log.i(TAG, "::onResume exception:  "  + e.toString());
		}
		checkMessageIndicators();

		// Paired with disableShakeDetector in onPause.
		enableShakeDetector();

		populateTitleBarDescription();
		// Redisplays the top view of the nested navigation stack when there is one.
		if(navController != null && navController.hasItems()) navController.showView();

	}

	public abstract void populateTitleBarDescription();



	/**
	 * Asks the tab host, by broadcast, to refresh its unread indicators.
	 */
	public void checkMessageIndicators(){
		Intent intent = new Intent("Twidroyd.Tabswitch");
		intent.putExtra("EXTRA_UPDATE_MESSAGEINDICATORS", true);
		sendBroadcast(intent);
	}

	/**
	 * Pops one view from the nested stack and restores the tab title; returns false when there is
	 * nothing to pop, leaving normal back handling to the caller.
	 */
	public boolean handleNavigation(){
		if(navController != null && navController.hasItems()){
			navController.pop();
			setPrevActivityTitle();
			return true;
		}
		return false;
	}

	public boolean hasNavigationItems(){
		return navController == null? false: navController.hasItems();
	}

	protected void setPrevActivityTitle() {

		TabActivity parentActivity = null;

		// Direct-message and channel screens sit two levels below the tab host, and the rest sit
		// one level below. The parent found must be a TabActivity, or the cast throws.
		if(this instanceof DirectMessagesThreads || this instanceof DirectMessageInbox){
			parentActivity = (TabActivity) this.getParent().getParent();
		} else if( this instanceof UberChannelsSelectBrand || this instanceof UberChannels ){
			parentActivity = (TabActivity) this.getParent().getParent();
		} else{
			parentActivity = (TabActivity) this.getParent();
		}

		// The title that the current tab's indicator shows.
		setTitle(((TextView) parentActivity.getTabHost().getCurrentTabView().findViewById(android.R.id.title)).getText());
	}

	public void focusTopView(){
		if(navController != null) navController.focusTopView();
	}

	/**
	 * Null without a navigation stack; otherwise the stack's top view, or the window's decor view
	 * when the stack returns none.
	 */
	public View getView() {
		if(navController == null) return null;
		View v = navController.getView();
		return v != null? v: getWindow().getDecorView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		disableShakeDetector();

	}

	/**
	 * The message is stored before showing because onCreateDialog reads upgradeToProMessage when
	 * it builds the dialog.
	 */
	public void showUpgradeToProDialog(int pro_feature_text_resource) {
		upgradeToProMessage = getText(pro_feature_text_resource).toString();
		myShowDialog(DIALOG_UPGRADE_TO_PRO);
	}

	/**
	 * Result of the last location lookup, written by the worker thread and read by the posted
	 * toasts.
	 */
	String short_url;
	/**
	 * Turns coordinates into a readable name on a worker thread and sets it as the profile
	 * location. The preference picks a nearest-intersection lookup or a place-name lookup; when
	 * that fails, GeoFormatting formats the coordinates as "latitude / longitude" instead, and
	 * only if that also fails does the method show an error and stop.
	 */
	public void updateLocation(final Double latitude, final Double longitude)
	{
		showSpinner(true);

		if(application.getPrefs().isEnableIntersection()){

			Toast.makeText(this, getText(R.string.info_location_intersection),Toast.LENGTH_SHORT).show();
		}else {
			Toast.makeText(this, getText(R.string.info_location_search),Toast.LENGTH_SHORT).show();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if( application.getPrefs().isEnableIntersection() ){
						short_url = TwitterApiPlus.getInstance().getNearestIntersection(latitude, longitude);
					} else {
						short_url = TwitterApiPlus.getInstance().getNearestPlaceName(latitude, longitude);
					}

					mHandler.post(new Runnable() { 
						@Override
						public void run() {
							Toast.makeText(UberSocialActivity.this, getText(R.string.info_setting_location) + short_url,Toast.LENGTH_SHORT).show();
						}});

				} catch (Exception e1) {
					try{

						short_url=GeoFormatting.getDMSLat(latitude)+" / "+GeoFormatting.getDMSLon(longitude); 

						mHandler.post(new Runnable() { 
							@Override
							public void run() {
								Toast.makeText(UberSocialActivity.this, getText(R.string.info_setting_unknownlocation).toString() + short_url,Toast.LENGTH_SHORT).show();
							}});


					} catch (Exception e){
						Log.i(TAG, ": " + e.toString());
						setPopUpMessage(getText(R.string.alert_geonames_failed).toString());
						mHandler.post(new Runnable() { 
							@Override
							public void run() {
								myShowDialog(DIALOG_ERROR);
								showSpinner(false);
							}});
						e.printStackTrace();
						isUpdating = false;
						return;
					}
				}

				try {
					TwitterApiPlus.getInstance().getTwitterApi().updateLocation(short_url);

					// The refresh is posted twice over, so it runs one more turn of the main loop
					// after this runnable.
					mHandler.post(new Runnable() { 
						@Override
						public void run() {
							mHandler.post(new Runnable() { 
								@Override
								public void run() {
									updateTweets();
									showSpinner(false);
								}});
						}});
				} catch (Exception e) {
					Log.i(TAG, ": " + e.toString());
					setPopUpMessage(getText(R.string.alert_geonames_failed).toString());
					mHandler.post(new Runnable() { 
						@Override
						public void run() {
							myShowDialog(DIALOG_ERROR);
							showSpinner(false);
						}});
					e.printStackTrace();
				}
				isUpdating = false;
			}

		}).start();

	}

	/**
	 * Sends a typed location string as is, with no lookup, then hides the spinner and calls
	 * showTweets.
	 */
	public void updateManualLocation(final String location)
	{
		Toast.makeText(UberSocialActivity.this, getText(R.string.info_updating_profile),Toast.LENGTH_SHORT).show();  

		showSpinner(true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					TwitterApiPlus.getInstance().getTwitterApi().updateLocation(location);

					mHandler.post(new Runnable() { 
						@Override
						public void run() {
							mHandler.post(new Runnable() { 
								@Override
								public void run() {
									showSpinner(false);
									showTweets(true);
								}});
						}});

				} catch (Exception e) {
					Log.i(TAG, ": " + e.toString());
					setPopUpMessage(getText(R.string.alert_location_update_failed).toString());
					mHandler.post(new Runnable() { 
						@Override
						public void run() {
							myShowDialog(DIALOG_ERROR);
							showSpinner(false);
						}});
					e.printStackTrace();
				}
				isUpdating = false;
			}

		}).start();

	}

	/**
	 * Same flow as updateManualLocation for the profile description: the worker sends it, the main
	 * thread hides the spinner and calls showTweets, and failures show DIALOG_ERROR with the
	 * profile-update message.
	 */
	public void updateBio( final String description)
	{
		Toast.makeText(UberSocialActivity.this, getText(R.string.info_updating_profile),Toast.LENGTH_SHORT).show();  

		showSpinner(true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					TwitterApiPlus.getInstance().getTwitterApi().updateBio(description);
					mHandler.post(new Runnable() { 
						@Override
						public void run() {
							mHandler.post(new Runnable() { 
								@Override
								public void run() {
									showSpinner(false);
									showTweets(true);
								}});
						}});
				} catch (Exception e) {
					Log.i(TAG, ": " + e.toString());
					setPopUpMessage(getText(R.string.alert_profile_update_failed).toString());
					mHandler.post(new Runnable() { 
						@Override
						public void run() {
							myShowDialog(DIALOG_ERROR);
							showSpinner(false);
						}});
					e.printStackTrace();
				}

				isUpdating = false;
			}

		}).start();
	}

	/**
	 * Same flow again; the value passed is sent as the profile URL.
	 */
	public void updateUrl( final String description)
	{


		Toast.makeText(UberSocialActivity.this, getText(R.string.info_updating_profile),Toast.LENGTH_SHORT).show();  

		showSpinner(true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					TwitterApiPlus.getInstance().getTwitterApi().updateUrl(description);


					mHandler.post(new Runnable() { 
						@Override
						public void run() {
							mHandler.post(new Runnable() { 
								@Override
								public void run() {
									showSpinner(false);
									showTweets(true);
								}});
						}});
				} catch (Exception e) {
					Log.i(TAG, ": " + e.toString());
					setPopUpMessage(getText(R.string.alert_profile_update_failed).toString());
					mHandler.post(new Runnable() { 
						@Override
						public void run() {
							myShowDialog(DIALOG_ERROR);
							showSpinner(false);
						}});
					e.printStackTrace();
				}
				isUpdating = false;
			}

		}).start();

	}

	/**
	 * Wraps showDialog so any exception it throws, for instance once the window is gone, is logged
	 * instead of reaching the caller.
	 */
	public void myShowDialog(int id){

		try{
			showDialog(id);
		} catch(Exception ex){
			ex.printStackTrace();
			Log.i(TAG, "Show dialog failed " + id);
		}
	}

	/**
	 * Stores a title for dialogs that read customDialogTitle, such as the photo progress dialog,
	 * before showing.
	 */
	public void myShowDialog(int id, String customDialogTitle ) {
		this.customDialogTitle = customDialogTitle;
		myShowDialog(id);
	}

	/**
	 * Hands the name to the direct-message screen through a static field and asks the tab host to
	 * switch to that tab; the broadcast goes out through the application context.
	 */
	public void sendDirectMessage(String username){
		Log.i(TAG, "Send Direct Message to " + username);
		Intent intent = new Intent("Twidroyd.Tabswitch");
		intent.putExtra("TabName","TAB_DIRECT_MESSAGES");
		DirectMessageGroup.extraUsername = username;
		getApplicationContext().sendBroadcast(intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		isKeyBoardOpen = newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
		super.onConfigurationChanged(newConfig);
	}

	public void setForceUpdate(){
		updateTweets();
	}

	/**
	 * Empty here; setForceUpdate, the shake detector, the timeline receiver and several actions
	 * call it, so a subclass override decides what refreshing means.
	 */
	public void updateTweets(){

	}
	String upgradeToProMessage;

	/**
	 * The framework calls this only the first time each id is shown and then caches and reuses the
	 * dialog, so anything that changes between shows has to be refreshed in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialogToShow = null;
		switch (id) {
		case DIALOG_TWEET:
		{
			Log.i(TAG, "Open Dialog for Tweet");
			// Without a selected tweet there is nothing to act on, so null is returned and no
			// dialog appears.
			if (currentStatus == null) {
				Log.i(TAG, "Open Dialog for Tweet failed - currentStatus is null");
				dialogToShow = null;
				break;
			}

			// Anonymous users get the reduced dialog without the account actions.
			dialogToShow = application.isAnonymousUser()? new TweetDialogAnonymous(getContext()) : new TweetDialog(getContext()); 
			break;
		}
		case DIALOG_ERROR: {
			dialogToShow = DialogFactory.createErrorDialog(getContext(), popupMessage, popupMessageTitle);
			break;
		}

		case DIALOG_EXIT:{
			dialogToShow =  DialogFactory.createExitDialog(this);
			break;
		}

		case DIALOG_REAUTHORIZE:{

			dialogToShow = new AlertDialog.Builder(this)
			.setIcon(R.drawable.alerticon)
			.setTitle(R.string.dialog_title_authentication_token_expired)
			.setMessage(getText(R.string.alert_incorrect_signature))
			.setPositiveButton(R.string.re_authorize_twidroyd,
					new DialogInterface.OnClickListener() {
				public void onClick( DialogInterface dialog, int which ) {

					// With several accounts the user picks which to renew on the accounts screen;
					// with one, its token request starts directly with request code 999, which
					// onActivityResult handles.
					if(TwitterApiPlus.getInstance().getAccounts().size() > 1){
						startActivity(new Intent(UberSocialActivity.this , GalvibexAccounts.class));
					}else {
						Intent tokenActivity= new Intent(UberSocialActivity.this,RequestTokenActivity.class);
						tokenActivity.setAction(accountSpinner.getSelectedAccount().getUsername());
						startActivityForResult(tokenActivity,999);
					}
				}
			})
			.create();
			break;
		}

		case DIALOG_DIRECTMESSAGE:
		{
			dialogToShow =  new DirectMessageDialog(this);
			break;
		}

		case DIALOG_RETWEET_PROFILES:
		{
			// choose which profile to use
			dialogToShow = new AccountDialog(getContext()) {

				@Override
				public void onSelectListener(int account_id) {

					// The dialog yields an account id, but the account list is indexed by order,
					// so the id is converted before the lookup.
					TwitterAccount acc = TwitterApiPlus.getInstance().getAccounts().get(TwitterApiPlus.getInstance().getAccountOrderIdFromAccountId(account_id));
					reTweet(acc, currentStatus.id);
					dismiss();

				}

			};

			break;
		}

		case DIALOG_REPORT_SPAM:
		{
			dialogToShow = DialogFactory.createReportSpamDialog(this);
			break;
		}
		case DIALOG_MESSAGE_TOO_LONG_ERROR:
		{
			dialogToShow = DialogFactory.createMsgTooLongDialog(getContext());
			break;
		}

		case DIALOG_RETWEET_AREYOUSURE:
		{
			dialogToShow = DialogFactory.createRetweetAreYouSureDialog(this);
			break;
		}

		case DIALOG_USER_OPTIONS:
		{
			dialogToShow =  new TweetUserDialog(this);
			break;
		}
		case DIALOG_GPS_ERROR:
		{
			dialogToShow =  new AlertDialog.Builder(getContext())
			.setIcon(R.drawable.appicon_ut)
			.setMessage(getText(R.string.alert_determine_location))
			.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.setNegativeButton(R.string.gps_settings,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS")); 
				}
			})
			.create();
			break;
		}

		case DIALOG_SDCARD_ERROR:
		{
			dialogToShow =  new AlertDialog.Builder(getContext())
			.setIcon(R.drawable.appicon_ut)
			.setMessage(getText(R.string.alert_sdcard_access_title))
			.setMessage(getText(R.string.alert_sdcard_access_failed))
			.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// stop activity
					finish();
				}
			})
			.create();
			break;
		}



		case DIALOG_GALVIBEX_ERROR:
		{
			dialogToShow =  new AlertDialog.Builder( getContext()).setIcon(R.drawable.appicon_ut)
			.setMessage(popupMessage)
			.setTitle(getText(R.string.dialogtitle_galvibex_error))
			.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.create();

			break;
		}

		case DIALOG_UPGRADE_TO_PRO:
		{
			dialogToShow =  new AlertDialog.Builder( getContext()).setIcon(R.drawable.appicon_ut)
			.setMessage(upgradeToProMessage)
			.setTitle(R.string.dialogtitle_limited)
			.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.create();

			break;
		}


		case DIALOG_RATELIMIT:
		{
			dialogToShow = new AlertDialog.Builder(
					getContext())
					.setIcon(R.drawable.appicon_ut)
					.setMessage(getRateLimitMessage())
					.setTitle(R.string.alert_rate_limit_title)
					.setPositiveButton(R.string.alert_dialog_ok,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int whichButton) {
							}
					}).create();

			break;
		}

		case DIALOG_PHOTO_PROGRESS:
		{
			// Kept in mProgressDialog so the handler's default branch can update it; the range is
			// 0 to MAX_PROGRESS.
			mProgressDialog = new ProgressDialog( getContext() );
			mProgressDialog.setIcon(R.drawable.appicon_ut);
			mProgressDialog.setTitle( customDialogTitle );
			mProgressDialog.setMessage(getText(R.string.info_uploading));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setMax( MAX_PROGRESS );
			mProgressDialog.setProgress( 0 );
			mProgressDialog.setButton2(getText(R.string.alert_dialog_cancel),
					new DialogInterface.OnClickListener() {
				public void onClick( DialogInterface dialog, int whichButton ) {
					mProgressDialog.cancel();
				}
			});
			dialogToShow = mProgressDialog;
			break;
		}

		case DIALOG_ERROR_MESSAGE: {

			// With the email option on, the dialog offers a field prefilled with the device's
			// default address and sends it on a worker thread; the thank-you toast appears whether
			// or not saving worked.
			if(application.getPrefs().getImportantShowEmail() ){

				LayoutInflater factory = LayoutInflater.from(this);
				final View textEntryView = factory.inflate(
						R.layout.simple_text_entry, null);
				EditText e = ((EditText)(textEntryView.findViewById(R.id.text_edit)));
				e.setHint("Your e-mail address");
				e.setText( UberCoreAPI.getDefaultEmailAddress(getApplicationContext()) );

				dialogToShow = new AlertDialog.Builder(this)
				.setIcon(R.drawable.alerticon)
				.setTitle("Attention")
				.setMessage(application.getPrefs().getImportantMessage())
				.setView(textEntryView)
				.setPositiveButton(R.string.label_send, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						final EditText ed = ((EditText)(textEntryView
								.findViewById(R.id.text_edit)));
						new Thread(new Runnable() {
							@Override
							public void run() {
								UberCoreAPI coreAPI = new UberCoreAPI(TwitterApiPlus.getInstance().getDefaultAccount(), application.getPrefs().getPreferences(), new Keys(getApplicationContext()));
								if(coreAPI.updateEmailAddress(ed.getText().toString())){
									Log.i(TAG,"Email saved successfully");
								} else {
									Log.i(TAG,"ERROR while  saving email address");
								}

								mHandler.post(new Runnable() { 
									@Override
									public void run() {

										Toast.makeText(getContext() , "Thanks for providing your e-mail address.",Toast.LENGTH_LONG).show();

									}
								});
							}
						}).start();

					}
				})
				.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.create();
			} else{
				LayoutInflater factory = LayoutInflater.from(this);
				final View textEntryView = factory.inflate(
						R.layout.simple_text_entry, null);
				EditText e = ((EditText)(textEntryView.findViewById(R.id.text_edit)));
				dialogToShow = new AlertDialog.Builder(this)
				.setIcon(R.drawable.alerticon)
				.setTitle("Attention")
				.setMessage(application.getPrefs().getImportantMessage())
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						EditText ed = ((EditText)(textEntryView
								.findViewById(R.id.text_edit)));  
					}
				})
				.create();

			}
			break;
		}

		} return dialogToShow;
	}

	/**
	 * Runs before every show, the first included. DIALOG_ERROR is cached, so its message is copied
	 * from popupMessage here each time; without this a reused error dialog would keep its first
	 * text.
	 */
	@Override
	public void onPrepareDialog( int id, Dialog dialog ) {
		if(id==DIALOG_PHOTO_PROGRESS)
		{
			dialog.setTitle( customDialogTitle );
		}

		if (id == DIALOG_RETWEET_PROFILES) {
			dialog.setTitle(getText(R.string.dialog_title_retweet_as));
		}

		if (id == DIALOG_ERROR) {
			((AlertDialog) dialog).setMessage(popupMessage + "\n");
		}
	}

	/**
	 * False when the layout has no tweet entry box.
	 */
	public boolean isTweetBoxVisible(){
		final LinearLayout tweetbox = (LinearLayout)findViewById(R.id.tweetentrybox);
		return tweetbox == null? false: tweetbox.getVisibility() == View.VISIBLE;
	}

	/**
	 * Opens the compose screen for a result; onActivityResult refreshes the list unless it was
	 * cancelled. A reply or place id of -1 is passed on as given.
	 */
	public void showTweetBox(CharSequence text, long reply_to_status_id, int account_id, int place_id, String plugin){

		Intent intent = new Intent(this, SendTweet.class);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putExtra("EXTRA_PLACE_ID", place_id);
		intent.putExtra("EXTRA_ACCOUNT_ID", account_id);
		intent.putExtra("EXTRA_REPLY_STATUS_ID", reply_to_status_id);
		startActivityForResult(intent, ACTIVIYT_SENDTWEEET_RESULT);

	}

	public void toggleTweetbox() {
	}

	/**
	 * The query goes both into the broadcast extra and into a static field on TwitterSearch before
	 * the tab host switches to search.
	 */
	protected void performSearch( String query )
	{
		Intent intent = new Intent("Twidroyd.Tabswitch");
		intent.putExtra("TabName","TAB_SEARCH");
		intent.putExtra("ExtraSearchString", query);
		TwitterSearch.EXTRA_SEARCH_STRING_TEXT = query;
		sendBroadcast(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.i(TAG, "onActivityResult.onActivityResult: "  + requestCode + " / " + resultCode);
		super.onActivityResult(requestCode, resultCode, intent);

		// A sent tweet, meaning any result other than cancelled, triggers a refresh.
		if (requestCode == ACTIVIYT_SENDTWEEET_RESULT && resultCode != RESULT_CANCELED) {
			updateTweets();
		}
		// Request 999 is the token request started by checkForReauth and by the reauthorize
		// dialog.
		if(requestCode == 999 && resultCode!=RESULT_CANCELED){
			application.getPrefs().setReauthNeeded(false);
		}
	}

	public void showTweets(boolean jump_to_timeline)
	{

	}

	public void jump_to_top() {
		getListView().setSelection(0);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		Log.i(TAG, "::onLowMemory received - freeing up some stuff");
		super.onLowMemory();
	}

	/**
	 * Reports the sender of currentStatus on a worker thread, then removes that tweet from the
	 * cache and list and calls showTweets. The posted runnable reads the static currentStatus
	 * again when it runs, so that must still be the reported tweet.
	 */
	public void doReportSpam() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					TwitterApiPlus.getInstance().getTwitterApi().reportTweet(currentStatus.sender_id);

					mHandler.post(new Runnable() { 
						@Override
						public void run() {

							// remove reported tweet from db and list
							deleteCachedTweet(currentStatus.id);

							Toast.makeText(UberSocialActivity.this, getText(R.string.info_tweet_reported), Toast.LENGTH_LONG).show();
							showTweets(true);
						}

					});
				} catch (TwitterException e1) {
					try {
						e1.printStackTrace();
						// A server reply containing this text gets the specific reporting-failed
						// message; other errors keep whatever popupMessage already held.
						if (e1.toString().contains("Reporting failed.")) {
							popupMessage = getText(R.string.alert_reporting_failed).toString();
						}
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								myShowDialog(DIALOG_ERROR);
							}
						});

					} catch (Exception e2) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								myShowDialog(DIALOG_ERROR);
							}
						});
					}
				} catch (Exception e1) {
					try {
						e1.printStackTrace();
					} catch (Exception e2) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								myShowDialog(DIALOG_ERROR);
							}
						});
					}
				}
			}
		}).start();
	}

	/**
	 * Favorites the tweet with whatever account the API currently has active, sets its flag in
	 * memory and calls onTweetUpdated so the list can redraw. On a TwitterException the exception
	 * text is stored, replaced by the rate-limit text when no requests remain, and the spinner is
	 * hidden.
	 */
	private void makeFavoriteReal(final Tweet tweet){

		showSpinner(true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					mHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								Toast.makeText(UberSocialActivity.this,getText(R.string.info_adding_to_favorites),Toast.LENGTH_SHORT).show();
							} catch(Exception ex){

							}
						}});
					TwitterApiPlus.getInstance().createFavorite(tweet.id);
					tweet.favorite = true;

					mHandler.post(new Runnable() { 
						@Override
						public void run() {
							try {
								onTweetUpdated();
								showSpinner(false);
							} catch (Exception e) {
								Log.i(TAG, "Switched on/off very fast? View was not visible any more");
							}
						}});


					
				} catch (TwitterException e) {
					Log.i("TwidroydClient", ": " + e.toString());
					setPopUpMessage(e.toString());
					try{
						if( TwitterApiPlus.getInstance().getTwitterApi().getRateLimitStatus() < 1 ){ 
							setPopUpMessage(getRateLimitMessage().toString());}
					} catch ( Exception ex ){

					}
					mHandler.post(new Runnable() { 
						@Override
						public void run() {
							try {
								showSpinner(false);
							} catch (Exception e) {
								Log.i(TAG, "Switched on/off very fast? View was not visible any more");
							}
						}});
					e.printStackTrace();
				}
			}

		}).start();

		FlurryLogging.trackEvent("tweet", "favorite");
	}

	/**
	 * With more than one account the user first picks which account favorites the tweet; that
	 * choice becomes the API's active account.
	 */
	public void makeFavorite(final Tweet tweet) {

		if (TwitterApiPlus.getInstance().getAccounts().size() > 1) {
			// choose which profile to use
			new AccountDialog(UberSocialActivity.this) {

				@Override
				public void onSelectListener(int account_id) {

					TwitterApiPlus.getInstance().setAccountById(TwitterApiPlus.getInstance().getAccountOrderIdFromAccountId(account_id));
					makeFavoriteReal(tweet);

					dismiss();

				}

			}.show();
		} else {

			makeFavoriteReal(tweet);
		}
	}

	/**
	 * Switches to the account the tweet was loaded with, so no account dialog is needed.
	 */
	public void destroyFavorite(final Tweet tweet) {
		showSpinner(true);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								Toast.makeText(UberSocialActivity.this,getText(R.string.info_removing_favorites),Toast.LENGTH_SHORT).show();
							} catch(Exception ex){

							}
						}});
					TwitterApiPlus.getInstance().setAccountById(TwitterApiPlus.getInstance().getAccountOrderIdFromAccountId(tweet.account_id));
					TwitterApiPlus.getInstance().destroyFavorite(tweet.id);
					tweet.favorite = false;

					mHandler.post(new Runnable() { 
						@Override
						public void run() {
							try {
								onTweetUpdated();
								showSpinner(false);
							} catch (Exception e) {
								Log.i(TAG, "Switched on/off very fast? View was not visible any more");
							}
						}});
				} catch (TwitterException e) {
					Log.i("TwidroydClient", ": " + e.toString());
					setPopUpMessage(e.toString());
					try{
						if( TwitterApiPlus.getInstance().getTwitterApi().getRateLimitStatus() <1 ) setPopUpMessage(getRateLimitMessage().toString());
					} catch ( Exception ex ){

					}

					mHandler.post(new Runnable() { 
						@Override
						public void run() {
							try {
								showSpinner(false);
							} catch (Exception e) {
								Log.i(TAG, "Switched on/off very fast? View was not visible any more");
							}
						}});
					e.printStackTrace();
				}
			}

		}).start();
	}

	public void tweetCopyToClipBoard() {
		if (currentStatus != null) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService("clipboard");
			clipboard.setText("@" + currentStatus.user_screenname + " " + currentStatus.text);
			Toast.makeText(getWindow().getContext(),getText(R.string.info_copiedtoclipboard), Toast.LENGTH_SHORT).show();
			FlurryLogging.trackEvent("tweet", "copy_to_clipboard");
		}
	}


	/**
	 * Offers the tweet through the system chooser. Besides subject and text it attaches the
	 * tweet's fields as extras for receivers that read them, including a status link built from
	 * screen name and id. currentStatus must not be null.
	 */
	protected void tweetShare() {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);   
		sendIntent.putExtra(Intent.EXTRA_SUBJECT,getText(R.string.dialog_button_share_title));
		sendIntent.putExtra(Intent.EXTRA_TEXT, "@" + currentStatus.user_screenname + ":\n\n" + currentStatus.getText() + "\n\n" + getText(R.string.dialog_button_share_text1));
		sendIntent.putExtra("tweet", currentStatus.getText()); 
		sendIntent.putExtra("tweet_id", currentStatus.id);
		sendIntent.putExtra("name", currentStatus.user_name);
		sendIntent.putExtra("screenname", currentStatus.user_screenname);
		sendIntent.putExtra("avatar", currentStatus.user_avatar);
		sendIntent.putExtra("latitude", currentStatus.latitude); 
		sendIntent.putExtra("longitude", currentStatus.longitude);  
		sendIntent.putExtra("uri", "http://twitter.com/" + currentStatus.user_screenname + "/statuses/" + currentStatus.getId());   
		sendIntent.setType("text/plain");  
		startActivity(Intent.createChooser(sendIntent, null));
		FlurryLogging.trackEvent("tweet", "share");
	}

	protected void tweetRetweetWithComment() {
		if (currentStatus != null) {
			showTweetBox("RT @" + currentStatus.user_screenname + " " + currentStatus.text, -1, accountSpinner.getAccountIdByUserId(currentStatus.in_reply_to_user_id), -1, null);
			FlurryLogging.trackEvent("tweet", "retweet_with_comment");
		}
	}

	/**
	 * Several accounts get the account chooser, a single account the confirmation dialog; both
	 * lead to a retweet of currentStatus.
	 */
	protected void tweetRetweet() {
		if (currentStatus != null) {
			if(TwitterApiPlus.getInstance().getAccounts().size()> 1){
				myShowDialog(DIALOG_RETWEET_PROFILES);
			} else{
				myShowDialog(DIALOG_RETWEET_AREYOUSURE);
			}

			FlurryLogging.trackEvent("tweet", "retweet");
		}
	}

	/**
	 * Removes the tweet from the stored cache first, then the first list entry with that id. It
	 * returns right after removing, so the iterator is never advanced over the changed list, which
	 * a fail-fast iterator would reject.
	 */
	public void deleteCachedTweet(long tweet_id) {
		TwitterApiPlus.getInstance().deleteTweet(new Long(tweet_id));
		if( listadapter == null) return;
		Iterator it = listadapter.getTweets().iterator();
		while( it.hasNext() ) {
			Tweet tweet = (Tweet) it.next();
			if( tweet.id == tweet_id ) {
				listadapter.getTweets().remove( tweet );
				listadapter.notifyDataSetChanged();
				return;
			}
		}
	}

	public TwitterApiWrapper.DirectMessage currentMessage;

	/**
	 * Fetches a direct message by its id from the database, falling back to
	 * the messages shown in the list.
	 * 
	 * @param message_id
	 * @return true if a message was found
	 */
	public boolean setCurrentMessage(long message_id) {

		try
		{
			currentMessage = null;
			currentMessage = TwitterApiPlus.getInstance().DBgetMessage(message_id);
			if (currentMessage != null) {
				return true;
			} else {
				return false;
			}
		} catch (CursorIndexOutOfBoundsException exception) {
			// unable to fetch message - look for it in the list

			Iterator it = listadapter.getTweets().iterator();
			while( it.hasNext() ) {
				// Every list item is cast to DirectMessage, so this fallback only suits screens
				// whose list holds messages.
				TwitterApiWrapper.DirectMessage tweet = (TwitterApiWrapper.DirectMessage) it.next();
				if( tweet.getId() == message_id ) {
					currentMessage = tweet;
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Looks in the adapter's list first; when the tweet is absent, or the list cannot be read, for
	 * example before the adapter exists, it asks the tweet cache. Returns whether a status is now
	 * current.
	 */
	public boolean setCurrentStatus(long tweet_id) {
		try
		{
			for(Object obj: listadapter.getTweets()){
				Tweet tweet = (Tweet) obj;
				if(tweet.id == tweet_id  ) {
					currentStatus = tweet;
					return true;
				}
			}
		} catch (Exception exception) {
			try {
				currentStatus = TwitterApiPlus.getInstance().getTweet(tweet_id);
				Log.i(TAG,"Current Status:  " + tweet_id + " msg: " + (currentStatus == null? "null": currentStatus.getText()));
				return currentStatus != null;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		// not in the list - look it up in the cache
		try {
			currentStatus = TwitterApiPlus.getInstance().getTweet(tweet_id);
			return currentStatus != null;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Closes the dialog opened by showLoadingDialog, if any.
	 */
	public void hideLoadingDialog() {
		if(dialogLoading != null){
			try{
				dialogLoading.dismiss();
				dialogLoading = null;
			} catch (Exception ex){
				ex.printStackTrace();
			}
		}
	}

	private ProgressDialog dialogLoading;
	protected void showLoadingDialog(String message) {
		showLoadingDialog(message,this);
	}

	/**
	 * Replaces a dialog that is still showing rather than stacking a second one.
	 */
	protected void showLoadingDialog(String message,Context ctx) {
		try{

			if(dialogLoading != null && dialogLoading.isShowing()){
				dialogLoading.dismiss();
				dialogLoading = null;
			}

			dialogLoading = new ProgressDialog(ctx);
			dialogLoading.setMessage(message);
			dialogLoading.setIndeterminate(true);
			dialogLoading.setCancelable(true);
			dialogLoading.show();
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Sets the static exit flag so every screen of this kind finishes on its next resume, stores
	 * the reading position, logs out through the API and finishes this screen.
	 */
	public void exitApplication(boolean clearPersonalSettings) {

		UberSocialActivity.isExiting = true;

		if(tweetlists != null)
			saveTimelineposition();

		TwitterApiPlus.getInstance().logout(getApplicationContext());

		finish();
	}

	/**
	 * Anything that is not a Tweet is cast to DirectMessage, so the list must hold only those two
	 * types.
	 */
	private long getCreatedAtTimeStamp(Object obj) {
		if(obj instanceof Tweet) {
			return ((Tweet)obj).createdAt;
		}else {
			return ((TwitterApiWrapper.DirectMessage)obj).getCreatedAt();
		}
	}

	/**
	 * Stores the creation time of the item at last_visibleItem_position. When that index is
	 * outside the list, the current time is stored, so jump_to_timeline_position later finds no
	 * item at or after it and starts at the top. An empty list stores nothing.
	 */
	protected void saveTimelineposition(){
		if(tweetlists.size() > 0)
			try{
				Object tweet = tweetlists.get(last_visibleItem_position);
				application.getPrefs().setLastSeenTweetTimeStamp(TwitterApiPlus.getDB(this), "last.tweet.timestamp",
						getCreatedAtTimeStamp(tweet));
			}catch(IndexOutOfBoundsException ex){
				application.getPrefs().setLastSeenTweetTimeStamp(TwitterApiPlus.getDB(this), "last.tweet.timestamp", System.currentTimeMillis());
			}
	}

	protected void updateNextPrevControls(){

		mCurrentPosition = 20;
		boolean showPrev = ( mCurrentPosition > 0 );
		boolean showNext = ( mCurrentPosition < 100 );

		// Something hasn't been properly initialised yet
		if ( mPrevImageView == null || mNextImageView == null ) { return; }

		// Each arrow is animated only when its wanted state differs from its current visibility,
		// so repeated touches do not restart the fade.
		boolean prevIsVisible = ( mPrevImageView.getVisibility() == View.VISIBLE );
		boolean nextIsVisible = ( mNextImageView.getVisibility() == View.VISIBLE );

		Animation a;

		if ( showPrev && !prevIsVisible ) {
			a = mShowPrevImageViewAnimation;
			a.setDuration( 500 );
			a.startNow();
			mPrevImageView.setAnimation( a );
			mPrevImageView.setVisibility( View.VISIBLE );
		} else if ( !showPrev && prevIsVisible ) {
			a = mHidePrevImageViewAnimation;
			a.setDuration( 500 );
			a.startNow();
			mPrevImageView.setAnimation( a );
			mPrevImageView.setVisibility( View.GONE );
		}

		if ( showNext && !nextIsVisible ) {
			a = mShowNextImageViewAnimation;
			a.setDuration( 500 );
			a.startNow();
			mNextImageView.setAnimation( a );
			mNextImageView.setVisibility( View.VISIBLE );
		} else if ( !showNext && nextIsVisible ) {
			a = mHideNextImageViewAnimation;
			a.setDuration( 500 );
			a.startNow();
			mNextImageView.setAnimation( a );
			mNextImageView.setVisibility( View.GONE );
		}
	}

	/**
	 * Shows the column arrows on touch only for multi-account setups with hover buttons enabled
	 * and not dismissed; a pending dismiss is cancelled first so the arrows stay while the finger
	 * is down.
	 */
	protected void showOnScreenControls(){

		if(	mHandler != null && 
				accountSpinner != null && 
				accountSpinner.isMultiAccount() &&
				!application.getPrefs().isDisableHoverButtons() &&
				!dismiss_onscreen_controls) {
			mHandler.removeCallbacks( mDismissOnScreenControlsRunnable );
			updateNextPrevControls();
		}

	}

	/**
	 * Built by setupDismissOnScreenControlRunnable, which must run before touches arrive or the
	 * scheduling below has nothing to run.
	 */
	protected Runnable mDismissOnScreenControlsRunnable;

	protected void scheduleDismissOnScreenControls() {
		if(mHandler != null ) {
			mHandler.removeCallbacks( mDismissOnScreenControlsRunnable );
			// The arrows fade out 1.5 s after the last finger lift.
			mHandler.postDelayed( mDismissOnScreenControlsRunnable, 1500 );
		}
	}

	protected void setupDismissOnScreenControlRunnable(){
		mDismissOnScreenControlsRunnable = new Runnable() {

			@Override
			public void run() {
				Animation a;
				if ( mNextImageView.getVisibility() == View.VISIBLE ) {
					a = mHideNextImageViewAnimation;
					a.setDuration( 500 );
					a.startNow();
					mNextImageView.setAnimation( a );
					// INVISIBLE keeps the arrows' space in the layout, unlike the GONE that
					// updateNextPrevControls uses.
					mNextImageView.setVisibility( View.INVISIBLE );
				}
				if ( mPrevImageView.getVisibility() == View.VISIBLE ) {
					a = mHidePrevImageViewAnimation;
					a.setDuration( 500 );
					a.startNow();
					mPrevImageView.setAnimation( a );
					mPrevImageView.setVisibility( View.INVISIBLE );
				}
			}
		};
	}

	/**
	 * Sees every touch before the views do: a press shows the arrows, a release schedules their
	 * fade. Exceptions from normal dispatch are swallowed and the event reported as unhandled.
	 */
	@Override
	public boolean dispatchTouchEvent( MotionEvent ev ) {
		if(!application.getPrefs().isDisableHoverButtons() ){
			switch ( ev.getAction() ) {
			case MotionEvent.ACTION_DOWN:
				showOnScreenControls();
				break;
			case MotionEvent.ACTION_UP:
				scheduleDismissOnScreenControls();
				break;
			}
		}
		boolean returnValue =  false;
		try{
			returnValue = super.dispatchTouchEvent( ev );
		} catch(Exception ex){

		}
		return returnValue;
	}

	protected void updateIndicators(){

		// Delayed by 1000 ms; a failure is only logged. The tab host is asked through the same
		// broadcast that checkMessageIndicators sends.
		mHandler.postDelayed(new Runnable(){

			@Override
			public void run() {
				try {

					checkMessageIndicators();
				} catch (Exception e) {
					Log.i(TAG, "Switched on/off very fast? View was not visible any more");
				} 
			}


		}, 1000);

	}

	/**
	 * With several accounts the chosen one becomes the API's active account before following; with
	 * a single account follow runs directly.
	 */
	public void followWithMultiAccount(final String the_username, final boolean showUnfollowDialogWhenFinished){

		if(TwitterApiPlus.getInstance().getAccounts().size() > 1){
			new AccountDialog(this) {

				@Override
				public void onSelectListener(int account_id) {
					TwitterApiPlus.getInstance().setAccountById(TwitterApiPlus.getInstance().getAccountOrderIdFromAccountId(account_id));
					follow(the_username, showUnfollowDialogWhenFinished);
					dismiss();
				}
			}.show();
		} else {

			follow(the_username, showUnfollowDialogWhenFinished);
		}

	}

	/**
	 * Follows on a worker thread and does nothing while another follow, block or unblock is
	 * running. A null name on the returned user is taken as already following, and the toast's %s
	 * placeholder is replaced by the username; otherwise the unfollow dialog or a plain toast
	 * follows, depending on the flag.
	 */
	public void follow(final String the_username, final boolean showUnfollowDialog) {

		if (!isUpdating) {
			showSpinner(true);
			isUpdating = true;
			application.getUberSocialTheme().playFollowSound(this);

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						final User followUser = TwitterApiPlus.getInstance().getTwitterApi().befriend(the_username);
						mHandler.post(new Runnable() { 
							@Override
							public void run() {
								if (followUser.name == null) {
									Toast.makeText(getContext(), getText(R.string.suggested_users_already_follwing).toString().replaceAll("%s",the_username), Toast.LENGTH_LONG).show();
								} else {
									try {

									if(showUnfollowDialog){
										Log.i("Here3", ": " + the_username);

										showUnFollowDialog(the_username, followUser.name, followUser.description,	followUser.profileImageUrl);
									} else {

										Toast.makeText(getContext(), getText(R.string.info_now_following) + " " + the_username, Toast.LENGTH_LONG).show();
									}
									isFollowing = 1;
									showSpinner(false);
									isUpdating = false;
									} catch(Exception exe){
										isUpdating = false;
										showSpinner(false);
									}
								}


							}
						});
					} catch (Exception e) {

						Log.i("BeFriend EXEPTION", ": " + e.toString());
						// Any failure, whatever its cause, is reported with the over-capacity
						// message.
						popupMessage = getText(R.string.alert_over_capacity_message).toString();
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								try {
									myShowDialog(DIALOG_ERROR);
									showSpinner(false);
								} catch(Exception ex){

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
	 * The reset value is multiplied by 1000 before formatting because the formatter takes
	 * milliseconds, so the field holds seconds; the result shows hour, minute and AM/PM.
	 */
	public String getRateLimitMessage(){
		Format formatter = new SimpleDateFormat("h:mm a"); 
		String message = ""
			+ getText(R.string.alert_rate_limit)
			+ "\n\nMaximum Requests: " + TwitterApiWrapper.server_rate_max 
			+ "\nRequests Left: " + TwitterApiWrapper.server_rate_limit 
			+ "\nReset at: " + formatter.format(new Long(TwitterApiWrapper.server_rate_reset*1000L));
		return message;
	}

	void showUnFollowDialog(String username, String name, String description, String profileImageUrl) {

		Dialog unfollowDialog = DialogFactory.createUnFollowDialog
		(getContext(), username, name, description, profileImageUrl,uiInteractionListener,application);

		unfollowDialog.show();
	}

	/**
	 * Does not check or set isUpdating; the task reports through uiInteractionListener.
	 */
	public void unfollow(final String the_username, final TwitterAccount account) {
		application.getUberSocialTheme().playUnfollowSound(this);
		new UnFollowTask().execute(uiInteractionListener, new TaskParams[]{new TaskParamsUsername(application, the_username, account)});
	}

	/**
	 * After the server block succeeds, every cached tweet by that user is removed before the list
	 * is refreshed.
	 */
	public void blockuser(final String the_username) {
		if (!isUpdating) {
			application.getUberSocialTheme().playMuteSound(this);
			showSpinner(true);
			isUpdating = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						TwitterApiPlus.getInstance().getTwitterApi().blockUser(the_username);
						TwitterApiPlus.getInstance().removeAllTweetsByUsername(the_username);
						mHandler.post(new Runnable() { 
							@Override
							public void run() {
								try {
									showSpinner(false);
									isUpdating = false;
									Toast.makeText(UberSocialActivity.this, getText(R.string.info_user_blocked_1) + " " + the_username + " " + getText(R.string.info_user_blocked_2), Toast.LENGTH_LONG).show();
									updateTweets();
								} catch (Exception e) {
									isUpdating = false;
								}
							}
						});
					} catch (Exception e) {
						Log.i("Block user EXEPTION", ": " + e.toString());
						popupMessage = TwitterApiPlus.getInstance().getAccount().serviceName() + " Error. Please try again later.";
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								try {
									myShowDialog(DIALOG_ERROR);
									showSpinner(false);
								} catch (Exception e) {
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
	 * Mirror of blockuser without the sound and without touching the cache.
	 */
	public void unblockuser(final String the_username) {
		if (!isUpdating) {
			showSpinner(true);
			isUpdating = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						TwitterApiPlus.getInstance().getTwitterApi().unblockUser(the_username);
						mHandler.post(new Runnable() { 
							@Override
							public void run() {
								try {
									showSpinner(false);
									isUpdating = false;
									Toast.makeText(UberSocialActivity.this, getText(R.string.info_user_unblocked_1) + " " + the_username + " " + getText(R.string.info_user_unblocked_2), Toast.LENGTH_LONG).show();
									updateTweets();
								} catch (Exception e) {
									isUpdating = false;
								}
							}
						});
					} catch (Exception e) {
						Log.i("Unblock EXEPTION", ": " + e.toString());
						popupMessage = TwitterApiPlus.getInstance().getAccount().serviceName() + " Error. Please try again later.";
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								try {
									myShowDialog(DIALOG_ERROR);
									showSpinner(false);
								} catch (Exception e) {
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

	class MuteUserTask extends AsyncTask<MuteUserTaskHolder, Void, String> {
		@Override
		protected void onPreExecute() {
			showSpinner(true);
			// Cancels the task 12 seconds after start; if it has finished by then, cancel has no
			// effect. A cancelled task skips onPostExecute and runs onCancelled, which shows the
			// timeout dialog.
			Thread closer = new Thread() {
				public void run() {
					try {
						Thread.sleep(12000); //12 sec
						cancel(true);
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}

				}
			};
			closer.start();
		}

		@Override
		protected String doInBackground(MuteUserTaskHolder...params )
		{
			String resultText = null;
			try {
				// The mute is recorded before any account switch or notice, so it stands even if
				// the notice fails.
				TwitterApiPlus.getInstance().muteUser(params[0].username, params[0].muted_until);
				// -1 keeps the API's current account; any other id is converted to its order index
				// to pick the account that sends the notice.
				if(params[0].send_from_account_id!=-1){
					TwitterAccount acc = TwitterApiPlus.getInstance().getAccounts().get(TwitterApiPlus.getInstance().getAccountOrderIdFromAccountId(params[0].send_from_account_id));
					TwitterApiPlus.getInstance().getTwitterApi().setAccount(acc);
				}
				Date date=new Date(params[0].muted_until);
				if(params[0].send_notification)
				{
					// Below 26297430 seconds remaining the notice names the end date in DateFormat
					// style 1, which is LONG; at or above it the forever text is used. The replace
					// collapses a doubled "@" when the username already starts with one, so "@"
					// plus "@bob" ends as "@bob".
					if((params[0].muted_until - System.currentTimeMillis())/1000 < 26297430L){				
						TwitterApiPlus.getInstance().getTwitterApi().sendTweet(TwitterApiPlus.getInstance().getTwitterApi().getAcount(), ("@" + params[0].username + " " + getText(R.string.mute_messsage_to_user1)+ " " + DateFormat.getDateTimeInstance(1,1).format(date)+ " "+getText(R.string.mute_messsage_to_user2)).replace("@@", "@"), false, 0, 0, 0);
					}
					else
					{
						TwitterApiPlus.getInstance().getTwitterApi().sendTweet(TwitterApiPlus.getInstance().getTwitterApi().getAcount(), ("@" + params[0].username + " " + getText(R.string.mute_messsage_forever)).replace("@@", "@"), false, 0, 0, 0);						
					}
				}
				resultText = "OK";

			} catch (TwitterException te) {

			}

			// Null tells onPostExecute that muting failed, and it then shows the connection error.
			return resultText;
		}

		@Override
		protected void onPostExecute(String result)
		{
			showSpinner(false);
			application.getUberSocialTheme().playMuteSound(UberSocialActivity.this);
			if(result != null){
				Log.i(TAG, ""+result);
			}else {
				setPopUpMessage(getText(R.string.alert_connection_failed_sentence).toString());
				myShowDialog(DIALOG_ERROR);
			}
			showTweets(true);
		}

		@Override
		protected void onCancelled()
		{
			Log.i(TAG, "::FlagAbuseTask Cancelled");
			showSpinner(false);
			myShowDialog(DIALOG_CONNECTION_TIMEDOUT);
		}
	}
	/**
	 * Parameters for MuteUserTask: muted_until is an epoch time in milliseconds, and
	 * send_from_account_id is -1 for the current account.
	 */
	static class MuteUserTaskHolder{
		public String username;public long muted_until;
		public int send_from_account_id;
		boolean send_notification;
	}

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {
	}

	/**
	 * Samples at most once every 100 ms. The speed is the change in the summed axes divided by the
	 * gap in ms, times 10000: a change of 30 over 120 ms gives 30 / 120 × 10000 = 2500, above
	 * 2200, so the phone vibrates and updateTweets runs.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {

		if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;
		long curTime = System.currentTimeMillis();

		if ((curTime - lastUpdate) > 100) {
			long diffTime = (curTime - lastUpdate);
			lastUpdate = curTime;

			float x = event.values[0];
			y = event.values[1];
			z = event.values[2];

			float speed = Math.abs(x+y+z - last_x - last_y - last_z) / diffTime * 10000;

			if (speed > SHAKE_THRESHOLD) {
				Log.i(TAG, "Shake Galvibex, Shake!!!!");

				// Waits 30 ms, then vibrates 30 ms, once, since a repeat index of -1 means no
				// repeat.
				long[] pattern = { 30, 30 };

				Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

				if (vibrator != null) {
					vibrator.vibrate(pattern, -1);
				}

				updateTweets();


			}
			// The current axes become the baseline for the next sample.
			last_x = x;
			last_y = y;
			last_z = z;
		}

	}

	private SensorManager sensorMgr;

	protected boolean use_high_res_avatars;
	/**
	 * Registers only when the screen allows shake and the preference is on; if registration
	 * reports failure, the listener is unregistered again.
	 */
	public void enableShakeDetector() {

		if(!disableShake ){
			if( application.getPrefs().enableRefreshOnShake() ){
				sensorMgr = (SensorManager)getSystemService(SENSOR_SERVICE);

				boolean accelSupported = sensorMgr.registerListener(this,
						sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						SensorManager.SENSOR_DELAY_GAME);

				if (!accelSupported) {
					// no accelerometer on this device
					sensorMgr.unregisterListener(this, 
							sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
				}
			}
		}

	}

	/**
	 * Uses the same two gates as enableShakeDetector and unregisters only when both hold.
	 */
	public void disableShakeDetector() {
		if(!disableShake ){
			if (application.getPrefs().enableRefreshOnShake() ){
				sensorMgr = (SensorManager)getSystemService(SENSOR_SERVICE);
				sensorMgr.unregisterListener(this, 
						sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
			}
		}
	}

	@Deprecated
	public static void setIpc_user_id(long ipc_user_id) {
		GalvibexActivity.setIpc_user_id(ipc_user_id);
	}

	public static long getIpc_user_id() {
		return GalvibexActivity.getIpc_user_id();
	}

	/**
	 * Posts to mHandler so it can be called from worker threads.
	 */
	protected void showToastFromThread(final CharSequence text,final int lengthLong){
		mHandler.post( new Runnable() {

			@Override
			public void run() {
				Toast.makeText(getBaseContext(), text,
						lengthLong).show();
			}

		});
	}

	/**
	 * Maps a TwitterException to a message and a dialog and returns whether the caller may treat
	 * the failure as recoverable; the same value goes into recoverable_error. Checks run in a
	 * fixed order and the first match wins, so text containing "Incorrect signature" leads to the
	 * reauthorize dialog whatever the reason. Every branch clears isUpdating, and UI work is
	 * posted so workers can call this.
	 */
	protected boolean handleTwitterException_is_recoverable(TwitterException e, final int default_dialog){
		e.printStackTrace();
		recoverable_error = true;

		isUpdating = false;
		// Signature or OAuth failures need a new token, so the reauthorize dialog is shown and
		// false returned.
		if(e.toString().contains("Incorrect signature") || e.toString().contains("Could not authenticate with OAuth")){
			isUpdating = false;
			mHandler.post(new Runnable() { 
				@Override
				public void run() {
					hideLoadingDialog();
					showSpinner(false);
					myShowDialog(DIALOG_REAUTHORIZE);
				}});
			recoverable_error = false;
			return false;

		} else if (e.getReason() == 14) {
			// Reason 14 places the server message between two localized texts about not being able
			// to send.
			setPopUpMessage(getText(R.string.dm_message_cantsend1).toString() +
					" " + e.getMessage() + " " + getText(R.string.dm_message_cantsend2).toString());

			isUpdating = false;
			mHandler.post(new Runnable() { 
				@Override
				public void run() {
					showSpinner(false);
					myShowDialog(DIALOG_ERROR);
				}});
			recoverable_error = false;
			return false;

		} else if(e.toString().contains("Status is a duplicate")){
			setPopUpMessage(getText(R.string.alert_duplicate_message).toString());
			isUpdating = false;
			mHandler.post(new Runnable() { 
				@Override
				public void run() {
					showSpinner(false);
					myShowDialog(DIALOG_ERROR);
				}});
			recoverable_error = false;

			return false;
		} else if(  e.toString().contains("There was an error creating your search") ){
			setPopUpMessage(getText(R.string.alert_cant_create_search).toString());
			isUpdating = false;
			mHandler.post(new Runnable() { 
				@Override
				public void run() {
					showSpinner(false);
					myShowDialog(DIALOG_ERROR);
				}});
			recoverable_error = false;

			return false;
		} else if (e.getReason() == 5  ){
			// Reason 5 names current_username in the message, wrapped by StringUtils at 28.
			setPopUpMessage(getText(R.string.info_user_not_found_1).toString() + " " + StringUtils.wrapHTMLString(current_username, 28) + " " + getText(R.string.info_user_not_found_2));
			isUpdating = false;
			mHandler.post(new Runnable() { 
				@Override
				public void run() {
					hideLoadingDialog();
					showSpinner(false);
					myShowDialog(DIALOG_ERROR);
				}});
			recoverable_error = false;

			return false;
		} else if  (e.toString().contains("Could not authenticate you") ){
			setPopUpMessage(getText(R.string.alert_authentication_failed).toString());
			isUpdating = false;
			mHandler.post(new Runnable() { 
				@Override
				public void run() {
					setProgressAndMessage(100, UberSocialActivity.this.getText(R.string.alert_authentication_failed));
					hideLoadingDialog();
					myShowDialog(DIALOG_ERROR);
				}});
			recoverable_error = false;

			return false;
		} else if( firstRefresh && e.getReason() == 1  ){
			// Reason 1 is recoverable only during the first refresh: the caller's own dialog is
			// shown with the connection-failed caption and true returned. After firstRefresh turns
			// false it falls through to the later checks.
			isUpdating = false;
			mHandler.post(new Runnable() { 
				@Override
				public void run() {
					showSpinner(false);
					setProgressAndMessage(100, UberSocialActivity.this.getText(R.string.alert_connection_failed));
					myShowDialog(default_dialog);
					hideLoadingDialog();
				}});

			recoverable_error = true;
			return true;

		} else if( e.toString().contains("Not found" ) ){
			setPopUpMessage(getText(R.string.alert_connection_failed_sentence).toString());
			isUpdating = false;
			mHandler.post(new Runnable() { 
				@Override
				public void run() {
					showSpinner(false);
					myShowDialog(DIALOG_ERROR);
				}});
			recoverable_error = false;

			return false;
		} else if( e.toString().contains("Twitter is over capacity.") ){

			// Over capacity counts as recoverable: the caller's dialog is shown and true returned.
			isUpdating = false;
			setPopUpMessage(getText(R.string.alert_over_capacity).toString());
			mHandler.post(new Runnable() { 
				@Override
				public void run() {

					setProgressAndMessage(100, UberSocialActivity.this.getText(R.string.alert_over_capacity_message));
					myShowDialog(default_dialog);
				}});
			recoverable_error = true;

			return true;
		} else {
			// Anything else counts as recoverable; a dialog appears only when the last known
			// remaining request count is 0, and then it carries the rate-limit text.
			try{
				isUpdating = false;
				TwitterApiPlus.getInstance().getTwitterApi();
				if(TwitterApiWrapper.server_rate_limit == 0) {

					setProgressAndMessage(100, getRateLimitMessage() );
					setPopUpMessage(getRateLimitMessage());
					mHandler.post(new Runnable() { 
						@Override
						public void run() {
							isUpdating = false;
							myShowDialog(default_dialog);
						}
					});
				}
			}
			catch (Exception exception) {
				Log.i(TAG, "Exception " + e.toString() + " / " + exception.toString());
			}

			recoverable_error = true;

			return true;
		}

	}


	/**
	 * Lists one button per account; a tap passes that account's id, stored as the button tag, to
	 * onSelectListener, which each caller implements. Buttons are inserted at index 0, so the last
	 * account in the list ends up on top.
	 */
	public abstract class AccountDialog extends Dialog {

		public AccountDialog(Context context) {
			super(context);

		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.dialog_accounts);
			setTitle(getText(R.string.dialog_complete_action_using));
			buttonbox = (LinearLayout) findViewById(R.id.buttonBox);

			for (TwitterAccount acc : TwitterApiPlus.getInstance().getAccounts()) {
				Button b = new Button( getBaseContext());
				b.setTag(new Integer(acc.getAccount_id()));
				b.setText(acc.toString());
				b.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onSelectListener( (Integer)v.getTag() );
					}
				});

				Log.i(TAG, "AccountDialog::onCreate >> "  + acc.toString());
				buttonbox.addView(b,0);
			}
		}

		LinearLayout buttonbox;
		public abstract void onSelectListener(int account_id);

		/**
		 * The cancel button is wired on every start and only dismisses.
		 */
		@Override
		public void onStart() {
			Button buttonCancel = (Button) findViewById(R.id.buttonCancel);

			buttonCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dismiss();
				}
			});
		}
	}

	/**
	 * Full tweet-options dialog for signed-in users. It keeps the anonymous dialog's links and
	 * common buttons through super.onStart and swaps the layout through assignLayout, which the
	 * parent's onCreate calls.
	 */
	public class TweetDialog extends TweetDialogAnonymous {

		public TweetDialog(final Context context) {
			super(context);

		}

		@Override
		protected void assignLayout() {
			setContentView(R.layout.dialog_tweet);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setTitle(getText(R.string.dialogtitle_tweet_options));
		}
		@Override
		public void onStart() {

			super.onStart();
			if(isLivePreviewEnabled){
				Button livePreviewStart = (Button) findViewById(R.id.livePreviewStart);
				livePreviewStart.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showLivePreviewWindow(true);
						selectItem(selectable_item);
						dismiss();
					}
				});
			}else{
				findViewById(R.id.livePreviewStart).setVisibility(View.GONE);
				findViewById(R.id.livePreviewStartDivider).setVisibility(View.GONE);
			}

			Button buttonReTweet = (Button) findViewById(R.id.buttonReTweet);
			buttonReTweet.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tweetRetweet();
					dismiss();
				}
			});

			Button buttonReTweetWithComment = (Button) findViewById(R.id.buttonReTweetwithComment);
			buttonReTweetWithComment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tweetRetweetWithComment();
					dismiss();
				}
			});

			Button buttonDirect = (Button) findViewById(R.id.buttonDirect);
			buttonDirect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendDirectMessage(currentStatus.user_screenname);
					dismiss();
				}
			});

			Button buttonDelete = (Button) findViewById(R.id.buttonDelete);
			buttonDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					// The delete runs inside the click handler. When setAccountByUserId cannot
					// select the sender's account, the API switches to the account the tweet was
					// loaded with, and the column spinner follows on the main thread.
					if (!TwitterApiPlus.getInstance().setAccountByUserId((int)currentStatus.sender_id)) {

						final int order_id = TwitterApiPlus.getInstance().getAccountOrderIdFromAccountId(currentStatus.account_id);
						if(accountSpinner != null) 
						mHandler.post(new Runnable(){
							@Override
							public void run() {
								accountSpinner.setSelection(order_id);
							}});

						TwitterApiPlus.getInstance().setAccountById(order_id);
					}
					try {
						TwitterApiPlus.getInstance().getTwitterApi().destroyTweet(currentStatus.id);

						deleteCachedTweet(currentStatus.id);
						Toast.makeText(UberSocialActivity.this, getText(R.string.info_tweet_deleted), Toast.LENGTH_LONG).show();
					} catch (TwitterException e) {
						try {
							// Deleting someone else's tweet gets its own message; other failures
							// show whatever popupMessage already held.
							if (e.toString().contains("You may not delete another user's status.")) {
								popupMessage = getText(R.string.alert_cant_delete_others_tweets).toString();
							}
							myShowDialog(DIALOG_ERROR);
						} catch (Exception e2) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									myShowDialog(DIALOG_ERROR);
								}
							});
							return;
						}
					} catch (Exception e) {
						popupMessage = getText(R.string.alert_connection_failed_sentence).toString();
						myShowDialog(DIALOG_ERROR);
						return;
					}
					try{
						FlurryLogging.trackEvent("tweet", "delete");
						showTweets(true);
					}catch(Exception ex){
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								myShowDialog(DIALOG_ERROR);
							}
						});
					}
				}
			});


			Button buttonSpam = (Button) findViewById(R.id.buttonSpam);
			buttonSpam.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					myShowDialog(DIALOG_REPORT_SPAM);
					FlurryLogging.trackEvent("tweet", "report_spam");
					dismiss();
				}
			});

			Button buttonReply = (Button) findViewById(R.id.buttonReply);
			buttonReply.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setReply();
					dismiss();
				}
			});

			Button buttonReplyAll = (Button) findViewById(R.id.buttonReplyAll);
			buttonReplyAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setReplyAll();
					dismiss();
				}
			});
			View buttonReplyAllDivider = findViewById(R.id.referenceDividerReplyAll);
			Button buttonFavorite = (Button) findViewById(R.id.buttonFavorite);
			buttonFavorite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					makeFavorite(currentStatus);
					dismiss();
				}
			});

			Button buttonUnFavorite = (Button) findViewById(R.id.buttonUnFavorite);
			buttonUnFavorite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					destroyFavorite(currentStatus);
					dismiss();
				}
			});

			// Exactly one of favorite and unfavorite is visible, chosen by the tweet's flag.
			if (currentStatus.favorite) {
				buttonFavorite.setVisibility(View.GONE);
				buttonUnFavorite.setVisibility(View.VISIBLE);
			} else {
				buttonFavorite.setVisibility(View.VISIBLE);
				buttonUnFavorite.setVisibility(View.GONE);
			}
			// Own tweets can be deleted and others reported, judged by comparing the active
			// account's user id with the sender id.
			if (TwitterApiPlus.getInstance().getAccount().getUser_id() == currentStatus.sender_id) {
				buttonDelete.setVisibility(View.VISIBLE);
				buttonSpam.setVisibility(View.GONE);
			} else {
				buttonDelete.setVisibility(View.GONE);

				buttonSpam.setVisibility(View.VISIBLE);
			}

			// Reply-all shows when "@" occurs before the end of the text: "hi @bob" splits into
			// two parts and shows it, while "hi@" gives one part, since split drops trailing empty
			// strings, and hides it.
			if (currentStatus.getText().split("@").length> 1) {
				buttonReplyAll.setVisibility(View.VISIBLE);
				buttonReplyAllDivider.setVisibility(View.VISIBLE);
			} else {
				buttonReplyAll.setVisibility(View.GONE);
				buttonReplyAllDivider.setVisibility(View.GONE);
			}

			buttonReTweet.setVisibility(View.VISIBLE);
			// Both retweet buttons show only for public statuses.
			if (currentStatus.is_public) {
				buttonReTweet.setVisibility(View.VISIBLE);
				buttonReTweetWithComment.setVisibility(View.VISIBLE);
			} else {
				buttonReTweet.setVisibility(View.GONE);
				buttonReTweetWithComment.setVisibility(View.GONE);
			}

			buttonDirect.setVisibility(View.VISIBLE);
			buttonReply.setVisibility(View.VISIBLE);


			// Each show starts scrolled to the top, since the dialog is reused.
			ScrollView scroll = (ScrollView) findViewById(R.id.scrollView);
			scroll.scrollTo(0, 0);
		}
	}

	/**
	 * Tweet options that need no account: links in the text, profile, copy, conversation, map,
	 * share and live preview. Subclasses change the layout by overriding assignLayout.
	 */
	public class TweetDialogAnonymous extends Dialog {

		Context ctx;
		LinearLayout layout;
		protected LayoutInflater mInflater;

		public TweetDialogAnonymous(final Context context) {
			super(context);
			try{
				ctx = context;
				mInflater = LayoutInflater.from(ctx);
			} catch(Exception ex){
				ex.printStackTrace();
			}
		}

		protected void assignLayout(){

			setContentView(R.layout.dialog_tweet_anonymous);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			assignLayout();
			setTitle(getText(R.string.dialogtitle_tweet_options));


			layout = (LinearLayout) findViewById(R.id.list);
		}

		protected void populateLinks(LinearLayout buttonHolder) {

			LayoutInflater mInflater = LayoutInflater
			.from(getBaseContext());

			tweetlinkarr = new ArrayList<CharSequence>();

			Matcher m = MyLinkify.WEB_URL_PATTERN.matcher(currentStatus.getText() + " ");
			m.matches();


			while(m.find())
			{
				tweetlinkarr.add(m.group());
			}

			Pattern p = null;
			p = TwitterApiPlus.USER_MATCHER;
			m = p.matcher(currentStatus.getText());
			while (m.find() && m.group().trim().length() > 1) {
				// Starts at the "@" so characters the matcher took before it are dropped: " @bob"
				// becomes "@bob".
				tweetlinkarr.add(m.group().substring(m.group().indexOf("@")));
			}

			p = HashtagHelper.HASHTAG_MATCHER;
			m = p.matcher(currentStatus.getText());
			while (m.find()) {
				if (m.group().trim().length() <= 1) continue;
				Log.i(TAG, "Matcher: " + m.group());
				tweetlinkarr.add(m.group());
			}

			m = MyLinkify.PHONE_PATTERN.matcher(currentStatus.getText() + " ");
			while(m.find() && m.group().trim().length() > 1){
				tweetlinkarr.add(m.group());
			}

			buttonHolder.removeAllViews();

			for (Object mygroup : tweetlinkarr.toArray()){
				Log.i(TAG, "Button Title: " + ((String)mygroup).trim());
				final Button b = (Button) mInflater.inflate(R.layout.referencebutton,null);
				b.setText(((String)mygroup).trim());

				if(((String)mygroup).trim().startsWith("@")){
					b.setCompoundDrawablesWithIntrinsicBounds(getBaseContext().getResources().getDrawable(R.drawable.tweet_viewprofile), null,null,null);
				}else{
					b.setCompoundDrawablesWithIntrinsicBounds(getBaseContext().getResources().getDrawable(R.drawable.tweet_view), null,null,null);
				}

				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						saveTimelineposition();
						dismiss();
						// Discards any cached URL selection dialog so it is built again next time.
						removeDialog(DIALOG_URL_SELECTION);
						String group = ((Button) v).getText().toString();
						if(group.trim().startsWith("@")){

							if(!group.trim().contains("/")){
								showProfile(group.trim().substring(1), currentStatus.account_id);
								FlurryLogging.trackEvent("tweetdialog", "open_profile");
							}else{
								// A list mention such as "@bob/friends" becomes the path
								// "/bob/friends" for ListTimeline.
								group = "/"+ group.trim().substring(1);
								Intent intent = new Intent(UberSocialActivity.this, ListTimeline.class);
								intent.setData(Uri.parse(group));
								startActivity(intent);
								FlurryLogging.trackEvent("tweetdialog", "open_list");
							}

						} else if(group.trim().startsWith("#")){
							performSearch(group.trim());
							FlurryLogging.trackEvent("tweetdialog", "hashtag",group);
						}else if(group.trim().startsWith("(")){
							Intent intent = new Intent("android.intent.action.DIAL");
							intent.setData(Uri.parse("tel:" + group.trim()));
							startActivity(intent);
							FlurryLogging.trackEvent("tweetdialog", "phone",group);
						} else {

							if(!group.startsWith("http"))
								group = "http://" + group;

							Uri uri = Uri.parse(group);

							FlurryLogging.trackEvent("tweetdialog", "url",group);


							// Links to the two photo hosts checked here open the in-app preview;
							// others go to the browser in a new task, tagged with this app's
							// package name.
							if(group.contains("http://tweetphoto.com") || group.contains("http://plixi.com")){

								Intent intent = new Intent(UberSocialActivity.this, PlixiPreview.class);
								intent.setData(uri);
								startActivity(intent);
							}else{

								Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.putExtra("com.android.browser.application_id", getPackageName());
								startActivity(intent); 
							}
						}

					}
				});
				buttonHolder.addView(b);

				View divider = new View(UberSocialActivity.this.getBaseContext());
				// Each divider copies the layout params of the layout's referenceDivider view, so
				// the layout must contain that view.
				divider.setLayoutParams(findViewById(R.id.referenceDivider).getLayoutParams());
				divider.setBackgroundResource(R.drawable.dock_bar_sep_gradient);
				buttonHolder.addView(divider);

				buttonHolder.invalidate();
			}
		}

		/**
		 * Rebuilds the link buttons on every show because the selected status may have changed
		 * since the dialog was created.
		 */
		@Override
		public void onStart() {
			populateLinks((LinearLayout) findViewById(R.id.links));

			Button buttonProfile = (Button) findViewById(R.id.buttonProfile);
			buttonProfile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (currentStatus != null) {
						showProfile(currentStatus.user_screenname, currentStatus.account_id);
					}

					dismiss();
				}
			});

			// When the dialog window's focus changes, focus is handed back to the top view of the
			// navigation stack, if there is one.
			this.getWindow().getDecorView().setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View view, boolean hasFocus) {

					if(navController != null && navController.hasItems()) {
						Log.d(TAG,"FocusChangeListener");
						navController.focusTopView();
					}
				}

			});

			Button buttonCopy = (Button) findViewById(R.id.buttonCopy);
			buttonCopy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tweetCopyToClipBoard();
					dismiss();
				}
			});
			if(isLivePreviewEnabled){
				Button livePreviewStart = (Button) findViewById(R.id.livePreviewStart);
				livePreviewStart.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showLivePreviewWindow(true);
						selectItem(selectable_item);
						dismiss();
					}
				});
			}else{
				findViewById(R.id.livePreviewStart).setVisibility(View.GONE);
				findViewById(R.id.livePreviewStartDivider).setVisibility(View.GONE);
			}

			Button buttonConversation = (Button) findViewById(R.id.buttonViewConv);
			buttonConversation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(UberSocialActivity.this, ConversationView.class);
					// The conversation screen reads the tweet and account from the static slots,
					// so both are set before starting it.
					setIpc_tweet_id(currentStatus.id);
					setIPCAccountId(currentStatus.account_id);
					startActivity(intent);
					dismiss();
				}
			});

			View buttonConversationDidvider = findViewById(R.id.buttonViewConvDivider);
			// Conversation appears only for replies, that is, when in_reply_to_status_id is
			// positive.
			if (currentStatus.in_reply_to_status_id > 0) {
				buttonConversation.setVisibility(View.VISIBLE);
				buttonConversationDidvider.setVisibility(View.VISIBLE);
			} else {
				buttonConversation.setVisibility(View.GONE);
				buttonConversationDidvider.setVisibility(View.GONE);
			}

			Button buttonMap = (Button) findViewById(R.id.buttonMap);

			buttonMap.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Context context = getBaseContext();
					Uri uri = Uri.parse("http://maps.google.com/maps?q=" + currentStatus.latitude + "," + currentStatus.longitude + " ");
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("com.android.browser.application_id", context.getPackageName());
					startActivity(intent);
					dismiss();
					FlurryLogging.trackEvent("tweet", "show_map");
				}
			});

			View buttonMapDidvider = findViewById(R.id.buttonMapDivider);
			// Map shows only when both coordinates are nonzero, so a point on the equator or the
			// prime meridian gets no map button.
			if (currentStatus.latitude != 0.0 && currentStatus.longitude != 0.0) {
				buttonMap.setVisibility(View.VISIBLE);
				buttonMapDidvider.setVisibility(View.VISIBLE);
			} else {
				buttonMap.setVisibility(View.GONE);
				buttonMapDidvider.setVisibility(View.GONE);
			}

			Button buttonShare = (Button) findViewById(R.id.buttonShare);
			buttonShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tweetShare();
					dismiss();
				}
			});


			buttonProfile.setVisibility(View.VISIBLE);


			ScrollView scroll = (ScrollView) findViewById(R.id.scrollView);
			scroll.scrollTo(0, 0);
		}
	}
	/**
	 * Actions for a user name rather than a tweet: profile, direct message and a new tweet
	 * starting with the name. The one-argument constructor copies current_username at
	 * construction, so later changes to that field do not reach an existing dialog.
	 */
	public class TweetUserDialog extends Dialog {

		String my_username;

		public TweetUserDialog(final Context context) {
			super(context);

			my_username = current_username;
		}


		public TweetUserDialog(final Context context, String username) {
			super(context);
			my_username = username;
		}


		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_user);
			setTitle(getText(R.string.dialogtitle_user_options));
		}

		@Override
		public void onStart() {

			Button buttonProfile = (Button) findViewById(R.id.buttonProfile);
			buttonProfile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					showProfile(my_username, -1);

					dismiss();
				}
			});

			Button buttonDirect = (Button) findViewById(R.id.buttonDirect);
			buttonDirect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					sendDirectMessage(my_username);
					dismiss();
				}
			});

			Button buttonReply = (Button) findViewById(R.id.buttonReply);
			buttonReply.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Passes account id 0 and reply id -1, so the new tweet is not a reply.
					showTweetBox("@" + my_username, -1, 0, -1, null);

					dismiss();
				}
			});

			buttonProfile.setVisibility(View.VISIBLE);
			buttonDirect.setVisibility(View.VISIBLE);
			buttonReply.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Options for currentMessage, which setCurrentMessage must have set before the dialog is
	 * shown.
	 */
	public class DirectMessageDialog extends Dialog {

		Context ctx;

		public DirectMessageDialog(final Context context) {
			super(context);

			ctx = context;
		}

		@Override
		public void onCreate(final Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);
			setContentView(R.layout.directmessagedialog);
			setTitle(getText(R.string.dialogtitle_tweet_options));



		}

		/**
		 * Like the tweet dialog's version, but also collects email addresses, keeps mentions as
		 * matched, and routes clicks differently: phone matches without "http" dial, email matches
		 * open a mail composer, and web links start through the parent activity.
		 */
		public void populateLinks(LinearLayout buttonHolder) {
			LayoutInflater mInflater = LayoutInflater
			.from(getBaseContext());
			tweetlinkarr = new ArrayList<CharSequence>();

			Matcher m = MyLinkify.WEB_URL_PATTERN.matcher(currentMessage.getText());
			m.matches();
			// reset returns the matcher to the start after matches, so find scans the whole text.
			m.reset();

			while(m.find())
			{
				tweetlinkarr.add(m.group());
			}

			Pattern p = null;
			p = TwitterApiPlus.USER_MATCHER;
			m = p.matcher(currentMessage.getText());
			while (m.find() && m.group().trim().length() > 1) {
				tweetlinkarr.add(m.group());
			}

			p = HashtagHelper.HASHTAG_MATCHER;
			m = p.matcher(currentMessage.getText());
			while (m.find()) {
				if (m.group().trim().length() <= 1) continue;
				tweetlinkarr.add(m.group());
			}

			m = MyLinkify.EMAIL_ADDRESS_PATTERN.matcher(currentMessage.getText());
			while (m.find() && m.group().trim().length() > 1) {
				tweetlinkarr.add(m.group());
			}

			m = MyLinkify.PHONE_PATTERN.matcher(currentMessage.getText());
			while(m.find() && m.group().trim().length() > 1){
				tweetlinkarr.add(m.group());
			}

			buttonHolder.removeAllViews();

			for (Object mygroup : tweetlinkarr.toArray()) {
				final Button b = (Button) mInflater.inflate(R.layout.referencebutton,null);
				Log.i(TAG, "Button: " + ((String)mygroup).trim());
				b.setText(((String)mygroup).trim());

				if(((String)mygroup).trim().startsWith("@")){
					b.setCompoundDrawablesWithIntrinsicBounds(getBaseContext().getResources().getDrawable(R.drawable.tweet_viewprofile), null,null,null);
				}else{
					b.setCompoundDrawablesWithIntrinsicBounds(getBaseContext().getResources().getDrawable(R.drawable.tweet_view), null,null,null);
				}

				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
						String group = ((Button) v).getText().toString();
						if(group.trim().startsWith("@")){

							if(!group.trim().contains("/")){
								// Unlike the tweet dialog, the name gets a profile URI prefix
								// before it is passed to showProfile.
								group = "twitter://com.galvibex.twidroidprofile/" + group.trim().substring(1);
								showProfile(group, currentMessage.account_id);
							}else{
								group = "/"+ group.trim().substring(1);
								Intent intent = new Intent(UberSocialActivity.this, ListTimeline.class);
								intent.setData(Uri.parse(group));
								startActivity(intent);
							}

						} else if(group.trim().startsWith("#")){
							performSearch(group.trim());
						}else{

							// The phone check comes before the email and web cases, so text that
							// matches the phone pattern and holds no "http" is always dialed.
							if(MyLinkify.PHONE_PATTERN.matcher(group).find() && !group.trim().contains("http")){

								Context context = getBaseContext();
								Uri uri = Uri.parse("tel:" + group);
								Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.putExtra("com.android.browser.application_id", context.getPackageName());
								context.startActivity(intent); 
								return;
							}

							// Email matches open a mail composer through a mailto URI.
							if(MyLinkify.EMAIL_ADDRESS_PATTERN.matcher(group).find()){

								Uri uri = Uri.parse("mailto:" + group);
								Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								getParent().startActivity(intent);
								return;
							}

							if(!group.startsWith("http")) group = "http://" + group ;
							Uri uri = Uri.parse(group);

							if(group.contains("http://tweetphoto.com") || group.contains("http://plixi.com")){

								Intent intent = new Intent(getParent() , PlixiPreview.class);
								intent.setData(uri);
								getParent().startActivity(intent);
							}else{

								Intent  intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.putExtra("com.android.browser.application_id", getPackageName());
								getParent().startActivity(intent); 
							}
						}

						Log.i(TAG, "Url after parsing: " + group);
					}
				});
				buttonHolder.addView(b);

				View divider = new View(UberSocialActivity.this.getBaseContext());
				divider.setLayoutParams(findViewById(R.id.referenceDivider).getLayoutParams());
				divider.setBackgroundResource(R.drawable.dock_bar_sep_gradient);
				buttonHolder.addView(divider);

				buttonHolder.invalidate();
			}

		}

		/**
		 * Selects the API account for the message: the sender's own account when
		 * setAccountByUserId finds one, otherwise the account the message was loaded with. The
		 * message is also copied to the clipboard on every show.
		 */
		@Override
		public void onStart() {
			TwitterApiPlus cachedApi = TwitterApiPlus.getInstance();
			try {

				if (!TwitterApiPlus.getInstance().setAccountByUserId((int)currentMessage.sender_id)) {
					int order_id = TwitterApiPlus.getInstance().getAccountOrderIdFromAccountId(currentMessage.account_id );
					cachedApi.setAccountById(order_id);
				}

			} catch(Exception e) {
				e.printStackTrace();
			}

			ClipboardManager clipboard = (ClipboardManager) getSystemService("clipboard");
			clipboard.setText("@" + currentMessage.user_screenname + " " + currentMessage.getText());

			populateLinks((LinearLayout) findViewById(R.id.links));

			try {
				Button buttonProfile = (Button) findViewById(R.id.buttonProfile);

				buttonProfile.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (currentMessage != null) {
							Log.i(TAG, "show profile clicked : " + currentMessage.user_screenname);
							showProfile(currentMessage.user_screenname, currentMessage.account_id);
							dismiss();
						}
					}
				});


				Button buttonDirect = (Button) findViewById(R.id.buttonDirect);
				buttonDirect.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {


						if (currentMessage != null) {
							sendDirectMessage(currentMessage.user_screenname);

						} else if (currentStatus != null) {
							sendDirectMessage(currentStatus.user_screenname);
						}

						dismiss();
					}
				});

				Button buttonShare = (Button) findViewById(R.id.buttonShare);

				buttonShare.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (currentMessage != null) {
							Intent sendIntent = new Intent(Intent.ACTION_SEND);   
							sendIntent.putExtra(Intent.EXTRA_SUBJECT,getText(R.string.dialog_button_share_title));
							sendIntent.putExtra(Intent.EXTRA_TEXT, "@" + currentMessage.user_screenname + ":\n\n" + currentMessage.getText() + "\n\n" + getText(R.string.dialog_button_share_text1));
							sendIntent.putExtra("direct_message", currentMessage.getText()); 
							sendIntent.putExtra("direct_message_id", currentMessage.getId());
							sendIntent.putExtra("name", currentMessage.user_name);
							sendIntent.putExtra("screenname", currentMessage.user_screenname);
							sendIntent.putExtra("avatar", currentMessage.user_avatar);
							sendIntent.setType("text/plain");  
							startActivity(Intent.createChooser(sendIntent, null));
						}

						dismiss();
					}
				});


				Button buttonDelete = (Button) findViewById(R.id.buttonDelete);
				buttonDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Deletes on the server and then from the local store on a worker thread;
						// the dialog dismisses at once without waiting.
						showSpinner(true);
						setProgressAndMessage(0, getText(R.string.info_deleting));
						try {

							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										TwitterApiPlus.getInstance().getTwitterApi().destroyDirectMessage(currentMessage.getId());
										TwitterApiPlus.getInstance().deleteMessage(new Long(currentMessage.getId()));
										mHandler.post(new Runnable() { 
											@Override
											public void run() {
												Toast.makeText(UberSocialActivity.this, getText(R.string.info_message_deleted), Toast.LENGTH_LONG).show();
												showTweets(true);
												showSpinner(false);
											}});
									} catch (Exception e2) {
										setPopUpMessage(getText(R.string.alert_connection_failed_sentence).toString());
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												showSpinner(false);
												myShowDialog(DIALOG_ERROR);
											}
										});
									}
								}

							}).start();

						} catch (Exception e1) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									myShowDialog(DIALOG_ERROR);
								}
							});
						}
						dismiss();
					}
				});
				// Profile and direct-message buttons hide, with their dividers, when the message's
				// sender name equals the active account's username.
				if (TwitterApiPlus.getInstance().getTwitterApi().getAcount().getUsername().equals(currentMessage.user_screenname)) {
					buttonProfile.setVisibility(View.GONE);
					buttonDirect.setVisibility(View.GONE);
					findViewById(R.id.referenceDivider).setVisibility(View.GONE);
					findViewById(R.id.directDivider).setVisibility(View.GONE);
				} else {
					buttonProfile.setVisibility(View.VISIBLE);
					buttonDirect.setVisibility(View.VISIBLE);

					findViewById(R.id.referenceDivider).setVisibility(View.VISIBLE);
					findViewById(R.id.directDivider).setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Turns horizontal flings on the list into column switches. A fling from x 400 to x 250 moves
	 * 150 px left, over SWIPE_MIN_DISTANCE, and with enough speed selects the previous column; the
	 * mirrored fling selects the next one. Returns true only when it acted.
	 */
	public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (e1 != null && e2 != null) {
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE  && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

					accountSpinner.prevColumn();
					showTweets(true);
					return true;
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY ) {

					accountSpinner.nextColumn();
					showTweets(true);
					return true;
				}
			}
			return false;
		}
	}

	GestureDetector gestureDetector;

	/**
	 * Wires the column arrows and optional swipe detection, then builds the adapter over
	 * tweetlists and sets it on the list. Load-more stays on unless the merged view is shown with
	 * several accounts: merged and multi-account gives false, any other mix true. The layout must
	 * contain both arrow views.
	 */
	protected void assignHoverButtonLayouts(final TwitterAccountManager accountSpinner){
		mNextImageView = (ImageView) findViewById(R.id.next_image);
		mPrevImageView = (ImageView) findViewById(R.id.prev_image);

		mNextImageView.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				accountSpinner.nextColumn();
				getListView().setSelection(0);
				showTweets(true);
			}
		});

		mPrevImageView.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				accountSpinner.prevColumn();
				getListView().setSelection(0);
				showTweets(true);
			}
		});

		if( !application.getPrefs().disableSwipeGesture() ){            
			gestureDetector = new GestureDetector(new MyGestureDetector());
			// Returns the detector's result, so touches it does not consume as flings still reach
			// the list.
			getListView().setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return gestureDetector.onTouchEvent(event);
				}
			});
		}

		listadapter = new TweetAdapter(tweetlists, UberSocialActivity.this,application,true);
		setLoadMore(!application.getPrefs().isShowMergedView() || !accountSpinner.isMultiAccount());
		setListAdapter(listadapter);

	}

	/**
	 * Broadcasts an update notice with no extras.
	 */
	public void notifyGalvibexUpdates() {

		Intent intent = new Intent("galvibex.broadcast");
		sendBroadcast(intent);
	}

	/**
	 * Returns only the last location cached by the network provider; null when that provider is
	 * missing, has no fix yet, or the lookup throws.
	 */
	public Location getLocation() {
		Location l = null;
		try {
			LocationManager lm = (LocationManager) UberSocialActivity.this.getSystemService(LOCATION_SERVICE);

			if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
				l = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			} 

		} catch (Exception e) {
			l = null;
		}

		return l;
	}

	/**
	 * Builds the navigation stack on the window's decor view, but only when parentActivity was set
	 * beforehand.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		if(parentActivity != null) navController = new NavigationController(parentActivity.getLocalActivityManager(),(FrameLayout)getWindow().getDecorView());
	}

	/**
	 * Scans from the end of tweetlists toward index 1 for the first item created at or after the
	 * saved time, then keeps the position at least 8 items from the end and not below 0. Example:
	 * 30 items with a match at 25 gives 22; with 5 items the bound is -3, so 0.
	 */
	public void jump_to_timeline_position(){
		if(!no_user_scroll_interaction) return;

		int position = 0;
		long lastseen_tweet_timestamp = application.getPrefs().getLastSeenTweetTimeStamp(TwitterApiPlus.getDB(this), "last.tweet.timestamp");
		for(int i = tweetlists.size() - 1; i > 0; i--){
			Object obj = tweetlists.get(i);
			if(getCreatedAtTimeStamp(obj) >= lastseen_tweet_timestamp){
				position = i;
				break;
			}
		}
		if(position > tweetlists.size() - 8) position = tweetlists.size() - 8;
		if(position < 0) position = 0;

		last_visibleItem_position = position;
		selectable_item = position;

		// the list may not be laid out yet, so the selection is repeated a few times
		Runnable selectRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					getListView().setSelection(selectable_item);
					// A successful selection turns firstRefresh off, which changes how
					// handleTwitterException_is_recoverable treats reason 1.
					firstRefresh = false;
				} catch (Exception e) {
					Log.i(TAG, "Switched on/off very fast? View was not visible any more");
				}
			}
		};
		mHandler.postDelayed(selectRunnable, 80);
		mHandler.postDelayed(selectRunnable, 110);
		mHandler.postDelayed(selectRunnable, 130);
		mHandler.postDelayed(selectRunnable, 150);
		mHandler.postDelayed(selectRunnable, 200);
		mHandler.postDelayed(selectRunnable, 400);
	}

	/**
	 * Empty here; makeFavoriteReal and destroyFavorite call it after changing a tweet's favorite
	 * flag.
	 */
	public void onTweetUpdated(){

	}


	/**
	 * With the preference on, URL-encodes the URL behind a fixed prefix unless it already carries
	 * that prefix, so wrapping never nests; getOriginalUrl reverses it.
	 */
	public String sanitizeUrlForView(String url){
		if(application.getPrefs().isEnableGWT() && !url.startsWith("http://www.google.com/gwt/n?u=")){

			return "http://www.google.com/gwt/n?u=" + URLEncoder.encode(url);

		}else{

			return url;
		}
	}

	/**
	 * 30 is the length of that prefix, so the rest is decoded back to the original URL; a URL
	 * without the prefix comes back unchanged.
	 */
	public String getOriginalUrl(String url){

		return url.startsWith("http://www.google.com/gwt/n?u=") ? URLDecoder.decode(url.substring(30)):url; 
	}

	/**
	 * Returns true when PhotoProvider finds a direct image for the link and the WebView has been
	 * loaded with an HTML wrapper around it; false leaves the URL for the caller to load.
	 */
	public boolean checkForKnownPhotoSites( WebView view , String url) {

		Uri uri = Uri.parse( url );
		String finalImage = PhotoProvider.getDirectImageUrlForPhotoLink( uri );    

		if ( finalImage == null ) {
			return false;
		} else {
			view.loadDataWithBaseURL( null , PhotoProvider.htmlImageWrapper ( url, finalImage ), "text/html", "utf-8", finalImage );
			return true;
		}
	}

	/**
	 * Moves the selection one row down unless already on the last row, makes that item
	 * currentStatus and calls the start_pre_cache hook. An item that is not a Tweet fails the cast
	 * and the method returns with nothing changed.
	 */
	public void jumpToNextTweet(){
		if(listadapter != null && listadapter.getCurrentPosition() < getListView().getCount() -1){
			try{
				currentStatus = (Tweet) listadapter.getItem(listadapter.getCurrentPosition() + 1);
			} catch (Exception e){
				return;
			}
			selectItem(listadapter.getCurrentPosition() + 1);
			getListView().setSelection(listadapter.getCurrentPosition());
			last_visibleItem_position = listadapter.getCurrentPosition() ;

			start_pre_cache();
		}
	}


	/**
	 * Mirror of jumpToNextTweet one row up, stopping at position 0.
	 */
	public void jumpToPrevTweet(){
		if(listadapter != null && listadapter.getCurrentPosition() > 0 ){
			try{
				currentStatus = (Tweet) listadapter.getItem(listadapter.getCurrentPosition() - 1);
			}catch(Exception ex){
				return;
			}
			selectItem(listadapter.getCurrentPosition() - 1);
			getListView().setSelection(listadapter.getCurrentPosition());
			last_visibleItem_position = listadapter.getCurrentPosition() ;

			start_pre_cache();
		}
	}

	/**
	 * Empty hook called after each jump to the next or previous tweet.
	 */
	protected void start_pre_cache(){

	}

	/**
	 * Back is consumed in two cases: for anonymous users it asks the tab host for the splash
	 * screen, and while the preview holder is visible it goes to showLivePreviewWindow(false).
	 * Other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK && application.isAnonymousUser()){
			Intent intent = new Intent("Twidroyd.Tabswitch");
			intent.putExtra("Action", "splashscreen");

			sendBroadcast(intent);
			return true;
		} else if(keyCode == KeyEvent.KEYCODE_BACK && isLivePreviewWindowOpen()){
			showLivePreviewWindow(false);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Only acts when show is true and a status is selected: user and account go through the static
	 * slots, the status id and the tweet itself as extras.
	 */
	public void showLivePreviewWindow(boolean show){
		
		if(show && currentStatus != null){

			Intent intent = new Intent(this,LivePreview.class);
			setIPCUsername(currentStatus.user_screenname);
			setIPCAccountId(currentStatus.account_id);
			intent.putExtra("EXTRA_STATUS_ID", currentStatus.id);
			
			intent.putExtra("EXTRA_TWEET", currentStatus);
			startActivity(intent);
		}
	}
	
	public boolean isLivePreviewWindowOpen(){
		return findViewById(R.id.preview_holder) == null? false: findViewById(R.id.preview_holder).getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Opens LinkExplorer with the current tweet and position, reusing an existing instance through
	 * the clear-top and single-top flags. The first time, it hides the hover info box and records
	 * that it was shown. Half a second later this screen is locked to portrait.
	 */
	void startLinkPreview(){

		try{

			if(tweetlists == null || tweetlists.size() == 0) return;

			Intent intent = new Intent(this , LinkExplorer.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); 

			if(currentStatus != null)
				intent.putExtra("tweet_id", currentStatus.id);
			else 
				setCurrentStatus(((Tweet)tweetlists.get(last_visibleItem_position)).id);

			intent.putExtra("last_visibleItem_position", last_visibleItem_position);
			
			if(accountSpinner != null)
				intent.putExtra("account_id", accountSpinner.getSelectedColumn());
			
			startActivity(intent);

			if(!application.getPrefs().isLinkExplorerAdsShown() && findViewById(R.id.hover_info_box) != null){
				findViewById(R.id.hover_info_box).setVisibility(View.GONE);
				application.getPrefs().setLinkExplorerAdsShown();
			}

			mHandler.postDelayed(new Runnable() {					
				@Override
				public void run() {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}, 500);

		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Wires tap and long-press on the list. The inverted-click preference swaps them: normally a
	 * tap opens the live preview and a long press the tweet dialog, inverted the other way round.
	 * List positions include header rows, so the header count is subtracted: with one header,
	 * position 3 is item 2.
	 */
	public void initLivePreview(){
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			//onItemLongClick is called first. If it returns true, onItemClick() shouldn't be called afterwards. If false is returned, onItemClick() will be called.

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,	int position, long id) {

				if(setCurrentStatus(id)){
					if(application.getPrefs().isInvertedContextClick()){

						showLivePreviewWindow(true);
						selectItem(position - getListView().getHeaderViewsCount());
						return true;
					} else {

						myShowDialog(DIALOG_TWEET);			
						return true;
					}
				}
				return false;
			}
		});

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,	int position, long id) {

				if(setCurrentStatus(id)){
					if(!application.getPrefs().isInvertedContextClick()){
						showLivePreviewWindow(true);
						selectItem(position - getListView().getHeaderViewsCount());
					} else {
						// Stored so the dialog's live-preview button can later select the same
						// item.
						selectable_item = position - getListView().getHeaderViewsCount();
						myShowDialog(DIALOG_TWEET);
					}
				}
			}
		});

	}

	/**
	 * Item index the live-preview buttons select; set by taps and by jump_to_timeline_position.
	 */
	protected int selectable_item = 0;
	/**
	 * Highlights currentStatus in the adapter, makes position the current and last visible item
	 * and marks the status as read; without a current status nothing changes.
	 */
	public void selectItem(int position){
		if(currentStatus != null){

			listadapter.setHighLightTweetId( currentStatus.id);
			listadapter.setCurrentPosition( position);
			last_visibleItem_position = position;

			currentStatus.readflag = true;
		}
	}

	/**
	 * Asks before removing the mute, then calls showTweets with false.
	 */
	public void showUnMuteDialog(final String username_or_keyword){

		Dialog dialog = new AlertDialog.Builder(this).setIcon(
				R.drawable.appicon_ut).setTitle(R.string.mute_user_dialog_unmute_title)
				.setMessage(getText(R.string.mute_user_dialog_unmute1) + " " + username_or_keyword + 
						getText(R.string.mute_user_dialog_ummute2)).setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								TwitterApiPlus.getInstance().unMuteUser(username_or_keyword);
								showTweets(false);
							}
						}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create();
		dialog.show();
	}

	/**
	 * Builds the mute dialog in code: a spinner of durations and a checkbox, shown and checked
	 * only for names starting with "@", that sends a notice tweet. The label and value arrays are
	 * parallel, so the selected index picks the duration in seconds from the values.
	 */
	public void showUserToMute(final String username){

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final Spinner timeSelectionSpinner = new Spinner(this);
		layout.addView(timeSelectionSpinner,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));


		final CheckBox shouldReplyToFollower = new CheckBox(this);
		if( username.startsWith("@")){
			shouldReplyToFollower.setChecked(true);
			shouldReplyToFollower.setVisibility(View.VISIBLE);
		} else {
			shouldReplyToFollower.setChecked(false);
			shouldReplyToFollower.setVisibility(View.GONE);
		}
		shouldReplyToFollower.setText(R.string.mute_question_send_notification);
		layout.addView(shouldReplyToFollower, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));


		String[] intervals_names = getResources().getStringArray(R.array.mute_interval_list);
		final String[] intervals = getResources().getStringArray(R.array.mute_interval_values);
		ArrayAdapter<String> adapter2;

		adapter2 = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, Arrays.asList(intervals_names) );

		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		timeSelectionSpinner.setAdapter(adapter2);

		timeSelectionSpinner.setSelection(0,false);


		Dialog dialog = new AlertDialog.Builder(this).setIcon(
				R.drawable.appicon_ut).setTitle(username.startsWith("@")?R.string.mute_user_dialog_title:R.string.mute_keyword_dialog_title)
				.setMessage(getText(R.string.mute_user_dialog_description) + " " + username + ".")
				.setView(layout)
				.setPositiveButton(R.string.alert_dialog_ok , new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						final MuteUserTaskHolder taskHolder = new MuteUserTaskHolder();
						// Seconds times 1000 gives milliseconds added to now: a value of 3600
						// mutes until one hour after OK.
						taskHolder.muted_until = System.currentTimeMillis() + 1000 * Long.parseLong(intervals[timeSelectionSpinner.getSelectedItemPosition()]);
						taskHolder.username = username;
						taskHolder.send_from_account_id = -1;
						taskHolder.send_notification = shouldReplyToFollower.isChecked();


						// One account runs the task at once; otherwise the chosen account id is
						// stored so the task sends the notice from that account.
						if(TwitterApiPlus.getInstance().getAccounts().size() == 1) {
							new MuteUserTask().execute(taskHolder);
						} else {
							// Show AccountDialog with multi accounts
							new AccountDialog(UberSocialActivity.this) {
								@Override
								public void onSelectListener(final int account_id) {
									taskHolder.send_from_account_id = account_id;
									new MuteUserTask().execute(taskHolder);
									dismiss();
								}
							}.show();
						}
					}
				})
				.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.create();
		dialog.show();

	}

	/**
	 * Besides setting the usual title, broadcasts it to the tab host, which shows the title bar;
	 * the CharSequence overload does the same.
	 */
	@Override
	public void setTitle(int resourceId){
		getWindow().setTitle(getText(resourceId));
		super.setTitle(resourceId);
		Intent intent = new Intent("Twidroyd.Tabswitch");
		intent.putExtra("TitleBarName", getText(resourceId));
		sendBroadcast(intent);

	}

	@Override
	public void setTitle( CharSequence string ) {
		getWindow().setTitle(string);
		super.setTitle( string );
		Intent intent = new Intent("Twidroyd.Tabswitch");
		intent.putExtra("TitleBarName", string);
		sendBroadcast(intent);
	}

	/**
	 * Sets the activity title without the window title and broadcasts it as the column name rather
	 * than the title-bar name.
	 */
	public void setColumnTitle( CharSequence string ) {
		super.setTitle( string );
		Intent intent = new Intent("Twidroyd.Tabswitch");
		intent.putExtra("TitleBarColumnName", string);
		sendBroadcast(intent);
	}




	/**
	 * One receiver instance per screen, so register and unregister refer to the same object;
	 * unregistering a receiver that was never registered throws IllegalArgumentException.
	 */
	private final ForegroundUpdateReceiver mForegroundUpdateReceiver = new ForegroundUpdateReceiver();

	protected void registerSNSUpdateReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("galvibex.broadcast.timeline");
		registerReceiver(mForegroundUpdateReceiver, filter);
	}

	protected void unRegisterSNSUpdateReceiver(){
		unregisterReceiver(mForegroundUpdateReceiver);
	}
	/**
	 * On a timeline broadcast, refreshes through updateTweets and asks for the tab indicators to
	 * update.
	 */
	public class ForegroundUpdateReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "::showtweets foreground update broadcast received:" + intent.getClass().toString());
			updateTweets();
			checkMessageIndicators();
		}
	}

	/**
	 * Asks the core API for the application status; when it reports one, a handler exists, the
	 * stored important message is longer than 5 characters and preferences allow it, marks the
	 * message as shown and posts DIALOG_ERROR_MESSAGE. Returns true only in that case; network and
	 * other errors give false.
	 */
	protected boolean checkApplicationStatusIsError(){

		try{

			UberCoreAPI coreAPI = new UberCoreAPI(TwitterApiPlus.getInstance().getDefaultAccount(), application.getPrefs().getPreferences(), new Keys(getApplicationContext()));
			if (coreAPI.checkApplicationStatus() && mHandler!=null && application.getPrefs().getImportantMessage().length() > 5 && application.getPrefs().canShowImportantMessageDialog()) {

				application.getPrefs().setShowImportantMessageShown();

				mHandler.post(new Runnable() { 
					@Override
					public void run() {
						myShowDialog(UberSocialActivity.DIALOG_ERROR_MESSAGE);
					}});

				return true;
			}
		} catch(UnknownHostException ex){

		} catch(Exception ex){

		}

		return false;
	}

}
