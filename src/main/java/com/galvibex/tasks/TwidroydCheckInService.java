package com.galvibex.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.velratra.android.api.PostUpSuggestions;
import com.velratra.android.transport.HttpTransport;
import com.galvibex.model.twitter.TwitterAccount;
import com.velratra.android.api.UberDemoGraphicsAPI;
import com.galvibex.GalvibexClient;
import com.galvibex.GalvibexCustomization;
import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.helper.UberSocialPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TwidroydCheckInService {


    private static final String UBERSOCIAL_CHECKIN_API = "http://reg1.vendor.example/do_reg.php";

    private static final String TAG = "TwidroydCheckInService"; 
    
    
	public static Uri getPurchaseUrl(Context application) {

		return Uri.parse("http://bb.vendor.example/android/purchase.php?bb_pin=" + getDeviceID(application));
	}

	public static String getDeviceID(Context application)
	{

		String deviceid  = "";

		TelephonyManager tel = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);

		try {
			deviceid = tel.getDeviceId();
		} catch (Exception ex) {
		}
		return deviceid;

	}

	private static boolean isPackageExist(Context ctx, String packageName) {


		boolean ret = true;
		try {
			ctx.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);

		} catch (PackageManager.NameNotFoundException e) {
			ret = false;
		}

		return ret;






	}
	public static boolean checkIn(Context application, TwitterApiPlus api, UberSocialPreferences prefs, String version_info)
	{





		String deviceid = "null";

		String carrier = "unknown";

		String cc = "unknown";


		TelephonyManager tel = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);

		try {
			deviceid = tel.getDeviceId();
			carrier = tel.getNetworkOperatorName();
			cc = tel.getNetworkCountryIso();


		} catch (Exception ex) {
		}




		TwitterAccount account =  api.getDefaultAccount();



		
	   Location location = PostUpSuggestions.getLocation(application);

       String theme_name = "unknown";

	   if  (application.getApplicationContext( ) instanceof UberSocialApplication)
	   {
		   theme_name = (( UberSocialApplication)application.getApplicationContext( )).getTwidroydTheme().getName();
		   if (theme_name == null) theme_name = "None";
		   
		   
	   }
	   
		Map<String, String> vars = HttpTransport.asMap(

				"twitter_user", account.getUsername(),
				"product", "ubersocialandroid",
				"version", version_info,
				"bb_pin", deviceid,
				"model", Build.MODEL,
				"platformversion", String.valueOf(GalvibexCustomization.SDK_COMPAT_VERSION < 8 ? "UNSUPPORTED_IN_V7" : Build.HARDWARE),
				"swversion", String.valueOf(Build.VERSION.RELEASE),
				"tweets_sent", 0,
				"gps_on", String.valueOf(prefs.getLocationProvider().equals("gps") ? "YES" : "NO" ),
				"is_auto", "YES",
						"is_verified", account.isVerified() ? "YES" : "NO",
				"carrier", carrier,
				"cc", cc,
				"country", cc,
				"lat", String.valueOf(location == null ? "0.0" :location.getLatitude()),
				"lon", String.valueOf(location == null ? "0.0" :location.getLongitude()),
				"zip", "unknown",
				"in_app", "-1",
				"twitter_uid", account.getUser_id(),  
				"platform", "ANDROID_PH",
                "theme", theme_name);

        boolean isPro = ((UberSocialApplication) application.getApplicationContext()).getPrefs().isEnablePremium();

        if (!isPro) {
            if (isPackageExist(application, "com.torviren")) {

                Log.i(TAG, "PRO TAGGING");
                vars.put("pro", "true");

                ((UberSocialApplication) application.getApplicationContext()).getPrefs().setEnablePremium(true);

            }
        }
       
		HttpTransport.HttpReturnCode returnCode = new HttpTransport.HttpReturnCode();
		try{
        HttpTransport.apiPostStatic(UBERSOCIAL_CHECKIN_API, vars,null, returnCode);
        if (returnCode.getReturncode() == 200) {
            try {
                // store every key of the returned configuration as a setting
                SharedPreferences.Editor edit_settings = prefs.getSettings().edit();
                JSONObject configuration = new JSONObject(returnCode.getResponse());
                Iterator<String> it = configuration.keys();
                while (it.hasNext()) {
                    String key = it.next();
                     edit_settings.putString(key, configuration.getString(key));
                }
                edit_settings.commit();
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
            
		}
		catch(Exception e)
		{
			// falls back to the default call-home interval below
		}
		
		SharedPreferences.Editor edit_settings = prefs.getSettings().edit();
	    edit_settings.putString("CALL_HOME_INTERVAL", "120");
        edit_settings.commit();
        return false;
       
        

        
        
        
	}


	/**
	 * Checks in, then tells the listener whether the server answered with its configuration.
	 */
	public static void checkIn(Context application, TwitterApiPlus api, UberSocialPreferences prefs, GalvibexClient.ResultListener listener)
	{
		listener.onResult(checkIn(application, api, prefs, application.getString(R.string.version_info)));
	}

	/**
	 * The demographics stored for ad targeting, with the keywords added.
	 */
	public static HashMap<String, Object> getDemograpicsData(Context application, String additional_keywords)
	{
		return new HashMap<String, Object>(UberDemoGraphicsAPI.getDemograpicsData(application, additional_keywords));
	}

	/**
	 * Checks in with the server, which stores its configuration in the settings, and switches
	 * streaming when that configuration says so ("STREAMING": "YES" or "NO").
	 */
	public static void checkRemoteServerSwitches(UberSocialPreferences prefs, TwitterApiPlus api, GalvibexClient.StreamingSwitcher switcher)
	{
		Context application = UberSocialApplication.getApp();
		checkIn(application, api, prefs, application.getString(R.string.version_info));
		String streaming = prefs.getSettings().getString("STREAMING", null);
		if (streaming != null) {
			switcher.switchStreaming("YES".equalsIgnoreCase(streaming));
		}
	}

}
