package com.galvibex;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.galvibex.image.PhotoProvider;
import com.galvibex.misc.HttpTransport;
import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.misc.TwitterApiWrapper;
import com.galvibex.ui.AccountSpinner;
import com.galvibex.ui.MyEditText;
import com.galvibex.ui.MyImageButton;
import com.galvibex.ui.TweetAdapter;
import java.util.ArrayList;
import java.util.List;

/**
 * List screen for the timeline. It also receives sensor events; the last_x/y/z and x/y/z fields
 * hold readings compared against SHAKE_THRESHOLD.
 */
public class GalvibexActivity extends ListActivity implements SensorEventListener
{
	
	//Constants
	static final String ACTION_TRIGGER_FOLLOWERS_UPDATE = "++_ dofollowersupdate-++";
	
	//Dialog types
	public static final int DIALOG_URL_DMSELECTION = 82;
	public static final int DIALOG_URL_SELECTION = 81;
	public static final int DIALOG_USER_OPTIONS = 788;
	protected static final int DIALOG_LIST_VIEW = 87;
	protected static final int DIALOG_ASK_TO_FOLLOW = 86;
	

	/**
	 * Each call starts its own thread so Flurry work never runs on the UI thread. Nothing is sent
	 * when the logger is disabled.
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
	
	protected void trackEvent(final String category, final String action, final String opt_value)
	{
		if (GalvibexCustomization.ENABLE_FLURRY_LOGGER)
		{
			new Thread(new Runnable()
			{
				public void run() {
					// The optional value is sent as a single "value" parameter on the combined
					// category/action event.
					FlurryAgent.onEvent(category + "/" + action, HttpTransport.asMap("value", opt_value));
				}
			}).start();
		}
	}	
	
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
			  
			// The session opened here is closed in onStop, so each visible period of the activity
			// counts as one session.
			FlurryAgent.onStartSession(this, GalvibexCustomization.FLURRY_APP_KEY);
		}
	}    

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
	 * Four days, 345,600,000 ms, still within int range. A fifth factor of this size would
	 * overflow before widening to long.
	 */
	static final long CHECK_FOR_NAGSCREEN_INTERVAL = 1000*60*60*24*4;
	static final long CLEANUP_INTERVAL = 60;
	static final int SPLASH_SCREEN = 5;
	static final int MAX_PROGRESS = 100;
	/**
	 * 24,000 ms, that is 24 seconds.
	 */
	static final int PROFILE_IMAGE_UPLOAD_OPERATION_TIMEOUT = 1000*24;
	/**
	 * Message length at which the limit warning applies.
	 */
	static final int TWITTER_WARN_LIMIT = 140;
	public static int MAX_LOAD_MORE=50;
	static final String GOOGLE_ANALYICS_CODE = "YOUR_GOOGLE_ANALYTICS_ID";
	static String TAG = "TwidroydActivity";
	protected static final int SWIPE_MIN_DISTANCE = 120;
	protected static final int SWIPE_THRESHOLD_VELOCITY = 200;
	protected static final int favorite_MENU_ID = 9;
	protected static final int viewlists_MENU_ID = 17;
	
	
	
	//Static state
	static boolean isUpdating = false;
	static boolean firstRun = false;
	static boolean isExiting = false;
	static boolean firstRefresh = true;
	static boolean is_sending = false;
	boolean isKeyBoardOpen = false;
	static TwitterApiPlus capi=null;
	
	//Values handed over from other activities
	private static String ipc_search_text;
	private static String ipc_username = null;
	/**
	 * -1 (and null for the strings) marks "nothing handed over".
	 */
	private static long ipc_tweet_id = -1;
	private static int ipc_account_id = -1;
	private static long ipc_user_id = -1;
	private static boolean ipc_showTrends = false;
	private static String ipc_listuri = null;
	private static boolean ipc_is_list_override = false;
	private static boolean ipc_opentweetbox_override = false;
	private static String ipc_reply_text = null;
	

    final static int GET_LOGIN_INFORMATION = 1;  	

	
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

	
	
	
	AccountSpinner accountSpinner;
	TweetAdapter listadapter; // Adapter for list in the main twitter messages window.

	TextView activityText;
	ProgressBar actvitySpinner;
	String authInfo;
	double current_latitude;
	double current_longitude;
	long current_place_id;
	private ProgressDialog dialogLoading;
	GestureDetector gestureDetector;
	MyImageButton inboxButton;
	int last_visibleItem_position;
	public Handler mHandler;
	ProgressDialog mProgressDialog;
	ImageButton photoButton;
	PhotoProvider photoapi;
	String short_url;
	ImageView shortenButton;
	MyEditText textMessage;
	String upgradeToProMessage;
	String uploaded_photo_url;
	TextView version_view;
	boolean postLocation = false;
	public boolean recoverable_error = true;
	protected long jump_to_tweet_id = -1;
	public String twitlonger_id = null;
	/**
	 * -65536 is 0xFFFF0000, opaque red in ARGB.
	 */
	final ForegroundColorSpan appWidgfetforegroundColor = new ForegroundColorSpan(-65536);
	/**
	 * 1 is Typeface.BOLD.
	 */
	final StyleSpan appWidgetBoldStyle = new StyleSpan(1);
	List tweetlists = new ArrayList();
	protected String popupMessage = "Connection failed.";
	String customDialogTitle = "Twidroyd";
	MyLocationListener myLocationListener = null;
	boolean is_showuser_override = false;
	public boolean dismiss_onscreen_controls = false;
	boolean isDM = true;
	int selectable_item = 0;
	
	@Override
	public void onCreate(Bundle icicle) 
	{
	    super.onCreate(icicle);
	    
	    //Initialize the other prefs.
	    prefs = new GalvibexPreferences(this);
	    
	    
	    //Handle the premium mode
	    if (!GalvibexCustomization.PREMIUM_ENABLE && prefs.isEnablePremium())
	    {
	    	// Only switches premium on, never off, and the flag is static. It stays on for the
	    	// rest of the process.
	    	GalvibexCustomization.PREMIUM_ENABLE=true;
	    }
	    
	    if (prefs.isSponsoredVersion())
	    {
	    	GalvibexCustomization.getSponsorShip();
	    }
	    
		capi = getCachedApi();

	    // MAX_TWEETS is static, so a value of 50 or more set earlier in the process is kept, and
	    // the preference is not read again.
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
    		// Restoring from the backup writes to the DB, so the account is read again before its
    		// credentials are checked.
    		TwitterAccount.checkBackupFile(TwitterApiPlus.getDB(getBaseContext()));
    		account = new TwitterAccount(TwitterApiPlus.getDB(getBaseContext()));
    	}

    	
    	// Continues only with stored credentials or an explicit "login" action. Otherwise the
    	// splash screen replaces this activity, and mHandler stays null.
    	if (account.has_credentials() || (getIntent().getAction() != null && getIntent().getAction().equals("login")))
    	{
    		    if (GalvibexCustomization.PREMIUM_ENABLE)
    		    {
    		    	// The theme must be set before any view is inflated, or it will not apply.
    		    	setTheme(prefs.getTheme());
    		    }else
    		    {
    		    	setTheme(R.style.Theme_MayaBlue);
    		    }
    		
    		    popupMessage = getText(R.string.alert_connection_failed_sentence).toString();

    	        is_sending = false;
    		    isExiting = false;
    		
			    //the handler object.
	            mHandler = new Handler()
		    	{
					@Override
		        	public void handleMessage(Message message)
		        	{
						switch(message.what)
	            		{ 
	            		     
							// Advances the activity bar one step every 180 ms while isUpdating is
							// set. For example, a message with arg1 40 sets 40, then queues 41, 42
							// and so on, so reaching 50 takes about 1.8 s. A chain stops once the
							// bar already holds its value or more, so a later, higher chain
							// overtakes an older one.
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
									Message msg = new Message();
									msg.what = PROGRESS_UPDATE;
									msg.arg1 = message.arg1 + 1;
									msg.obj = message.obj;
									if  (isUpdating)
									    mHandler.sendMessageDelayed(msg, 180);
								} 
								else
								{
									// The bar is already at or past this value, so only the text
									// is refreshed and no further step is queued.
									if (message.obj != null && activityText != null)
									{
										activityText.setText((String)message.obj);
										activityText.invalidate();
									}
								}
								break;
							// Any what other than PROGRESS_UPDATE is taken as a percentage for
							// mProgressDialog. That is why PROGRESS_UPDATE is set far above
							// MAX_PROGRESS.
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
			startActivity(intent);
			finish();
        }
        
      

    }    
	
	

    public void setLoadMore(boolean loadmore)
    {
    	if (listadapter != null)
    	{
    		listadapter.setLoadMore(loadmore);
    	}
    }
    
   
    
    /**
     * Does nothing before actvitySpinner exists. Both updates go through mHandler, so this may be
     * called off the UI thread. The queued message then starts the stepping chain from the given
     * value.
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
     * Consumes the key only when it is @ and autocomplete is enabled. Otherwise it returns false
     * so the caller's normal key handling runs.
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
    
    
    protected Runnable mDismissOnScreenControlsRunnable;
	protected View mNextImageView, mPrevImageView;
	protected TextView mAccountNameView;
	protected Animation mHideNextImageViewAnimation = new AlphaAnimation(1, 0);
	protected Animation mHidePrevImageViewAnimation = new AlphaAnimation(1, 0);
	protected Animation mShowNextImageViewAnimation = new AlphaAnimation(0, 1);
	protected Animation mShowPrevImageViewAnimation = new AlphaAnimation(0, 1);
	protected Animation mShowAccountNameViewAnimation = new AlphaAnimation(0, 1);
	protected Animation mHideAccountNameViewAnimation = new AlphaAnimation(1, 0);
	
	protected int mCurrentPosition = 0;
    protected long TweetReplyToId = -1;
	protected boolean no_user_scroll_interaction = true;
   
    /**
     * Needs prefs and mHandler to be set already, since the adapter is built here with both. Call
     * it after the content view holds these ids.
     */
    protected void assignHoverButtonLayouts(final AccountSpinner accountSpinner)
	{
		// Initialize the hover buttons
		mNextImageView = findViewById(R.id.next_image);

		mPrevImageView = findViewById(R.id.prev_image);

		mAccountNameView = (TextView) findViewById(R.id.columntext);
		
		accountSpinner.setTextView(mAccountNameView, this);
			
		//Show the merged view by default if the preference says so
		accountSpinner.setMergedViewByDefault(prefs.isShowMergedView());
		
		// Switching columns jumps to the top before reloading, so the old scroll position is not
		// applied to the new column.
		mNextImageView.setOnClickListener(new View.OnClickListener() { // Show the next column
					public void onClick(View v) {
						accountSpinner.nextColumn();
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
		
		// Without this, the list gets no touch listener and gestureDetector stays null.
		if (!prefs.disableSwipeGesture())
		{
			// Gesture detection
			gestureDetector = new GestureDetector(new MyGestureDetector());
			getListView().setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return gestureDetector.onTouchEvent(event);
				}
			});
		}
		

		//Here is the magic which shows the tweets
		listadapter = new TweetAdapter(getListView(), tweetlists, mHandler, prefs.getFontSize(), prefs.isEnableRealNames(), this, prefs.isAvatarsEnabled(), prefs.isInvertBackground());
		
		// Loading more is off only when the merged view shows several accounts at once.
		setLoadMore((!prefs.isShowMergedView()) || !accountSpinner.isMultiAccount());
		
        setListAdapter(listadapter);
        
		
        benchmark("assignHoverButtons");
	}
    
    
    public void notifyGalvibexUpdates()
    {
    	// The broadcast carries no extras, only the action.
    	Intent intent = new Intent("galvibex.broadcast");
    	sendBroadcast(intent);
    }
    
    
    // Opens the startup list instead of the timeline when that is configured
    public boolean checkStartwithListOnDefault()
    {
    	if (prefs.isListOnStartup() && !isIPCListOverride())
    	{
    		String listuri = prefs.getStartupList();
    		if (listuri == null)
    		{
    			// With no stored startup list, this keeps the URI of the last subscribed list. If
    			// there are none, listuri stays null and nothing opens.
    			for (TwitterApiWrapper.TwitterList list : getCachedApi().DBgetSubscribedTwitterLists())
    			{
    				listuri = list.getUri();
    			}
    		}
    		if (listuri != null)
    		{
    			setIpc_listuri(listuri);
    			Intent intent = new Intent(this, ListTimeline.class);
    			// The timestamp query makes each launch's data URI distinct.
    			intent.setData(Uri.parse("http://com.galvibex.list" + listuri + "?time=" + System.currentTimeMillis()));
    			startActivity(intent);
    			return true;
    		}
    	}
    	// The override suppresses one startup-list jump and is then cleared.
    	setIPCListOverride(false);
    	return false;
    }
    
	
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
					
					sendTweet(accountSpinner.getSelectedAccount());
					
				}
	        	
	        });
	        
	        
	        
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
	

	
	private final static int SHAKE_THRESHOLD = 2200;
	/**
	 * -1 means no sensor reading has been taken yet.
	 */
	private long lastUpdate = -1;
	private float last_x, last_y, last_z;
	protected boolean disableShake = false;
	

	
	boolean forceRefresh = false;
	

	static final int DIALOG_SUGGEST_FEATURE = 877512;
	
	long benchMark = 0;
	// Timing hook, does nothing
	public void benchmark(String title)
	{
	}
	private static final String SAVED_DIALOGS_TAG = "android:savedDialogs";

	
    public void checkMessageIndicators()
    {
    	View dm = findViewById(R.id.indicator_dm);
    	View replies = findViewById(R.id.indicator_replies);
    	// Both indicators are left unchanged when either view is absent from the current layout.
    	// Counts of zero or less hide an indicator.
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
	boolean isFollowing = false;
	boolean isBlocked = false;
	boolean isMe = false;
	
	public TwitterApiWrapper.DirectMessage currentMessage;
	public TwitterApiWrapper.Tweet currentStatus;
	public String current_username;
	
	private float x;

	private float y;

	private float z;

	private SensorManager sensorMgr;

	public GalvibexPreferences prefs;
}
