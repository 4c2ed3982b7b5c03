/*
 * Provides the shared base for the list screens of the Twitter client. It wires the dock buttons
 * and the grid menu, runs the tweet entry box with its reply, location, link and upload helpers,
 * and builds its dialogs by id in onCreateDialog. Network work such as sending, retweeting,
 * following, profile edits and favorites runs on plain threads, which report back by posting
 * runnables or PROGRESS_UPDATE messages to mHandler; onCreate creates mHandler only for a
 * logged-in user. Static fields are shared by every instance: the cached API capi, the busy flags
 * is_sending and isUpdating, and the ipc_* slots that carry values to the next screen. Error paths
 * put their text into popupMessage before showing a dialog. onPause stops the shake and GPS
 * listeners and saves the draft, while onResume rereads preferences and turns the shake detector
 * back on.
 */
package com.galvibex;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Browser;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.galvibex.activity.GalvibexAccounts;
import com.galvibex.activity.ImagePreview;
import com.galvibex.activity.PlixiPreview;
import com.galvibex.image.PhotoProvider;
import com.galvibex.misc.GeoFormatting;
import com.galvibex.misc.HttpTransport;
import com.solronex.ui.MyLinkify;
import com.galvibex.misc.ShortenLinks;
import com.galvibex.misc.TweetUpService;
import com.galvibex.misc.TwitlongerApi;
import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.misc.TwitterApiWrapper;
import com.galvibex.misc.TwitterException;
import com.galvibex.ui.AccountSpinner;
import com.galvibex.ui.ImageCache;
import com.galvibex.ui.MyEditText;
import com.galvibex.ui.MyImageButton;
import com.galvibex.ui.TweetAdapter;
import com.galvibex.video.YFrogVideo;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * List screen for the timeline. It also receives sensor events; the last_x/y/z and x/y/z fields
 * hold readings compared against SHAKE_THRESHOLD.
 * <p>
 * Base screen for the tweet lists: builds the shared dock and grid menu, holds the reply box state
 * and schedules background updates.
 * <p>
 * Base activity for the app's screens. It builds every numbered dialog, updates the followers list
 * in the background, and shows the ongoing status-bar icon.
 * <p>
 * List screen whose follow, unfollow and block actions share one static busy flag, so across
 * instances only one such request runs at a time.
 */
public class GalvibexActivity extends ListActivity implements SensorEventListener
{

	
	//Constants
	static final String ACTION_TRIGGER_FOLLOWERS_UPDATE = "++_ dofollowersupdate-++";
	
	//Dialog types
	public static final int DIALOG_URL_DMSELECTION = 82;
	/**
	 * Removed whenever a link button in the tweet dialog is tapped.
	 */
	public static final int DIALOG_URL_SELECTION = 81;
	public static final int DIALOG_USER_OPTIONS = 788;
	protected static final int DIALOG_LIST_VIEW = 87;
	protected static final int DIALOG_ASK_TO_FOLLOW = 86;
	

	/**
	 * Runs the report on a new thread for each call, so the UI thread does not wait on the
	 * analytics library. With ENABLE_FLURRY_LOGGER off the call does nothing. The page name is
	 * logged as an event, and then a page view is counted.
	 */
	protected void trackPageView(final String page)
	{
		if (GalvibexCustomization.ENABLE_FLURRY_LOGGER)
		{
			new Thread(new Runnable()
			{
				public void run() {
					FlurryAgent.onEvent(page);
					FlurryAgent.onPageView();
				}
			}).start();
		}
	}
	
	/**
	 * Logs one event named by category and action joined with a slash; for example,
	 * trackEvent("tweet", "send") logs "tweet/send".
	 */
	protected void trackEvent(final String category, final String action)
	{
		if (GalvibexCustomization.ENABLE_FLURRY_LOGGER)
		{
			new Thread(new Runnable()
			{
				public void run() {
					FlurryAgent.onEvent(category + "/" + action);
				}
			}).start();
		}
	}
	
	/**
	 * Uses the same event name as the two-argument form and attaches opt_value under the parameter
	 * key "value". setPlaceId uses this form to record the place id as text.
	 */
	protected void trackEvent(final String category, final String action, final String opt_value)
	{
		if (GalvibexCustomization.ENABLE_FLURRY_LOGGER)
		{
			new Thread(new Runnable()
			{
				public void run() {
					FlurryAgent.onEvent(category + "/" + action, HttpTransport.asMap("value", opt_value));
				}
			}).start();
		}
	}	
	
	/**
	 * Starts the analytics session for this screen, and onStop ends it, so each visible period
	 * counts as one session. Location reporting is switched off and coarse, low-power criteria are
	 * set before the session starts. Of the two timeout calls, the later one leaves the location
	 * fix timeout at 10 ms.
	 */
	@Override
	public void onStart() 
	{
		super.onStart();
		if (GalvibexCustomization.ENABLE_FLURRY_LOGGER)
		{
			FlurryAgent.setLocationFixTimeoutMillis(1);
			FlurryAgent.setReportLocation(false);
			Criteria c = new Criteria();
			c.setPowerRequirement(Criteria.POWER_LOW);
			c.setAccuracy(Criteria.ACCURACY_COARSE);
			FlurryAgent.setLocationFixTimeoutMillis(10);
			FlurryAgent.setLocationCriteria(c);
			  
			FlurryAgent.onStartSession(this, GalvibexCustomization.FLURRY_APP_KEY);
		}
	}    

	/**
	 * Closes the session that onStart opened under the same flag, so the two checks must stay in
	 * step.
	 */
	@Override
	public void onStop() 
	{
		super.onStop();
		if (GalvibexCustomization.ENABLE_FLURRY_LOGGER)
		{
			FlurryAgent.onEndSession(this);
		}
	}
	
	public static final int RESULT_BACK_KEY = 99;
	/**
	 * Message code that the mHandler built in onCreate treats as a creeping progress step.
	 * UpdateFollowers sends the same value, written there as the literal 18888.
	 */
	public static final int PROGRESS_UPDATE = 18888;

	//Request codes
	public static final int ACTIVITY_GET_PICTURE = 7;
	public static final int ACTIVITY_PICASA_RESULT = 17881;
	public static final int ACTIVITY_YOUTUBE_RESULT = 17881;
	static final int ACTIVITY_TWITTERSPHERE = 100;
	static final int ACTIVITY_ACCOUNTS = 101;
	static final int ACTIVITY_PLUGIN_GET = 84;
	static final int ACTIVITY_DIRECTMESSAGE_INBOX = 3;
	static final int ACTIVITY_SELECT_PICTURE = 8;
	static final int ACTIVITY_SET_RINGTONE = 20;
	static final int ACTIVITY_SEARCH = 9;
	static final int DIRECTMESSAGE_VIEW = 4;
	static final int SEND_MESSAGE = 6;
	//Fixed values
	static final long CHECK_FOR_UPDATE_INTERVAL = 1000*60*60*24;
	public static final String TWITTER_DEFAULT_PROFILE_IMAGE = "http://static.twitter.com/images/default_profile_normal.png";

	/**
	 * 1000*60*60*24*4 is 345,600,000 ms, which is four days. The product is computed in int and
	 * still fits under 2,147,483,647 before it widens to long.
	 */
	static final long CHECK_FOR_NAGSCREEN_INTERVAL = 1000*60*60*24*4;
	static final long CLEANUP_INTERVAL = 60;
	static final int SPLASH_SCREEN = 5;
	static final int MAX_PROGRESS = 100;
	/**
	 * 24,000 ms is 24 seconds, the same time UpdateProfileImageTask waits before cancelling
	 * itself; that code writes it as the literal 24000.
	 */
	static final int PROFILE_IMAGE_UPLOAD_OPERATION_TIMEOUT = 1000*24;
	/**
	 * 140 characters. sendTweet, markOversizedTweetRed and setUpdateText use the literal 140
	 * rather than this constant, so changing it here alone does not move the limit they apply.
	 */
	static final int TWITTER_WARN_LIMIT = 140;
	public static int MAX_LOAD_MORE=50;
	static final String GOOGLE_ANALYICS_CODE = "YOUR_GOOGLE_ANALYTICS_ID";
	static String TAG = "TwidroydActivity";
	/**
	 * 120 px is the minimum swipe travel and 200 px/s the minimum swipe speed.
	 * MyGestureDetector.onFling repeats these values as the literals 120.0F and 200.0F.
	 */
	protected static final int SWIPE_MIN_DISTANCE = 120;
	protected static final int SWIPE_THRESHOLD_VELOCITY = 200;
	protected static final int favorite_MENU_ID = 9;
	protected static final int viewlists_MENU_ID = 17;
	
	
	
	//Static state
	/**
	 * These flags are static, so they are shared by every instance of the activity and by its
	 * worker threads.
	 * Static, so one follower update at a time is shared by every instance of this activity.
	 * Set on the UI thread before a follow, unfollow or block worker starts. Cleared either on the
	 * worker or in a runnable posted to mHandler.
	 * Static, so the lock is shared by all instances of this activity and survives recreation.
	 */
	static boolean isUpdating = false; 			// locks to prevent user clicks while updating the list
	public static boolean firstRun = false;
	/**
	 * exitApplication sets this flag. onResume finishes any instance that resumes while it is
	 * true, and onCreate clears it again for a logged-in start.
	 */
	static boolean isExiting = false;
	/**
	 * handleTwitterException_is_recoverable treats a reason-1 error as a first-refresh connection
	 * error only while this flag is true. The delayed selections in jump_to_timeline_position
	 * clear it.
	 */
	protected static boolean firstRefresh = true;			// tracks whether this is the first time that the user refreshes in this activity
	/**
	 * Static send lock. sendTweet and reTweet return without sending while it is set. The send,
	 * retweet, photo upload and profile image paths clear it when they finish or fail.
	 */
	static boolean is_sending = false;
	/**
	 * onConfigurationChanged updates this from the hardware keyboard state. While it is true,
	 * showTweetBox does not open the soft keyboard.
	 */
	boolean isKeyBoardOpen = false;
	/**
	 * Cached API shared by the activity.
	 * The library used for low level communication with Twitter
	 */
	static TwitterApiPlus capi=null;
	/**
	 * onCreate sets this from getApplication() each time it runs. Because the field is static, it
	 * holds the last value written.
	 */
	public static UberSocialApplication application;
	
	//Values handed over from other activities
	//**** the following variables "hold" various intent values used for interprocess communication
	private static String ipc_search_text;
	/**
	 * The IPC slots are static, so a value written before startActivity is visible to the next
	 * screen in the same process. It stays there until it is overwritten.
	 */
	static String ipc_username = null;
	private static long ipc_tweet_id = -1;
	static int ipc_account_id = -1;
	private static long ipc_user_id = -1;
	private static boolean ipc_showTrends = false;
	private static String ipc_listuri = null;
	private static boolean ipc_is_list_override = false;
	private static boolean ipc_opentweetbox_override = false;
	private static String ipc_reply_text = null;
	

    final static int GET_LOGIN_INFORMATION = 1;  	

	
	/**
	 * Dialog ids for myShowDialog. onCreateDialog builds the matching dialog the first time an id
	 * is shown and returns null for ids it has no case for. Elsewhere, the literal myShowDialog(1)
	 * means DIALOG_ERROR, and 375 passed by sendTweet means DIALOG_ERROR_SENDING.
	 */
	public final static int DIALOG_ERROR = 1;
	final static int DIALOG_PHOTO_PROGRESS = 2;
	final static int DIALOG_PHOTROID_ERROR = 3;
	final static int DIALOG_UPDATE_PROGRESS = 4;
	static final int DIALOG_REPORT_SPAM=376;
	static final int DIALOG_ERROR_SENDING=375;
	static final int DIALOG_ERROR_DM_SENDING=377;
	final static int DIALOG_RATELIMIT = 10;
	final static int DIALOG_UPDATEAVAIL = 12;
	final static int DIALOG_URL_ENTRY = 14;
	public final static int DIALOG_TWEET = 30;
	public static final int DIALOG_DIRECTMESSAGE = 31;  	
	final static int DIALOG_GEOLOCATION_RESULT = 145;
	final static int DIALOG_ACCOUNT_LIST = 40;
	final static int DIALOG_PHOTO_LIST = 39;
	final static int DIALOG_EXIT = 38;
	final static int DIALOG_GPS_ERROR = 34;
	final static int DIALOG_SDCARD_ERROR = 35;
	final static int DIALOG_GALVIBEX_ERROR = 61;
	final static int DIALOG_LOCATION = 5;
	
    static final int DIALOG_AUTOCOMPLETE_REPLY = 372;
    static final int DIALOG_RETWEET_PROFILES=373;
    static final int DIALOG_UPLOAD_CAPTION_AND_ACCOUNT = 379;
	static final int DIALOG_RETWEET_AREYOUSURE = 380;
	static final int DIALOG_UPGRADE_TO_PRO = 371;
	
	static final int DIALOG_SHORT_WITH_TWITLONGER = 390;
    static final int DIALOG_MESSAGE_TOO_LONG_ERROR = 378; 
    static final int DIALOG_CONNECTION_TIMEDOUT = 391;

	
	
	
	/**
	 * Chooses the sending account and the column on show. The send button, the TwitLonger dialog
	 * and uploads read its selection, and the hover arrows and swipes move its column.
	 */
	AccountSpinner accountSpinner;
	TweetAdapter listadapter; // Adapter for list in the main twitter messages window.

	/**
	 * Caption and bar of the activity indicator. showSpinner shows or hides their enclosing
	 * FrameLayout, and the PROGRESS_UPDATE handler advances the bar and changes the caption.
	 */
	TextView activityText;
	ProgressBar actvitySpinner;
	String authInfo;
	/**
	 * Coordinates sent with the next tweet while postLocation is true. setGeoLocation and
	 * MyLocationListener write them, and removeGeoLocation sets them back to 0.
	 */
	double current_latitude;
	double current_longitude;
	/**
	 * Place id sent with the next tweet. setPlaceId sets it, and setGeoLocation and
	 * removeGeoLocation reset it to 0.
	 */
	long current_place_id;
	/**
	 * Indeterminate dialog owned by showLoadingDialog and hideLoadingDialog. Only one is kept,
	 * because a new one dismisses the one showing.
	 */
	private ProgressDialog dialogLoading;
	GestureDetector gestureDetector;
	MyImageButton inboxButton;
	int last_visibleItem_position;
	/**
	 * Built in onCreate only for a logged-in user, so every method that posts to it depends on
	 * that path having run. Worker threads send all view changes to the UI thread through it.
	 */
	public Handler mHandler;
	/**
	 * Set when DIALOG_PHOTO_PROGRESS is first built. uploadImage passes it to the photo provider
	 * and dismisses it when a background upload ends.
	 */
	ProgressDialog mProgressDialog;
	ImageButton photoButton;
	/**
	 * Upload provider chosen by uploadImage. Building DIALOG_PHOTROID_ERROR also assigns it, from
	 * the image provider preference.
	 */
	PhotoProvider photoapi;
	/**
	 * updateLocation reuses this field to hold the resolved place text, which it then sends as the
	 * profile location.
	 */
	String short_url;
	ImageView shortenButton;
	MyEditText textMessage;        //the edit text for the message to sent
	/**
	 * Message text that onCreateDialog puts into DIALOG_UPGRADE_TO_PRO.
	 */
	String upgradeToProMessage;
	/**
	 * URL returned by a background upload. The UI thread appends it to the entry box.
	 */
	String uploaded_photo_url;
	/**
	 * Counter of characters left. setUpdateText writes 140 minus the trimmed length of the text.
	 */
	TextView version_view;
	/**
	 * While true, sendTweet passes the current coordinates and place id along with the tweet.
	 */
	boolean postLocation = false;
	/**
	 * Decides in onCreateDialog whether DIALOG_ERROR_SENDING offers to send later. sendTweet
	 * resets it to true, and handleTwitterException_is_recoverable sets it for each error.
	 */
	public boolean recoverable_error = true;
	/**
	 * Cleared to -1 whenever list scrolling comes to rest.
	 */
	protected long jump_to_tweet_id = -1;
	/**
	 * Track id of Twitlonger post to assign tweet id to it, if and when successfully sent up to twitter
	 */
	public String twitlonger_id = null;
	/**
	 * -65536 is 0xFFFF0000, opaque red in ARGB.
	 */
	// red text colour for characters beyond the tweet limit
	final ForegroundColorSpan appWidgfetforegroundColor = new ForegroundColorSpan(Color.RED);
	/**
	 * 1 is Typeface.BOLD.
	 */
	// bold style (Typeface.BOLD) for characters beyond the tweet limit
	final StyleSpan appWidgetBoldStyle = new StyleSpan(Typeface.BOLD);
	/**
	 * Backing list handed to TweetAdapter. saveTimelineposition and jump_to_timeline_position read
	 * Tweet objects from it by index.
	 */
	List tweetlists = new ArrayList();
	/**
	 * Text for the next error dialog. Workers set it before posting myShowDialog, and
	 * onPrepareDialog copies it into DIALOG_ERROR each time that dialog is shown.
	 */
	protected String popupMessage = "Connection failed.";
	/**
	 * Title of the photo progress dialog. myShowDialog(id, title) and uploadImage set it before
	 * the dialog is shown.
	 */
	String customDialogTitle = "Twidroyd";
	/**
	 * Current GPS listener. startGPSListener removes the old listener before putting a new one
	 * here.
	 */
	MyLocationListener myLocationListener = null;
	/**
	 * Set when showProfile(username) opens a profile.
	 */
	boolean is_showuser_override = false;
	/**
	 * While true, showOnScreenControls leaves the hover arrows as they are.
	 */
	public boolean dismiss_onscreen_controls = false;
	boolean isDM = true;
	/**
	 * Position that the delayed selections in jump_to_timeline_position apply. It is a field so
	 * the posted runnables read the final value.
	 */
	int selectable_item = 0;
	
	/**
	 * Chooses between the logged-in screen and the splash screen. It reads preferences, turns
	 * premium on and asks for sponsorship when the preferences say so, caches the API, and looks
	 * for stored credentials, falling back once to a backup file. Only a user with credentials, or
	 * an intent whose action is "login", gets a theme and a handler. Anyone else is sent to
	 * GalvibexSplash, and this activity finishes with mHandler left null.
	 */
	@Override
	public void onCreate(Bundle icicle) 
	{
	    super.onCreate(icicle);
	    application = (UberSocialApplication) getApplication();
	    
	    //Initialize the other prefs.
	    prefs = new GalvibexPreferences(this);
	    
	    
	    //Handle the premium mode
	    if (!GalvibexCustomization.PREMIUM_ENABLE && prefs.isEnablePremium())
	    {
	    	// This is the only place premium is switched on, from the preference; nothing in this
	    	// class sets it back to false.
	    	GalvibexCustomization.PREMIUM_ENABLE=true;
	    }
	    
	    if (prefs.isSponsoredVersion())
	    {
	    	GalvibexCustomization.getSponsorShip();
	    }
	    
		// Fills the static capi before anything else uses it, building or replacing it through
		// getCachedApi.
		capi = getCachedApi();

	    // MAX_TWEETS is static, so the preference is copied only while the value is below 50. Once
	    // it is 50 or more, later onCreate calls keep it.
	    if (TwitterApiPlus.MAX_TWEETS < 50)
	    {
	    	//Get the local settings from the preferences
	    	TwitterApiPlus.MAX_TWEETS = prefs.getMaxTweets();
	    }
	    
	    
		
	    TwitterAccount account = new TwitterAccount(TwitterApiPlus.getDB(getBaseContext()));
    	//If no account exists from your the DB then check the backup file.
    	if (!account.has_credentials())
    	{
    		Log.i(TAG, "Check for backup file");
    		// When the database has no credentials, a backup file may restore them. The account is
    		// then read again so the check below sees the restored state.
    		TwitterAccount.checkBackupFile(TwitterApiPlus.getDB(getBaseContext()));
    		account = new TwitterAccount(TwitterApiPlus.getDB(getBaseContext()));
    	}

    	
    	// An intent whose action is "login" lets the screen open without stored credentials.
    	if (account.has_credentials() || (getIntent().getAction() != null && getIntent().getAction().equals("login")))
    	{
    		    // The theme has to be set before any content view is inflated. Only premium users
    		    // get their chosen theme; everyone else gets Theme_MayaBlue.
    		    if (GalvibexCustomization.PREMIUM_ENABLE)
    		    {
    		    	setTheme(prefs.getTheme());
    		    }else
    		    {
    		    	setTheme(R.style.Theme_MayaBlue);
    		    }
    		
    		    popupMessage = getText(R.string.alert_connection_failed_sentence).toString();

    	        // Clears the static send and exit flags that an earlier instance in the same
    	        // process may have left set.
    	        is_sending = false;
    		    isExiting = false;
    		
			    //the handler object.
	            mHandler = new Handler()
		    	{
					@Override
		        	public void handleMessage(Message message)
		        	{
						// The what field picks the action. PROGRESS_UPDATE runs the creeping
						// activity bar, and every other value is taken as a percentage for the
						// upload progress dialog.
						switch(message.what)
	            		{ 
	            		     
							// The bar advances only when the message carries a higher value than
							// the bar shows. An equal or lower value only updates the caption and
							// ends the chain.
							case PROGRESS_UPDATE:
								if ( actvitySpinner.getProgress()<message.arg1)
								{
									actvitySpinner.setProgress(message.arg1);
									actvitySpinner.invalidate();
									if (message.obj != null && activityText != null)
									{
										activityText.setText((String)message.obj);
										activityText.invalidate();
									}
									// Sends the same caption again one step higher after 180 ms,
									// so the bar creeps forward on its own. For example, it shows
									// 4, then 5 at 180 ms and 6 at 360 ms, until isUpdating is
									// cleared or a larger value has already been shown.
									Message msg = new Message();
									msg.what = PROGRESS_UPDATE;
									msg.arg1 = message.arg1 + 1;
									msg.obj = message.obj;
									if  (isUpdating)
									    mHandler.sendMessageDelayed(msg, 180);
								} 
								else
								{
									if (message.obj != null && activityText != null)
									{
										activityText.setText((String)message.obj);
										activityText.invalidate();
									}
								}
								break;
							// Any other what value becomes the progress of mProgressDialog, if
							// that dialog exists.
							default: 
								if (mProgressDialog!=null)
								{
									mProgressDialog.setProgress(message.what);
								}
								break;
	            		}
					
				}
		    };
    	}else
        {
	    	//We figured out that you haven't logged in yet, so lets launch the splash screen.
			Intent intent = new Intent(this, GalvibexSplash.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// CLEAR_TOP removes the screens above an existing splash screen in the task. finish()
			// takes this screen off the stack so Back does not return to it.
			startActivity(intent);
			finish();
        }
        
      

    }    
	
	

    /**
     * Returns the activity itself as a Context, for helpers that take one.
     */
    public Context getContext() {
    	return this;
    }

    /**
     * Does nothing until assignHoverButtonLayouts has created the adapter.
     */
    public void setLoadMore(boolean loadmore)
    {
    	if (listadapter != null)
    	{
    		listadapter.setLoadMore(loadmore);
    	}
    }
    
   
    
    /**
     * Sets the bar at once through a posted runnable, then queues a PROGRESS_UPDATE with the same
     * value. The runnable runs first, so if the bar accepts the value, the message finds it
     * already reached and only changes the caption. Nothing happens if the activity bar is
     * missing, and mHandler must exist.
     */
    public void setProgressAndMessage(final int progess, final CharSequence message)
    {
    	if (actvitySpinner != null)
		{
    		mHandler.post(new Runnable()
    		{
    			public void run()
    			{
    				actvitySpinner.setProgress(progess);
    			}
    		});
			Message msg = new Message();
			msg = new Message();
			msg.what = PROGRESS_UPDATE;
			msg.arg1 = progess;
			msg.obj = message;
			mHandler.sendMessage(msg);
    		
    		
		}
    }
    
    
    /**
     * Acts on "@" only when autocomplete is on: it opens the entry box and then the name picker.
     * It returns true so the caller can consume the key.
     */
    public boolean handleATKeywithAutocompleteDialog(int keyCode, KeyEvent event)
    {
    	  boolean isHandled = false;
          if ((keyCode == KeyEvent.KEYCODE_AT && prefs.isEnableAutocomplete())) 
          { 
          		showTweetBox(true);
		          myShowDialog(DIALOG_AUTOCOMPLETE_REPLY);
		          isHandled = true;
		  }
          return isHandled;
    }
    
    
    /**
     * Hides the hover arrows. setupDismissOnScreenControlRunnable must create it before
     * scheduleDismissOnScreenControls posts it.
     */
    protected Runnable mDismissOnScreenControlsRunnable;
	protected View mNextImageView, mPrevImageView;
	protected TextView mAccountNameView;
	/**
	 * Alpha animations for the hover controls. The Hide ones fade from fully opaque to clear and
	 * the Show ones do the reverse. updateNextPrevControls and the dismiss runnable set a 500 ms
	 * duration before each use.
	 */
	protected Animation mHideNextImageViewAnimation = new AlphaAnimation(1, 0);
	protected Animation mHidePrevImageViewAnimation = new AlphaAnimation(1, 0);
	protected Animation mShowNextImageViewAnimation = new AlphaAnimation(0, 1);
	protected Animation mShowPrevImageViewAnimation = new AlphaAnimation(0, 1);
	protected Animation mShowAccountNameViewAnimation = new AlphaAnimation(0, 1);
	protected Animation mHideAccountNameViewAnimation = new AlphaAnimation(1, 0);
	
	protected int mCurrentPosition = 0;
    /**
     * Id of the tweet being answered. sendTweet sends a reply only while it is above 0, and a
     * completed send or retweet resets it to -1.
     */
    protected long TweetReplyToId = -1;
	/**
	 * Stays true until scrolling first comes to rest. While it is true, jump_to_timeline_position
	 * may still move the list.
	 */
	protected boolean no_user_scroll_interaction = true;
   
    /**
     * Binds the next and previous arrows, the column name and the swipe detector to the given
     * account spinner. It then builds the TweetAdapter over tweetlists and sets it as the list
     * adapter. onCreate must have created prefs and mHandler first, because both go into the
     * adapter.
     */
    protected void assignHoverButtonLayouts(final AccountSpinner accountSpinner)
	{
		// Initialize the hover buttons
		mNextImageView = findViewById(R.id.next_image);

		mPrevImageView = findViewById(R.id.prev_image);

		mAccountNameView = (TextView) findViewById(R.id.columntext);
		
		// The spinner shows the column name in this text view.
		accountSpinner.setTextView(mAccountNameView, this);
			
		//Show the merged view by default if the preference says so
		accountSpinner.setMergedViewByDefault(prefs.isShowMergedView());
		
		mNextImageView.setOnClickListener(new View.OnClickListener() { // Show the next column
					public void onClick(View v) {
						accountSpinner.nextColumn();
						// Each column change starts at the top before showTweets redraws the list.
						getListView().setSelection(0);
						showTweets(true);
					}
				});

		mPrevImageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						accountSpinner.prevColumn();
						getListView().setSelection(0);
						showTweets(true);
					}
				});
		
		// Swipes are watched only when the preference allows them; otherwise the list keeps its
		// default touch handling.
		if (!prefs.disableSwipeGesture())
		{
			// Gesture detection
			gestureDetector = new GestureDetector(new MyGestureDetector());
			// Returning the detector's result lets a recognised fling consume the touch and leaves
			// other touches to the list.
			getListView().setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return gestureDetector.onTouchEvent(event);
				}
			});
		}
		

		//Here is the magic which shows the tweets
		listadapter = new TweetAdapter(getListView(), tweetlists, mHandler, prefs.getFontSize(), prefs.isEnableRealNames(), this, prefs.isAvatarsEnabled(), prefs.isInvertBackground());
		
		// Load-more is on unless the merged view is shown for several accounts. For example, a
		// single account gives true, and so does the merged view being off.
		setLoadMore((!prefs.isShowMergedView()) || !accountSpinner.isMultiAccount());
		
        setListAdapter(listadapter);
        
		
        benchmark("assignHoverButtons");
	}
    
    
    /**
     * Sends an app-wide broadcast with the action "galvibex.broadcast" and no extras.
     */
    public void notifyGalvibexUpdates()
    {
    	Intent intent = new Intent("galvibex.broadcast");
    	sendBroadcast(intent);
    }
    
    
    // Opens the startup list instead of the timeline when that is configured
    public boolean checkStartwithListOnDefault()
    {
    	// The list override skips the startup list once: while it is set this condition fails, and
    	// the override is cleared below.
    	if (prefs.isListOnStartup() && !isIPCListOverride())
    	{
    		String listuri = prefs.getStartupList();
    		if (listuri == null)
    		{
    			// Without a stored startup list, each subscribed list overwrites listuri, so the
    			// last one in database order is opened.
    			for (TwitterApiWrapper.TwitterList list : getCachedApi().DBgetSubscribedTwitterLists())
    			{
    				listuri = list.getUri();
    			}
    		}
    		if (listuri != null)
    		{
    			setIpc_listuri(listuri);
    			Intent intent = new Intent(this, ListTimeline.class);
    			intent.setData(Uri.parse("http://com.galvibex.list" + listuri + "?time=" + System.currentTimeMillis()));
    			startActivity(intent);
    			return true;
    		}
    	}
    	setIPCListOverride(false);
    	return false;
    }
    
	
	/**
	 * Connects the entry box buttons: the plugin chooser, link shortening, sending with the
	 * selected account, and the location indicator, which removes the attached location when
	 * tapped.
	 */
	protected void assignActionLayouts()
	{
		benchmark("begin::assignActionLayouts");
	
	        photoButton = (ImageButton) findViewById(R.id.photo);
	        photoButton.setOnClickListener(new View.OnClickListener()
	        {
				public void onClick(View v)
				{
					startpluginchooser();
				}
	        	
	        });
        
			shortenButton = (ImageButton) findViewById(R.id.shorten);
			shortenButton.setOnClickListener(new View.OnClickListener()
	        {

				public void onClick(View v)
				{
					shortenLinks();
				}
	        	
	        });
	        
	        
	        
	        ImageButton button4 = (ImageButton) findViewById(R.id.update);
	        button4.setOnClickListener(new View.OnClickListener()
	        {
				public void onClick(View v)
				{
					
					// The account chosen in the spinner at the moment of the tap sends the tweet.
					sendTweet(accountSpinner.getSelectedAccount());
					
				}
	        	
	        });
	        
	        
	        
	        // Not every layout has the location indicator, so it is checked for null.
	        ImageButton geoLocationIndicator = (ImageButton) findViewById(R.id.geolocation);
	        if (geoLocationIndicator != null)
	        {
		        geoLocationIndicator.setOnClickListener(new View.OnClickListener()
		        {
					public void onClick(View v)
					{
						removeGeoLocation();
					}
		        });
	        }
	        
	        
	        
		
	}
	

	
	/**
	 * Speed limit for a shake, in the scaled units that onSensorChanged computes. Both handlers
	 * compare against the literal 2200.
	 */
	private final static int SHAKE_THRESHOLD = 2200;
	/**
	 * -1 makes the first reading's time gap very large, so the first computed speed is near zero
	 * and cannot count as a shake.
	 */
	private long lastUpdate = -1;
	/**
	 * Previous accelerometer reading. A shake is judged by the change in the sum of the three
	 * axes.
	 */
	private float last_x, last_y, last_z;
	/**
	 * Lets a screen keep the shake detector off whatever the preferences say.
	 */
	protected boolean disableShake = false;
	

	
	/**
	 * Set by the refresh button just before updateTweets runs.
	 */
	boolean forceRefresh = false;
	

	static final int DIALOG_SUGGEST_FEATURE = 877512;
	
	long benchMark = 0;
	// Timing hook, does nothing
	public void benchmark(String title)
	{
	}
	private static final String SAVED_DIALOGS_TAG = "android:savedDialogs";

	
    /**
     * Shows the mention and direct message dots from the counts stored in preferences, and hides a
     * dot when its count is 0. Layouts that lack either view are left alone.
     */
    public void checkMessageIndicators()
    {
    	View dm = findViewById(R.id.indicator_dm);
    	View replies = findViewById(R.id.indicator_replies);
    	if (dm != null && replies != null)
		{
	    	if (GalvibexPreferences.getMentionsCount(this) > 0)
	    		replies.setVisibility(View.VISIBLE);
	    	else
	    		replies.setVisibility(View.GONE);
	
	    	if (GalvibexPreferences.getDirectCount(this) > 0)
	    		dm.setVisibility(View.VISIBLE);
	    	else
	    		dm.setVisibility(View.GONE);
		}
    }
    
    
	//////// Misc. stuff
	
	ArrayList<CharSequence> tweetlinkarr = new ArrayList<CharSequence>();
	

	
	/**
	 * The intent response
	 */
	public String activity_result_upload_image_path;
	

	TwitterApiWrapper.User current_user = null;
	/**
	 * Set to true after a successful follow and to false after a successful unfollow.
	 */
	boolean isFollowing = false;
	boolean isBlocked = false;
	boolean isMe = false;
	
	/**
	 * Direct message chosen by setCurrentMessage.
	 */
	public TwitterApiWrapper.DirectMessage currentMessage;
	/** Holds the latest tweet where the user wants to access details for **/
	public TwitterApiWrapper.Tweet currentStatus;
	/**
	 * The name TweetUserDialog takes when it is built with the one-argument constructor.
	 */
	public String current_username;
	
	/**
	 * Latest accelerometer axis values, stored as fields by both forms of onSensorChanged.
	 */
	private float x;

	private float y;

	private float z;

	// ============================================================       
	// Shake / Shake to Refresh Stuff
	private SensorManager sensorMgr;

	/**
	 * Preferences shared by the whole class. loadprefs and getCachedApi create them when they are
	 * missing.
	 */
	public GalvibexPreferences prefs;    	// application preferences 

    /**
     * Builds the dock: themed backgrounds, the grid menu, the tab buttons, refresh and a scroll
     * listener. The tab matching active_icon stays highlighted (1 timeline, 2 mentions, 3 inbox, 4
     * search), and any other value highlights none.
     */
    protected void assignDockLayouts(int active_icon) {
        final GridView gridMenu = (GridView) findViewById(R.id.gridmenu);

        final RelativeLayout gridMenu_holder = (RelativeLayout) findViewById(R.id.gridmenu_holder);

        // The bounce animation is loaded only when SDK_COMPAT_VERSION is above 4; otherwise the
        // grid opens without animation.
        final Animation gridAnimation = (GalvibexCustomization.SDK_COMPAT_VERSION > 4 ? AnimationUtils.loadAnimation(this, R.anim.boing) : null);

        final View title_layout = findViewById(R.id.screen);

        // The theme supplies the dock background and divider drawables; nothing is applied when
        // the screen view or prefs is missing.
        if ((title_layout != null) && (prefs != null)) {

            // index 0: dock background, index 1: divider
            TypedArray a = obtainStyledAttributes(null, R.styleable.DockHolder);

            title_layout.setBackgroundDrawable(a.getDrawable(0));
            findViewById(R.id.title_divider_view).setBackgroundDrawable(a.getDrawable(1));
            findViewById(R.id.title_divider_1).setBackgroundDrawable(a.getDrawable(1));
            findViewById(R.id.title_divider_2).setBackgroundDrawable(a.getDrawable(1));

            // A TypedArray must be recycled once its values have been read.
            a.recycle();
        }

        if (gridMenu != null) {
            // The positions in the click switch below must match the order of the AppsAdapter
            // arrays, from 0 for profile to 11 for exit.
            gridMenu.setAdapter(new AppsAdapter(this));
            gridMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Every item hides the grid before it acts.
                    gridMenu_holder.setVisibility(View.GONE);

                    Intent i = null;
                    switch (position) {
                        case 0: //profile

                            if (accountSpinner != null)
                                showProfile(accountSpinner.getSelectedAccount().getUsername());
                            break;
                        case 1: //accounts
                            showAccounts();
                            break;
                        case 2: //outbox
                            // The outbox and list management open only in premium mode; otherwise
                            // the upgrade dialog explains the limit.
                            if (GalvibexCustomization.PREMIUM_ENABLE) {
                                i = new Intent(GalvibexActivity.this, OutboxListing.class);
                                startActivity(i);
                            } else {
                                showUpgradeToProDialog(R.string.dialog_limit_outbox);
                            }
                            break;

                        case 3:

                            myShowDialog(DIALOG_LIST_VIEW);
                            break;

                        case 4: //manage lists

                            if (GalvibexCustomization.PREMIUM_ENABLE) {
                                i = new Intent(GalvibexActivity.this, ListManager.class);
                                startActivity(i);
                            } else {
                                showUpgradeToProDialog(R.string.dialog_limit_managelists);
                            }

                            break;
                        case 5: //favorites

                            startFavorites();
                            break;
                        case 6: //follower requests

                            i = new Intent(GalvibexActivity.this, FollowerRequests.class);
                            startActivity(i);
                            break;
                        case 7: //twittersphere

                            i = new Intent(GalvibexActivity.this, TwitterSphere.class);
                            startActivity(i);
                            break;
                        case 8:
                            myShowDialog(DIALOG_SUGGEST_FEATURE);
                            break;

                        case 9: //twitter search
                            // Sets the static flag that asks the search screen to show trends,
                            // then opens search.
                            setIpc_showTrends(true);
                            startSearch();
                            break;
                        case 10: //settings
                            startSettingsDialog();
                            break;
                        case 11: //quit
                            // Exits through exitApplication, which logs out and finishes this
                            // screen. Other instances finish when they resume, because isExiting
                            // is set.
                            exitApplication(false);
                            break;
                        default:
                    }

                }
            });
        }


        // A cache colour hint of 0, which is transparent, keeps the list from drawing its default
        // hint colour over the black background while scrolling.
        if (prefs.isInvertBackground()) {
            getListView().setCacheColorHint(0);
            getListView().setBackgroundColor(Color.BLACK);
            if (getListView().getEmptyView() != null)
                getListView().getEmptyView().setBackgroundColor(Color.BLACK);
        }

        getListView().setSmoothScrollbarEnabled(false);

        //***************************************************************************


        final MyImageButton button7 = (MyImageButton) findViewById(R.id.tweet);
        button7.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Opens GalvibexClient only when checkStartwithListOnDefault returns false.
                if (!checkStartwithListOnDefault()) {
                    Intent i = new Intent(GalvibexActivity.this, GalvibexClient.class);
                    startActivity(i);
                }
            }
        });
        // The tab for the current screen stays highlighted.
        if (active_icon == 1)
            button7.setAlwaysActive();
        //********************************************************************************************
        final MyImageButton button5 = (MyImageButton) findViewById(R.id.replies);
        button5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent i = new Intent(GalvibexActivity.this, GalvibexMentions.class);
                startActivity(i);
            }
        });
        if (active_icon == 2)
            button5.setAlwaysActive();
        //********************************************************************************************
        //setup tweet button
        final MyImageButton tweet_button = (MyImageButton) findViewById(R.id.tweetbutton);
        tweet_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Shows the entry box when it is hidden and hides it when it is shown.
                toggleTweetbox();
            }
        });
        //********************************************************************************************
        inboxButton = (MyImageButton) findViewById(R.id.inbox);
        inboxButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The spinner is turned on before the inbox screen starts.
                showSpinner(true);
                // The message threads run inside their group, which also hosts a conversation.
                Intent i = new Intent(GalvibexActivity.this, DirectMessageGroup.class);
                startActivity(i);
            }
        });
        if (active_icon == 3)
            inboxButton.setAlwaysActive();
        //********************************************************************************************
        final MyImageButton refresh_button = (MyImageButton) findViewById(R.id.reload);
        final MyImageButton grid_menu_button = (MyImageButton) findViewById(R.id.grid_menu_button);
        //********************************************************************************************
        final MyImageButton button6 = (MyImageButton) findViewById(R.id.search);
        button6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(GalvibexActivity.this, TwitterSearch.class);
                startActivity(i);
            }
        });
        // Active icon 4 marks the search tab.
        if (active_icon == 4) button6.setAlwaysActive();


        // Toggles the grid. Opening it also closes the entry box and plays the bounce animation if
        // it was loaded.
        grid_menu_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (gridMenu != null) {
                    if (gridMenu_holder.getVisibility() == View.VISIBLE) {
                        gridMenu_holder.setVisibility(View.GONE);
                    } else {
                        gridMenu_holder.setVisibility(View.VISIBLE);
                        gridMenu_holder.requestFocus();
                        showTweetBox(false);
                        if (gridAnimation != null) gridMenu_holder.startAnimation(gridAnimation);
                    }

                }
            }
        });
        refresh_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sets forceRefresh before calling updateTweets, which does nothing in this class.
                // A TwitterException opens DIALOG_ERROR.
                forceRefresh = true;
                try {
                    updateTweets();
                } catch (TwitterException e) {
                    myShowDialog(DIALOG_ERROR);
                }
            }
        });
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Remembers the top visible row for saveTimelineposition.
                last_visibleItem_position = firstVisibleItem;
            }

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When scrolling stops, the jump target is cleared, load-more comes back on, and
                // the user counts as having scrolled. From then on jump_to_timeline_position no
                // longer moves the list.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    jump_to_tweet_id = -1;
                    if (listadapter != null) {
                        if (!(listadapter.isLoadMore())) {
                            listadapter.setLoadMore(true);
                        }
                    }
                    no_user_scroll_interaction = false;
                }
            }
        });

    }

    /**
     * Puts back the draft that onPause stored in the database, then clears the stored copy so it
     * is restored only once. Any failure is only logged.
     */
    public void restoreState() {
        try {
            if ((textMessage != null) && (prefs.getEditText(TwitterApiPlus.getDB(this)) != null))
                textMessage.setText(prefs.getEditText(TwitterApiPlus.getDB(this)));

            // Clearing the stored copy means a later call finds nothing to restore.
            prefs.setEditText(TwitterApiPlus.getDB(this), null);
        } catch (Exception e) {
            Log.i(TAG, "TwidroydActivity.restoreState exception: " + e.toString());
        }
    }

    /**
     * Shows or hides the activity indicator by changing the visibility of its parent FrameLayout;
     * showing it also clears the caption. Any exception, for example when the views are missing,
     * is swallowed.
     */
    public void showSpinner(boolean busy) {
        try {
            if (busy) {

                activityText.setText("");
                setProgressBarVisibility(true);
                ((FrameLayout) actvitySpinner.getParent()).setVisibility(View.VISIBLE);
            } else {
                setProgressBarVisibility(false);
                ((FrameLayout) actvitySpinner.getParent()).setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stores the text for the next error dialog and logs it. It only sets a field, so worker
     * threads call it directly.
     */
    public void setPopUpMessage(String msg) {
        Log.i(TAG, "PopUp Message " + msg);
        popupMessage = msg;
    }

    /**
     * True while the startup list should be skipped once; checkStartwithListOnDefault clears it.
     */
    public static boolean isIPCListOverride() {
        return ipc_is_list_override;
    }

    public static boolean isIPCTweetBoxOverride() {
        return ipc_opentweetbox_override;
    }

    public static void setIPCTweetBoxOverride(boolean val) {
        ipc_opentweetbox_override = val;
    }

    public static void setIPCListOverride(boolean val) {
        ipc_is_list_override = val;
    }

    public static String getIpc_listuri() {
        return ipc_listuri;
    }

    public static void setIpc_listuri(String ipc_listuri) {
        GalvibexActivity.ipc_listuri = ipc_listuri;
    }

    public static long getIpc_tweet_id() {
        return ipc_tweet_id;
    }

    public static void setIpc_tweet_id(long ipc_tweet_id) {
        GalvibexActivity.ipc_tweet_id = ipc_tweet_id;
    }

    public static String getIPCReplyText() {
        return ipc_reply_text;
    }

    public static void setIPCReplyText(String ipc_reply_text) {
        GalvibexActivity.ipc_reply_text = ipc_reply_text;
    }

    public static void setIPCUsername(String theusername) {
        ipc_username = theusername;
    }

    public String getIPCUsername() {
        return ipc_username;
    }

    public static void setIPCAccountId(int account_id) {
        ipc_account_id = account_id;
    }

    public int getIPCAccountId() {
        return ipc_account_id;
    }

    public void showProfile(String username, int account_id) {
        Intent i = new Intent(this, GalvibexProfile.class);
        setIPCUsername(username);
        Log.i(TAG, "u1: " + username);
        setIPCAccountId(account_id);
        Uri userprofile = Uri.parse("http://twitter.com/" + username);
        i.setData(userprofile);
        startActivity(i);

    }

    /**
     * Replaces the draft with status plus one trailing space, moves the cursor to the end and
     * updates the counter. Failures after the text is set are ignored.
     */
    public void setUpdateText(String status) {
        textMessage.setText(status + " ");
        textMessage.requestFocus();
        try {
            textMessage.setSelection(textMessage.getText().length(), textMessage.getText().length());
            if (version_view != null) {
                // The counter shows 140 minus the trimmed length: setUpdateText("@bob") stores
                // "@bob " and shows 136.
                version_view.setText(new Integer(140 - textMessage.getText().toString().trim().length()).toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Logs and stores the id; sendTweet reads it back through getTweetReplyToId.
     */
    public void setTweetReplyToId(long i) {
        Log.i(TAG, "Reply To Message XID " + new Long(i));
        TweetReplyToId = i;
    }

    /**
     * Returns the shared API. It builds a new one when there is none or when the API's database is
     * closed, and gives an existing one the current max-tweets preference first. It also creates
     * prefs when they are missing, so it works before onCreate has set them.
     */
    public TwitterApiPlus getCachedApi() {

        if (prefs == null) {
            prefs = new GalvibexPreferences(this);
        }
        if (capi != null) {
            capi.setMaxTweets(prefs.getMaxTweets());
            // A closed database means a new API object replaces the cached one.
            if (TwitterApiPlus.getDB(getBaseContext()).isOpen())
                return capi;
            else {
                setTwitterApi();
                return capi;
            }
        } else {
            setTwitterApi();
            return capi;
        }
    }

    /**
     * Replaces the static capi for every instance. The new API is bound to the application
     * context.
     */
    public void setTwitterApi() {
        capi = new TwitterApiPlus(getApplicationContext(), prefs.getMaxTweets());
    }

    public void setRecipient(String username) {

    }

    public void setReply(String username) {
        setUpdateText("@" + username);
        if (prefs.isEnableGPS()) {
            try {
                LocationManager mlocManager = (LocationManager) getBaseContext().getSystemService(Context.LOCATION_SERVICE);
                Criteria crit = new Criteria();
                // Uses the best enabled provider for default criteria. With no provider or no last
                // location, the exception is caught and no location is attached.
                String best_provider = mlocManager.getBestProvider(crit, true);
                Location currentLocation = mlocManager.getLastKnownLocation(best_provider);
                setGeoLocation(currentLocation.getLatitude(), currentLocation.getLongitude());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        trackEvent("tweet", "reply");
        showTweetBox(true);
    }

    public void setReply() {
        setTweetReplyToId(currentStatus.id);
        accountSpinner.setAccountByUserId(currentStatus.in_reply_to_user_id);
        setUpdateText("@" + currentStatus.user_screenname);

        if (prefs.isEnableGPS()) {
            try {
                LocationManager mlocManager = (LocationManager) getBaseContext().getSystemService(Context.LOCATION_SERVICE);
                Criteria crit = new Criteria();
                String best_provider = mlocManager.getBestProvider(crit, true);
                Location currentLocation = mlocManager.getLastKnownLocation(best_provider);
                setGeoLocation(currentLocation.getLatitude(), currentLocation.getLongitude());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        trackEvent("tweet", "reply");
        showTweetBox(true);

    }

    public void setReplyAll() {
        setTweetReplyToId(currentStatus.id);
        accountSpinner.setAccountByUserId(currentStatus.in_reply_to_user_id);

        String tweettext = "@" + currentStatus.user_screenname + " ";

        tweetlinkarr = new ArrayList<CharSequence>();
        Pattern p1 = TwitterApiPlus.USER_MATCHER;
        Matcher m = p1.matcher(currentStatus.getText());
        while (m.find() && (m.group().trim().length() > 1)) {  // find next match
            String new_username = m.group();

            boolean is_my_username = false;
            // Checks every stored account, so mentions of any of our own accounts are left out.
            for (TwitterAccount acc : getCachedApi().getAccounts()) {
                if (new_username.equals("@" + acc.getUsername())) {
                    is_my_username = true;
                }
            }

            if (!is_my_username)
                tweettext = tweettext + " " + new_username;

        }

        setUpdateText(tweettext);

        showTweetBox(true);
        trackEvent("tweet", "reply_all");


    }

    /**
     * Appends to the draft through setUpdateText, which adds a trailing space, then opens the
     * entry box.
     */
    public void addTweetText(String status) {
        setUpdateText(textMessage.getText() + status);
        showTweetBox(true);
    }

    /**
     * The search key opens the search screen, and the key still goes on to super afterwards.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            startSearch();
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Schedules BackgroundService with a repeating wake-up alarm every getUpdateInterval()
     * minutes, the first one a full interval from now. It does nothing when background updates are
     * off and the outbox is empty. With messages waiting in the outbox, it schedules even when
     * updates are off.
     */
    public void startBackgroundService() {

        if (!GalvibexCustomization.ENABLE_BACKGROUND_UPDATES && (getCachedApi().outboxCount() == 0))
            return;
        Intent intent = new Intent(this, BackgroundService.class);
        PendingIntent mAlarmSender = PendingIntent.getService(this, 0, intent, 0);
        // Cancels the old alarm first. This also clears all of the app's notifications, which is
        // why the status icon is shown again at the end.
        stopBackgroundService();
        // The interval in minutes times 60,000 gives milliseconds; for example, 15 minutes puts
        // the first run 900,000 ms from now.
        long firstTime = System.currentTimeMillis() + (prefs.getUpdateInterval() * 1000 * 60);

        // An alarm needs credentials and an interval below 10000, or messages waiting in the
        // outbox.
        if ((getCachedApi().getTwitterApi().getAcount().has_credentials() && prefs.getUpdateInterval() < 10000) || (getCachedApi().outboxCount() > 0)) {
            if (mAlarmSender == null) {
                Log.i(TAG, "::startBackgroundService alarmSender is NULL");
            }
            Log.i(TAG, "::startBackgroundService interval: " + prefs.getUpdateInterval());
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // These four intervals (15, 30 and 60 minutes and one day) match AlarmManager's
            // predefined intervals, which setInexactRepeating can batch. Other values use an exact
            // repeating alarm.
            if ((prefs.getUpdateInterval() == 15) || (prefs.getUpdateInterval() == 30) || (prefs.getUpdateInterval() == 60) || (prefs.getUpdateInterval() == 24 * 60)) {
                Log.i(TAG, "using inexact repeating to save power");
                am.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstTime, prefs.getUpdateInterval() * 1000 * 60, mAlarmSender);
            } else
                am.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, prefs.getUpdateInterval() * 1000 * 60, mAlarmSender);

            // Posts the ongoing status icon again after stopBackgroundService cleared it.
            showNotificationIcon();
        }

    }

    /**
     * Cancels the BackgroundService alarm by building an equal PendingIntent, then cancels every
     * notification the app has posted.
     */
    public void stopBackgroundService() {
        Intent intent = new Intent(this, BackgroundService.class);
        PendingIntent mAlarmSender = PendingIntent.getService(this, 0, intent, 0);
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNM = (NotificationManager) getSystemService(ns);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        am.cancel(mAlarmSender);
        mNM.cancel(R.string.info_new_directs);
        mNM.cancel(R.string.info_new_mentions);
        mNM.cancel(R.string.info_new_tweets);
        mNM.cancelAll();
    }

    /**
     * Clears the three new-item notifications, and all others as well when full notification is
     * on. It then posts the ongoing icon again, because that icon shares the id
     * R.string.info_new_tweets.
     */
    public void cancelNotifications() {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNM = (NotificationManager) getSystemService(ns);
        mNM.cancel(R.string.info_new_directs);
        mNM.cancel(R.string.info_new_mentions);
        mNM.cancel(R.string.info_new_tweets);

        if (prefs.isEnableFullNotification())
            mNM.cancelAll();
        showNotificationIcon();
    }

  @Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
	}
  
	@Override
	protected void onRestoreInstanceState(Bundle outState)
	{
		super.onRestoreInstanceState(outState);
    outState.putBundle("android:savedDialogs", null);
	}

	/**
	 * Finishes at once if the app is exiting, then rereads or creates the preferences and
	 * refreshes the indicators and the shake detector. A failure in super.onResume or loadprefs is
	 * only logged.
	 */
	@Override
	protected void onResume()
	{
		if (isExiting)
			this.finish();
	    try
	    {
	    	super.onResume();
	    	loadprefs(false);
	    }
	    catch (Exception e)
	    {
	      Log.i(TAG, "::onResume exception:  " + e.toString() );
	    }
    checkMessageIndicators();
    enableShakeDetector();
	}	

	/**
	 * Shortens the links in the draft with the preferred service and account settings on an
	 * AsyncTask. The toast appears before the work starts.
	 */
	public void shortenLinks()
	{
		Toast.makeText(getBaseContext(), getText(R.string.info_shortening_urls), Toast.LENGTH_LONG).show();
		
		ShortenLinks.ShortenTweetParams myTask = ShortenLinks.getInstance( this, prefs.getUrlService(), textMessage, prefs.getBitLyUsername(), prefs.getBitLyPassword() );		
	    new ShortenLinks.ShortenLinksTask().execute(myTask);
	}
		
  /**
   * Stops the shake and GPS listeners, resets ImageCache.thread_count to 0, and stores the draft
   * in the database for restoreState.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    disableShakeDetector();
    stopGPSListener();
    ImageCache.thread_count = 0;

    if (textMessage != null && textMessage != null)
    	prefs.setEditText(TwitterApiPlus.getDB(this), textMessage.getText().toString());
  }
  
  protected void loadprefs(boolean force)
  {
    /**
     * Create the preferences if there are none yet or if forced;
     * otherwise re-read the existing ones.
     */
    if (prefs == null || force == true)
      prefs = new GalvibexPreferences(this);
    else
      prefs.readprefs();
  }

  /**
   * Shows the upgrade-to-pro dialog with the given message.
   * 
   * @param text_resource_id
   */
  public void showUpgradeToProDialog(final int text_resource_id )
  {
    // onCreateDialog reads this field, so it must be set before the dialog is built.
    upgradeToProMessage = getText(text_resource_id).toString();
    removeDialog(DIALOG_UPGRADE_TO_PRO); // built anew, so each gate shows its own message
    myShowDialog(DIALOG_UPGRADE_TO_PRO);
  }

  /**
   * On a worker thread, turns coordinates into a place name or the nearest intersection, sets that
   * text as the profile location, then refreshes. If the lookup fails, the text falls back to the
   * two values formatted by GeoFormatting and joined by " / ". If that also fails, DIALOG_ERROR
   * opens and nothing is sent. Nothing runs when capi is null.
   */
  public void updateLocation (final Double latitude, final Double longitude)
  {
    showSpinner(true);

    if ( prefs.isEnableIntersection()  )
    {
      Toast.makeText(this, getText(R.string.info_location_intersection), Toast.LENGTH_SHORT).show();
    }
    else
    {
      Toast.makeText(this, getText(R.string.info_location_search), Toast.LENGTH_SHORT).show();
    }
    
    if (capi != null)
    {
      new Thread (new Runnable() {
        public void run ()
        {
          try
          {
            if ( prefs.isEnableIntersection() )
            {
              short_url = capi.getNearestIntersection(latitude, longitude);
            }
            else
            {
              short_url = capi.getNearestPlaceName(latitude, longitude);
            }

            mHandler.post(new Runnable()
            {
              public void run()
              {
                Toast.makeText(GalvibexActivity.this, getText(R.string.info_setting_location)
                                        + short_url, Toast.LENGTH_SHORT).show();
              }
            }
            );
          }
          catch (Exception e)
          {
            try
            {
              // The fallback text is the latitude and longitude in degrees, minutes and seconds.
              short_url = GeoFormatting.getDMSLat(latitude.doubleValue()) + " / " + 
              				    GeoFormatting.getDMSLon(longitude.doubleValue());

              GalvibexActivity.this.mHandler.post(new Runnable()
              {
                public void run()
                {
                  Toast.makeText(GalvibexActivity.this, getText(R.string.info_setting_unknownlocation).toString()
                                  + short_url, Toast.LENGTH_SHORT).show();
                }
                
              }
              );
            }
            catch (Exception e2)
            {
              // no location text at all: report the failure and skip the profile update
              Log.i(TAG, ": " + e2.toString());
              setPopUpMessage(getText(R.string.alert_geonames_failed).toString());            
              mHandler.post(new Runnable () {public void run () {
              	myShowDialog ( 1 );
              	showSpinner(false);
              }});

              e2.printStackTrace();
              isUpdating = false;
              return;
            }
          }
          
          try
          {
            capi.getTwitterApi().updateLocation(short_url);
                       
            // The inner post joins the queue behind anything posted in the meantime, so the
            // refresh runs after those.
            mHandler.post( new Runnable() {public void run() {
            	mHandler.post( new Runnable() {public void run() {
            		updateTweets();
            		showSpinner(false);
            }});
            	
            }}
            );

          }
          catch (Exception e)
          {
            Log.i(TAG, ": " + e.toString());
            setPopUpMessage(getText(R.string.alert_geonames_failed).toString());            
            mHandler.post(new Runnable () {public void run () {
            	myShowDialog ( 1 );
            	showSpinner(false);
            }});

            e.printStackTrace();
          }
          isUpdating = false;
        }
      }).start();
    }
  }

  public long getTweetReplyToId()
	{
    return TweetReplyToId;
	}

  /**
   * On a worker thread, sets a typed location text as the profile location, then hides the spinner
   * and redraws the tweets. On failure it shows DIALOG_ERROR with the location-failed text.
   */
  public void updateManualLocation ( final String location)
	{
    Toast.makeText(this, getText(R.string.info_updating_profile), Toast.LENGTH_SHORT).show();

    showSpinner(true);
    if (capi != null)
    {
      new Thread (new Runnable() {
        public void run ()
        {
          try
          {
            capi.getTwitterApi().updateLocation(location);
            mHandler.post(new Runnable()
            {
              public void run()
              {
                mHandler.post( new Runnable() {public void run() {
                  showSpinner(false);
                  showTweets(true);
                }});
              }
            });
          }
          catch (Exception e)
          {
            Log.i(TAG, ": " + e.toString());
            setPopUpMessage(getText(R.string.alert_location_update_failed).toString());            
            mHandler.post(new Runnable () {public void run () {
            	myShowDialog ( 1 );
            	showSpinner(false);
            }});
            e.printStackTrace();
          }
          isUpdating = false;
        }
      }).start();
    }
	}

  /**
   * Thanks the user first, then hands the text and the current account to TweetUpService and shows
   * the spinner.
   */
  public void submitFeatureSuggestion ( final String description )
  {
  	Toast.makeText(this, getText(R.string.menu_suggest_feature_thank_you), Toast.LENGTH_SHORT).show();
  	
  	TweetUpService.submitFeatureSuggestion(description,  TwitterApiWrapper.httpClient, getCachedApi().getTwitterApi().getAcount());

  	showSpinner(true);
  }
 
  /**
   * Follows the same worker pattern as updateManualLocation, but sets the profile description and
   * uses the profile-failed text on error.
   */
  public void updateBio ( final String description)
  {
    Toast.makeText(this, getText(R.string.info_updating_profile), Toast.LENGTH_SHORT).show();
    showSpinner(true);
    if (capi != null)
    {
      new Thread (new Runnable() {
        public void run ()
        {
          try
          {
            capi.getTwitterApi().updateBio(description);
            mHandler.post(new Runnable()
            {
              public void run()
              {
                mHandler.post( new Runnable() {public void run() {
                  showSpinner(false);
                  showTweets(true);
                }});
              }
            });
          }
          catch (Exception e)
          {
            Log.i(TAG, ": " + e.toString());
            setPopUpMessage(getText(R.string.alert_profile_update_failed).toString());            
            mHandler.post(new Runnable () {public void run () {
            	myShowDialog ( 1 );
            	showSpinner(false);
            }});

            e.printStackTrace();
          }
          isUpdating = false;
        }

      }).start();
    }
  }

  /**
   * Follows the same pattern again, this time setting the profile URL.
   */
  public void updateUrl ( final String description)
  {
    Toast.makeText(this, getText(R.string.info_updating_profile), Toast.LENGTH_SHORT).show();
    showSpinner(true);
    if (capi != null)
    {
      new Thread (new Runnable() {
        public void run ()
        {
          try
          {
            capi.getTwitterApi().updateUrl(description);
            mHandler.post(new Runnable()
            {
              public void run()
              {
                mHandler.post( new Runnable() {public void run() {
                  showSpinner(false);
                  showTweets(true);
                }});
              }
            });
          }
          catch (Exception e)
          {
            Log.i(TAG, ": " + e.toString());
            setPopUpMessage(getText(R.string.alert_profile_update_failed).toString());            
            mHandler.post(new Runnable () {public void run () {
            	myShowDialog ( 1 );
            	showSpinner(false);
            }});
            e.printStackTrace();
          }
          isUpdating = false;
        }
      }).start();
    }
  }

  /**
   * Retweets tweet_id as acc on a worker thread, or as the API's current account when acc is null.
   * The static is_sending lock stops a second send while one is running.
   */
  public void reTweet ( final TwitterAccount acc, final long tweet_id)
  {
    if (is_sending)
    {
      Log.i(TAG, "::reTweet - Still sending a message - problem?");
    }
    else
    {
      is_sending = true;
      showSpinner(true);
      setProgressAndMessage(4, getText(R.string.info_sending)) ;

      try
      {
        new Thread(new Runnable() {
          public void run()
          {
            try
            {
              // Switches the shared API's account, so later calls from any screen use acc as well.
              if (acc!=null) capi.getTwitterApi().setAccount(acc);

              // With fewer than 2 requests left, the retweet stops and the rate limit dialog
              // opens.
              if (capi.getTwitterApi().getRateLimitStatusUncaught() < 2)
              {
                GalvibexActivity.is_sending = false;
                GalvibexActivity.this.mHandler.post(new Runnable () {public void run ()
                                                 {
                                                   showSpinner(false);
                                                   myShowDialog(DIALOG_RATELIMIT);
                                                 }});
                return;
              }
              else
              {
                Log.i(TAG, "rate limit ok - starting send");
              }

              try
              {
                capi.getTwitterApi().sendReTweet( acc, tweet_id);
                // Marks the cached copy as retweeted before the UI thread redraws the list.
                capi.markAsRetweeted( tweet_id );
                
                showToastFromThread(getText(R.string.info_retweet_sent), Toast.LENGTH_LONG);

                GalvibexActivity.this.mHandler.post(new Runnable() {public void run()
						    		{
						    			GalvibexActivity.is_sending = false;
						    			showSpinner(false);
						    			
						    			showTweets(true);
						    			
						    			// When the update-after-tweet preference is on, a refresh
						    			// follows.
						    			if (prefs.isUpdateAfterTweet()) setForceUpdate();
						    			showTweetBox(false);
						    		}});
                
                TweetReplyToId=-1;
              }
              catch (TwitterException e)
              {
              	// Reason 8 selects the already-retweeted text and reason 10 the protected-tweet
              	// text. Any other reason gets the service name followed by the connection-failed
              	// text.
              	if (e.getReason() == 8)
              		setPopUpMessage(getText(R.string.alert_retweet_already_sent).toString());    
              	else
              	if (e.getReason() == 10)              
              			setPopUpMessage (getText(R.string.cant_retweet_protected_tweets).toString());              	
            	else
              		setPopUpMessage(  (getCachedApi().getTwitterApi().getAcount().serviceName() + " ") + getText(R.string.alert_connection_failed) + "." );

              	Log.i(TAG, "retweet throws twitterexception: " + e.toString());
                is_sending = false;

                GalvibexActivity.this.mHandler.post(new Runnable () {public void run () {
                  showSpinner(false);
                  myShowDialog(DIALOG_ERROR);
                  }});
              }
            }
            catch (TwitterException ex)
            {
              Log.i(TAG, "update message throws twitterexception: " + ex.toString());
              setPopUpMessage(  (getCachedApi().getTwitterApi().getAcount().serviceName() + " ") + 
            		  					getText(R.string.alert_connection_failed) + "." );

              is_sending = false;

              GalvibexActivity.this.mHandler.post(new Runnable () {public void run () {
                showSpinner(false);
                myShowDialog(DIALOG_ERROR);
                }});
            }
            // Reached after success and after either caught error, so the lock and the spinner are
            // released; the rate limit path above has already released them itself.
            is_sending = false;
            GalvibexActivity.this.mHandler.post(new Runnable () {public void run () {showSpinner(false);}} );
          }
        }).start();
      }
      catch (TwitterException e)
      {
        is_sending = false;
        setPopUpMessage(e.toString());
        mHandler.post (new Runnable () {public void run () {myShowDialog(DIALOG_ERROR);}
        });
        Log.i(TAG, "Twitter Exception while sending" + e.toString());
      }

    }
  }
  
	/**
	 * Makes the characters from index 140 to the end bold and red so the excess shows, then offers
	 * TwitLonger for Twitter accounts when that feature is on. The text must be longer than 140
	 * characters, otherwise the span would start past the end; sendTweet calls this only in that
	 * case. For example, a 150-character draft gets its last 10 characters marked.
	 */
	public void markOversizedTweetRed(final TwitterAccount account)
	{
		// set a bold, red
		Spannable b = textMessage.getText();
		
		b.setSpan(appWidgetBoldStyle,140, b.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
		b.setSpan(appWidgfetforegroundColor,140, b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Setting the spanned text back redraws the box with the new styles.
		textMessage.setText(b);			
		
	  if (GalvibexCustomization.ENABLE_TWITLONGER && account.isTwitter())	
	  	myShowDialog( DIALOG_SHORT_WITH_TWITLONGER );
	}	
  
  /**
   * Sends the draft as acc. A draft that is too long is only marked, a running send blocks a
   * second one, and a draft of two or fewer characters after trimming is dropped without notice.
   * The network part runs on a worker that sends either a reply or a plain tweet, attaches the
   * location and links any pending TwitLonger post; the UI thread then clears the box.
   */
  public void sendTweet( final TwitterAccount acc )
  {
		// The raw length counts here, so 141 characters including spaces is already too long.
		if (textMessage.getText().toString().length() > 140)
		{
			markOversizedTweetRed( acc );
		}
		else	
	    if (is_sending)
	    {
	      Log.i(TAG, "::sendTweet - Still sending a message - problem?");
	    }
	    else
	    {
	      is_sending = true;
	      recoverable_error = true;  // reset
	      
	      // After trimming, "hi" (2 characters) is not sent, while "hey" (3) is.
	      if (textMessage.getText().toString().trim().length() > 2)
	      {
	        showSpinner(true);
	        setProgressAndMessage(4, getText(R.string.info_sending)) ;

	        try
	        {
	          new Thread(new Runnable() {
	            public void run() 
	            {
	              try
	              {
      	        	if (acc!=null) capi.getTwitterApi().setAccount(acc);

	                // With fewer than 2 requests left, the send stops before the text is read.
	                if (capi.getTwitterApi().getRateLimitStatusUncaught() < 2 )
	                {
	                  GalvibexActivity.is_sending = false;
	                  GalvibexActivity.this.mHandler.post(new Runnable () {public void run ()
	                  {
	                    showSpinner(false);
	        						myShowDialog(DIALOG_RATELIMIT);
	        						}});
	                  return;
	                }
									else
	                {
	                  Log.i(TAG, "rate limit ok - starting send");
	                }

									try
	                {
	                  String text = textMessage.getText().toString();

                  	if (acc!=null) capi.getTwitterApi().setAccount(acc);                  	
	                  TwitterApiWrapper.Tweet t;
	                  
	                  // A reply id above 0 sends a reply tied to that tweet; -1 means a plain
	                  // tweet.
	                  if (getTweetReplyToId() > 0)
	                  {
	                  	t= capi.getTwitterApi().sendReply(acc, text, getTweetReplyToId(), postLocation, current_latitude, current_longitude, current_place_id );
	                  }
	                  else
	                  {
	                  	t= capi.getTwitterApi().sendTweet(acc, text, postLocation, current_latitude, current_longitude, current_place_id  );
	                  }

	                  // The hashtags in the sent text are parsed and stored through the API.
	                  capi.parseAndInsertHashTags(text);

	                  // twitlonger_id was set when the TwitLonger dialog's task finished. It is
	                  // linked to the new tweet's id once and then cleared.
	                  if (twitlonger_id != null)
	                  {
		                    try {
		                    	TwitlongerApi.set(TwitterApiWrapper.httpClient, twitlonger_id, t.id);
		                    } catch (Exception e) {e.printStackTrace();	}

		                    twitlonger_id = null;
	                  }
	                  
	                  // The location belongs to one tweet only; removeGeoLocation resets it for
	                  // the next one.
	                  removeGeoLocation();                  
	                  
	                  GalvibexActivity.this.mHandler.post(new Runnable () {public void run () {
	                      textMessage.setText("");
	                      GalvibexActivity.is_sending = false;
	                      showSpinner(false);
	                      
	                    	Toast.makeText(GalvibexActivity.this, getText(R.string.info_tweet_sent), Toast.LENGTH_LONG).show();

	                    	showTweetBox(false);
	                  }});
	                  
	                  trackEvent("tweet", "send");

	                  if (prefs.isUpdateAfterTweet())
	                  	setForceUpdate();

	                  TweetReplyToId=-1;
	                }
	                catch (TwitterException e)
	                {
	                	// 375 is DIALOG_ERROR_SENDING, the dialog the handler shows for errors it
	                	// counts as recoverable.
	                	handleTwitterException_is_recoverable (e, 375);
	                }
	              }
	              catch (TwitterException e)
	              {
	                Log.i(TAG, "update message throws twitterexception: " + e.toString());
	                setPopUpMessage ( (getCachedApi().getTwitterApi().getAcount().serviceName() + " ") + getText(R.string.alert_connection_failed) + "." );

	                is_sending = false;

	                GalvibexActivity.this.mHandler.post(new Runnable () {public void run () {
	                  showSpinner(false);
	                  myShowDialog(DIALOG_ERROR_SENDING);
	                  }});
	              }
	              
    	          // Runs after success or any caught error, so the lock is released on those
    	          // paths.
    	          is_sending = false;
	              GalvibexActivity.this.mHandler.post(new Runnable () { public void run () {showSpinner(false);} });
	            }
	          }).start();
	        }
	        catch (TwitterException e)
	        {
	          is_sending = false;
	          setPopUpMessage(e.toString());
	          mHandler.post (new Runnable () {public void run () {myShowDialog(DIALOG_ERROR_SENDING);}
	          });
	          Log.i(TAG, "Twitter Exception while sending" + e.toString());
	        }
	      }
	      else
	      {
	        is_sending = false;
	      }
	    }
  }
	/**
	 * Shows a dialog by id and only logs a failure. DIALOG_ERROR_SENDING is removed first so that
	 * onCreateDialog builds it again with the current recoverable_error and popupMessage. Every
	 * other id reuses the dialog built the first time.
	 */
	public void myShowDialog(int id) {
		try {
			if (id == DIALOG_ERROR_SENDING)
				removeDialog(id);
			showDialog(id);
		} catch (Exception e) {
			Log.i(TAG, "Show dialog failed " + id);
		}
	}

	/**
	 * DIALOG_PHOTO_PROGRESS reads customDialogTitle when it is built and again in onPrepareDialog.
	 */
	public void myShowDialog(int id, String customTitle) {
		customDialogTitle = customTitle;
		myShowDialog(id);

	}



	/**
	 * The user name reaches the DirectMessageGroup screen through the static ipc_username slot.
	 */
	public void sendDirectMessage(String username) {

		Intent i = new Intent(this, DirectMessageGroup.class);
		GalvibexActivity.setIPCUsername(username);
		startActivity(i);
	}



	/**
	 * HARDKEYBOARDHIDDEN_NO means a hardware keyboard is out.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		isKeyBoardOpen = (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO);
		super.onConfigurationChanged(newConfig);
	}

	public void setForceUpdate() {
		updateTweets();
	}


	/**
	 * Empty in this class. The refresh button, a shake, setForceUpdate and the location updates
	 * all call it.
	 */
	void updateTweets() { };
	
	

	/**
	 * Reloads the followers list on a worker thread under the static isUpdating lock; the API call
	 * receives mHandler and a caption for its progress. On success the update-followers preference
	 * is set to false. On failure, a rate-limit text or the exception text goes into DIALOG_ERROR.
	 */
	public void UpdateFollowers() {
		// The lock is checked only together with capi being non-null.
		if (isUpdating && capi != null) {
			Log.i(TAG, "::updateInbox still updating");
			return;
		}
		isUpdating = true;

		showSpinner(true);
		// The bar starts at 1 on the UI thread before the worker sends its first progress message.
		actvitySpinner.setProgress(1);

		new Thread(new Runnable() {

			public void run() {

				try {

					Message message = new Message();
					message = new Message();
					// progress bar update message
					message.what = 18888;
					message.arg1 = 1;
					message.obj = getText(R.string.updating_list_of_followers);
					mHandler.sendMessage(message);

					capi.UpdateFollowers(mHandler, getText(R.string.updating_list_of_followers));

					prefs.setUpdateFollowers(TwitterApiPlus.getDB(GalvibexActivity.this), false);

					mHandler.post(new Runnable() {
						public void run() {
							showSpinner(false);
						}
					});
				} catch (TwitterException e) {
					Log.i(TAG, "::updateInbox " + e.toString());
					// An exception text containing "Rate limit exceeded" is shortened to "Rate
					// limit".
					if (e.toString().contains("Rate limit exceeded")) {
						setPopUpMessage("Rate limit");
					} else {
						setPopUpMessage(e.toString());
					}
					mHandler.post(new Runnable() {
						public void run() {
							showSpinner(false);
							myShowDialog(DIALOG_ERROR);
						}
					});
				}
				// Cleared after success or after a TwitterException.
				isUpdating = false;
			}
		}).start();

	}



	/**
	 * Posts an ongoing notification that the user cannot clear and that opens GalvibexClient with
	 * the forcerefresh extra when tapped. Nothing happens without prefs or when the icon
	 * preference is off.
	 */
	void showNotificationIcon() {

		if (prefs == null)
			return;
		if (prefs.isShow_notification_icon()) {

			Intent notificationIntent = new Intent(this, GalvibexClient.class)
					.putExtra("forcerefresh", true).addFlags(Intent.FLAG_FROM_BACKGROUND);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNM = (NotificationManager) getSystemService(ns);

			Notification notification = new Notification(
					R.drawable.icon_statusbar_i, null, System
							.currentTimeMillis());

			notification.setLatestEventInfo(this, getText(R.string.galvibex_service_label),
					null, contentIntent);
			notification.flags = Notification.FLAG_ONGOING_EVENT
					| Notification.FLAG_NO_CLEAR;
			// The id matches one that stopBackgroundService and cancelNotifications cancel, which
			// is why callers post it again after cancelling.
			mNM.notify(R.string.info_new_tweets, notification);
		}
	}




	/**
	 * Builds a dialog the first time its id is shown. The activity keeps that dialog and shows the
	 * same object later, so content that must change for each showing is updated in
	 * onPrepareDialog or by removing the dialog first. Unknown ids return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		switch (id) {

		// feature suggestion
		case DIALOG_SUGGEST_FEATURE:

			LayoutInflater factoryFeature = LayoutInflater
					.from(GalvibexActivity.this);
			final View textEntryView2 = factoryFeature.inflate(
					R.layout.simple_text_entry, null);

			dialog = new AlertDialog.Builder(GalvibexActivity.this).setIcon(
					R.drawable.appicon_free).setTitle(
					R.string.dialogtitle_suggest_feature).setView(
					textEntryView2).setPositiveButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							EditText e = (EditText) (textEntryView2
									.findViewById(R.id.text_edit));

							// The text field is cleared after the suggestion is sent, so a later
							// showing of the same dialog starts empty.
							submitFeatureSuggestion(e.getText().toString());

							e.setText("");
						}
					}).setNegativeButton(R.string.alert_dialog_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

						}
					}).create();
			break;


		// error
		case DIALOG_ERROR:

			// The message set here is only the first text; onPrepareDialog replaces it each time
			// the dialog is shown.
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setMessage(popupMessage + "\n")
					.setTitle(getText(R.string.dialogtitle_error))
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			break;

		// upload progress
		case DIALOG_PHOTO_PROGRESS:

			// Kept in mProgressDialog so uploads can advance and dismiss it. The range is 0 to
			// 100, and the cancel button only closes the dialog.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIcon(R.drawable.alert_dialog_icon);
			mProgressDialog.setTitle(customDialogTitle);
			mProgressDialog.setMessage(getText(R.string.info_uploading));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setMax(100);
			mProgressDialog.setProgress(0);
			mProgressDialog.setButton2(getText(R.string.alert_dialog_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

						}
					});
			dialog = mProgressDialog;
			break;

		// photo info
		case DIALOG_PHOTROID_ERROR:

			// The title comes from the image provider preference, which defaults to "tweetphoto".
			// This assignment replaces the photoapi field.
			photoapi = PhotoProvider.getInstance(
					getCachedApi().getDefaultAccount(),
					prefs.getStringPref(
							"image_provider2",
							"tweetphoto"),
					prefs.getImageQuality());

			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setMessage(popupMessage)
					.setTitle(photoapi.getServiceName())
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();

			break;
		// photo source list
		case DIALOG_ACCOUNT_LIST:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_account_list_title)

					.setItems(R.array.dialog_photo_list_items,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									switch (which) {
									case 0:

										Intent i = new Intent(
												Intent.ACTION_GET_CONTENT);
										i.setType("image/*");
										// Request code 8 is ACTIVITY_SELECT_PICTURE.
										startActivityForResult(Intent
												.createChooser(i, null),
												8);

										break;
									case 1:
										// Item 1 opens the camera plugin, whose result arrives
										// under ACTIVITY_PLUGIN_GET.
										startcamera();
										break;
									}

								}
							}).create();

			break;

		// exit application
		case DIALOG_EXIT:
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon).setTitle(
							R.string.dialog_exit_application_title).setMessage(
							R.string.dialog_exit_application_message)
					.setPositiveButton(R.string.alert_dialog_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Both answers exit; they differ only in the flag passed to
									// exitApplication.
									exitApplication(true);
								}
							}).setNegativeButton(R.string.alert_dialog_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									exitApplication(false);
								}
							}).create();

			break;

		// galvibex error
		case DIALOG_GALVIBEX_ERROR:

			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setMessage(popupMessage)
					.setTitle(
							getText(R.string.dialogtitle_galvibex_error))
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();

			break;

		// sd card issue
		case DIALOG_SDCARD_ERROR:

			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(getText(R.string.alert_sdcard_access_title))
					.setMessage(
							getText(R.string.alert_sdcard_access_failed))
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								// Confirming the storage error closes this screen.
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// finish application
									GalvibexActivity.this.finish();

								}
							}).create();
			break;

		// geo notification
		case DIALOG_GPS_ERROR:

			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setMessage(getText(R.string.alert_determine_location))
							
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;

		// premium feature
		case DIALOG_UPGRADE_TO_PRO:

			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setMessage(upgradeToProMessage)
					.setTitle(R.string.dialogtitle_limited)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			break;

		// message too long
		case DIALOG_MESSAGE_TOO_LONG_ERROR:

			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setMessage(R.string.dialog_mesage_too_long)
					.setTitle(getText(R.string.dialogtitle_error))
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			break;

		// twitlonger shorten question
		case DIALOG_SHORT_WITH_TWITLONGER:

			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.twitlonger_shorten_text_title)
					.setMessage(R.string.twitlonger_shorten_text)
					.setPositiveButton(R.string.alert_dialog_n_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Any earlier TwitLonger id is dropped before a new shortening
									// starts.
									twitlonger_id = null;
									TwitlongerApi.TwitLonger t = TwitlongerApi
											.getInstance(
													GalvibexActivity.this,
													textMessage,
													accountSpinner
															.getSelectedAccount(),
													getTweetReplyToId(), null);
									new TwitlongerApi.TwitLongerShortenTask() {
										@Override
										public void onTwitLongerTaskError(
												TwitlongerApi.TwitLonger task) {
											new TwitlongerApi.TwitLongerErrorDialog(
													GalvibexActivity.this,
													R.string.dialog_twitlonger_error_failed)
													.show();

										}

										@Override
										public void onTwitLongerTaskFinished(
												TwitlongerApi.TwitLonger task) {
											// The id is kept until sendTweet links it to the tweet
											// that gets sent.
											twitlonger_id = task.message_id;

										}
									}.execute(t);

								}
							})
					.setNegativeButton(R.string.alert_dialog_n_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									dialog.dismiss();

								}
							}).create();
			break;


		// tweet popup
		case DIALOG_TWEET:

			Log.i(TAG, "Open Dialog for Tweet");
			// Without a current tweet, no dialog is built and null is returned.
			if (currentStatus == null) {
				Log.i(TAG, "Open Dialog for Tweet failed - currentStatus is null");
				dialog = null;
				break;
			}
			dialog = new TweetDialog(this);


			break;


		// tweet user popup
		case DIALOG_USER_OPTIONS:


			dialog = new TweetUserDialog(this);


			break;


		// retweet as account
		case DIALOG_RETWEET_PROFILES:


			dialog = new AccountDialog(this) {

				@Override
				public void onSelectListener(int account_id) {

					// The account id from the tapped button is turned into a list position before
					// the account is fetched, so the button tag must be an account id.
					TwitterAccount acc = getCachedApi().getAccounts()
							.get(getCachedApi().getAccountOrderIdFromAccountId(
									account_id));
					reTweet(acc, currentStatus.id);
					dismiss();

				}

			};


			break;
		// twitter lists
		case DIALOG_LIST_VIEW:


			dialog = new TwitterListDialog(this) {

				@Override
				public void onSelectListener(String listuri) {

					Toast.makeText(GalvibexActivity.this,
							"Opening List " + listuri, Toast.LENGTH_LONG)
							.show();

					// invoke startActivity with intent
					setIpc_listuri(listuri);
					Intent i = new Intent(GalvibexActivity.this,
							ListTimeline.class);
					i.setData(Uri.parse("http://com.galvibex.list" + listuri));

					startActivity(i);

					dismiss();

				}

			};



			break;


		// choose account for tweet
		case DIALOG_UPLOAD_CAPTION_AND_ACCOUNT:


			dialog = new AccountCaptionDialog(this) {

			};


			break;


		// deferred tweet
		case DIALOG_ERROR_SENDING:

			// Offers to send later only with premium on, the outbox enabled and a recoverable
			// error. Otherwise it shows a plain error with popupMessage.
			if (!GalvibexCustomization.PREMIUM_ENABLE || !GalvibexCustomization.ENABLE_OUTBOX || !recoverable_error)
					dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setMessage(popupMessage)
					.setTitle(getText(R.string.dialogtitle_error))
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
					else {
					
						dialog = new AlertDialog.Builder(this)
						.setIcon(R.drawable.alert_dialog_icon)
						.setMessage(R.string.dialog_no_connection_error)
						.setTitle(getText(R.string.dialogtitle_error))
						.setPositiveButton(R.string.general_send_later,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								try {
									// Queues the draft with its reply id (0 when there is none),
									// the selected account and the location. On a failure the
									// draft stays in the box.
									getCachedApi().sendDeferred(getBaseContext(), getTweetReplyToId() > 0 ? getTweetReplyToId() : 0 , accountSpinner.getCurrentAccountId(), textMessage.getText().toString(), postLocation, current_latitude, current_longitude,null);
									
									// Registers the connectivity-change receiver once the message
									// is queued.
									ConnectionAvailableReceiver.register_CONNECTIVITY_CHANGE(getApplicationContext());
								
									
									textMessage.setText("");

								} catch (Exception e) {
								}

								dialog.dismiss();
							}
						}).setNegativeButton(R.string.alert_dialog_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {

										dialog.dismiss();
									}
								}).create();
			
					}

			break;


		// retweet question
		case DIALOG_RETWEET_AREYOUSURE:

			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.dialog_retweet)

					.setMessage(R.string.dialog_are_you_sure)

					.setPositiveButton(R.string.alert_dialog_n_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Retweets with acc set to null, so the API's current account
									// sends it.
									reTweet(null, currentStatus.id);
								}
							})
					.setNegativeButton(R.string.alert_dialog_n_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									dialog.dismiss();
								}
							}).create();

			break;

		// report spam question
		case DIALOG_REPORT_SPAM:

			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.dialog_reportspam)

					.setMessage(R.string.dialog_are_you_sure)

					.setPositiveButton(R.string.alert_dialog_n_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									
									// doReportSpam reports the sender of currentStatus.
									doReportSpam();
									
									
								}
							})
					.setNegativeButton(R.string.alert_dialog_n_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									dialog.dismiss();
								}
							}).create();

		
			break; 
			
			
		// user name autocomplete
		case DIALOG_AUTOCOMPLETE_REPLY:

			// Opens the entry box while the dialog is being built.
			showTweetBox(true);

			AutoCompleteDialog aDialog = new AutoCompleteDialog(this) {

				public void onUserSelect(String user) {
					// If the second-to-last character is "@", the last character is replaced by
					// the picked name: "hi @x" with "ann" becomes "hi @ann" followed by two
					// spaces, one added here and one by setUpdateText. Otherwise the name and a
					// space are appended through addTweetText.
					if (textMessage.getText().length() > 1
							&& textMessage.getText().subSequence(
									textMessage.getText().length() - 2,
									textMessage.getText().length() - 1)
									.toString().equals("@")) {
						setUpdateText(textMessage.getText().subSequence(0,
								textMessage.getText().length() - 1)
								+ user + " ");
					} else {
						addTweetText(user + " ");
					}
				};

				@Override
				public void onRefreshClick() {
					UpdateFollowers();
				}

			};
			// The last character of the draft becomes the starting filter text. onPrepareDialog
			// repeats both settings on later showings.
			aDialog.setShowRealName(prefs.isEnableRealNames());
			if (textMessage.getText().length() > 1)
				aDialog.setText(textMessage.getText().subSequence(
						textMessage.getText().length() - 1,
						textMessage.getText().length()).toString());

			dialog = aDialog;

			break;


		// rate limit
		case DIALOG_RATELIMIT:
                // The message uses the rate counters as they stand when the dialog is first built.
                dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_dialog_icon)
				.setMessage(getRateLimitMessage())
				.setTitle(R.string.alert_rate_limit_title)
				.setPositiveButton(R.string.alert_dialog_ok,	new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();

			break;





		default:
			dialog = null;
		}



		return dialog;

	}



	/**
	 * Refreshes the parts of cached dialogs that change from one showing to the next: the
	 * autocomplete name setting and filter, the upload title, the retweet-as title and the error
	 * text.
	 */
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {

		if (id == DIALOG_AUTOCOMPLETE_REPLY) {
			((AutoCompleteDialog) dialog).setShowRealName(prefs
					.isEnableRealNames());
			if (textMessage.getText().length() > 1)
				((AutoCompleteDialog) dialog).setText(textMessage.getText()
						.subSequence(textMessage.getText().length() - 1,
								textMessage.getText().length()).toString());
		}

		if (id == DIALOG_PHOTO_PROGRESS) {
			dialog.setTitle(customDialogTitle);

		}

		if (id == DIALOG_RETWEET_PROFILES) {
			dialog.setTitle(getText(R.string.dialog_title_retweet_as));
		}

		// The error dialog is built once; each showing tells the message set for it.
		if (id == DIALOG_ERROR && dialog instanceof AlertDialog) {
			((AlertDialog) dialog).setMessage(popupMessage + "\n");
		}
	}

	/** Tools for toggling display of the tweet entry box ****/

	void startcamera() {
		// The camera plugin shares ACTIVITY_PLUGIN_GET with the chooser, so its result takes the
		// same path in onActivityResult.
		Intent intent = new Intent(this,PluginTakePhoto.class);		
		startActivityForResult(intent, ACTIVITY_PLUGIN_GET);
	}
	
    /**
     * Shows or hides the entry box together with the keyboard and GPS. Showing styles the box,
     * focuses the text, opens the soft keyboard unless a hardware keyboard is out, and starts GPS
     * if it is enabled; hiding removes the keyboard and stops GPS. Layouts without the box are
     * left alone, and textMessage must exist when the box does.
     */
    public void showTweetBox(boolean show) {
    	InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE ); 
    	LinearLayout l = (LinearLayout) GalvibexActivity.this.findViewById(R.id.tweetentrybox);
    	if (l!=null) {
    		if (show) {
    			setup_tweetboxstyle(l);
    			l.setVisibility(View.VISIBLE);
    			textMessage.requestFocus();
    	    	if (!isKeyBoardOpen) {
    	    		imm.showSoftInput(textMessage, 0, null);
    	    	}
    	    	if (prefs.isEnableGPS())
    	    		startGPSListener();
    		} else {
    			l.setVisibility(View.GONE);
	    		IBinder mBinder = textMessage.getWindowToken();
	    		imm.hideSoftInputFromWindow(mBinder, 0);
	    		stopGPSListener();
	    	}
	    }
    }
    
    /**
     * Attaches the last known location at once, then listens for fixes from the best enabled
     * provider every 3 s or 10 m. Any old listener is removed first, so only one is registered.
     * Failures, such as having no provider, are printed and ignored.
     */
    public void startGPSListener() {
		try {
			LocationManager lm;
			lm = (LocationManager)getBaseContext().getSystemService(Context.LOCATION_SERVICE);
			Location currentLocation = lm.getLastKnownLocation(lm.getBestProvider(new Criteria(), true));
			if (currentLocation!=null) {
				setGeoLocation(currentLocation.getLatitude(),currentLocation.getLongitude());
			}
			stopGPSListener();
			myLocationListener = new MyLocationListener();
			Log.i(TAG,"Register GPS Listener");
			// 3000L is the minimum time between updates in milliseconds and 10.0F the minimum
			// distance in metres.
			lm.requestLocationUpdates(lm.getBestProvider(new Criteria(),true), 3000L, 10.0F, myLocationListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    }
    
    /**
     * Unregisters the current listener; the field keeps its reference.
     */
    public void stopGPSListener() {
		try {
			if (myLocationListener!=null) {
				LocationManager lm;
				lm = (LocationManager)getBaseContext().getSystemService(Context.LOCATION_SERVICE);
				lm.removeUpdates(myLocationListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Applies the dark style only; with the preference off, nothing is changed.
     */
    protected void setup_tweetboxstyle(View l) {
    	if (prefs.isInvertBackground()) {
    		l.setBackgroundResource(R.drawable.list_background_dark);
    		if (textMessage!=null) {
    			textMessage.setTextColor(Color.WHITE);
    			if (version_view!=null) {
    				version_view.setTextColor(Color.WHITE);
    			}
    			if (findViewById(R.id.charsleft_label)!=null) {
    				((TextView)findViewById(R.id.charsleft_label)).setTextColor(Color.WHITE);
    			}
    	    	textMessage.setBackgroundResource(R.drawable.aviatorblack_boxborder_inv);
    		}
    	}
    }
    
    /**
     * Toggles the box based on its current visibility. The check afterwards reads the new state
     * and, if the box is now shown, enables the text, focuses it and moves the cursor to the end.
     */
    protected void toggleTweetbox() {
    	LinearLayout l = (LinearLayout) GalvibexActivity.this.findViewById(R.id.tweetentrybox);
    	setup_tweetboxstyle(l);
    	showTweetBox(!(l.getVisibility()==View.VISIBLE));

    	if (l.getVisibility()==View.VISIBLE) { // acutally we toggled it the 3 lines before..
    		if (textMessage!=null) {
    			try {
    				textMessage.setEnabled(true);
    				textMessage.requestFocus();
    				if (textMessage.getText().length()>0) {
    					textMessage.setSelection(textMessage.getText().length(), textMessage.getText().length());
    				}
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	} else {
    		if (textMessage!=null) {
    		} 
    	}
    }

	public String getIpc_search_text() {
		return ipc_search_text;
	}


	public void setIpc_search_text(String ipc_search_text) {
		GalvibexActivity.ipc_search_text = ipc_search_text;
	}
	

	/**
	 * Stores the query in the static search slot as well as in the intent.
	 */
	void performSearch(String text, int account_id) {	
		// perform twitter search
		setIpc_search_text(text);
		Intent intent = new Intent(this,TwitterSearch.class);
		// The search screen reads the query from this extra.
		intent.putExtra(TwitterSearch.EXTRA_SEARCH_STRING, text);
		startActivity(intent); 		
	}
    
	void startSearch() {
		Intent intent = new Intent(this,TwitterSearch.class);
		startActivity(intent);		
	}
	
	/**
	 * Asks for content of the type "application/galvibex-plugin.get", so the chooser lists the
	 * activities that accept it. The draft goes along as EXTRA_TEXT, and the answer returns under
	 * ACTIVITY_PLUGIN_GET.
	 */
	void startpluginchooser() {
		Intent sendIntent = new Intent(Intent.ACTION_GET_CONTENT);
        sendIntent.setType("application/galvibex-plugin.get");
        if (textMessage!=null) {
        	sendIntent.putExtra(Intent.EXTRA_TEXT, textMessage.getText().toString());
		}
        startActivityForResult(Intent.createChooser(sendIntent, null),ACTIVITY_PLUGIN_GET);	
	}
	
	
	/**
	 * Handles plugin results only and passes anything else to super. A successful result may
	 * attach a place and coordinates. An http URI is then appended as text, a content URI is
	 * uploaded (through the caption dialog when captions are on), and an extra text replaces or
	 * extends the draft.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode==ACTIVITY_PLUGIN_GET) { 
    		if (resultCode!=RESULT_OK) 
    			return;
    		showTweetBox(true);
    		if (data.hasExtra("place_id")) {
    			setPlaceId(data.getLongExtra("place_id", 0));
    		}
    		if (data.hasExtra("latitude") && data.hasExtra("longitude")) {
    			setGeoLocation(data.getDoubleExtra("latitude", 0),data.getDoubleExtra("longitude", 0));
    			Toast.makeText(this, R.string.info_location_added_to_tweet, Toast.LENGTH_LONG).show();
    		}    		
    		
    		
    		// Text extras are read only when the result also carries a data URI.
    		if (data.getData() != null) {
    			try {
	        		try {
	        			Uri returnUri = data.getData();
	        			// An http URI is added to the draft and ends the handling, so any text
	        			// extras are not read.
	        			if (returnUri.getScheme().equals("http")) { // at the moment we handle only plain urls, no other image-plugin protocols
	        				addTweetText(returnUri.toString());
	            			showTweetBox(true);
	        				return;
	        			}
	
	        			// A content URI is kept in activity_result_upload_image_path for the
	        			// caption dialog, or uploaded directly with the selected account.
	        			if (returnUri.getScheme().equals("content")){ // uploading an image?
	        				this.activity_result_upload_image_path = returnUri.toString();
	
	        				if (GalvibexActivity.this.prefs.isEnableCaptionsForUploads()) {
	        					GalvibexActivity.this.myShowDialog(DIALOG_UPLOAD_CAPTION_AND_ACCOUNT);
	        				} else {
	        					uploadImage(accountSpinner.getSelectedAccount(),returnUri.toString(),null);
	        				}
	        				
	        				textMessage.requestFocus();
	        			}
	        			
	        		} catch (Exception e) { 
	        			// Any failure here, including a URI without a scheme, shows the storage
	        			// error dialog; the text extras are still checked afterwards.
	        			myShowDialog(DIALOG_SDCARD_ERROR);
	        		}
	    			if (data.hasExtra(Intent.EXTRA_TEXT)) {
	    				// A "replacetext" extra replaces the draft instead of appending to it.
	    				if (data.hasExtra("replacetext")) {
	    					setUpdateText(data.getStringExtra(Intent.EXTRA_TEXT));
	    					showTweetBox(true);
	    					return;
	    				}
	    				addTweetText(data.getStringExtra(Intent.EXTRA_TEXT));
	    				showTweetBox(true);
	    				return;
	    			}
	    		} catch (Exception e) {
	    		}
    		}
    	}		
		
		super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Empty in this class; it is called after most changes that should redraw the list.
     */
    public void showTweets(boolean jump_to_timeline) {
    }
    
    public void jump_to_top() {
		this.getListView().setSelection(0);    		
    }

     
    
    /**
     * Turns both analytics loggers off for the rest of the process. The flags are static, so every
     * screen stops logging.
     */
    @Override
    public void onLowMemory() {
    	Log.i(TAG, "::onLowMemory received - freeing up some stuff");
    	super.onLowMemory();
    	GalvibexCustomization.ENABLE_TWEETUP_LOGGER = false;
    	GalvibexCustomization.ENABLE_FLURRY_LOGGER = false;
    }
   
    
    /** Start the account dialog **/
    
    protected void showAccounts() {
		// The accounts screen returns its result under ACTIVITY_ACCOUNTS.
		Intent  i = new Intent(GalvibexActivity.this, GalvibexAccounts.class);
		startActivityForResult(i, ACTIVITY_ACCOUNTS);
    }
    
    public void startSettingsDialog() {
		Intent i = new Intent(GalvibexActivity.this, GalvibexSettings20.class);
		startActivityForResult(i,1);
	}    
   
	public void startFavorites() {
		Intent intent = new Intent(this,Favorites.class);
		startActivityForResult(intent, 9); 		
	}    
        
    /**
	 * Open the profile of the specified user
	 */
    public void showProfile(String username) {

    	// Opens a profile with the data "/" plus the user name, for example "/ann", and puts the
    	// name in the static IPC slot, without choosing an account.
    	is_showuser_override = true;
    	
    	Intent intent = new Intent(this,GalvibexProfile.class);    	
    	Uri data = Uri.parse("/"+username);
    	intent.setData(data);
    	GalvibexActivity.setIPCUsername(username);
    	startActivity(intent); 
    }

    /**
     * Reports the sender of currentStatus on a worker thread. On success, the tweet is dropped
     * from the cache and the list on the UI thread. A TwitterException shows DIALOG_ERROR, with a
     * specific text only when the exception mentions "Reporting failed."; other errors are
     * printed.
     */
    public void doReportSpam() {
    	
    	// Report in a background thread
        Thread t1 = new Thread(new Runnable() {

            public void run() {

                try {
                	try {
	                    capi.getTwitterApi().reportTweet(currentStatus.sender_id);
	                    mHandler.post(new Runnable() {
	                        public void run() {                            
	                        	// currentStatus is read when this runnable runs on the UI thread,
	                        	// not when the report started.
	                        	deleteCachedTweet(currentStatus.id);                            
	                            Toast t = Toast.makeText(GalvibexActivity.this,
	                                        getText(R.string.info_tweet_reported), Toast.LENGTH_LONG);
	                            t.show();                            
	                        }
	                    });                    
	                } catch (TwitterException te) {
	                	te.printStackTrace();
	                	if (te.toString().contains("Reporting failed.")) {
	                		popupMessage = getText(R.string.alert_reporting_failed).toString(); 		
	                	}
	                    mHandler.post(new Runnable() {
	                        public void run() {                            
	                        	myShowDialog(DIALOG_ERROR);
	                        }
	                    });                    
	                } catch (Exception e) {
	                	e.printStackTrace();
	                }
                	showTweets(true);                		
                } catch (Exception e2){
                	mHandler.post(new Runnable() {
                        public void run() {                            
                        	myShowDialog(DIALOG_ERROR);
                        }
                    });                    		
                }
            }
        });
        t1.start();

    }
    
    
    /***** Favoriting of Tweets ***********/
    
    
    public void makeFavorite(final TwitterApiWrapper.Tweet t) {    	   			
		
		// Favorites t on a worker thread. A toast is posted first, then the API call runs, then
		// the in-memory tweet is flagged and onTweetUpdated runs on the UI thread. On failure, the
		// exception text, or the rate limit text when fewer than 1 request is left, is stored for
		// a later error dialog; no dialog is opened here.
		showSpinner(true); 		
		Thread t1 = new Thread(new Runnable() {
            public void run() {
            	try {
            		mHandler.post(new Runnable() {
            			public void run() {
            				try {
            					Toast t = Toast.makeText(GalvibexActivity.this,
            							getText(R.string.info_adding_to_favorites),
            							Toast.LENGTH_SHORT);
            					t.show();            					
            				} catch (Exception e) {}
            			}
            		});
            		capi.createFavorite(t.id);
            		// The flag is set on the worker thread before the posted UI runnable runs.
            		t.favorite = true;
                    mHandler.post(new Runnable() {
                        public void run() {
                        	try {
                        		onTweetUpdated();
                        		showSpinner(false);
                        	} catch (Exception e) { Log.i(TAG,"Switched on/off very fast? View was not visible any more"); }
                        }
                    });					
				} catch (TwitterException et) {
					Log.i("TwidroydClient", ": " + et.toString());
					setPopUpMessage(et.toString());
					try {
						// This check makes its own API call; if that call fails, the exception
						// text stays as the message.
						if (capi.getTwitterApi().getRateLimitStatus() < 1) {
							setPopUpMessage(getRateLimitMessage().toString());
						}
					} catch (Exception e) {
						// do nothing..
					}
                    
					mHandler.post(new Runnable() {
						public void run() {
							try {
								showSpinner(false);
							} catch (Exception e) { Log.i(TAG,"Switched on/off very fast? View was not visible any more"); }
						}
					});       
					et.printStackTrace();
				}
            }
		});
		t1.start();
		trackEvent("tweet","favorite");
    }
    
    /**
     * Works like makeFavorite but removes the favorite, and also redraws the list with showTweets.
     */
    public void destroyFavorite(final TwitterApiWrapper.Tweet t) {    	    			
		
		showSpinner(true); 		
		Thread t1 = new Thread(new Runnable() {
            public void run() {
            	try {
            		mHandler.post(new Runnable() {
            			public void run() {
            				try {
            					Toast t = Toast.makeText(GalvibexActivity.this,
            							getText(R.string.info_removing_favorites),
            							Toast.LENGTH_SHORT);
            					t.show();            					
            				} catch (Exception e) {}
            			}
            		});
            		capi.destroyFavorite(t.id);
            		t.favorite = false;
                    mHandler.post(new Runnable() {
                        public void run() {
                        	try {
                        		onTweetUpdated();
                        		showTweets(true);
                        		showSpinner(false);
                        	} catch (Exception e) { Log.i(TAG,"Switched on/off very fast? View was not visible any more"); }
                        }
                    });					
				} catch (TwitterException et) {
					Log.i("TwidroydClient", ": " + et.toString());
					setPopUpMessage(et.toString());
					try {
						if (capi.getTwitterApi().getRateLimitStatus() < 1) {
							setPopUpMessage(getRateLimitMessage().toString());
						}
					} catch (Exception e) {
						// do nothing..
					}

					mHandler.post(new Runnable() {
						public void run() {
							try {
								showSpinner(false);
							} catch (Exception e) { Log.i(TAG,"Switched on/off very fast? View was not visible any more"); }
						}
					});       
					et.printStackTrace();
				}
            }
		});
		t1.start();
    }
    
    /** Location based tasks and mapping **/
    
    
    protected void showLocationDialog() {
    	myShowDialog(DIALOG_LOCATION);
    }
    
    
    /****** [Dialog] Tweet related context menu actions *********/
    
    
   	public void tweetCopyToClipBoard() {
		// Copies "@" and the screen name, followed directly by the tweet text.
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		clipboard.setText("@" + currentStatus.user_screenname + currentStatus.text);
		Toast.makeText(getWindow().getContext(),
				getText(R.string.info_copiedtoclipboard), Toast.LENGTH_SHORT)
				.show();    		
		trackEvent("tweet","copy_to_clipboard");
    	}
	
	/**
	 * Opens the mobile sharer page with two encoded parameters: the tweet address, built from the
	 * screen name, "/statuses/" and the id, and the text followed by the share line. Nothing
	 * happens without a current tweet.
	 */
	void tweetShareWithFacebook() {

		if (currentStatus != null) {
			Uri uri = Uri
					.parse("http://m.facebook.com/sharer.php?u="
							+ java.net.URLEncoder.encode("http://twitter.com/"
									+ currentStatus.user_screenname
									+ "/statuses/" + currentStatus.getId())
							+ "&ui_type=s&t="
							+ java.net.URLEncoder.encode("@"
									+ currentStatus.user_screenname
									+ currentStatus.getText()+" "+getText(R.string.dialog_button_share_text1)));
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// This extra tags the browser request with this package.
			intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
			startActivity(intent);
			trackEvent("tweet", "sharefacebook"); 
		}
		
	}
    
	/**
	 * Shares through any app that accepts text/plain. Besides the subject and the formatted text,
	 * it adds raw tweet fields under plain keys for receivers that read them.
	 */
	protected void tweetShare() {		

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT,
				getText(R.string.dialog_button_share_title));
		
		sendIntent.putExtra(Intent.EXTRA_TEXT, "@" + currentStatus.user_screenname + ":\n\n"
				+ currentStatus.getText()+"\n\n"
				+ getText(R.string.dialog_button_share_text1));
		
		sendIntent.putExtra("tweet", currentStatus.getText());
		sendIntent.putExtra("tweet_id", currentStatus.id);
		sendIntent.putExtra("name", currentStatus.user_name);
		sendIntent.putExtra("screenname", currentStatus.user_screenname);
		sendIntent.putExtra("avatar", currentStatus.user_avatar);
		sendIntent.putExtra("latitude", currentStatus.latitude);
		sendIntent.putExtra("longitude", currentStatus.longitude);
		sendIntent.setType("text/plain");
		
		startActivity(Intent.createChooser(sendIntent, null));
		trackEvent("tweet","share");
	}    
	
	protected void tweetRetweetWithComment() {
		setUpdateText("RT @" + currentStatus.user_screenname + " "
				+ currentStatus.text);
		showTweetBox(true);
		trackEvent("tweet","retweet_with_comment");    		
	}
	
	/**
	 * With more than one account, the user first picks which account retweets; otherwise a yes/no
	 * confirmation uses the current account.
	 */
	protected void tweetRetweet() {
        TwitterApiPlus twitter = getCachedApi();
        if (twitter.getAccounts().size() > 1) {
        	myShowDialog(DIALOG_RETWEET_PROFILES);
        }
        else {
        	myShowDialog(DIALOG_RETWEET_AREYOUSURE);
        }
		trackEvent("tweet","retweet");
	}    
	
	/**
	 * Deletes currentStatus.id from the cache, removes the first list entry whose id equals
	 * tweet_id, and refreshes the adapter.
	 */
	public void deleteCachedTweet(long tweet_id) {		
		
		// Remove the tweet from the local cache and from the list
		capi.deleteTweet(new Long(currentStatus.id));
		
		if (listadapter != null) {
			Iterator i = listadapter.getTweets().iterator();
			TwitterApiWrapper.Tweet t;
			while (i.hasNext()) {
				t = (TwitterApiWrapper.Tweet) i.next();
				if (t.id == tweet_id) {
					listadapter.getTweets().remove(t);					
					listadapter.notifyDataSetChanged();                	
					// Returns right after the removal, so the iterator is not used again once the
					// list has changed.
					return;
				}
			}
		}
		
	}
    
    /**
     * Points currentStatus at the tweet with this id, searching the adapter's list first and the
     * cache second, and returns whether it was found. If reading the list throws, the cache is
     * asked, and the method returns true unless that lookup throws too.
     */
    public boolean setCurrentStatus(long tweet_id) {
    	try { 
    		for (Object o : (ArrayList) listadapter.getTweets()) {
    			TwitterApiWrapper.Tweet t = (TwitterApiWrapper.Tweet) o;
    			if (t.id==tweet_id) {
    				currentStatus = t;
    				return true;
    			}
    		}
    	} catch (Exception e){ 
    		// the list could not be read, load the tweet from the cache
    		try {
    			currentStatus = capi.getTweet(tweet_id);
    			return true;
    		} catch (Exception e2) {
    			e2.printStackTrace();
    			return false;
    		}
    	}

    	// not in the list, try the cache
    	boolean found = false;
    	// A tweet missing from both the list and the cache leaves currentStatus null and returns
    	// false.
    	try {
    		currentStatus = capi.getTweet(tweet_id);
    		found = currentStatus != null;
    	} catch (Exception e) {
    	}
    	return found;
	}
    
	
	/**
	 * Loads a direct message from the database. When the cursor has no row, it scans the adapter's
	 * items as DirectMessage objects. With no match, currentMessage keeps its old value.
	 */
	public void setCurrentMessage(long tweet_id) {
		
		try {
			currentMessage = capi.DBgetMessage(tweet_id);
		} catch (CursorIndexOutOfBoundsException e) {
			Iterator i = listadapter.getTweets().iterator();
			TwitterApiWrapper.DirectMessage t;
			while (i.hasNext()) {
				t = (TwitterApiWrapper.DirectMessage) i.next();
				if (t.getId()==tweet_id) {
					currentMessage = t;
					return;
				}
			}
		}		
	}
    
    /**
     * Runs UpdateProfileImageTask with one parameter object holding the file, the user and the
     * account.
     */
    protected void updateProfileImage(TwitterAccount account, String filename, TwitterApiWrapper.User user) {
    	(new UpdateProfileImageTask()).execute(new UpdateProfileImageParams[]{new UpdateProfileImageParams(filename, user,account)});
	}



    /**
     * Keeps at most one loading dialog: a dialog already showing is dismissed first, and the new
     * one can be cancelled with Back.
     */
    protected void showLoadingDialog(String message) {
        if(dialogLoading != null && dialogLoading.isShowing()) {
            dialogLoading.dismiss();
            dialogLoading = null;
        }
        dialogLoading = new ProgressDialog(this);
        dialogLoading.setMessage(message);
        dialogLoading.setIndeterminate(true);
        dialogLoading.setCancelable(true);
        dialogLoading.show();
    }

    public void hideLoadingDialog(){
        if(dialogLoading != null) {
            try{
                dialogLoading.dismiss() ;
                dialogLoading = null;
            }catch(Exception e){}
        }
    }
    /**
     * Uploads a photo or video for the chosen account and adds the resulting link to the draft.
     * Custom builds require a Twitter account. Otherwise a non-Twitter choice falls back to the
     * default Twitter account, and if there is none an error is shown. Providers that need a
     * frontend task are called directly; the others run on a worker thread behind the progress
     * dialog.
     */
    public void uploadImage(final TwitterAccount selected_account, final String photoFilename, final String caption) {

        if(GalvibexCustomization.IS_CUSTOM_BUILD && ! selected_account.isTwitter() ) {
            setPopUpMessage(getText(R.string.twitter_account_needed).toString() );
            myShowDialog(DIALOG_GALVIBEX_ERROR);
            return ;
        }

        // This changes the shared API's account for later calls as well.
        capi.getTwitterApi().setAccount( selected_account );
        if( ! getCachedApi().getTwitterApi().getAcount().isTwitter() ) {
            TwitterAccount acct = TwitterAccount.getDefaultTwitterAccount( TwitterApiPlus.getDB(getBaseContext() ) );
            if( acct == null ) {
                Log.i(TAG, getText(R.string.twitter_account_needed).toString() );
                setPopUpMessage(getText(R.string.twitter_account_needed).toString() );
                myShowDialog(DIALOG_ERROR);
          
                return ;
            }
            Log.i(TAG, "Using existing Twitter Account" );
            capi.getTwitterApi().setAccount(acct);
        }
        // The provider and the signature headers below are built from the account now on the
        // shared API: the selected one, or the default Twitter account that replaced it.
        final TwitterAccount upload_account = getCachedApi().getTwitterApi().getAcount();
        
        // The file name decides between the video provider and the image provider preference,
        // which default to "yfrogvideo" and "tweetphoto".
        if (YFrogVideo.isVideo(photoFilename)) {
        	photoapi = YFrogVideo.getInstance(upload_account, prefs.getStringPref("video_provider", "yfrogvideo") );
        	
        }
        else {
        	photoapi = PhotoProvider.getInstance(upload_account, prefs.getStringPref( "image_provider2"  , "tweetphoto"), prefs.getImageQuality() );
        }
        	
        // The title is set before the dialog is shown, so both a newly built and a cached progress
        // dialog carry the provider's name.
        customDialogTitle = photoapi.getServiceName();
        myShowDialog( DIALOG_PHOTO_PROGRESS, photoapi.getServiceName() );
        
        // These providers are called on the calling thread with the same arguments as the
        // background path. OAuth accounts also pass signature headers.
        if( photoapi.requireFrontendTask() ) {
            try {
                if( upload_account.isOAUTH() ) {
                    photoapi.uploadPhoto(photoFilename, this,prefs, mHandler, textMessage, mProgressDialog
                            , caption, capi.getTwitterApi().getSignatureHeaders(upload_account, photoapi.needXMLSignature() ));
                }
                else {
                    photoapi.uploadPhoto(photoFilename, this,prefs, mHandler, textMessage, mProgressDialog, caption, null);
                }

            } catch (TwitterException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            // Without a frontend task the upload runs in the background with a progress bar
            mProgressDialog.setProgress(10);
            // The worker waits for the upload to finish; the UI thread then appends the returned
            // URL.
            new Thread(new Runnable(){
                public void run() {
                                try {

                                    if( upload_account.isOAUTH() ) {
                                        uploaded_photo_url= photoapi.uploadPhoto(photoFilename, GalvibexActivity.this,prefs,
                                                mHandler, textMessage, mProgressDialog
                                                , caption , capi.getTwitterApi().getSignatureHeaders(upload_account, photoapi.needXMLSignature() ) );
                                    }
                                    else {
                                        uploaded_photo_url= photoapi.uploadPhoto(photoFilename, GalvibexActivity.this,prefs,
                                        mHandler, textMessage, mProgressDialog, caption, null );
                                    }
                            is_sending=false;

                            if(uploaded_photo_url != null ) {
                                mHandler.post(new Runnable(){
                                            public void run() {
                                                textMessage.setText( textMessage.getText() + " " + uploaded_photo_url );
                                                showTweetBox(true);
                                                Toast.makeText(GalvibexActivity.this, getText(R.string.photo_uploaded ) , Toast.LENGTH_LONG).show();
                                        }
                                });

                            }
                        } catch (TwitterException e) {
                            Log.i(TAG , ": " + e.toString() );
                            popupMessage=getText(R.string.alert_connection_failed_sentence).toString();
                            e.printStackTrace();
                             mHandler.post(new Runnable(){
                                    public void run() {
                                        // DIALOG_PHOTROID_ERROR shows popupMessage under the
                                        // provider's name.
                                        myShowDialog(DIALOG_PHOTROID_ERROR);
                                        is_sending=false;
                                    }});

                        } catch (IOException e) {
                            Log.i(TAG, ": " + e.toString() );
                            e.printStackTrace();
                            popupMessage=getText(R.string.alert_connection_failed_sentence).toString();
                            mHandler.post(new Runnable(){
                                public void run() {
                                    myShowDialog(DIALOG_PHOTROID_ERROR);
                                    is_sending=false;
                                }});
                        }

                        // Runs after success and after both kinds of error, closing the spinner
                        // and the progress dialog and releasing the send lock.
                        mHandler.post(new Runnable(){
                                    public void run() {
                                       showSpinner(false);
                                        mProgressDialog.dismiss();
                                        is_sending=false;
                                }});

                        trackEvent("attach", photoapi.getServiceName() );

                }}).start();

        }

    }

    /**
     * Sets the static exit flag, saves the timeline position, logs out of the API and finishes
     * this screen. Other instances finish when they next resume.
     */
    public void exitApplication( boolean clearPersonalSettings ) {

        isExiting = true;
        saveTimelineposition();

        capi.logout( getApplicationContext() );

        finish();
    }

    /**
     * Saves the time of the top visible tweet as last seen. If that index is out of range, the
     * current time is stored instead. An empty list saves nothing.
     */
    protected void saveTimelineposition() {
        if( tweetlists.size() > 0 ) {
            try {
                TwitterApiWrapper.Tweet t = (TwitterApiWrapper.Tweet)tweetlists.get( last_visibleItem_position );
                prefs.setLastSeenTweetTimeStamp(TwitterApiPlus.getDB(this), t.createdAt);
            }catch( IndexOutOfBoundsException e ) {
                prefs.setLastSeenTweetTimeStamp(TwitterApiPlus.getDB(this), System.currentTimeMillis());
            }
        }
    }


    /**
     * Shows or hides the arrows with a 500 ms fade. With mCurrentPosition set to 20, 20 > 0 and 20
     * < 100, so both arrows are shown whenever they are hidden.
     */
    protected void updateNextPrevControls() {
        mCurrentPosition = 20;

        boolean showPrev = (mCurrentPosition > 0) ;
        boolean showNext = (mCurrentPosition < 100) ;

        Animation a;

        if(mPrevImageView != null && mNextImageView != null){
            boolean prevIsVisible = mPrevImageView.getVisibility() == View.VISIBLE;
            boolean nextIsVisible = mNextImageView.getVisibility() == View.VISIBLE;

            if(showPrev  && !prevIsVisible){

                a = mShowPrevImageViewAnimation;
                a.setDuration(500);
                a.startNow();
                mPrevImageView.setAnimation(a);
                mPrevImageView.setVisibility(View.VISIBLE);

            } else if(!showPrev && prevIsVisible){
                a = mHidePrevImageViewAnimation;
                a.setDuration(500);
                a.startNow();
                mPrevImageView.setAnimation(a);
                mPrevImageView.setVisibility(View.GONE);
            }

            if(showNext && !nextIsVisible){
                a = mShowNextImageViewAnimation;
                a.setDuration(500);
                a.startNow();

                mNextImageView.setAnimation(a);
                mNextImageView.setVisibility(View.VISIBLE);
            } else if(!showNext && nextIsVisible){
                a = mHideNextImageViewAnimation;
                a.setDuration(500);
                a.startNow();
                mNextImageView.setAnimation(a);
                mNextImageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the arrows on touch only with several accounts, hover buttons enabled and the
     * dismissal flag off. Any pending hide is cancelled first.
     */
    protected void showOnScreenControls(){
        if (mHandler != null && accountSpinner != null && accountSpinner.isMultiAccount()  && ! prefs.isDisableHoverButtons() &&! dismiss_onscreen_controls ) {
            mHandler.removeCallbacks(mDismissOnScreenControlsRunnable);
            updateNextPrevControls();
        }
    }

    /**
     * Hides the arrows 1500 ms after the last touch. Removing the earlier callback means each
     * touch restarts the delay.
     */
    protected void scheduleDismissOnScreenControls(){
        if(mHandler != null){
            mHandler.removeCallbacks(mDismissOnScreenControlsRunnable);
            mHandler.postDelayed(mDismissOnScreenControlsRunnable, 1500);
        }
    }

    /**
     * Creates the hide runnable. It fades out any visible arrow and makes it INVISIBLE, which
     * keeps its space, whereas updateNextPrevControls uses GONE.
     */
    protected void setupDismissOnScreenControlRunnable() {
        mDismissOnScreenControlsRunnable = new Runnable() {
            @Override
            public void run() {
                Animation a;

                {
                    if(mNextImageView.getVisibility() == View.VISIBLE){
                        a = mHideNextImageViewAnimation;
                        a.setDuration(500);
                        a.startNow();

                        mNextImageView.setAnimation(a);
                        mNextImageView.setVisibility(View.INVISIBLE);
                    }
                    if(mPrevImageView.getVisibility() == View.VISIBLE){
                        a = mHidePrevImageViewAnimation;
                        a.setDuration(500);
                        a.startNow();

                        mPrevImageView.setAnimation(a);
                        mPrevImageView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        };
    }
    /**
     * Sees every touch before the views do: a press shows the arrows and a release schedules their
     * hiding. The event always continues on to super.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent m){

        if(! prefs.isDisableHoverButtons() ) {

        switch(m.getAction()){
            case MotionEvent.ACTION_DOWN:
                showOnScreenControls();
                break;

            case MotionEvent.ACTION_UP:
                scheduleDismissOnScreenControls();
                break;

            default:
                break;
        }
        }

        return super.dispatchTouchEvent(m);
    }
    /**
     * Follows a user on a worker thread. The static isUpdating flag, set here on the UI thread,
     * turns away a second follow, unfollow or block while one runs, and both success and failure
     * clear it.
     */
    public void follow(final  String the_username ) {

        if (!isUpdating) {
            showSpinner(true);
            isUpdating = true;
        } else {
            return;
        }

        final Thread background = new Thread(new Runnable() {

            public void run() {

                try {

                    getCachedApi().getTwitterApi().befriend(the_username);
                    mHandler.post(new Runnable() {
                                    public void run() {
                                        try {
                                              isFollowing = true;
                                              Toast.makeText(GalvibexActivity.this,
                                                      getText(R.string.info_now_following) + " " + the_username, Toast.LENGTH_LONG).show();                       showSpinner(false);                                        
                                          isUpdating = false;
                                        } catch (Exception e) {
                                            isUpdating = false;
                                        }
                                    }
                                });
                } catch (Exception e) {
                    Log.i("BeFriend EXEPTION", ": " + e.toString());
                    // The error text is just the service name followed by " Error".
                    popupMessage = capi.getAccount().serviceName() + " Error";
                    mHandler.post(new Runnable() {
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
        });

        background.start();

    }

    /**
     * Fetches the subscribed lists on a worker thread behind a loading dialog, then reopens the
     * list dialog, whose onStart rebuilds the buttons from the database.
     */
    public void refreshSubscribedLists() {

        showLoadingDialog(getText(R.string.info_dialog_refreshing).toString());
        final Thread background = new Thread(new Runnable() {

            public void run() {

                try {
                    getCachedApi().syncSubscribedLists();
                    mHandler.post(new Runnable() {
                                    public void run() {
                                        try {
                                              myShowDialog(DIALOG_LIST_VIEW);
                                              hideLoadingDialog() ;
                                          isUpdating = false;
                                        } catch (Exception e) {
                                            isUpdating = false;
                                        }
                                    }
                                });
                } catch (Exception e) {
                    Log.i(TAG, "refreshSubscribedLists: " + e.toString());
                    popupMessage = capi.getAccount().serviceName() + " Error";
                    mHandler.post(new Runnable() {
                                public void run() {
                                    try {
                                        myShowDialog(DIALOG_ERROR);
                                        hideLoadingDialog();
                                    } catch (Exception e) {
                                    }
                                }
                            });
                    isUpdating = false;
                     e.printStackTrace();

                }
            }
        });

        background.start();

    }

    /**
     * Builds the rate limit text from the wrapper's static counters. The reset time is in seconds
     * and is multiplied by 1000 to give milliseconds for the "h:mm a" format in the device time
     * zone, for example "3:05 PM".
     */
    public String getRateLimitMessage() {

        SimpleDateFormat formatter   = new SimpleDateFormat("h:mm a");
        return  getText(R.string.alert_rate_limit) +
                "\n\nMaximum Requests: " + TwitterApiWrapper.server_rate_max +
                "\nRequests Left: " + TwitterApiWrapper.server_rate_limit +
                "\nReset at: " +  formatter.format( TwitterApiWrapper.server_rate_reset * 1000L );

    }

    /**
     * Unfollows in the same way as follow, but also shows which account is used before starting,
     * and sets the connection-failed text on error.
     */
    public void unfollow(final String the_username) {

        if (!isUpdating) {
            isUpdating = true;
            showSpinner(true);
            Toast.makeText(this, getText(R.string.info_unfollow_account)+": " + getCachedApi().getAccount().toString() , Toast.LENGTH_LONG).show();
        } else {
            return;
        }

        final Thread background = new Thread(new Runnable() {

            public void run() {

                try {

                    getCachedApi().getTwitterApi().breakFriendship(the_username);
                    mHandler.post(new Runnable() {
                                    public void run() {
                                        try {
                                            isFollowing = false;
                                            showSpinner(false);
                                          isUpdating = false;
                                          Toast.makeText(GalvibexActivity.this,
                                              getText(R.string.info_unfollow).toString() + " " + the_username + ".", Toast.LENGTH_LONG).show();
                                        } catch (Exception e) {
                                            isUpdating = false;
                                        }
                                    }
                                });
                } catch (Exception e) {
                    Log.i("BeFriend EXEPTION", ": " + e.toString());
                    setPopUpMessage(getText( R.string.alert_connection_failed_sentence).toString() );
                    mHandler.post(new Runnable() {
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
        });
        background.start();

    }

    /**
     * Blocks a user and removes all of their cached tweets on a worker thread, under the same
     * isUpdating lock.
     */
    public void blockuser(final String the_username) {

        if (!isUpdating) {
            showSpinner(true);
            isUpdating = true;
        } else {
            return;
        }

        final Thread background = new Thread(new Runnable() {

            public void run() {

                try {

                    getCachedApi().getTwitterApi().blockUser(the_username);
                    // Cached tweets are removed only after the block call has succeeded.
                    getCachedApi().removeAllTweetsByUsername(the_username);

                    mHandler.post(new Runnable() {
                                    public void run() {
                                        try {
                                            showSpinner(false);
                                          isUpdating = false;
                                          Toast.makeText(GalvibexActivity.this,
                                              getText(R.string.info_user_blocked_1) + " " + the_username + " " + getText(R.string.info_user_blocked_2), Toast.LENGTH_LONG).show();
                                        } catch (Exception e) {
                                            isUpdating = false;
                                        }
                                    }
                                });
                } catch (Exception e) {
                    Log.i("Block user EXEPTION", ": " + e.toString());
                    popupMessage = capi.getAccount().serviceName()+"Twitter Error";
                    mHandler.post(new Runnable() {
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
        });
        background.start();

    }
	
	/**
	 * Unblocks under the same lock. While the lock is busy, the call returns without any message.
	 */
	public void unblockuser(final String the_username) {
		if (!isUpdating) {
			showSpinner(true);
			isUpdating = true;
			new Thread(new Runnable() {
				public void run() {
					try { 
						getCachedApi().getTwitterApi().unblockUser(the_username);
						
						mHandler.post(new Runnable() {
							   public void run() {
								   try { 
									   showSpinner(false);
									   isUpdating = false;
										Toast.makeText(GalvibexActivity.this, getText(R.string.info_user_unblocked_1)+" "+the_username+" "+getText(R.string.info_user_unblocked_2), Toast.LENGTH_LONG).show();
								   }
								   catch (Exception e) {
									   isUpdating = false;
								   } 
							   }
							});

					} catch (Exception e) {
						Log.i("Unblock EXEPTION", ": " + e.toString());
						popupMessage = capi.getAccount().serviceName() + "Twitter Error";
						mHandler.post(new Runnable() {
							public void run() {
								try {
									myShowDialog(DIALOG_ERROR);
									showSpinner(false);
								} catch (Exception e) {}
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
	 * Older accelerometer callback with the same timing and speed test as the SensorEvent form,
	 * but here a shake is only logged.
	 */
	public void onSensorChanged(int sensor, float[] values) {
		if (sensor != SensorManager.SENSOR_ACCELEROMETER) return;
		long curTime = System.currentTimeMillis();
		// only allow one update every 100ms.
		if ((curTime - lastUpdate) > 100) {
			long diffTime = (curTime - lastUpdate);
			lastUpdate = curTime;

			x = values[SensorManager.DATA_X];
			y = values[SensorManager.DATA_Y];
			z = values[SensorManager.DATA_Z];

			// The change in the summed axes per millisecond, times 10000: a change of 22.22 over
			// 101 ms gives about 2200, the threshold.
			float speed = Math.abs(x+y+z - last_x - last_y - last_z) / diffTime * 10000;

			if (speed > 2200) {
				Log.i(TAG, "Shake Galvibex, Shake!!!!");
				// do nothing...
			}
			last_x = x;
			last_y = y;
			last_z = z;
		}
	}
	
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Refreshes on a shake. Readings are taken at most every 100 ms, and the change in the summed
     * axes is scaled by the elapsed time. Above 2200 the phone gives a short buzz and updateTweets
     * runs.
     */
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            long curTime = System.currentTimeMillis();
            // only allow one update every 100ms.
            if ((curTime - lastUpdate) > 100) {
                long diffTime = (curTime - lastUpdate);
                lastUpdate = curTime;

                x = event.values[SensorManager.DATA_X];
                y = event.values[SensorManager.DATA_Y];
                z = event.values[SensorManager.DATA_Z];

                float speed = Math.abs(x+y+z - last_x - last_y - last_z) / diffTime * 10000;

                if (speed > 2200) {
                    Log.i(TAG, "Shake Galvibex, Shake!!!!");
        
                	// short vibration as feedback before refreshing
                  	long pattern[] = { 30, 30 };
                  	Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                  	// The pattern {30, 30} waits 30 ms and then vibrates for 30 ms; -1 means no
                  	// repeat.
                  	if (vibrator != null) vibrator.vibrate(pattern, -1);
                  	
                  	updateTweets();
                }
                last_x = x;
                last_y = y;
                last_z = z;
            }
        }
    }
     
     
	/**
	 * Registers for accelerometer events at game rate, but only in premium mode with the shake
	 * preference on. If registration fails, for example on a device without an accelerometer, the
	 * listener is unregistered again.
	 */
	public void enableShakeDetector() {
		if (GalvibexCustomization.PREMIUM_ENABLE && !disableShake) {
			if (prefs.enableRefreshOnShake()) {
				sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
				boolean accelSupported = sensorMgr.registerListener(this,
						sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						SensorManager.SENSOR_DELAY_GAME);

				if (!accelSupported) {
					// no accelerometer on this device
					sensorMgr.unregisterListener(this, sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
				}
			}
		}
	}

	/**
	 * Unregisters under the same checks as enableShakeDetector.
	 */
	public void disableShakeDetector() {
		if (GalvibexCustomization.PREMIUM_ENABLE && !disableShake) {
			if (prefs.enableRefreshOnShake()) {
				sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
				sensorMgr.unregisterListener(this, sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
			}
		}
	}
	
	// ============================================================        
    
	
	// ============================================================
	// Functions that implement IPC for fetching userpicture
	
	public static void setIpc_user_id(long ipc_user_id) {
		GalvibexActivity.ipc_user_id = ipc_user_id;
	}

	public static long getIpc_user_id() {
		return ipc_user_id;
	}

	// ================================================================================================================	

	// === ERROR HANDLING
	protected void showToastFromThread(final CharSequence text, final int lengthLong) {
		// Toasts have to be shown on the UI thread, so worker threads post them through mHandler.
		mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(getBaseContext(), text, lengthLong).show();
			}
		});
	}
	
	/**
	 * Sorts a TwitterException into unrecoverable cases, which show DIALOG_ERROR and set
	 * recoverable_error to false, and recoverable cases, which may show defaultErrorDialog. The
	 * checks run in order, and the first matching text or reason wins. It returns whether the
	 * error counts as recoverable and clears isUpdating in every branch.
	 */
	protected boolean handleTwitterException_is_recoverable(TwitterException e, final int defaultErrorDialog) {
		boolean recoverable = false;
		e.printStackTrace();
		recoverable_error = true;
		isUpdating = false;
																						
		if (e.toString().contains("Incorrect signature")) {
			recoverable =  false;
			setPopUpMessage(getText(R.string.alert_incorrect_signature).toString());
			isUpdating = false;
			mHandler.post(new Runnable() {   public void run() {  hideLoadingDialog(); showSpinner(false); myShowDialog(DIALOG_ERROR); }  });
			recoverable_error = false;
		}
		
		else if (e.getReason() == 14) {												
			// For reason 14, the text is built from two strings placed around the exception
			// message.
			recoverable = false;
			setPopUpMessage(getText(R.string.dm_message_cantsend1).toString() + " "+e.getMessage()+" "+getText(R.string.dm_message_cantsend2).toString());
			isUpdating = false;
			mHandler.post(new Runnable() {   public void run() {  showSpinner(false); myShowDialog(DIALOG_ERROR); }  });
			recoverable_error = false;
		}
		
		else if (e.toString().contains("Status is a duplicate")) {
			recoverable =  false;
			setPopUpMessage(getText(R.string.alert_duplicate_message).toString());
			isUpdating = false;
			mHandler.post(new Runnable() {   public void run() {  showSpinner(false); myShowDialog(DIALOG_ERROR); }  });
			recoverable_error = false;
		}
		
		else if (e.toString().contains("There was an error creating your search")) {
			recoverable =  false;
			setPopUpMessage(getText(R.string.alert_cant_create_search).toString());
			isUpdating = false;
			mHandler.post(new Runnable() {   public void run() {  showSpinner(false); myShowDialog(DIALOG_ERROR); }  });
			recoverable_error = false;
		}

				
		else if (e.toString().contains("Could not authenticate you")) {
			recoverable =  false;
			setPopUpMessage(getText(R.string.alert_authentication_failed).toString());
			isUpdating = false;
			mHandler.post(new Runnable() {   public void run() {  setProgressAndMessage(100, getText(R.string.alert_authentication_failed)); hideLoadingDialog();myShowDialog(DIALOG_ERROR); }  });
			recoverable_error = false;
		}
		
		else if (firstRefresh && e.getReason() == 1) { // connection error on first refresh
			// Reason 1 is handled here only on the first refresh; later it falls through to the
			// final branch.
			recoverable =  true;
			isUpdating = false;
			mHandler.post(new Runnable() {   public void run() {  showSpinner(false); setProgressAndMessage(100, getText(R.string.alert_connection_failed)); myShowDialog(defaultErrorDialog); hideLoadingDialog();}  });
			recoverable_error = true;
		}
		
			
		else if (e.toString().contains("Twitter is over capacity.")) {
			recoverable =  true;
			isUpdating = false;
			setPopUpMessage(getText(R.string.alert_over_capacity).toString());
			mHandler.post(new Runnable() {   public void run() {  setProgressAndMessage(100, getText(R.string.alert_over_capacity_message)); myShowDialog(defaultErrorDialog); }  });
			recoverable_error = true;
		} 
			
		else { // any other error - show the rate limit message if the limit is used up
			recoverable =  true;
			try {
				isUpdating = false;
				
				capi.getTwitterApi();
				// For any other error, a dialog opens only when no requests are left, showing the
				// rate limit text; otherwise nothing is shown.
				if (TwitterApiWrapper.server_rate_limit == 0) {	
					setProgressAndMessage(100, getRateLimitMessage());
					setPopUpMessage(getRateLimitMessage().toString());
					mHandler.post(new Runnable() {
						public void run() {
							isUpdating = false;
							myShowDialog(defaultErrorDialog);
						}
					});
				}
			} 
			catch (Exception e2) {
				Log.i(TAG, "Exception "+e.toString()+" / "+e2.toString());
			}
			recoverable_error = true;
		}
		return recoverable;
	}
	
	// ================================================================================================================

	// Attaches a place to the next tweet and shows the location indicator
	private void setPlaceId(long place_id) {
        // Attaches a place id to the next tweet and shows the indicator; the coordinates are left
        // as they are.
        final ImageButton geoLocationIndicator = (ImageButton) findViewById(R.id.geolocation);
        if (geoLocationIndicator != null) 
        	mHandler.post(new Runnable() {
       			public void run() {
       				geoLocationIndicator.setVisibility(View.VISIBLE);
       			}
        	});
		this.current_place_id = place_id;
		trackEvent("attach", "place", String.valueOf(place_id));
		postLocation = true;
	}

	// Attaches coordinates to the next tweet and shows the location indicator
	public void setGeoLocation(double latitude, double longitude) {       
        // Coordinates replace any attached place, because the place id is set to 0. The indicator
        // change is posted, so worker threads may call this.
        final ImageButton geoLocationIndicator = (ImageButton) findViewById(R.id.geolocation);
        if (geoLocationIndicator != null)
        	mHandler.post(new Runnable() {
        		public void run() {
        			geoLocationIndicator.setVisibility(View.VISIBLE);
        		}
        	});
        
        trackEvent("attach", "geolocation");
		this.current_longitude = longitude;
		this.current_latitude = latitude;
		this.current_place_id = 0;
		postLocation = true;
	}

	
	// Hides the location indicator and resets the attached place and coordinates to 0
	public void removeGeoLocation() {
        // Detaches the location from the next tweet. The view change is posted, so sendTweet can
        // call this from its worker thread.
        final ImageButton geoLocationIndicator = (ImageButton) findViewById(R.id.geolocation);
        if (geoLocationIndicator != null)
        	mHandler.post(new Runnable() {
        		public void run() {
        			geoLocationIndicator.setVisibility(View.GONE);
        		}
        	});
		
		postLocation = false;
		current_place_id = 0;
		current_longitude = 0;
		current_latitude = 0;
	}

	// ========================================================
	
	public static void setIpc_showTrends(boolean b) {
		ipc_showTrends = b;
	}

	public static boolean isIpc_showTrends() {
		return ipc_showTrends;
	}
	// ================================================================================================================

    @Override
    protected void onDestroy() { super.onDestroy();}

    // ===========================================

    // Scrolls the list to the newest tweet that was already seen, unless the user has scrolled
    public void jump_to_timeline_position() {
    	// Scrolls to the last-seen position, but only before the user has scrolled. The loop runs
    	// from the end down to index 1 and keeps the first index whose tweet is at or after the
    	// saved time. The result is capped at size minus 8 and floored at 0; for example, 30
    	// tweets with a match at 27 give 22, and 5 tweets give 0.
    	if (no_user_scroll_interaction) {
    		int position = 0;
    		long lastseen_tweet_timestamp = prefs.getLastSeenTweetTimeStamp(TwitterApiPlus.getDB(this));
    		for (int i = tweetlists.size() - 1; i > 0; i--) {
    			if (((TwitterApiWrapper.Tweet) tweetlists.get(i)).createdAt >= lastseen_tweet_timestamp) {
    				position = i;
    				break;
    			}
    		}
    		if (position > tweetlists.size() - 8) position = tweetlists.size() - 8;
    		if (position < 0) position = 0;
    		
    		last_visibleItem_position = position;
    		selectable_item = position;
    		
    		// the selection is applied several times, as the list may not be laid out yet
    		mHandler.postDelayed(new Runnable() {
    			public void run() {
    				try {
    					getListView().setSelection(selectable_item);
    					firstRefresh = false;
    				} catch (Exception e) {
    					Log.i(TAG, "Switched on/off very fast? View was not visible any more");
    				}
    			}
    		}, 80);
    		// The same selection is applied at 80, 110, 130 and 150 ms, and each run also clears
    		// firstRefresh.
    		mHandler.postDelayed(new Runnable() {
    			public void run() {
    				try {
    					getListView().setSelection(selectable_item);
    					firstRefresh = false;
    				} catch (Exception e) {
    					Log.i(TAG, "Switched on/off very fast? View was not visible any more");
    				}
    			}
    		}, 110);
    		mHandler.postDelayed(new Runnable() {
    			public void run() {
    				try {
    					getListView().setSelection(selectable_item);
    					firstRefresh = false;
    				} catch (Exception e) {
    					Log.i(TAG, "Switched on/off very fast? View was not visible any more");
    				}
    			}
    		}, 130);
    		mHandler.postDelayed(new Runnable() {
    			public void run() {
    				try {
    					getListView().setSelection(selectable_item);
    					firstRefresh = false;
    				} catch (Exception e) {
    					Log.i(TAG, "Switched on/off very fast? View was not visible any more");
    				}
    			}
    		}, 150);
    	}
    }
    
    /**
     * Key listener for the entry box. On key down, Enter sends with the selected account unless
     * send-on-Enter is off. Enter is consumed on both down and up, so no line break is typed;
     * other keys pass through.
     */
    public class CharKeyCounterListener implements View.OnKeyListener {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean decr = false;
			if ((keyCode==KeyEvent.KEYCODE_ENTER) || (keyCode==KeyEvent.KEYCODE_ENTER)) {
				if (event.getAction() == KeyEvent.ACTION_DOWN && !prefs.isDisableSendOnEnter()) sendTweet(accountSpinner.getSelectedAccount());
				decr = true;
			}
			
			return decr;
		}
	}
    
    /**
     * Caption dialog shown before an upload. It fills the caption from the draft and lets the user
     * choose an account; on OK it uploads activity_result_upload_image_path with both.
     */
    public class AccountCaptionDialog extends Dialog {
    	LinearLayout buttonbox;
    	AccountSpinner dialogAccountSpinner;
    	EditText editText;
    	
    	public AccountCaptionDialog(Context context) { super(context); }

		public void onStart() {
			editText = (EditText) findViewById(R.id.caption);
			if (textMessage != null) editText.setText(textMessage.getText());
			
			// The account list is refreshed each time the dialog is shown.
			dialogAccountSpinner = (AccountSpinner) findViewById(R.id.dialogAccountSpinner);	dialogAccountSpinner.updateAccounts();
			
	        Button buttonOk =  (Button) findViewById(R.id.buttonOk);
	        buttonOk.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View v) { 
	        	  uploadImage(dialogAccountSpinner.getSelectedAccount(), activity_result_upload_image_path, editText.getText().toString());
	        	  dismiss(); 
	          }
			});
	                
	        Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
	        buttonCancel.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View v) { dismiss(); }
			});
	    }         
 	 
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_upload_caption_and_account);
			setTitle(getText(R.string.dialog_label_caption));
		}
    } 
    
    /*
     * Dialog that lets the user pick one of the accounts
     */
    public abstract class AccountDialog extends Dialog {
    	LinearLayout buttonbox;
    	
    	public AccountDialog(Context context) { super(context); }

		/**
		 * Only the cancel button is wired here; the account buttons are built in onCreate.
		 */
		public void onStart() {
	        Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
	        buttonCancel.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View v) { dismiss(); }
			});
	    }         
 

		 
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
	        setContentView(R.layout.dialog_accounts);
	        
	        setTitle(getText(R.string.dialog_complete_action_using));
        
	        buttonbox = (LinearLayout) findViewById(R.id.buttonBox); 

	        // Adds one button per account, tagged with its account id. addView(b, 0) puts each new
	        // button first, so the buttons appear in reverse account order.
	        for (TwitterAccount acc : capi.getAccounts()) {
	        	Button b = new Button(getBaseContext());
		        b.setTag(new Integer(acc.getAccount_id()));
		        b.setText(acc.toString());
		        b.setOnClickListener(new View.OnClickListener() {		
					@Override
					public void onClick(View v) {
						onSelectListener((Integer)(v.getTag()));
					} 
				});
		        
		        Log.i(TAG, "AccountDialog::onCreate >> "+acc.toString());
				buttonbox.addView(b, 0);
	        }
    	}
       
		/**
		 * Receives the account id of the tapped button.
		 */
		public abstract void onSelectListener(int account_id);
    }
    
    /**
     * Empty in this class; favorite changes call it on the UI thread.
     */
    public void onTweetUpdated() {        	}
    
	/**
	 * Grid menu adapter. Icons and labels come from two parallel arrays, and the positions match
	 * the click switch in assignDockLayouts.
	 */
	public class AppsAdapter extends BaseAdapter {
		
	    /**
	     * Twelve entries, in the same order and of the same length as mStringIds.
	     */
	    private Integer[] mThumbIds = { R.drawable.gridmenu_profile , 
	    								R.drawable.gridmenu_accounts ,
	    								R.drawable.gridmenu_outbox ,

	    		
	    								R.drawable.gridmenu_view_lists, 
	    								R.drawable.gridmenu_manage_lists ,
	    								R.drawable.gridmenu_favorites ,

	    								R.drawable.gridmenu_follower_requests , 
	    								R.drawable.gridmenu_twittersphere , 
	    								R.drawable.gridmenu_suggest_a_feature ,
	    								
	    								R.drawable.gridmenu_trends , 
	    		
	    								R.drawable.gridmenu_settings , 
	    								R.drawable.gridmenu_exit_application
	    								};

	    private Integer[] mStringIds = { R.string.menu_profile, 
										R.string.menu_accounts, 
										R.string.menu_outboxlisting, 
										
										R.string.menu_view_lists, 
										R.string.menu_manage_lists, 
										R.string.menu_favorites, 
		
										R.string.menu_follower_requests, 
										R.string.twittersphere, 
										R.string.menu_suggest_feature, 
										
										R.string.menu_trends, 
						
										R.string.menu_settings, 
										R.string.menu_exit
										};
	    
	    LayoutInflater mInflater;
	    
	    public AppsAdapter(Context c) { mInflater = LayoutInflater.from(c); }
	    
	    public int getCount() { return mThumbIds.length; }
	    public Object getItem(int position) { return position; }
	    public long getItemId(int position) { return position; }

	    
	    /**
	     * Reuses the row view when the grid passes one back, and inflates a new one only when
	     * convertView is null.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {	    	
	    	
	    	ViewHolder holder;
	    	// When convertView is not null, we can reuse it directly, there is no need to re-inflate it. We only inflate a new View when the convertView supplied by ListView is null.
	    	if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.gridmenu_item, null);
         
	            // Creates a ViewHolder and stores references to the two children views we want to bind data to.
	            holder = new ViewHolder();
	            holder.text = (TextView) convertView.findViewById(R.id.text1);
	            holder.icon = (ImageView) convertView.findViewById(R.id.image1);
	            convertView.setTag(holder);
	        } else { holder = (ViewHolder) convertView.getTag(); } 
	    	
	    	holder.icon.setImageResource(mThumbIds[position]);
	    	holder.text.setText(mStringIds[position]);
	    	
	    	return convertView;
	    }
	    
	    class ViewHolder {
	    	ImageView icon;
	        TextView text;
	    }
	}

    /**
     * Switches columns on a horizontal fling. A leftward fling longer than 120 px and faster than
     * 200 px/s goes to the previous column, and a rightward one to the next. For example, a fling
     * from x 400 to 250 travels 150 px leftward, so prevColumn runs.
     */
    public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, final float velocityY) {
            // Either event can be null, and such flings are ignored.
            if (e1 == null || e2 == null) return false;

            // swipe left / right switches the column
            if (e1.getX() - e2.getX() > 120.0F && Math.abs(velocityX) > 200.0F) {
                // The spinner field is looked up again in the layout before each switch.
                accountSpinner = (AccountSpinner) findViewById(R.id.account_spinner);
                accountSpinner.prevColumn();
                showTweets(true);
                return true;
            } else if (e2.getX() - e1.getX() > 120.0F && Math.abs(velocityX) > 200.0F) {
                accountSpinner = (AccountSpinner) findViewById(R.id.account_spinner);
                accountSpinner.nextColumn();
                showTweets(true);
                return true;
            }
            return false;
        }
    }

    public interface ReadyListener {
        public void ready(boolean succeeded, boolean finished);
    }

    /**
     * Receives the fixes requested by startGPSListener. Every fix updates the coordinates, but
     * only a fix that has an accuracy attaches them to the tweet, and one under 20 m stops the
     * listening.
     */
    private class MyLocationListener implements LocationListener {

        public void onLocationChanged(Location location) {
            // Initialize the location fields
            Log.i(TAG, "GPS Location changed:  " + location.getLatitude() + " / " + location.getLongitude());
            current_longitude = location.getLongitude();
            current_latitude = location.getLatitude();

            if (location.hasAccuracy()) {
                Log.i(TAG, "Location Accuracy: " + location.getAccuracy());
                setGeoLocation(current_latitude, current_longitude);
                if (location.getAccuracy() < 20) {
                    stopGPSListener();
                }
            }

        }

        public void onProviderDisabled(String provider) {
            Log.i(TAG, "GPS Provider disabled");
        }

        public void onProviderEnabled(String provider) {
            Log.i(TAG, "GPS Provider enabled");
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.i(TAG, "GPS Provider status changed");
        }

    }

    /**
     * Options dialog for currentStatus: link buttons taken from the text, profile, copy,
     * conversation, map, retweet, retweet with comment, direct message, delete or spam, reply,
     * reply-all, favorite or unfavorite, and sharing. onStart wires the buttons and shows or hides
     * them each time the dialog appears, so the dialog follows the current tweet even though it is
     * built only once.
     */
    public class TweetDialog extends Dialog {

        Context ctx;
        LinearLayout layout;
        protected LayoutInflater mInflater;

        public TweetDialog(Context context) {
            super(context);
            ctx = context;
            mInflater = LayoutInflater.from(ctx);
        }

        /**
         * Collects the links, then the mentions, then the hashtags in the tweet text into
         * tweetlinkarr, and makes one button per item with a divider after each, clearing the
         * holder first. A mention opens a profile, or a list when it contains a slash; a hashtag
         * starts a search; anything else opens as a web address.
         */
        public void populateLinks(LinearLayout buttonHolder) {

            LayoutInflater mInflater = LayoutInflater.from(GalvibexActivity.this.getBaseContext());
            tweetlinkarr = new ArrayList<CharSequence>();
            Pattern p1;
            Matcher m;

            p1 = MyLinkify.WEB_URL_PATTERN;
            m = p1.matcher(currentStatus.getText());
            m.matches();
            m.reset();
            while (m.find()) {
                tweetlinkarr.add(m.group());
            }

            // Collecting mentions stops at the first match of one character or less.
            p1 = TwitterApiPlus.USER_MATCHER;
            m = p1.matcher(currentStatus.getText());
            while (m.find() && m.group().trim().length() > 1) {
                tweetlinkarr.add(m.group());
            }

            p1 = TwitterApiPlus.HASHTAG_MATCHER;
            m = p1.matcher(currentStatus.getText());
            // A lone "#" is skipped; the hashtags after it are still collected.
            while (m.find()) {
                if (m.group().trim().length() <= 1) continue;
                Log.i(TAG, "Matcher: " + m.group());
                tweetlinkarr.add(m.group());
            }

            buttonHolder.removeAllViews();

            Button b;
            View divider;
            for (Object mygroup : tweetlinkarr.toArray()) {
                Log.i(TAG, "Button Title: " + ((String) mygroup).trim());
                // Buttons starting with "@" get the profile icon; all others get the view icon.
                b = (Button) mInflater.inflate(R.layout.referencebutton, null);
                b.setText(((String) mygroup).trim());
                if (((String) mygroup).trim().startsWith("@")) b.setCompoundDrawablesWithIntrinsicBounds(GalvibexActivity.this.getBaseContext().getResources().getDrawable(
                        R.drawable.tweet_viewprofile), null, null, null);
                else b.setCompoundDrawablesWithIntrinsicBounds(GalvibexActivity.this.getBaseContext().getResources().getDrawable(
                        R.drawable.tweet_view), null, null, null);
                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        TweetDialog.this.dismiss();

                        // Removing the cached dialog means the next showing builds it again.
                        removeDialog(DIALOG_URL_SELECTION);
                        // open the profile, list, search or link behind the button
                        String group = ((Button) v).getText().toString();

                        if (group.trim().startsWith("@")) {
                            if (!group.trim().contains("/")) {
                                group = "twitter://com.galvibex.twidroidprofile/" + group.trim().substring(1);
                                showProfile(group, currentStatus.account_id);
                                GalvibexActivity.this.trackEvent("tweetdialog", "open_profile");
                            } else {
                                // A mention with a slash is a list. "@owner/name" is stored as
                                // "/owner/name" before ListTimeline starts, and handed to it as
                                // the intent data, which that activity reads.
                                setIpc_listuri("/" + group.trim().substring(1));
                                Intent intent = new Intent(GalvibexActivity.this, ListTimeline.class).setData(Uri.parse(getIpc_listuri()));
                                startActivity(intent);
                                GalvibexActivity.this.trackEvent("tweetdialog", "open_list");
                            }
                        }

                        else if (group.trim().startsWith("#")) {
                            // A hashtag opens the search screen with the tag as the query.
                            performSearch(group.trim(), accountSpinner.getCurrentAccountId());
                            GalvibexActivity.this.trackEvent("tweetdialog", "hashtag", group);
                        }

                        else {
                            if (!group.startsWith("http")) group = "http://" + group;
                            Uri uri = Uri.parse(group);
                            GalvibexActivity.this.trackEvent("tweetdialog", "url", group);

                            // URL is a tweetphoto or plixi link? Show preview

                            if (group.contains("http://tweetphoto.com") || group.contains("http://plixi.com")) {
                                Intent a = new Intent(GalvibexActivity.this, PlixiPreview.class);
                                a.setData(uri);
                                startActivity(a);
                            } else if (prefs.isEnableInlineBrowser() && !uri.getScheme().equals("market")) {
                                // With the inline browser on, links that do not use the market
                                // scheme open in ImagePreview.
                                Intent i = new Intent(GalvibexActivity.this, ImagePreview.class);
                                i.setData(uri);
                                startActivity(i);
                            } else {
                                // open in external browser
                                Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
                                // The remaining links open in the external browser as a new task
                                // tagged with this package.
                                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                myIntent.putExtra("com.android.browser.application_id", GalvibexActivity.this.getPackageName());
                                startActivity(myIntent);
                            }
                        }
                    }
                });
                buttonHolder.addView(b);

                divider = new View(GalvibexActivity.this.getBaseContext());
                // Dividers copy the layout params of the referenceDivider view, which must be in
                // the activity's layout.
                divider.setLayoutParams(findViewById(R.id.referenceDivider).getLayoutParams());
                divider.setBackgroundResource(R.drawable.dock_bar_sep_gradient);
                buttonHolder.addView(divider);

                buttonHolder.invalidate();
            }

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.dialog_tweet);

            this.setTitle(GalvibexActivity.this.getText(R.string.dialogtitle_tweet_options));

            layout = (LinearLayout) findViewById(R.id.list);

        }

        /**
         * Runs before each showing. It switches the API and the spinner to the tweet's account
         * unless the sender is one of ours, rebuilds the link buttons and sets which actions are
         * visible.
         */
        @Override
        public void onStart() {

            // switch to the account the tweet belongs to
            if (!getCachedApi().setAccountByUserId((int) currentStatus.sender_id)) {
                // The account id is turned into its list position, which both the spinner and the
                // API switch use.
                final int order_id = getCachedApi().getAccountOrderIdFromAccountId(currentStatus.account_id);
                if (accountSpinner != null) mHandler.post(new Runnable() {
                    public void run() {
                        accountSpinner.setSelection(order_id);
                    }
                });
                getCachedApi().setAccountById(order_id);
            }

            populateLinks((LinearLayout) findViewById(R.id.links));

            Button buttonProfile = (Button) findViewById(R.id.buttonProfile);
            buttonProfile.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (currentStatus != null) showProfile(currentStatus.user_screenname, currentStatus.account_id);
                    TweetDialog.this.dismiss();
                }
            });

            // Copy tweet to clipboard for pasting outside of galvibex
            Button buttonCopy = (Button) findViewById(R.id.buttonCopy);
            buttonCopy.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    tweetCopyToClipBoard();
                    TweetDialog.this.dismiss();
                }
            });

            Button buttonConversation = (Button) findViewById(R.id.buttonViewConv);
            buttonConversation.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent conv = new Intent(GalvibexActivity.this, ConversationView.class);
                    // Hands the tweet and account ids over through the static IPC slots before the
                    // conversation screen starts.
                    setIpc_tweet_id(currentStatus.id);
                    setIPCAccountId(currentStatus.account_id);
                    startActivity(conv);

                    TweetDialog.this.dismiss();
                }
            });

            View buttonConversationDidvider = findViewById(R.id.buttonViewConvDivider);
            // The conversation button appears only for tweets that answer another one.
            if (currentStatus.in_reply_to_status_id > 0) {
                buttonConversation.setVisibility(View.VISIBLE);
                buttonConversationDidvider.setVisibility(View.VISIBLE);
            } else {
                buttonConversation.setVisibility(View.GONE);
                buttonConversationDidvider.setVisibility(View.GONE);
            }

            Button buttonMap = (Button) findViewById(R.id.buttonMap);
            buttonMap.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    Context ctx = GalvibexActivity.this.getBaseContext();
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q=" + currentStatus.latitude + "," + currentStatus.longitude + " "));
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    myIntent.putExtra("com.android.browser.application_id", ctx.getPackageName());
                    startActivity(myIntent);
                    TweetDialog.this.dismiss();
                    GalvibexActivity.this.trackEvent("tweet", "show_map");
                }
            });

            View buttonMapDidvider = findViewById(R.id.buttonMapDivider);
            // The map button needs both coordinates to be non-zero.
            if (currentStatus.latitude != 0 && currentStatus.longitude != 0) {
                buttonMap.setVisibility(View.VISIBLE);
                buttonMapDidvider.setVisibility(View.VISIBLE);
            } else {
                buttonMap.setVisibility(View.GONE);
                buttonMapDidvider.setVisibility(View.GONE);
            }

            Button buttonReTweet = (Button) findViewById(R.id.buttonReTweet);
            buttonReTweet.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    tweetRetweet();
                    TweetDialog.this.dismiss();

                }
            });

            Button buttonReTweetWithComment = (Button) findViewById(R.id.buttonReTweetwithComment);
            buttonReTweetWithComment.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    tweetRetweetWithComment();
                    TweetDialog.this.dismiss();

                }
            });

            Button buttonDirect = (Button) findViewById(R.id.buttonDirect);
            buttonDirect.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    sendDirectMessage(currentStatus.user_screenname);
                    TweetDialog.this.dismiss();
                }
            });

            Button buttonDelete = (Button) findViewById(R.id.buttonDelete);
            buttonDelete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TweetDialog.this.dismiss();

                    // Deletion runs on the UI thread after the tweet's account has been made
                    // current, in the same way as onStart does.
                    if (!getCachedApi().setAccountByUserId((int) currentStatus.sender_id)) {
                        final int order_id = getCachedApi().getAccountOrderIdFromAccountId(currentStatus.account_id);
                        if (accountSpinner != null) mHandler.post(new Runnable() {
                            public void run() {
                                accountSpinner.setSelection(order_id);
                            }
                        });
                        getCachedApi().setAccountById(order_id);
                    }

                    try {
                        // On success the tweet leaves the cache and the list, and a toast confirms
                        // it.
                        capi.getTwitterApi().destroyTweet(currentStatus.id);
                        deleteCachedTweet(currentStatus.id);
                        Toast toast = Toast.makeText(GalvibexActivity.this, getText(R.string.info_tweet_deleted), Toast.LENGTH_LONG);
                        toast.show();
                    } catch (TwitterException e) {
                        try {
                            // A refusal to delete another user's status gets its own message; any
                            // other TwitterException keeps the previous popupMessage.
                            if (e.toString().contains("You may not delete another user's status."))
                                popupMessage = getText(R.string.alert_cant_delete_others_tweets).toString();
                            myShowDialog(DIALOG_ERROR);
                        } catch (Exception exc) {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    myShowDialog(DIALOG_ERROR);
                                }
                            });
                            return;
                        }
                    } catch (Exception e) {
                        // other errors are ignored
                    }
                    try {
                        trackEvent("tweet", "delete");
                        showTweets(true);
                    } catch (Exception e) {
                        mHandler.post(new Runnable() {
                            public void run() {
                                myShowDialog(DIALOG_ERROR);
                            }
                        });
                    }
                }
            });

            Button buttonSpam = (Button) findViewById(R.id.buttonSpam);
            buttonSpam.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    myShowDialog(DIALOG_REPORT_SPAM);

                    trackEvent("tweet", "report_spam");

                    TweetDialog.this.dismiss();
                }
            });

            Button buttonReply = (Button) findViewById(R.id.buttonReply);
            buttonReply.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setReply();
                    TweetDialog.this.dismiss();
                }
            });

            Button buttonReplyAll = (Button) findViewById(R.id.buttonReplyAll);
            buttonReplyAll.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setReplyAll();
                    TweetDialog.this.dismiss();
                }
            });
            View buttonReplyAllDivider = findViewById(R.id.referenceDividerReplyAll);

            Button buttonFavorite = (Button) findViewById(R.id.buttonFavorite);
            buttonFavorite.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    makeFavorite(currentStatus);
                    TweetDialog.this.dismiss();
                }
            });

            Button buttonUnFavorite = (Button) findViewById(R.id.buttonUnFavorite);
            buttonUnFavorite.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    destroyFavorite(currentStatus);
                    TweetDialog.this.dismiss();
                }
            });

            // Only one of favorite and unfavorite is shown, depending on the tweet's flag.
            if (currentStatus.favorite) {
                buttonFavorite.setVisibility(View.GONE);
                buttonUnFavorite.setVisibility(View.VISIBLE);
            } else {
                buttonFavorite.setVisibility(View.VISIBLE);
                buttonUnFavorite.setVisibility(View.GONE);
            }

            Button buttonShareFacebook = (Button) findViewById(R.id.buttonShareFacebook);
            buttonShareFacebook.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    tweetShareWithFacebook();
                    TweetDialog.this.dismiss();
                }
            });

            Button buttonShare = (Button) findViewById(R.id.buttonShare);
            buttonShare.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    tweetShare();
                    TweetDialog.this.dismiss();
                }
            });

            // get twitter account (to know your currently selected account)
            TwitterApiPlus account = getCachedApi();

            // Delete ONLY is my own tweet. Otherwise this button is "report spam"
            if (account.getAccount().getUser_id() == currentStatus.sender_id) {
                // Delete is shown for tweets whose sender is the current account's user; every
                // other tweet offers spam reporting instead.
                buttonDelete.setVisibility(View.VISIBLE);
                buttonSpam.setVisibility(View.GONE);
            } else {
                buttonDelete.setVisibility(View.GONE);
                buttonSpam.setVisibility(View.VISIBLE);
            }

            // split("@") gives more than one part only when an "@" is followed by text: "hi @ann"
            // gives two parts and shows reply-all, while "hi @" gives one and hides it.
            if (currentStatus.getText().split("@").length > 1) {
                buttonReplyAll.setVisibility(View.VISIBLE);
                buttonReplyAllDivider.setVisibility(View.VISIBLE);
            } else {
                buttonReplyAll.setVisibility(View.GONE);
                buttonReplyAllDivider.setVisibility(View.GONE);
            }

            // Retweet is offered only for public tweets.
            if (currentStatus.is_public) {
                buttonReTweet.setVisibility(View.VISIBLE);
            } else {
                buttonReTweet.setVisibility(View.GONE);
            }

            buttonProfile.setVisibility(View.VISIBLE);
            buttonDirect.setVisibility(View.VISIBLE);
            buttonReply.setVisibility(View.VISIBLE);
        }
    }
			
	/**
	 * Small action dialog for a user name: profile under the current API account, direct message,
	 * and reply.
	 */
	public class TweetUserDialog extends Dialog {
			String my_username;
			
			public TweetUserDialog(Context context) {
				super(context);
				// The name is fixed when the dialog object is built.
				my_username = current_username; 
			}
			
			public TweetUserDialog(Context context, String username) {
				super(context);
				my_username = username;
			}
			
			@Override
			public void onStart() {
				// set button actions
				Button buttonProfile = (Button) findViewById(R.id.buttonProfile);
				buttonProfile.setOnClickListener(new android.view.View.OnClickListener() {
					// profile
					public void onClick(View v) {
						// The profile opens under the account currently set on the shared API.
						showProfile(my_username, getCachedApi().getTwitterApi().getAcount().getAccount_id());
						dismiss();						
					}
				});
				
				// send direct msgs
				Button buttonDirect = (Button) findViewById(R.id.buttonDirect);
				buttonDirect.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						sendDirectMessage(my_username);
						dismiss();
					}
				});
				
				// reply
				Button buttonReply = (Button) findViewById(R.id.buttonReply);
				buttonReply.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						setReply(my_username);						
						dismiss();
					}
				});
				
				// make visible
				buttonProfile.setVisibility(View.VISIBLE);
				buttonDirect.setVisibility(View.VISIBLE);
				buttonReply.setVisibility(View.VISIBLE);
			}
			
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_user);
				setTitle(getText(R.string.dialogtitle_user_options));
			}
		}
	
		/**
		 * List picker whose buttons are rebuilt from the subscribed lists in the database each
		 * time it is shown. Refresh closes it and calls refreshSubscribedLists, which opens it
		 * again. Subclasses receive the URI of the tapped list.
		 */
		public abstract class TwitterListDialog extends Dialog {
			Button buttonCancel, buttonRefresh;
			LinearLayout buttonbox;
			
			public TwitterListDialog(Context context) {
				super(context);				
			}
			
			@Override
			public void onStart() {
				buttonCancel = (Button) findViewById(R.id.buttonCancel);
				buttonCancel.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						dismiss();
					}
				});
				buttonRefresh = (Button) findViewById(R.id.buttonRefresh);
				buttonRefresh.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						dismiss();
						refreshSubscribedLists();
					}
				});
				
				Log.i(TAG, "AccountDialog::onStart finished");
				
				buttonbox = (LinearLayout) findViewById(R.id.buttonBox);
				// Clearing the holder first keeps buttons from piling up across showings.
				buttonbox.removeAllViews();
				
				Iterator<TwitterApiWrapper.TwitterList> it = getCachedApi().DBgetSubscribedTwitterLists().iterator();
				TextView desc = (TextView) findViewById(R.id.dialog_description); 
				
				this.setTitle(getText(R.string.dialogtitle_selectlist));
				
				// With no lists, the title and description change and no buttons are added.
				if( !it.hasNext() ) {
					this.setTitle(getText(R.string.dialogtitle_selectlist_no_lists));
					desc.setText(getText(R.string.dialog_list_select_no_lists));
				} else {					
					desc.setText(getText(R.string.dialog_list_select_description));
					
					while (it.hasNext()) {
						TwitterApiWrapper.TwitterList acc = it.next();
						
						Button b = new Button(getBaseContext());
						b.setTag(acc.getUri());				
						b.setText(acc.toString());
						b.setOnClickListener(new android.view.View.OnClickListener() {
							public void onClick(View v) {
								onSelectListener((String)v.getTag());
							}
						});								
						// Each new button goes first, so the lists appear in reverse database
						// order.
						buttonbox.addView(b,0);
					}
				}				
			}
			
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_subscribedlists);
				Log.i(TAG, "TwitterListDialog::onCreate finished");
			}
						
			public abstract void onSelectListener(String uri);
		}
	
		/**
		 * The same picker over a list supplied by the caller, with the refresh button hidden.
		 */
		public abstract class TwitterListDialogByName extends Dialog {
			LinearLayout buttonbox;
			List<TwitterApiWrapper.TwitterList> list;
			
			public TwitterListDialogByName(Context context, List<TwitterApiWrapper.TwitterList> list) {
				super(context);
				this.list = list;
			}
			
			@Override
			public void onStart() {
				Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
				buttonCancel.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						dismiss();
					}
				});
				// hide refresh
				Button buttonRefresh = (Button) findViewById(R.id.buttonRefresh);
				// Refresh would reload lists from the database rather than the given list, so it
				// is hidden.
				buttonRefresh.setVisibility(View.GONE);
				
				buttonbox = (LinearLayout) findViewById(R.id.buttonBox);
				buttonbox.removeAllViews();
				
				Iterator<TwitterApiWrapper.TwitterList> it = list.iterator();
				TextView desc = (TextView) findViewById(R.id.dialog_description); 
				
				desc.setText(getText(R.string.dialog_list_select_description_no_refresh));
				
				while (it.hasNext()) {
					TwitterApiWrapper.TwitterList acc = it.next();
					
					Button b = new Button(getBaseContext());
					b.setTag(acc.getUri());				
					b.setText(acc.toString());
					b.setOnClickListener(new android.view.View.OnClickListener() {
						public void onClick(View v) {
							onSelectListener((String)v.getTag());
						}
					});								
					// As in TwitterListDialog, each new button goes first.
					buttonbox.addView(b,0);
				}								
			}
			
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_subscribedlists);
				setTitle(getText(R.string.dialogtitle_selectlist));
			}
						
			public abstract void onSelectListener(String uri);
		}
		
		/**
		 * Bundles the image source, the user whose avatar changes, and the account that uploads.
		 */
		private class UpdateProfileImageParams {
			String url;
			TwitterApiWrapper.User user;
			TwitterAccount account;
			
			public UpdateProfileImageParams(String url, TwitterApiWrapper.User user, TwitterAccount account) {				
				this.url = url;
				this.user = user;
				this.account = account;
			}
		}
		
		/**
		 * Uploads a new profile image in the background and returns null on success or an error
		 * text. onPreExecute starts a thread that cancels the task after 24 s. onCancelled and
		 * onPostExecute each release the send lock, hide the loading views and report the result.
		 */
		private class UpdateProfileImageTask extends AsyncTask<UpdateProfileImageParams, Void, String> {			
			protected String doInBackground(UpdateProfileImageParams... params) {
				String str=null;
				try {
					// The upload goes through a wrapper built for params[0].account rather than
					// through the shared API.
					TwitterApiWrapper _api = new TwitterApiWrapper(params[0].account);
					_api.updateProfileImage(GalvibexActivity.this, params[0].url);
					
					// the profile image call is slow, so wait a little before reading the new profile
					try {					
						// Waits 5 seconds before the new profile is read.
						Thread.sleep(5000);
					} catch (InterruptedException e1) {
						Log.i(TAG,"Profile API wait -- sleep interrupted");
					}					
					
					// fetch the current user's profile again to get the new avatar hash and cache the uploaded image under it
					ImageCache.deleteCacheFor(params[0].user.getAvatarHash());
					// The new profile is read through the shared API to learn the new avatar hash.
					TwitterApiWrapper.User newuser = getCachedApi().getTwitterApi().show(params[0].user.screenName);
					// Stores the uploaded file in the image cache under the new hash.
					ImageCache.fakeProfileImage(getBaseContext(), Uri.parse(params[0].url), GalvibexPreferences.imageCachePath+newuser.getAvatarHash());										
				} catch (TwitterException e) {
					Log.i(TAG, "Upload Twitter Exception");
					e.printStackTrace();
					str = getText(R.string.alert_connection_failed).toString();
				} catch (FileNotFoundException e) {
					Log.i(TAG, "Upload FileNotFoundException Exception");
					e.printStackTrace();
					str = getText(R.string.alert_connection_failed).toString();					
				} catch (IOException e) {
					Log.i(TAG, "Upload IOException Exception");
					e.printStackTrace();
					str = e.toString();
				} catch (Exception e) {
					Log.i(TAG, "Upload Exception Exception");
					e.printStackTrace();
					str = e.toString();
				}
				// A null result tells onPostExecute that the upload succeeded.
				return str;
			}
	
			/**
			 * Runs on the UI thread before the upload starts. It shows both loading views and sets
			 * the send lock, which the two result callbacks clear.
			 */
			protected void onPreExecute() {				
				showSpinner(true);
				showLoadingDialog(GalvibexActivity.this.getText(R.string.info_uploading).toString());
				is_sending = true;
				
				// the profile image upload is slow; launch a timer to forcefully cancel the operation if it takes too long
				new Thread() {
					public void run() {
						try {
							Thread.sleep(24000);
							// cancel resolves to this task's method; once the task has completed,
							// the call has no effect.
							cancel(true);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
			
			/**
			 * Runs when the 24 s timer cancels the task, and shows the failure text.
			 */
			protected void onCancelled() {
				popupMessage = getText(R.string.alert_profileimageupload_failed).toString();
				Log.i(TAG, "::Upload Photo Cancelled");
				is_sending = false;
				showSpinner(false);
				hideLoadingDialog();
				myShowDialog(DIALOG_ERROR);				
			}
			
			/**
			 * A null result means no exception was thrown, so the profile image was updated.
			 */
			protected void onPostExecute(String result) {
				showSpinner(false);
				hideLoadingDialog();
				is_sending = false;
				
				if( result==null ) {				
					// no exception was thrown, the image was updated
	        		Toast.makeText(GalvibexActivity.this, getText(R.string.info_profile_image_updated), Toast.LENGTH_LONG).show();
	        		 // show only time line
	          		showTweets(true);					
				} else {
					// something went bad and we have an error string
	        		popupMessage = result; 	        					        		
	        		Log.i(TAG, "Show error dialog with message: " + result);
	        		myShowDialog(DIALOG_ERROR);
				}
			}
		}
}
