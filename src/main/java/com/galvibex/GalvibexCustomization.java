package com.galvibex;

import android.os.Build;

import com.galvibex.misc.TweetUpService;

/**
 * Customisable Galvibex settings
 *  OEM customization, theme switch, etc...
 * 
 */
public class GalvibexCustomization {
	
	// trigger this if building an apk+theme installer apk
	public static final boolean CHECK_APK_THEME_SIG = false;
	public static final String PRELOAD_THEME = null;
	
	// Premium build is detected by its package name
	public static boolean PREMIUM_ENABLE = GalvibexActivity.class.getPackage().getName().toString().equals("com.torviren");
		
	public static final String GALVIBEX_LICENSE_CHECK_URL = "https://license.example/l/";
	public static final String GALVIBEX_LICENSE_BUY_URL = "http://shop.example/buy/";
	
	public static final boolean USE_CUSTOM_FLURRY_KEY = false;
	protected static final String VERSION_VALIDITY_DATE = "13/09/2020";
	
	public static final boolean ENABLE_DEBUG = false;
	
		
	// Samsung custom devices, detected by model (ro.product.model)
	public static final boolean IS_SAMSUNG_CUSTOM = android.os.Build.MODEL.contains("SCH-I400");
	public static final boolean ENABLE_BACKGROUND_UPDATES = !IS_SAMSUNG_CUSTOM; //not on Samsung custom devices
	
	/**
	 * These OEM flags are constant false, so IS_CUSTOM_BUILD can only become true through the
	 * Samsung model check.
	 */
	public static final boolean IS_SPRINT_CUSTOM = false;
		
	public static final boolean IS_ACER_K1 = false;
	
	public static final boolean IS_TMOBILE_UK_CUSTOM = false;
	
	/*
	 * Custom build is set by any of the OEM custom flags
	 */
	public static final boolean IS_CUSTOM_BUILD = IS_ACER_K1 | IS_SPRINT_CUSTOM | IS_SAMSUNG_CUSTOM;


	// Enable the channel group selector screen
	public static final boolean ENABLE_CHANNEL_GROUP_SELECTOR = false;
	
	public static final boolean ENABLE_BOOTSERVICE = true;
	
	public static final boolean DISABLE_START_ON_BOOTTIME = false;
	
	public static final boolean ENABLE_TWITLONGER = true;
	
	public static final boolean ENABLE_BUGGY_ONSCREEN_KEYBOARD_WORKAROUND = false;
	
	// With this the user will be able to select the service type
	public static final boolean ENABLE_SERVICE_TYPE_SELECTION = true;
	
	public static final boolean ENABLE_FILE_LOGGING = false;
	
	/**
	 * This is a string setting, not a boolean.
	 */
	public static final String DEFAULT_SHOW_ADS = "NO";
	
	// select the service for the first time
	public static final int DEFAULT_SERVICE = 0;
	
	/**
	 * Not final, so it can be reassigned at runtime.
	 */
	public static String GALVIBEX_TWITTER_NAME = "example_account";
	
	public static final boolean ENABLE_GETJAR_TRACKING = false;

	public static final boolean FAKE_ERROR_IN_PHOTO_UPLOAD = false;
	
	public static final String ADMARVEL_PARTNER_ID = "YOUR_ADMARVEL_PARTNER_ID";
	public static final String ADMARVEL_SITE_ID = "YOUR_ADMARVEL_SITE_ID";
	
	public static final String FB_APP_ID = "YOUR_FACEBOOK_APP_ID";
	public static final String[] FACEBOOK_READ_PERMISSIONS = {"public_profile", "user_posts"};

	public static final String HOCKEYAPP_KEY = "YOUR_HOCKEYAPP_KEY";
	public static final String YOUTUBE_API_KEY = "YOUR_YOUTUBE_API_KEY";

	// The pro build has its own consumer keys; this is the free build
	public static final boolean IS_UBERSOCIAL_PRO = false;
	public static final boolean FORCE_DISABLE_ADS = false;

	public static final boolean ENABLE_OUTBOX = true;

	// Not final: onLowMemory switches the loggers off
	public static boolean ENABLE_FLURRY_LOGGER = true;
	public static boolean ENABLE_TWEETUP_LOGGER = true;

	/*****
	 * Provide standard SDK version value.
	 */
	public static final int SDK_COMPAT_VERSION = Integer.parseInt(Build.VERSION.SDK);
	
	public static final boolean UPDATECHECK_ENABLE = true;

	public static final String CUSTOM_FLURRY_KEY = "YOUR_CUSTOM_FLURRY_KEY";

	/**
	 * The ad-supported version fetches its sponsor's media when a screen starts.
	 */
	public static void getSponsorShip() {
		TweetUpService.updateSponsorshipMedia();
	}

	/**
	 * Static fields initialise in textual order. This line must stay below IS_CUSTOM_BUILD and
	 * PREMIUM_ENABLE, which depend on runtime values; placed above them, it would read both as
	 * false. The custom-build key wins over the premium key.
	 */
	public static String FLURRY_APP_KEY = (IS_CUSTOM_BUILD?"YOUR_FLURRY_CUSTOM_BUILD_KEY":(PREMIUM_ENABLE?"YOUR_FLURRY_PREMIUM_KEY":"YOUR_FLURRY_APP_KEY"));
}
